/*
 * Wraps a wake snapshot's JSON in a custom packet identified as sablewaves:wakes. CODEC sends it
 * as a UTF string capped at 30000 characters.
 */
package dev.ashok.sablewaves.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom payload carrying the latest {@link WakeSnapshot} as JSON.
 */
public record WakePayload(String json) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WakePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("sablewaves", "wakes"));

    public static final StreamCodec<FriendlyByteBuf, WakePayload> CODEC = new StreamCodec<>() {
        @Override
        public WakePayload decode(FriendlyByteBuf buf) {
            // Decoding uses the same 30000 limit as encoding; a longer string fails to decode
            // instead of being read.
            return new WakePayload(buf.readUtf(30000));
        }

        @Override
        public void encode(FriendlyByteBuf buf, WakePayload payload) {
            buf.writeUtf(payload.json(), 30000);
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
