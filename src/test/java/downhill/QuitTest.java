/*
 * Quits from the main menu and expects the MIDlet to end with the profile saved. It checks the
 * save by setting the volume before OK and reading it back with loadProgress afterwards.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import engine.GameDisplay;

public class QuitTest {

    @Test
    public void quittingSavesTheProfileAndEndsTheMIDlet() {
        Phone.toMainMenu();
        Phone.keys(Phone.DOWN, 5);
        Phone.key(Phone.FIRE);
        Phone.await(10);
        assertEquals(DownhillMain.texts[7], ((IntroScreen) Phone.shown()).textLines[0]);
        DownhillMain.volume = 1;
        Phone.ok();
        // The loop polls for up to 4 s until the emulator no longer holds this MIDlet as the
        // current one.
        for (int n = 0; MIDletBridge.getCurrentMIDlet() == DownhillMain.instance && n < 200; n++) {
            Phone.pause(20);
        }
        assertFalse(GameDisplay.running);
        assertNotSame(DownhillMain.instance, MIDletBridge.getCurrentMIDlet());

        // Volume is set to 3 so that a loaded 1 can only have come from the save made on quitting.
        DownhillMain.volume = 3;
        DownhillMain.loadProgress();
        assertEquals(1, DownhillMain.volume);
    }
}
