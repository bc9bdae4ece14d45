/*
 * Stand-in for Sable's Pose3dc (stubs/, not part of Sable Waves): maps a craft's plot space to the
 * world and back. Every method may be called with dest the same object as the input.
 */
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {

    /** Plot-space point to world space. */
    Vector3d transformPosition(Vector3dc plotPosition, Vector3d dest);

    /** World-space point to plot space. */
    Vector3d transformPositionInverse(Vector3dc worldPosition, Vector3d dest);

    /** World-space direction into the craft's own frame (rotation only). */
    Vector3d transformNormalInverse(Vector3dc worldNormal, Vector3d dest);
}
