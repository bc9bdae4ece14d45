/*
 * Stand-in for Minecraft's Minecraft (stubs/, not part of Sable Waves) (the client): its player, level, screen, window
 * and texture atlases.
 */
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Options options = new Options();
    public Screen screen;

    private final Window window = new Window(427, 240);
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final boolean singleplayer;

    /** Host side: the one client, playing on the integrated server or on a remote one. */
    public Minecraft(boolean singleplayer) {
        this.singleplayer = singleplayer;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean hasSingleplayerServer() {
        return singleplayer;
    }

    public Window getWindow() {
        return window;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new)::getSprite;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
