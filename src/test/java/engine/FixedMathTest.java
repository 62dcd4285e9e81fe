/*
 * Checks FixedMath's fixed-point helpers, where 65536 stands for 1.0, against known trigonometric
 * values, roots, vector results and rounding rules, mostly within small tolerances.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    /**
     * Pi on this scale; halves, thirds and sixths of it make the test angles.
     */
    private static final long PI = 205892L;

    @Test
    public void sineAndCosineMatchKnownValuesOverSeveralTurns() {
        assertEquals(0L, FixedMath.sin(0L));
        assertEquals(65536L, FixedMath.sin(PI / 2), 2);
        assertEquals(-65536L, FixedMath.sin(-PI / 2), 2);
        assertEquals(0L, FixedMath.sin(PI), 2);
        // Two full turns plus pi/6 must still give sin 0.5, that is 32768, so the angle has to be
        // reduced first.
        assertEquals(32768L, FixedMath.sin(4 * PI + PI / 6), 4);
        assertEquals(65536L, FixedMath.cos(0L), 2);
        assertEquals(-65536L, FixedMath.cos(PI), 2);
        assertEquals(46341L, FixedMath.cos(-PI / 4), 4);
    }

    @Test
    public void arcCosineRunsFromZeroToPiAndClampsItsInput() {
        assertEquals(0L, FixedMath.acos(65536L));
        assertEquals(PI / 2, FixedMath.acos(0L), 2);
        assertEquals(PI, FixedMath.acos(-65536L));
        assertEquals(PI / 3, FixedMath.acos(32768L), 10);
        assertEquals(2 * PI / 3, FixedMath.acos(-32768L), 10);
        // Inputs beyond 1.0 either way clamp to the ends of the range.
        assertEquals(0L, FixedMath.acos(70000L));
        assertEquals(PI, FixedMath.acos(-70000L));
    }

    @Test
    public void squareRootIsExactOnSquaresAndZeroBelowZero() {
        assertEquals(2L << 16, FixedMath.sqrt(4L << 16));
        assertEquals(150L << 16, FixedMath.sqrt(22500L << 16));
        assertEquals(92681L, FixedMath.sqrt(2L << 16), 1);
        assertEquals(32768L, FixedMath.sqrt(16384L));
        assertEquals(0L, FixedMath.sqrt(-5L));
        assertEquals(5L << 16, FixedMath.length(3L << 16, -4L << 16));
    }

    @Test
    public void normalizeAndProjectGiveTheUnitVectorAndTheShadowOnAnother() {
        long[] unit = FixedMath.normalize(3L << 16, 4L << 16);
        // The 3-4-5 vector gives 0.6 and 0.8, that is 39321 and 52428.
        assertEquals(39321L, unit[0], 1);
        assertEquals(52428L, unit[1], 1);
        assertArrayEquals(new long[]{0L, 0L}, FixedMath.normalize(0L, 0L));
        assertArrayEquals(new long[]{2L << 16, 0L}, FixedMath.project(2L << 16, 3L << 16, 7L << 16, 0L));
        // Dot product 2 over squared length 2 scales (1, 1) by one.
        long[] onDiagonal = FixedMath.project(2L << 16, 0L, 1L << 16, 1L << 16);
        assertEquals(65536L, onDiagonal[0], 1);
        assertEquals(65536L, onDiagonal[1], 1);
        assertEquals(11L << 16, FixedMath.dotVectors(new long[]{1L << 16, 2L << 16}, new long[]{3L << 16, 4L << 16}));
    }

    @Test
    public void conversionsRoundAsDocumented() {
        // A raw -1 is a tiny negative fraction, so toInt rounds down to -1, not toward zero.
        assertEquals(-1, FixedMath.toInt(-1L));
        // 98304 is exactly 1.5 and rounds up to 2; one unit less rounds to 1.
        assertEquals(2, FixedMath.roundToInt(98304L));
        assertEquals(1, FixedMath.roundToInt(98303L));
        assertEquals(16384L, FixedMath.ratio(1L, 4L));
        // 0.5 cubed is 0.125, or 8192; any base to the power zero is 1.0.
        assertEquals(8192L, FixedMath.pow(32768L, 3L));
        assertEquals(65536L, FixedMath.pow(12345L, 0L));
        assertEquals(-3L << 16, FixedMath.div(6L << 16, -2L << 16));
    }
}
