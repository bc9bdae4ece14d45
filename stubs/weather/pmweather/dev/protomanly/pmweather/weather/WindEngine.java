/*
 * Stand-in for ProtoManly's Weather's WindEngine (stubs/, not part of Sable Waves): a uniform wind
 * held in plain static state that a run sets with -Dpmweather.windX/Y/Z.
 */
package dev.protomanly.pmweather.weather;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WindEngine {

    /** The wind in blocks per second; a test may set these by reflection. */
    public static double windX = Double.parseDouble(System.getProperty("pmweather.windX", "6"));
    public static double windY = Double.parseDouble(System.getProperty("pmweather.windY", "0"));
    public static double windZ = Double.parseDouble(System.getProperty("pmweather.windZ", "2"));

    private WindEngine() {}

    /** The wind at {@code pos}: the same field everywhere, read when called. */
    public static Vec3 getWind(Vec3 pos, Level level) {
        return new Vec3(windX, windY, windZ);
    }
}
