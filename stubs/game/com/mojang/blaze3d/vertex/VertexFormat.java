/*
 * Stand-in for Minecraft's VertexFormat (stubs/, not part of Sable Waves): a named vertex layout
 * and the draw modes.
 */
package com.mojang.blaze3d.vertex;

public final class VertexFormat {

    public enum Mode {
        QUADS
    }

    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
