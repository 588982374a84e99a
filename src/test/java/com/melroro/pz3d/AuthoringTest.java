/*
 * Drives the mod's asset manager and author tools through HostFixture in a running test client,
 * and checks the results both in the Lua menu table and in files on disk. start writes a mod pack
 * with one model card bound to the crate's tile. It also points the mod's version folder and the
 * workshop folder into test directories and picks the crate from the world. menu polls frames
 * until the menu's background work is idle and a condition holds, while card and choices read the
 * menu's rows and the saved choices file. Three tests share one authored workshop pack, which
 * authored builds once; each of them calls it first.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjglx.opengl.Display;

import se.krka.kahlua.vm.KahluaTable;
import zombie.core.textures.Texture;
import zombie.core.znet.SteamWorkshop;
import zombie.gameStates.ChooseGameInfo;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;

class AuthoringTest {
    /**
     * CARD is the asset id written into assets.json and looked up in the menu rows; TARGET is the
     * key under which the saved choices and the card's first source name the crate's tile.
     */
    static final String CARD = "0c4f8f9e-5d1a-4c2b-9a7e-3b2d1c0f4e5a", TARGET = "carpentry_01_16@base@*";
    /**
     * A tetrahedron in Wavefront OBJ text, with four vertices and four triangular faces, used both
     * as the pack's model and as the model the author exports.
     */
    static final String OBJ = "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nf 1 2 3\nf 1 2 4\nf 1 3 4\nf 2 3 4\n";
    static final Path GAME = Path.of("target/test-game/AuthoringTest");
    static Path workshop, project;
    /**
     * pack and authored are filled by authored(); a non-null authored means the shared setup has
     * already run.
     */
    static String pack, authored;
    /**
     * The object at index 1 of square (86, 86, 0); cards are made from it and the placement editor
     * opens on it.
     */
    static IsoObject crate;

    /** A mod with an asset pack (one card for the crate's tile), the game's version folder and a workshop folder. */
    @BeforeAll
    static void start() throws Exception {
        // The manifest lists one card whose main variant binds crate.obj to the tile
        // carpentry_01_16, so the crate's tile gets a model from this pack.
        Path assets = GAME.resolve("mods/pz3d/common/media/pz3d/assets");
        Files.createDirectories(assets.resolve("crate"));
        Files.writeString(assets.resolve("assets.json"), """
            {"schema":"pz3d:assets/1","assets":[{"directory":"crate","id":"%s","name":"Crate","author":"Maker",
            "allowRepack":true,"variants":{"main":{"file":"crate.obj","bindings":[{"tile":"carpentry_01_16"}]}}}]}
            """.formatted(CARD));
        Files.writeString(assets.resolve("crate/crate.obj"), OBJ);
        // Choices and author files saved by an earlier run are removed, so both start absent.
        Files.deleteIfExists(GAME.resolve("cache/Lua/PZ3D-authoring.properties"));
        Files.deleteIfExists(GAME.resolve("cache/Lua/PZ3D-author.json"));
        HostFixture.client("AuthoringTest");
        // The mod's version folder is set to GAME/mods/pz3d/42 as an absolute path; mod.info for
        // the new pack is later checked under a 42 folder.
        ChooseGameInfo.getAvailableModDetails("pz3d").versionDir = GAME.resolve("mods/pz3d/42").toAbsolutePath().toString();
        workshop = Files.createTempDirectory("pz3d-workshop");
        // Workshop projects go into a fresh temporary folder, so each run starts with no packs
        // there.
        SteamWorkshop.instance.workshopFolder = workshop.toUri();
        crate = IsoWorld.instance.currentCell.getGridSquare(86, 86, 0).getObjects().get(1);
    }

    /** The menu after frames and polls, once it meets the condition (the menu polls the background work). */
    static KahluaTable menu(Predicate<KahluaTable> ready) throws Exception {
        // Up to 200 rounds of one frame plus a 25 ms sleep, so roughly five seconds plus frame
        // time, before failing.
        for (int i = 0; i < 200; i++) {
            HostFixture.frames(1);
            var menu = (KahluaTable) HostFixture.pz3d("authorMenu");
            // A busy menu is skipped even when the condition already holds, since its fields may
            // still change from the background work.
            if (!(Boolean) menu.rawget("busy") && ready.test(menu)) return menu;
            Thread.sleep(25);
        }
        throw new AssertionError("authoring menu never got ready");
    }

    /**
     * Walks the menu's cards as a Lua sequence from 1 to len and returns the row with the given
     * id, or null when none matches; tests use the null to check that a card is gone.
     */
    static KahluaTable card(KahluaTable menu, String id) {
        var cards = (KahluaTable) menu.rawget("cards");
        for (int i = 1; i <= cards.len(); i++)
            if (((KahluaTable) cards.rawget(i)).rawget("id").equals(id)) return (KahluaTable) cards.rawget(i);
        return null;
    }

    /**
     * Reloads the file on each call, so each assertion sees what the last pz3d call wrote to disk.
     */
    static Properties choices() throws Exception {
        var properties = new Properties();
        try (var reader = Files.newBufferedReader(GAME.resolve("cache/Lua/PZ3D-authoring.properties"))) { properties.load(reader); }
        return properties;
    }

    /** Profile, a new workshop pack, a card made from the crate and its model as Blender would export it; once. */
    static synchronized void authored() throws Exception {
        // Runs once per class; synchronized so that two callers cannot build the pack twice.
        if (authored != null) return;
        HostFixture.pz3d("authorStart");
        menu(m -> true);
        // Creative mode is refused while no profile exists; the profile set next lets the same
        // call pass.
        assertThrows(RuntimeException.class, () -> HostFixture.pz3d("authorMode", true), "creative mode needs a profile");
        HostFixture.pz3d("authorProfile", "Tester", "", true);
        menu(m -> m.rawget("profile").equals("Tester"));
        HostFixture.pz3d("authorMode", true);
        HostFixture.pz3d("authorCreateProject", "Test", "A pack", "");
        // creativeReady marks the new project as usable; its id and folder are read from that same
        // menu snapshot.
        var menu = menu(m -> (Boolean) m.rawget("creativeReady"));
        pack = (String) menu.rawget("workingId");
        project = Path.of((String) menu.rawget("workingPath"));
        // Makes a card from the crate; the non-empty focusId that follows is the new card's id.
        HostFixture.pz3d("authorCreate", crate, false);
        authored = (String) menu(m -> !m.rawget("focusId").equals("")).rawget("focusId");
        // Writes the model where the card's default variant expects its export, then waits for the
        // card to report it exported before refreshing the pack.
        Files.writeString(project.resolve("Contents/mods/" + pack + "/common/media/pz3d/assets/carpentry_01_16-01/default.obj"), OBJ);
        menu(m -> Boolean.TRUE.equals(card(m, authored).rawget("exported")));
        HostFixture.pz3d("authorRefresh", pack, authored, true);
        menu(m -> true);
    }

    @Test
    void assetManagerListsModPacksAndKeepsTheChoices() throws Exception {
        HostFixture.pz3d("authorStart");
        // Waits until the pack's card shows up, then checks its name, the pack label and its first
        // tile source.
        var row = card(menu(m -> card(m, CARD) != null), CARD);
        assertEquals("Crate", row.rawget("name"));
        assertEquals("pz3d|loaded", row.rawget("pack"));
        assertEquals(TARGET, ((KahluaTable) row.rawget("sources")).rawget(1));

        Texture thumbnail = null;
        // The thumbnail renders over frames, so it is asked for each frame, up to 200 times, until
        // a texture comes back.
        for (int i = 0; i < 200 && thumbnail == null; i++) {
            HostFixture.frames(1);
            thumbnail = (Texture) ((KahluaTable) HostFixture.pz3d("assetThumbnail", "pz3d", CARD, false, "crate.obj")).rawget("texture");
        }
        assertNotNull(thumbnail);
        var pixels = thumbnail.getTextureId().pixels;
        // The first pixel is compared with one past the middle of the buffer; differing values
        // show that something was drawn over the background.
        assertNotEquals(pixels.getInt(0), pixels.getInt(pixels.capacity() / 2 + 4 * 192), "the model shows in the middle");

        Object phase = null;
        // The preview is requested every frame with the same view arguments until its phase reads
        // ready.
        for (int i = 0; i < 200 && !"ready".equals(phase); i++) {
            HostFixture.frames(1);
            phase = ((KahluaTable) HostFixture.pz3d("assetPreview", "pz3d", CARD, false, "crate.obj", 30.0, 20.0, 1.0, true)).rawget("phase");
        }
        assertEquals("ready", phase);

        // Choose, disable and default each rewrite the choice for TARGET: first the pack and card,
        // then none, then no key at all.
        HostFixture.pz3d("assetChoose", "pz3d", CARD, false, "");
        assertEquals("pz3d|" + CARD, choices().getProperty("visual.choice." + TARGET));
        HostFixture.pz3d("assetDisable", "pz3d", CARD, false, "");
        assertEquals("none", choices().getProperty("visual.choice." + TARGET));
        assertEquals(true, card(menu(m -> true), CARD).rawget("disabled"));
        HostFixture.pz3d("assetDefault", TARGET);
        assertFalse(choices().containsKey("visual.choice." + TARGET));

        // A switched-off pack leaves the menu until it is switched on again.
        HostFixture.pz3d("authorPackEnabled", "pz3d", false);
        assertEquals(null, card(menu(m -> true), CARD));
        HostFixture.pz3d("authorPackEnabled", "pz3d", true);
        assertNotNull(card(menu(m -> true), CARD));
    }

    @Test
    void authorToolsMakeAWorkshopPackFromAWorldObject() throws Exception {
        authored();
        // The created project has a workshop.txt, a mod.info naming the pack, and a .blend file
        // for the authored card.
        assertTrue(Files.isRegularFile(project.resolve("workshop.txt")));
        assertTrue(Files.readString(project.resolve("Contents/mods/" + pack + "/42/mod.info")).contains("name=Test [pz3d Assets Pack]"));
        assertTrue(Files.isRegularFile(project.resolve("pz3d/" + authored + "/default.blend")));
        assertEquals(true, HostFixture.pz3d("assetHasBlender", pack, authored, true));

        // The blend file opens in the desktop's program for it; without one the author sees why.
        HostFixture.pz3d("assetBlender", pack, authored, true);
        var menu = menu(m -> true);
        // Passes either way, because whether a program opens depends on the desktop; on failure
        // the message shows the error.
        assertTrue(menu.rawget("status").equals("Requested opening default.blend")
                || menu.rawget("error").toString().contains("xdg-open"), menu.rawget("error").toString());

        // A card of another pack is copied into the working pack, then removed from it.
        var selection = zombie.Lua.LuaManager.platform.newTable();
        var entry = zombie.Lua.LuaManager.platform.newTable();
        entry.rawset("mod", "pz3d");
        entry.rawset("id", CARD);
        entry.rawset("local", false);
        // The selection is a Lua sequence of entries, each giving mod, id and local, as the other
        // asset calls take them.
        selection.rawset(1, entry);
        HostFixture.pz3d("authorCopy", selection);
        // The copy lands in a new crate-01 folder of the working pack and keeps the model's file
        // name.
        Path copy = project.resolve("Contents/mods/" + pack + "/common/media/pz3d/assets/crate-01/crate.obj");
        assertEquals("Model added to your pack", menu(m -> true).rawget("status"));
        assertTrue(Files.isRegularFile(copy));
        HostFixture.pz3d("assetRemove", pack, CARD);
        assertEquals("Removed from pack", menu(m -> true).rawget("status"));
        assertFalse(Files.exists(copy));
        // The copy's grandparent is the assets folder, whose manifest must no longer list the
        // card.
        assertFalse(Files.readString(copy.getParent().getParent().resolve("assets.json")).contains(CARD));
    }

    @Test
    void workingCardsOpenedInTheMenuArePlaceableOnceInGame() throws Exception {
        authored();
        // The asset manager is first opened at the main menu, then again in game.
        AssetCatalog.clear();
        // With no current game state the card must not be placeable; finally puts the in-game
        // state back, so the next assertion and the later tests run in game.
        zombie.GameWindow.states.current = null;
        try {
            assertEquals(false, card((KahluaTable) HostFixture.pz3d("authorMenu"), authored).rawget("placeable"));
        } finally {
            zombie.GameWindow.states.current = zombie.gameStates.IngameState.instance;
        }
        assertEquals(true, card((KahluaTable) HostFixture.pz3d("authorMenu"), authored).rawget("placeable"));
    }

    @Test
    void placementEditorSavesTheDraggedModel() throws Exception {
        authored();
        HostFixture.pz3d("toggle");
        // Enters the 3D view, waiting up to 3000 frames.
        for (int i = 0; i < 3000 && !(Boolean) HostFixture.pz3d("active"); i++) HostFixture.frames(1);
        RuntimeException refused = null;
        // Opening may be refused while the view settles, so it is retried each frame for up to 200
        // frames; the last refusal becomes the failure message.
        for (int i = 0; i < 200 && !(Boolean) HostFixture.pz3d("authorSceneActive"); i++) {
            HostFixture.frames(1);
            try { HostFixture.pz3d("authorSceneOpen", authored, crate); } catch (RuntimeException e) { refused = e; }
        }
        assertEquals(true, HostFixture.pz3d("authorSceneActive"), String.valueOf(refused));
        // Cancelling closes the editor, which is then opened again for the drag.
        HostFixture.pz3d("authorCancelPlacement");
        assertEquals(false, HostFixture.pz3d("authorSceneActive"));

        HostFixture.pz3d("authorSceneOpen", authored, crate);
        // The editor's camera settles over its first frames; the handles are read after.
        HostFixture.pz3d("authorSceneMenu", 1280.0, 720.0);
        HostFixture.frames(5);
        var scene = (KahluaTable) HostFixture.pz3d("authorSceneMenu", 1280.0, 720.0);
        assertEquals("move", scene.rawget("tool"));
        // Drag the first move handle past its tip with the mouse (the editor reads the window's pointer).
        var handle = (KahluaTable) ((KahluaTable) scene.rawget("lines")).rawget(1);
        float x0 = ((Number) handle.rawget("x")).floatValue(), y0 = ((Number) handle.rawget("y")).floatValue();
        float x1 = ((Number) handle.rawget("endX")).floatValue(), y1 = ((Number) handle.rawget("endY")).floatValue();
        int[] wx = new int[1], wy = new int[1];
        // Handle coordinates are relative to the window, so the window's position is added to get
        // the screen coordinates the robot uses.
        GLFW.glfwGetWindowPos(Display.getWindow(), wx, wy);
        var robot = new Robot();
        // Example: a handle from x0 = 100 to x1 = 160 is grabbed at its middle, 130, and then
        // dragged to 2·160 − 100 = 220, one handle length past its tip.
        robot.mouseMove(wx[0] + Math.round((x0 + x1) / 2), wy[0] + Math.round((y0 + y1) / 2));
        HostFixture.frames(3);
        // Frames between the robot steps let the editor see the hover, press, drag and release in
        // separate frames.
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        HostFixture.frames(3);
        robot.mouseMove(wx[0] + Math.round(2 * x1 - x0), wy[0] + Math.round(2 * y1 - y0));
        HostFixture.frames(3);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        HostFixture.frames(3);

        // Saving closes the editor and writes the placement into the working pack's manifest,
        // which is read back below.
        HostFixture.pz3d("authorSavePlacement");
        assertEquals("Placement saved for all matching instances", menu(m -> true).rawget("status"));
        assertEquals(false, HostFixture.pz3d("authorSceneActive"));
        var manifest = new org.json.JSONObject(Files.readString(project.resolve("Contents/mods/" + pack + "/common/media/pz3d/assets/assets.json")));
        var placement = manifest.getJSONArray("assets").getJSONObject(0).getJSONObject("variants").getJSONObject("default")
                .getJSONArray("bindings").getJSONObject(0).getJSONObject("placement");
        // After the drag along the first handle, the first position component must exceed 0.2.
        assertTrue(placement.getJSONArray("position").getDouble(0) > 0.2, placement.toString());
    }
}
