/*
 * Checks the 3D view's camera modes, its takeover of keyboard and mouse, and how it hands the
 * pointer to the game's UI, in a test client where a java.awt.Robot presses keys as real window
 * events. enter binds the game's keys, enters the 3D view and sets camera mode 2, and the tests
 * return to that mode after switching. press holds a key across frames, and events gives a
 * snapshot of the Lua events the mod raised under a given name, so a test can count them before
 * and after.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjglx.opengl.Display;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.input.GameKeyboard;
import zombie.input.Mouse;
import zombie.ui.UIElement;

/** Camera modes, zoom and free camera (13), input takeover (14), UI focus handshake (15). */
class CameraInputTest {
    /**
     * Shared by all tests; its moves and presses act on the real desktop pointer and keyboard.
     */
    static Robot robot;

    /**
     * The game's key bindings (host key codes) and a 3D session in third person. Keys reach the
     * window as real X events, since the mod reads GLFW itself.
     */
    @BeforeAll
    static void enter() throws Exception {
        HostFixture.client("CameraInputTest");
        bindGameKeys();
        robot = new Robot();
        // A fixed starting spot for the pointer; the mouse-look test later moves it 100 pixels
        // right of here.
        robot.mouseMove(640, 360);
        HostFixture.pz3d("toggle");
        // Waits up to 400 frames for the 3D view to become active.
        for (int i = 0; i < 400 && !Main.active(); i++) HostFixture.frames(1);
        assertTrue(Main.active(), "3D view entered");
        HostFixture.pz3d("cameraMode", 2.0);
        HostFixture.frames(2);
    }

    /** What the game's options hold: movement, interact and the native action keys. */
    static void bindGameKeys() {
        var keys = Core.getInstance().keys;
        // Two putAll calls are needed because Map.of takes at most ten pairs; the tests assert on
        // these codes, for example Forward 17 and Shout 16.
        keys.putAll(java.util.Map.of("Forward", 17, "Backward", 31, "Left", 30, "Right", 32,
                "Run", 42, "Interact", 18, "Crouch", 46, "Melee", 57, "Aim", 29, "Shout", 16));
        keys.putAll(java.util.Map.of("Hotbar 1", 2, "Hotbar 2", 3, "Map", 50, "VehicleRadialMenu", 47));
    }

    /**
     * Holds a key for some frames, then releases it. A frame polls keys before it pumps the
     * window's events, so each change is seen one frame later.
     */
    static void press(int awtKey, int frames) {
        robot.keyPress(awtKey);
        HostFixture.frames(frames + 1);
        robot.keyRelease(awtKey);
        HostFixture.frames(2);
    }

    static List<LuaEventManager.Event> events(String name) {
        // Reads under the list's lock, and toList returns a fixed snapshot, so a count taken
        // before a press can be compared with one taken after.
        synchronized (LuaEventManager.events) {
            return LuaEventManager.events.stream().filter(e -> e.name().equals(name)).toList();
        }
    }

    @Test
    void cameraModesZoomTopDownAndDebugFreeCamera() {
        HostFixture.pz3d("cameraMode", 1.0);
        HostFixture.frames(1);
        assertEquals(1, HostFixture.pz3d("cameraMode"));
        HostFixture.pz3d("cameraMode", 2.0);
        HostFixture.frames(1);
        assertEquals(2, HostFixture.pz3d("cameraMode"));

        // The wheel zooms the third-person camera and is taken from the game.
        float before = Camera.distance();
        // One wheel step; the frame must consume it back to 0, so that the game does not zoom as
        // well.
        Mouse.wheelDelta = 1;
        HostFixture.frames(1);
        assertEquals(0, Mouse.wheelDelta);
        assertTrue(Camera.distance() < before, "wheel zoomed in");
        // The new distance is stored on the player's mod data as a Lua number, hence the double.
        assertEquals((double) Camera.distance(), IsoPlayer.getInstance().getModData().rawget("PZ3D.CameraDistance"));

        HostFixture.pz3d("cameraMode", 3.0);
        HostFixture.frames(1);
        assertEquals(3, HostFixture.pz3d("cameraMode"));
        assertTrue(TopDown.active());
        // Top-down follows the game's own zoom (a zoom-out factor): twice it, twice the distance.
        float far = TopDown.distance();
        Core.getInstance().zoom = 2;
        assertEquals(far * 2, TopDown.distance(), 1e-4);
        // Zoom is put back before leaving top-down, so later checks use the default.
        Core.getInstance().zoom = 1;
        HostFixture.pz3d("cameraMode", 2.0);
        HostFixture.frames(1);

        // The free camera key acts only in the game's debug mode.
        HostFixture.pz3d("setClientKey", "freeCameraKey", 33.0);
        press(KeyEvent.VK_F, 2);
        assertFalse(FreeCamera.active());
        Core.debug = true;
        press(KeyEvent.VK_F, 2);
        assertTrue(FreeCamera.active());
        // Pose before flying; holding W while free must change it, and the third F press turns the
        // camera off again.
        var pose = FreeCamera.snapshot();
        press(KeyEvent.VK_W, 3);
        assertNotEquals(pose, FreeCamera.snapshot(), "the free camera flies on its own keys");
        press(KeyEvent.VK_F, 2);
        assertFalse(FreeCamera.active());
        Core.debug = false;
    }

    @Test
    void movementMouseLookAndKeysReachTheMod() {
        // Held rather than pressed: while W is down the mod reads forward as 1, and the game's
        // keyboard sees nothing on the Forward code.
        robot.keyPress(KeyEvent.VK_W);
        HostFixture.frames(2);
        assertEquals(1f, Input.latest().forward());
        assertFalse(GameKeyboard.isKeyDown(17), "the game does not see a key the 3D view owns");
        robot.keyRelease(KeyEvent.VK_W);
        HostFixture.frames(2);
        assertEquals(0f, Input.latest().forward());
        // After the release the cursor is still disabled, because the 3D view keeps capture.
        assertEquals(GLFW.GLFW_CURSOR_DISABLED, GLFW.glfwGetInputMode(Display.getWindow(), GLFW.GLFW_CURSOR));

        float yaw = LookState.get().yaw();
        // A 100-pixel move right of the starting spot must change the yaw.
        robot.mouseMove(740, 360);
        HostFixture.frames(2);
        assertNotEquals(yaw, LookState.get().yaw(), "mouse-look turned the view");

        // Each key is checked by counting its events before and after the press; the digit 1 must
        // raise exactly one slot action with number 1.
        int actions = events("OnPZ3DAction").size();
        press(KeyEvent.VK_1, 1);
        var slot = events("OnPZ3DAction");
        assertEquals(actions + 1, slot.size());
        assertEquals(List.of(IsoPlayer.getInstance(), "slot", 1.0), slot.getLast().args());

        int keys = events("OnPZ3DNativeKey").size();
        press(KeyEvent.VK_Q, 2);
        // Only events after the earlier count are kept; the first must be the press and the last
        // the release of code 16, the Shout binding.
        var shout = events("OnPZ3DNativeKey").subList(keys, events("OnPZ3DNativeKey").size());
        assertEquals(List.of("press", 16.0), shout.getFirst().args());
        assertEquals(List.of("release", 16.0), shout.getLast().args());

        int maps = events("OnPZ3DMap").size();
        press(KeyEvent.VK_M, 1);
        assertEquals(List.of("press"), events("OnPZ3DMap").get(maps).args());
    }

    @Test
    void uiFocusHandshakeReleasesAndRetakesThePointer() {
        assertTrue((Boolean) HostFixture.pz3d("capture"));
        // Escape asks the game to pause; its pause menu then reports itself open.
        int modes = events("OnPZ3DMode").size();
        press(KeyEvent.VK_ESCAPE, 1);
        var player = IsoPlayer.getInstance();
        assertEquals(List.of(List.of(player, "ui"), List.of(player, "pause")), events("OnPZ3DMode")
                .subList(modes, modes + 2).stream().map(LuaEventManager.Event::args).toList());
        // The menu reporting itself open releases the pointer: capture goes off, the cursor is
        // normal, and the 3D pointer is not handed to the UI.
        HostFixture.pz3d("menuUi", true);
        HostFixture.frames(1);
        assertFalse((Boolean) HostFixture.pz3d("capture"));
        assertFalse((Boolean) HostFixture.pz3d("pointerUi"));
        assertEquals(GLFW.GLFW_CURSOR_NORMAL, GLFW.glfwGetInputMode(Display.getWindow(), GLFW.GLFW_CURSOR));
        // While the menu is open, a held W reaches the game's keyboard but not the mod.
        robot.keyPress(KeyEvent.VK_W);
        HostFixture.frames(2);
        assertEquals(0f, Input.latest().forward(), "the open menu keeps the 3D view still");
        assertTrue(GameKeyboard.isKeyDown(17), "the game's menu sees the key");
        robot.keyRelease(KeyEvent.VK_W);
        // Closing the menu retakes capture after the frames.
        HostFixture.pz3d("menuUi", false);
        HostFixture.frames(2);
        assertTrue((Boolean) HostFixture.pz3d("capture"));

        // An open map counts as UI and releases capture the same way.
        HostFixture.pz3d("mapUi", true);
        HostFixture.frames(1);
        assertTrue((Boolean) HostFixture.pz3d("ui"));
        assertFalse((Boolean) HostFixture.pz3d("capture"));
        HostFixture.pz3d("mapUi", false);
        HostFixture.frames(1);

        // The game's context menu opened on the pointed object takes the pointer until it hides.
        var menu = new UIElement();
        HostFixture.pz3d("pointerContext", player.getCurrentSquare().getFloor(), menu);
        assertTrue((Boolean) HostFixture.pz3d("ui"));
        assertFalse((Boolean) HostFixture.pz3d("capture"));
        assertTrue((Boolean) HostFixture.pz3d("pointerUi"), "the game's UI gets the 3D pointer");
        // Hiding the element is enough; the next frame retakes the pointer without any close call.
        menu.visible = false;
        HostFixture.frames(1);
        assertTrue((Boolean) HostFixture.pz3d("capture"));

        // With both the vehicle and seat UI open, capture stays off; closing the vehicle UI also
        // closes the seat UI, and only then is no UI open.
        HostFixture.pz3d("vehicleUi", true);
        HostFixture.pz3d("vehicleSeatUi", true);
        HostFixture.frames(1);
        assertFalse((Boolean) HostFixture.pz3d("capture"));
        HostFixture.pz3d("vehicleUi", false);
        assertEquals(false, HostFixture.pz3d("vehicleSeatUi"), "closing the vehicle UI closes its seat UI");
        HostFixture.frames(1);
        assertFalse((Boolean) HostFixture.pz3d("ui"));
        assertTrue((Boolean) HostFixture.pz3d("capture"));
    }
}
