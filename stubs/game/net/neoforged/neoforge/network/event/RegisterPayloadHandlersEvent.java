/*
 * Stand-in for NeoForge's RegisterPayloadHandlersEvent (stubs/, not part of Sable Waves): posted once
 * on the mod bus at start; hands out registrars.
 */
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {
    }

    /** A registrar for payloads of the given protocol version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
