package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.Host;
import zombie.Lua.LuaManager;
import zombie.inventory.ItemPickerJava;
import zombie.iso.IsoMetaGrid;
import zombie.iso.MapFiles;

/** The dedicated-server side, in its own JVM: started as the example's --server flag does. */
class ServerStartTest {
    @Test
    void dedicatedServerLoadsItsModuleMapCorrectionsAndLootHooks() throws Exception {
        Path game = Path.of("target", "test-game", "server");
        var log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            Host.start(game, true);
        } finally {
            System.setOut(out);
            out.print(log);
        }
        assertTrue(log.toString().contains("[pz3d] Headless server module loaded"), log::toString);
        assertFalse(log.toString().contains("[pz3d] Java prototype"), "the client side stays off");
        assertNull(LuaManager.env.rawget("PZ3D"));

        // Both lot-directory lookups get the corrections map ahead of the base map.
        var grid = new IsoMetaGrid();
        grid.lotDirectories.addAll(List.of("Riverside, KY", "Muldraugh, KY"));
        var files = new MapFiles();
        files.lotDirectories.addAll(grid.lotDirectories);
        var expected = List.of("Riverside, KY", "pz3d-corrections", "Muldraugh, KY");
        assertEquals(expected, grid.getLotDirectories());
        assertEquals(expected, files.getLotDirectories());

        // Outside a loot roll the loot hooks hand back the game's own values.
        assertEquals(1f, ItemPickerJava.getLootModifier("Base.Axe", false));
    }
}
