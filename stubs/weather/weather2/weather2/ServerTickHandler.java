/*
 * Stand-in for Weather 2's ServerTickHandler (stubs/, not part of Sable Waves): one weather manager
 * per server level, made on first use.
 */
package weather2;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;
import weather2.weathersystem.WeatherManager;

public final class ServerTickHandler {

    private static final Map<Level, WeatherManager> MANAGERS = new HashMap<>();

    private ServerTickHandler() {}

    public static synchronized WeatherManager getWeatherManagerFor(Level level) {
        return MANAGERS.computeIfAbsent(level, l -> new WeatherManager());
    }
}
