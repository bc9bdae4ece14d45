/*
 * Stand-in for Sable's Pose3d (stubs/, not part of Sable Waves): a craft's pose,
 * world = orientation * (plot - rotationPoint) + position.
 */
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {

    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;

    /** Copies the given world position, orientation and plot-space rotation point. */
    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation).normalize();
        this.rotationPoint = new Vector3d(rotationPoint);
    }

    /** World position of the rotation point (mutable). */
    public Vector3d position() {
        return position;
    }

    /** Orientation of the plot in the world (mutable). */
    public Quaterniond orientation() {
        return orientation;
    }

    /** The plot-space point the craft turns about (mutable). */
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d transformPosition(Vector3dc plotPosition, Vector3d dest) {
        dest.set(plotPosition.x() - rotationPoint.x, plotPosition.y() - rotationPoint.y,
                plotPosition.z() - rotationPoint.z);
        orientation.transform(dest);
        return dest.add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3dc worldPosition, Vector3d dest) {
        dest.set(worldPosition.x() - position.x, worldPosition.y() - position.y,
                worldPosition.z() - position.z);
        orientation.transformInverse(dest);
        return dest.add(rotationPoint);
    }

    @Override
    public Vector3d transformNormalInverse(Vector3dc worldNormal, Vector3d dest) {
        return orientation.transformInverse(worldNormal, dest);
    }
}
