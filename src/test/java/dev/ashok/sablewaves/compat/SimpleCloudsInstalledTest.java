/*
 * Runs with only the Simple Clouds classes present, setting ScAPICloudManager's public static
 * fields by reflection and restoring them in finally. It checks that cloud speed and rain level
 * become the ocean's wind and storm factor. It also checks that, when that mod defers to vanilla
 * weather, the ocean's values equal those of an OceanConditions driven by nothing external.
 */
package dev.ashok.sablewaves.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;
import standin.Game;

/** The weather integrations with Simple Clouds' stand-in alone on the classpath. */
class SimpleCloudsInstalledTest {
    private static final String CLOUDS = "dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager";

    /**
     * Both helpers look up the named public static field by class name on every call.
     */
    private static Object get(String field) throws Exception {
        return Class.forName(CLOUDS).getField(field).get(null);
    }

    private static void set(String field, Object value) throws Exception {
        Class.forName(CLOUDS).getField(field).set(null, value);
    }

    @Test
    void simpleCloudsWindAndRainDriveTheOcean() throws Exception {
        Game game = GameFixture.game();
        assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("Simple Clouds detected")));
        Object speed = get("cloudSpeed"), rain = get("rainLevel");
        try {
            set("cloudSpeed", 0.25f);  // x simpleCloudsWindScale 14 x (0.6 + 0.8 rain) = 4.2 m/s
            set("rainLevel", 0.75f);
            game.tick(3);
            OceanConditions ocean = OceanStateManager.get(game.server);
            // 0.25 × 14 × (0.6 + 0.8 × 0.75) = 0.25 × 14 × 1.2 = 4.2 m/s, then scaled by the rogue
            // boost.
            double wind = 4.2 * (1 + 0.5 * ocean.rogueFactor());
            // The direction (1, 0.5) has length sqrt(5)/2, so its unit vector is (2, 1)/sqrt(5).
            assertEquals(wind * 2 / Math.sqrt(5), ocean.windX(), 1e-6);  // along (1, 0.5)
            assertEquals(wind / Math.sqrt(5), ocean.windZ(), 1e-6);
            // The storm factor equals the rain level of 0.75.
            assertEquals(0.75, ocean.stormFactor(), 1e-6);
        } finally {
            set("cloudSpeed", speed);
            set("rainLevel", rain);
        }
    }

    @Test
    void deferringToVanillaWeatherLeavesTheOceansOwnWind() throws Exception {
        Game game = GameFixture.game();
        try {
            set("useVanillaWeather", true);
            game.tick(3);
            OceanConditions ocean = OceanStateManager.get(game.server);
            // A second OceanConditions from the same config, updated at the same time, gives the
            // wind and storm the ocean would have on its own.
            OceanConditions own = new OceanConditions(SableWavesMod.config());
            own.updateAt(game.server, ocean.time());
            assertEquals(own.windX(), ocean.windX(), 1e-9);
            assertEquals(own.windZ(), ocean.windZ(), 1e-9);
            assertEquals(own.stormFactor(), ocean.stormFactor(), 1e-9);
            assertTrue(SimpleCloudsBridge.isAvailable());  // declining is not a failure
        } finally {
            set("useVanillaWeather", false);
        }
    }
}
