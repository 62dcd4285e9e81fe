package engine;

/**
 * 16.16 fixed point arithmetic on longs: 65536 is 1.0. Angles are in radians, so pi is 205892.
 */
public final class FixedMath {

    public static final long ONE = 65536L;
    public static final long PI = 205892L;
    public static final long HALF_PI = 102946L;
    public static final long TWO_PI = 411784L;

    private FixedMath() {
    }

    public static long toFixed(long value) {
        return value << 16;
    }

    /**
     * Rounds toward minus infinity, like the arithmetic shift it is.
     */
    public static int toInt(long value) {
        return (int) (value >> 16);
    }

    public static int roundToInt(long value) {
        return (int) ((value + (ONE >> 1)) >> 16);
    }

    /**
     * The fixed point value of a / b, for whole numbers a and b.
     */
    public static long ratio(long a, long b) {
        return (a << 16) / b;
    }

    public static long mul(long a, long b) {
        return (a * b) >> 16;
    }

    public static long div(long a, long b) {
        return (a << 16) / b;
    }

    public static long abs(long value) {
        return value < 0L ? -value : value;
    }

    /**
     * x to the whole power n, n from 0 up.
     */
    public static long pow(long x, long n) {
        long result = ONE;
        for (long i = 0; i < n; i++) {
            result = mul(result, x);
        }
        return result;
    }

    /**
     * Square root, 0 for values of 0 or less. The root of the raw value shifted up 16 bits is the
     * fixed point root, found bit by bit.
     */
    public static long sqrt(long value) {
        if (value <= 0L) {
            return 0L;
        }
        long rest = value << 16;
        long root = 0L;
        long bit = 1L << 62;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0L) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static long sin(long angle) {
        // Bring the angle into -pi..pi, then fold it into -pi/2..pi/2 where sin(x) = sin(pi - x).
        angle %= TWO_PI;
        if (angle > PI) {
            angle -= TWO_PI;
        } else if (angle < -PI) {
            angle += TWO_PI;
        }
        if (angle > HALF_PI) {
            angle = PI - angle;
        } else if (angle < -HALF_PI) {
            angle = -PI - angle;
        }
        // Taylor series to x^11, each term built from the one before.
        long square = mul(angle, angle);
        long term = angle;
        long sum = angle;
        for (int n = 2; n <= 10; n += 2) {
            term = -mul(term, square) / (n * (n + 1));
            sum += term;
        }
        return sum;
    }

    public static long cos(long angle) {
        return sin(angle + HALF_PI);
    }

    /**
     * Arc cosine, 0 to pi. Inputs past ±1 are taken as ±1.
     */
    public static long acos(long x) {
        boolean negative = x < 0L;
        if (negative) {
            x = -x;
        }
        if (x > ONE) {
            x = ONE;
        }
        // acos(x) = sqrt(1 - x) * polynomial(x) for 0 <= x <= 1 (Abramowitz and Stegun 4.4.46).
        long poly = -83L;
        poly = mul(poly, x) + 437L;
        poly = mul(poly, x) - 1120L;
        poly = mul(poly, x) + 2025L;
        poly = mul(poly, x) - 3288L;
        poly = mul(poly, x) + 5831L;
        poly = mul(poly, x) - 14064L;
        poly = mul(poly, x) + HALF_PI;
        long result = mul(sqrt(ONE - x), poly);
        return negative ? PI - result : result;
    }

    public static long dot(long ax, long ay, long bx, long by) {
        return mul(ax, bx) + mul(ay, by);
    }

    public static long dotVectors(long[] a, long[] b) {
        return dot(a[0], a[1], b[0], b[1]);
    }

    public static long length(long x, long y) {
        return sqrt(mul(x, x) + mul(y, y));
    }

    /**
     * The unit vector of (x, y); (0, 0) stays (0, 0).
     */
    public static long[] normalize(long x, long y) {
        long len = length(x, y);
        if (len == 0L) {
            return new long[]{0L, 0L};
        }
        return new long[]{div(x, len), div(y, len)};
    }

    /**
     * The vector a projected on b.
     */
    public static long[] project(long ax, long ay, long bx, long by) {
        long lengthSq = mul(bx, bx) + mul(by, by);
        long dot = dot(ax, ay, bx, by);
        return new long[]{div(mul(bx, dot), lengthSq), div(mul(by, dot), lengthSq)};
    }
}
