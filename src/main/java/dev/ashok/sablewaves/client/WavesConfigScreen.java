/*
 * Each widget reads and writes one field of the shared WavesConfig through a getter and setter
 * lambda, so the config object itself holds every edit while the screen is open. rebuild clears
 * the screen and recreates the tab bar, the current tab's widgets and the Done button. Each widget
 * helper places itself at the next slot of a two-column grid and returns the following slot. Once
 * a tab's widgets are counted, the row pitch is fitted to the screen height, and the tab is laid
 * out again if the pitch changed. Closing saves the config and shows the parent screen again.
 */
package dev.ashok.sablewaves.client;

import dev.ashok.sablewaves.WavesConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * In-game settings screen for Sable Waves, grouped into tabs. Sliders and toggles
 * change the values live; everything is saved to the config file on close. When the
 * server controls the wave shape, a notice says that the Ocean and Moon settings
 * only apply in your own worlds.
 */
public final class WavesConfigScreen extends Screen {

    /**
     * Screen handed back to setScreen when this one closes.
     */
    private final Screen parent;
    /**
     * Edited in place by every toggle, cycle and slider lambda, so a change takes effect as soon
     * as the widget fires, not only after save.
     */
    private final WavesConfig config;

    /**
     * Index of the open tab, from 0 (Ocean) to 5 (Visuals); it starts at 0 and survives every
     * rebuild for the life of this screen object.
     */
    private int tab;

    /** Row step of the grid: 23 px, closer on a screen too short for the tab's rows. */
    private int pitch = 23;

    /**
     * The title set here is drawn at the top by render.
     */
    public WavesConfigScreen(Screen parent, WavesConfig config) {
        // Component.literal shows the text as written, with no translation key.
        super(Component.literal("Sable Waves — Ocean Settings"));
        this.parent = parent;
        // The config is kept by reference, not copied, so the caller's instance receives the
        // edits.
        this.config = config;
    }

    /**
     * Screen calls init when the screen is opened and again when the window is resized, so the
     * layout is recomputed against the new width and height.
     */
    @Override
    protected void init() {
        // No widgets are created here directly; all layout lives in rebuild so tab clicks and
        // refits share one path.
        rebuild();
    }

    /**
     * Lays out the whole screen for the current tab and pitch, and may call itself once to apply a
     * new pitch.
     */
    private void rebuild() {
        // Required because rebuild runs again on each tab click and on each refit; without it the
        // old tab's widgets would stay on screen under the new ones.
        clearWidgets();
        int centerX = this.width / 2;

        // Tab bar.
        tabButton(centerX - 265, 87, "Ocean", 0);
        // The tab buttons are 87 px wide on an 89 px step, so neighbours sit 2 px apart and the
        // bar spans from center-265 to center+267.
        tabButton(centerX - 176, 87, "Moon", 1);
        tabButton(centerX - 87, 87, "Ships", 2);
        tabButton(centerX + 2, 87, "Currents", 3);
        tabButton(centerX + 91, 87, "Locator", 4);
        tabButton(centerX + 180, 87, "Visuals", 5);

        // Two-column grid under the tab bar. Every widget takes the next slot
        // of its tab, so the grid flows on its own and widgets never overlap.
        int slot = 0;
        // Each branch adds its widgets in display order. The final value of slot is the widget
        // count, which the fit step below uses to size the rows.
        switch (tab) {
            // 19 widgets, so 10 rows, the last holding one widget in the left column.
            case 0 -> { // Ocean — the ocean behaviour itself
                // Toggles and sliders lay out the same way, so inserting a line here pushes every
                // later widget one slot along and may flip which column it lands in.
                slot = toggle(slot, "Waves", () -> this.config.wavesEnabled,
                        value -> this.config.wavesEnabled = value);
                slot = toggle(slot, "Oceans Only (calm rivers)", () -> this.config.wavesOnlyInOceans,
                        value -> this.config.wavesOnlyInOceans = value);
                slot = slider(slot, "Wave Intensity", 0.0, 3.0, false, () -> this.config.waveIntensity, value -> this.config.waveIntensity = value);
                slot = slider(slot, "Calm Swell", 0.0, 1.5, false, () -> this.config.baseSwell, value -> this.config.baseSwell = value);
                slot = slider(slot, "Max Wave Height", 0.5, 6.0, false, () -> this.config.maxWaveAmplitude, value -> this.config.maxWaveAmplitude = value);
                slot = slider(slot, "Heave (up-down ride)", 0.0, 3.0, false, () -> this.config.heaveMultiplier, value -> this.config.heaveMultiplier = value);
                slot = slider(slot, "Storm Severity", 0.0, 1.0, false, () -> this.config.stormSeverity, value -> this.config.stormSeverity = value);
                slot = toggle(slot, "Sea Memory (builds/dies slowly)", () -> this.config.seaMemoryEnabled, value -> this.config.seaMemoryEnabled = value);
                slot = slider(slot, "Sea Build Time (min)", 0.1, 10.0, false, () -> this.config.seaBuildMinutes, value -> this.config.seaBuildMinutes = value);
                slot = slider(slot, "Sea Calm-Down Time (min)", 0.1, 20.0, false, () -> this.config.seaDecayMinutes, value -> this.config.seaDecayMinutes = value);
                slot = toggle(slot, "Fetch (sheltered bays stay calm)", () -> this.config.fetchEnabled, value -> this.config.fetchEnabled = value);
                slot = slider(slot, "Fetch For Full Sea (blocks)", 32.0, 600.0, false, () -> this.config.maxFetchBlocks, value -> this.config.maxFetchBlocks = value);
                slot = slider(slot, "Sheltered Sea Strength", 0.0, 1.0, false, () -> this.config.minFetchFactor, value -> this.config.minFetchFactor = value);
                slot = toggle(slot, "Shoaling Breakers", () -> this.config.shoalingBreakers, value -> this.config.shoalingBreakers = value);
                slot = slider(slot, "Wave Surge Push", 0.0, 1.0, false, () -> this.config.waveDragMultiplier, value -> this.config.waveDragMultiplier = value);
                slot = slider(slot, "Water Damping", 0.0, 2.0, false, () -> this.config.waveDampingMultiplier, value -> this.config.waveDampingMultiplier = value);
                slot = slider(slot, "Max Wave Force (g)", 0.1, 1.5, false, () -> this.config.maxAccelerationG, value -> this.config.maxAccelerationG = value);
            }
            // 14 widgets, so 7 rows.
            case 1 -> { // Moon — tides plus rogue seas and freak waves
                slot = toggle(slot, "Moon Tides", () -> this.config.tidesEnabled, value -> this.config.tidesEnabled = value);
                slot = slider(slot, "Moon Influence", 0.0, 2.0, false, () -> this.config.moonSeaInfluence, value -> this.config.moonSeaInfluence = value);
                slot = slider(slot, "Tides Per Day", 0.5, 6.0, false, () -> this.config.tideCyclesPerDay, value -> this.config.tideCyclesPerDay = value);
                slot = slider(slot, "High Tide Shift (hours)", 0.0, 24.0, false, () -> this.config.tidePhaseHours, value -> this.config.tidePhaseHours = value);
                slot = slider(slot, "Spring Tide Strength", 0.0, 2.0, false, () -> this.config.springTideAmplitude, value -> this.config.springTideAmplitude = value);
                slot = slider(slot, "Storm Surge", 0.0, 2.0, false, () -> this.config.stormSurge, value -> this.config.stormSurge = value);
                slot = toggle(slot, "Rogue Seas", () -> this.config.rogueSeasEnabled, value -> this.config.rogueSeasEnabled = value);
                slot = slider(slot, "Rogue Chance", 0.0, 0.5, false, () -> this.config.rogueSeaChance, value -> this.config.rogueSeaChance = value);
                slot = slider(slot, "Rogue Intensity", 1.0, 4.0, false, () -> this.config.rogueSeaIntensity, value -> this.config.rogueSeaIntensity = value);
                slot = slider(slot, "Rogue Length (min)", 0.5, 5.0, false, () -> this.config.rogueSeaDurationMinutes, value -> this.config.rogueSeaDurationMinutes = value);
                slot = toggle(slot, "Freak Waves", () -> this.config.freakWavesEnabled, value -> this.config.freakWavesEnabled = value);
                slot = slider(slot, "Freak Chance", 0.0, 0.5, false, () -> this.config.freakWaveChance, value -> this.config.freakWaveChance = value);
                slot = slider(slot, "Freak Intensity", 1.0, 6.0, false, () -> this.config.freakWaveIntensity, value -> this.config.freakWaveIntensity = value);
                slot = slider(slot, "Freak Interval (s)", 6.0, 60.0, false, () -> this.config.freakWaveIntervalSeconds, value -> this.config.freakWaveIntervalSeconds = value);
            }
            // 26 widgets, so 13 rows, which makes it the tab most likely to get a reduced pitch on
            // a short window.
            case 2 -> { // Ships — sails, wind and weather integrations
                // The lambda parameter is a boxed Boolean from Consumer<Boolean>, unboxed when it
                // is assigned to the config field.
                slot = toggle(slot, "Sails (wool + Create)", () -> this.config.sailsEnabled, value -> this.config.sailsEnabled = value);
                slot = slider(slot, "Sail Power", 0.0, 2.0, false, () -> this.config.sailForceCoefficient, value -> this.config.sailForceCoefficient = value);
                slot = slider(slot, "Max Sail Speed", 2.0, 15.0, false, () -> this.config.maxSailSpeed, value -> this.config.maxSailSpeed = value);
                slot = toggle(slot, "Directional Sails", () -> this.config.sailDirectional, value -> this.config.sailDirectional = value);
                slot = slider(slot, "Loose Canvas Power", 0.0, 1.0, false, () -> this.config.sailLooseCanvasEfficiency, value -> this.config.sailLooseCanvasEfficiency = value);
                slot = slider(slot, "Keel (side resistance)", 0.0, 1.0, false, () -> this.config.hullLateralResistance, value -> this.config.hullLateralResistance = value);
                slot = toggle(slot, "Log Sails & Wakes (debug)", () -> this.config.sailDebugLogging, value -> this.config.sailDebugLogging = value);
                slot = slider(slot, "Max Sail Force (g)", 0.05, 1.0, false, () -> this.config.maxSailAccelerationG, value -> this.config.maxSailAccelerationG = value);
                slot = slider(slot, "Roll Stabilization", 0.0, 1.0, false, () -> this.config.rollStabilization, value -> this.config.rollStabilization = value);
                slot = slider(slot, "Calm Wind (m/s)", 1.0, 12.0, false, () -> this.config.calmWindSpeed, value -> this.config.calmWindSpeed = value);
                slot = slider(slot, "Storm Wind Bonus", 0.0, 25.0, false, () -> this.config.stormWindBonus, value -> this.config.stormWindBonus = value);
                // Sliders round to two decimals, so this 0.0 to 0.15 range can only land on 16
                // values, in steps of 0.01.
                slot = slider(slot, "Wind Heel Force", 0.0, 0.15, false, () -> this.config.windForceCoefficient, value -> this.config.windForceCoefficient = value);
                slot = toggle(slot, "Wind On Airborne Craft", () -> this.config.windAffectsAirborne, value -> this.config.windAffectsAirborne = value);
                slot = slider(slot, "Airborne Wind Power", 0.0, 1.0, false, () -> this.config.airborneWindMultiplier, value -> this.config.airborneWindMultiplier = value);
                slot = toggle(slot, "PMWeather Integration", () -> this.config.pmweatherIntegration, value -> this.config.pmweatherIntegration = value);
                slot = slider(slot, "PMWeather Wind Scale", 0.05, 1.5, false, () -> this.config.pmweatherWindScale, value -> this.config.pmweatherWindScale = value);
                slot = slider(slot, "PMWeather Wind Cap", 5.0, 80.0, false, () -> this.config.pmweatherWindCap, value -> this.config.pmweatherWindCap = value);
                slot = toggle(slot, "PMWeather Pushes Hulls", () -> this.config.pmweatherHandlesHullWind, value -> this.config.pmweatherHandlesHullWind = value);
                slot = toggle(slot, "Weather2 Integration", () -> this.config.weather2Integration, value -> this.config.weather2Integration = value);
                slot = slider(slot, "Weather2 Wind Scale", 1.0, 60.0, false, () -> this.config.weather2WindScale, value -> this.config.weather2WindScale = value);
                slot = slider(slot, "Weather2 Wind Cap", 5.0, 80.0, false, () -> this.config.weather2WindCap, value -> this.config.weather2WindCap = value);
                slot = slider(slot, "Weather2 Storm Power", 0.0, 2.0, false, () -> this.config.weather2StormInfluence, value -> this.config.weather2StormInfluence = value);
                slot = toggle(slot, "Simple Clouds Weather", () -> this.config.simpleCloudsIntegration, value -> this.config.simpleCloudsIntegration = value);
                slot = slider(slot, "Simple Clouds Wind Scale", 1.0, 40.0, false, () -> this.config.simpleCloudsWindScale, value -> this.config.simpleCloudsWindScale = value);
                slot = slider(slot, "Simple Clouds Wind Cap", 5.0, 80.0, false, () -> this.config.simpleCloudsWindCap, value -> this.config.simpleCloudsWindCap = value);
                slot = slider(slot, "Simple Clouds Storm Power", 0.0, 2.0, false, () -> this.config.simpleCloudsStormInfluence, value -> this.config.simpleCloudsStormInfluence = value);
            }
            // 23 widgets, so 12 rows.
            case 3 -> { // Currents — the sea's moving water
                slot = toggle(slot, "Currents", () -> this.config.currentsEnabled, value -> this.config.currentsEnabled = value);
                slot = slider(slot, "Current Strength", 0.0, 3.0, false, () -> this.config.currentStrength, value -> this.config.currentStrength = value);
                slot = slider(slot, "Max Current Speed", 0.0, 6.0, false, () -> this.config.currentMaxSpeed, value -> this.config.currentMaxSpeed = value);
                slot = slider(slot, "Hull Grip", 0.0, 2.0, false, () -> this.config.currentDragCoefficient, value -> this.config.currentDragCoefficient = value);
                slot = toggle(slot, "Wind Drift (Ekman)", () -> this.config.ekmanCurrentEnabled, value -> this.config.ekmanCurrentEnabled = value);
                // As with Wind Heel Force, two-decimal rounding limits this range to steps of
                // 0.01, giving 13 possible values.
                slot = slider(slot, "Drift % Of Wind", 0.0, 0.12, false, () -> this.config.ekmanSurfaceFraction, value -> this.config.ekmanSurfaceFraction = value);
                slot = slider(slot, "Drift Deflection (deg)", 0.0, 90.0, false, () -> this.config.ekmanDeflectionDegrees, value -> this.config.ekmanDeflectionDegrees = value);
                slot = slider(slot, "Spiral Depth", 4.0, 60.0, false, () -> this.config.ekmanDepth, value -> this.config.ekmanDepth = value);
                slot = toggle(slot, "Tidal Streams", () -> this.config.tidalCurrentEnabled, value -> this.config.tidalCurrentEnabled = value);
                slot = slider(slot, "Tidal Stream Speed", 0.0, 3.0, false, () -> this.config.tidalCurrentSpeed, value -> this.config.tidalCurrentSpeed = value);
                slot = slider(slot, "Flood Direction (deg)", 0.0, 360.0, false, () -> this.config.tidalFloodDegrees, value -> this.config.tidalFloodDegrees = value);
                slot = slider(slot, "Channel Speed-Up", 1.0, 5.0, false, () -> this.config.tidalChannelBoost, value -> this.config.tidalChannelBoost = value);
                slot = toggle(slot, "Longshore & Rips", () -> this.config.longshoreCurrentEnabled, value -> this.config.longshoreCurrentEnabled = value);
                slot = slider(slot, "Longshore Speed", 0.0, 3.0, false, () -> this.config.longshoreSpeed, value -> this.config.longshoreSpeed = value);
                slot = slider(slot, "Surf Zone Width", 4.0, 40.0, false, () -> this.config.surfZoneWidth, value -> this.config.surfZoneWidth = value);
                slot = slider(slot, "Rip Current Speed", 0.0, 4.0, false, () -> this.config.ripCurrentSpeed, value -> this.config.ripCurrentSpeed = value);
                slot = slider(slot, "Blocks Between Rips", 16.0, 300.0, false, () -> this.config.ripSpacing, value -> this.config.ripSpacing = value);
                slot = toggle(slot, "Tide Turns (reverses)", () -> this.config.currentsReverse, value -> this.config.currentsReverse = value);
                slot = toggle(slot, "Reverses With Depth", () -> this.config.currentsReverseWithDepth, value -> this.config.currentsReverseWithDepth = value);
                slot = toggle(slot, "Ocean Gyres", () -> this.config.gyreCurrentEnabled, value -> this.config.gyreCurrentEnabled = value);
                slot = slider(slot, "Gyre Speed", 0.0, 2.0, false, () -> this.config.gyreSpeed, value -> this.config.gyreSpeed = value);
                slot = slider(slot, "Gyre Size (blocks)", 400.0, 8000.0, false, () -> this.config.gyreScale, value -> this.config.gyreScale = value);
                slot = slider(slot, "Gyre Depth", 10.0, 160.0, false, () -> this.config.gyreDepth, value -> this.config.gyreDepth = value);
            }
            // 20 widgets, so 10 rows.
            case 4 -> { // Locator — current streaks, the locator arrows and the readout
                slot = toggle(slot, "Current Streaks (off by default)", () -> this.config.currentStreaks, value -> this.config.currentStreaks = value);
                slot = slider(slot, "Streak Density", 0.0, 2.0, false, () -> this.config.currentStreakDensity, value -> this.config.currentStreakDensity = value);
                slot = slider(slot, "Streak Brightness", 0.0, 1.0, false, () -> this.config.currentStreakOpacity, value -> this.config.currentStreakOpacity = value);
                slot = toggle(slot, "Current Readout", () -> this.config.currentHud, value -> this.config.currentHud = value);
                slot = toggle(slot, "Readout Only On Water", () -> this.config.currentHudOnlyOnWater, value -> this.config.currentHudOnlyOnWater = value);
                slot = toggle(slot, "Readout Needs Locator", () -> this.config.currentHudNeedsLocator, value -> this.config.currentHudNeedsLocator = value);
                // The stored int is an index into this array, so the order of the names fixes
                // which corner each number selects.
                slot = cycle(slot, "Readout Corner", new String[] { "Top Left", "Top Right", "Bottom Left", "Bottom Right" },
                        () -> this.config.currentHudCorner, value -> this.config.currentHudCorner = value);
                // With whole set, the slider value is already a whole number, so the int cast only
                // drops the fractional zero; the int field widens to double for the getter.
                slot = slider(slot, "Readout Nudge X", -240.0, 240.0, true, () -> this.config.currentHudX, value -> this.config.currentHudX = (int) value);
                slot = slider(slot, "Readout Nudge Y", -240.0, 240.0, true, () -> this.config.currentHudY, value -> this.config.currentHudY = (int) value);
                slot = slider(slot, "Locator Range", 8.0, 128.0, false, () -> this.config.locatorRange, value -> this.config.locatorRange = value);
                slot = slider(slot, "Locator Survey Radius", 8.0, 64.0, false, () -> this.config.locatorSurveyRadius, value -> this.config.locatorSurveyRadius = value);
                slot = slider(slot, "Arrow Spacing", 2.0, 16.0, false, () -> this.config.locatorArrowSpacing, value -> this.config.locatorArrowSpacing = value);
                slot = slider(slot, "Arrow Layer Spacing", 2.0, 16.0, false, () -> this.config.locatorLayerSpacing, value -> this.config.locatorLayerSpacing = value);
                slot = toggle(slot, "Locator Best-Depth Line", () -> this.config.locatorBestDepth, value -> this.config.locatorBestDepth = value);
                // As with the corner, the stored int indexes this array, from 0 for Speed Rainbow
                // to 2 for Plain.
                slot = cycle(slot, "Arrow Colours", new String[] { "Speed Rainbow", "Cool Blues", "Plain" },
                        () -> this.config.locatorArrowColour, value -> this.config.locatorArrowColour = value);
                slot = slider(slot, "Arrow Brightness", 0.0, 1.0, false, () -> this.config.locatorArrowOpacity, value -> this.config.locatorArrowOpacity = value);
                slot = slider(slot, "Arrow Size", 0.2, 2.5, false, () -> this.config.locatorArrowScale, value -> this.config.locatorArrowScale = value);
                slot = toggle(slot, "Arrows Drift Along", () -> this.config.locatorArrowMotion, value -> this.config.locatorArrowMotion = value);
                slot = toggle(slot, "Locator Debug Logging", () -> this.config.locatorDebug, value -> this.config.locatorDebug = value);
            }
            // Covers tab 5 and any other index, so an unexpected tab value still yields the
            // Visuals widgets. It has 25 widgets, so 13 rows.
            default -> { // Visuals — the ocean's look and sound
                slot = toggle(slot, "Wave Surface", () -> this.config.waveOverlayEnabled, value -> this.config.waveOverlayEnabled = value);
                slot = toggle(slot, "Full Ocean Sheet", () -> this.config.waveOverlayFullSheet, value -> this.config.waveOverlayFullSheet = value);
                slot = toggle(slot, "Sun & Moon Lighting", () -> this.config.waveLightFollowsSun, value -> this.config.waveLightFollowsSun = value);
                slot = toggle(slot, "Beach Flooding & Swash (off by default)", () -> this.config.waveOverlayBeachFoam, value -> this.config.waveOverlayBeachFoam = value);
                slot = slider(slot, "Water Opacity", 0.1, 1.0, false, () -> this.config.waveOverlayOpacity, value -> this.config.waveOverlayOpacity = value);
                // Whole-number rounding with no cast, so the field stays a double but only
                // receives integers from 16 to 128.
                slot = slider(slot, "Surface Range", 16.0, 128.0, true, () -> this.config.waveOverlayRange, value -> this.config.waveOverlayRange = value);
                slot = toggle(slot, "Lingering Foam", () -> this.config.foamMemoryEnabled, value -> this.config.foamMemoryEnabled = value);
                slot = slider(slot, "Foam Lifetime (s)", 0.0, 12.0, false, () -> this.config.foamMemorySeconds, value -> this.config.foamMemorySeconds = value);
                slot = slider(slot, "Whitecap Wind (m/s)", 0.0, 20.0, false, () -> this.config.whitecapWindThreshold, value -> this.config.whitecapWindThreshold = value);
                slot = slider(slot, "Whitecap Crest Height", 0.2, 0.97, false, () -> this.config.whitecapCrestHeight, value -> this.config.whitecapCrestHeight = value);
                slot = toggle(slot, "Auto Quality (protect FPS)", () -> this.config.waveOverlayAdaptiveQuality, value -> this.config.waveOverlayAdaptiveQuality = value);
                slot = slider(slot, "Frame Budget (ms)", 1.0, 20.0, false, () -> this.config.waveOverlayFrameBudgetMs, value -> this.config.waveOverlayFrameBudgetMs = value);
                // The int cast is lossless because whole rounding has already produced an integer
                // between 32 and 2048.
                slot = slider(slot, "Column Budget / Frame", 32.0, 2048.0, true, () -> this.config.waveOverlayColumnBudget, value -> this.config.waveOverlayColumnBudget = (int) value);
                slot = toggle(slot, "Surface Cost Logging", () -> this.config.waveOverlayDebug, value -> this.config.waveOverlayDebug = value);
                slot = slider(slot, "Full Detail Distance", 4.0, 64.0, false, () -> this.config.waveOverlayLodDistance, value -> this.config.waveOverlayLodDistance = value);
                slot = toggle(slot, "Skip Sea Behind You", () -> this.config.waveOverlayCullBehind, value -> this.config.waveOverlayCullBehind = value);
                // Whole rounding gives four settings, 1 to 4, cast to the int field.
                slot = slider(slot, "Mesh Detail", 1.0, 4.0, true, () -> this.config.waveOverlayDetail, value -> this.config.waveOverlayDetail = (int) value);
                slot = toggle(slot, "Crest Spray", () -> this.config.crestParticles, value -> this.config.crestParticles = value);
                slot = slider(slot, "Particle Density", 0.0, 3.0, false, () -> this.config.particleDensity, value -> this.config.particleDensity = value);
                slot = slider(slot, "Particle Range", 8.0, 48.0, false, () -> this.config.particleRange, value -> this.config.particleRange = value);
                slot = toggle(slot, "Ship Wakes", () -> this.config.wakesEnabled, value -> this.config.wakesEnabled = value);
                slot = slider(slot, "Wake Foam Strength", 0.0, 2.0, false, () -> this.config.wakeFoamStrength, value -> this.config.wakeFoamStrength = value);
                slot = toggle(slot, "Shore Breakers", () -> this.config.shoreBreakersEnabled, value -> this.config.shoreBreakersEnabled = value);
                slot = toggle(slot, "Ocean Sounds", () -> this.config.oceanSoundsEnabled, value -> this.config.oceanSoundsEnabled = value);
                slot = slider(slot, "Sound Volume", 0.0, 2.0, false, () -> this.config.soundVolume, value -> this.config.soundVolume = value);
            }
        }

        // A grid that would run into Done is laid out again with its rows closer together, down to
        // 12 px.
        int fit = Math.max(12, Math.min(23, (this.height - 76) / Math.max(1, (slot + 1) / 2)));
        // Rows are (slot + 1) / 2, and fit is the screen height less 76 px, shared out over those
        // rows. On a 300 px screen the Ships tab gets 224 / 13 = 17, so rows step 17 px and
        // widgets are 14 px tall. The grid then ends at 50 + 13 × 17 - 3 = 268, 6 px above Done at
        // 274. A tall screen caps at 23, and a very short one stays at the 12 px floor.
        // Math.max(1, ...) keeps the divisor non-zero for an empty tab.
        if (fit != pitch) {
            pitch = fit;
            // The second pass counts the same widgets against the same height, computes the same
            // fit, and falls through. The recursion therefore stops after one extra level.
            rebuild();
            return;
        }
        // Added only on the pass that keeps its layout, so there is exactly one Done button. It is
        // centred, 150 px wide, and 26 px up from the bottom edge.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds((this.width / 2) - 75, this.height - 26, 150, 20).build());
    }

    /** Adds a tab button that switches to its tab and rebuilds the widgets. */
    private void tabButton(int x, int width, String label, int tabIndex) {
        // The open tab gets a "> " prefix. That marker is the only sign of which tab is selected,
        // since every tab button remains clickable.
        addRenderableWidget(Button.builder(
                Component.literal((this.tab == tabIndex ? "> " : "") + label),
                button -> {
                    // The pitch left over from the previous tab is corrected inside rebuild. For
                    // example, going from Ships at 17 px to Moon on a 300 px screen gives 224 / 7
                    // = 32, capped at 23, so Moon is laid out a second time at 23 px.
                    this.tab = tabIndex;
                    rebuild();
                }).bounds(x, 22, width, 20).build());
    }

    // Two columns of 150px. Each widget claims the next slot, so the grid flows
    // on its own and nothing lands on top of anything else.
    private int slotX(int slot) {
        // Even slots sit at center-155 and odd slots at center+5. Each 150 px widget therefore
        // fills center-155 to center-5 or center+5 to center+155, with a 10 px gutter between the
        // columns.
        return (this.width / 2) + (slot % 2 == 0 ? -155 : 5);
    }

    /**
     * Rows start at y = 50, below the tab bar at y = 22. With a 17 px pitch, slot 12 is row 6 at y
     * = 152.
     */
    private int slotY(int slot) {
        // Two slots share each row, and rows step by the pitch: a widget plus a 3 px gap. For
        // example, at 23 px slot 5 is row 2 at y = 96, in the right column.
        return 50 + (slot / 2) * pitch;
    }

    /**
     * Returns slot + 1 so calls can be chained. Its height is pitch - 3, which leaves the 3 px gap
     * between rows at any pitch.
     */
    private int toggle(int slot, String label, BooleanSupplier get, Consumer<Boolean> set) {
        addRenderableWidget(Button.builder(toggleText(label, get.getAsBoolean()),
                        button -> {
                            // Flips whatever the config holds at click time rather than a value
                            // cached in the button, so the button stays correct if the field
                            // changed elsewhere.
                            set.accept(!get.getAsBoolean());
                            // The label is read back through get after the setter runs, so it
                            // shows what the config actually stores.
                            button.setMessage(toggleText(label, get.getAsBoolean()));
                        })
                .bounds(slotX(slot), slotY(slot), 150, pitch - 3).build());
        return slot + 1;
    }

    /**
     * The options array fixes the cycle length. For example, with four corners and a stored 3, a
     * click writes (3 + 1) % 4 = 0.
     */
    private int cycle(int slot, String label, String[] options, IntSupplier get, IntConsumer set) {
        addRenderableWidget(Button.builder(cycleText(label, options, get.getAsInt()),
                        button -> {
                            // A stored index outside the range still wraps to a valid one, because
                            // 7 or -1 in a four-entry cycle becomes 0 on the next click.
                            set.accept((get.getAsInt() + 1) % options.length);
                            button.setMessage(cycleText(label, options, get.getAsInt()));
                        })
                .bounds(slotX(slot), slotY(slot), 150, pitch - 3).build());
        return slot + 1;
    }

    /**
     * Clamps the index before the array lookup, so an out-of-range stored value shows the nearest
     * end: 7 displays the last option and -1 displays the first.
     */
    private static Component cycleText(String label, String[] options, int index) {
        return Component.literal(label + ": "
                + options[Math.max(0, Math.min(options.length - 1, index))]);
    }

    /**
     * The label and state are joined as "label: ON" or "label: OFF".
     */
    private static Component toggleText(String label, boolean enabled) {
        return Component.literal(label + ": " + (enabled ? "ON" : "OFF"));
    }

    /** A slider edits the value live and writes it through {@code set} on every change. */
    private int slider(int slot, String label, double min, double max, boolean whole,
                       DoubleSupplier get, DoubleConsumer set) {
        // The stored value is clamped into [min, max] and mapped to the 0 to 1 knob position. Wave
        // Intensity 1.5 on 0 to 3 starts at 0.5, and a stored 4.0 would start at 1.0. Nothing is
        // written to the config until the knob moves.
        double startFraction = (Math.max(min, Math.min(max, get.getAsDouble())) - min) / (max - min);
        addRenderableWidget(new AbstractSliderButton(slotX(slot), slotY(slot), 150, pitch - 3,
                Component.literal(""), startFraction) {
            {
                // The constructor received an empty label, so this sets the real text from the
                // starting position as soon as the slider exists.
                updateMessage();
            }

            // Maps the knob position back into the range and rounds: to an integer when whole is
            // set, otherwise to two decimals. A third of the way along 0 to 3 gives 0.9999…, which
            // rounds to 1.0; halfway along 16 to 128 with whole set gives 72.
            private double current() {
                double value = min + (max - min) * this.value;
                return whole ? Math.round(value) : Math.round(value * 100.0) / 100.0;
            }

            // Uses the same rounded value that applyValue writes, so the text never disagrees with
            // the stored setting.
            @Override
            protected void updateMessage() {
                double value = current();
                // Whole values are cast to long so they print as 72 rather than 72.0.
                setMessage(Component.literal(label + ": "
                        + (whole ? String.valueOf((long) value) : String.valueOf(value))));
            }

            // The slider calls this hook when the knob moves, so every drag step passes the
            // rounded value to set.
            @Override
            protected void applyValue() {
                set.accept(current());
            }
        });
        return slot + 1;
    }

    /**
     * The title is drawn after super.render, which puts it above the widgets.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        // Drawn in amber at y = 20, only while WaveOverlayRenderer reports server control.
        if (WaveOverlayRenderer.isServerControlled()) {
            graphics.drawCenteredString(this.font,
                    Component.literal("This server sets the wave shape — your Ocean & Moon settings apply in your own worlds"),
                    this.width / 2, 20, 0xFFD24A);
        }
    }

    /**
     * Done routes through here too, so every way of leaving the screen that reaches onClose saves
     * the edits.
     */
    @Override
    public void onClose() {
        // Save runs before the screen switch, so the file holds the edited values by the time the
        // parent screen is shown.
        this.config.save();
        this.minecraft.setScreen(this.parent);
    }
}
