/*
 * Stand-in for Minecraft's RenderSystem (stubs/, not part of Sable Waves): accepts the GL state calls
 * and keeps the shader and the textures set, so a draw can record them.
 */
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {

    private static ShaderInstance shader;
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[12];

    private RenderSystem() {
    }

    // Blend, depth and cull state are accepted: the stand-in draws nothing on a screen.

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        TEXTURES[unit] = texture;
    }

    // Host side: what is set now.

    public static ShaderInstance getShader() {
        return shader;
    }

    public static ResourceLocation shaderTexture(int unit) {
        return TEXTURES[unit];
    }




}
