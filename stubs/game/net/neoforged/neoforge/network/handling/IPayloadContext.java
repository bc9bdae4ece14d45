/*
 * Stand-in for NeoForge's IPayloadContext (stubs/, not part of Sable Waves): the receiving side of a
 * payload, which can queue work onto its main thread.
 */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    /** Runs work on the receiving side's main thread; the future completes when it has run. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
