package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen. GameDisplay sets the clock and the held keys, calls update() once a
 * frame, hands each key press to keyPressed() and paints the screen every frame when it is
 * continuous, otherwise only after requestRepaint().
 */
public class SpriteRenderer {

    /**
     * The canvas size, set by GameDisplay.init.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The digit glyph sheet, loaded by GameDisplay.init.
     */
    public static Image sheet;
    /**
     * The game font: every text is drawn and measured with it.
     */
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Time of this frame in ms, the ms since the last frame, and the key bits held now.
     */
    public long currentTime = System.currentTimeMillis();
    public long deltaTime;
    public int keyStates;

    final boolean continuous;
    boolean repaintRequested = true;

    public SpriteRenderer(boolean continuous) {
        this.continuous = continuous;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void keyPressed(int keys, int keyCode) {
    }

    public final void requestRepaint() {
        repaintRequested = true;
    }

    /**
     * Draws the w x h region at srcX, srcY of img. The clip is left on the drawn region, so callers
     * reset it before drawing anything else. Anchor 0 means TOP | LEFT.
     */
    public static void drawFrame(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in the current colour with the game font and returns its width; with g null it
     * only measures. Anchor 0 means TOP | LEFT.
     */
    public static int drawText(Graphics g, String text, int x, int y, int anchor) {
        if (g != null) {
            g.setFont(font);
            g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
        return font.stringWidth(text);
    }

    /**
     * Fills the box with bands step px thick that blend from into to. The blend moves in direction
     * (4 right, 8 left, 16 up, 32 down), so from lies at the opposite edge.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int step, int direction) {
        boolean horizontal = direction == 4 || direction == 8;
        int size = horizontal ? w : h;
        for (int pos = 0; pos < size; pos += step) {
            g.setColor(blendColor(from, to, pos * 100 / size));
            int band = step < size - pos ? step : size - pos;
            switch (direction) {
                case 4:
                    g.fillRect(x + pos, y, band, h);
                    break;
                case 8:
                    g.fillRect(x + w - pos - band, y, band, h);
                    break;
                case 16:
                    g.fillRect(x, y + h - pos - band, w, band);
                    break;
                default:
                    g.fillRect(x, y + pos, w, band);
                    break;
            }
        }
    }

    /**
     * The colour t percent of the way from a to b, channel by channel.
     */
    public static int blendColor(int a, int b, int t) {
        int red = ((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * t / 100;
        int green = ((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * t / 100;
        int blue = (a & 0xff) + ((b & 0xff) - (a & 0xff)) * t / 100;
        return red << 16 | green << 8 | blue;
    }
}
