/*
 * Stand-in for Weather 2's WindManager (stubs/, not part of Sable Waves): one wind speed and bearing
 * held in plain static state that a run sets with -Dweather2.windSpeed / -Dweather2.windAngle.
 */
package weather2.weathersystem.wind;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WindManager {

    /** Wind speed and its bearing in degrees; a test may set these by reflection. */
    public static float windSpeed = Float.parseFloat(System.getProperty("weather2.windSpeed", "4"));
    public static float windAngle = Float.parseFloat(System.getProperty("weather2.windAngle", "30"));

    /** The wind speed at {@code pos}: the same everywhere. */
    public float getWindSpeed(BlockPos pos) {
        return windSpeed;
    }

    /** The wind's bearing in degrees at {@code pos}, wrapped into [0, 360). */
    public float getWindAngle(Vec3 pos) {
        float angle = windAngle % 360f;
        return angle < 0f ? angle + 360f : angle;
    }
}
