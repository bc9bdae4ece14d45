/*
 * Wires two listeners. A mod-bus listener registers two server-to-client payloads whose client
 * handlers pass the received JSON to SeaSync and WakeStore. A game-bus listener sends the
 * config-derived sea shape to each player as they log in. The static registered flag is set only
 * after both payloads register, and it gates both senders, so nothing is sent if registration
 * failed or has not run. Failures are caught and logged or dropped rather than propagated.
 */
package dev.ashok.sablewaves.net;

import dev.ashok.sablewaves.SableWavesMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's custom payloads (sea shape + wake registry), sends the current sea shape to
 * each player on join, and offers {@link #broadcastWakes} for the per-level wake tick.
 */
public final class WaveNetwork {

    /**
     * Written only by registerPayloads, after both playToClient calls succeed; otherwise it stays
     * false and both senders return early.
     */
    private static boolean registered;

    private WaveNetwork() {}

    /** Hooks the registration event and the player-login forwarder. Never throws. */
    public static void init(IEventBus modEventBus) {
        try {
            // Payload registration is a mod-bus event, while player login fires on the game bus,
            // so each listener goes to its own bus.
            modEventBus.register(new ModBusListeners());
            NeoForge.EVENT_BUS.register(new Listeners());
        } catch (final Throwable t) {
            System.err.println("[sablewaves] Could not set up multiplayer sea sync: " + t);
        }
    }

    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        try {
            PayloadRegistrar r = event.registrar("1");
            // If optional() throws, the registrar returned by registrar("1") is kept as is.
            try { r = r.optional(); } catch (final Throwable ignored) { }
            r.playToClient(WaveSyncPayload.TYPE, WaveSyncPayload.CODEC,
                    (payload, ctx) -> SeaSync.accept(payload.json()));
            r.playToClient(WakePayload.TYPE, WakePayload.CODEC,
                    (payload, ctx) -> WakeStore.accept(payload.json()));
            // Reached only when both handlers registered, so a half-registered channel never turns
            // sending on.
            registered = true;
            System.out.println("[sablewaves] Network channel ready (sea sync + wakes).");
        } catch (final Throwable t) {
            System.err.println("[sablewaves] Sea-sync channel unavailable, clients will use their own wave settings: " + t);
        }
    }

    public static boolean isRegistered() { return registered; }

    /** Sends the given wake registry to every player in the level. */
    public static void broadcastWakes(final ServerLevel level, final String json) {
        if (!registered) return;
        try {
            final WakePayload payload = new WakePayload(json);
            // Only players in this level receive the wake registry, not every player on the
            // server.
            for (final ServerPlayer player : level.players()) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        } catch (final Throwable ignored) { /* best effort */ }
    }

    public static final class ModBusListeners {
        @SubscribeEvent
        public void onRegisterPayloads(final RegisterPayloadHandlersEvent event) {
            WaveNetwork.registerPayloads(event);
        }
    }

    public static final class Listeners {
        @SubscribeEvent
        public void onPlayerLogin(final PlayerEvent.PlayerLoggedInEvent event) {
            if (!registered) return;
            try {
                // The payload is sent only when the logged-in entity is a ServerPlayer.
                if (event.getEntity() instanceof ServerPlayer player) {
                    // The shape is rebuilt from the current config on every login, so config
                    // changes reach players who join later.
                    PacketDistributor.sendToPlayer(player,
                            new WaveSyncPayload(SeaShape.from(SableWavesMod.config()).toJson()));
                }
            } catch (final Throwable t) {
                System.err.println("[sablewaves] Failed to send sea shape to a joining player: " + t);
            }
        }
    }
}
