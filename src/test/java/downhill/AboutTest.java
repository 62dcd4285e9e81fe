/*
 * Opens the about entry with four presses down from the main menu, then checks the version row and
 * that row 3 equals text 33 up to its first line break sign.
 */
package downhill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndWhoMadeTheGame() {
        Phone.toMainMenu();
        Phone.keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        Phone.await(9);
        String[] lines = ((IntroScreen) Phone.shown()).textLines;
        assertEquals("V 1.0.1", lines[1]);
        assertEquals(DownhillMain.texts[33].substring(0, DownhillMain.texts[33].indexOf('\u00ac')), lines[3]);
        Phone.key(Phone.FIRE);
        Phone.await(4);
    }
}
