/*
 * Stand-in for NeoForge's PacketDistributor (stubs/, not part of Sable Waves): a loopback connection
 * that encodes each payload, decodes it again and hands it to the client's registered handler.
 */
package net.neoforged.neoforge.network;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** The client in this process: queued work runs at once. */
    private static final IPayloadContext CLIENT = work -> {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    };

    private PacketDistributor() {
    }

    /** Sends each payload to the player's client; a payload never registered is refused. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload,
            CustomPacketPayload... others) {
        Objects.requireNonNull(player, "player");
        deliver(payload);
        for (CustomPacketPayload other : others) {
            deliver(other);
        }
    }

    private static void deliver(CustomPacketPayload payload) {
        Objects.requireNonNull(payload, "payload");
        PayloadRegistrar.Registered<?> entry = PayloadRegistrar.lookup(payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        }
        deliver(entry, payload);
    }

    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registered<T> entry,
            CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        entry.codec().encode(buf, typed);
        T received = entry.codec().decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left "
                    + buf.readableBytes() + " byte(s) unread");
        }
        entry.handler().handle(received, CLIENT);
    }
}
