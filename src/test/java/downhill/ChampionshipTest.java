/*
 * Races the first championship course from the main menu and checks the results. A run with no
 * rider resets must store a time above zero and no slower than the bronze time shown beforehand.
 * Reading the profile back must restore both the time and the medal.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {

    @Test
    public void aCleanRunOnACourseFromItsFileEarnsAMedalAndStoresTheTime() {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.await(24);
        // The panel offers the four race courses and the time needed for a bronze medal.
        assertEquals(DownhillMain.formatTime(DownhillMain.downTimes[2], true), Phone.field(Phone.shown(), "nextMedalTime"));

        Phone.key(Phone.FIRE);
        Phone.await(5);
        TrackScreen track = Phone.holdRace();
        assertEquals(20100, track.finishLineX);
        // The key bits are UP 0x2, DOWN 0x40 and RIGHT 0x20, as GameDisplay.keyBits maps them.
        Phone.ride(track, 0x2, 0x40, 0x20);

        assertEquals(0, track.rider.resetCount);
        long time = DownhillMain.downTimes[3];
        assertTrue(time > 0 && time <= DownhillMain.downTimes[2]);
        assertTrue(DownhillMain.trophies[0] < 4);
        assertTrue(DownhillMain.downTimes[4] > 0);

        Phone.resumeLoop();
        Phone.key(Phone.FIRE);
        Phone.await(30);
        assertEquals(DownhillMain.texts[64].substring(0, DownhillMain.texts[64].indexOf('\u00ac')),
                ((IntroScreen) Phone.shown()).textLines[0]);
        Phone.ok();
        Phone.await(24);

        // The time and medal are in the profile: reading it back restores them.
        int medal = DownhillMain.trophies[0];
        // Overwriting both values first means the assertions below only pass if loadProgress reads
        // them back.
        DownhillMain.downTimes[3] = 0;
        DownhillMain.trophies[0] = 4;
        DownhillMain.loadProgress();
        assertEquals(time, DownhillMain.downTimes[3]);
        assertEquals(medal, DownhillMain.trophies[0]);
    }
}
