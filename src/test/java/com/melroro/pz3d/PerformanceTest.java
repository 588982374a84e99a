/*
 * Checks the mod's performance paths against the running game. These cover loot rolls replaying
 * script item lookups, chunk loot deferred to the end of a 3D frame, and texture loads cut to a
 * mip level that fits. They also cover timed animation set loads, the world-gen cleanup cache, and
 * the corrections map inserted into lot directories. The tests change shared globals such as
 * client options, GameClient.client, maxTextureSize and System.out. The last test runs this
 * class's main in a child JVM as a dedicated server, which prints its lot directories and replay
 * result for the parent to match.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaThread;
import zombie.LoadGridsquarePerformanceWorkaround;
import zombie.asset.AssetPath;
import zombie.asset.AssetTask_RunFileTask;
import zombie.asset.FileTask_LoadImageData;
import zombie.core.Core;
import zombie.core.skinnedmodel.advancedanimation.AnimationSet;
import zombie.core.textures.ImageData;
import zombie.core.textures.TextureID;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.MapFiles;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.worldgen.WorldGenChunk;
import zombie.network.GameClient;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.Item;

class PerformanceTest {
    /**
     * The base map's lot directory, which the corrections map is expected to precede.
     */
    static final String BASE = "Muldraugh, KY";

    @BeforeAll
    static void start() throws Exception {
        HostFixture.client("PerformanceTest");
    }

    /** Inside one roll (as the host's loot picker brackets it) a looked-up item is replayed; a Lua callback or the roll's end drops it. */
    static boolean replays() {
        var manager = ScriptManager.instance;
        var first = new Item();
        manager.items.put("Base.Axe", first);
        NativeLoot.begin();
        try {
            manager.FindItem("Base.Axe", false);
            // Once the first lookup is captured the entry is replaced, so a lookup that still
            // returns first proves it was replayed.
            manager.items.put("Base.Axe", new Item());
            return manager.FindItem("Base.Axe", false) == first;
        } finally {
            // Ending in finally keeps the roll's captures from outliving it if a lookup throws.
            NativeLoot.end();
        }
    }

    @Test
    void lootRollsReplayTheirLookupsUntilACallbackOrTheEnd() {
        assertTrue(replays());
        var manager = ScriptManager.instance;
        NativeLoot.begin();
        manager.FindItem("Base.Axe", false);
        manager.items.put("Base.Axe", new Item());
        // Calling into a Kahlua thread counts as a Lua callback inside the roll.
        new KahluaThread().call(null);
        assertSame(manager.items.get("Base.Axe"), manager.FindItem("Base.Axe", false), "a Lua callback clears the roll's captures");
        NativeLoot.end();
        assertSame(manager.items.get("Base.Axe"), manager.FindItem("Base.Axe", false), "outside a roll nothing is replayed");
        // GameClient.client is static, so it is reset in finally whatever the assertion does.
        GameClient.client = true;
        try { assertEquals(false, replays(), "multiplayer clients never replay"); }
        finally { GameClient.client = false; }
    }

    @Test
    void chunkLootWaitsForTheEndOfAFrameIn3d() {
        HostFixture.pz3d("setClientOption", "deferLoot", true);
        HostFixture.pz3d("toggle");
        for (int i = 0; i < 3000 && !(Boolean) HostFixture.pz3d("active"); i++) HostFixture.frames(1);
        // Loading the crate's square while in 3D with deferLoot on queues its loot rather than
        // rolling it.
        LoadGridsquarePerformanceWorkaround.LoadGridsquare(IsoWorld.instance.currentCell.getGridSquare(86, 86, 0));
        assertEquals(1, DeferredLoot.pending(), "the crate's square waits in the queue");
        // The queue drains over frames; after 100 frames a remaining entry fails the next
        // assertion.
        for (int i = 0; i < 100 && DeferredLoot.pending() > 0; i++) HostFixture.frames(1);
        assertEquals(0, DeferredLoot.pending());
        assertTrue(DeferredLoot.diagnostics().contains(" lootCompleted=1 "), DeferredLoot.diagnostics());
    }

    @Test
    void texturesAnimationsAndWorldGenTakeTheFastPaths() throws Exception {
        // An image over its flags' size limit is replaced by the first mip level that fits.
        HostFixture.pz3d("setClientOption", "nativeTextureMips", true);
        Path png = Files.createTempFile("pz3d-big", ".png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        int limit = Core.getInstance().maxTextureSize;
        // The 64 by 32 image is over a limit of 16: halving gives 32 by 16, then 16 by 8, the
        // first level whose sides fit.
        Core.getInstance().maxTextureSize = 16;
        var texture = new TextureID(1, 1, null);
        texture.assetParams = new TextureID.TextureIDAssetParams(128);
        texture.path = new AssetPath(png.toString());
        var file = new FileTask_LoadImageData(png.toString());
        new AssetTask_RunFileTask(file, texture).execute();
        var image = (ImageData) file.call();
        Core.getInstance().maxTextureSize = limit;
        assertEquals(List.of(16, 8), List.of(image.getWidth(), image.getHeight()));

        // With diagnostics on, each animation set load is timed.
        HostFixture.pz3d("setClientOption", "diagnosticOverlay", true);
        var out = System.out;
        var captured = new ByteArrayOutputStream();
        // The buffer auto-flushes, so the timing line printed during the load can be searched once
        // System.out is restored.
        System.setOut(new PrintStream(captured, true));
        try { AnimationSet.GetAnimationSet("player", true); }
        finally { System.setOut(out); HostFixture.pz3d("setClientOption", "diagnosticOverlay", false); }
        assertTrue(captured.toString().contains("[pz3d] Native animation cache load name=player"), captured.toString());

        // Chunk cleanup still removes what matches, with repeated names answered from the cache.
        var chunk = new IsoChunk();
        // One object per square: the three trash_1 match the pattern and tree_1 does not, hence
        // the sizes 0, 1, 0, 0.
        for (String name : List.of("trash_1", "tree_1", "trash_1", "trash_1")) {
            var square = new IsoGridSquare(0, chunk.squares.size(), 0);
            var object = new IsoObject();
            object.sprite = new IsoSprite(name, null);
            square.AddTileObject(object);
            chunk.squares.add(square);
        }
        long hits = NativeWorldGen.cache().hits;
        new WorldGenChunk().cleanChunk(chunk, "zone", "trash_.*");
        assertEquals(List.of(0, 1, 0, 0), chunk.squares.stream().map(square -> square.getObjects().size()).toList());
        // Of the four names, two repeat an earlier one, so the cache's hit count grows by two.
        assertEquals(hits + 2, NativeWorldGen.cache().hits);
    }

    @Test
    void correctionsMapJoinsTheLotDirectoriesBeforeTheBaseMap() throws Exception {
        var grid = new IsoMetaGrid();
        // Other comes first so the test shows the corrections map goes right before BASE, not at
        // the front.
        grid.lotDirectories.addAll(List.of("Other", BASE));
        var files = new MapFiles();
        files.lotDirectories.add(BASE);
        // The corrections map as the host installed it from the mod's folder.
        Path info = Path.of("target/test-game/PerformanceTest/mods/pz3d/common/media/maps/pz3d-corrections/map.info");
        assertEquals(List.of("Other", NativeMapCorrections.MAP, BASE), grid.getLotDirectories());
        assertEquals(List.of(NativeMapCorrections.MAP, BASE), files.getLotDirectories());
        GameClient.client = true;
        try { assertEquals(List.of("Other", BASE), grid.getLotDirectories(), "multiplayer clients load the server's maps"); }
        finally { GameClient.client = false; }
        // Removing the installed map.info from this game folder makes MapFiles leave the
        // corrections map out.
        Files.delete(info);
        assertEquals(List.of(BASE), files.getLotDirectories());
    }

    /** The dedicated server in its own JVM: prints its lot directories and whether a loot roll replays. */
    public static void main(String[] args) throws Exception {
        // true starts the host as a headless server, unlike the client fixture's false.
        example.Host.start(Path.of(args[0]), true);
        var grid = new IsoMetaGrid();
        grid.lotDirectories.add(BASE);
        System.out.println("lots=" + grid.getLotDirectories() + " replays=" + replays());
        // An explicit exit ends the JVM whatever threads the server started; code 0 tells the
        // parent it got this far.
        System.exit(0);
    }

    @Test
    void dedicatedServerAddsTheCorrectionsMapAndReplaysLoot() throws Exception {
        // Same java executable and classpath, so the child runs this class's main with the server
        // folder as args[0].
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:+EnableDynamicAgentLoading", "-cp", System.getProperty("java.class.path"),
                PerformanceTest.class.getName(), "target/test-game/PerformanceServer").redirectErrorStream(true).start();
        // Output is read to the end before waitFor, with stderr merged in, so the child cannot
        // stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        assertTrue(out.contains("[pz3d] Headless server module loaded"), out);
        assertTrue(out.contains("lots=[" + NativeMapCorrections.MAP + ", " + BASE + "] replays=true"), out);
    }
}
