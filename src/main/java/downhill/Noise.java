package downhill;

/**
 * Smooth 3D value noise for the generated courses. Coordinates are 16.16 fixed point, so one
 * lattice cell is 65536 wide; any int is a valid coordinate. Each lattice corner gets a value in
 * -65536..65535 from a hash of its cell, and the corners are blended with a smoothstep curve, so
 * the result stays in that range and the same input always gives the same value.
 */
public final class Noise {

    private Noise() {
    }

    public static int value(int x, int y, int z) {
        // Cells are taken with an arithmetic shift so negative coordinates work like positive ones.
        int cellX = x >> 16;
        int cellY = y >> 16;
        int cellZ = z >> 16;
        long fadeX = fade(x & 0xffff);
        long fadeY = fade(y & 0xffff);
        long fadeZ = fade(z & 0xffff);
        long x00 = lerp(corner(cellX, cellY, cellZ), corner(cellX + 1, cellY, cellZ), fadeX);
        long x10 = lerp(corner(cellX, cellY + 1, cellZ), corner(cellX + 1, cellY + 1, cellZ), fadeX);
        long x01 = lerp(corner(cellX, cellY, cellZ + 1), corner(cellX + 1, cellY, cellZ + 1), fadeX);
        long x11 = lerp(corner(cellX, cellY + 1, cellZ + 1), corner(cellX + 1, cellY + 1, cellZ + 1), fadeX);
        return (int) lerp(lerp(x00, x10, fadeY), lerp(x01, x11, fadeY), fadeZ);
    }

    /**
     * 3t^2 - 2t^3 for t in 0..65535, in 16.16.
     */
    private static long fade(long t) {
        return (t * t >> 16) * ((3L << 16) - 2L * t) >> 16;
    }

    private static long lerp(long a, long b, long t) {
        return a + ((b - a) * t >> 16);
    }

    /**
     * A value in -65536..65535 for one lattice corner, from an integer hash of its cell.
     */
    private static long corner(int x, int y, int z) {
        int hash = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        hash ^= hash >>> 13;
        hash *= 0x5bd1e995;
        hash ^= hash >>> 15;
        return (hash & 0x1ffff) - 65536L;
    }
}
