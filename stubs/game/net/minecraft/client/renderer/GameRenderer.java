/*
 * Stand-in for Minecraft's GameRenderer (stubs/, not part of Sable Waves): the two fixed shaders
 * the mod draws with.
 */
package net.minecraft.client.renderer;

public final class GameRenderer {

    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private GameRenderer() {
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }
}
