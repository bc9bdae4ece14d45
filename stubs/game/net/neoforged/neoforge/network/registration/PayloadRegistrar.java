/*
 * Stand-in for NeoForge's PayloadRegistrar (stubs/, not part of Sable Waves): keeps each registered
 * payload's codec and handler in one process-wide table keyed by payload id.
 */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registered<?>> TABLE = new ConcurrentHashMap<>();

    /** Payloads are optional here anyway: the one client in this process has every mod. */
    public PayloadRegistrar optional() {
        return this;
    }

    /** Registers a server-to-client payload; an id registered twice is refused. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(codec, "codec");
        Objects.requireNonNull(handler, "handler");
        Registered<T> entry = new Registered<>(type, codec, handler);
        if (TABLE.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    /** Host side: the registration for a payload id, or null if it was never registered. */
    public static Registered<?> lookup(ResourceLocation id) {
        return TABLE.get(id);
    }

    /** One registered payload: its type, codec and client handler. */
    public record Registered<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
