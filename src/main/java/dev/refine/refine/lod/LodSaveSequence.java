package dev.refine.refine.lod;

import java.util.concurrent.CompletableFuture;

/**
 * Chains background saves so callers can wait for all of them.
 */
final class LodSaveSequence {
    private CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

    synchronized CompletableFuture<Void> pending() {
        return tail;
    }

    synchronized CompletableFuture<Void> begin() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The tail completes only after every previously begun save and this one; a caller that
        // never completes done blocks pending() forever.
        tail = CompletableFuture.allOf(tail, done);
        return done;
    }
}
