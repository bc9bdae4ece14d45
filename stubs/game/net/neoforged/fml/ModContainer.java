/*
 * Stand-in for NeoForge's ModContainer (stubs/, not part of Sable Waves): a loaded mod and its extension points.
 */
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** The extension registered for a point, as the mods menu asks for it. */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> supplier = extensions.get(point);
        return supplier == null ? Optional.empty() : Optional.of(point.cast(supplier.get()));
    }
}
