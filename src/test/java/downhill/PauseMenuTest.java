/*
 * Starts a race from the main menu and works its pause menu. Pausing freezes the race clock and
 * continuing restarts it. The options reached from the race keep a changed volume. Help opens and
 * returns. Restart sends the race back to its countdown, and the last row leaves to screen 4,
 * where toMainMenu ends. The race is compared by identity because a resumed race keeps the pause
 * menu's screen number.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.SoundPlayer;

public class PauseMenuTest {

    @Test
    public void thePauseMenuContinuesSetsOptionsShowsHelpRestartsAndLeaves() {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.await(24);
        Phone.key(Phone.FIRE);
        Phone.await(5);
        TrackScreen track = (TrackScreen) Phone.shown();
        // The test polls until state 0, the running state, so that elapsedTime is advancing before
        // the pause.
        while (Phone.state(track) != 0) {
            Phone.pause(50);
        }

        Phone.key(Phone.SOFT_LEFT);
        Phone.await(13);
        // After a 300 ms wait on the pause screen, elapsedTime must be unchanged, and after
        // resuming it must have grown.
        long paused = (Long) Phone.field(track, "elapsedTime");
        Phone.pause(300);
        assertEquals(paused, Phone.field(track, "elapsedTime"));
        Phone.key(Phone.FIRE);
        Phone.awaitShown(track);
        Phone.pause(200);
        assertTrue((Long) Phone.field(track, "elapsedTime") > paused);

        // Options in the race: no reset entry; the volume slider keeps its new value.
        Phone.key(Phone.SOFT_LEFT);
        Phone.await(13);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(14);
        assertEquals(5, ((OptionMenu) Phone.shown()).count);
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.LEFT);
        assertEquals(2, DownhillMain.volume);
        // Passing SoundPlayer's own level back through setLevel is expected to give 2, so the
        // sound player follows the new volume too.
        assertEquals(2, SoundPlayer.setLevel(((Integer) Phone.field(SoundPlayer.class, "level")).intValue()));
        Phone.cancel();
        Phone.await(13);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(14);
        // Reopening the options shows the slider still at 2.
        assertEquals(2, ((OptionMenu) Phone.shown()).values[3]);
        Phone.cancel();
        Phone.await(13);

        // Help, and back to the pause menu.
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        // Screen 35 lists the help; FIRE opens screen 17, whose first row must begin text 32 of
        // the loaded texts, since the text is wrapped.
        Phone.await(35);
        Phone.key(Phone.FIRE);
        Phone.await(17);
        assertTrue(DownhillMain.texts[32].startsWith(((IntroScreen) Phone.shown()).textLines[0]));
        Phone.cancel();
        Phone.await(35);
        Phone.cancel();
        Phone.await(13);

        // Restart puts the race back to its countdown.
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);
        Phone.await(23);
        Phone.ok();
        Phone.awaitShown(track);
        assertEquals(1, Phone.state(track));
        assertEquals(0, track.rider.resetCount);

        Phone.key(Phone.SOFT_LEFT);
        Phone.await(13);
        // Four DOWN presses reach the last row; screen 16 asks to confirm, and OK goes back to
        // screen 4.
        Phone.keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        Phone.await(16);
        Phone.ok();
        Phone.await(4);
    }
}
