/*
 * Stand-in for Minecraft's TagKey (stubs/, not part of Sable Waves): a named set of ids; the vanilla tags start filled, the host may fill others.
 */
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Host side: puts entries in this tag, as a data pack would. */
    public TagKey<T> add(ResourceLocation... ids) {
        Set<ResourceLocation> set = MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet());
        set.addAll(Set.of(ids));
        return this;
    }

    public boolean contains(ResourceLocation id) {
        Set<ResourceLocation> set = MEMBERS.get(this);
        return set != null && set.contains(id);
    }
}
