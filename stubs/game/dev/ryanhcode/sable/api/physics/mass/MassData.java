/*
 * Stand-in for Sable's MassData (stubs/, not part of Sable Waves): a craft's mass and its centre of
 * mass in plot space.
 */
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {

    /** Mass of one placed block in {@link #of}. */
    public static final double BLOCK_MASS = 1.0;

    private final double mass;
    private final Vector3d centerOfMass;

    public MassData(double mass, Vector3dc centerOfMass) {
        this.mass = mass;
        this.centerOfMass = new Vector3d(centerOfMass);
    }

    /**
     * Weighs the non-air blocks of a plot box in the level, {@link #BLOCK_MASS} each, with the
     * centre of mass at the mean of their block centres. An empty plot gives mass 0 (invalid)
     * centred on the box.
     */
    public static MassData of(Level level, BoundingBox3ic plotBox) {
        long count = 0;
        double sx = 0, sy = 0, sz = 0;
        for (int x = plotBox.minX(); x <= plotBox.maxX(); x++) {
            for (int y = plotBox.minY(); y <= plotBox.maxY(); y++) {
                for (int z = plotBox.minZ(); z <= plotBox.maxZ(); z++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).isAir()) continue;
                    count++;
                    sx += x + 0.5;
                    sy += y + 0.5;
                    sz += z + 0.5;
                }
            }
        }
        if (count == 0) {
            return new MassData(0.0, new Vector3d(
                    (plotBox.minX() + plotBox.maxX() + 1) * 0.5,
                    (plotBox.minY() + plotBox.maxY() + 1) * 0.5,
                    (plotBox.minZ() + plotBox.maxZ() + 1) * 0.5));
        }
        return new MassData(count * BLOCK_MASS, new Vector3d(sx / count, sy / count, sz / count));
    }

    public double getMass() {
        return mass;
    }

    /** Centre of mass in plot space. */
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** True when the mass is not positive or not finite. */
    public boolean isInvalid() {
        return !(mass > 0.0) || !Double.isFinite(mass);
    }
}
