package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.opengl.GL11;

import example.Host;
import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.core.PerformanceSettings;
import zombie.core.SpriteRenderer;
import zombie.core.opengl.RenderThread;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.fboRenderChunk.FBORenderCell;
import zombie.iso.sprite.IsoSprite;
import zombie.ui.UIManager;

/** Enter and leave the 3D view (6), draw the world (7), hide the iso draw (8), pacing (9), warm world (10). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewTest {
    static Robot robot;

    @BeforeAll
    static void start() throws Exception {
        // Settings start from their defaults (an earlier run may have stored others).
        Files.deleteIfExists(Path.of("target", "test-game", "ViewTest", "cache", "Lua", "PZ3D.properties"));
        FBORenderCell.instance = new CountingCell();
        HostFixture.client("ViewTest");
        robot = new Robot();
        robot.mouseMove(640, 360);
    }

    /** Entry waits for background preparation: frames for at most 20 s. */
    static void untilActive() {
        for (long end = System.nanoTime() + 20_000_000_000L; !Main.active() && System.nanoTime() < end; ) HostFixture.frames(1);
        assertTrue(Main.active(), "3D view entered");
    }

    static String lastMode() {
        synchronized (LuaEventManager.events) {
            return LuaEventManager.events.stream().filter(e -> e.name().equals("OnPZ3DMode"))
                    .reduce((a, b) -> b).map(e -> (String) e.args().get(1)).orElse(null);
        }
    }

    static void press(int key) {
        robot.keyPress(key);
        HostFixture.frames(1);
        robot.keyRelease(key);
        HostFixture.frames(1);
    }

    /** Before 3D is shown the host's iso draw (IsoWorld.render) runs its tile passes; nothing is skipped. */
    @Test
    @Order(0)
    void isoDrawRunsWhile3dIsOff() {
        long skipped = count("isoSkipped"), prepared = count("isoPrepSkipped"), weather = count("isoWeatherSkipped"), tiles = CountingCell.tiles;
        HostFixture.frames(2);
        assertEquals(tiles + 2, CountingCell.tiles, "renderTilesInternal once a frame");
        assertEquals(skipped, count("isoSkipped"));
        assertEquals(prepared, count("isoPrepSkipped"));
        assertEquals(weather, count("isoWeatherSkipped"));
    }

    /** An entry request is dropped for a dead player or another game version; no allowed view refuses it. */
    @Test
    @Order(1)
    void entryGateRefusesDeadPlayerOtherVersionAndNoAllowedView() {
        var core = Core.getInstance();
        core.version = "42.20.0";
        HostFixture.pz3d("toggle");
        assertTrue((double) HostFixture.pz3d("transitionMillis") >= 0, "entry requested");
        HostFixture.frames(1);
        assertEquals(-1.0, HostFixture.pz3d("transitionMillis"));
        core.version = "42.21.0";

        IsoPlayer.instance.dead = true;
        HostFixture.pz3d("toggle");
        HostFixture.frames(1);
        assertEquals(-1.0, HostFixture.pz3d("transitionMillis"));
        IsoPlayer.instance.dead = false;

        HostFixture.pz3d("setClientKey", "viewModes", 0.0);
        assertEquals(false, HostFixture.pz3d("cameraModeAllowed", 2.0));
        HostFixture.pz3d("toggle");
        assertEquals(-1.0, HostFixture.pz3d("transitionMillis"));
        // No allowed view also made the default view "none"; the settings restore both.
        HostFixture.pz3d("setClientKey", "viewModes", 7.0);
        HostFixture.pz3d("setClientKey", "defaultView", 1.0);
        HostFixture.frames(2);
        assertFalse(Main.active());
    }

    /** The Insert key and the Lua calls enter, switch and leave the view. */
    @Test
    @Order(2)
    void toggleKeyAndLuaCallsEnterSwitchAndLeave() {
        press(KeyEvent.VK_INSERT);
        untilActive();
        assertEquals("enter", lastMode());
        int mode = (int) HostFixture.pz3d("cameraMode");
        HostFixture.pz3d("togglePerspective");
        assertEquals(ViewPermissions.next(mode), HostFixture.pz3d("cameraMode"));
        HostFixture.pz3d("cameraMode", 1.0);
        assertEquals(1, HostFixture.pz3d("cameraMode"));
        press(KeyEvent.VK_INSERT);
        assertFalse(Main.active());
        assertEquals("exit", lastMode());

        HostFixture.pz3d("startPlayer");
        untilActive();
        assertEquals(1, HostFixture.pz3d("cameraMode"), "the default view");
        HostFixture.pz3d("exit");
        assertFalse(Main.active());
        HostFixture.pz3d("cameraMode", 2.0);
        untilActive();
        assertEquals(2, HostFixture.pz3d("cameraMode"));
        HostFixture.pz3d("leaveWorld");
        assertFalse(Main.active());
        assertFalse(mirror().started(), "the mirror is closed on leaving the world");
        HostFixture.pz3d("cameraMode", 2.0);
        untilActive();
    }

    /** The frame shows the world, and an object added to or removed from a chunk shows with the next refresh. */
    @Test
    @Order(3)
    void worldIsDrawnAndFollowsChunkChanges() throws Exception {
        // The near world streams in over some frames; it is complete once frames stop changing.
        BufferedImage before = shot();
        for (int i = 0, same = 0; i < 60 && same < 6; i++) {
            BufferedImage next = shot();
            same = changed(before, next) == 0 ? same + 1 : 0;
            before = next;
        }
        // Not a blank (black) frame, nor one flat colour: sky, ground and the room.
        assertTrue(changed(before, flat(0)) > 800_000, "the frame is drawn");
        assertTrue(changed(before, flat(before.getRGB(0, 719))) > 100_000, "the world is drawn");

        var square = IsoWorld.instance.currentCell.getGridSquare(89, 86, 0);
        var crate = new IsoObject();
        crate.sprite = new IsoSprite("carpentry_01_16", Texture.sharedTextures.get("carpentry_01_16"));
        // What the game does when an object is added or removed: the chunk's level is invalidated.
        // The mirror refreshes at most every 250 ms, so the change shows within some frames.
        square.AddTileObject(crate);
        square.getChunk().invalidateRenderChunkLevel(0, 0x40);
        int added = 0;
        for (long until = System.nanoTime() + 2_000_000_000L; added == 0 && System.nanoTime() < until; ) added = changed(before, shot());
        assertTrue(added > 5_000, "the added crate is drawn");
        square.RemoveTileObject(crate);
        square.getChunk().invalidateRenderChunkLevel(0, 0x80);
        int left = added;
        for (long until = System.nanoTime() + 2_000_000_000L; left > 0 && System.nanoTime() < until; ) left = changed(before, shot());
        assertEquals(0, left, "the removed crate is gone");
    }

    /** A streaming wave takes at most the region allowance of changed chunks (a region is one chunk), nearest first. */
    @Test
    void streamingWaveTakesTheNearestChangedChunks() {
        var chunks = new java.util.ArrayList<WorldStream.Chunk>();
        for (int x = 4; x >= 0; x--) chunks.add(new WorldStream.Chunk(new WorldStream.Key(x, 0), 1, List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), java.util.Map.of(), List.of(), List.of(), List.of(), List.of(), 0));
        var wave = new RegionWork().select(List.of(), chunks, new Object[0], new Object[0], 0, 0, 4);
        assertEquals(List.of(3, 2, 1, 0), wave.chunks().stream().map(chunk -> chunk.key().x()).toList());
        assertEquals(List.of(false, 5, 4), List.of(wave.complete(), wave.changed(), wave.largest()));
    }

    /** While 3D is shown the host's iso tile passes, their preparation and weather particles are skipped; the setting restores them. */
    @Test
    @Order(4)
    void isoDrawIsSkippedWhile3dIsShown() {
        long skipped = count("isoSkipped"), prepared = count("isoPrepSkipped"), weather = count("isoWeatherSkipped"), tiles = CountingCell.tiles;
        HostFixture.frames(1);
        // Both tile passes (FBO and legacy), the seven preparation calls and the particles.
        assertEquals(skipped + 2, count("isoSkipped"));
        assertEquals(prepared + 7, count("isoPrepSkipped"));
        assertEquals(weather + 1, count("isoWeatherSkipped"));
        assertEquals(tiles, CountingCell.tiles, "renderTilesInternal skipped");
        HostFixture.pz3d("setClientOption", "suppressIsoDraw", false);
        HostFixture.frames(1);
        assertEquals(skipped + 2, count("isoSkipped"));
        assertEquals(prepared + 7, count("isoPrepSkipped"));
        assertEquals(tiles + 1, CountingCell.tiles, "renderTilesInternal runs again");
        HostFixture.pz3d("setClientOption", "suppressIsoDraw", true);
    }

    /** The render step presents the retained frame with the UI layer on its own cadence, at the frame cap. */
    @Test
    @Order(5)
    void retainedFrameIsPresentedWithUiAtTheFrameCap() throws Exception {
        // The game's UI, drawn in the host's UI pass into the UI FBO the host made: a red square at the top left.
        java.util.function.Consumer<LuaEventManager.Event> redSquare = event -> {
            if (event.name().equals("OnPostUIDraw")) SpriteRenderer.instance.drawGeneric(new TextureDraw.GenericDrawer() {
                @Override public void render() {
                    GL11.glEnable(GL11.GL_SCISSOR_TEST);
                    GL11.glScissor(0, 720 - 64, 64, 64);
                    GL11.glClearColor(1, 0, 0, 1);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
                    GL11.glClearColor(0, 0, 0, 0);
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
                }
            });
        };
        LuaEventManager.handlers.add(redSquare);
        try {
            HostFixture.frames(2);
            long presented = count("independentFrames");
            PerformanceSettings.lockFPS = 2;
            long started = System.nanoTime();
            HostFixture.frames(3);
            long millis = (System.nanoTime() - started) / 1_000_000;
            PerformanceSettings.lockFPS = 60;
            assertEquals(presented + 3, count("independentFrames"));
            assertTrue(millis >= 950, "two 500 ms slots waited, took " + millis);

            // A render step with no new game frame presents the retained frame and the UI again.
            RenderThread.lockStepRenderStep();
            assertEquals(presented + 4, count("independentFrames"));
            var image = ImageIO.read(saved().toFile());
            assertEquals(0xff0000, image.getRGB(10, 10) & 0xffffff);
            assertTrue((image.getRGB(640, 600) & 0xffffff) != 0xff0000);
        } finally {
            LuaEventManager.handlers.remove(redSquare);
        }
        assertEquals(1280, UIManager.uiFbo.getTexture().getWidth(), "the host made the UI FBO at the screen size");
    }

    /** After leaving, the world stays warm past the grace period unless warmWorld is off; warm re-entry is immediate. */
    @Test
    @Order(6)
    void worldStaysWarmInTheIsoView() {
        HostFixture.pz3d("setClientOption", "warmWorld", true);
        HostFixture.pz3d("toggle");
        assertFalse(Main.active());
        long started = System.nanoTime();
        while (System.nanoTime() - started < WarmWorld.GRACE + 500_000_000L) HostFixture.frames(1);
        assertTrue(mirror().started(), "warm after the grace period");
        HostFixture.pz3d("setClientOption", "warmWorld", false);
        HostFixture.frames(1);
        assertFalse(mirror().started(), "released without warmWorld");
        HostFixture.pz3d("setClientOption", "warmWorld", true);
        // The mirror restarts at its next sync (every 100 ms).
        for (long end = System.nanoTime() + 2_000_000_000L; !mirror().started() && System.nanoTime() < end; ) HostFixture.frames(1);
        assertTrue(mirror().started(), "prewarmed again");
        HostFixture.pz3d("toggle");
        HostFixture.frames(2);
        assertTrue(Main.active(), "a warm world enters at once");
    }

    /** The game's FBO iso renderer, counting its tile draws (renderTilesInternal). */
    static final class CountingCell extends FBORenderCell {
        static long tiles;

        @Override
        public void renderTilesInternal() {
            tiles++;
            super.renderTilesInternal();
        }
    }

    static long count(String name) {
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(NativeWorldRender.diagnostics() + " " + RetainedRender.diagnostics());
        assertTrue(m.find(), name);
        return Long.parseLong(m.group(1));
    }

    static WorldMirror mirror() {
        try {
            var field = Main.class.getDeclaredField("worldMirror");
            field.setAccessible(true);
            return (WorldMirror) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs one frame and reads it back as shown. */
    static BufferedImage shot() throws Exception {
        Path png = Path.of("target", "test-game", "ViewTest", "frame.png");
        var field = Host.class.getDeclaredField("saveTo");
        field.setAccessible(true);
        field.set(null, png);
        HostFixture.frames(1);
        return ImageIO.read(png.toFile());
    }

    /** The frame last presented. */
    static Path saved() throws Exception {
        Path png = Files.createTempFile("view", ".png");
        Host.save(png);
        return png;
    }

    static BufferedImage flat(int rgb) {
        var image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 720; y++) for (int x = 0; x < 1280; x++) image.setRGB(x, y, rgb);
        return image;
    }

    /** Pixels whose colour differs by more than a little. */
    static int changed(BufferedImage a, BufferedImage b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                if (Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255))
                        + Math.abs((p & 255) - (q & 255)) > 24) count++;
            }
        return count;
    }
}
