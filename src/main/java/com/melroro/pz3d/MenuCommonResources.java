/*
 * Prepares the menu's tree assets, and distant-world assets on request, through one
 * WorldPreparationQueue, while exposing a running flag and the current phase's progress for
 * display.
 */
package com.melroro.pz3d;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Prepares common tree and distant-world assets for the menu on a shared queue. */
final class MenuCommonResources {
    private static final WorldPreparationQueue<Boolean, Boolean> queue =
        new WorldPreparationQueue<>(MenuCommonResources::prepareAssets);
    private static volatile boolean running;
    private static volatile PreparationProgress progress = new PreparationProgress("Trees");

    static CompletableFuture<Boolean> request(boolean includeDistant) {
        return queue.request(includeDistant, false, true);
    }

    static boolean running() { return running; }
    static PreparationProgress progress() { return progress; }

    /**
     * Each phase publishes a fresh progress object; exceptions are wrapped in CompletionException,
     * and the finally block clears running even on failure.
     */
    private static boolean prepareAssets(boolean includeDistant) {
        running = true;
        try {
            progress = new PreparationProgress("Trees");
            TreeAssets.bank(0);
            if (includeDistant) {
                progress = new PreparationProgress("Distant");
                DistantWorld.prepareCommon();
            }
        } catch (Exception exception) {
            throw new CompletionException(exception);
        } finally {
            running = false;
        }
        return true;
    }

    private MenuCommonResources() {}
}
