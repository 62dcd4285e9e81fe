package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    private static final int DIGIT_1 = 0x10000;
    private static final int DIGIT_4 = 0x80000;

    @Test
    public void theChosenKeysSteerAMissedGateIsAFallAndCheckpointsTakeSplitTimes() {
        Phone.toMainMenu();
        // Options, then the controls panel: the second scheme steers with 1 and 4.
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        Phone.await(7);
        Phone.keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        Phone.await(19);
        Phone.key(Phone.RIGHT);
        Phone.await(19);
        Phone.key(Phone.FIRE);
        Phone.await(7);
        Phone.cancel();
        Phone.await(4);
        // The slalom, one step left of the first course in the championship panel.
        Phone.keys(Phone.UP, 2);
        Phone.key(Phone.FIRE);
        Phone.await(24);
        Phone.key(Phone.LEFT);
        Phone.await(24);
        Phone.key(Phone.FIRE);
        Phone.await(5);
        TrackScreen track = Phone.holdRace();
        assertEquals(3, track.levelId);

        // The countdown: five seconds in which neither the clock nor the rider moves.
        int start = track.distance;
        long left = -((Long) Phone.field(track, "countdown")).longValue();
        assertTrue(left > 4000);
        Phone.frames(track, 0, (int) (left / 50) - 1);
        assertEquals(1, Phone.state(track));
        assertEquals(start, track.distance);
        assertEquals(0L, Phone.field(track, "elapsedTime"));
        Phone.frames(track, 0, 2);
        assertEquals(0, Phone.state(track));

        // The arrows of the first scheme do nothing now; the first gate needs the rider turned, so
        // it is missed: a fall.
        while (!track.rider.ragdoll) {
            Phone.frame(track, 0x40 | 0x2);
            assertEquals(0L, track.rider.torque);
        }
        assertEquals(1, track.rider.resetCount);
        int fallAt = track.distance;
        Phone.frames(track, 0, 80);
        assertFalse(track.rider.ragdoll);
        assertTrue(Math.abs(track.distance - fallAt) < 40);

        // Key 1 turns the rider one way, key 4 the other, up to six units.
        Phone.frames(track, DIGIT_1, 14);
        assertEquals(-6L << 16, track.rider.torque);
        Phone.frames(track, DIGIT_4, 14);
        assertEquals(6L << 16, track.rider.torque);

        Phone.ride(track, DIGIT_1, DIGIT_4, 0x200000);
        assertEquals(1, track.rider.resetCount);
        long split = DownhillMain.slalomTimes[4];
        assertTrue(split > 0 && split < DownhillMain.slalomTimes[3]);
        assertEquals(split, DownhillMain.splitTimes[0]);
    }
}
