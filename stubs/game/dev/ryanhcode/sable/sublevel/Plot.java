/*
 * Stand-in for Sable's Plot (stubs/, not part of Sable Waves): the block box, placed by the host in
 * the level itself, that holds a craft's blocks.
 */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

public class Plot {

    private final BoundingBox3ic boundingBox;

    public Plot(BoundingBox3ic boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** The plot's block box, corners inclusive, in level block coordinates. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }
}
