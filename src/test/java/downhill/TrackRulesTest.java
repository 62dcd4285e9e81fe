/*
 * Tests TrackScreen's rules outside a running race: time formatting, how readTrack turns a course
 * stream into slope segments and marked path points, and that a generated course depends only on
 * its type and seed. It also checks that a rider put back before a gate is turned to pass it, and
 * how recordResult picks medals and keeps records. Private methods are reached by reflection.
 * Several tests write DownhillMain's static arrays, such as splitTimes, slalomTimes and trophies,
 * so the values they leave there are shared across tests.
 */
package downhill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackRulesTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void formatTimeSplitsMinutesOnlyWhenAsked() {
        // 123049 ms is 123 s and 49 ms; the hundredths are truncated to 04, giving 2:03.04 with
        // minutes and 123.04 without. 999 becomes 00.99, with the seconds padded to two digits.
        assertEquals("2:03.04", DownhillMain.formatTime(123049, true));
        assertEquals("123.04", DownhillMain.formatTime(123049, false));
        assertEquals("0:05.00", DownhillMain.formatTime(5009, true));
        assertEquals("00.99", DownhillMain.formatTime(999, false));
    }

    @Test
    public void readTrackRoundsSlopesToThreePixelStepsAndMarksThePointsBeforeAGate() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 25 points starting at height 100 follow. Each byte gives the next height as an offset of
        // 20 from the previous one, so 24 gives 104, 20 stays flat and 127 drops 107, to 211.
        out.writeInt(25);
        out.writeInt(100);
        out.writeByte(20 + 4);
        out.writeByte(20);
        out.writeByte(127);
        for (int i = 4; i < 24; i++) {
            out.writeByte(20);
        }
        // The high bit on the last height makes the next byte, 0x04, part of point 24; the assert
        // below expects it there as 0x40000.
        out.writeByte(20 | 0x80);
        out.writeByte(0x04);
        // The constructed course is only a holder, since readTrack replaces its path and segments.
        TrackScreen track = new TrackScreen(0, 1L, 0);
        Method readTrack = TrackScreen.class.getDeclaredMethod("readTrack", DataInputStream.class);
        readTrack.setAccessible(true);
        readTrack.invoke(track, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        int[] segments = (int[]) Phone.field(track, "segmentData");
        // 100 to 104 is one 3 px step down with 1 px left over; 104 again is flat, drawn 1 px up.
        assertEquals(3, segments[0]);
        assertEquals(-1 << 16 | 2, segments[1]);
        // A drop of 107 px is steeper than the profile table goes.
        assertEquals(-1 << 16 | (track.profileTable.length - 1), segments[2]);
        // The mark 0x100000 covers the 20 points from 5 to 24 before the flagged point, and point
        // 4 is left unmarked.
        assertEquals(0x40000 | 0x100000 | 211, track.pathPoints[24]);
        assertEquals(0x100000 | 211, track.pathPoints[5]);
        assertEquals(211, track.pathPoints[4]);
    }

    @Test
    public void theSameSeedAndTypeGiveTheSameCourse() {
        // Type 1 with seed 42 must give identical arrays every time, seed 43 a different path, and
        // type -1 must be just as repeatable.
        TrackScreen first = new TrackScreen(1, 42L, 0);
        TrackScreen again = new TrackScreen(1, 42L, 0);
        assertArrayEquals(first.pathPoints, again.pathPoints);
        assertArrayEquals(first.objectsLayerA, again.objectsLayerA);
        assertArrayEquals(first.objectsLayerC, again.objectsLayerC);
        assertFalse(Arrays.equals(first.pathPoints, new TrackScreen(1, 43L, 0).pathPoints));
        assertArrayEquals(new TrackScreen(-1, 9L, 0).pathPoints, new TrackScreen(-1, 9L, 0).pathPoints);
        // The slope falls the type's drop from the start to the finish.
        assertEquals(100, first.pathPoints[0] & 0xffff);
        // Points lie 20 apart, so finishLineX / 20 indexes the finish point, and its low 16 bits
        // hold the height.
        assertTrue((first.pathPoints[first.finishLineX / 20] & 0xffff) > 100 + 3700 - 1000);
    }

    @Test
    public void aRiderPutBackBeforeAGateIsTurnedToPassIt() {
        DownhillMain.splitTimes = new long[]{-1};
        TrackScreen slalom = new TrackScreen("slalom", 3);
        // 101 frames of 50 ms make 5050 ms, enough to finish the countdown before the rider is
        // placed.
        Phone.frames(slalom, 0, 101);
        int gate = 0;
        // The search stops at the first point that has a 0xa0000 gate bit, the bits for which
        // Phone.ride holds the left key.
        while ((slalom.pathPoints[gate] & 0xa0000) == 0) {
            gate++;
        }
        // The rider is put back 30 px before the gate and ridden with no keys until 20 px past it,
        // for at most 400 frames, without a fall.
        slalom.rider.restart(gate * 20 - 30, 0L);
        for (int n = 0; slalom.distance < gate * 20 + 20; n++) {
            assertTrue(n < 400);
            Phone.frame(slalom, 0);
            assertFalse(slalom.rider.ragdoll);
        }
    }

    @Test
    public void resultsEarnMedalsByThresholdAndKeepOnlyBetterRecords() throws Exception {
        // recordResult takes a time in ms and returns 1 for gold, 2 for silver, 3 for bronze and 4
        // for no medal. The trophies entry for each course keeps its best result.
        Method record = TrackScreen.class.getDeclaredMethod("recordResult", long.class);
        record.setAccessible(true);

        // Slalom thresholds: gold 99239, silver 131089, bronze 165999 ms. Its one split time is
        // set before the course is built, as DownhillMain does.
        DownhillMain.splitTimes = new long[]{-1};
        TrackScreen slalom = new TrackScreen("slalom", 3);
        // 170000 is slower than bronze, so the result is 4, but the empty time slot still takes
        // the time and firstMedal stays false.
        assertEquals(4, record.invoke(slalom, 170000L));
        assertEquals(170000L, DownhillMain.slalomTimes[3]);
        assertEquals(4, DownhillMain.trophies[3]);
        assertFalse(slalom.firstMedal);
        assertEquals(3, record.invoke(slalom, 150000L));
        assertEquals(3, DownhillMain.trophies[3]);
        assertTrue(slalom.firstMedal);
        // 160000 is bronze again but slower, so the stored time stays at 150000.
        assertEquals(3, record.invoke(slalom, 160000L));
        assertEquals(150000L, DownhillMain.slalomTimes[3]);
        assertEquals(1, record.invoke(slalom, 90000L));
        // Silver after gold returns 2, but the trophy stays 1 and the time stays 90000.
        assertEquals(2, record.invoke(slalom, 100000L));
        assertEquals(1, DownhillMain.trophies[3]);
        assertEquals(90000L, DownhillMain.slalomTimes[3]);

        // The fun course counts falls: none for gold, two for silver, five for bronze.
        TrackScreen fun = new TrackScreen("fun", 4);
        fun.rider.resetCount = 4;
        // Four falls are more than two but no more than five: bronze, with the fall count stored
        // in funScores.
        assertEquals(3, record.invoke(fun, 1L));
        assertEquals(4, DownhillMain.funScores[3]);
        // Fewer falls for the same medal keep the medal.
        TrackScreen again = new TrackScreen("fun", 4);
        again.rider.resetCount = 3;
        assertEquals(3, record.invoke(again, 1L));
        assertEquals(3, DownhillMain.funScores[3]);
        assertEquals(3, DownhillMain.trophies[4]);
        fun.rider.resetCount = 6;
        // Six falls earn nothing and leave the stored 3; no falls earn gold and store 0.
        assertEquals(4, record.invoke(fun, 1L));
        assertEquals(3, DownhillMain.funScores[3]);
        fun.rider.resetCount = 0;
        assertEquals(1, record.invoke(fun, 1L));
        assertEquals(0, DownhillMain.funScores[3]);

        // A training run keeps its best time in its own slot: slot 2 of the downhill is index 10.
        TrackScreen run = new TrackScreen(0, 5L, 2);
        // A run slower than every threshold still earns 4, but its time fills the empty slot.
        assertEquals(4, record.invoke(run, 100000L));
        assertEquals(100000L, DownhillMain.downRecords[10]);
        record.invoke(run, 110000L);
        assertEquals(100000L, DownhillMain.downRecords[10]);
        record.invoke(run, 90000L);
        assertEquals(90000L, DownhillMain.downRecords[10]);
        // Other slots and the championship time of the same course stay at -1.
        assertEquals(-1L, DownhillMain.downRecords[5]);
        assertEquals(-1L, DownhillMain.downTimes[3]);
    }
}
