/*
 * Checks the text layout helpers. GameDisplay.wrapText breaks at the ¬ sign, wraps at spaces
 * within a pixel width, leaves room for margins when asked and keeps rows that start with | whole.
 * Screen.drawLines groups the rows under each | marker into one block, passes each block to
 * drawItem once, and returns the first row it used after clamping it. The emulator boots once for
 * the class, before any layout call.
 */
package downhill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.GameDisplay;
import engine.Screen;
import engine.SpriteRenderer;

public class TextLayoutTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void wrapTextBreaksAtTheSignAndWrapsAtSpacesWithinTheWidth() {
        // Two signs in a row leave an empty row between the two words.
        assertArrayEquals(new String[]{"one", "", "two"}, GameDisplay.wrapText("one\u00ac\u00actwo", 100, false));
        String text = "a rider goes down the slope past every gate and on to the finish line";
        String[] rows = GameDisplay.wrapText(text, 80, false);
        assertTrue(rows.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            // Calling drawText with a null Graphics is used here to measure a row; each row must
            // fit in 80 px.
            assertTrue(SpriteRenderer.drawText(null, rows[i], 0, 0, 0) <= 80);
            joined.append(i == 0 ? "" : " ").append(rows[i]);
        }
        // Joining the rows with single spaces must give back the text, so wrapping drops only the
        // spaces it breaks at.
        assertEquals(text, joined.toString());
        // The margins take room from both sides, so the same text needs more rows.
        assertTrue(GameDisplay.wrapText(text, 80 + 2 * Screen.margin, true).length == rows.length);
        assertTrue(GameDisplay.wrapText(text, 80, true).length > rows.length);
        // A block row stays whole, however long.
        assertArrayEquals(new String[]{"|12 a long row that stays as it is", "x"},
                GameDisplay.wrapText("|12 a long row that stays as it is\u00acx", 20, false));
    }

    @Test
    public void drawLinesFramesEachBlockOnceAndClampsTheFirstRow() {
        final Vector blocks = new Vector();
        Screen screen = new Screen(false) {
            public void drawItem(Graphics g, int id, int x, int y, int w, int h, String text, int selected, boolean width) {
                // Each call records the block id, its height in rows and its first text.
                blocks.addElement(id + " " + h / lineHeight + " " + text);
            }
        };
        Graphics g = Image.createImage(176, 176).getGraphics();
        String[] lines = {"|4", "Finished!", "|6", "Time", "1:02.03", "+0.50", "|11", "Falls"};
        // The 8 rows form three blocks: 4 over 2 rows, 6 over 4 rows and 11 over 2 rows, each
        // height counting its marker row.
        assertEquals(0, screen.drawLines(g, lines, 0, 0, 0, 0, 0, 17, false));
        assertEquals("4 2 Finished!", blocks.elementAt(0));
        assertEquals("6 4 Time", blocks.elementAt(1));
        assertEquals("11 2 Falls", blocks.elementAt(2));
        assertEquals(3, blocks.size());

        // Three rows fit: the first row is kept between 0 and the last full page.
        int h = 3 * Screen.lineHeight;
        blocks.removeAllElements();
        // Row 9 is clamped to 5, because 8 rows minus 3 visible gives 5 as the last full page.
        // Rows 5 to 7 are then shown, and block 11 is the first one drawn.
        assertEquals(5, screen.drawLines(g, lines, 9, 0, 0, 176, h, 17, false));
        assertEquals("11 2 Falls", blocks.elementAt(0));
        // A negative first row is clamped to 0.
        assertEquals(0, screen.drawLines(g, lines, -2, 0, 0, 176, h, 17, false));
        // Starting at row 2 shows rows 2 to 4, so block 6 is cut to the 3 rows that fit.
        assertEquals(2, screen.drawLines(g, lines, 2, 0, 0, 176, h, 17, false));
        assertEquals("6 3 Time", blocks.lastElement());
    }
}
