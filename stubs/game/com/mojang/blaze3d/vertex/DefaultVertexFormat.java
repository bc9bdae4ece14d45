/*
 * Stand-in for Minecraft's DefaultVertexFormat (stubs/, not part of Sable Waves): the two layouts
 * the mod draws with.
 */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {

    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");

    private DefaultVertexFormat() {
    }
}
