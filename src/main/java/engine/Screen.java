package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the text and menu screens: the layout all menus share, and text drawn in rows with
 * framed blocks.
 */
public class Screen extends SpriteRenderer {

    public static final int margin = 4;
    public static final int listPaddingTop = 2;
    public static final int listPaddingBottom = 2;
    public static final int lineHeight = font.getHeight() + listPaddingTop + listPaddingBottom;
    public static final int charWidth = font.charWidth('M');
    /**
     * Offset from the top of a text row to just below its letters.
     */
    public static final int textBaseline = font.getBaselinePosition() + 1;
    /**
     * The device shows the command labels below the canvas, so no room is kept for them.
     */
    public static final int softkeyHeight = 0;
    public static final int scrollBarWidth = 4;
    public static final int scrollBarColor = 0x92c9;
    public static final int textColor = 0;
    /**
     * Size of the check boxes and sliders drawn in front of menu items.
     */
    public static final int boxSize = 10;

    public int backgroundColor = 0xffffff;
    public int lineColor = 0;

    public Screen(boolean continuous) {
        super(continuous);
    }

    /**
     * Draws the rows from first that fit the box (0 sizes mean the whole screen), centred
     * vertically when all of them fit, and returns first clamped to the rows that exist. A row
     * "|N" shows no text: it starts block N, which drawItem frames from that row down to the next
     * "|" row.
     */
    public int drawLines(Graphics g, String[] lines, int first, int x, int y, int w, int h, int anchor, boolean flag) {
        if (w == 0) {
            w = screenWidth - x;
        }
        if (h == 0) {
            h = screenHeight - softkeyHeight - y;
        }
        int rows = h / lineHeight;
        if (first > lines.length - rows) {
            first = lines.length - rows;
        }
        if (first < 0) {
            first = 0;
        }
        int last = first + rows < lines.length ? first + rows : lines.length;
        int top = lines.length <= rows ? y + (h - lines.length * lineHeight) / 2 : y;
        int textX = x + margin;
        if ((anchor & Graphics.HCENTER) != 0) {
            textX = x + w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            textX = x + w - margin;
        }
        for (int row = first; row < last; row++) {
            int rowY = top + (row - first) * lineHeight;
            if (lines[row].startsWith("|")) {
                int end = row + 1;
                while (end < last && !lines[end].startsWith("|")) {
                    end++;
                }
                drawItem(g, Integer.parseInt(lines[row].substring(1)), x, rowY, w, (end - row) * lineHeight,
                        row + 1 < lines.length ? lines[row + 1] : "", 0, flag);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(textColor);
                drawText(g, lines[row], textX, rowY + listPaddingTop, anchor);
            }
        }
        return first;
    }

    /**
     * Frames one block in style id (4 heading, 9 new record, any other plain) without filling it.
     * The frame spans all of w when width is set, otherwise the block's first row, text, centred.
     */
    public void drawItem(Graphics g, int id, int x, int y, int w, int h, String text, int selected, boolean width) {
        int frameWidth = width ? w : drawText(null, text, 0, 0, 0) + 4 * margin;
        int frameX = x + (w - frameWidth) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(id == 9 ? 0xff0000 : 0x314b74);
        g.drawRect(frameX, y + 2, frameWidth - 1, h - 4);
        if (id == 4) {
            g.drawRect(frameX + 1, y + 3, frameWidth - 3, h - 6);
        }
    }
}
