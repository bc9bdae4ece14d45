/*
 * Stand-in for Minecraft's Tesselator (stubs/, not part of Sable Waves): the one shared tesselator,
 * which lends one BufferBuilder at a time.
 */
package com.mojang.blaze3d.vertex;

public final class Tesselator {

    private static final Tesselator INSTANCE = new Tesselator();

    private BufferBuilder building;

    private Tesselator() {
    }

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /** A new builder; throws while the previous one has not been built. */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        if (building != null) {
            throw new IllegalStateException("Already building");
        }
        building = new BufferBuilder(this, mode, format);
        return building;
    }

    void release(BufferBuilder builder) {
        if (building == builder) {
            building = null;
        }
    }
}
