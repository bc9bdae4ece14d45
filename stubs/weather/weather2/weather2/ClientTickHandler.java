/*
 * Stand-in for Weather 2's ClientTickHandler (stubs/, not part of Sable Waves): the client's weather
 * manager.
 */
package weather2;

import weather2.weathersystem.WeatherManager;

public final class ClientTickHandler {

    public static WeatherManager weatherManager = new WeatherManager();

    private ClientTickHandler() {}
}
