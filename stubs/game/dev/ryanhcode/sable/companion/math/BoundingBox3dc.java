/*
 * Stand-in for Sable's BoundingBox3dc (stubs/, not part of Sable Waves): a read-only box of doubles.
 */
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {

    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
