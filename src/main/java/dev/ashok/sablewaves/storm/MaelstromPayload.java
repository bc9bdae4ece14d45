package dev.ashok.sablewaves.storm;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A maelstrom field, as one encoded line of text (see {@link MaelstromWire}).
 */
public record MaelstromPayload(String data) implements CustomPacketPayload {

    /**
     * The id both sides route by; it must match on client and server.
     */
    public static final Type<MaelstromPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sablewaves", "maelstroms"));

    /** Far more than a field will ever encode to; just a bound on a bad packet. */
    public static final int MAX_BYTES = 8192;

    public static final StreamCodec<FriendlyByteBuf, MaelstromPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public MaelstromPayload decode(FriendlyByteBuf buf) {
                    // Reading with a bound rejects an over-long string before it is built.
                    return new MaelstromPayload(buf.readUtf(MAX_BYTES));
                }

                @Override
                public void encode(FriendlyByteBuf buf, MaelstromPayload payload) {
                    String s = payload.data();
                    // A null payload goes out as the empty string, which decodes to an empty
                    // field.
                    if (s == null) s = "";
                    if (s.length() > MAX_BYTES) {
                        // Should not happen with MAX_ENTRIES in place, but an
                        // encoder must not throw. Truncate rather than crash the
                        // connection over it.
                        s = s.substring(0, MAX_BYTES);
                    }
                    // The write bound matches the read bound in decode.
                    buf.writeUtf(s, MAX_BYTES);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
