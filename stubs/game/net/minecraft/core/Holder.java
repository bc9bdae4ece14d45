/*
 * Stand-in for Minecraft's Holder (stubs/, not part of Sable Waves): a registered value with its key, for tag checks.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return tag.contains(key.location());
        }
    }
}
