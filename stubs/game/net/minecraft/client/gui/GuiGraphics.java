/*
 * Stand-in for Minecraft's GuiGraphics (stubs/, not part of Sable Waves): keeps the strings drawn.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuiGraphics {

    /** One string drawn: its text, centre x, top y and colour. */
    public record Drawn(String text, int x, int y, int colour) {}

    private final int guiWidth;
    private final int guiHeight;
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        drawn.add(new Drawn(text, x, y, colour));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        drawCenteredString(font, text.getString(), x, y, colour);
    }

    /** Host side: the strings drawn so far, in order. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }
}
