/*
 * Stand-in for NeoForge's ClientPlayerNetworkEvent (stubs/, not part of Sable Waves): the client's connection events.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The local player is leaving the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
