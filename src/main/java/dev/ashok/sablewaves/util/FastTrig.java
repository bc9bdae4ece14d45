/*
 * Approximates sine and cosine by lookup in one table of 16384 sine samples over a full turn;
 * cosine reads the same table a quarter turn ahead.
 */
package dev.ashok.sablewaves.util;

/**
 * Table-based sine and cosine over one full turn, {@link #size()} entries, truncating lookups.
 */
public final class FastTrig {
    private static final double TAU = Math.PI * 2;
    private static final int BITS = 14;
    private static final int SIZE = 1 << BITS;
    private static final int MASK = SIZE - 1;
    private static final int QUARTER = SIZE >> 2;
    private static final double SCALE = SIZE / TAU;

    private static final float[] SIN = new float[SIZE];

    static {
        for (int i = 0; i < SIZE; i++) {
            SIN[i] = (float) Math.sin(i * TAU / SIZE);
        }
    }

    public static double sin(double radians) {
        // Masking the truncated long keeps its low 14 bits, so any angle, negative or past a turn,
        // wraps into the table; for example, π/2 gives index 4096, which holds 1.
        return SIN[(int) ((long) (radians * SCALE) & MASK)];
    }

    public static double cos(double radians) {
        // The + binds before the &, so the 4096-entry quarter-turn offset is added before
        // wrapping, using cos x = sin(x + π/2).
        return SIN[(int) ((long) (radians * SCALE) + QUARTER & MASK)];
    }

    public static int size() {
        return SIZE;
    }

    private FastTrig() {
    }
}
