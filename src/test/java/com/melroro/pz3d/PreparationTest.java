package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zombie.GameWindow;
import zombie.core.Translator;
import zombie.gameStates.GameLoadingState;
import zombie.gameStates.IngameState;
import zombie.network.GameClient;

/** Main-menu background preparation (12), then the loading screen's preparation (11). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PreparationTest {
    static final Path GAME = Path.of("target", "test-game", "PreparationTest");
    static final Path FAST_TRACK = GAME.resolve("cache/pz3d/fast-track");

    /** The game's default map folder (no lots here), and no cache from an earlier run. */
    @BeforeAll
    static void start() throws Exception {
        if (Files.exists(FAST_TRACK))
            try (var files = Files.walk(FAST_TRACK)) { files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Files.createDirectories(GAME.resolve("media/maps/Muldraugh, KY"));
        Files.writeString(GAME.resolve("media/maps/Muldraugh, KY/map.info"), "title=Muldraugh, KY\n");
        HostFixture.client("PreparationTest");
    }

    /** Runs frames until the condition holds, for at most the given seconds. */
    static boolean until(BooleanSupplier condition, long seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) HostFixture.frames(1);
        return condition.getAsBoolean();
    }

    static boolean done() {
        try {
            var field = GameLoadingState.class.getDeclaredField("done");
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main menu prepares the default map under the cache; a new selection prepares again, the same one not. */
    @Test
    @Order(1)
    void mainMenuPreparesTheMapInTheBackground() throws Exception {
        GameWindow.states.current = null;
        HostFixture.pz3d("preparationMainMenu");
        String ready = Translator.getText("UI_PZ3D_Load_MapReady");
        assertTrue(until(() -> ready.equals(HostFixture.pz3d("menuPreparationStatus")), 20), "menu preparation finished");
        Path atlas = FAST_TRACK.resolve("map/atlas.pza");
        for (String file : new String[] { "map/atlas.pza", "map/sources.pwb", "distant-world.pzd", "wall-signs/catalog.pzw" })
            assertTrue(Files.isRegularFile(FAST_TRACK.resolve(file)), file);

        Files.delete(atlas);
        HostFixture.pz3d("prepareMenuMap", "Muldraugh, KY", null);
        assertFalse(until(() -> Files.exists(atlas), 1), "the same selection is not prepared twice");
        // On a server the map and mods of the current game are prepared.
        GameClient.client = true;
        GameClient.gameMap = "Muldraugh, KY";
        HostFixture.pz3d("prepareServerMap");
        boolean prepared = until(() -> Files.isRegularFile(atlas), 20);
        GameClient.client = false;
        assertTrue(prepared, "the server's map is prepared");
    }

    /** Native entry waits on the loading screen until the 3D world is prepared; the view then opens at once. */
    @Test
    @Order(2)
    void loadingScreenHoldsEntryUntilThe3dWorldIsPrepared() {
        var loading = new GameLoadingState();
        GameWindow.states.current = loading;
        loading.enter();
        loading.SendDone();
        assertFalse(done(), "native entry held");
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done() && System.nanoTime() < end) {
            loading.update();
            HostFixture.frames(1);
            loading.render();
        }
        assertTrue(done(), "native entry unlocked");
        loading.exit();
        GameWindow.states.current = IngameState.instance;
        HostFixture.pz3d("toggle");
        HostFixture.frames(1);
        assertTrue(Main.active(), "the prepared world is entered on the first frame");
        HostFixture.pz3d("toggle");
        HostFixture.frames(1);
    }

    /** A loading error lets go of the loading screen; a client's loading is held at Done instead of SendDone. */
    @Test
    @Order(3)
    void loadingErrorReleasesAndClientsHoldAtDone() {
        var loading = new GameLoadingState();
        GameWindow.states.current = loading;
        loading.enter();
        GameLoadingState.worldVersionError = true;
        loading.update();
        loading.SendDone();
        GameLoadingState.worldVersionError = false;
        assertTrue(done(), "not held after an error");

        GameClient.client = true;
        loading = new GameLoadingState();
        GameWindow.states.current = loading;
        loading.enter();
        loading.SendDone();
        assertTrue(done(), "SendDone is not a client's completion");
        loading.Done();
        assertFalse(done(), "a client's Done is held");
        loading.exit();
        GameClient.client = false;
        GameWindow.states.current = IngameState.instance;
    }

    /** A damaged native replay cache reads as no cache instead of failing the preparation. */
    @Test
    void damagedReplayCacheIsNoCache() throws Exception {
        Path dir = Files.createDirectories(Path.of("target", "test-game", "damaged-replay"));
        Files.write(dir.resolve("native-replay.pzn"), new byte[] {0x50, 0x5A, 0x4E, 0x52, 0, 2, (byte) 0xC0, 0x20});
        assertNull(NativeSurfaceReplay.read(dir, new MenuResourcePreparation.Inputs(java.util.List.of(), java.util.List.of(), java.util.Map.of(), true), java.util.Set.of()));
    }
}
