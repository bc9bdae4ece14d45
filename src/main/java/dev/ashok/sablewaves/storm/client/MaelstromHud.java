package dev.ashok.sablewaves.storm.client;

import dev.ashok.sablewaves.sea.SeaState;
import dev.ashok.sablewaves.storm.Maelstrom;
import dev.ashok.sablewaves.storm.MaelstromConfig;
import dev.ashok.sablewaves.storm.MaelstromHooks;
import dev.ashok.sablewaves.storm.MaelstromSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * One HUD line about the nearest maelstrom: where it is from outside, which way leads out from inside, and a note in the
 * eye.
 */
@EventBusSubscriber(modid = "sablewaves", value = Dist.CLIENT)
public final class MaelstromHud {

    /** Show the line from this far out. */
    private static final double TELL_WITHIN = 85;

    /**
     * ARGB colours with full alpha.
     */
    private static final int WARNING = 0xFF_E4_57_2E;
    private static final int INSIDE = 0xFF_FF_6B_4A;
    private static final int EYE = 0xFF_8F_D6_E8;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (MaelstromSync.isEmpty()) {
            return;
        }
        MaelstromConfig c = MaelstromHooks.config();
        if (!c.enabled || !c.warnings) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // No line is drawn while the GUI is hidden or a screen is open.
        if (player == null || mc.options.hideGui || mc.screen != null) {
            return;
        }
        try {
            draw(mc, event.getGuiGraphics(), player);
        } catch (Throwable t) {
            // Skip this frame; the next one tries again.
        }
    }

    private static void draw(Minecraft mc, GuiGraphics g, Player player) {
        // Same 31-bit mask as the other tick readers, so the tick stays non-negative.
        int tick = (int) (player.level().getGameTime() & 0x7fff_ffffL);
        Maelstrom m = MaelstromSync.nearest(player.getX(), player.getZ());
        if (m == null) {
            return;
        }
        double dist = m.distanceTo(player.getX(), player.getZ());
        if (dist > TELL_WITHIN) {
            return;
        }
        // Nothing to warn about while the vortex is this weak.
        if (m.strength(tick) <= 0.02) {
            return;
        }

        String line;
        int colour;
        // This is the same 3.5-block eye that the spray leaves as its inner ring.
        if (dist <= Maelstrom.EYE_RADIUS) {
            line = "The eye \u2014 calm water";
            colour = EYE;
        } else if (dist < m.radius()) {
            // Report the heading out, straight away from the eye.
            double bearing = (m.bearingFrom(player.getX(), player.getZ()) + 180) % 360;
            line = String.format("MAELSTROM  open water %s",
                    SeaState.compass(Math.sin(Math.toRadians(bearing)), -Math.cos(Math.toRadians(bearing))));
            colour = INSIDE;
        } else {
            // Direction of the vortex and distance to its centre.
            double bearing = m.bearingFrom(player.getX(), player.getZ());
            line = String.format("Maelstrom %s  %.0fm",
                    SeaState.compass(Math.sin(Math.toRadians(bearing)), -Math.cos(Math.toRadians(bearing))), dist);
            colour = WARNING;
        }

        int cx = g.guiWidth() / 2;
        // The line sits 68 pixels above the bottom of the GUI.
        int y = g.guiHeight() - 68;
        g.drawCenteredString(mc.font, line, cx, y, colour);
    }

    private MaelstromHud() {
    }
}
