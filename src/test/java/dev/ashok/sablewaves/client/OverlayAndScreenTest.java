/*
 * Renders the shared game frame by frame and inspects what the wave overlay handed to
 * BufferUploader. It checks the sea mesh's vertices, texture coordinates, heights and alpha, the
 * foam layer, wakes, and how the adaptive quality step shrinks and restores the drawn range under
 * a frame budget. The second half opens the config screen and clicks its tabs, sliders and cycles,
 * then reads back both the live config and the saved JSON. Every test edits the live config; a
 * per-instance copy is written back after each test, and the weather and the open screen are
 * cleared as well.
 */
package dev.ashok.sablewaves.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.net.WakeStore;
import dev.ashok.sablewaves.ocean.OceanConditions;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Game;

/** The wave surface overlay and the config screen, then the slider, cycle and quality-ladder rules. */
class OverlayAndScreenTest {
    private static final Game game = GameFixture.game();
    /**
     * The live config object: tests edit its fields directly, and the overlay and screen read it,
     * so a change shows on the next frame.
     */
    private static final WavesConfig cfg = SableWavesMod.config();
    /** Open-sea surface (water block y 62 + 0.9) plus the overlay's 0.04 lift. */
    private static final double SEA_SHEET = 62.94;

    /**
     * JUnit creates a new instance for each test method by default, so this snapshot is taken
     * before each test and copied back in restore().
     */
    private final WavesConfig saved = GameFixture.copyConfig(cfg, new WavesConfig());

    @AfterEach
    void restore() {
        GameFixture.copyConfig(saved, cfg);
        // The chained assignment sets thunder to 0 and then rain to the same value.
        game.world.rainLevel = game.world.thunderLevel = 0f;
        game.minecraft.setScreen(null);
    }

    private static void storm(boolean on) {
        game.world.rainLevel = game.world.thunderLevel = on ? 1f : 0f;
    }

    /**
     * Clears the recorded draws, renders one frame and returns a copy, so later frames cannot
     * change the list under inspection.
     */
    private static List<BufferUploader.Draw> frame() {
        BufferUploader.clearDraws();
        game.frame();
        return List.copyOf(BufferUploader.draws());
    }

    /**
     * Z extent of the first draw's bounds, which is the sea mesh; the ladder test uses it as a
     * measure of the drawn range.
     */
    private static float span(List<BufferUploader.Draw> draws) {
        MeshData.Bounds b = draws.get(0).bounds();
        return b.maxZ() - b.minZ();
    }

    // ------------------------------------------------- wave surface overlay

    @Test
    void roughSeaIsDrawnAroundTheCameraCalmOrOffIsNot() throws Exception {
        storm(true);
        // Adaptive quality is off, so the step stays at 0, which the debug Surface line printed
        // during these ticks must report.
        cfg.waveOverlayAdaptiveQuality = false;
        cfg.waveOverlayColumnBudget = 4096;
        cfg.waveOverlayDebug = true;
        cfg.whitecapWindThreshold = 0.0;
        // The log size is taken before ticking, so only lines printed during these 60 ticks are
        // searched.
        int logFrom = GameFixture.log().size();
        BufferUploader.clearDraws();
        game.tick(60);
        // Sixty ticks must produce exactly sixty POSITION_TEX_COLOR draws, meaning one sea mesh
        // per frame and no others in that format.
        assertEquals(60, BufferUploader.draws().stream()
                .filter(d -> d.mesh().format() == DefaultVertexFormat.POSITION_TEX_COLOR).count(), "one sea mesh a frame");
        assertTrue(GameFixture.log().subList(logFrom, GameFixture.log().size()).stream()
                .anyMatch(l -> l.startsWith("[sablewaves] Surface: ") && l.contains("quality step 0")));

        List<BufferUploader.Draw> draws = frame();
        // In a storm a frame holds exactly two draws: the sea mesh on the block atlas first, then
        // the foam layer.
        assertEquals(2, draws.size(), "sea, then foam on top");
        MeshData sea = draws.get(0).mesh();
        assertEquals(InventoryMenu.BLOCK_ATLAS, draws.get(0).texture());
        Vec3 cam = game.camera.getPosition();
        OceanConditions ocean = WaveOverlayRenderer.activeOcean();
        double lowRatio = 9, highRatio = -9, range = cfg.waveOverlayRange;
        int nearMin = 255, farMax = 0;
        for (int i = 0; i < sea.vertexCount(); i++) {
            // Every vertex must sample only the atlas rectangle u 0.25 to 0.3125 and v 0.5 to
            // 0.5625.
            assertTrue(sea.u(i) >= 0.25f && sea.u(i) <= 0.3125f && sea.v(i) >= 0.5f && sea.v(i) <= 0.5625f, "water sprite");
            // Vertex positions are relative to the camera. Adding the camera x and z gives the
            // world point at which the wave model's elevation is read, and the world y minus the
            // still-sheet height gives the vertex's lift.
            double eta = ocean.waveElevation(cam.x + sea.x(i), cam.z + sea.z(i));
            double lift = cam.y + sea.y(i) - SEA_SHEET;
            // Crests above 0.2 record the ratio of lift to elevation; for example, eta 1.0 with
            // lift 0.8 gives 0.8. Troughs below -0.2 must lie between 0.031 under the sheet and
            // the sheet itself. Elevations within 0.2 of zero are not checked.
            if (eta > 0.2) {
                lowRatio = Math.min(lowRatio, lift / eta);
                highRatio = Math.max(highRatio, lift / eta);
            } else if (eta < -0.2) {
                assertTrue(lift <= 0 && lift >= -0.031, "troughs flattened just under the sheet: " + lift);
            }
            // Alpha is sampled in two bands: 8 to 30 blocks out for the near minimum, and within 2
            // blocks of the range for the far maximum.
            double dist = Math.hypot(sea.x(i), sea.z(i));
            assertTrue(dist < range + 1.5, "nothing past the range");
            if (dist > 8 && dist < 30) nearMin = Math.min(nearMin, sea.alpha(i));
            if (dist > range - 2) farMax = Math.max(farMax, sea.alpha(i));
        }
        // All crest ratios must lie within 0.01 of each other and between 0.5 and 1.2, so the mesh
        // scales elevation by a single factor.
        assertTrue(lowRatio > 0.5 && highRatio < 1.2 && highRatio - lowRatio < 0.01,
                "crests follow the waves by one open-sea factor: " + lowRatio + ".." + highRatio);
        // Edge vertices must be less than a third as opaque as the faintest near vertex; for
        // example, a near minimum of 180 allows a far maximum of at most 59.
        assertTrue(farMax * 3 < nearMin, "fades at range: " + farMax + " vs " + nearMin);
        MeshData.Bounds b = sea.bounds();
        // The bounds must reach within 4 blocks of the range on all four sides, so the mesh covers
        // the whole square around the camera.
        assertTrue(b.minX() < -range + 4 && b.maxX() > range - 4 && b.minZ() < -range + 4 && b.maxZ() > range - 4);
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB of the first foam vertex is
        // compared.
        assertEquals(0xF4F9FC, draws.get(1).mesh().colour(0) & 0xFFFFFF, "white foam");

        // Foam and glitter are both switched off before the second draw is expected to disappear.
        cfg.waveOverlayFoam = false;
        cfg.sunGlitter = false;
        assertEquals(1, frame().size(), "no foam layer with foam and glitter off");
        cfg.waveOverlayEnabled = false;
        assertEquals(List.of(), frame());
        cfg.waveOverlayEnabled = true;
        storm(false);
        // Calm weather with zero intensity must leave nothing to draw while no wake sources are
        // held.
        cfg.waveIntensity = 0.0;
        assertEquals(List.of(), frame(), "a flat sea without wakes");

        // A single wake source is placed 10 blocks toward +X from the camera, on the sheet,
        // heading +X at speed 3 with beam 2 and half-length 4.
        double srcX = cam.x + 10;
        try {
            WakeStore.accept("{\"sources\":[{\"x\":" + srcX + ",\"y\":62.9,\"z\":" + cam.z
                    + ",\"dx\":1,\"dz\":0,\"speed\":3,\"beam\":2,\"halfLength\":4}]}");
            draws = frame();
            assertEquals(2, draws.size(), "a flat sheet and the wake on it");
            MeshData.Bounds w = draws.get(1).bounds();
            // The wake mesh must reach more than 20 blocks behind the source and end less than 10
            // blocks ahead of it, so it lies astern of the +X heading.
            assertTrue(cam.x + w.minX() < srcX - 20 && cam.x + w.maxX() < srcX + 10, "wake trails astern: " + w);
        } finally {
            // An empty source list clears the wake even if an assertion above failed, keeping it
            // out of later tests.
            WakeStore.accept("{\"sources\":[]}");
            Thread.sleep(1300); // past the store's hold window
        }
    }

    /**
     * Under the smallest budget a heavy storm mesh jumps two steps at once to step 4 (range cut to 70%); under
     * a budget no frame can reach it climbs back a step at a time (range 85% at step 3); off resets at once.
     */
    @Test
    void qualityLadderFollowsTheFrameBudget() throws Exception {
        storm(true);
        // A range of 96 gives a full span near 192 blocks, large enough that the 70% and 85%
        // checks within 3 blocks can tell the steps apart.
        cfg.waveOverlayRange = 96;
        cfg.waveOverlayColumnBudget = 1 << 20; // every column probed at once
        cfg.waveOverlayFrameShare = 1e-9; // the budget's floor, 0.4 ms
        // With adaptive quality off during warm-up, five frames settle at step 0, and the next
        // frame's span becomes the baseline.
        cfg.waveOverlayAdaptiveQuality = false;
        for (int i = 0; i < 5; i++) frame();
        float full = span(frame());

        cfg.waveOverlayAdaptiveQuality = true;
        List<Integer> down = new ArrayList<>();
        // Runs at most 100 frames, stopping once the step reaches 4, and records the step after
        // each frame.
        for (int i = 0; i < 100 && step() < 4; i++) {
            frame();
            down.add(step());
        }
        // The first heavy frame must already be at step 2 and every recorded step must be 2 or 4,
        // so the descent moves two steps per heavy frame and never rests on step 3.
        assertTrue(down.get(0) == 2 && down.stream().allMatch(s -> s == 2 || s == 4) && step() == 4, "heavy frames: " + down);
        // Step 4 must draw 70% of the baseline span, within 3 blocks; for example, 0.7 × 192 ≈
        // 134.
        assertEquals(0.7 * full, span(frame()), 3.0);

        // A zero share with a huge fixed budget makes every frame light, so the step should climb
        // back.
        cfg.waveOverlayFrameShare = 0.0;
        cfg.waveOverlayFrameBudgetMs = 1e9;
        List<Integer> up = new ArrayList<>(List.of(4));
        // Runs up to 400 frames until step 2 is reached. A frame drawn while the last recorded
        // step was 3 must span 85% of the baseline, and each change of step is appended to the
        // list.
        for (int i = 0; i < 400 && step() > 2; i++) {
            float drawn = span(frame());
            if (up.get(up.size() - 1) == 3) assertEquals(0.85 * full, drawn, 3.0);
            if (step() != up.get(up.size() - 1)) up.add(step());
        }
        // On the way back up the ladder passes through step 3, unlike the descent.
        assertEquals(List.of(4, 3, 2), up, "one step at a time");

        // Turning adaptive quality off must reset the step to 0 after a single frame and restore
        // the full span.
        cfg.waveOverlayAdaptiveQuality = false;
        frame();
        assertEquals(0, step());
        assertEquals(full, span(frame()), 1.0);
    }

    /** The overlay's quality step. */
    private static int step() throws ReflectiveOperationException {
        // Reads, by reflection, the private qualityLevel field of the object held in
        // WaveOverlayRenderer's private static ACTIVE field; renaming either field breaks this
        // helper.
        Field active = WaveOverlayRenderer.class.getDeclaredField("ACTIVE");
        Field level = WaveOverlayRenderer.class.getDeclaredField("qualityLevel");
        active.setAccessible(true);
        level.setAccessible(true);
        return level.getInt(active.get(null));
    }

    // -------------------------------------------------------- config screen

    private static AbstractWidget widget(Screen screen, String label) {
        // Returns the first child whose label starts with the given text, and fails the test with
        // an AssertionError when none does.
        return screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + label));
    }

    private static void tab(Screen screen, String name) {
        // Clicks the tab button whose label is the name, with or without the "> " prefix that
        // marks the selected tab, then requires the prefixed label to be present, proving the tab
        // is now active.
        screen.children().stream().filter(w -> w.getMessage().getString().matches("(> )?" + name)).findFirst()
                .orElseThrow().onClick(0, 0);
        widget(screen, "> " + name);
    }

    /** Moves a slider to the fraction f of its track (4 px at each end hold the knob). */
    private static AbstractWidget slide(Screen screen, String label, double f) {
        // For example, on a 150 px slider f = 0.5 clicks at x + 4 + 0.5 × 142 = x + 75. The y
        // offset of 10 lands inside the button.
        AbstractWidget w = widget(screen, label);
        w.onClick(w.getX() + 4 + f * (w.getWidth() - 8), w.getY() + 10);
        return w;
    }

    @Test
    void modsMenuScreenEditsTheLiveConfigAndDoneSaves() throws Exception {
        // An anonymous Screen serves as the parent, so the test can check that Done returns to it.
        Screen parent = new Screen(Component.literal("Mods")) {};
        game.minecraft.setScreen(parent);
        Screen screen = game.openConfigScreen();
        assertInstanceOf(WavesConfigScreen.class, screen);
        widget(screen, "> Ocean");
        Set<String> firstOfTab = new HashSet<>();
        // The visiting order ends on Ocean, so the widgets used next belong to the Ocean tab.
        for (String name : List.of("Moon", "Ships", "Currents", "Locator", "Visuals", "Ocean")) {
            tab(screen, name);
            // Child 6 is taken as the first widget of the tab's grid; the children before it are
            // the tab buttons, and the last child is Done.
            firstOfTab.add(screen.children().get(6).getMessage().getString());
            // On the stand-in's 427 x 240 window, each tab's grid ends above Done without overlaps.
            List<AbstractWidget> grid = screen.children().subList(6, screen.children().size() - 1);
            for (int i = 0; i < grid.size(); i++) {
                // The grid is two columns wide, so the widget two places later sits directly
                // below; the last row is checked against Done instead.
                AbstractWidget w = grid.get(i), below = i + 2 < grid.size() ? grid.get(i + 2) : widget(screen, "Done");
                assertTrue(w.getY() + w.getHeight() <= below.getY(), name + ": " + w.getMessage().getString());
            }
        }
        // Six distinct first labels show that each tab built its own widget list.
        assertEquals(6, firstOfTab.size(), "six tabs, each with its own widgets: " + firstOfTab);

        AbstractWidget waves = widget(screen, "Waves: ON");
        waves.onClick(0, 0);
        assertFalse(cfg.wavesEnabled);
        assertEquals("Waves: OFF", waves.getMessage().getString());
        // Half of the Wave Intensity track gives 1.5, which matches the 0 to 3 range that the
        // clamping test below confirms.
        assertEquals("Wave Intensity: 1.5", slide(screen, "Wave Intensity", 0.5).getMessage().getString());
        assertEquals(1.5, cfg.waveIntensity);
        tab(screen, "Locator");
        // The readout corner is an index cycled by a click; from Top Left, index 0, one click
        // gives 1, Top Right.
        AbstractWidget corner = widget(screen, "Readout Corner: Top Left");
        corner.onClick(0, 0);
        assertEquals(1, cfg.currentHudCorner);
        assertEquals("Readout Corner: Top Right", corner.getMessage().getString());

        // Done must return to the parent screen and write the edited values to sablewaves.json in
        // the fixture's config folder.
        widget(screen, "Done").onClick(0, 0);
        assertSame(parent, game.minecraft.screen);
        JsonObject json = JsonParser.parseString(Files.readString(GameFixture.configDir().resolve("sablewaves.json")))
                .getAsJsonObject();
        assertFalse(json.get("wavesEnabled").getAsBoolean());
        assertEquals(1.5, json.get("waveIntensity").getAsDouble());
        assertEquals(1, json.get("currentHudCorner").getAsInt());
    }

    @Test
    void slidersStoreRoundedValuesAndClampToTheirEnds() {
        Screen screen = game.openConfigScreen();
        // 0.4137 of a 0 to 3 track is 1.2411, which is stored and shown rounded to 1.24.
        assertEquals("Wave Intensity: 1.24", slide(screen, "Wave Intensity", 0.4137).getMessage().getString());
        assertEquals(1.24, cfg.waveIntensity);

        // An out-of-range value is set directly; reopening the Ocean tab rebuilds the slider from
        // it.
        cfg.waveIntensity = 5.0;
        tab(screen, "Ocean");
        AbstractWidget intensity = widget(screen, "Wave Intensity");
        assertEquals("Wave Intensity: 3.0", intensity.getMessage().getString());
        // The slider shows 3.0 with its knob at the far end.
        assertEquals(1.0, ((AbstractSliderButton) intensity).getValue());
        assertEquals(5.0, cfg.waveIntensity, "shown clamped, not written back");
        // Clicks beyond either end of the track clamp the value to 0 and 3.
        slide(screen, "Wave Intensity", -0.5);
        assertEquals(0.0, cfg.waveIntensity);
        slide(screen, "Wave Intensity", 1.5);
        assertEquals(3.0, cfg.waveIntensity);

        tab(screen, "Visuals");
        // 0.3 of the Surface Range track gives 50, shown and stored without decimals.
        assertEquals("Surface Range: 50", slide(screen, "Surface Range", 0.3).getMessage().getString());
        assertEquals(50.0, cfg.waveOverlayRange, "whole sliders store whole numbers");
    }

    @Test
    void cycleWrapsPastItsLastOption() {
        Screen screen = game.openConfigScreen();
        // From the last corner, 3, one click wraps to 0; an out-of-range 7 is also shown as Bottom
        // Right and likewise goes to 0.
        cfg.currentHudCorner = 3;
        tab(screen, "Locator");
        AbstractWidget corner = widget(screen, "Readout Corner: Bottom Right");
        corner.onClick(0, 0);
        assertEquals(0, cfg.currentHudCorner);

        cfg.currentHudCorner = 7;
        tab(screen, "Locator");
        corner = widget(screen, "Readout Corner: Bottom Right");
        corner.onClick(0, 0);
        assertEquals(0, cfg.currentHudCorner);
    }
}
