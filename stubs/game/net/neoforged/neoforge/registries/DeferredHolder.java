/*
 * Stand-in for NeoForge's DeferredHolder (stubs/, not part of Sable Waves): a registry entry filled in when its RegisterEvent runs.
 */
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> {
    private final ResourceLocation id;
    private T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public T get() {
        if (value == null) throw new NullPointerException("Registry object not present: " + id);
        return value;
    }

    void bind(T value) {
        this.value = value;
    }
}
