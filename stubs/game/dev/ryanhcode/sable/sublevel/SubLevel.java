/*
 * Stand-in for Sable's SubLevel (stubs/, not part of Sable Waves): a craft, a plot of blocks shown in
 * the world under a pose.
 */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;

import org.joml.Vector3d;

public class SubLevel {

    private final Plot plot;
    private final Pose3d logicalPose;
    private volatile boolean removed;

    protected SubLevel(Plot plot, Pose3d logicalPose) {
        this.plot = plot;
        this.logicalPose = logicalPose;
    }

    public Plot getPlot() {
        return plot;
    }

    /** The live pose, plot space to world. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Host side: marks the craft removed. */
    public void remove() {
        removed = true;
    }

    /**
     * World-space box around the plot's blocks (each block spans [p, p + 1]) under the current
     * pose: the bounds of its eight transformed corners.
     */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        double[] xs = {b.minX(), b.maxX() + 1.0};
        double[] ys = {b.minY(), b.maxY() + 1.0};
        double[] zs = {b.minZ(), b.maxZ() + 1.0};
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Vector3d corner = new Vector3d();
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    logicalPose.transformPosition(corner.set(x, y, z), corner);
                    minX = Math.min(minX, corner.x);
                    minY = Math.min(minY, corner.y);
                    minZ = Math.min(minZ, corner.z);
                    maxX = Math.max(maxX, corner.x);
                    maxY = Math.max(maxY, corner.y);
                    maxZ = Math.max(maxZ, corner.z);
                }
            }
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
