/*
 * Stand-in for Minecraft's RandomSource (stubs/, not part of Sable Waves): a seeded random.
 */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        return new Random(seed)::nextDouble;
    }

    double nextDouble();
}
