package dev.ashok.sablewaves.ocean;

import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.compat.TfcLunar;

import net.minecraft.world.level.Level;

/**
 * Surface-wave field evaluated as a function of (x, z, t), together with the wind, storm and
 * tide state it was last updated with.
 */
public final class OceanConditions {

    /**
     * Also passed to every GerstnerWave as its gravity constant.
     */
    public static final double GRAVITY = 11.0;

    /** directionDeg, wavelengthM, relativeAmplitude, phase */
    private static final double[][] COMPONENTS = {
        { 15, 56, 0.28, 0.00 },
        {205, 38, 0.20, 1.37 },
        { 75, 27, 0.16, 2.91 },
        {140, 18, 0.12, 4.22 },
        {320, 12, 0.09, 5.60 },
        {250,  8, 0.06, 0.77 },
        { 40,  5.5, 0.05, 3.51 },
        {110,  3.5, 0.04, 5.02 },
    };

    /** Scale applied to the combined amplitude envelope. */
    private static final double DIRECTIONAL_COMPENSATION = 1.5;
    /** Steepness guard, max(k*amplitude). */
    private static final double MAX_STEEPNESS = 0.35;

    private final WavesConfig config;
    private final GerstnerWave[] waves;

    // Per-sample state (re-set by update()).
    private double tEval;
    private long lastGameTime = Long.MIN_VALUE;
    private double subTime;
    private double stormLevel, windSpeed, windAngle, tideOffset, rogueFactor;

    /** NaN = no external solver wind. */
    private double externalWindX = Double.NaN, externalWindZ = Double.NaN;
    private double externalStorm = Double.NaN;
    /** Sea-memory state. */
    private double seaWind = Double.NaN, lastMemoryTime = Double.NaN;
    /** Fetch factor 0..1. */
    private double fetchFactor = 1.0;

    public OceanConditions(WavesConfig config) {
        this.config = config;
        this.waves = new GerstnerWave[COMPONENTS.length];
        for (int i = 0; i < COMPONENTS.length; i++) {
            double[] c = COMPONENTS[i];
            this.waves[i] = new GerstnerWave(Math.toRadians(c[0]), c[1], c[2], c[3], GRAVITY);
        }
    }

    public WavesConfig config() {
        return config;
    }

    /**
     * Advance the model. The evaluation time keeps advancing between 20 Hz ticks by accumulating
     * real delta time (clamped), so the swell does not freeze between server ticks.
     */
    public void update(Level level, double deltaSeconds) {
        long gameTime = level.getGameTime();
        // A new tick resets the sub-tick accumulator. Repeated calls within a tick only add
        // deltaSeconds.
        if (gameTime != lastGameTime) {
            lastGameTime = gameTime;
            subTime = 0.0;
        } else {
            subTime += deltaSeconds;
        }
        // Do not interpolate beyond one tick.
        updateAt(level, gameTime * 0.05 + Math.min(subTime, 0.05));
    }

    /** Deterministic update: the time is the argument. */
    public void updateAt(Level level, double timeSeconds) {
        this.tEval = timeSeconds;

        // --- Vanilla local factors ---
        double storm = Math.max(0.55 * level.getRainLevel(1.0F), level.getThunderLevel(1.0F));
        double severity = clamp(config.stormSeverity, 0.0, 1.0);

        if (!Double.isNaN(externalWindX)) {
            // An external wind sets speed and direction; the local storm factor still contributes.
            double wind = Math.hypot(externalWindX, externalWindZ);
            windSpeed = Math.max(0.5, wind);
            // Below 0.6 the previous direction is kept, so a near-zero vector does not swing the
            // waves.
            if (wind > 0.6) windAngle = Math.atan2(externalWindZ, externalWindX);
            // Maps solver speed onto 0..1 storm. The divisor has a floor of 1 to avoid dividing by
            // a zero or small bonus.
            double fromSolver = clamp((windSpeed - config.calmWindSpeed) / Math.max(1.0, config.stormWindBonus), 0.0, 1.0);
            storm = Math.max(storm, fromSolver);
            if (!Double.isNaN(externalStorm)) storm = Math.max(storm, externalStorm);
        } else if (!Double.isNaN(externalStorm)) {
            storm = Math.max(storm, externalStorm);
            // Slowly drifting direction and a sine-based gust on top of the storm-driven speed.
            windAngle = 1.1 * Math.sin(timeSeconds * 0.00021) + 2.4 * Math.sin(timeSeconds * 0.000047 + 1.3);
            double gust = (0.8 + 1.6 * storm) * (Math.sin(timeSeconds * 0.11) * 0.6 + Math.sin(timeSeconds * 0.031 + 2.1) * 0.4);
            windSpeed = Math.max(0.5,
                config.calmWindSpeed + (config.stormWindBonus * storm * severity) + gust);
        } else {
            windAngle = 1.1 * Math.sin(timeSeconds * 0.00021) + 2.4 * Math.sin(timeSeconds * 0.000047 + 1.3);
            double gust = (0.8 + 1.6 * storm) * (Math.sin(timeSeconds * 0.11) * 0.6 + Math.sin(timeSeconds * 0.031 + 2.1) * 0.4);
            windSpeed = Math.max(0.5,
                config.calmWindSpeed + (config.stormWindBonus * storm * severity) + gust);
        }
        this.stormLevel = storm;

        // --- Tide ---
        long dayTime = level.getDayTime();
        double springNeap = springNeapFactor(dayTime);
        double tideAngle = tideAngle(dayTime, config);
        double perigee = 1.0;
        if (config.tidesEnabled) {
            // The lunar phase scales wave amplitude, weighted by the configured moon influence.
            perigee = 0.8 + 0.3 * springNeap + 0.1 * Math.cos(tideAngle);
            perigee = 1.0 + (perigee - 1.0) * Math.max(0.0, config.moonSeaInfluence);
        }
        this.tideOffset = computeTide(dayTime, config, storm);

        // --- Rogue seas: deterministic events from quantised elapsed time. ---
        this.rogueFactor = 0;
        if (config.rogueSeasEnabled && config.rogueSeaChance > 0) {
            double dur = Math.max(30.0, config.rogueSeaDurationMinutes * 60.0);
            long slot = (long) Math.floor(timeSeconds / dur);
            if (hashToUnit(slot) < config.rogueSeaChance) {
                double ramp = 15.0;
                double tIn = timeSeconds - slot * dur;
                // Linear 15 s ramp in at the start of the slot and out at its end. With the 30 s
                // minimum, tIn = 7.5 gives 0.5.
                double edge = Math.min(tIn / ramp, (dur - tIn) / ramp);
                rogueFactor = clamp(edge, 0.0, 1.0);
            }
        }
        double rogueBoost = 1.0 + (Math.max(1.0, config.rogueSeaIntensity) - 1.0) * rogueFactor;

        // --- Freak waves: short crest events in the middle of randomly chosen intervals. ---
        double freak = 0.0;
        if (config.freakWavesEnabled && config.freakWaveChance > 0) {
            // The 6 s floor keeps the 4.4 s bell window (peak ± 2.2 s) inside one interval.
            double iv = Math.max(6.0, config.freakWaveIntervalSeconds);
            long slot = (long) Math.floor(timeSeconds / iv);
            // The slot is salted, so freak slots do not reuse the rogue draw for the same index.
            if (hashToUnit(slot * 31L + 1000003L) < config.freakWaveChance) {
                double tIn = timeSeconds - slot * iv;
                double peak = iv * 0.5, width = 2.2;
                double d = Math.abs(tIn - peak);
                if (d < width) {
                    // cos² bell: 1 at the peak, 0 at ±2.2 s.
                    double bell = Math.cos(d / width * Math.PI * 0.5);
                    freak = bell * bell;
                }
            }
        }
        double freakBoost = 1.0 + (Math.max(1.0, config.freakWaveIntensity) - 1.0) * freak;

        // --- Sea memory: smoothed wind for growth, with separate build and decay times. ---
        double growthWind = windSpeed;
        if (config.seaMemoryEnabled) {
            if (Double.isNaN(seaWind) || Double.isNaN(lastMemoryTime)) {
                seaWind = windSpeed;
            } else {
                // dt is held to 0..30 s, so a backward time step does not move seaWind, and a long
                // pause moves it at most one 30 s step.
                double dt = clamp(timeSeconds - lastMemoryTime, 0, 30);
                // The time constant has a 3 s floor. Example: tc 60 s and dt 0.05 s move seaWind
                // by about 0.08% of the gap.
                double tc = 60.0 * Math.max(0.05, windSpeed > seaWind ? config.seaBuildMinutes : config.seaDecayMinutes);
                seaWind += (windSpeed - seaWind) * (1.0 - Math.exp(-dt / tc));
            }
            lastMemoryTime = timeSeconds;
            growthWind = seaWind;
        }
        double fetch = config.fetchEnabled ? fetchFactor : 1.0;

        // Wind-driven growth (scaled by fetch) on top of the base swell, capped by the configured maximum.
        double envelope = (config.baseSwell + 0.021 * growthWind * growthWind * fetch)
            * config.waveIntensity * perigee;
        // Growth is capped at 2 * maxWaveAmplitude before halving, so the pre-boost envelope is at
        // most 1.5 * maxWaveAmplitude. The rogue and freak boosts apply after the cap and can
        // exceed it.
        envelope = Math.min(envelope, config.maxWaveAmplitude * 2.0)
            * 0.5 * DIRECTIONAL_COMPENSATION * rogueBoost * freakBoost;

        // Rogue seas raise the reported wind speed after the envelope has been computed.
        windSpeed *= 1.0 + 0.5 * rogueFactor;

        double wx = Math.cos(windAngle), wz = Math.sin(windAngle);
        for (GerstnerWave w : waves) {
            // Components facing away from the wind keep 30% of their share.
            double align = 0.3 + 0.7 * Math.max(0.0, w.dirX * wx + w.dirZ * wz);
            double amp = w.relAmplitude * align * envelope;
            // Limits each component's k*amplitude to 0.35.
            w.amplitude = Math.min(amp, MAX_STEEPNESS / w.k);
        }
    }

    /** Position-independent tide heave (tidal cosine + flat storm surge). */
    static double computeTide(long dayTime, WavesConfig config, double storm) {
        double t = 0.0;
        if (config.tidesEnabled) {
            double springNeap = springNeapFactor(dayTime);
            t = config.springTideAmplitude
                * (config.neapFraction + (1.0 - config.neapFraction) * springNeap)
                * Math.cos(tideAngle(dayTime, config));
        }
        // Surge is added even with tides disabled.
        return t + config.stormSurge * storm;
    }

    /** Tide phase angle from the day time, cycles per day and a phase offset in hours. */
    static double tideAngle(long dayTime, WavesConfig config) {
        // dayTime / 24000 is days. Example: 2 cycles per day at dayTime 6000 gives an angle of π.
        return 2.0 * Math.PI * Math.max(0.1, config.tideCyclesPerDay)
            * (dayTime / 24000.0 + config.tidePhaseHours / 24.0);
    }

    /** TFC's lunar spring strength when available; otherwise an eight-day cosine cycle. */
    static double springNeapFactor(long dayTime) {
        double tfcFactor = TfcLunar.springStrength();
        if (!Double.isNaN(tfcFactor)) return tfcFactor;
        double phase = dayTime / 24000.0;
        // Range 0..1. cos(x·π/2) repeats every 4 days, so the mod-8 phase holds two cycles: day 0
        // gives 1 and day 2 gives 0.
        return 0.5 * (1.0 + Math.cos(phase % 8.0 * Math.PI / 2.0));
    }

    /** Signed vertical displacement of the water surface at a horizontal position. */
    public double waveElevation(double x, double z) {
        double e = 0;
        for (GerstnerWave w : waves) e += w.elevationAt(x, z, tEval);
        return e;
    }

    /** Writes the orbital velocity into out[0..1]. */
    public void orbitalVelocity(double x, double z, double[] out) {
        // out needs length ≥ 2. It is overwritten, not accumulated into.
        out[0] = 0; out[1] = 0;
        for (GerstnerWave w : waves) w.addOrbitalVelocity(x, z, tEval, out);
    }

    /**
     * Returns the live array. Amplitudes change on each update.
     */
    public GerstnerWave[] components() {
        return waves;
    }

    /** Sum of component amplitudes. */
    public double totalAmplitude() {
        double sum = 0;
        for (GerstnerWave w : waves) sum += w.amplitude;
        return sum;
    }

    public double time() {
        return tEval;
    }

    /** Tide heave for the current update. */
    public double tideOffset() {
        return tideOffset;
    }

    /** Wind speed of the current update, including the rogue-sea boost. */
    public double windSpeed() {
        return windSpeed;
    }

    public double windX() {
        return Math.cos(windAngle) * windSpeed;
    }

    public double windZ() {
        return Math.sin(windAngle) * windSpeed;
    }

    /** Storm intensity folded into this update. */
    public double stormFactor() {
        return stormLevel;
    }

    /** Rogue-sea intensity, 0..1. */
    public double rogueFactor() {
        return rogueFactor;
    }

    /**
     * Supplies an external wind vector. While supplied it controls wind speed and direction;
     * storms can be added via {@link #supplyExternalStorm}.
     */
    public void supplyExternalWind(double windX, double windZ) {
        this.externalWindX = windX;
        this.externalWindZ = windZ;
    }

    public void clearExternalWind() {
        this.externalWindX = Double.NaN;
        this.externalWindZ = Double.NaN;
    }

    public void supplyExternalStorm(double externalStorm) {
        this.externalStorm = externalStorm;
    }

    /** Fetch factor, clamped to 0..1. */
    public void supplyFetch(double value) {
        fetchFactor = Math.max(0.0, Math.min(1.0, value));
    }

    public double fetchFactor() {
        return fetchFactor;
    }

    /** Depth shoaling factor from depth and wavelength, clamped to 0.05..2.2. */
    public static double shoalFactor(double depthMeters, double wavelengthMeters) {
        double d = Math.max(0.4, depthMeters);
        // Equals 1 at 6 m depth. At the 0.4 m floor it is 15^0.25 ≈ 1.97.
        double amplitude = Math.pow(6.0 / d, 0.25);
        // Depth-limited cap relative to the wavelength.
        double celerity = 0.78 * d / Math.max(0.05, wavelengthMeters);
        return Math.max(0.05, Math.min(2.2, Math.min(amplitude, celerity)));
    }

    public void clearExternalStorm() {
        this.externalStorm = Double.NaN;
    }

    /** SplitMix-style deterministic hash of a long to [0,1). */
    private static double hashToUnit(long input) {
        long z = input * 0x9e3779b97f4a7c15L;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z = z ^ (z >>> 31);
        // The top 53 bits scaled by 2^-53 give a value in [0,1).
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
