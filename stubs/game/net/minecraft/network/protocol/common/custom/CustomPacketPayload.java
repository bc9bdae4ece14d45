/*
 * Stand-in for Minecraft's CustomPacketPayload (stubs/, not part of Sable Waves): a payload and the
 * id it is routed by.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload is registered and routed by. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
