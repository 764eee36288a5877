/*
 * Abstract source of random bits whose nextLong(from, until) turns raw draws into a uniform long
 * in [from, until) and throws IllegalArgumentException for an empty range. The static block picks
 * the shared instance: LegacyRandom when Sdk.apiLevel is known and below 34, otherwise
 * ModernRandom, including when the level is null.
 */
package app.ui;

public abstract class RandomGenerator {
    public static final PlainRandom defaultGenerator;
    public static final RandomBase instance;

    public RandomGenerator() {
    }

    public RandomGenerator(int i) {
    }

    static {
        RandomBase generator;
        defaultGenerator = new PlainRandom();
        Integer apiLevel = Sdk.apiLevel;
        if (apiLevel != null && apiLevel.intValue() < 34) {
            generator = new LegacyRandom();
        } else {
            generator = new ModernRandom();
        }
        instance = generator;
    }

    public abstract int nextBits(int bitCount);

    public abstract int nextInt();

    public abstract long nextLongBits();

    public long nextLong(long from, long until) {
        long r;
        if (until <= from) {
            String msg = "Random range is empty: [" + Long.valueOf(from) + ", " + Long.valueOf(until) + ").";
            throw new IllegalArgumentException(msg.toString());
        }
        long n = until - from;
        if (n > 0) {
            // A power-of-two width needs no rejection: n = 8 has 28 leading zeros, so nextBits(3)
            // is used, and n = 2^32 takes one full nextInt.
            if ((-n & n) == n) {
                int nLow = (int) n;
                int nHigh = (int) (n >>> 32);
                if (nLow != 0) {
                    r = nextBits(31 - Integer.numberOfLeadingZeros(nLow)) & 4294967295L;
                } else if (nHigh == 1) {
                    r = nextInt() & 4294967295L;
                } else {
                    int high_31_bits = nextBits(31 - Integer.numberOfLeadingZeros(nHigh));
                    r = ((long) high_31_bits << 32) + (nextInt() & 4294967295L);
                }
            } else {
                long bits;
                do {
                    bits = nextLongBits() >>> 1;
                    r = bits % n;
                } while ((n - 1) + (bits - r) < 0);
            }
            return from + r;
        }
        // A non-positive n means the width overflowed past Long.MAX_VALUE, so full longs are drawn
        // until one falls inside the range.
        do {
            r = nextLongBits();
        } while (from > r || r >= until);
        return r;
    }
}
