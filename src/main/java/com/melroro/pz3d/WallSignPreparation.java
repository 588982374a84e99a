package com.melroro.pz3d;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Bakes the wall-sign catalog once in the background: the main menu starts it and admission
 * reuses the finished or pending result.
 */
final class WallSignPreparation {
    private static final WorldPreparationQueue<Boolean, WallSigns.Catalog> queue =
            new WorldPreparationQueue<>(WallSignPreparation::prepare);
    private static volatile boolean running;

    /** The catalog for the world being entered; a failed earlier run is retried. */
    static CompletableFuture<WallSigns.Catalog> admit() {
        return queue.request(true, false, true);
    }

    /** Starts the bake while the menu is shown; a failure is only logged. */
    static void mainMenu() {
        admit().exceptionally(error -> {
            System.err.println("[pz3d] Wall sign preparation: " + error);
            return null;
        });
    }

    static boolean running() {
        return running;
    }

    private static WallSigns.Catalog prepare(Boolean ignored) {
        running = true;
        try {
            return WallSigns.prepare(WallSignCache.capture(),
                    MenuPreparation.directory().resolve("wall-signs"), WallSignCache.threads());
        } catch (IOException error) {
            throw new CompletionException(error);
        } finally {
            running = false;
        }
    }

    private WallSignPreparation() {
    }
}
