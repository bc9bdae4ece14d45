/*
 * Draws a HUD readout of the local current on each post-GUI render. Each frame it rebuilds its
 * cached ocean state when the level or resolved config object changes, advances it to the level's
 * game time, optionally requires an active locator nearby, and finds the water surface in a short
 * column around the player. It then samples the current there, eases the shown speed and direction
 * toward the sample, and prints an arrow, compass point and speed in a configured screen corner. A
 * best-depth hint from a scan along the player's facing can be added beneath.
 */
package dev.ashok.sablewaves.client;

import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.locator.DepthScan;
import dev.ashok.sablewaves.locator.LocatorRegistry;
import dev.ashok.sablewaves.ocean.CurrentField;
import dev.ashok.sablewaves.ocean.OceanConditions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** HUD readout of the local current: an arrow relative to your heading, the compass point and the speed. */
public final class CurrentHud {

    /**
     * Indexed by octant clockwise from straight ahead in 45° steps, so index 0 is the up arrow,
     * meaning the flow runs toward where the player faces.
     */
    private static final String[] ARROWS = {"^", "\u2197", ">", "\u2198", "v", "\u2199", "<", "\u2196"};
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private OceanConditions ocean;
    private ClientLevel oceanLevel;
    private final double[] sample = new double[2];
    /**
     * Smoothed values that persist across frames; the text shows these rather than the raw sample.
     */
    private double shownSpeed;
    private double shownX;
    private double shownZ;
    private int errorCount;

    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        // After six thrown errors the HUD stays off for this instance.
        if (errorCount > 5) return;
        try {
            draw(event);
        } catch (Throwable t) {
            errorCount++;
            System.err.println("[sablewaves] Current HUD error (" + errorCount + "/5): " + t);
        }
    }

    private void draw(RenderGuiEvent.Post event) {
        WavesConfig config = SableWavesMod.config();
        if (!config.currentHud || !config.currentsEnabled) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || mc.font == null) return;
        WavesConfig oc = SeaConfig.resolve(config);
        if (ocean == null || oceanLevel != level || ocean.config() != oc) {
            ocean = new OceanConditions(oc);
            oceanLevel = level;
        }
        // Game ticks times 0.05 gives seconds at the standard 20 ticks per second.
        ocean.updateAt(level, level.getGameTime() * 0.05);

        double px = player.getX();
        double py = player.getY();
        double pz = player.getZ();

        // Optionally require an active locator nearby before showing anything.
        LocatorRegistry.Nearby nearby = LocatorRegistry.query(level, px, py, pz,
                Math.max(4.0, config.locatorRange));
        if (config.currentHudNeedsLocator && !nearby.active) {
            shownSpeed = 0;
            return;
        }

        double surface = Double.NaN;
        // Scans from two blocks above to seven below the player's block; the first sea-water block
        // sets the surface at its floor plus 0.9.
        for (int dy = 2; dy >= -7; dy--) {
            if (SeaTags.isSeaWater(level.getFluidState(new BlockPos(
                    (int) Math.floor(px), (int) Math.floor(py) + dy, (int) Math.floor(pz))))) {
                surface = Math.floor(py) + dy + 0.9;
                break;
            }
        }
        // Fading happens only when no water was found and the HUD is restricted to water;
        // otherwise a missing surface falls back to the player's own y.
        boolean fading = Double.isNaN(surface) && config.currentHudOnlyOnWater;
        if (fading) {
            // Fade out when stepping off the water; the last value eases to zero, unsampled.
            shownSpeed *= 0.85;
            if (shownSpeed < 0.02) return;
            surface = py;
        } else if (Double.isNaN(surface)) {
            surface = py;
        }

        if (!fading) {
            CurrentField.sample(level, ocean, oc, px, py, pz, surface, sample);
            double speed = Math.hypot(sample[0], sample[1]);
            // Moves 8% of the gap each frame, so a jump from 0 to 1.0 shows 0.08 after one frame.
            shownSpeed += (speed - shownSpeed) * 0.08;
            shownX += (sample[0] - shownX) * 0.08;
            shownZ += (sample[1] - shownZ) * 0.08;
        }
        if (shownSpeed < 0.05) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = 320;
        int screenHeight = 240;
        try {
            screenWidth = mc.getWindow().getGuiScaledWidth();
            screenHeight = mc.getWindow().getGuiScaledHeight();
        } catch (Throwable ignored) {
        }
        // Corners 0 to 3 are top-left, top-right, bottom-left and bottom-right; out-of-range
        // values are clamped.
        int corner = Math.max(0, Math.min(3, config.currentHudCorner));
        boolean right = corner == 1 || corner == 3;
        boolean bottom = corner == 2 || corner == 3;
        int x = (right ? screenWidth - 66 : 62) + config.currentHudX;
        int y0 = (bottom ? screenHeight - 44 : 6) + config.currentHudY;

        // World-space compass direction, and the same relative to your nose.
        double worldBearing = Math.toDegrees(Math.atan2(shownX, -shownZ));
        int worldIndex = octant(worldBearing);
        // Yaw 0 faces south (bearing 180°), so subtracting yaw plus 180 makes flow along the
        // player's facing come out as 0°.
        double relative = worldBearing - player.getYRot() - 180.0;
        int relIndex = octant(relative);

        String line = ARROWS[relIndex] + "  " + POINTS[worldIndex] + "  "
                + String.format("%.1f", shownSpeed) + " m/s";
        // Colour whitens from cyan as the flow strengthens.
        double t = Math.min(1.0, shownSpeed / 1.2);
        int red = (int) (120 + 135 * t);
        // Green and blue stay at 255 while red climbs from 120 to 255; at 0.6 m/s t=0.5 and
        // red=187.
        int colour = 0xff000000 | (red << 16) | (0xff00) | 0xff;

        graphics.drawCenteredString(mc.font, Component.literal(line), x, y0, colour);
        graphics.drawCenteredString(mc.font, Component.literal("current"), x, y0 + 11, 0xff6b93b8);

        if (config.locatorBestDepth && nearby.active) {
            double yaw = Math.toRadians(player.getYRot());
            DepthScan.Best best = DepthScan.scan(level, ocean, oc, px, pz, surface,
                    -Math.sin(yaw), Math.cos(yaw));
            if (best.found) {
                String depthLine = "best y=" + (int) Math.round(best.y) + "  "
                        + String.format("%+.1f", best.along) + " m/s ahead";
                // Highlighted in green when the best depth is more than two blocks from the
                // player's y.
                boolean elsewhere = best.y < py - 2.0 || best.y > py + 2.0;
                int depthColour = elsewhere ? 0xff7be58f : 0xff8aa0ae;
                graphics.drawCenteredString(mc.font, Component.literal(depthLine), x, y0 + 22, depthColour);
            }
        }
    }

    private static int octant(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped < 0) wrapped += 360.0;
        // Adding 0.5 rounds to the nearest octant and the mask wraps 8 to 0, so 350° gives
        // floor(8.28) = 8 and then 0 (north).
        return (int) Math.floor(wrapped / 45.0 + 0.5) & 7;
    }
}
