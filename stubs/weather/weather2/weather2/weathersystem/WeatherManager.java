/*
 * Stand-in for Weather 2's WeatherManager (stubs/, not part of Sable Waves): owns the wind manager and
 * the storm cells of one side, starting with one cell set by -Dweather2.stormX/Y/Z and -Dweather2.stormStage.
 */
package weather2.weathersystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.wind.WindManager;

public class WeatherManager {

    /** The storm cells; a test may add, remove or change them by reflection. */
    public final List<StormObject> storms = new ArrayList<>();
    private final WindManager windManager = new WindManager();

    public WeatherManager() {
        storms.add(new StormObject(new Vec3(
                Double.parseDouble(System.getProperty("weather2.stormX", "96")),
                Double.parseDouble(System.getProperty("weather2.stormY", "200")),
                Double.parseDouble(System.getProperty("weather2.stormZ", "-64"))),
                Integer.parseInt(System.getProperty("weather2.stormStage", "2"))));
    }

    public WindManager getWindManager() {
        return windManager;
    }

    /**
     * The storm cell nearest to {@code pos} across the ground (x and z; a cell stands over its
     * column), if it lies within {@code maxDist}; otherwise null.
     */
    public StormObject getClosestStormAny(Vec3 pos, double maxDist) {
        StormObject closest = null;
        double best = maxDist;
        for (StormObject storm : storms) {
            double d = Math.hypot(storm.pos.x - pos.x, storm.pos.z - pos.z);
            if (d <= best) {
                best = d;
                closest = storm;
            }
        }
        return closest;
    }
}
