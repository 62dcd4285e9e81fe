/*
 * Checks Noise.value, a function of three int coordinates, for three properties: the same input
 * always gives the same result, nearby points give close results even across cell borders, and
 * results stay within one unit while covering much of that range. Each test draws its inputs from
 * a Random with a fixed seed, so every run tests the same points.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class NoiseTest {

    @Test
    public void theSameInputGivesTheSameValue() {
        // With seed 7 the 1000 triples repeat from run to run, and nextInt spans the whole int
        // range, negatives included.
        Random random = new Random(7);
        for (int i = 0; i < 1000; i++) {
            int x = random.nextInt();
            int y = random.nextInt();
            int z = random.nextInt();
            assertEquals(Noise.value(x, y, z), Noise.value(x, y, z));
        }
    }

    @Test
    public void valuesChangeSmoothlyAlsoAcrossCells() {
        Random random = new Random(11);
        for (int i = 0; i < 5000; i++) {
            int x = random.nextInt();
            int y = random.nextInt();
            int z = random.nextInt();
            // Two points 1/1024 of a cell apart differ by a little only, on each axis.
            assertTrue(Math.abs(Noise.value(x + 64, y, z) - Noise.value(x, y, z)) <= 200);
            assertTrue(Math.abs(Noise.value(x, y + 64, z) - Noise.value(x, y, z)) <= 200);
            assertTrue(Math.abs(Noise.value(x, y, z + 64) - Noise.value(x, y, z)) <= 200);
        }
        // A step of 64 is 1/1024 of a cell, so a cell is 65536 wide, and 65535 to 65536 crosses a
        // cell border; -1 to 0 crosses the border at zero, where negative coordinates meet
        // positive ones.
        assertTrue(Math.abs(Noise.value(65535, 3, 5) - Noise.value(65536, 3, 5)) <= 8);
        assertTrue(Math.abs(Noise.value(-1, 3, 5) - Noise.value(0, 3, 5)) <= 8);
    }

    @Test
    public void valuesStayWithinOneUnitAndSpreadOverTheRange() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        Random random = new Random(3);
        for (int i = 0; i < 20000; i++) {
            // x and z advance by 500 and 10000 per sample, so the 20000 samples reach across many
            // cells, while y is random.
            int value = Noise.value(i * 500, random.nextInt(), i * 10000);
            assertTrue(value >= -65536 && value <= 65536);
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // The spread must exceed 65536, half of the 131072-wide range allowed above.
        assertTrue(max - min > 65536);
    }
}
