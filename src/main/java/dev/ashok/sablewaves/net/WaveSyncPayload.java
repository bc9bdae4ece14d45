package dev.ashok.sablewaves.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client payload carrying the wave settings as a compact JSON string, so remote players'
 * visual ripples match the server's sea rather than each client's own config.
 */
public record WaveSyncPayload(String json) implements CustomPacketPayload {

    /**
     * This id must be the same on server and client for the payload to be matched.
     */
    public static final Type<WaveSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablewaves", "sea_shape"));

    /**
     * Both directions use the same 30000-character limit. writeUtf throws when the string is over
     * the limit, so oversized JSON is never sent cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, WaveSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public WaveSyncPayload decode(final FriendlyByteBuf buf) {
                    return new WaveSyncPayload(buf.readUtf(30000));
                }

                @Override
                public void encode(final FriendlyByteBuf buf, final WaveSyncPayload payload) {
                    buf.writeUtf(payload.json(), 30000);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
