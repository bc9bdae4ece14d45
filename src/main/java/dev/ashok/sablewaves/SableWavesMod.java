package dev.ashok.sablewaves;

import dev.ashok.sablewaves.compat.ExternalWeather;
import dev.ashok.sablewaves.locator.SableWavesContent;
import dev.ashok.sablewaves.net.WaveNetwork;
import dev.ashok.sablewaves.physics.BoatWaveHooks;
import dev.ashok.sablewaves.physics.WavePhysicsHooks;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Sable Waves entry point. Runs on both sides: the physics hooks are
 * registered everywhere, while the client-only renderers and hooks are
 * loaded by name on the client.
 */
@Mod(SableWavesMod.MOD_ID)
public final class SableWavesMod {
    public static final String MOD_ID = "sablewaves";
    public static final String VERSION = "2.14.5";

    private static WavesConfig config;

    public SableWavesMod(IEventBus bus) {
        System.out.println("[sablewaves] Sable Waves " + VERSION + " loading.");
        // Loaded before anything else so the hooks below and the config screen all share this one
        // instance; loadOrCreate never returns null.
        config = WavesConfig.loadOrCreate(FMLPaths.CONFIGDIR.get());

        // External weather mod integration.
        ExternalWeather.init();

        // Physics.
        NeoForge.EVENT_BUS.register(new WavePhysicsHooks(config));
        NeoForge.EVENT_BUS.register(new BoatWaveHooks(config));
        // Network channel for wave data.
        WaveNetwork.init(bus);

        // The Current Locator item and its content registration.
        try {
            // A failure here is logged and construction carries on, so the client hooks below
            // still get their chance.
            SableWavesContent.init(bus);
        } catch (Throwable t) {
            System.err.println("[sablewaves] Could not register the Current Locator: " + t);
        }

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Referenced by name so dedicated servers never load the client
            // classes, and a failure in there degrades to a logged warning.
            try {
                // Each client piece has its own try, so one that fails to load leaves the others
                // working.
                NeoForge.EVENT_BUS.register(Class.forName(
                        "dev.ashok.sablewaves.client.WaveOverlayRenderer")
                        .getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                System.err.println("[sablewaves] Could not enable the wave surface overlay: " + t);
            }
            // Wave physics on the boat the local player owns.
            try {
                // install is static, hence the null receiver.
                Class.forName("dev.ashok.sablewaves.client.ClientBoatOwner")
                        .getMethod("install").invoke(null);
            } catch (Throwable t) {
                System.err.println("[sablewaves] Could not enable wave physics on your own boat: " + t);
            }
            // World-space current arrows for the Current Locator.
            try {
                NeoForge.EVENT_BUS.register(Class.forName(
                        "dev.ashok.sablewaves.client.CurrentArrowRenderer")
                        .getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                System.err.println("[sablewaves] Could not enable the current arrows: " + t);
            }
            // The current readout HUD.
            try {
                NeoForge.EVENT_BUS.register(Class.forName(
                        "dev.ashok.sablewaves.client.CurrentHud")
                        .getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                System.err.println("[sablewaves] Could not enable the current readout: " + t);
            }
            // Registers the config screen.
            try {
                // Given the instance loaded above, the same object the physics hooks were
                // constructed with.
                Class.forName("dev.ashok.sablewaves.client.ClientConfigHook")
                        .getMethod("init", WavesConfig.class).invoke(null, config);
            } catch (Throwable t) {
                System.err.println("[sablewaves] Could not register the config screen: " + t);
            }
        }
    }

    public static WavesConfig config() {
        // Only null before the constructor runs. A default instance handed out that early is later
        // replaced by the loaded one, so a caller that kept it holds defaults.
        if (config == null) config = new WavesConfig();
        return config;
    }
}
