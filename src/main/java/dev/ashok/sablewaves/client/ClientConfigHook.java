package dev.ashok.sablewaves.client;

import dev.ashok.sablewaves.WavesConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

/**
 * Wires the in-game config screen into NeoForge's mods menu. Done by
 * reflection; if anything is off, it logs and leaves the JSON config file as
 * the fallback instead of crashing the mod.
 */
public final class ClientConfigHook {

    private ClientConfigHook() {}

    public static void init(WavesConfig config) {
        try {
            // Every NeoForge type is reached by name, so a missing class or method throws and
            // lands in the catch below rather than failing at class load.
            Object modLoadingContext = Class.forName("net.neoforged.fml.ModLoadingContext").getMethod("get").invoke(null);
            Object container = modLoadingContext.getClass().getMethod("getActiveContainer").invoke(modLoadingContext);

            Class<?> factoryType = Class.forName("net.neoforged.neoforge.client.gui.IConfigScreenFactory");
            Object factory = Proxy.newProxyInstance(factoryType.getClassLoader(), new Class<?>[]{factoryType}, (proxy, method, args) -> {
                // Any method returning a Screen builds our screen; the last Screen argument is the parent.
                if (Screen.class.isAssignableFrom(method.getReturnType())) {
                    // Stays null when no Screen argument is passed; the last Screen argument wins
                    // if there are several.
                    Screen parent = null;
                    if (args != null) {
                        for (Object argument : args) {
                            if (argument instanceof Screen screen) parent = screen;
                        }
                    }
                    return new WavesConfigScreen(parent, config);
                }
                // Non-Screen calls, including the Object methods every proxy receives, are
                // answered here; anything unrecognised gets null.
                return switch (method.getName()) {
                    case "toString" -> "SableWavesConfigScreenFactory";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> args != null && args.length == 1 && proxy == args[0];
                    default -> null;
                };
            });

            Method register = null;
            for (Method method : container.getClass().getMethods()) {
                // getMethods has no defined order, so if several two-argument overloads take a
                // Class first, whichever comes first is used.
                if (method.getName().equals("registerExtensionPoint") && method.getParameterCount() == 2
                        && method.getParameterTypes()[0] == Class.class) {
                    register = method;
                    break;
                }
            }
            if (register == null) {
                System.out.println("[sablewaves] Could not find extension-point registration; config screen unavailable.");
                return;
            }
            // Pass a Supplier when the second parameter asks for one, else the factory itself.
            Class<?> secondParam = register.getParameterTypes()[1];
            // Exact type match: a parameter declared as a Supplier subtype gets the bare factory.
            Object payload = secondParam == Supplier.class
                    ? (Supplier<Object>) () -> factory
                    : factory;
            register.invoke(container, factoryType, payload);
            System.out.println("[sablewaves] In-game config screen registered.");
        } catch (Throwable t) {
            System.out.println("[sablewaves] Config screen unavailable (" + t + "); edit config/sablewaves.json instead.");
        }
    }
}
