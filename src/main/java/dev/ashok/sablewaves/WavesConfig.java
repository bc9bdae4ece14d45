package dev.ashok.sablewaves;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Tunable knobs. Lives in config/sablewaves.json.
 */
public final class WavesConfig {
    /**
     * Gson writes only instance fields, so the static revision, file path and this Gson never
     * reach the file; pretty printing keeps one field per line for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set by loadOrCreate. Until then it is null and save() only bumps the revision.
     */
    private static Path configFile;
    /**
     * Volatile because revision() reads it without the lock that save() holds when bumping it.
     */
    private static volatile int revision;

    /**
     * Bumped whenever defaults change; loadOrCreate() applies one-time
     * migrations to files written with an older settings version.
     */
    private static final int CURRENT_SETTINGS_VERSION = 4;

    /**
     * No initialiser, so a brand-new config and a file without this key both read as 0 and pass
     * through every migration in loadOrCreate.
     */
    public int settingsVersion;

    // Ocean waves.
    public boolean wavesEnabled = true;
    public boolean boatsRideWaves = true;
    /** Global multiplier on how hard moving water shoves a boat. */
    public double boatWaveResponse = 1.0;
    /** Opposes sideways slip of a boat (keel effect). */
    public double boatDrag = 0.35;

    /** Only step the sea for oceans/beaches; rivers and lakes stay calm. */
    public boolean wavesOnlyInOceans = true;
    public double waveIntensity = 1.0;
    public double baseSwell = 0.45;
    public double maxWaveAmplitude = 2.0;
    public double stormSeverity = 0.65;
    /** How strongly big ships self-right against wave roll. */
    public double rollStabilization = 0.8;

    // Waves acting on the ship.
    public double waveDragMultiplier = 0.3;
    public double waveDampingMultiplier = 0.6;
    public double heaveMultiplier = 1.2;

    // Sea memory: the sea builds toward and settles from the full storm state
    // over a few minutes, and open-water fetch scales how much it can build.
    /** Build/decay the swell toward the full-storm state over a few minutes. */
    public boolean seaMemoryEnabled = true;
    /** Minutes of sustained storm to fully build the storm swell. */
    public double seaBuildMinutes = 1.5;
    /** Minutes to settle from full storm back to calm. */
    public double seaDecayMinutes = 5.0;
    /** Scale the sea state by open-water fetch around the ship. */
    public boolean fetchEnabled = true;
    /** Horizon (blocks) the fetch search probes around the ship. */
    public double maxFetchBlocks = 320.0;
    /** Fetch factor for a fully landlocked inlet (0..1). */
    public double minFetchFactor = 0.25;
    /** Soften the sea as it shallows toward a beach. */
    public boolean shoalingBreakers = true;

    // Wind. m/s.
    public double calmWindSpeed = 4.5;
    /** Wind added at full storm severity. */
    public double stormWindBonus = 12.5;
    /** Wind force scale. */
    public double windForceCoefficient = 0.03;
    /** Push airborne ships too. */
    public boolean windAffectsAirborne = false;
    /** How hard wind hits an airborne ship, as a fraction of the normal force. */
    public double airborneWindMultiplier = 0.15;

    // Tides.

    /** Water-level cycle between spring and neap tides. */
    public boolean tidesEnabled = true;
    /** Tidal range at spring tides as a fraction of full storm intensity. */
    public double springTideAmplitude = 0.4;
    /** Neap tides as a fraction of spring amplitude. */
    public double neapFraction = 0.35;
    /** Wind agitation added to the sea state as tidal range grows (0 = tide only moves level). */
    public double stormSurge = 0.35;
    /** Tide cycles per Minecraft day. */
    public double tideCyclesPerDay = 2.0;
    /** Time offset in hours to shift the tidal cycle. */
    public double tidePhaseHours = 0.0;
    /** How strongly the lunar phase swings the tidal range. */
    public double moonSeaInfluence = 1.0;

    // Sails: wind pushes ships through their sails.
    /** Enable sail propulsion. */
    public boolean sailsEnabled = true;
    /** Sail force scale. */
    public double sailForceCoefficient = 0.5;
    /** Sail acceleration cap as a multiple of gravity. */
    public double maxSailAccelerationG = 0.6;
    /** Downwind speed (m/s) at which the sail's pull has faded to zero. */
    public double maxSailSpeed = 7.0;
    /** false = fixed wind on every sail block regardless of facing. */
    public boolean sailDirectional = true;
    /** Drive efficiency of loose canvas. */
    public double sailLooseCanvasEfficiency = 0.35;
    /** Hull pushes back against sideways (crabbing) motion, in g. */
    public double hullLateralResistance = 0.6;
    /** Log sailing debug output. */
    public boolean sailDebugLogging = false;

    // PMWeather integration.
    public boolean pmweatherIntegration = true;
    /** Scale on PMWeather's wind intensity into m/s of wind. 0 disables the boost. */
    public double pmweatherWindScale = 0.45;
    /** Hard ceiling on the total wind (m/s). */
    public double pmweatherWindCap = 40.0;
    /** Feed PMWeather's wind into the ship's hull wind. */
    public boolean pmweatherHandlesHullWind = true;

    // Weather2 integration.
    public boolean weather2Integration = true;
    /** Scale on Weather2's wind speed into m/s of wind. */
    public double weather2WindScale = 20.0;
    public double weather2WindCap = 40.0;
    /** Scale on Weather2's storm severity into the sea-state storm level. */
    public double weather2StormInfluence = 1.0;

    // SimpleClouds integration: cloud cover feeds the sea storm level.
    public boolean simpleCloudsIntegration = true;
    /** Wind-equivalent added per unit of averaged cloud cover (0..1). */
    public double simpleCloudsWindScale = 14.0;
    public double simpleCloudsWindCap = 40.0;
    public double simpleCloudsStormInfluence = 1.0;

    // Currents.

    /** Push floating ships with the current field. */
    public boolean currentsEnabled = true;
    /** Global multiplier on the current push (0 disables). */
    public double currentStrength = 1.0;
    /** Current speed (m/s) at full open ocean. */
    public double currentMaxSpeed = 2.2;
    /** Current drag coefficient. */
    public double currentDragCoefficient = 0.45;
    /** Surface Ekman drift: the surface current turns relative to the wind. */
    public boolean ekmanCurrentEnabled = true;
    /** Ekman surface speed as a fraction of the wind speed. */
    public double ekmanSurfaceFraction = 0.03;
    /** Ekman spiral: the turn grows toward this max angle with depth. */
    public double ekmanDeflectionDegrees = 45.0;
    /** Depth (blocks) over which the Ekman turn reaches its maximum. */
    public double ekmanDepth = 18.0;
    /** Undertow: flow under a hull runs opposite the surface stream. */
    public boolean currentsReverse = true;
    /** Reverse the current with depth. */
    public boolean currentsReverseWithDepth = true;
    /** Tidal streams along open coastline. */
    public boolean tidalCurrentEnabled = true;
    /** Peak tidal-stream current (m/s); opposite way on each tide. */
    public double tidalCurrentSpeed = 0.9;
    /** Angle (deg) the flood runs away from the ebb. */
    public double tidalFloodDegrees = 90.0;
    /** Extra speed in channels between islands/headlands (0 = plain tide). */
    public double tidalChannelBoost = 2.5;
    /** Longshore drift parallel to the coast in the surf zone. */
    public boolean longshoreCurrentEnabled = true;
    /** Peak longshore current (m/s). */
    public double longshoreSpeed = 0.8;
    /** Surf-zone width (blocks). */
    public double surfZoneWidth = 14.0;
    /** Rip-current speed (m/s). */
    public double ripCurrentSpeed = 1.6;
    /** Rough distance (blocks) between rip heads. */
    public double ripSpacing = 90.0;
    /** Gyres / meanders: slow large-scale flow in open ocean. */
    public boolean gyreCurrentEnabled = true;
    /** Gyre current (m/s) in open ocean. */
    public double gyreSpeed = 0.55;
    /** Gyre cell size (blocks). */
    public double gyreScale = 2600.0;
    /** Depth (blocks) where the gyre flow has fully faded. */
    public double gyreDepth = 22.0;

    // Current Locator.

    public int locatorArrowColour = 0;
    public double locatorArrowOpacity = 1.0;
    public double locatorArrowScale = 1.0;
    public boolean locatorArrowMotion = true;
    public boolean locatorDebug = false;

    // Current streaks: small streamlets that drift with the current.
    public double currentStreakOpacity = 0.55;
    /**
     * Defaults to off; loadOrCreate also switches it off once for files below version 4, so
     * turning it back on after that sticks.
     */
    public boolean currentStreaks = false;
    public double currentStreakDensity = 1.0;

    // Locator HUD readout.
    public boolean currentHud = true;

    // Locator scan parameters
    /** Vertical band scanned for layers, in blocks above and below the player. */
    public double locatorRange = 40.0;
    public double locatorSurveyRadius = 26.0;
    public double locatorArrowSpacing = 6.0;

    /** A "layer" is a height band this thick (blocks). */
    public double locatorLayerSpacing = 5.0;

    /** Total arrows rendered per scan. */
    public int locatorMaxArrows = 900;
    /** Pin the HUD to the best depth while scanning. */
    public boolean locatorBestDepth = true;

    // Current Locator HUD banner.
    public boolean currentHudOnlyOnWater = true;

    /** Hold the Current Locator to show the banner at all. */
    public boolean currentHudNeedsLocator = true;

    /** 0 = top-left, 1 = top-right, 2 = bottom-left, 3 = bottom-right. */
    public int currentHudCorner = 0;

    // Where the banner sits, nudged from its corner's anchor in screen pixels
    // (X + right, Y + down).
    public int currentHudX = 0;
    /**
     * Added to the anchor of currentHudCorner in screen pixels; negative values move left or up.
     */
    public int currentHudY = 0;

    // Coastal shoaling: breaking waves in shallows.
    public boolean shoreBreakersEnabled = true;

    // Client wake particles.
    public boolean wakesEnabled = true;
    /** Throttle so a fleet can't flood the particle engine. */
    public int maxWakeParticlesPerTick = 160;
    /** Smallest hull cross-section (blocks^2) that casts a wake. */
    public double minWakeHullArea = 4.0;
    /** 0 disables white water; higher values thicken it. */
    public double wakeFoamStrength = 1.0;

    // Ambient ocean sounds.

    public boolean oceanSoundsEnabled = true;
    /** Volume of the ocean sounds. */
    public double soundVolume = 1.0;

    // Rogue seas

    /** Occasional spells of much rougher sea. */
    public boolean rogueSeasEnabled = true;
    public double rogueSeaChance = 0.0222;
    /** Minutes a rogue sea lasts when it strikes. */
    public double rogueSeaDurationMinutes = 2.0;
    /** Swell multiplier during a rogue sea. */
    public double rogueSeaIntensity = 2.3;

    // Freak waves

    public boolean freakWavesEnabled = true;

    /** Chance of a freak wave at each interval. */
    public double freakWaveChance = 0.06;

    /** Interval in seconds. */
    public double freakWaveIntervalSeconds = 15.0;

    /** Freak wave intensity. */
    public double freakWaveIntensity = 4.0;

    // Client wave overlay.
    public boolean waveOverlayEnabled = true;
    public double waveOverlayRange = 48.0;
    public double waveOverlayOpacity = 0.55;

    /** Whitecaps/spray on the crests that are breaking. */
    public boolean waveOverlayFoam = true;

    /** Foam lingering behind breaker crests. */
    public boolean foamMemoryEnabled = false;
    public double foamMemorySeconds = 1.5;

    // Whitecapping.

    /** The wind speed where capping starts (Beaufort ~5). */
    public double whitecapWindThreshold = 7.0;
    /** Crest height where capping starts. */
    public double whitecapCrestHeight = 0.8;

    /** The overlay's lighting follows the sun. */
    public boolean waveLightFollowsSun = true;

    /** Sun glitter on the water. */
    public boolean sunGlitter = true;

    /** Multiplier on glitter density. */
    public double sunGlitterStrength = 1.0;
    /** Mesh detail level. */
    public int waveOverlayDetail = 2;
    /** Beach flooding & swash foam (off by default). */
    public boolean waveOverlayBeachFoam = false;

    /** Render a continuous sheet of water. */
    public boolean waveOverlayFullSheet = true;
    /** Cull quads behind the camera. */
    public boolean waveOverlayCullBehind = false;
    /** Level-of-detail distance for the overlay mesh (blocks). */
    public double waveOverlayLodDistance = 22.0;
    /** Budget the overlay's share of each frame by measured render time. */
    public boolean waveOverlayAdaptiveQuality = true;
    /** Frame-time budget in ms for the overlay. */
    public double waveOverlayFrameBudgetMs = 5.0;
    /** Share of the frame budget adaptive quality allows for the overlay. */
    public double waveOverlayFrameShare = 0.35;

    /** Safety rail: max wave columns sampled per rebuild. */
    public int waveOverlayColumnBudget = 256;

    /** HUD line showing the overlay's measured cost and mesh size. */
    public boolean waveOverlayDebug = false;

    /** Spume particles on wave crests. */
    public boolean crestParticles = true;
    /** Scale on wave-overlay + wake particle counts. */
    public double particleDensity = 1.0;
    /** Particle render distance (blocks). */
    public double particleRange = 28.0;
    /** Cap on wave acceleration, in g. */
    public double maxAccelerationG = 0.4;
    /** Probe spacing along the hull (blocks). */
    public double sampleSpacing = 3.5;
    /** Cap on samples per horizontal axis so big hulls stay cheap. */
    public int maxSamplesPerAxis = 7;

    /** Bumps on every {@link #save()}. */
    public static int revision() {
        // Callers compare this with the value they last saw to notice a save; it starts at 0 and
        // counts saves since launch.
        return revision;
    }

    /** Persist current values (used by the in-game config screen). */
    public synchronized void save() {
        // Bumped before the file check, so a save is signalled even when there is no file to
        // write.
        revision++;
        if (configFile == null) return;
        // Overwrites the whole file with every current field; an IOException is logged and the
        // in-memory values stay as they are.
        try (BufferedWriter w = Files.newBufferedWriter(configFile)) {
            GSON.toJson(this, w);
        } catch (IOException e) {
            System.err.println("[sablewaves] Failed to save config: " + e);
        }
    }

    public static WavesConfig loadOrCreate(Path dir) {
        // Recorded before reading, so later save() calls write here even when the read below
        // fails.
        configFile = dir.resolve("sablewaves.json");
        WavesConfig fromFile = null;
        boolean unreadable = false;
        if (Files.exists(configFile)) {
            try (Reader r = Files.newBufferedReader(configFile)) {
                // Gson returns null for an empty file; malformed JSON throws and is caught below.
                // Either way the defaults are used, but a file that fails to parse is left as it is.
                fromFile = GSON.fromJson(r, WavesConfig.class);
            } catch (Exception e) {
                unreadable = true;
                System.err.println("[sablewaves] Failed to read config, using defaults: " + e);
            }
        }
        // fresh is only a source of default values for the migrations; it is never returned.
        WavesConfig cfg = fromFile != null ? fromFile : new WavesConfig();
        WavesConfig fresh = new WavesConfig();
        // One-time performance migration: reset the budgets to the current defaults.
        if (cfg.settingsVersion < 2) {
            cfg.waveOverlayFrameBudgetMs = fresh.waveOverlayFrameBudgetMs;
            cfg.waveOverlayColumnBudget = fresh.waveOverlayColumnBudget;
            // Printed for every file below version 2, a brand-new config included, even when the
            // values were already the defaults.
            System.out.println("[sablewaves] Updated performance settings to the new defaults"
                    + " (frame budget " + fresh.waveOverlayFrameBudgetMs
                    + " ms, column budget " + fresh.waveOverlayColumnBudget + ").");
        }
        // Beach Flooding & Swash became opt-in: switch it off once for older files.
        if (cfg.settingsVersion < 3 && cfg.waveOverlayBeachFoam) {
            cfg.waveOverlayBeachFoam = false;
            System.out.println("[sablewaves] Beach Flooding & Swash is now off by default."
                    + " Turn it back on in the config screen (Visuals) if you want it.");
        }
        // Current Streaks became opt-in the same way.
        if (cfg.settingsVersion < 4 && cfg.currentStreaks) {
            cfg.currentStreaks = false;
            System.out.println("[sablewaves] Current Streaks are now off by default."
                    + " Turn them back on in the config screen (Locator) if you want them.");
        }
        // Never lowers the version: a file already at, say, version 5 keeps 5 and skips every
        // migration.
        if (cfg.settingsVersion < CURRENT_SETTINGS_VERSION) {
            cfg.settingsVersion = CURRENT_SETTINGS_VERSION;
        }
        // A file that failed to parse is not rewritten: the user's settings in it stay for them to
        // mend, and only a save() writes over it.
        if (unreadable) {
            return cfg;
        }
        // Rewrite the file so it holds every current field.
        try {
            // The file is rewritten on every load that parsed it, not just after a migration:
            // missing fields gain their defaults and keys with no matching field are dropped.
            Files.createDirectories(dir);
            try (BufferedWriter w = Files.newBufferedWriter(configFile)) {
                // This write stores the bumped settingsVersion; if it fails, the file keeps its
                // old version and the migrations run again next launch.
                GSON.toJson(cfg, w);
            }
        } catch (IOException e) {
            System.err.println("[sablewaves] Failed to write config: " + e);
        }
        // Never null: a missing or unreadable file yields defaults.
        return cfg;
    }
}
