/*
 * Drives the running game client through HostFixture to check the mod's diagnostics. The collect
 * chord turns the overlay and telemetry on and off and writes session files. The profiler adds
 * host-stage rows to a scenario's frames.csv, and the chunk benchmark times a cold target into a
 * result.json. All three tests share one client started in start() and the diagnostics folder that
 * the helpers list and read. Waits run real frames against a deadline, and each test puts back the
 * global state it changes (the 3D toggle, Core.debug, the chunk map origin) in a finally block.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.core.Core;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoWorld;
import zombie.iso.fboRenderChunk.FBORenderCell;

class DiagnosticsTest {
    /**
     * Set in start() once the client exists, since the cache dir comes from the game's file
     * system; every helper below reads under it.
     */
    static Path diagnostics;

    @BeforeAll
    static void start() throws Exception {
        HostFixture.client("DiagnosticsTest");
        diagnostics = Path.of(ZomboidFileSystem.instance.getCacheDir(), "PZ3D", "diagnostics");
    }

    /** Runs frames until the condition holds or the seconds pass (3D frames are slow under llvmpipe). */
    static void until(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        // The deadline is in long nanoseconds: seconds times 1_000_000_000L keeps 20 s as
        // 20,000,000,000, which an int would overflow. A condition that is already true runs no
        // frame, and a timeout returns without failing, so the assertions that follow report it.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            HostFixture.frames(1);
            Thread.sleep(10);
        }
    }

    /** Holds the keys down over two frames, then releases them over two more. */
    static void chord(int... keys) throws Exception {
        var robot = new Robot();
        for (int key : keys) robot.keyPress(key);
        HostFixture.frames(2);
        // Releases in reverse order of pressing, so the modifiers stay held until the last key is
        // up.
        for (int i = keys.length - 1; i >= 0; i--) robot.keyRelease(keys[i]);
        HostFixture.frames(2);
    }

    /**
     * An empty suffix matches every name, and a folder not yet created gives an empty list instead
     * of an error.
     */
    static List<String> files(String suffix) {
        try (var list = Files.list(diagnostics)) {
            return list.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(suffix)).toList();
        } catch (Exception missing) {
            return List.of();
        }
    }

    /** The text of this session's file with the suffix, or "" before it is written. */
    static String session(String suffix) {
        try {
            // With no matching file getFirst throws, which the catch turns into the empty string;
            // with several, the first listed is read, which is why the first test clears the
            // folder.
            return Files.readString(diagnostics.resolve(files(suffix).getFirst()));
        } catch (Exception missing) {
            return "";
        }
    }

    @Test
    void collectKeyShowsTheOverlayAndRecordingWritesSessionFiles() throws Exception {
        // The game folder stays between runs: only this session's files may count.
        for (String old : files("")) if (Files.isRegularFile(diagnostics.resolve(old))) Files.delete(diagnostics.resolve(old));
        HostFixture.pz3d("toggle");
        until(() -> (Boolean) HostFixture.pz3d("active"), 20);
        try {
            chord(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SPACE);
            assertEquals(true, HostFixture.pz3d("clientOption", "diagnosticOverlay"));
            assertTrue(Telemetry.enabled);
            HostFixture.pz3d("setClientOption", "diagnosticRecording", true);
            // The .log file appearing shows that recording opened the session files.
            until(() -> !files(".log").isEmpty(), 10);
            HostFixture.frames(2);
            // The same chord again stops collection and recording; the files are closed.
            chord(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SPACE);
            assertFalse(Telemetry.enabled);
            assertEquals(false, HostFixture.pz3d("clientOption", "diagnosticRecording"));
            // More than one line means the header plus at least one frame row reached the CSV once
            // it was closed.
            until(() -> session(".csv").lines().count() > 1, 10);
        } finally {
            // Leaves the 3D view even when an assertion fails, so the other tests in this JVM
            // start from the normal game.
            HostFixture.pz3d("toggle");
            HostFixture.frames(2);
        }
        assertTrue(session(".csv").startsWith("monotonic_ns,mode,present_ms,"));
        // Every data row must carry 3D in its mode column, so no frame from outside the 3D view
        // was recorded.
        assertTrue(session(".csv").lines().skip(1).allMatch(row -> row.contains(",3D,")));
        assertTrue(session(".log").startsWith("PZ3D " + Main.VERSION));
        assertTrue(session("-events.tsv").startsWith("monotonic_ns\tkind\twall_ms\t"));
    }

    @Test
    void profilerTimesTheGameUpdatesInsideTheHostFrame() throws Exception {
        Core.debug = true;
        // The host runs the game's updates inside GameWindow.logic, where the probes time them.
        try {
            assertEquals(true, HostFixture.pz3d("scenarioDiagnosticsStart", "profile", "test"));
            assertEquals(true, HostFixture.pz3d("scenarioControlStart"));
            HostFixture.frames(3);
            HostFixture.pz3d("scenarioEnd", "complete", "");
            // scenarioEnd only requests the end; frames.csv is read once scenarioFinished turns
            // true.
            until(() -> (Boolean) HostFixture.pz3d("scenarioFinished"), 10);
        } finally {
            HostFixture.pz3d("scenarioControlEnd");
            Core.debug = false;
        }
        String frames = Files.readString(Path.of((String) HostFixture.pz3d("scenarioPath"), "frames.csv"));
        // Each stage must appear as a cpu row, matched with the commas around it.
        for (String stage : List.of("HOST_SIMULATION", "HOST_CELL", "HOST_CHUNK_LOCK", "HOST_CHUNK_CACHE"))
            assertTrue(frames.contains(",cpu," + stage + ","), stage);
    }

    @Test
    void chunkBenchmarkTimesAColdTargetUntilTheIsoViewIsReady() throws Exception {
        String root = diagnostics.resolve("bench").toString();
        // Before Core.debug is set, both the mode switch and the start are refused.
        assertThrows(IllegalStateException.class, () -> HostFixture.pz3d("scenarioChunkMode", true));
        assertThrows(IllegalStateException.class, () -> HostFixture.pz3d("scenarioChunkStart", root, "cold", 400.0, 400.0));
        Core.debug = true;
        var map = IsoWorld.instance.currentCell.getChunkMap(0);
        // The origin is saved so the finally block can undo the teleport below.
        int worldX = map.worldX, worldY = map.worldY;
        try {
            // The player's own chunks are loaded, so they are not a cold target.
            assertThrows(IllegalStateException.class, () -> HostFixture.pz3d("scenarioChunkStart", root, "warm", 88.0, 88.0));
            HostFixture.pz3d("scenarioChunkMode", true);
            HostFixture.pz3d("scenarioChunkStart", root, "cold", 400.0, 400.0);
            assertEquals("waiting for target grid", HostFixture.pz3d("scenarioChunkPoll"));
            // The game teleports: the grid centres on chunk 50,50, its chunks load and the iso view draws them.
            map.worldX = map.worldY = 50 - IsoChunkMap.chunkGridWidth / 2;
            for (int x = 0; x < IsoChunkMap.chunkGridWidth; x++)
                for (int y = 0; y < IsoChunkMap.chunkGridWidth; y++) {
                    var chunk = new IsoChunk();
                    chunk.wx = map.worldX + x;
                    chunk.wy = map.worldY + y;
                    map.setChunkDirect(chunk);
                    FBORenderCell.instance.renderOneChunk(chunk);
                }
            // The host's frame draws the iso view (IsoWorld.render reaches renderTilesInternal).
            HostFixture.frames(1);
            assertEquals("waiting native=169/169 submitted=0 resources=0/169 visibleIso=169/169 lighting=true loot=0",
                    HostFixture.pz3d("scenarioChunkPoll"));
            // Ready once it stayed settled for a second.
            Thread.sleep(1100);
            assertTrue(((String) HostFixture.pz3d("scenarioChunkPoll")).startsWith("ready native=169/169 "));
            until(() -> (Boolean) HostFixture.pz3d("scenarioChunkFinish", "complete"), 10);
        } finally {
            HostFixture.pz3d("scenarioChunkReset");
            map.worldX = worldX;
            map.worldY = worldY;
            Core.debug = false;
        }
        var result = new JSONObject(Files.readString(Path.of(root, "chunks", "cold", "result.json")));
        assertEquals("complete", result.getString("status"));
        assertEquals("isometry", result.getString("mode"));
        assertEquals(169, result.getJSONArray("chunks").length());
        var milestones = result.getJSONArray("chunks").getJSONObject(0).getJSONObject("milestones_ms");
        assertTrue(milestones.has("attach_end") && milestones.has("iso_draw_end") && milestones.has("iso_visible_ready"));
        // Settling is expected to end no earlier than the moment all native chunks were ready.
        assertTrue(result.getDouble("settled_ms") >= result.getDouble("native_all_ms"));
    }
}
