/*
 * Prepares a map's catalog, source atlas, distant-world data and menu models on a background queue
 * while the main menu is shown, and reports progress text for it. mainMenu clears the admission
 * state, starts the shared warm-ups and selects the default map. Each call to select queues a
 * Selection unless its map, scenery flag and mod list match the last request. Once admit or
 * finishResources sets admitted, select does nothing until mainMenu runs again. The synchronized
 * methods share pending and requestKey, while prepare runs on the queue's worker and publishes
 * progress through volatile fields that status reads.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.modding.ActiveMods;

/** Prepares the map and menu resources in the background while the main menu is visible. */
final class MenuPreparation {
    /** Inputs of one menu preparation request. */
    record Selection(List<Path> directories, UtilityMap.Catalog catalog,
            boolean scenery, MenuResourcePreparation.Inputs resources,
            Set<String> textureNames) {
        /** Creates a selection without menu resources. */
        Selection(List<Path> directories, UtilityMap.Catalog catalog, boolean scenery) {
            // Without menu resources or texture names, prepare skips the early model task and
            // gives an empty resource input to the menu resource step.
            this(directories, catalog, scenery, MenuResourcePreparation.Inputs.EMPTY, Set.of());
        }

        /** Creates a selection with menu resources but no texture names. */
        Selection(List<Path> directories, UtilityMap.Catalog catalog,
                boolean scenery, MenuResourcePreparation.Inputs resources) {
            this(directories, catalog, scenery, resources, Set.of());
        }

        /**
         * Takes a snapshot of the texture names, so later changes to the game's texture table do
         * not change a request that is already queued.
         */
        Selection {
            textureNames = Set.copyOf(textureNames);
        }
    }

    /** Prepared map catalog, atlas and distant-world data. */
    record Prepared(UtilityMap.Catalog catalog, WorldSourceAtlas atlas,
            WorldDistantCompiler.Prepared distant,
            WorldSourceAtlas.Metrics metrics, int distantRebuilt) { }

    /**
     * Every request goes through one queue whose work function is prepareSelection, so all
     * requests use the default cache directory.
     */
    private static final WorldPreparationQueue<Selection, Prepared> SELECTIONS =
            new WorldPreparationQueue<>(MenuPreparation::prepareSelection);

    private static volatile boolean visible;
    /**
     * Starts as a completed future, so finishResources resolves at once if nothing was ever
     * requested.
     */
    private static CompletableFuture<Prepared> pending = CompletableFuture.completedFuture(null);
    /**
     * Holds the last select key, used to drop repeated selections of the same map, scenery and
     * mods.
     */
    private static String requestKey;
    /**
     * When set, select ignores all calls, so a map choice made from the menu cannot replace the
     * catalog passed to admit.
     */
    private static boolean admitted;

    /** Returns the continuously available menu/world-prep progress text. */
    static String status() {
        if (WallSignPreparation.running()) {
            return WorldLoading.progressText(new PreparationProgress("NativeBuild"));
        }
        if (MenuCommonResources.running()) {
            return WorldLoading.progressText(MenuCommonResources.progress());
        }
        // Once a preparation has started, the map progress stays visible, and only a failed run in
        // prepare hides it again.
        return visible ? WorldLoading.progressText(progress) : "";
    }

    /** Warms models shared by every map, then the default main-menu map. */
    static synchronized void mainMenu() {
        admitted = false;
        requestKey = null;
        WallSignPreparation.mainMenu();
        MenuCommonResources.request(QualitySettings.current.scenery()).exceptionally(error -> {
            System.err.println("[pz3d] Menu common resources: " + error);
            return null;
        });
        select("Muldraugh, KY", null);
    }

    private static volatile PreparationProgress progress = new PreparationProgress("Map");

    /** Returns the current menu preparation progress. */
    static PreparationProgress progress() { return progress; }

    /** Returns the menu preparation cache directory. */
    static Path directory() {
        return Path.of(ZomboidFileSystem.instance.getCacheDir(), "pz3d", "fast-track");
    }

    /** Starts preparing the selected map in the background. */
    static synchronized void select(String mapName, ActiveMods mods) {
        // Blank names and the "DEFAULT" placeholder never start a preparation.
        if (admitted || mapName == null || mapName.isBlank() || mapName.equals("DEFAULT")) return;
        boolean scenery = QualitySettings.current.scenery();
        // For example, "Muldraugh, KY" with scenery on and no mods gives the key "Muldraugh,
        // KY/true/". Turning scenery off or changing the mod list gives a new key and a new
        // request.
        String key = mapName + '/' + scenery + '/'
                + (mods == null ? "" : mods.getMods().toString());
        if (key.equals(requestKey)) return;
        // The key is stored before the directories are resolved, so a map that fails here is not
        // retried until the key changes or mainMenu clears it.
        requestKey = key;
        try {
            List<Path> directories = MenuMapCatalog.directories(mapName, mods);
            pending = SELECTIONS.request(new Selection(directories, null,
                    scenery, MenuResourcePreparation.capture(mods),
                    GameWindow.texturePackTextures.keySet()), true, false);
            // Cancellation can arrive directly or wrapped as a cause, and both cases stay silent.
            // The future returned here is discarded, and pending keeps the original request.
            pending.exceptionally(error -> {
                if (!(error instanceof CancellationException)
                        && !(error.getCause() instanceof CancellationException)) {
                    System.err.println("[pz3d] Menu preparation: " + error);
                }
                return null;
            });
        } catch (Exception e) {
            System.err.println("[pz3d] Menu map unavailable: " + e);
        }
    }

    /** Requests preparation of the given catalog and stops further menu selections. */
    static synchronized CompletableFuture<Prepared> admit(
            UtilityMap.Catalog catalog, boolean scenery) {
        // Set before the request, so no select call after this point can overwrite pending.
        admitted = true;
        pending = SELECTIONS.request(new Selection(null, catalog, scenery), true);
        return pending;
    }

    /** Returns a future that completes when the pending preparation ends, successfully or not. */
    static synchronized CompletableFuture<Void> finishResources() {
        admitted = true;
        // Errors are swallowed, so callers only wait for the last request to end and never see its
        // failure.
        return pending.handle((prepared, error) -> null);
    }

    private static Prepared prepareSelection(Selection selection) {
        return prepare(selection, directory());
    }

    static Prepared prepare(Selection selection, Path cache) {
        try {
            // A separate daemon thread decodes the early models alongside the map work and does
            // not keep the JVM alive.
            ExecutorService models = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pz3d-menu-models");
                thread.setDaemon(true);
                return thread;
            });
            try {
                visible = true;
                progress = new PreparationProgress("Map");
                // The early model task runs only for menu selections that carry texture names. The
                // admit path passes a catalog and skips it.
                Future<MenuResourcePreparation.Result> imageFuture = selection.catalog() != null
                        || selection.textureNames().isEmpty() ? null
                        : models.submit(() -> MenuResourcePreparation.prepareModels(
                                selection.textureNames(), selection.resources(),
                                cache, PreparationProgress.NONE));
                UtilityMap.Catalog catalog = selection.catalog() != null ? selection.catalog()
                        : MenuMapCatalog.capture(selection.directories());
                RoadSurface.catalog(catalog);
                WorldSourceAtlas worldAtlas = null;
                if (selection.scenery()) {
                    try {
                        // A missing or unreadable atlas leaves worldAtlas null, and the distant
                        // work is then built without a previous atlas.
                        worldAtlas = WorldSourceAtlas.open(cache.resolve("map/atlas.pza"));
                    } catch (IOException ignored) { }
                }
                Prepared map;
                // Distant-world work exists only with scenery. A null resource is allowed here,
                // and try-with-resources skips closing it.
                try (WorldDistantCompiler.Work distant = selection.scenery()
                        ? new WorldDistantCompiler.Work(cache.resolve("distant-world.pzd"),
                        catalog, worldAtlas, null)
                        : null) {
                    // The callback replaces the shared progress for each phase, so status can
                    // report, for example, phase 3 of 7 while the atlas builds.
                    WorldSourceAtlas.Prepared prepared = WorldSourceAtlas.prepare(
                            cache.resolve("map"), catalog, (phase, total) ->
                            progress = new PreparationProgress("Map", phase,
                                    total), PreparationProgress.NONE, distant);
                    progress = new PreparationProgress("Distant");
                    WorldDistantCompiler.Prepared distantObjects =
                            distant == null ? null : distant.finish(prepared.atlas());
                    System.out.println("[pz3d] Background map cells=" + prepared.metrics().cells()
                            + " rebuilt=" + prepared.metrics().rebuilt()
                            + " fingerprint_bytes=" + prepared.metrics().fingerprintBytes()
                            + " cpu_io_ms=" + prepared.metrics().nanos() / 1.0e6);
                    map = new Prepared(catalog, prepared.atlas(),
                            distantObjects, prepared.metrics(),
                            distant == null ? 0 : distant.rebuilt());
                }
                // The wait happens after the map is done. A failed model task is only logged. An
                // interrupt reaches the outer catch and fails the whole request.
                if (imageFuture != null) {
                    progress = new PreparationProgress("Models");
                    try {
                        MenuResourcePreparation.Result images = imageFuture.get();
                        System.out.println("[pz3d] Early menu models packages="
                                + images.modelPackages() + " keys=" + images.modelKeys());
                    } catch (ExecutionException failed) {
                        System.err.println("[pz3d] Early menu models deferred: "
                                + failed.getCause());
                    }
                }
                // Only menu selections prepare the menu resources, using the names in the new
                // atlas and passing their progress through.
                if (selection.catalog() == null) {
                    MenuResourcePreparation.prepare(map.atlas().names,
                            selection.resources(), cache, value -> progress = value);
                }
                progress = new PreparationProgress("MapReady");
                return map;
            } finally {
                // close waits for a model task that is still running. An early failure therefore
                // still waits until model decoding ends.
                models.close();
            }
        } catch (Exception e) {
            // Hides the progress and wraps the cause, so the queue's future completes
            // exceptionally with the original error as its cause.
            visible = false;
            throw new CompletionException(e);
        }
    }
}
