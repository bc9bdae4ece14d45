/*
 * Turns a day time and rain and thunder levels into a light direction, colour, intensity and
 * ambient term for shading the sea, or resets them to fixed daylight. Callers read the public
 * fields after calling sampleAt or fixedDaylight, which overwrite them in place.
 */
package dev.ashok.sablewaves.ocean;

/** Sun/moon lighting derived from the day time and weather, for sea shading. */
public final class SkyLight {
    public double dirX = 0.35, dirY = 0.85, dirZ = 0.4; // toward sun, y up
    public double red = 1, green = 1, blue = 1;
    public double intensity = 1;
    public double directional = 1;
    public double night = 0;
    public double lowSun = 0;
    public double ambient = 0.55;

    private static final double[] DAY_HIGH = { 1.00, 0.98, 0.94 };
    private static final double[] SUNSET   = { 1.00, 0.60, 0.33 };
    private static final double[] MOONLIGHT= { 0.55, 0.65, 0.88 };

    public void sampleAt(long dayTime, double rainLevel, double thunderLevel) {
        // The double modulo keeps the phase in 0..23999 even for negative day times; for example,
        // -1000 gives 23000.
        double phase = (dayTime % 24000L + 24000L) % 24000L;
        // Time 0 puts the sun on the horizon (sunY 0) and time 6000 at its highest point (sunY 1).
        double angle = phase / 24000.0 * 2.0 * Math.PI;
        double sunY = Math.sin(angle);
        double sunX = Math.cos(angle);
        boolean day = sunY > 0;
        double ay = Math.abs(sunY); // at night the light comes from the opposite side
        dirX = day ? sunX : -sunX;
        dirY = ay;
        dirZ = 0;

        // night rises from 0 to 1 as sunY drops from 0.10 to -0.30, so twilight fades in rather
        // than switching.
        night = 1.0 - smoothstep(-0.30, 0.10, sunY);
        lowSun = 1.0 - smoothstep(0.06, 0.48, Math.max(0, sunY));
        directional = smoothstep(0.02, 0.24, ay);

        double baseR = mix(mix(DAY_HIGH[0], SUNSET[0], lowSun), MOONLIGHT[0], night);
        double baseG = mix(mix(DAY_HIGH[1], SUNSET[1], lowSun), MOONLIGHT[1], night);
        double baseB = mix(mix(DAY_HIGH[2], SUNSET[2], lowSun), MOONLIGHT[2], night);

        double rain = clamp01(rainLevel);
        double thunder = clamp01(thunderLevel);
        // Rain dims the direct light much more than thunder; full rain and full thunder leave 0.12
        // × 0.55 ≈ 0.066 of it.
        directional *= (1.0 - 0.88 * rain) * (1.0 - 0.45 * thunder);
        double veil = 0.72 * rain;
        baseR = mix(baseR, 0.66, veil);
        baseG = mix(baseG, 0.70, veil);
        baseB = mix(baseB, 0.76, veil);

        // Full night with no rain gives an intensity of 0.20 and an ambient of 0.30.
        intensity = mix(mix(1.0, 0.62, lowSun), 0.20, night)
            * (1.0 - 0.45 * rain - 0.30 * thunder);
        ambient = mix(0.58, 0.30, night) * (1.0 - 0.30 * rain - 0.28 * thunder);
        red = baseR;
        green = baseG;
        blue = baseB;
    }

    /** Fixed white daylight, independent of time and weather. */
    public void fixedDaylight() {
        dirX = 0.35;
        dirY = 0.85;
        dirZ = 0.4;
        red = 1;
        green = 1;
        blue = 1;
        intensity = 1;
        directional = 1;
        night = 0;
        lowSun = 0;
        ambient = 0.74;
    }

    /** Glint stretch factor, larger with a low sun during the day. */
    public double glintStretch() {
        // With a low daytime sun (lowSun 1, night 0), the stretch peaks at 4.2.
        return 1.0 + 3.2 * lowSun * (1.0 - night);
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * clamp01(t);
    }

    private static double clamp01(double value) {
        return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        double v = clamp01((x - edge0) / Math.max(1.0e-6, edge1 - edge0));
        return v * v * (3.0 - 2.0 * v);
    }
}
