package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.core.textures.Texture;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.sprite.IsoSprite;

/** The build/furniture placement cursor and dropping items into the world, as the game's Lua drives them. */
class PlacementDropTest {
    static IsoPlayer player;
    static IsoCell cell;

    @BeforeAll
    static void enter() throws Exception {
        HostFixture.client("placement-drop");
        player = IsoPlayer.instance;
        cell = IsoWorld.instance.currentCell;
        HostFixture.pz3d("cameraMode", 1.0);
        for (int i = 0; i < 600 && !Main.active(); i++) HostFixture.frames(1);
        assertTrue(Main.active());
    }

    static KahluaTable table(Object... pairs) {
        var table = LuaManager.platform.newTable();
        for (int i = 0; i < pairs.length; i += 2) table.rawset(pairs[i], pairs[i + 1]);
        return table;
    }

    @Test
    void aFurnitureCursorBindsPlacementSolvesPosesAndCollectsItsGhosts() {
        // The game's furniture cursor becomes the player's drag.
        var cursor = table("Type", "ISMoveableCursor");
        cell.drag[0] = cursor;
        try {
            assertEquals("furniture", HostFixture.pz3d("placementMode"));
            assertEquals(true, HostFixture.pz3d("placementActive"));
            // A plane from (80,80) snapped to half tiles, 10 tiles each way; only its normal turns.
            var selected = table("intent", "move", "constraints", table(
                    "origin", table("x", 80.0, "y", 80.0, "z", 0.0), "step", table("x", .5, "y", .5, "z", 0.0),
                    "minU", 0.0, "maxU", 10.0, "minV", 0.0, "maxV", 10.0));
            var pose = (KahluaTable) HostFixture.pz3d("placementSolve", selected, 83.26, 84.9, 0.0, 1.5, true);
            assertEquals(83.5, (double) pose.rawget("x"), 1e-5);
            assertEquals(85.0, (double) pose.rawget("y"), 1e-5);
            assertEquals(1.5, (double) pose.rawget("rotationNormal"), 1e-5);
            assertEquals(true, pose.rawget("valid"));
            // Reasons in order: out of bounds, then the game's own verdict.
            pose = (KahluaTable) HostFixture.pz3d("placementSolve", selected, 95.0, 84.9, 0.0, 0.0, false);
            assertEquals("bounds", pose.rawget("reason"));
            pose = (KahluaTable) HostFixture.pz3d("placementSolve", selected, 83.0, 84.0, 0.0, 0.0, false);
            assertEquals("native", pose.rawget("reason"));
            assertEquals(false, pose.rawget("valid"));
            // The cursor draws its floor ghost during the cell's building pass; it becomes a floor mark.
            HostFixture.pz3d("placementConfigure", (Object) null);
            cell.DoBuilding(0, true);
            var floor = cell.getGridSquare(83, 84, 0).getObjects().get(0).getSprite();
            floor.RenderGhostTileColor(83, 84, 0, 0f, 1f, 0f, .25f);
            assertEquals(1, HostFixture.pz3d("placementCellCount"));
            // A movable chair's ghost becomes a 3D preview.
            var art = Texture.blank("furniture_seating_indoor_01_0", 64, 128);
            var pixels = art.getTextureId().pixels;
            for (int i = 0; i < pixels.capacity(); i++) pixels.put(i, (byte) -1);
            var chair = new IsoSprite("furniture_seating_indoor_01_0", art);
            chair.getProperties().set("IsMoveAble");
            chair.RenderGhostTileColor(83, 84, 0, 0f, 1f, 0f, .8f);
            assertEquals(1, HostFixture.pz3d("placementPreviewCount"));
        } finally {
            cell.drag[0] = null;
        }
        assertEquals("none", HostFixture.pz3d("placementMode"));
        assertEquals(false, HostFixture.pz3d("placementActive"));
        assertEquals(0, HostFixture.pz3d("placementCellCount"));
    }

    @Test
    void aDropIsPlannedAheadOfThePlayerAndFallsOnceTheGameLaysTheItemDown() {
        var item = new InventoryItem();
        item.tex = Texture.blank("Item_Hammer", 32, 32);
        // The player faces north from (88.5, 88.5): the first candidate lies 0.72 ahead.
        var square = (IsoGridSquare) HostFixture.pz3d("dropCandidate", player, item, 0.0);
        assertSame(cell.getGridSquare(88, 87, 0), square);
        assertEquals(true, HostFixture.pz3d("dropMatches", player, item, square));
        assertEquals(false, HostFixture.pz3d("dropMatches", player, new InventoryItem(), square));
        assertEquals(Float.POSITIVE_INFINITY, HostFixture.pz3d("dropClearance"));
        float x = (Float) HostFixture.pz3d("dropX"), y = (Float) HostFixture.pz3d("dropY");
        assertTrue(x >= 0 && x < 1 && y >= 0 && y < 1);
        // The game lays the item on that square at the planned spot, then the Lua finishes the drop.
        var object = new IsoWorldInventoryObject();
        object.item = item;
        object.xoff = x;
        object.yoff = y;
        object.setSquare(square);
        item.worldItem = object;
        square.getWorldObjects().add(object);
        HostFixture.pz3d("finishDrop", item);
        assertTrue(WorldDrops.falling(object));
        assertEquals(false, HostFixture.pz3d("dropMatches", player, item, square), "the plan is consumed");
        // The next drop keeps its distance from the first.
        var next = new InventoryItem();
        assertNotNull(HostFixture.pz3d("dropCandidate", player, next, 0.0));
        float clearance = (Float) HostFixture.pz3d("dropClearance");
        assertTrue(clearance > 0 && clearance < 1.5f, "clearance " + clearance);
        // It is held up until its icon is captured, then falls for about half a second.
        long end = System.nanoTime() + 5_000_000_000L;
        while (WorldDrops.falling(object) && System.nanoTime() < end) HostFixture.frames(1);
        assertFalse(WorldDrops.falling(object), "the fall ends");
    }
}
