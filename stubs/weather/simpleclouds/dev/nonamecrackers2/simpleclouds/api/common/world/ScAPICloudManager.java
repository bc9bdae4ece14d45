/*
 * Stand-in for Simple Clouds' ScAPICloudManager (stubs/, not part of Sable Waves): rain, wind and
 * cloud speed held in plain static state that a run sets with -Dsimpleclouds.* properties.
 */
package dev.nonamecrackers2.simpleclouds.api.common.world;

import org.joml.Vector2f;

public class ScAPICloudManager {

    /** The weather state; a test may set these by reflection. */
    public static float rainLevel = Float.parseFloat(System.getProperty("simpleclouds.rainLevel", "0.3"));
    public static float windDirectionX = Float.parseFloat(System.getProperty("simpleclouds.windDirectionX", "1"));
    public static float windDirectionZ = Float.parseFloat(System.getProperty("simpleclouds.windDirectionZ", "0.5"));
    public static float cloudSpeed = Float.parseFloat(System.getProperty("simpleclouds.cloudSpeed", "2"));
    public static boolean useVanillaWeather = Boolean.parseBoolean(System.getProperty("simpleclouds.useVanillaWeather", "false"));

    /** The rain level at a point, the same everywhere, within [0, 1]. */
    public float getRainLevel(float x, float y, float z) {
        return Math.max(0f, Math.min(1f, rainLevel));
    }

    /** The wind's unit direction on the ground (x, z); zero when no direction is set. */
    public Vector2f calculateWindDirection() {
        Vector2f dir = new Vector2f(windDirectionX, windDirectionZ);
        return dir.lengthSquared() > 0f ? dir.normalize() : dir;
    }

    public float getCloudSpeed() {
        return cloudSpeed;
    }

    public boolean shouldUseVanillaWeather() {
        return useVanillaWeather;
    }
}
