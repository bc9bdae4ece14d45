package dev.ashok.sablewaves.storm;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registration of the one custom payload this system sends.
 *
 * Without this the packet is unroutable: NeoForge refuses to send anything it
 * was never registered for.
 */
@EventBusSubscriber(modid = "sablewaves", bus = EventBusSubscriber.Bus.MOD)
public final class MaelstromNetwork {

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version: bump it if the wire format stops being
        // readable by what shipped before.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(MaelstromPayload.TYPE, MaelstromPayload.CODEC,
                new MaelstromHandler());
    }

    /**
     * Hands the payload to {@link MaelstromSync#accept} on the main thread,
     * catching anything that gets through it.
     */
    private static final class MaelstromHandler implements IPayloadHandler<MaelstromPayload> {
        @Override
        public void handle(MaelstromPayload payload, IPayloadContext context) {
            // Queued onto the main thread, because the handler is called off it and
            // MaelstromSync's readers are on the main thread.
            context.enqueueWork(new Runnable() {
                @Override
                public void run() {
                    try {
                        MaelstromSync.accept(payload.data());
                    } catch (Throwable t) {
                        System.err.println("[sablewaves] Bad maelstrom packet, ignoring: " + t);
                    }
                }
            });
        }
    }

    /** Sends the field to one player, swallowing any failure. */
    public static void sendTo(ServerPlayer player, String wire) {
        try {
            // Called once per player per send; a failure for one player does not stop the loop in
            // onLevelTick.
            PacketDistributor.sendToPlayer(player, new MaelstromPayload(wire));
        } catch (Throwable ignored) {
            // A player with no connection to send it to is not an error.
        }
    }

    private MaelstromNetwork() {}
}
