/*
 * Copies the sea-shaping fields out of a WavesConfig into a plain object, turns that object into
 * JSON with Gson and back, and writes the values into another config. from and applyTo list the
 * same fields in the same order. A field declared here but left out of from is always sent as
 * false or 0.0. A field left out of applyTo never reaches the receiving config. Because every
 * field is a primitive, a shape shares no state with the config it was captured from or applied
 * to.
 */
package dev.ashok.sablewaves.net;

import com.google.gson.Gson;

import dev.ashok.sablewaves.WavesConfig;

/**
 * The sea-shaping subset of {@link WavesConfig}: the fields the server imposes on the client.
 * One list drives both the capture and the apply.
 */
public final class SeaShape {
    /**
     * The static modifier keeps Gson from serializing this field, so the JSON holds only the sea
     * fields below. A single Gson instance can be shared across threads.
     */
    private static final Gson GSON = new Gson();

    // Master
    public boolean wavesEnabled;
    public boolean wavesOnlyInOceans;

    // Base sea
    public double waveIntensity;
    public double baseSwell;
    public double maxWaveAmplitude;
    public double stormSeverity;

    // Sea memory
    public boolean seaMemoryEnabled;
    /**
     * Several fields share one declaration per group. Each one still needs its own line in both
     * from and applyTo.
     */
    public double seaBuildMinutes, seaDecayMinutes;
    public boolean fetchEnabled;
    public double maxFetchBlocks, minFetchFactor;
    public boolean shoalingBreakers;
    public double calmWindSpeed, stormWindBonus;

    // Tides
    public boolean tidesEnabled;
    public double springTideAmplitude, neapFraction, stormSurge;
    public double tideCyclesPerDay, tidePhaseHours, moonSeaInfluence;

    // Weather drivers
    public boolean pmweatherIntegration;
    public double pmweatherWindScale, pmweatherWindCap;
    public boolean weather2Integration;
    public double weather2WindScale, weather2WindCap, weather2StormInfluence;

    // Rogue seas
    public boolean rogueSeasEnabled;
    public double rogueSeaChance, rogueSeaDurationMinutes, rogueSeaIntensity;

    // Freak waves
    public boolean freakWavesEnabled;
    public double freakWaveChance, freakWaveIntervalSeconds, freakWaveIntensity;

    // Ocean currents
    public boolean currentsEnabled;
    public double currentStrength, currentMaxSpeed, currentDragCoefficient;
    public boolean ekmanCurrentEnabled;
    public double ekmanSurfaceFraction, ekmanDeflectionDegrees, ekmanDepth;
    public boolean currentsReverse, currentsReverseWithDepth;
    public boolean tidalCurrentEnabled;
    public double tidalCurrentSpeed, tidalFloodDegrees, tidalChannelBoost;
    public boolean longshoreCurrentEnabled;
    public double longshoreSpeed, surfZoneWidth, ripCurrentSpeed, ripSpacing;
    public boolean gyreCurrentEnabled;
    public double gyreSpeed, gyreScale, gyreDepth;

    /**
     * Takes a snapshot of c's current values; later edits to c do not show up in the returned
     * shape. A null c throws at the first field read.
     */
    public static SeaShape from(WavesConfig c) {
        SeaShape s = new SeaShape();
        s.wavesEnabled = c.wavesEnabled;
        s.wavesOnlyInOceans = c.wavesOnlyInOceans;
        s.waveIntensity = c.waveIntensity;
        s.baseSwell = c.baseSwell;
        s.maxWaveAmplitude = c.maxWaveAmplitude;
        s.stormSeverity = c.stormSeverity;
        s.seaMemoryEnabled = c.seaMemoryEnabled;
        s.seaBuildMinutes = c.seaBuildMinutes;
        s.seaDecayMinutes = c.seaDecayMinutes;
        s.fetchEnabled = c.fetchEnabled;
        s.maxFetchBlocks = c.maxFetchBlocks;
        s.minFetchFactor = c.minFetchFactor;
        s.shoalingBreakers = c.shoalingBreakers;
        s.calmWindSpeed = c.calmWindSpeed;
        s.stormWindBonus = c.stormWindBonus;
        s.tidesEnabled = c.tidesEnabled;
        s.springTideAmplitude = c.springTideAmplitude;
        s.neapFraction = c.neapFraction;
        s.stormSurge = c.stormSurge;
        s.tideCyclesPerDay = c.tideCyclesPerDay;
        s.tidePhaseHours = c.tidePhaseHours;
        s.moonSeaInfluence = c.moonSeaInfluence;
        // Settings for the two external weather drivers are copied as plain values with no check
        // on whether either integration is present.
        s.pmweatherIntegration = c.pmweatherIntegration;
        s.pmweatherWindScale = c.pmweatherWindScale;
        s.pmweatherWindCap = c.pmweatherWindCap;
        s.weather2Integration = c.weather2Integration;
        s.weather2WindScale = c.weather2WindScale;
        s.weather2WindCap = c.weather2WindCap;
        s.weather2StormInfluence = c.weather2StormInfluence;
        s.rogueSeasEnabled = c.rogueSeasEnabled;
        s.rogueSeaChance = c.rogueSeaChance;
        s.rogueSeaDurationMinutes = c.rogueSeaDurationMinutes;
        s.rogueSeaIntensity = c.rogueSeaIntensity;
        s.freakWavesEnabled = c.freakWavesEnabled;
        s.freakWaveChance = c.freakWaveChance;
        s.freakWaveIntervalSeconds = c.freakWaveIntervalSeconds;
        s.freakWaveIntensity = c.freakWaveIntensity;
        s.currentsEnabled = c.currentsEnabled;
        s.currentStrength = c.currentStrength;
        s.currentMaxSpeed = c.currentMaxSpeed;
        s.currentDragCoefficient = c.currentDragCoefficient;
        s.ekmanCurrentEnabled = c.ekmanCurrentEnabled;
        s.ekmanSurfaceFraction = c.ekmanSurfaceFraction;
        s.ekmanDeflectionDegrees = c.ekmanDeflectionDegrees;
        s.ekmanDepth = c.ekmanDepth;
        s.currentsReverse = c.currentsReverse;
        s.currentsReverseWithDepth = c.currentsReverseWithDepth;
        s.tidalCurrentEnabled = c.tidalCurrentEnabled;
        s.tidalCurrentSpeed = c.tidalCurrentSpeed;
        s.tidalFloodDegrees = c.tidalFloodDegrees;
        s.tidalChannelBoost = c.tidalChannelBoost;
        s.longshoreCurrentEnabled = c.longshoreCurrentEnabled;
        s.longshoreSpeed = c.longshoreSpeed;
        s.surfZoneWidth = c.surfZoneWidth;
        s.ripCurrentSpeed = c.ripCurrentSpeed;
        s.ripSpacing = c.ripSpacing;
        s.gyreCurrentEnabled = c.gyreCurrentEnabled;
        s.gyreSpeed = c.gyreSpeed;
        s.gyreScale = c.gyreScale;
        s.gyreDepth = c.gyreDepth;
        // The returned shape is independent of c, so it can be serialized while the config keeps
        // changing.
        return s;
    }

    /** Writes this shape's sea fields into {@code c}. */
    public void applyTo(WavesConfig c) {
        // Overwrites every listed field in c, including ones that were absent from the received
        // JSON. Gson leaves those at the Java defaults, so a shape missing a field turns that
        // setting off or to zero in c.
        c.wavesEnabled = wavesEnabled;
        c.wavesOnlyInOceans = wavesOnlyInOceans;
        c.waveIntensity = waveIntensity;
        c.baseSwell = baseSwell;
        c.maxWaveAmplitude = maxWaveAmplitude;
        c.stormSeverity = stormSeverity;
        c.seaMemoryEnabled = seaMemoryEnabled;
        c.seaBuildMinutes = seaBuildMinutes;
        c.seaDecayMinutes = seaDecayMinutes;
        c.fetchEnabled = fetchEnabled;
        c.maxFetchBlocks = maxFetchBlocks;
        c.minFetchFactor = minFetchFactor;
        c.shoalingBreakers = shoalingBreakers;
        c.calmWindSpeed = calmWindSpeed;
        c.stormWindBonus = stormWindBonus;
        c.tidesEnabled = tidesEnabled;
        c.springTideAmplitude = springTideAmplitude;
        c.neapFraction = neapFraction;
        c.stormSurge = stormSurge;
        c.tideCyclesPerDay = tideCyclesPerDay;
        c.tidePhaseHours = tidePhaseHours;
        c.moonSeaInfluence = moonSeaInfluence;
        c.pmweatherIntegration = pmweatherIntegration;
        c.pmweatherWindScale = pmweatherWindScale;
        c.pmweatherWindCap = pmweatherWindCap;
        c.weather2Integration = weather2Integration;
        c.weather2WindScale = weather2WindScale;
        c.weather2WindCap = weather2WindCap;
        c.weather2StormInfluence = weather2StormInfluence;
        c.rogueSeasEnabled = rogueSeasEnabled;
        c.rogueSeaChance = rogueSeaChance;
        c.rogueSeaDurationMinutes = rogueSeaDurationMinutes;
        c.rogueSeaIntensity = rogueSeaIntensity;
        c.freakWavesEnabled = freakWavesEnabled;
        c.freakWaveChance = freakWaveChance;
        c.freakWaveIntervalSeconds = freakWaveIntervalSeconds;
        c.freakWaveIntensity = freakWaveIntensity;
        c.currentsEnabled = currentsEnabled;
        c.currentStrength = currentStrength;
        c.currentMaxSpeed = currentMaxSpeed;
        c.currentDragCoefficient = currentDragCoefficient;
        c.ekmanCurrentEnabled = ekmanCurrentEnabled;
        c.ekmanSurfaceFraction = ekmanSurfaceFraction;
        c.ekmanDeflectionDegrees = ekmanDeflectionDegrees;
        c.ekmanDepth = ekmanDepth;
        c.currentsReverse = currentsReverse;
        c.currentsReverseWithDepth = currentsReverseWithDepth;
        c.tidalCurrentEnabled = tidalCurrentEnabled;
        c.tidalCurrentSpeed = tidalCurrentSpeed;
        c.tidalFloodDegrees = tidalFloodDegrees;
        c.tidalChannelBoost = tidalChannelBoost;
        c.longshoreCurrentEnabled = longshoreCurrentEnabled;
        c.longshoreSpeed = longshoreSpeed;
        c.surfZoneWidth = surfZoneWidth;
        c.ripCurrentSpeed = ripCurrentSpeed;
        c.ripSpacing = ripSpacing;
        c.gyreCurrentEnabled = gyreCurrentEnabled;
        c.gyreSpeed = gyreSpeed;
        c.gyreScale = gyreScale;
        c.gyreDepth = gyreDepth;
    }

    /**
     * Field names become the JSON keys. Renaming a field here therefore breaks parsing against a
     * peer that still uses the old name; that field silently falls back to its default on the
     * other side.
     */
    public String toJson() {
        return GSON.toJson(this);
    }

    /** Parses a received shape, or null on a malformed packet. */
    public static SeaShape fromJson(String json) {
        try {
            // Gson returns null for empty input without throwing, so callers receive null for both
            // an empty and a malformed string; only the malformed case is logged.
            return GSON.fromJson(json, SeaShape.class);
        } catch (Throwable t) {
            System.err.println("[sablewaves] Bad sea-shape packet, ignoring: " + t);
            // SeaSync treats null as "keep the previous shape", so a bad packet never clears the
            // settings already applied.
            return null;
        }
    }
}
