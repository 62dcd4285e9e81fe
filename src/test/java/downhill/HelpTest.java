/*
 * Opens the help menu, checks that it lists three topics, then opens each topic in turn and
 * returns to the menu with cancel.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void theHelpMenuOpensItsThreeTopics() {
        Phone.toMainMenu();
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);
        Phone.await(31);
        assertEquals(3, ((OptionMenu) Phone.shown()).count);
        int[] screens = {8, 33, 32};
        int[] texts = {32, 46, 55};
        for (int topic = 0; topic < 3; topic++) {
            Phone.keys(Phone.DOWN, topic);
            Phone.key(Phone.FIRE);
            Phone.await(screens[topic]);
            // The shown first row only has to be a prefix of the whole topic text.
            assertTrue(DownhillMain.texts[texts[topic]].startsWith(((IntroScreen) Phone.shown()).textLines[0]));
            Phone.cancel();
            Phone.await(31);
        }
        Phone.cancel();
        Phone.await(4);
    }
}
