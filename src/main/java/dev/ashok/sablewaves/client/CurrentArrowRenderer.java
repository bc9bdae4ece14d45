package dev.ashok.sablewaves.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.locator.LocatorRegistry;
import dev.ashok.sablewaves.ocean.CurrentField;
import dev.ashok.sablewaves.ocean.OceanConditions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * World-space arrows showing the ocean current that has been surveyed around
 * the player. Only shown near an active locator (see {@link LocatorRegistry}).
 *
 * <p>The arrows follow the current vector from {@link CurrentField}. Each one
 * is a flat ribbon on the water plus a crossed vertical ribbon, pointing
 * downstream.
 *
 * <p>The survey is rebuilt at most every {@link #REBUILD_TICKS} ticks (or when
 * the player moves a long way); the draw itself is one buffer and one draw call.
 */
public final class CurrentArrowRenderer {

    /**
     * Floats per node, matching the survey layout: x, y, z, unit dirX, unit dirZ, speed.
     */
    private static final int STRIDE = 6;
    /**
     * Ten ticks is half a second at 20 ticks per second.
     */
    private static final long REBUILD_TICKS = 10;
    private static final int VERTICAL_REACH = 22;
    /**
     * Seconds per arrow animation cycle, since phase advances by time / LIFETIME.
     */
    private static final double LIFETIME = 4.0;
    /**
     * Surface height above a water block's floor; CurrentHud uses the same 0.9.
     */
    private static final double FLUID_SURFACE = 0.9;

    // ---- survey: flat [x, y, z, dirX, dirZ, speed] per arrow ----
    private float[] nodes = new float[0];
    private int nodeCount;
    private long lastBuild = Long.MIN_VALUE;
    private double buildX;
    private double buildY;
    private double buildZ;

    private OceanConditions ocean;
    private ClientLevel oceanLevel;
    private final double[] sample = new double[2];

    private int errorCount;
    // Rationed locator progress messages (locatorDebug only).
    private long lastReport = Long.MIN_VALUE;

    private BufferBuilder heldBuffer;

    @SubscribeEvent
    public void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // The sixth error stops rendering for the rest of the session.
        if (errorCount > 5) return;
        try {
            render(event);
        } catch (Throwable t) {
            errorCount++;
            System.err.println("[sablewaves] Current arrows error (" + errorCount + "/5): " + t);
            if (errorCount > 5) System.err.println("[sablewaves] Current arrows disabled for this session.");
        } finally {
            // Null the field before build() can throw, so the next frame never
            // builds the same buffer twice.
            BufferBuilder buffer = heldBuffer;
            if (buffer != null) {
                heldBuffer = null;
                try {
                    MeshData stale = buffer.build();
                    if (stale != null) stale.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    private void render(RenderLevelStageEvent event) {
        WavesConfig config = SableWavesMod.config();
        if (!config.currentsEnabled) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        PoseStack poseStack = event.getPoseStack();
        if (level == null || poseStack == null || event.getCamera() == null) return;
        Vec3 cam = event.getCamera().getPosition();

        LocatorRegistry.Nearby nearby = LocatorRegistry.query(level, cam.x, cam.y, cam.z,
                Math.max(4.0, config.locatorRange));
        if (!nearby.active) {
            // Clearing the survey leaves no stale arrows to draw if the locator goes away between
            // rebuilds.
            nodeCount = 0;
            report(config, level, "no locator in range (" + nearby.total + " alive anywhere, need one within "
                    + (int) config.locatorRange + " blocks)");
            return;
        }

        WavesConfig oc = SeaConfig.resolve(config);
        // Config is compared by reference, so a new resolved instance always rebuilds the ocean.
        if (ocean == null || oceanLevel != level || ocean.config() != oc) {
            ocean = new OceanConditions(oc);
            oceanLevel = level;
            lastBuild = Long.MIN_VALUE;
        }
        long now = level.getGameTime();
        // Game ticks to seconds: 0.05 s per tick.
        double time = now * 0.05;
        ocean.updateAt(level, time);

        // Manhattan distance, so a rebuild happens once x, y and z movement adds up to more than 8
        // blocks.
        double moved = Math.abs(cam.x - buildX) + Math.abs(cam.y - buildY) + Math.abs(cam.z - buildZ);
        if (lastBuild == Long.MIN_VALUE || now - lastBuild >= REBUILD_TICKS || moved > 8.0) {
            build(level, config, oc, cam);
            lastBuild = now;
            buildX = cam.x;
            buildY = cam.y;
            buildZ = cam.z;
        }
        if (nodeCount == 0) {
            report(config, level, "locator found, but no water sampled around you (radius "
                    + (int) config.locatorSurveyRadius + ")");
            return;
        }

        Matrix4f pose = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Held so the finally block can close the buffer if anything below throws before build().
        heldBuffer = buffer;
        double cull = Math.max(8.0, config.locatorSurveyRadius);
        int quads = 0;
        for (int i = 0; i < nodeCount; i++) {
            int o = i * STRIDE;
            double nx = nodes[o], ny = nodes[o + 1], nz = nodes[o + 2];
            double dx = nodes[o + 3], dz = nodes[o + 4];
            double speed = nodes[o + 5];

            // Each node gets its own phase offset so the arrows don't pulse in step. It is keyed on
            // the node's block, so an arrow keeps its phase when the survey is rebuilt.
            double phase = ((time / LIFETIME) + hashUnit((long) Math.floor(nx) * 2654435761L
                    + (long) Math.floor(ny) * 40503L + (long) Math.floor(nz) * 97L)) % 1.0;
            if (phase < 0.0) phase += 1.0;
            double animFade = 1.0;
            double slide = 0.0;
            if (config.locatorArrowMotion) {
                // Fade runs 0 → 1 → 0 over one cycle; the faintest stretch near each end is
                // skipped.
                animFade = Math.sin(phase * Math.PI);
                if (animFade < 0.06) continue;
                // The arrow slides from 2·speed blocks upstream to 2·speed downstream; for speed
                // 1, that is −2 to +2 blocks.
                slide = (phase - 0.5) * 4.0 * speed;
            }
            double x = nx + dx * slide;
            double z = nz + dz * slide;

            double distance = Math.sqrt((x - cam.x) * (x - cam.x) + (ny - cam.y) * (ny - cam.y)
                    + (z - cam.z) * (z - cam.z));
            if (distance > cull) continue;
            // Soft near-plane fade so arrows never pop into existence on your head.
            double nearFade = Math.min(1.0, distance / 2.0);
            // Fades over the last 6 blocks before the cull radius; for cull 16 and distance 13,
            // the factor is 0.5.
            double distanceFade = Math.min(1.0, (cull - distance) / 6.0) * nearFade;
            double fade = animFade * distanceFade;
            if (fade < 0.03) continue;

            // Faster reads hotter.
            double f = Math.min(1.0, speed / 1.4);
            double scale = Math.max(0.2, config.locatorArrowScale);
            // Length runs from 0.9 to 3.3 blocks before scaling.
            double length = (0.9 + 2.4 * f) * scale;
            double shaftHalf = (0.16 + 0.2 * f) * scale;
            int rgb = tint(config.locatorArrowColour, f);
            int r = (rgb >> 16) & 0xff;
            int gr = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            // Arrowhead brighter than the tail: direction at a glance.
            double opacity = Math.max(0.0, Math.min(1.0, config.locatorArrowOpacity));
            // Alpha runs from the tail (18) to the head (235), so the ribbon brightens toward the
            // tip.
            int headAlpha = (int) (235 * fade * opacity);
            int tailAlpha = (int) (18 * fade * opacity);
            if (headAlpha < 3) continue;

            // Filled ribbon quad: tail to tip along the current, flat on the
            // water, narrowing toward the tip.
            double tipX = x + dx * length * 0.5;
            double tipZ = z + dz * length * 0.5;
            double tailX = x - dx * length * 0.5;
            double tailZ = z - dz * length * 0.5;
            // (dx, dz) is a unit vector, so (px, pz) is its perpendicular scaled to half the shaft
            // width.
            double px = -dz * shaftHalf;
            double pz = dx * shaftHalf;
            quad(buffer, pose, cam,
                    tailX - px, ny, tailZ - pz,
                    tailX + px, ny, tailZ + pz,
                    tipX + px * 0.25, ny, tipZ + pz * 0.25,
                    tipX - px * 0.25, ny, tipZ - pz * 0.25,
                    r, gr, b, tailAlpha, headAlpha);
            // Crossed vertical quads so the read survives any view angle.
            quad(buffer, pose, cam,
                    tailX, ny - shaftHalf, tailZ,
                    tailX, ny + shaftHalf, tailZ,
                    tipX, ny + shaftHalf * 0.25, tipZ,
                    tipX, ny - shaftHalf * 0.25, tipZ,
                    r, gr, b, tailAlpha, headAlpha);
            quads += 2;
        }
        report(config, level, nodeCount + " sample points, " + quads + " quads drawn");
        // build() is still called with zero quads so the buffer is finished; it may return null
        // when nothing was written.
        MeshData mesh = buffer.build();
        // Cleared after build() so the finally block never builds this buffer a second time.
        heldBuffer = null;
        if (mesh == null || quads == 0) {
            if (mesh != null) mesh.close();
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent arrows don't hide each
        // other. Cull is off so both faces of every ribbon show.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferUploader.drawWithShader(mesh);
        // Restores the state changed above for whatever renders next.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** Rationed (~5s) survey progress line — silent unless locatorDebug is on. */
    private void report(WavesConfig config, ClientLevel level, String message) {
        if (!config.locatorDebug) return;
        long now = level.getGameTime();
        // 100 ticks is about 5 seconds between lines.
        if (lastReport != Long.MIN_VALUE && now - lastReport < 100) return;
        lastReport = now;
        System.out.println("[sablewaves] Locator survey: " + message);
    }

    /**
     * Rebuild the node list: column-sample the water around the player and
     * record the local current at each usable point.
     */
    private void build(ClientLevel level, WavesConfig raw, WavesConfig oc, Vec3 cam) {
        nodeCount = 0;
        double radius = Math.max(8.0, raw.locatorSurveyRadius);
        // Grid spacing and layer spacing are both at least 2 blocks, which keeps the loops finite.
        int step = Math.max(2, (int) Math.round(raw.locatorArrowSpacing));
        int layer = Math.max(2, (int) Math.round(raw.locatorLayerSpacing));
        int maxNodes = Math.max(32, raw.locatorMaxArrows);
        int capacity = maxNodes * STRIDE;
        // The array only ever grows; a lower maxNodes keeps the larger array.
        if (nodes.length < capacity) nodes = new float[capacity];
        int anchorY = (int) Math.floor(cam.y);
        // For radius 20 and step 6, there are 4 cells each side of the centre cell.
        int radiusCells = (int) Math.ceil(radius / step);
        int centerCellX = (int) Math.floor(cam.x / step);
        int centerCellZ = (int) Math.floor(cam.z / step);
        for (int cx = -radiusCells; cx <= radiusCells && nodeCount < maxNodes; cx++) {
            for (int cz = -radiusCells; cz <= radiusCells && nodeCount < maxNodes; cz++) {
                // Cell centres of a world-aligned grid, so arrows stay put as
                // the player moves.
                double x = (centerCellX + cx) * (double) step + step * 0.5;
                double z = (centerCellZ + cz) * (double) step + step * 0.5;
                // Keeps a disc, not the full square of cells.
                if (Math.hypot(x - cam.x, z - cam.z) > radius) continue;
                double surfaceY = surfaceAt(level, x, z, anchorY);
                if (Double.isNaN(surfaceY)) continue;
                // Sampling starts one block under the surface, but never more than 22 blocks above
                // the player, and ends 22 below.
                int firstY = (int) Math.min(surfaceY - 1.0, anchorY + VERTICAL_REACH);
                int lastY = anchorY - VERTICAL_REACH;
                for (int y = firstY; y >= lastY && nodeCount < maxNodes; y -= layer) {
                    if (!isWater(level, x, y, z)) continue;
                    // y + 0.5 samples the block centre.
                    CurrentField.sample(level, ocean, oc, x, y + 0.5, z, surfaceY, sample);
                    double speed = Math.hypot(sample[0], sample[1]);
                    if (speed < 0.05) continue; // dead-calm water: nothing to show
                    int o = nodeCount * STRIDE;
                    nodes[o] = (float) x;
                    nodes[o + 1] = (float) (y + 0.5);
                    nodes[o + 2] = (float) z;
                    // Speed is at least 0.05 here, so the division is safe and the stored
                    // direction is a unit vector.
                    nodes[o + 3] = (float) (sample[0] / speed);
                    nodes[o + 4] = (float) (sample[1] / speed);
                    nodes[o + 5] = (float) speed;
                    nodeCount++;
                }
            }
        }
    }

    /**
     * Top surface of the sea column under (x, z): bounded scan around the
     * anchor, so a big flooded area can never become a full-column fluid scan.
     */
    private static double surfaceAt(ClientLevel level, double x, double z, int anchorY) {
        try {
            // Scans at most 81 blocks: 32 above the anchor down to 48 below; the first water from
            // the top wins.
            for (int y = anchorY + 32; y >= anchorY - 48; y--) {
                if (isWater(level, x, y, z)) return y + FLUID_SURFACE;
            }
        } catch (Throwable ignored) {
        }
        return Double.NaN;
    }

    private static boolean isWater(ClientLevel level, double x, int y, double z) {
        // floor rather than an int cast, so negative coordinates map to the correct block.
        return SeaTags.isSeaWater(level.getFluidState(
                new BlockPos((int) Math.floor(x), y, (int) Math.floor(z))));
    }

    /**
     * Mode 2 is a fixed colour, mode 1 blends with speed, and any other value uses the ramp.
     */
    private static int tint(int mode, double factor) {
        return switch (mode) {
            case 2 -> 0x9FD8E8; // mint
            case 1 -> { // mono
                int red = (int) (60 + 170 * factor);
                int green = (int) (120 + 125 * factor);
                int blue = (int) (200 + 55 * factor);
                yield (red << 16) | (green << 8) | blue;
            }
            default -> ramp(factor);
        };
    }

    private static final double[][] RAMP = {
            {0.0, 60, 110, 255},   // deep blue: slack water
            {0.30, 60, 220, 235},  // cyan
            {0.55, 90, 240, 120},  // green
            {0.78, 250, 226, 80},  // yellow
            {1.0, 255, 96, 60},    // orange: fast
    };

    /**
     * Piecewise-linear between RAMP stops. Values past either end clamp to the end colours. For t
     * = 0.4, u = 0.4 between the 0.30 and 0.55 stops, giving green 220 + 20·0.4 = 228.
     */
    private static int ramp(double t) {
        for (int i = 1; i < RAMP.length; i++) {
            if (t <= RAMP[i][0] || i == RAMP.length - 1) {
                double span = RAMP[i][0] - RAMP[i - 1][0];
                double u = span <= 0 ? 0 : Math.min(1, Math.max(0, (t - RAMP[i - 1][0]) / span));
                int rr = (int) (RAMP[i - 1][1] + (RAMP[i][1] - RAMP[i - 1][1]) * u);
                int gg = (int) (RAMP[i - 1][2] + (RAMP[i][2] - RAMP[i - 1][2]) * u);
                int bb = (int) (RAMP[i - 1][3] + (RAMP[i][3] - RAMP[i - 1][3]) * u);
                return (rr << 16) | (gg << 8) | bb;
            }
        }
        // Reached only if RAMP has fewer than two rows.
        return 0xffffff;
    }

    /** One camera-relative quad; per-vertex alpha before→after. */
    private void quad(BufferBuilder buffer, Matrix4f pose, Vec3 cam,
                      double ax, double ay, double az, double bx, double by, double bz,
                      double cx, double cy, double cz, double dx, double dy, double dz,
                      int r, int g, int b, int alphaBefore, int alphaAfter) {
        // Coordinates are made camera-relative before the float cast to keep precision far from
        // the world origin. Vertices a and b take alphaBefore; c and d take alphaAfter.
        buffer.addVertex(pose, (float) (ax - cam.x), (float) (ay - cam.y), (float) (az - cam.z))
                .setColor(r, g, b, alphaBefore);
        buffer.addVertex(pose, (float) (bx - cam.x), (float) (by - cam.y), (float) (bz - cam.z))
                .setColor(r, g, b, alphaBefore);
        buffer.addVertex(pose, (float) (cx - cam.x), (float) (cy - cam.y), (float) (cz - cam.z))
                .setColor(r, g, b, alphaAfter);
        buffer.addVertex(pose, (float) (dx - cam.x), (float) (dy - cam.y), (float) (dz - cam.z))
                .setColor(r, g, b, alphaAfter);
    }

    /** MurmurHash3 fmix64 finaliser → [0, 1): stable per-arrow identity. */
    private static double hashUnit(long value) {
        // The top 53 bits become a double in [0, 1).
        long z = value;
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        z ^= z >>> 33;
        return (z >>> 11) / (double) (1L << 53);
    }
}
