/*
 * Draws a wave-displaced water sheet over sea columns around the camera once per frame, after
 * translucent blocks, together with shore foam, beach swash, wet sand, boat wakes and current
 * streaks. onRenderStage times the frame and calls render with the local config and a possibly
 * server-merged sea config. render advances a smoothed wave clock, fills the etaGrid height field
 * from the ocean's wave components, then walks the block columns around the camera. Each column is
 * probed through columnSurface, which caches results and limits fresh probes per frame. Water
 * vertices go straight into the shared Tesselator buffer; foam, wake and streak vertices collect
 * in overlay arrays for a second pass, and heldBuffer lets the finally block close any unfinished
 * buffer. Each successful frame's timing then feeds adaptQuality, which coarsens or refines detail
 * and range against a time budget.
 */
package dev.ashok.sablewaves.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.compat.ExternalWeather;
import dev.ashok.sablewaves.net.SeaShape;
import dev.ashok.sablewaves.net.SeaSync;
import dev.ashok.sablewaves.net.WakeSnapshot;
import dev.ashok.sablewaves.net.WakeStore;
import dev.ashok.sablewaves.ocean.CurrentField;
import dev.ashok.sablewaves.ocean.GerstnerWave;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.SkyLight;
import dev.ashok.sablewaves.physics.WaterProbe;
import dev.ashok.sablewaves.util.FastTrig;
import dev.ashok.sablewaves.util.LongLongMap;
import dev.ashok.sablewaves.util.LongMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the ocean as a grid of small quads around the camera, so the surface
 * visibly rolls under you.
 */
public final class WaveOverlayRenderer {

    /** Height of a sea surface above the block it sits in. */
    private static final double FLUID_SURFACE = 0.9;
    /** Base number of ticks a probed column stays valid. */
    private static final long CACHE_TTL = 60L;
    /** Hard ceiling on the range slider (columns from the camera). */
    private static final int MAX_RANGE = 128;
    /** Water tint fallback when a column has no usable biome read (vanilla). */
    private static final int DEFAULT_WATER_COLOR = 0x3F76E4;
    /** Safety net for the overlay arrays. */
    private static final int MAX_OVERLAY_VERTS = 320_000;
    /** Highest step of the adaptive quality ladder. */
    private static final int MAX_QUALITY_STEP = 4;
    /**
     * A column must lie more than this many blocks behind the camera, measured along the look
     * direction, before rear culling can drop it.
     */
    private static final double CULL_PAD = 3.0;
    /** Only columns at least this far from shore may stand in for an unprobed neighbour. */
    private static final float LEND_SHORE_DIST = 14.0F;
    /** Marker for "no wet-sand entry". */
    private static final long NO_WET_SAND = -1L;
    /** Water this far above a surface means the column is enclosed, not open sea. */
    private static final int ENCLOSED_ABOVE = 8;
    /**
     * Offsets of the nine patch columns, centre first; patchAt stores each at index (dx + 1) * 3 +
     * (dz + 1), so this order only decides the order of the probes.
     */
    private static final int[] PATCH_DX = {0, -1, -1, 0, 1, 1, -1, 0, 1};
    private static final int[] PATCH_DZ = {0, -1, 0, -1, -1, 0, 1, 1, 1};

    /**
     * Light state resampled in render each frame and read by waterVertex for diffuse light, sky
     * reflection and sun glints.
     */
    private final SkyLight sky = new SkyLight();
    /**
     * How strongly glints jitter the normal: 0.45 to 1.0 as wind speed rises to 9, or 0 when sun
     * glitter is off.
     */
    private double frameGlitter;
    /**
     * Glitter strength from config, clamped to 0..3, or 0 when sun glitter is off.
     */
    private double frameGlitterStrength;
    /** {@code sky.intensity * sky.directional * frameGlitterStrength}, computed once per frame. */
    private double frameGlitterGain;
    /**
     * When frameGlitterGain is at or below this, waterVertex skips the glint jitter entirely.
     */
    private static final double GLITTER_FLOOR = 1.0e-3;

    /** A surface probe result. {@code surfaceY} is NaN for "land - draw nothing". */
    private record Column(float surfaceY, int waterColor, float depth, float shoreDist,
            float groundY, long stamp) {}

    /** Returned for a column that could not be probed this frame and has no usable stand-in. */
    private static final Column PENDING =
            new Column(Float.NaN, DEFAULT_WATER_COLOR, 6f, 99f, Float.NaN, 0L);

    /**
     * Probe cache keyed by x in the high 32 bits and z in the low 32 bits; cleared when the ocean
     * is rebuilt or it grows past 140000 entries.
     */
    private final LongMap<Column> columns = new LongMap<>(8192);
    /**
     * Reused output buffer for CurrentField.sample: index 0 is flow along x, index 1 along z.
     */
    private final double[] currentSample = new double[2];
    /** The 3x3 columns around the current block, indexed {@code (dx + 1) * 3 + (dz + 1)}. */
    private final Column[] patch = new Column[9];
    /**
     * Block the patch was loaded for; Integer.MIN_VALUE means nothing is loaded. The patch is
     * reloaded only when this position changes or forgetPatch runs.
     */
    private int patchX = Integer.MIN_VALUE;
    private int patchZ = Integer.MIN_VALUE;
    /**
     * Per-corner foam heights and alphas written by floodVertex (corner 0 to 3) and read straight
     * after by beachSwash to push the swash foam quad.
     */
    private final double[] swashFoamY = new double[4];
    private final int[] swashFoamA = new int[4];
    /**
     * Reused mutable positions: probeScan walks the column downward while probeNear handles
     * neighbour and depth checks, so those checks never move the scan position.
     */
    private final BlockPos.MutableBlockPos probeScan = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos probeNear = new BlockPos.MutableBlockPos();
    /**
     * Fresh probes still allowed this frame; render resets it to at least 32, and once it reaches
     * zero columnSurface only returns stale, borrowed or PENDING columns.
     */
    private int columnBudget;
    /**
     * Per-frame counters shown by reportCost; both are reset at the start of render.
     */
    private int columnsProbed;
    private int columnsMissed;
    /**
     * A builder begun on the shared Tesselator and not yet built. It is set right after begin and
     * cleared right after build, so releaseTesselator can finish it if rendering throws in
     * between.
     */
    private BufferBuilder heldBuffer;
    /**
     * Frames counted toward the next debug report, printed every 60 frames.
     */
    private int costFrames;
    /**
     * Rebuilt in render whenever the level changes or a different config object is passed in.
     */
    private OceanConditions ocean;
    private ClientLevel oceanLevel;
    /**
     * Zero until the first render, which then uses a fixed 0.016 s step.
     */
    private long lastClockNanos;
    /**
     * Wave clock in seconds, eased toward game time rather than jumping once per tick.
     */
    private double smoothTime;
    /**
     * ExternalWeather is applied at most once per game tick; this holds the last tick it ran on.
     */
    private long lastWindSampleTick = Long.MIN_VALUE;
    /**
     * Output buffer handed to ExternalWeather.apply.
     */
    private final double[] windSample = new double[3];
    /**
     * Caught render failures; once it passes 5 onRenderStage returns at once for the rest of the
     * session.
     */
    private int errorCount;
    /**
     * Row-major gridSize by gridSize heights; fillEtaGrid grows the array when needed but never
     * shrinks it.
     */
    private double[] etaGrid = new double[0];
    /**
     * Same layout as etaGrid, sampled at an earlier time for foam memory; only filled while
     * foamMemoryActive.
     */
    private double[] etaGridPast = new double[0];
    /**
     * Set each frame in render; waterVertex callers read etaGridPast only when it is true.
     */
    private boolean foamMemoryActive;
    /** Per block: first wet tick in the high half, last wet tick in the low half. */
    private final LongLongMap wetSand = new LongLongMap(4096);
    /**
     * Per-frame snapshots set in render so the vertex helpers can read them without extra
     * parameters.
     */
    private double frameTime;
    private double frameAmp;
    /**
     * Unit wind direction on the horizontal plane; it falls back to (1, 0) when there is no wind.
     */
    private double frameWindX;
    private double frameWindZ;
    private double frameStorm;
    /**
     * Whitecap strength 0..1, rising linearly over 6 units of wind speed above the configured
     * threshold.
     */
    private double frameWhitecap;
    /**
     * Normalised crest height (0.2 to 0.97 of total amplitude) above which crests start to foam.
     */
    private double frameCrestHeight;
    /**
     * Set by acquireSprite; the four UV fields hold the sprite's rectangle in the block atlas and
     * are used by spriteU and spriteV.
     */
    private TextureAtlasSprite waterSprite;
    /**
     * Limits the water texture error message to the first three failures.
     */
    private int spriteFailures;
    private float spriteU0;
    private float spriteU1;
    private float spriteV0;
    private float spriteV1;
    /**
     * Overlay vertices: three camera-relative floats each, and one packed ARGB int each;
     * overlayVerts is reset every render and consumed in groups of four.
     */
    private float[] overlayXYZ = new float[0];
    private int[] overlayRGBA = new int[0];
    private int overlayVerts;
    /**
     * Current quality step, 0 (full) to MAX_QUALITY_STEP; each step lowers the per-block
     * subdivision, and steps 3 and 4 also shrink the range.
     */
    private int qualityLevel;
    /**
     * Frames left before adaptQuality may change the step again.
     */
    private int qualityCooldown;
    /**
     * Counts frames, outside cooldown, since the step was last lowered; it starts near 2^30 so the
     * first raise never counts as a quick reversal.
     */
    private int qualitySinceUp = (1 << 30) - 1;
    /**
     * 0 to 8; each unit adds 60 frames to the cooldown after the step is lowered.
     */
    private int qualityUpPenalty;
    /**
     * Exponential average of this renderer's time per frame in ms, weight 0.12.
     */
    private double renderMsAvg;
    /**
     * Merged config cached until either the synced sea revision or the local config revision
     * changes.
     */
    private WavesConfig mergedConfig;
    private int mergedSeaRevision = -1;
    private int mergedLocalRevision = -1;
    /**
     * Streak profile tables sampled at STREAK_SEGMENTS + 1 points along each current streak.
     */
    private static final int STREAK_SEGMENTS = 6;
    private static final double[] STREAK_U = new double[STREAK_SEGMENTS + 1];
    private static final double[] STREAK_W = new double[STREAK_SEGMENTS + 1];
    private static final double[] STREAK_A = new double[STREAK_SEGMENTS + 1];
    /**
     * Exponential average, weight 0.1, of the time between rendered frames in ms.
     */
    private double frameMsAvg;
    private long lastFrameNanos;
    /**
     * Lower bound on the frame-share budget so a busy frame never asks for less than this.
     */
    private static final double MIN_BUDGET_MS = 0.4;
    /**
     * The most recently constructed renderer, read by activeOcean.
     */
    private static WaveOverlayRenderer ACTIVE;

    static {
        // Streak profile: position along the streak, its half-width and its opacity.
        for (int i = 0; i <= STREAK_SEGMENTS; i++) {
            // u runs from -1 to 1 over seven samples; width is cos(u·π/2)^1.2, so it is
            // essentially zero at both tips and 1 at u = 0, where the opacity width^1.5 is also 1.
            double u = -1.0 + 2.0 * i / STREAK_SEGMENTS;
            double width = Math.pow(Math.cos(u * Math.PI / 2.0), 1.2);
            STREAK_U[i] = u;
            STREAK_W[i] = width;
            STREAK_A[i] = Math.pow(width, 1.5);
        }
    }

    /**
     * Runs every render stage but acts only at AFTER_TRANSLUCENT_BLOCKS, so the sheet is drawn
     * over the world's own translucent water.
     */
    @SubscribeEvent
    public void onRenderStage(RenderLevelStageEvent event) {
        // Once more than five errors have been caught, drawing stops for good in this session.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || errorCount > 5) {
            return;
        }
        WavesConfig config = SableWavesMod.config();
        if (!config.waveOverlayEnabled) {
            return;
        }
        // The interval since the previous call feeds frameMsAvg; intervals of 500 ms or more, and
        // non-positive ones, are ignored. Example: average 16 ms and a 26 ms frame give 16 + 10 ×
        // 0.1 = 17 ms.
        long start = System.nanoTime();
        if (lastFrameNanos != 0L) {
            double frameMs = (start - lastFrameNanos) / 1e6;
            if (frameMs > 0.0 && frameMs < 500.0) {
                frameMsAvg += (frameMs - frameMsAvg) * 0.1;
            }
        }
        lastFrameNanos = start;
        try {
            // render receives the local config for visual options and the sea config, which may
            // carry the server's sea shape, for the waves themselves.
            render(event, config, oceanConfig(config));
        } catch (Throwable e) {
            errorCount++;
            System.err.println("[sablewaves] Wave overlay error (" + errorCount + "/5): " + e);
            if (errorCount > 5) {
                System.err.println("[sablewaves] Wave overlay disabled for this session.");
            }
            return;
        } finally {
            // Runs on every exit from the try, including the early returns inside render, and
            // closes any buffer left begun.
            releaseTesselator();
        }
        // Quality adapts only after a frame that rendered without error, measured from before the
        // render call.
        adaptQuality(config, (System.nanoTime() - start) / 1e6);
        reportCost(config);
    }

    /**
     * Budget is a share of the frame time not spent in this renderer, clamped between
     * MIN_BUDGET_MS and the configured cap; without a positive share or frame average it is just
     * the cap. Example: cap 4, share 0.1, frames of 16.7 ms, render 2 ms gives (16.7 − 2) × 0.1 =
     * 1.47 ms.
     */
    private double effectiveBudgetMs(WavesConfig config) {
        double cap = Math.max(1.0, config.waveOverlayFrameBudgetMs);
        double share = config.waveOverlayFrameShare;
        if (!(share <= 0.0) && !(frameMsAvg <= 0.0)) {
            return Math.max(MIN_BUDGET_MS, Math.min(cap, Math.max(0.1, frameMsAvg - renderMsAvg) * share));
        }
        return cap;
    }

    /** Closes a half-built buffer so the shared tesselator is free again. */
    private void releaseTesselator() {
        BufferBuilder buffer = heldBuffer;
        if (buffer == null) {
            return;
        }
        heldBuffer = null;
        try {
            // Building ends the half-written buffer and closing the MeshData frees it; failures
            // here are ignored, so cleanup never throws out of the finally block.
            MeshData data = buffer.build();
            if (data != null) {
                data.close();
            }
        } catch (Throwable ignored) {
        }
    }

    private void reportCost(WavesConfig config) {
        if (!config.waveOverlayDebug) {
            return;
        }
        // With debug on, one line is printed every 60 frames; the probe counters in it are those
        // of the most recent frame only.
        costFrames++;
        if (costFrames < 60) {
            return;
        }
        costFrames = 0;
        System.out.println("[sablewaves] Surface: " + String.format("%.1f", renderMsAvg) + " ms/frame, "
                + columnsProbed + " columns re-probed, " + columnsMissed + " reused past their refresh, quality step "
                + qualityLevel + String.format(", budget %.2f ms of a %.2f ms frame",
                effectiveBudgetMs(config), frameMsAvg));
    }

    private void adaptQuality(WavesConfig config, double renderMs) {
        // The average is updated even when adaptive quality is off, so effectiveBudgetMs and
        // reportCost always see a current value.
        renderMsAvg += (renderMs - renderMsAvg) * 0.12;
        if (!config.waveOverlayAdaptiveQuality) {
            qualityLevel = 0;
            return;
        }
        // While cooling down nothing changes and qualitySinceUp does not advance.
        if (qualityCooldown > 0) {
            qualityCooldown--;
            return;
        }
        double budget = effectiveBudgetMs(config);
        // Over budget the step rises by two when the average is more than twice the budget,
        // otherwise by one. Example: budget 2 ms and an average of 4.5 ms raise the step by two,
        // capped at MAX_QUALITY_STEP.
        if (renderMsAvg > budget && qualityLevel < MAX_QUALITY_STEP) {
            qualityLevel += renderMsAvg > budget * 2.0 ? 2 : 1;
            qualityLevel = Math.min(MAX_QUALITY_STEP, qualityLevel);
            qualityCooldown = 25;
            // Stepping down again soon after stepping up makes the next step up wait longer.
            if (qualitySinceUp < 240) {
                qualityUpPenalty = Math.min(8, qualityUpPenalty + 1);
            }
        } else if (qualityLevel > 0 && renderMsAvg * stepCostRatio(config, qualityLevel - 1) < budget * 0.85) {
            qualityLevel--;
            // Cooldown after lowering is 60 frames plus 60 per penalty unit, so up to 540 frames.
            qualityCooldown = 60 + qualityUpPenalty * 60;
            qualitySinceUp = 0;
        }
        // Saturates at Integer.MAX_VALUE instead of wrapping negative.
        if (qualitySinceUp < Integer.MAX_VALUE) {
            qualitySinceUp++;
        }
    }

    /** Estimated cost of quality step {@code targetLevel} relative to the current one. */
    private double stepCostRatio(WavesConfig config, int targetLevel) {
        // Cost is modelled as subdivisions squared times range scale squared. Example: detail 4
        // going from step 2 to step 1 means 2 to 3 subdivisions, ratio 9/4 = 2.25; step 4 to step
        // 3 keeps 1 subdivision, giving 0.85² / 0.7² ≈ 1.47.
        int detail = Math.max(1, Math.min(4, config.waveOverlayDetail));
        int currentSub = Math.max(1, detail - qualityLevel);
        int targetSub = Math.max(1, detail - Math.max(0, targetLevel));
        double subRatio = (double) (targetSub * targetSub) / (currentSub * currentSub);
        double currentRange = rangeScaleFor(qualityLevel);
        double targetRange = rangeScaleFor(Math.max(0, targetLevel));
        return subRatio * (targetRange * targetRange) / (currentRange * currentRange);
    }

    /**
     * Steps 0 to 2 keep the full range; step 3 scales it to 0.85 and step 4 or higher to 0.7.
     */
    private static double rangeScaleFor(int step) {
        if (step >= MAX_QUALITY_STEP) {
            return 0.7;
        }
        return step == 3 ? 0.85 : 1.0;
    }

    /** On a remote server, the local config with the server's sea settings laid over it. */
    private WavesConfig oceanConfig(WavesConfig config) {
        // Without a synced sea shape the local config is used unchanged.
        SeaShape shape = SeaSync.shape();
        if (shape == null) {
            return config;
        }
        // If the singleplayer check throws, this defaults to singleplayer, so the local config is
        // used.
        boolean singleplayer = true;
        try {
            singleplayer = Minecraft.getInstance().hasSingleplayerServer();
        } catch (Throwable ignored) {
        }
        if (singleplayer) {
            return config;
        }
        // Reusing the same merged object keeps its identity stable, which render relies on to
        // avoid rebuilding the ocean every frame.
        if (mergedConfig != null && mergedSeaRevision == SeaSync.revision()
                && mergedLocalRevision == WavesConfig.revision()) {
            return mergedConfig;
        }
        // The server shape is applied to a copy so the shared local config object is left
        // untouched.
        WavesConfig merged = copyOf(config);
        shape.applyTo(merged);
        mergedConfig = merged;
        mergedSeaRevision = SeaSync.revision();
        mergedLocalRevision = WavesConfig.revision();
        return merged;
    }

    /**
     * Reflective field-by-field copy of every non-static, non-synthetic field; reference-typed
     * fields are shared, not cloned. If reflection fails part way, the copy keeps the fields
     * already set and defaults for the rest.
     */
    private static WavesConfig copyOf(WavesConfig config) {
        WavesConfig copy = new WavesConfig();
        try {
            for (Field field : WavesConfig.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    field.set(copy, field.get(config));
                }
            }
        } catch (Throwable e) {
            System.err.println("[sablewaves] Could not merge server sea settings: " + e);
        }
        return copy;
    }

    public static OceanConditions activeOcean() {
        // Null until a renderer exists and has built an ocean in render.
        return ACTIVE == null ? null : ACTIVE.ocean;
    }

    public WaveOverlayRenderer() {
        // Registers this instance so activeOcean can reach its ocean.
        ACTIVE = this;
    }

    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping the server's sea shape stops it from shaping the sea after the next login.
        SeaSync.clear();
    }

    public static boolean isServerControlled() {
        // Uses the same test as oceanConfig: a synced sea shape and no integrated server mean the
        // server shapes the sea.
        if (SeaSync.shape() == null) {
            return false;
        }
        try {
            return !Minecraft.getInstance().hasSingleplayerServer();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Order matters: the ocean and clock are updated before any grid is filled, per-frame fields
     * are set before columns are walked, and water vertices, wakes and streaks are all collected
     * before the buffers are drawn.
     */
    private void render(RenderLevelStageEvent event, WavesConfig config, WavesConfig seaConfig) {
        ClientLevel level = Minecraft.getInstance().level;
        // Waves are switched on or off by the sea config, which on a remote server may come from
        // the server.
        if (level == null || !seaConfig.wavesEnabled) {
            return;
        }
        // A new level or a new config object rebuilds the ocean; cached columns and the patch
        // belong to the old state, so both are cleared.
        if (ocean == null || oceanLevel != level || ocean.config() != seaConfig) {
            ocean = new OceanConditions(seaConfig);
            oceanLevel = level;
            columns.clear();
            forgetPatch();
        }
        long gameTime = level.getGameTime();
        // Weather is sampled 12 blocks above the eye, at most once per game tick.
        if (event.getCamera() != null && gameTime != lastWindSampleTick) {
            lastWindSampleTick = gameTime;
            Vec3 eye = event.getCamera().getPosition();
            ExternalWeather.apply(level, seaConfig, ocean, eye.x, eye.y + 12.0, eye.z, windSample);
        }
        // Ease the wave clock toward game time so the animation stays smooth between ticks.
        long now = System.nanoTime();
        // Real time between frames, capped at 0.1 s so a stall cannot jump the waves forward.
        double dt = lastClockNanos == 0L ? 0.016 : Math.min(0.1, (now - lastClockNanos) / 1e9);
        lastClockNanos = now;
        // Game ticks are 0.05 s apart; the extra 0.025 s aims the clock at the middle of the
        // current tick.
        double targetTime = gameTime * 0.05 + 0.025;
        double drift = targetTime - smoothTime;
        // More than 5 s off (new world, time change) snaps the clock; otherwise it runs at 1 +
        // 1.5·drift speed, clamped to 0..2. Example: 0.2 s behind runs at 1.3×, while 0.7 s ahead
        // gives −0.05, clamped to 0, so the clock pauses.
        if (Math.abs(drift) > 5.0) {
            smoothTime = targetTime;
        } else {
            double rate = Math.max(0.0, Math.min(2.0, 1.0 + drift * 1.5));
            smoothTime += dt * rate;
        }
        ocean.updateAt(level, smoothTime);
        // Glitter grows with wind speed, reaching full strength at 9.
        frameGlitter = config.sunGlitter ? 0.45 + 0.55 * Math.min(1.0, ocean.windSpeed() / 9.0) : 0.0;
        frameGlitterStrength = config.sunGlitter ? Math.max(0.0, Math.min(3.0, config.sunGlitterStrength)) : 0.0;
        if (config.waveLightFollowsSun) {
            sky.sampleAt(level.getDayTime(), level.getRainLevel(1.0F), level.getThunderLevel(1.0F));
        } else {
            sky.fixedDaylight();
        }
        // Precomputed so waterVertex can skip glint work when the sun is weak or glitter is off.
        frameGlitterGain = sky.intensity * sky.directional * frameGlitterStrength;
        double totalAmplitude = ocean.totalAmplitude();
        int wakeCount = config.wakesEnabled ? WakeStore.sources().size() : 0;
        if (config.sailDebugLogging && gameTime % 40L == 0L) {
            System.out.println("[sablewaves] Client wake sources: " + wakeCount + " (sea amplitude "
                    + String.format("%.2f", totalAmplitude) + ")");
        }
        // A nearly flat sea (total amplitude below 0.12) with no wakes draws nothing.
        if (totalAmplitude < 0.12 && wakeCount == 0) {
            return;
        }
        double windSpeed = Math.hypot(ocean.windX(), ocean.windZ());
        frameWindX = windSpeed > 1e-6 ? ocean.windX() / windSpeed : 1.0;
        frameWindZ = windSpeed > 1e-6 ? ocean.windZ() / windSpeed : 0.0;
        frameStorm = ocean.stormFactor();
        frameTime = smoothTime;
        frameAmp = totalAmplitude;
        // Example: a threshold of 8 and a wind speed of 11 give (11 − 8) / 6 = 0.5.
        frameWhitecap = clamp01((windSpeed - Math.max(0.0, config.whitecapWindThreshold)) / 6.0);
        frameCrestHeight = Math.max(0.2, Math.min(0.97, config.whitecapCrestHeight));
        PoseStack poseStack = event.getPoseStack();
        if (poseStack == null || event.getCamera() == null) {
            return;
        }
        // Falls back to plain colour when the water sprite cannot be fetched.
        boolean textured = acquireSprite();
        Vec3 camera = event.getCamera().getPosition();
        columnBudget = Math.max(32, config.waveOverlayColumnBudget);
        columnsProbed = 0;
        columnsMissed = 0;
        // Detail is vertex subdivisions per block, 1 to 4; each quality step removes one, down to
        // 1.
        int detail = Math.max(1, Math.min(4, config.waveOverlayDetail));
        double rangeScale = 1.0;
        if (qualityLevel >= 1) {
            detail = Math.max(1, detail - qualityLevel);
        }
        if (qualityLevel >= 3) {
            rangeScale = rangeScaleFor(qualityLevel);
        }
        // Range never exceeds MAX_RANGE, and range scaling never takes a configured range of 24 or
        // more below 24. Example: range 40 at step 4 gives max(24, 28) = 28; range 30 gives
        // max(24, 21) = 24.
        int range = (int) Math.min(MAX_RANGE,
                Math.max(Math.min(24.0, config.waveOverlayRange), config.waveOverlayRange * rangeScale));
        // Keep the height grid bounded: fewer subdivisions at long range.
        while (detail > 1 && 2 * range * detail > 288) {
            detail--;
        }
        double cellSize = 1.0 / detail;
        // Vertices along one side: cells plus one, so the last block's far edge has a height.
        int gridSize = 2 * range * detail + 1;
        int camX = (int) Math.floor(camera.x);
        int camZ = (int) Math.floor(camera.z);
        int camY = (int) Math.floor(camera.y);
        int originX = camX - range;
        int originZ = camZ - range;
        // Wave heights for the whole area are computed once here; vertices below only index into
        // the grid.
        etaGrid = fillEtaGrid(etaGrid, originX, originZ, gridSize, cellSize, smoothTime);
        double foamMemory = Math.max(0.0, Math.min(12.0, config.foamMemorySeconds));
        foamMemoryActive = config.foamMemoryEnabled && config.waveOverlayFoam && foamMemory > 0.3;
        if (foamMemoryActive) {
            // The earlier sea, shifted downwind, marks where crests broke a moment ago.
            double shift = foamMemory * 0.35;
            // The past grid's origin moves by 0.35 blocks per second of memory against the wind.
            // Example: 4 s of memory shifts it 1.4 blocks.
            etaGridPast = fillEtaGrid(etaGridPast, originX - frameWindX * shift, originZ - frameWindZ * shift,
                    gridSize, cellSize, smoothTime - foamMemory);
        }
        Matrix4f pose = poseStack.last().pose();
        // The vertex format must match the shader chosen at draw time: with texture coordinates
        // only when textured.
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                textured ? DefaultVertexFormat.POSITION_TEX_COLOR : DefaultVertexFormat.POSITION_COLOR);
        // Recorded straight after begin so an exception anywhere below still gets the buffer
        // closed.
        heldBuffer = builder;
        // Configured opacity clamped to 0.1..1, so base alpha is between 25 and 255.
        int baseAlpha = (int) (255.0 * Math.min(1.0, Math.max(0.1, config.waveOverlayOpacity)));
        boolean drawFoam = config.waveOverlayFoam;
        boolean wakesVisible = config.wakesEnabled && wakeCount > 0;
        double wakeStrength = Math.max(0.0, Math.min(2.0, config.wakeFoamStrength));
        // Quads fade out over the outer quarter of the range. Example: range 32 fades from 24 to
        // 32 blocks.
        double fadeStart = range * 0.75;
        double fadeWidth = Math.max(1.0, range - fadeStart);
        // Without the texture the flat colour is dimmed to 72%.
        double brightness = textured ? 1.0 : 0.72;
        overlayVerts = 0;
        int quads = 0;
        boolean cullBehind = config.waveOverlayCullBehind;
        // Horizontal look direction from yaw; yaw 0 faces +Z, so the vector is (−sin, cos).
        double yaw = Math.toRadians(event.getCamera().getYRot());
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);
        int span = 2 * range;
        double lodDistance = Math.max(8.0, config.waveOverlayLodDistance);
        double lodDistanceSq = lodDistance * lodDistance;
        for (int row = 0; row < span; row++) {
            int blockZ = originZ + row;
            for (int col = 0; col < span; col++) {
                int blockX = originX + col;
                // distSq is measured from the block centre for culling; cellDistSq is the integer
                // offset from the camera's block, used for the LOD test.
                double dx = blockX + 0.5 - camera.x;
                double dz = blockZ + 0.5 - camera.z;
                double distSq = dx * dx + dz * dz;
                double cellDx = blockX - camX;
                double cellDz = blockZ - camZ;
                double cellDistSq = cellDx * cellDx + cellDz * cellDz;
                // Within 12 blocks nothing is culled.
                if (cullBehind && distSq > 144.0) {
                    // Skip columns well behind the camera.
                    double ahead = dx * lookX + dz * lookZ;
                    // A column is skipped when it is more than CULL_PAD blocks behind and its
                    // backward offset exceeds 0.15 of its distance, about 8.6 degrees past the
                    // side plane.
                    if (ahead < -CULL_PAD && ahead * ahead > 0.0225 * distSq) {
                        continue;
                    }
                }
                Column column = columnSurface(level, blockX, blockZ, camY, gameTime, seaConfig);
                float surfaceY = column.surfaceY();
                boolean dry = Float.isNaN(surfaceY);
                // Dry columns are kept only for beach swash, and only when a ground height is
                // known.
                if (dry && !(config.waveOverlayBeachFoam && !Float.isNaN(column.groundY()))) {
                    continue;
                }
                // Uniform per-column values; for wet columns they are replaced below by per-corner
                // averages.
                double shoal = shoalOf(column.depth(), totalAmplitude, seaConfig);
                double shoreBand = dry ? 0.0 : shoreBandOf(column.depth(), column.shoreDist());
                double shoreLift = dry ? 0.0 : shoreWave(column.shoreDist());
                int waterColor = column.waterColor();
                double baseY = dry ? 0.0 : surfaceY + 0.04;
                double shoal00 = shoal;
                double shoal10 = shoal;
                double shoal01 = shoal;
                double shoal11 = shoal;
                double lift00 = shoreLift;
                double lift10 = shoreLift;
                double lift01 = shoreLift;
                double lift11 = shoreLift;
                double band00 = shoreBand;
                double band10 = shoreBand;
                double band01 = shoreBand;
                double band11 = shoreBand;
                if (!dry) {
                    // Corner values averaged over the neighbouring columns, so adjacent cells meet.
                    patchAt(level, blockX, blockZ, camY, gameTime, seaConfig);
                    double depth00 = patchCorner(0, 0, 1, column.depth());
                    double depth10 = patchCorner(1, 0, 1, column.depth());
                    double depth01 = patchCorner(0, 1, 1, column.depth());
                    double depth11 = patchCorner(1, 1, 1, column.depth());
                    shoal00 = shoalOf(depth00, totalAmplitude, seaConfig);
                    shoal10 = shoalOf(depth10, totalAmplitude, seaConfig);
                    shoal01 = shoalOf(depth01, totalAmplitude, seaConfig);
                    shoal11 = shoalOf(depth11, totalAmplitude, seaConfig);
                    double shore00 = patchCorner(0, 0, 2, column.shoreDist());
                    double shore10 = patchCorner(1, 0, 2, column.shoreDist());
                    double shore01 = patchCorner(0, 1, 2, column.shoreDist());
                    double shore11 = patchCorner(1, 1, 2, column.shoreDist());
                    lift00 = shoreWave(shore00);
                    lift10 = shoreWave(shore10);
                    lift01 = shoreWave(shore01);
                    lift11 = shoreWave(shore11);
                    band00 = shoreBandOf(depth00, shore00);
                    band10 = shoreBandOf(depth10, shore10);
                    band01 = shoreBandOf(depth01, shore01);
                    band11 = shoreBandOf(depth11, shore11);
                }
                // Beyond the LOD distance a block becomes one quad; stride then spans the whole
                // block in etaGrid indices.
                int steps = cellDistSq > lodDistanceSq ? 1 : detail;
                int stride = detail / steps;
                double quadSize = stride * cellSize;
                for (int sz = 0; sz < steps; sz++) {
                    int gz = row * detail + sz * stride;
                    double worldZ = originZ + gz * cellSize;
                    // Texture coordinates run 0..1 across each block, so the water texture repeats
                    // once per block.
                    float texV0 = (float) (sz * quadSize);
                    float texV1 = (float) (texV0 + quadSize);
                    for (int sx = 0; sx < steps; sx++) {
                        int gx = col * detail + sx * stride;
                        double worldX = originX + gx * cellSize;
                        if (dry) {
                            // Dry cells draw beach swash for this sub-quad and skip the sea sheet.
                            quads += beachSwash(level, builder, pose, camera, column, worldX, worldZ, blockX,
                                    blockZ, gx, gz, gridSize, cellSize, stride, camY, gameTime, baseAlpha,
                                    fadeStart, fadeWidth, textured, detail, brightness, seaConfig);
                            continue;
                        }
                        int gx1 = gx + stride;
                        int gz1 = gz + stride;
                        // Fractional position of the sub-quad corners inside the block, used to
                        // blend the four corner values.
                        double fu0 = (double) (sx * stride) / detail;
                        double fv0 = (double) (sz * stride) / detail;
                        double fu1 = fu0 + (double) stride / detail;
                        double fv1 = fv0 + (double) stride / detail;
                        double s00 = bilinear(shoal00, shoal10, shoal01, shoal11, fu0, fv0);
                        double s10 = bilinear(shoal00, shoal10, shoal01, shoal11, fu1, fv0);
                        double s11 = bilinear(shoal00, shoal10, shoal01, shoal11, fu1, fv1);
                        double s01 = bilinear(shoal00, shoal10, shoal01, shoal11, fu0, fv1);
                        double l00 = bilinear(lift00, lift10, lift01, lift11, fu0, fv0);
                        double l10 = bilinear(lift00, lift10, lift01, lift11, fu1, fv0);
                        double l11 = bilinear(lift00, lift10, lift01, lift11, fu1, fv1);
                        double l01 = bilinear(lift00, lift10, lift01, lift11, fu0, fv1);
                        double b00 = bilinear(band00, band10, band01, band11, fu0, fv0);
                        double b10 = bilinear(band00, band10, band01, band11, fu1, fv0);
                        double b11 = bilinear(band00, band10, band01, band11, fu1, fv1);
                        double b01 = bilinear(band00, band10, band01, band11, fu0, fv1);
                        // Raw wave height is scaled by shoaling and the shoreward surge is added
                        // on top.
                        double eta00 = etaGrid[gz * gridSize + gx] * s00 + l00;
                        double eta10 = etaGrid[gz * gridSize + gx1] * s10 + l10;
                        double eta11 = etaGrid[gz1 * gridSize + gx1] * s11 + l11;
                        double eta01 = etaGrid[gz1 * gridSize + gx] * s01 + l01;
                        double crestFade = 1.0;
                        // In crest-only mode the quad fades in as its highest corner rises from
                        // 0.01 to 0.31 above rest, and is skipped at or below 0.01.
                        if (!config.waveOverlayFullSheet) {
                            // Without the full sheet only raised water is drawn.
                            double peak = Math.max(Math.max(eta00, eta10), Math.max(eta11, eta01));
                            crestFade = Math.min(1.0, (peak - 0.01) / 0.3);
                            if (crestFade <= 0.0) {
                                continue;
                            }
                        }
                        double centerX = worldX + quadSize * 0.5 - camera.x;
                        double centerZ = worldZ + quadSize * 0.5 - camera.z;
                        double distance = Math.sqrt(centerX * centerX + centerZ * centerZ);
                        // Faded-out quads at or under 2% are skipped instead of drawn nearly
                        // invisible.
                        double distanceFade = Math.min(1.0, Math.max(0.0, 1.0 - (distance - fadeStart) / fadeWidth));
                        if (distanceFade <= 0.02) {
                            continue;
                        }
                        double fade = distanceFade * crestFade;
                        int alpha = (int) (baseAlpha * fade);
                        float texU0 = (float) (sx * quadSize);
                        float texU1 = (float) (texU0 + quadSize);
                        double memoryFoam = 0.0;
                        // Past crest height is normalised by amplitude using the column's own
                        // shoaling factor. Example: crest height 0.7, past crest 0.85 and full
                        // whitecap give 0.15 / 0.301 × 0.3 ≈ 0.15.
                        if (foamMemoryActive && frameWhitecap > 0.01) {
                            double pastCrest = etaGridPast[gz * gridSize + gx] * shoal
                                    / Math.max(totalAmplitude, 0.001);
                            if (pastCrest > frameCrestHeight) {
                                memoryFoam = Math.min(1.0,
                                        (pastCrest - frameCrestHeight) / (1.0 - frameCrestHeight + 0.001))
                                        * 0.3 * frameWhitecap;
                            }
                        }
                        // Heights go through shape so troughs sink at most 0.03 below the base
                        // level.
                        double y00 = baseY + shape(eta00);
                        double y01 = baseY + shape(eta01);
                        double y11 = baseY + shape(eta11);
                        double y10 = baseY + shape(eta10);
                        // Corners are emitted in the order 00, 01, 11, 10 to form one quad; the
                        // foam overlay below uses the same order.
                        int foam00 = waterVertex(builder, pose, camera, worldX, y00, worldZ, texU0, texV0,
                                eta00, gx, gz, gridSize, cellSize, totalAmplitude, alpha, waterColor, drawFoam,
                                b00, textured, brightness, fade, memoryFoam);
                        int foam01 = waterVertex(builder, pose, camera, worldX, y01, worldZ + quadSize, texU0,
                                texV1, eta01, gx, gz1, gridSize, cellSize, totalAmplitude, alpha, waterColor,
                                drawFoam, b01, textured, brightness, fade, memoryFoam);
                        int foam11 = waterVertex(builder, pose, camera, worldX + quadSize, y11,
                                worldZ + quadSize, texU1, texV1, eta11, gx1, gz1, gridSize, cellSize,
                                totalAmplitude, alpha, waterColor, drawFoam, b11, textured, brightness, fade,
                                memoryFoam);
                        int foam10 = waterVertex(builder, pose, camera, worldX + quadSize, y10, worldZ, texU1,
                                texV0, eta10, gx1, gz, gridSize, cellSize, totalAmplitude, alpha, waterColor,
                                drawFoam, b10, textured, brightness, fade, memoryFoam);
                        // The foam quad is pushed only if some corner wants foam, placed 0.006
                        // above the water vertices so it draws over the sheet.
                        if ((foam00 | foam01 | foam11 | foam10) != 0) {
                            pushOverlay(camera, worldX, y00 + 0.006, worldZ, 244, 249, 252, foam00);
                            pushOverlay(camera, worldX, y01 + 0.006, worldZ + quadSize, 244, 249, 252, foam01);
                            pushOverlay(camera, worldX + quadSize, y11 + 0.006, worldZ + quadSize, 244, 249, 252,
                                    foam11);
                            pushOverlay(camera, worldX + quadSize, y10 + 0.006, worldZ, 244, 249, 252, foam10);
                        }
                        // Counts sea quads only; swash quads are counted through beachSwash's
                        // return value.
                        quads++;
                    }
                }
            }
        }
        // Wakes and streaks add only overlay vertices, never to the main buffer.
        if (wakesVisible) {
            drawWakes(camera, wakeStrength);
        }
        drawCurrentStreaks(level, camera, camY, gameTime, config, seaConfig);
        // The buffer is finished here, so heldBuffer is cleared before anything else can throw.
        MeshData data = builder.build();
        heldBuffer = null;
        // Water is blended with depth testing but without depth writes, and face culling is off so
        // the sheet is seen from both sides.
        if (data != null && quads != 0) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            if (textured) {
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
            } else {
                RenderSystem.setShader(GameRenderer::getPositionColorShader);
            }
            BufferUploader.drawWithShader(data);
            // The overlay pass runs under the same blend and depth state, after the water, so foam
            // and streaks land on top.
            drawOverlayPass(pose);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            return;
        }
        // With no sea quads the mesh is discarded, but wakes, streaks and swash foam may still
        // need the overlay pass.
        if (data != null) {
            data.close();
        }
        if (overlayVerts >= 4) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            drawOverlayPass(pose);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /** Draws the collected foam, wake and streak quads on top of the water. */
    private void drawOverlayPass(Matrix4f pose) {
        // The vertex count is rounded down to a multiple of four so QUADS mode only receives whole
        // quads.
        if (overlayVerts < 4) {
            return;
        }
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Tracked like the main buffer because this runs inside render's try block.
        heldBuffer = builder;
        int count = overlayVerts - overlayVerts % 4;
        for (int v = 0; v < count; v++) {
            int rgba = overlayRGBA[v];
            builder.addVertex(pose, overlayXYZ[v * 3], overlayXYZ[v * 3 + 1], overlayXYZ[v * 3 + 2])
                    .setColor(rgba >> 16 & 0xff, rgba >> 8 & 0xff, rgba & 0xff, rgba >>> 24 & 0xff);
        }
        MeshData data = builder.build();
        heldBuffer = null;
        if (data == null) {
            return;
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferUploader.drawWithShader(data);
    }

    private void pushOverlay(Vec3 camera, double x, double y, double z, int red, int green, int blue, int alpha) {
        // Vertices past the cap are dropped. Pushes come in groups of four and the cap is a
        // multiple of four, so the cut always falls on a quad boundary.
        if (overlayVerts >= MAX_OVERLAY_VERTS) {
            return;
        }
        // Position storage doubles, starting at 4096 floats; colour storage is sized a third of
        // that plus four, so it always covers the vertex count. Example: the first growth holds
        // 1365 vertices and 1369 colours.
        if (overlayVerts * 3 + 3 > overlayXYZ.length) {
            int size = Math.max(4096, overlayXYZ.length * 2);
            overlayXYZ = Arrays.copyOf(overlayXYZ, size);
            overlayRGBA = Arrays.copyOf(overlayRGBA, size / 3 + 4);
        }
        int index = overlayVerts;
        // Positions are stored relative to the camera as floats, and each channel is clamped to
        // 0..255 before packing.
        overlayXYZ[index * 3] = (float) (x - camera.x);
        overlayXYZ[index * 3 + 1] = (float) (y - camera.y);
        overlayXYZ[index * 3 + 2] = (float) (z - camera.z);
        overlayRGBA[index] = Math.min(255, Math.max(0, alpha)) << 24 | Math.min(255, Math.max(0, red)) << 16
                | Math.min(255, Math.max(0, green)) << 8 | Math.min(255, Math.max(0, blue));
        overlayVerts = index + 1;
    }

    /**
     * The water sprite is looked up every frame and its atlas rectangle copied into the UV fields.
     */
    private boolean acquireSprite() {
        try {
            TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(ResourceLocation.withDefaultNamespace("block/water_still"));
            if (sprite == null) {
                return false;
            }
            spriteU0 = sprite.getU0();
            spriteU1 = sprite.getU1();
            spriteV0 = sprite.getV0();
            spriteV1 = sprite.getV1();
            waterSprite = sprite;
            return true;
        } catch (Throwable e) {
            waterSprite = null;
            if (++spriteFailures <= 3) {
                System.err.println("[sablewaves] Water texture unavailable, falling back to plain colour: " + e);
            }
            return false;
        }
    }

    /**
     * Maps a 0..1 block coordinate into the sprite's rectangle, clamped so sampling never leaves
     * the sprite.
     */
    private float spriteU(double u) {
        return (float) (spriteU0 + (spriteU1 - spriteU0) * clamp01(u));
    }

    private float spriteV(double v) {
        return (float) (spriteV0 + (spriteV1 - spriteV0) * clamp01(v));
    }

    /** Emits one lit water vertex and returns the foam alpha wanted at that corner. */
    private int waterVertex(BufferBuilder builder, Matrix4f pose, Vec3 camera, double x, double y, double z,
            float texU, float texV, double eta, int gx, int gz, int gridSize, double cellSize, double amplitude,
            int alpha, int color, boolean foam, double shoreBand, boolean textured, double brightness,
            double fade, double memoryFoam) {
        // Slopes are central differences on the raw grid, clamped at its edges, so shoaling does
        // not affect the normal.
        double etaEast = etaGrid[gz * gridSize + Math.min(gx + 1, gridSize - 1)];
        double etaWest = etaGrid[gz * gridSize + Math.max(gx - 1, 0)];
        double etaSouth = etaGrid[Math.min(gz + 1, gridSize - 1) * gridSize + gx];
        double etaNorth = etaGrid[Math.max(gz - 1, 0) * gridSize + gx];
        double slopeX = (etaEast - etaWest) / (2.0 * cellSize);
        double slopeZ = (etaSouth - etaNorth) / (2.0 * cellSize);
        // The normal of a height field with slopes (sx, sz) is (−sx, 1, −sz) normalised.
        double invLength = 1.0 / Math.sqrt(slopeX * slopeX + 1.0 + slopeZ * slopeZ);
        double normalX = -slopeX * invLength;
        double normalY = invLength;
        double normalZ = -slopeZ * invLength;
        SkyLight sky = this.sky;
        double sunDot = Math.max(0.0, normalX * sky.dirX + normalY * sky.dirY + normalZ * sky.dirZ);
        // Height as a fraction of total amplitude, clamped to −1..1; crests and whitecaps key off
        // this.
        double height = Math.max(-1.0, Math.min(1.0, eta / Math.max(amplitude, 0.001)));
        double relX = x - camera.x;
        double relY = y - camera.y;
        double relZ = z - camera.z;
        double viewDist = Math.max(0.0001, Math.sqrt(relX * relX + relY * relY + relZ * relZ));
        double red = color >> 16 & 0xff;
        double green = color >> 8 & 0xff;
        double blue = color & 0xff;
        // Storms pull the colour up to 40% toward a grey of (96, 116, 118).
        if (frameStorm > 0.02) {
            double grey = 0.4 * frameStorm;
            red += (96.0 - red) * grey;
            green += (116.0 - green) * grey;
            blue += (118.0 - blue) * grey;
        }
        // Diffuse light is ambient plus sun; under a low sun troughs darken by up to 34% (none at
        // crests), and storms dim everything by up to 20%.
        double light = (sky.ambient + sky.intensity * sky.directional * sunDot)
                * (1.0 - 0.34 * sky.lowSun * sky.directional * (1.0 - (height * 0.5 + 0.5))) * (1.0 - 0.2 * frameStorm)
                * brightness;
        double litRed = red * (light * sky.red);
        double litGreen = green * (light * sky.green);
        double litBlue = blue * (light * sky.blue);
        // facing is the absolute cosine between view ray and normal; looking straight down makes
        // the water up to 34% more transparent.
        double facing = Math.abs((relX * normalX + relY * normalY + relZ * normalZ) / viewDist);
        int vertexAlpha = (int) (alpha * (1.0 - 0.34 * facing));
        // Grazing views reflect the sky.
        double grazing = 1.0 - facing;
        // Sky reflection reaches a 34% blend at grazing angles and is skipped when negligible.
        double fresnel = grazing * grazing * 0.34;
        if (fresnel > 0.004) {
            // Looking toward the sun tints the reflection with sun colour, more so when the sun is
            // low, and not at night.
            double sunward = clamp01((relX * sky.dirX + relZ * sky.dirZ) / viewDist);
            double sunTint = sunward * sunward * (0.3 + 0.7 * sky.lowSun) * (1.0 - sky.night);
            double skyLevel = 0.1 + 0.9 * clamp01(sky.intensity);
            double skyRed = mix(0.42, 0.4, sky.night);
            double skyGreen = mix(0.6, 0.5, sky.night);
            double skyBlue = mix(0.92, 0.8, sky.night);
            double reflectRed = 255.0 * mix(skyRed, sky.red, sunTint) * skyLevel;
            double reflectGreen = 255.0 * mix(skyGreen, sky.green, sunTint) * skyLevel;
            double reflectBlue = 255.0 * mix(skyBlue, sky.blue, sunTint) * skyLevel;
            litRed += (reflectRed - litRed) * fresnel;
            litGreen += (reflectGreen - litGreen) * fresnel;
            litBlue += (reflectBlue - litBlue) * fresnel;
        }
        int foamAlpha = 0;
        // Half vector between sun and eye for a Blinn-style highlight.
        double toEyeX = -relX / viewDist;
        double toEyeY = -relY / viewDist;
        double toEyeZ = -relZ / viewDist;
        double halfX = sky.dirX + toEyeX;
        double halfY = sky.dirY + toEyeY;
        double halfZ = sky.dirZ + toEyeZ;
        double halfLength = Math.max(1e-6, Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ));
        double hx = halfX / halfLength;
        double hy = halfY / halfLength;
        double hz = halfZ / halfLength;
        double glintX = normalX;
        double glintY = normalY;
        double glintZ = normalZ;
        // Four moving sine waves offset the normal horizontally, scaled by frameGlitter, then it
        // is renormalised.
        if (this.frameGlitter > 0.0 && frameGlitterGain > GLITTER_FLOOR) {
            // Jitter the normal with moving noise so the sun reflection breaks into glints.
            double glitter = this.frameGlitter;
            double phase0 = x * 6.31 + z * 2.9 + frameTime * 2.6;
            double phase1 = x * -3.17 + z * 7.43 + frameTime * 1.93;
            double phase2 = x * 11.07 + z * -9.41 + frameTime * 3.31;
            double phase3 = x * -13.83 + z * -16.19 + frameTime * 2.17;
            double jitterX = glintX + (FastTrig.sin(phase0) * 0.085 + FastTrig.sin(phase1) * 0.062
                    + FastTrig.sin(phase2) * 0.041 + FastTrig.sin(phase3) * 0.028) * glitter;
            double jitterZ = glintZ + (FastTrig.cos(phase0) * 0.071 - FastTrig.cos(phase1) * 0.079
                    + FastTrig.cos(phase2) * 0.048 - FastTrig.cos(phase3) * 0.032) * glitter;
            double jitterLength = Math.max(1e-6,
                    Math.sqrt(jitterX * jitterX + glintY * glintY + jitterZ * jitterZ));
            glintX = jitterX / jitterLength;
            glintY /= jitterLength;
            glintZ = jitterZ / jitterLength;
        }
        // Sparkle blends specular^128 at high sun to the broader specular^32 at low sun. Example:
        // specular 0.98 gives 0.98^32 ≈ 0.52 and 0.98^128 ≈ 0.075.
        double specular = Math.max(0.0, glintX * hx + glintY * hy + glintZ * hz);
        double pow2 = specular * specular;
        double pow4 = pow2 * pow2;
        double pow8 = pow4 * pow4;
        double pow16 = pow8 * pow8;
        double pow32 = pow16 * pow16;
        double pow64 = pow32 * pow32;
        double sparkle = mix(pow64 * pow64, pow32, clamp01(sky.lowSun)) * sky.intensity * sky.directional
                * frameGlitterStrength;
        boolean shoreFoam = shoreBand > 0.02;
        boolean whitecaps = frameWhitecap > 0.01;
        // Crests foam above the crest height, or in storms (over 0.3) above 0.55.
        boolean crest = whitecaps && (height > frameCrestHeight || frameStorm > 0.3 && height > 0.55);
        // Foam is computed only if foam is on or memory foam is present, and something can produce
        // it.
        if ((foam || memoryFoam > 0.01) && (shoreFoam || sparkle > 0.02 || memoryFoam > 0.01 || crest)) {
            double foamAmount = memoryFoam;
            if (crest) {
                double along = x * frameWindX + z * frameWindZ;
                // Streaks vary across the wind, with a slow wobble along it, giving a 0..1
                // pattern.
                double streak = 0.5
                        + 0.5 * FastTrig.sin((-x * frameWindZ + z * frameWindX) * 0.9 + FastTrig.sin(along * 0.13) * 1.9);
                if (height > frameCrestHeight) {
                    // Example: crest height 0.7, height 0.9, streak 1 and full whitecap give (0.2
                    // / 0.301) × 1 ≈ 0.66.
                    foamAmount = Math.max(foamAmount,
                            Math.min(1.0, (height - frameCrestHeight) / (1.0 - frameCrestHeight + 0.001))
                            * (0.35 + 0.65 * streak) * frameWhitecap);
                }
                if (frameStorm > 0.3 && height > 0.55) {
                    // In storms, foam also forms where the surface falls away in the wind
                    // direction, at the brightest streak lines, up to 0.32 times storm and
                    // whitecap.
                    double downwindSlope = slopeX * frameWindX + slopeZ * frameWindZ;
                    if (downwindSlope < 0.0 && streak > 0.85) {
                        foamAmount = Math.max(foamAmount, Math.min(0.32, -downwindSlope) * frameStorm * frameWhitecap);
                    }
                }
            }
            if (shoreFoam) {
                // Shore foam follows the band strength and rises with local height, between 0.1
                // and 1 of the band scaled by 0.9.
                foamAmount = Math.max(foamAmount,
                        shoreBand * (0.55 + 0.45 * Math.max(-1.0, Math.min(1.0, eta / Math.max(0.2, amplitude * 0.4))))
                        * 0.9);
            }
            // Sparkle adds to foam cover, so glints show as bright overlay even on calm water.
            double cover = Math.min(1.0, foamAmount * 0.92 + sparkle * 0.6);
            if (cover > 0.01) {
                // Foam alpha is reduced by distance fade and slightly when looking straight down,
                // then clamped to 0..255.
                foamAlpha = (int) (255.0 * cover * fade * (0.55 + 0.45 * (1.0 - 0.5 * facing)));
                if (foamAlpha < 0) {
                    foamAlpha = 0;
                } else if (foamAlpha > 255) {
                    foamAlpha = 255;
                }
            }
        }
        // The water vertex itself carries the lit colour; the foam alpha is only returned for the
        // overlay.
        VertexConsumer consumer = builder.addVertex(pose, (float) relX, (float) relY, (float) relZ);
        if (textured) {
            consumer.setUv(spriteU(texU), spriteV(texV));
        }
        consumer.setColor(Math.min(255, (int) litRed), Math.min(255, (int) litGreen), Math.min(255, (int) litBlue),
                Math.max(0, Math.min(255, vertexAlpha)));
        return foamAlpha;
    }

    /** Keeps crests at full height and flattens troughs so the sheet never dips far below the water. */
    private static double shape(double eta) {
        // Example: eta −0.2 gives −0.02, while eta −0.5 gives −0.05, clamped to −0.03.
        return eta > 0.0 ? eta : Math.max(-0.03, eta * 0.1);
    }

    /** Draws the swash running up a beach block next to sea water; returns 1 if a quad was drawn. */
    private int beachSwash(ClientLevel level, BufferBuilder builder, Matrix4f pose, Vec3 camera, Column column,
            double x, double z, int blockX, int blockZ, int gx, int gz, int gridSize, double cellSize, int stride,
            int camY, long gameTime, int alpha, double fadeStart, double fadeWidth, boolean textured, int detail,
            double brightness, WavesConfig seaConfig) {
        // Nearest sea column up to 3 blocks out along the axes, checking +x, −x, +z, −z at each
        // reach; its surface and colour drive the swash.
        float waterY = Float.NaN;
        int waterColor = DEFAULT_WATER_COLOR;
        search:
        for (int reach = 1; reach <= 3; reach++) {
            for (int dir = 0; dir < 4; dir++) {
                Column neighbor = columnSurface(level, blockX + reach * (dir == 0 ? 1 : dir == 1 ? -1 : 0),
                        blockZ + reach * (dir == 2 ? 1 : dir == 3 ? -1 : 0), camY, gameTime, seaConfig);
                if (!Float.isNaN(neighbor.surfaceY())) {
                    waterY = neighbor.surfaceY();
                    waterColor = neighbor.waterColor();
                    break search;
                }
            }
        }
        if (Float.isNaN(waterY)) {
            return 0;
        }
        // Only beach ground from 0.4 below to 1.2 above the nearby water level gets swash.
        double rise = column.groundY() - waterY;
        if (rise < -0.4 || rise > 1.2) {
            return 0;
        }
        double centerX = x + cellSize * 0.5 - camera.x;
        double centerZ = z + cellSize * 0.5 - camera.z;
        double fade = Math.min(1.0,
                Math.max(0.0, 1.0 - (Math.sqrt(centerX * centerX + centerZ * centerZ) - fadeStart) / fadeWidth));
        if (fade <= 0.02) {
            return 0;
        }
        double groundY = column.groundY();
        // Corner ground heights are averaged from the patch so neighbouring beach cells meet.
        patchAt(level, blockX, blockZ, camY, gameTime, seaConfig);
        double ground00 = patchCorner(0, 0, 0, groundY);
        double ground10 = patchCorner(1, 0, 0, groundY);
        double ground01 = patchCorner(0, 1, 0, groundY);
        double ground11 = patchCorner(1, 1, 0, groundY);
        double quadSize = stride * cellSize;
        // Position of this sub-quad inside its block, 0..1, used to blend the corner values.
        double u0 = x - blockX;
        double v0 = z - blockZ;
        double u1 = Math.min(1.0, u0 + quadSize);
        double v1 = Math.min(1.0, v0 + quadSize);
        double floor00 = bilinear(ground00, ground10, ground01, ground11, u0, v0);
        double floor01 = bilinear(ground00, ground10, ground01, ground11, u0, v1);
        double floor11 = bilinear(ground00, ground10, ground01, ground11, u1, v1);
        double floor10 = bilinear(ground00, ground10, ground01, ground11, u1, v0);
        // Shoreward surge is boosted by 1.2 on the beach so water runs up the sand.
        double lift00 = shoreWave(patchCorner(0, 0, 2, column.shoreDist())) * 1.2;
        double lift10 = shoreWave(patchCorner(1, 0, 2, column.shoreDist())) * 1.2;
        double lift01 = shoreWave(patchCorner(0, 1, 2, column.shoreDist())) * 1.2;
        double lift11 = shoreWave(patchCorner(1, 1, 2, column.shoreDist())) * 1.2;
        double wave00 = bilinear(lift00, lift10, lift01, lift11, u0, v0);
        double wave01 = bilinear(lift00, lift10, lift01, lift11, u0, v1);
        double wave11 = bilinear(lift00, lift10, lift01, lift11, u1, v1);
        double wave10 = bilinear(lift00, lift10, lift01, lift11, u1, v0);
        double waterBase = waterY + 0.08;
        int gx1 = gx + stride;
        int gz1 = gz + stride;
        // Water depth over the sand at each corner: the water level plus amplified wave height and
        // surge, minus the floor.
        double depth00 = waterBase + etaGrid[gz * gridSize + gx] * 1.2 + wave00 - floor00;
        double depth01 = waterBase + etaGrid[gz1 * gridSize + gx] * 1.2 + wave01 - floor01;
        double depth11 = waterBase + etaGrid[gz1 * gridSize + gx1] * 1.2 + wave11 - floor11;
        double depth10 = waterBase + etaGrid[gz * gridSize + gx1] * 1.2 + wave10 - floor10;
        double maxDepth = Math.max(Math.max(depth00, depth01), Math.max(depth11, depth10));
        // Same key layout as the column cache.
        long key = (long) blockX << 32 ^ blockZ & 0xffffffffL;
        long wet = wetSand.get(key, NO_WET_SAND);
        if (wet != NO_WET_SAND) {
            // Sand darkens once wetted and dries out over 160 ticks.
            long wetSince = wet >> 32;
            long lastWet = wet & 0xffffffffL;
            double darkness = clamp01((gameTime - wetSince) / 5.0) * (1.0 - (gameTime - lastWet) / 160.0);
            if (gameTime - lastWet >= 160L) {
                wetSand.remove(key);
            } else {
                int wetAlpha = (int) (52.0 * darkness * fade);
                pushOverlay(camera, x, groundY + 0.022, z, 24, 26, 34, wetAlpha);
                pushOverlay(camera, x, groundY + 0.022, z + quadSize, 24, 26, 34, wetAlpha);
                pushOverlay(camera, x + quadSize, groundY + 0.022, z + quadSize, 24, 26, 34, wetAlpha);
                pushOverlay(camera, x + quadSize, groundY + 0.022, z, 24, 26, 34, wetAlpha);
            }
        }
        // The wet-sand layer can still show above even when no water reaches this cell.
        if (maxDepth <= 0.004) {
            return 0;
        }
        // Water over 0.15 deep keeps the first wet tick and updates the last; only the low 32 bits
        // of the game time are stored in the low half.
        if (maxDepth > 0.15) {
            long previous = wetSand.get(key, NO_WET_SAND);
            long since = previous == NO_WET_SAND ? gameTime : previous >> 32;
            wetSand.put(key, since << 32 | gameTime & 0xffffffffL);
            if (wetSand.size() > 40000) {
                wetSand.clear();
            }
        }
        // Ripple varies between 0.6 and 1.0 across the wind and scales both swash and foam alpha.
        double along = x * frameWindX + z * frameWindZ;
        double ripple = 0.8
                + 0.2 * FastTrig.sin((-x * frameWindZ + z * frameWindX) * 1.1 + FastTrig.sin(along * 0.17) * 2.1);
        float texU0 = (float) (x - blockX);
        float texV0 = (float) (z - blockZ);
        float texU1 = (float) (texU0 + quadSize);
        float texV1 = (float) (texV0 + quadSize);
        // The corner index tells floodVertex which foam slot to fill; it matches the push order
        // below.
        floodVertex(builder, pose, camera, x, z, texU0, texV0, floor00, depth00, waterColor, alpha, fade, ripple,
                textured, brightness, 0);
        floodVertex(builder, pose, camera, x, z + quadSize, texU0, texV1, floor01, depth01, waterColor, alpha, fade,
                ripple, textured, brightness, 1);
        floodVertex(builder, pose, camera, x + quadSize, z + quadSize, texU1, texV1, floor11, depth11, waterColor,
                alpha, fade, ripple, textured, brightness, 2);
        floodVertex(builder, pose, camera, x + quadSize, z, texU1, texV0, floor10, depth10, waterColor, alpha, fade,
                ripple, textured, brightness, 3);
        if ((swashFoamA[0] | swashFoamA[1] | swashFoamA[2] | swashFoamA[3]) != 0) {
            pushOverlay(camera, x, swashFoamY[0], z, 236, 244, 248, swashFoamA[0]);
            pushOverlay(camera, x, swashFoamY[1], z + quadSize, 236, 244, 248, swashFoamA[1]);
            pushOverlay(camera, x + quadSize, swashFoamY[2], z + quadSize, 236, 244, 248, swashFoamA[2]);
            pushOverlay(camera, x + quadSize, swashFoamY[3], z, 236, 244, 248, swashFoamA[3]);
        }
        return 1;
    }

    /** Emits one swash vertex and records the foam edge for that corner. */
    private void floodVertex(BufferBuilder builder, Matrix4f pose, Vec3 camera, double x, double z, float texU,
            float texV, double floorY, double depth, int color, int alpha, double fade, double ripple,
            boolean textured, double brightness, int corner) {
        // Depth clamped to 0..2.5 sets the water height above the floor plus a 0.035 lift.
        double water = Math.max(0.0, Math.min(depth, 2.5));
        double y = floorY + 0.035 + water;
        // Foam is a band that rises to full by 0.28 deep and fades between 0.32 and 0.62. Example:
        // 0.15 deep gives about 0.55 foam, an alpha of about 75 at full fade and ripple.
        double foam = smoothstep(0.0, 0.28, water) * (1.0 - smoothstep(0.32, 0.62, water));
        double red = (color >> 16 & 0xff) * 0.95 * brightness;
        double green = (color >> 8 & 0xff) * 0.95 * brightness;
        double blue = (color & 0xff) * 0.95 * brightness;
        if (frameStorm > 0.02) {
            double grey = 0.4 * frameStorm;
            red += (96.0 - red) * grey;
            green += (116.0 - green) * grey;
            blue += (118.0 - blue) * grey;
        }
        // Alpha eases in with a smoothstep over the first 0.3 of depth, so thin edges of the swash
        // are nearly transparent.
        double edge = clamp01(water / 0.3);
        int vertexAlpha = (int) (alpha * fade * ripple * (edge * edge * (3.0 - 2.0 * edge)));
        VertexConsumer consumer = builder.addVertex(pose, (float) (x - camera.x), (float) (y - camera.y),
                (float) (z - camera.z));
        if (textured) {
            consumer.setUv(spriteU(texU), spriteV(texV));
        }
        consumer.setColor(Math.min(255, (int) red), Math.min(255, (int) green), Math.min(255, (int) blue),
                Math.max(0, Math.min(255, vertexAlpha)));
        swashFoamY[corner] = y + 0.006;
        swashFoamA[corner] = foam > 0.02 ? (int) (135.0 * foam * fade * ripple) : 0;
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : Math.min(v, 1.0);
    }

    /** Fills {@code grid} with the summed wave heights over a square grid starting at the origin. */
    private double[] fillEtaGrid(double[] grid, double originX, double originZ, int size, double step, double time) {
        // Only the first size × size cells are cleared and filled; a larger array from an earlier
        // frame keeps its unused tail.
        int cells = size * size;
        if (grid.length < cells) {
            grid = new double[cells];
        }
        Arrays.fill(grid, 0, cells, 0.0);
        // Only the vertical part, amplitude × cos(phase), is summed; the grid holds no horizontal
        // displacement.
        for (GerstnerWave wave : ocean.components()) {
            if (wave.amplitude < 0.0001) {
                continue;
            }
            // Advance the phase along a row by rotation instead of calling trig per cell.
            double stepPhase = wave.k * wave.dirX * step;
            double stepCos = Math.cos(stepPhase);
            double stepSin = Math.sin(stepPhase);
            for (int row = 0; row < size; row++) {
                double phase = wave.k * (wave.dirX * originX + wave.dirZ * (originZ + row * step)) - wave.omega * time
                        + wave.seed;
                double cos = Math.cos(phase);
                double sin = Math.sin(phase);
                int rowStart = row * size;
                for (int col = 0; col < size; col++) {
                    grid[rowStart + col] += wave.amplitude * cos;
                    double nextCos = cos * stepCos - sin * stepSin;
                    sin = sin * stepCos + cos * stepSin;
                    cos = nextCos;
                }
            }
        }
        return grid;
    }

    /** Foam strength of a wake at a point given relative to the moving source. */
    private static double wakeIntensity(WakeSnapshot.Source source, double along, double side, double speedFactor,
            double length) {
        // along is measured backward from the source centre, so the bow is at along = −halfLength
        // and behind is the distance aft of the bow; side is always non-negative.
        double beam = Math.min(Math.max(0.8, source.beam), 4.0);
        double halfLength = Math.min(Math.max(0.5, source.halfLength), 10.0);
        double behind = along + halfLength;
        if (behind < -3.0) {
            return 0.0;
        }
        // Inside the hull footprint no wake is drawn.
        if (along > -halfLength && along < halfLength && side < beam * 0.95) {
            return 0.0;
        }
        double reach = Math.min(42.0, length + halfLength);
        double bowWave = 0.0;
        // The bow wave is strongest right at the bow, fades over 3 blocks ahead and 10 blocks
        // behind, and follows a ridge whose side offset grows 0.9 per block aft, capped at beam +
        // 1.4.
        if (behind < 10.0 && side < beam + 4.5) {
            bowWave = Math.max(bowWave,
                    (behind < 0.0 ? Math.max(0.0, 1.0 + behind / 3.0) : Math.max(0.0, 1.0 - behind / 10.0))
                    * Math.max(0.0, 1.0 - Math.abs(side - Math.min(beam + 1.4, 0.3 + 0.9 * Math.max(0.0, behind))) / 1.8)
                    * 0.95);
        }
        // Two arms spreading out at a fixed angle behind the source.
        double trail = Math.max(0.0, behind);
        // The arm's side offset grows 0.3443 blocks per block aft, a half-angle of about 19
        // degrees; it widens and decays linearly to zero at reach.
        double armOffset = trail * 0.3443;
        double armWidth = 1.0 + 0.16 * trail;
        double decay = Math.max(0.0, 1.0 - trail / reach);
        double intensity = Math.max(bowWave, Math.max(0.0, 1.0 - Math.abs(side - armOffset) / armWidth) * (decay * decay) * 0.8);
        // astern is the distance behind the stern; the turbulent strip behind it spans 1.25 beams
        // and fades over 0.6 of the wake length.
        double astern = along - halfLength;
        if (astern >= 0.0) {
            double centerWidth = beam * 1.25;
            if (side < centerWidth) {
                double centerFade = 1.0 - side / centerWidth;
                intensity = Math.max(intensity, centerFade * centerFade * Math.max(0.0, 1.0 - astern / (length * 0.6)));
            }
            // Between the arms, the wake is modulated with the deep-water wavelength 2π·speed²/g,
            // at least 2.5 blocks.
            if (side < armOffset && astern > beam) {
                intensity *= 0.78
                        + 0.22 * Math.cos(astern * 6.28318 / Math.max(2.5, 6.28318 * source.speed * source.speed / OceanConditions.GRAVITY));
            }
        }
        // Slow sources fade to 45% strength, and the result is capped at 0.82.
        return Math.min(0.82, intensity * (0.45 + 0.55 * speedFactor) * 0.85);
    }

    private int drawWakes(Vec3 camera, double strength) {
        List<WakeSnapshot.Source> sources = WakeStore.sources();
        if (sources.isEmpty() || strength <= 0.0) {
            return 0;
        }
        // age and holdFade come from WakeStore; age pushes each source forward along its heading.
        double age = WakeStore.age();
        double holdFade = WakeStore.holdFade();
        if (holdFade <= 0.0) {
            return 0;
        }
        double gain = strength * holdFade;
        int quads = 0;
        for (int s = 0; s < sources.size(); s++) {
            WakeSnapshot.Source source = sources.get(s);
            // Sources below about 0.15 speed are skipped; full strength is reached at speed 3.
            double speedFactor = Math.min(1.0, source.speed / 3.0);
            if (speedFactor <= 0.05) {
                continue;
            }
            double length = 9.0 + 26.0 * speedFactor;
            // Extrapolate the source position since the last snapshot.
            double sourceX = source.x + source.dx * source.speed * age;
            double sourceZ = source.z + source.dz * source.speed * age;
            // Sources more than 160 blocks away on either axis are skipped.
            if (Math.abs(sourceX - camera.x) > 160.0 || Math.abs(sourceZ - camera.z) > 160.0) {
                continue;
            }
            double halfLength = Math.min(Math.max(0.5, source.halfLength), 24.0);
            // The wake grid starts 3.5 blocks ahead of the bow and runs back in one-block rows.
            // Example: speed 3 and half length 2 give reach 39, 46 rows and 37 columns.
            double alongStart = -(halfLength + 3.5);
            double reach = Math.min(70.0, length + halfLength * 2.0);
            double sideHalf = 4.0 + 0.36 * reach;
            int rows = (int) Math.ceil(reach + halfLength + 5.0);
            int cols = (int) Math.ceil(sideHalf * 2.0);
            // Back and side unit directions follow from the heading; side is the heading turned 90
            // degrees.
            double backX = -source.dx;
            double backZ = -source.dz;
            double sideX = -source.dz;
            double sideZ = source.dx;
            for (int r = 0; r < rows; r++) {
                double along0 = alongStart + r;
                double along1 = along0 + 1.0;
                for (int c = 0; c < cols; c++) {
                    double side0 = -sideHalf + c;
                    double side1 = side0 + 1.0;
                    double w00 = wakeIntensity(source, along0, Math.abs(side0), speedFactor, length);
                    double w10 = wakeIntensity(source, along1, Math.abs(side0), speedFactor, length);
                    double w11 = wakeIntensity(source, along1, Math.abs(side1), speedFactor, length);
                    double w01 = wakeIntensity(source, along0, Math.abs(side1), speedFactor, length);
                    // A cell is drawn when any corner reaches 0.02, so wake edges fade out inside
                    // a quad instead of stopping abruptly.
                    if (!(w00 < 0.02) || !(w10 < 0.02) || !(w11 < 0.02) || !(w01 < 0.02)) {
                        wakeVertex(camera, source, sourceX, sourceZ, backX, backZ, sideX, sideZ, along0, side0, w00, gain);
                        wakeVertex(camera, source, sourceX, sourceZ, backX, backZ, sideX, sideZ, along0, side1, w01, gain);
                        wakeVertex(camera, source, sourceX, sourceZ, backX, backZ, sideX, sideZ, along1, side1, w11, gain);
                        wakeVertex(camera, source, sourceX, sourceZ, backX, backZ, sideX, sideZ, along1, side0, w10, gain);
                        quads++;
                    }
                }
            }
        }
        return quads;
    }

    /** Draws short drifting streaks that show the direction of surface currents. */
    private int drawCurrentStreaks(ClientLevel level, Vec3 camera, int camY, long gameTime, WavesConfig config,
            WavesConfig seaConfig) {
        // Streak visibility follows the local config; whether currents exist follows the sea
        // config.
        if (!config.currentStreaks || !seaConfig.currentsEnabled || config.currentStreakDensity <= 0.0) {
            return 0;
        }
        // Streaks use 9-block cells within 16 to 56 blocks of the camera, with 1 to 4 streaks per
        // cell. Example: density 1 gives 2 per cell.
        double radius = Math.min(56.0, Math.max(16.0, config.waveOverlayRange));
        int cellRadius = (int) Math.ceil(radius / 9.0);
        int perCell = Math.max(1, Math.min(4, (int) Math.round(2.0 * config.currentStreakDensity)));
        int camCellX = (int) Math.floor(camera.x / 9.0);
        int camCellZ = (int) Math.floor(camera.z / 9.0);
        int quads = 0;
        for (int cx = -cellRadius; cx <= cellRadius; cx++) {
            for (int cz = -cellRadius; cz <= cellRadius; cz++) {
                double centerX = (camCellX + cx) * 9.0 + 4.5;
                double centerZ = (camCellZ + cz) * 9.0 + 4.5;
                double distance = Math.hypot(centerX - camera.x, centerZ - camera.z);
                if (distance > radius) {
                    continue;
                }
                // The cell centre column supplies the streak height; its probe counts against this
                // frame's budget.
                Column column = columnSurface(level, (int) Math.floor(centerX), (int) Math.floor(centerZ), camY,
                        gameTime, seaConfig);
                if (column == null || Float.isNaN(column.surfaceY())) {
                    continue;
                }
                double surfaceY = column.surfaceY();
                CurrentField.sample(level, ocean, seaConfig, centerX, surfaceY, centerZ, surfaceY, currentSample);
                double flowX = currentSample[0];
                double flowZ = currentSample[1];
                double speed = Math.hypot(flowX, flowZ);
                // Currents slower than 0.07 show no streak; full strength is reached at 1.1.
                if (speed < 0.07) {
                    continue;
                }
                double dirX = flowX / speed;
                double dirZ = flowZ / speed;
                double strength = Math.min(1.0, speed / 1.1);
                double length = 1.1 + 2.4 * strength;
                double width = 0.3 + 0.24 * strength;
                // Streaks fade over the last 12 blocks inside the radius.
                double edgeFade = Math.min(1.0, Math.max(0.0, (radius - distance) / 12.0));
                for (int k = 0; k < perCell; k++) {
                    // The seed comes from absolute cell coordinates and the streak index, so each
                    // streak's placement and timing stay stable while the camera moves.
                    int seed = (camCellX + cx) * 73856093 ^ (camCellZ + cz) * 19349663 ^ (k + 1) * 83492791;
                    double offsetX = hashUnit(seed);
                    double offsetZ = hashUnit(seed * 31 + 7);
                    // Each streak lives for 7 seconds of wave time with its own phase offset;
                    // opacity follows sin(life·π), and the head drifts with the flow as it ages.
                    double life = (frameTime / 7.0 + hashUnit(seed * 17 + 101)) % 1.0;
                    if (life < 0.0) {
                        life += 1.0;
                    }
                    double pulse = Math.sin(life * Math.PI);
                    if (pulse < 0.05) {
                        continue;
                    }
                    double drift = life * 7.0;
                    double headX = centerX + (offsetX - 0.5) * 9.0 + flowX * drift;
                    double headZ = centerZ + (offsetZ - 0.5) * 9.0 + flowZ * drift;
                    double opacity = Math.max(0.0, Math.min(1.0, config.currentStreakOpacity)) * pulse * strength
                            * edgeFade;
                    if (opacity < 0.02) {
                        continue;
                    }
                    // Each segment is a quad spanning two profile samples, offset sideways by the
                    // local width on both sides of the streak line.
                    for (int seg = 0; seg < STREAK_SEGMENTS; seg++) {
                        double u0 = STREAK_U[seg];
                        double u1 = STREAK_U[seg + 1];
                        double w0 = width * STREAK_W[seg];
                        double w1 = width * STREAK_W[seg + 1];
                        int alpha0 = (int) (255.0 * opacity * STREAK_A[seg]);
                        int alpha1 = (int) (255.0 * opacity * STREAK_A[seg + 1]);
                        if (alpha0 >= 2 || alpha1 >= 2) {
                            double x0 = headX + dirX * length * u0;
                            double z0 = headZ + dirZ * length * u0;
                            double x1 = headX + dirX * length * u1;
                            double z1 = headZ + dirZ * length * u1;
                            streakVertex(camera, x0 + dirZ * w0, surfaceY, z0 - dirX * w0, alpha0);
                            streakVertex(camera, x0 - dirZ * w0, surfaceY, z0 + dirX * w0, alpha0);
                            streakVertex(camera, x1 - dirZ * w1, surfaceY, z1 + dirX * w1, alpha1);
                            streakVertex(camera, x1 + dirZ * w1, surfaceY, z1 - dirX * w1, alpha1);
                            quads++;
                        }
                    }
                }
            }
        }
        return quads;
    }

    private void streakVertex(Vec3 camera, double x, double y, double z, int alpha) {
        // The vertex rides on the live wave height; if the ocean lookup throws, it stays flat.
        double lift = 0.0;
        try {
            lift = shape(ocean.waveElevation(x, z));
        } catch (Throwable ignored) {
        }
        pushOverlay(camera, x, y + 0.05 + lift, z, 226, 238, 244, alpha);
    }

    /** Hashes an int to a value in [0, 1). */
    private static double hashUnit(int value) {
        // Integer mixing, after which the top 24 bits are divided by 2^24, giving a value in [0,
        // 1).
        int h = (value ^ value >>> 16) * 0x7feb352d;
        h = (h ^ h >>> 15) * 0x846ca68b;
        return ((h ^ h >>> 16) >>> 8) / 16777216.0;
    }

    private void wakeVertex(Vec3 camera, WakeSnapshot.Source source, double sourceX, double sourceZ, double backX,
            double backZ, double sideX, double sideZ, double along, double side, double intensity, double gain) {
        // World position from the source, the backward distance and the sideways offset.
        double x = sourceX + backX * along + sideX * side;
        double z = sourceZ + backZ * along + sideZ * side;
        double lift = 0.0;
        try {
            lift = shape(ocean.waveElevation(x, z));
        } catch (Throwable ignored) {
        }
        double y = source.y + 0.06 + lift;
        // Wake vertices fade out between 120 and 150 blocks from the camera.
        double fade = Math.min(1.0, Math.max(0.0, (150.0 - Math.hypot(x - camera.x, z - camera.z)) / 30.0));
        pushOverlay(camera, x, y, z, 244, 249, 252, (int) (255.0 * Math.min(1.0, intensity * gain) * fade));
    }

    /** Loads the 3x3 columns around a block into {@link #patch}, unless already there. */
    private void patchAt(ClientLevel level, int patchX, int patchZ, int camY, long gameTime, WavesConfig seaConfig) {
        // Consecutive callers at the same block reuse the patch without re-probing.
        if (this.patchX == patchX && this.patchZ == patchZ) {
            return;
        }
        for (int n = 0; n < 9; n++) {
            int dx = PATCH_DX[n];
            int dz = PATCH_DZ[n];
            patch[(dx + 1) * 3 + (dz + 1)] = columnSurface(level, patchX + dx, patchZ + dz, camY, gameTime, seaConfig);
        }
        this.patchX = patchX;
        this.patchZ = patchZ;
    }

    private void forgetPatch() {
        // Resets the patch position and empties the slots, so the next patchAt reloads all nine
        // columns.
        patchX = Integer.MIN_VALUE;
        patchZ = Integer.MIN_VALUE;
        Arrays.fill(patch, null);
    }

    /**
     * Average over the four patch columns touching a corner. {@code kind} 0 is ground height,
     * 1 water depth, 2 shore distance; {@code fallback} is used when no column has a value.
     */
    private double patchCorner(int cornerX, int cornerZ, int kind, double fallback) {
        double sum = 0.0;
        int count = 0;
        // Corner (cx, cz) touches patch offsets cx−1..cx by cz−1..cz. Example: corner (1, 0)
        // averages offsets dx 0..1 and dz −1..0.
        for (int dx = cornerX - 1; dx <= cornerX; dx++) {
            for (int dz = cornerZ - 1; dz <= cornerZ; dz++) {
                Column column = patch[(dx + 1) * 3 + (dz + 1)];
                if (column == null) {
                    continue;
                }
                // Ground height skips columns without a ground reading; depth and shore distance
                // skip dry columns, so PENDING never contributes.
                if (kind == 0) {
                    if (Float.isNaN(column.groundY())) {
                        continue;
                    }
                    sum += column.groundY();
                } else {
                    if (Float.isNaN(column.surfaceY())) {
                        continue;
                    }
                    sum += kind == 1 ? column.depth() : column.shoreDist();
                }
                count++;
            }
        }
        return count == 0 ? fallback : sum / count;
    }

    /** A column's shoaling factor from its depth and the live amplitude. */
    private static double shoalOf(double depth, double totalAmp, WavesConfig seaConfig) {
        // Without shoaling breakers, shallow water just damps waves: depth / 5, clamped to
        // 0.25..1.
        return seaConfig.shoalingBreakers
                ? shoalFactorFast(depth, totalAmp)
                : Math.min(1.0, Math.max(0.25, depth / 5.0));
    }

    private static double shoalFactorFast(double depth, double totalAmp) {
        // Waves grow as the fourth root of 6/depth in shallow water but are capped at 0.78 × depth
        // / amplitude. Example: depth 2 and amplitude 1 give min(1.32, 1.56) = 1.32; depth 0.4
        // gives min(1.97, 0.31) = 0.31.
        double d = Math.max(0.4, depth);
        return Math.max(0.05, Math.min(2.2, Math.min(Math.sqrt(Math.sqrt(6.0 / d)), 0.78 * d / Math.max(0.05, totalAmp))));
    }

    /** How strongly shore foam shows: near shore and in shallow water. */
    private static double shoreBandOf(double depth, double shoreDist) {
        // Full strength within 4 blocks of shore and under 2.5 deep, zero at 10 blocks or 5.5
        // deep. Example: shore 7, depth 4 gives 0.5 × 0.5 = 0.25.
        return clamp01((10.0 - shoreDist) / 6.0) * clamp01((5.5 - depth) / 3.0);
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // Edge width is kept at least 1e-6 so the division cannot blow up.
        double t = clamp01((x - edge0) / Math.max(1e-6, edge1 - edge0));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Bilinear mix across a column's four corners. */
    private static double bilinear(double c00, double c10, double c01, double c11, double u, double v) {
        // u blends along x and v along z; c10 is the +x corner and c01 the +z corner.
        double top = c00 + (c10 - c00) * u;
        return top + (c01 + (c11 - c01) * u - top) * v;
    }

    /** Surge of waves running in toward the shore. */
    private double shoreWave(double shoreDist) {
        // Only within 14 blocks of shore; strength ramps to full 5 blocks from shore. The phase
        // falls with distance as time runs, so crests move shoreward at about 2.3 blocks per
        // second with a period of about 5 seconds.
        if (shoreDist > 14.0) {
            return 0.0;
        }
        return frameAmp * 0.22 * Math.min(1.0, (14.0 - shoreDist) / 9.0) * FastTrig.cos(frameTime * 1.26 + shoreDist * 0.55);
    }

    /** Column lifetime with a per-column offset so refreshes spread over several ticks. */
    private static long columnTtl(int x, int z) {
        // TTL is 60 to 123 ticks, from a hash of the column position.
        int h = x * 0x9e3779b9 ^ z * 0x85ebca6b;
        return CACHE_TTL + ((h ^ h >>> 15) & 0x3f);
    }

    private Column borrowNeighbor(int x, int z) {
        // Only cached wet neighbours at least LEND_SHORE_DIST from shore are lent, checked in the
        // order +x, −x, +z, −z; the borrowed record is returned but not stored under this column.
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
            int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
            Column column = columns.get((long) nx << 32 ^ nz & 0xffffffffL);
            if (column != null && !Float.isNaN(column.surfaceY()) && !(column.shoreDist() < LEND_SHORE_DIST)) {
                return column;
            }
        }
        return null;
    }

    /** Probes (or returns the cached) sea surface, depth and shore distance of a column. */
    private Column columnSurface(ClientLevel level, int x, int z, int camY, long gameTime, WavesConfig seaConfig) {
        long key = (long) x << 32 ^ z & 0xffffffffL;
        Column cached = columns.get(key);
        // A cached column within its TTL is returned without probing.
        if (cached != null && gameTime - cached.stamp() < columnTtl(x, z)) {
            return cached;
        }
        // Over budget, a stale entry is reused if there is one; otherwise a lendable neighbour,
        // otherwise PENDING.
        if (columnBudget <= 0) {
            columnsMissed++;
            if (cached != null) {
                return cached;
            }
            Column borrowed = borrowNeighbor(x, z);
            return borrowed != null ? borrowed : PENDING;
        }
        columnBudget--;
        columnsProbed++;
        float surfaceY = Float.NaN;
        int waterColor = DEFAULT_WATER_COLOR;
        float depth = 6.0F;
        float shoreDist = 99.0F;
        float groundY = Float.NaN;
        // The scan covers 8 blocks above to 24 below the camera's block and stops at the first sea
        // water or non-air block.
        int top = camY + 8;
        int bottom = camY - 24;
        for (int y = top; y >= bottom; y--) {
            probeScan.set(x, y, z);
            // The first sea water ends the scan whether or not it passes the checks below; a
            // failed check leaves the column dry with no ground height.
            if (SeaTags.isSeaWater(level.getFluidState(probeScan))) {
                // Accepted surfaces need a sea biome if required, air directly above, and no sea
                // water ENCLOSED_ABOVE blocks higher.
                if ((!seaConfig.wavesOnlyInOceans || WaterProbe.isSeaBiome(level, probeScan))
                        && level.getBlockState(probeNear.set(x, y + 1, z)).isAir()
                        && !SeaTags.isSeaWater(level.getFluidState(probeNear.set(x, y + ENCLOSED_ABOVE, z)))) {
                    surfaceY = (float) (y + FLUID_SURFACE);
                    try {
                        waterColor = level.getBiome(probeScan).value().getWaterColor();
                    } catch (Throwable e) {
                        waterColor = DEFAULT_WATER_COLOR;
                    }
                    // Depth counts this block plus up to six sea-water blocks below, so it ranges
                    // 1 to 7.
                    int waterDepth = 1;
                    for (int down = 1; down <= 6
                            && SeaTags.isSeaWater(level.getFluidState(probeNear.set(x, y - down, z))); down++) {
                        waterDepth++;
                    }
                    depth = waterDepth;
                    // Shore distance is looked for only in water 5 deep or less; deeper columns
                    // keep 99.
                    if (waterDepth <= 5) {
                        // Nearest dry block in eight directions, up to ten blocks out.
                        shore:
                        for (int r = 1; r <= 10; r++) {
                            for (int dir = 0; dir < 8; dir++) {
                                // Directions 0 to 3 are +x, −x, +z, −z and 4 to 7 the diagonals; a
                                // diagonal hit at ring r counts as r·√2 blocks.
                                int stepX = dir == 0 || dir == 4 || dir == 7 ? 1 : dir == 1 || dir == 5 || dir == 6 ? -1 : 0;
                                int stepZ = dir == 2 || dir == 4 || dir == 5 ? 1 : dir == 3 || dir == 6 || dir == 7 ? -1 : 0;
                                if (level.getFluidState(probeNear.set(x + stepX * r, y, z + stepZ * r)).isEmpty()) {
                                    shoreDist = (float) (r * (stepX != 0 && stepZ != 0 ? 1.41421 : 1.0));
                                    break shore;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Any non-air block that is not sea water counts as ground, with groundY its top face.
            if (!level.getBlockState(probeScan).isAir()) {
                groundY = y + 1;
                break;
            }
        }
        // Dry results are cached too, so land columns are not rescanned until their TTL expires.
        Column column = new Column(surfaceY, waterColor, depth, shoreDist, groundY, gameTime);
        columns.put(key, column);
        // Past 140000 entries the whole cache is dropped, and the patch is reset so it reloads
        // from the emptied cache.
        if (columns.size() > 140000) {
            columns.clear();
            forgetPatch();
        }
        return column;
    }
}
