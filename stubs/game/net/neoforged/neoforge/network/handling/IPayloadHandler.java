/*
 * Stand-in for NeoForge's IPayloadHandler (stubs/, not part of Sable Waves): handles a received payload.
 */
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
