/*
 * Drives training mode through the Phone helper with key presses and waits, checking each screen
 * reached against DownhillMain's texts and its static trophy and record arrays. The three stages
 * share that static state and must run in order: the intro, a one-medal course list with a seeded
 * second run, then the full list ending in the random course.
 */
package downhill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void trainingOpensWithAMedalAndRacesRunsAndARandomCourse() {
        Phone.toMainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(29);
        // The intro wraps its text into lines, so they are rejoined with single spaces before
        // comparing with the whole entry.
        assertEquals(DownhillMain.texts[69], joined(((IntroScreen) Phone.shown()).textLines));
        Phone.cancel();
        Phone.await(4);

        // A bronze medal on the giant slalom lists that course alone.
        DownhillMain.trophies[2] = 3;
        Phone.key(Phone.FIRE);
        Phone.await(28);
        OptionMenu list = (OptionMenu) Phone.shown();
        assertEquals(1, list.count);
        assertEquals(DownhillMain.texts[59], list.labels[0]);

        // Its second run: a course generated from the run's seed, and a record of its own.
        Phone.key(Phone.FIRE);
        Phone.await(25);
        Phone.key(Phone.RIGHT);
        Phone.await(25);
        Phone.key(Phone.FIRE);
        Phone.await(5);
        TrackScreen track = Phone.holdRace();
        // Course generation must be repeatable: a TrackScreen built anew from course 2, the
        // doubled seed and run 1 must give the same path points as the one raced.
        assertArrayEquals(new TrackScreen(2, 2 * 25214903917L, 1).pathPoints, track.pathPoints);
        Phone.ride(track, 0x2, 0x40, 0x20);
        long record = DownhillMain.giantRecords[3];
        assertTrue(record > 0);
        // -1 marks an empty slot, so the record lands only in slot 3 and the times table is left
        // alone.
        assertEquals(-1L, DownhillMain.giantRecords[0]);
        assertEquals(-1L, DownhillMain.giantTimes[3]);
        Phone.resumeLoop();
        Phone.key(Phone.FIRE);
        Phone.await(25);
        assertEquals(DownhillMain.formatTime(record, true), Phone.field(Phone.shown(), "bestTime"));
        Phone.cancel();
        Phone.await(28);
        Phone.cancel();
        Phone.await(4);

        // With a medal on every course the list ends with the random course.
        for (int i = 0; i < 5; i++) {
            DownhillMain.trophies[i] = 3;
        }
        Phone.key(Phone.FIRE);
        Phone.await(28);
        assertEquals(5, ((OptionMenu) Phone.shown()).count);
        // UP from the first entry reaches the last one, the random course, whose level id is -1.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.await(5);
        track = Phone.holdRace();
        assertEquals(-1, track.levelId);
        Phone.ride(track, 0x2, 0x40, 0x20);
        Phone.resumeLoop();
        Phone.key(Phone.FIRE);
        Phone.await(22);
        assertEquals(DownhillMain.texts[34], ((OptionMenu) Phone.shown()).labels[0]);
        Phone.key(Phone.FIRE);
        Phone.awaitShown(track);
        // The first result option brings back the very same TrackScreen object, in state 1.
        assertEquals(1, Phone.state(track));
    }

    /**
     * Needs at least one line, since lines[0] starts the buffer.
     */
    private static String joined(String[] lines) {
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }
}
