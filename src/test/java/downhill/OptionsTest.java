/*
 * Works the options menu through Phone as a player would: switching the language, turning
 * vibration and sound off, raising the volume, choosing the second control scheme and then
 * leaving. Each step is checked against DownhillMain's static fields. Leaving is expected to save
 * the profile, and this is checked by overwriting fields and reading them back with loadProgress.
 * The test then resets progress and expects both records and options back at their defaults.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void theOptionsSwitchLanguageVibrationSoundVolumeControlsAndResetProgress() {
        Phone.toMainMenu();
        // Two DOWN presses from the first main menu row, then FIRE, open screen 7, whose first
        // label is checked.
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        Phone.await(7);
        assertEquals("Language", ((OptionMenu) Phone.shown()).labels[0]);

        // The first row opens screen 11; DOWN picks the second language, after which the labels
        // come back in German.
        Phone.key(Phone.FIRE);
        Phone.await(11);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(7);
        OptionMenu menu = (OptionMenu) Phone.shown();
        assertEquals("Sprache", menu.labels[0]);
        assertEquals("Lautst\u00e4rke", menu.labels[3]);

        assertTrue(DownhillMain.vibrationEnabled);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(DownhillMain.vibrationEnabled);
        assertTrue(DownhillMain.soundOn);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(DownhillMain.soundOn);
        Phone.key(Phone.DOWN);
        // RIGHT on the volume slider raises it one step, to 4.
        Phone.key(Phone.RIGHT);
        assertEquals(4, DownhillMain.volume);

        Phone.key(Phone.DOWN);
        // Screen 19 takes RIGHT to select the second scheme, and FIRE confirms it and returns to
        // screen 7.
        Phone.key(Phone.FIRE);
        Phone.await(19);
        Phone.key(Phone.RIGHT);
        Phone.await(19);
        Phone.key(Phone.FIRE);
        Phone.await(7);
        assertEquals(1, Phone.field(DownhillMain.class, "controlScheme"));
        Phone.cancel();
        Phone.await(4);

        // Leaving the options saved them.
        DownhillMain.vibrationEnabled = true;
        // These values are overwritten so that only the saved profile can bring back the ones set
        // above.
        DownhillMain.volume = 0;
        DownhillMain.loadProgress();
        assertFalse(DownhillMain.vibrationEnabled);
        assertEquals(4, DownhillMain.volume);

        // Progress values away from their defaults make the reset visible.
        DownhillMain.trophies[0] = 2;
        DownhillMain.downTimes[3] = 100000;
        DownhillMain.superRecords[4] = 90000;
        Phone.key(Phone.FIRE);
        Phone.await(7);
        // Five DOWN presses reach the reset row; screen 12 asks for confirmation, and OK performs
        // the reset.
        Phone.keys(Phone.DOWN, 5);
        Phone.key(Phone.FIRE);
        Phone.await(12);
        Phone.ok();
        Phone.await(7);
        // Trophies return to 4 and times to -1; vibration, volume 3 and scheme 0 show that the
        // options are reset too.
        assertEquals(4, DownhillMain.trophies[0]);
        assertEquals(-1L, DownhillMain.downTimes[3]);
        assertEquals(-1L, DownhillMain.superRecords[4]);
        assertTrue(DownhillMain.vibrationEnabled);
        assertEquals(3, DownhillMain.volume);
        assertEquals(0, Phone.field(DownhillMain.class, "controlScheme"));
    }
}
