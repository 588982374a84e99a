package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;
import org.lwjglx.opengl.Display;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.input.Mouse;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoObjectPicker;
import zombie.iso.IsoWorld;
import zombie.iso.Vector2;
import zombie.iso.objects.GridSquareEdgeFacingDirection;
import zombie.iso.objects.IsoDoor;
import zombie.ui.UIManager;

/** World interaction (16) and 3D picking for the game's tools (17). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InteractionTest {
    static Robot robot;

    @BeforeAll
    static void enter() throws Exception {
        HostFixture.client("InteractionTest");
        robot = new Robot();
        robot.mouseMove(640, 360);
        HostFixture.pz3d("toggle");
        for (int i = 0; i < 400 && !Main.active(); i++) HostFixture.frames(1);
        assertTrue(Main.active(), "3D view entered");
    }

    static IsoGridSquare square(int x, int y) { return IsoWorld.instance.currentCell.getGridSquare(x, y, 0); }

    /** Puts the pointer on the screen point of a floor point in the top-down view. */
    static int[] pointAt(double x, double y) {
        int sx = (int) Math.round((Double) HostFixture.pz3d("topDownScreenX", x, y, 0.0));
        int sy = (int) Math.round((Double) HostFixture.pz3d("topDownScreenY", x, y, 0.0));
        robot.mouseMove(sx, sy);
        HostFixture.frames(2);
        return new int[] {sx, sy};
    }

    /** The player steps to (x, y); the 3D view follows. */
    static void standAt(float x, float y) {
        var player = IsoPlayer.getInstance();
        player.getCurrentSquare().getMovingObjects().remove(player);
        player.x = x;
        player.y = y;
        player.setCurrentSquare(square((int) x, (int) y));
        square((int) x, (int) y).getMovingObjects().add(player);
        HostFixture.frames(3);
    }

    /** A short tap (released within the game's hold time). */
    static void press(int awtKey) {
        // A letter's AWT key code is its GLFW key code.
        robot.keyPress(awtKey);
        HostFixture.ticksUntil(() -> GLFW.glfwGetKey(Display.getWindow(), awtKey) == GLFW.GLFW_PRESS);
        robot.keyRelease(awtKey);
        HostFixture.ticksUntil(() -> GLFW.glfwGetKey(Display.getWindow(), awtKey) == GLFW.GLFW_RELEASE);
        HostFixture.frames(2);
    }

    /** Runs the action while a Lua handler (as the game's scripts add to events) answers events. */
    static void withLua(Consumer<LuaEventManager.Event> handler, Runnable action) {
        LuaEventManager.handlers.add(handler);
        try {
            action.run();
        } finally {
            LuaEventManager.handlers.remove(handler);
        }
    }

    /** The arguments of the last event of the given name. */
    static List<Object> last(String name) {
        synchronized (LuaEventManager.events) {
            return LuaEventManager.events.reversed().stream().filter(e -> e.name().equals(name)).findFirst().map(LuaEventManager.Event::args).orElse(null);
        }
    }

    /** The arguments of the last OnPZ3DInteractionInput of the given kind. */
    static List<Object> lastInput(String kind) {
        synchronized (LuaEventManager.events) {
            return LuaEventManager.events.reversed().stream().filter(e -> e.name().equals("OnPZ3DInteractionInput")
                    && e.args().get(3).equals(kind)).findFirst().map(LuaEventManager.Event::args).orElse(null);
        }
    }

    @Test
    @Order(1)
    void theInteractKeyUsesWhatThePlayerFacesInFirstPerson() {
        var player = IsoPlayer.getInstance();
        var door = (IsoDoor) square(86, 84).getDoor(GridSquareEdgeFacingDirection.NORTH_SOUTH);
        IsoObject crate = square(86, 86).getObjects().get(1);
        // Inside the room in first person, facing north at the door: it is hovered, and E opens and closes it.
        HostFixture.pz3d("cameraMode", 1.0);
        standAt(86.5f, 85.3f);
        for (int i = 0; i < 200 && (lastInput("hover") == null || lastInput("hover").get(1) != door); i++) HostFixture.frames(1);
        assertSame(door, lastInput("hover").get(1), "the faced door is hovered");
        press(KeyEvent.VK_E);
        assertTrue(door.IsOpen(), "E opened the door");
        press(KeyEvent.VK_E);
        assertFalse(door.IsOpen(), "E closed it again");

        // Facing the crate: the game's Lua is asked for its use hint; an answer makes E the game's action.
        standAt(86.5f, 87.4f);
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "hover", 0, false), lastInput("hover"));
        assertEquals("E", HostFixture.pz3d("interactionKeyLabel"), "the prompt names the game's Interact key");
        withLua(e -> {
            if (e.name().equals("OnPZ3DUseProbe") && e.args().get(1) == crate) HostFixture.pz3d("nativeUseHint", "ContextMenu_Disassemble");
        }, () -> press(KeyEvent.VK_E));
        assertEquals(Arrays.asList(player, crate, false), last("OnPZ3DInteract"));
        assertEquals(Arrays.asList(player, crate), last("OnPZ3DUseProbe"));

        // The wheel over the crate is offered to Lua with the crate and its container.
        robot.mouseWheel(-1);
        HostFixture.frames(2);
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "wheel", 1), lastInput("wheel"));
        assertEquals(0, Mouse.wheelDelta, "the 3D view took the wheel from the game");

        // With the game's first-person clicks on, left and right clicks on the crate go to Lua with it.
        HostFixture.pz3d("interactionClicks", true, false);
        for (int button : new int[] {InputEvent.BUTTON1_DOWN_MASK, InputEvent.BUTTON3_DOWN_MASK}) {
            int glfwButton = button == InputEvent.BUTTON1_DOWN_MASK ? GLFW.GLFW_MOUSE_BUTTON_LEFT : GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            robot.mousePress(button);
            HostFixture.ticksUntil(() -> GLFW.glfwGetMouseButton(Display.getWindow(), glfwButton) == GLFW.GLFW_PRESS);
            robot.mouseRelease(button);
            HostFixture.ticksUntil(() -> GLFW.glfwGetMouseButton(Display.getWindow(), glfwButton) == GLFW.GLFW_RELEASE);
            HostFixture.frames(2);
        }
        HostFixture.pz3d("interactionClicks", false, false);
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "left", 0, false), lastInput("left"));
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "right", 0, false), lastInput("right"));

        // While the game's action runs, Lua leases the player's motion: W (facing north) reaches the game's
        // move vector on its isometric axes, and the game's aim is zeroed.
        HostFixture.pz3d("interactionAction", true);
        player.aimVector.set(1, 0);
        robot.keyPress(KeyEvent.VK_W);
        HostFixture.frames(2);
        Vector2 move = player.getInputMoveVector(), aim = player.getAimVector(new Vector2());
        float[] seen = {move.x, move.y, aim.x, aim.y};
        robot.keyRelease(KeyEvent.VK_W);
        HostFixture.pz3d("interactionAction", false);
        player.aimVector.set(0, 0);
        HostFixture.frames(2);
        assertEquals(0.5f, seen[0], 1e-3);
        assertEquals(-0.5f, seen[1], 1e-3);
        assertEquals(0f, seen[2]);
        assertEquals(0f, seen[3]);

        // Without a hint, E opens the crate's container through Lua.
        press(KeyEvent.VK_E);
        assertEquals(Arrays.asList(player, crate.getContainer()), last("OnPZ3DContainer"));
    }

    @Test
    @Order(2)
    void hoverWheelAndClicksReachLua() {
        HostFixture.pz3d("cameraMode", 3.0);
        HostFixture.frames(2);
        pointAt(86.5, 86.5);
        IsoObject crate = square(86, 86).getObjects().get(1);
        var player = IsoPlayer.getInstance();
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "hover", 0, false), lastInput("hover"));

        // The wheel is offered to Lua for the pointed object; native controls leave it to the game.
        robot.mouseWheel(-1);
        HostFixture.frames(2);
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "wheel", 1), lastInput("wheel"));
        assertEquals(1, Mouse.wheelDelta);
        Mouse.wheelDelta = 0; // the game's next mouse update would clear it
        // A Lua handler that takes the wheel keeps it from the game.
        withLua(e -> {
            if (e.name().equals("OnPZ3DInteractionInput") && e.args().get(3).equals("wheel")) HostFixture.pz3d("interactionWheelHandled", true);
        }, () -> {
            robot.mouseWheel(1);
            HostFixture.frames(2);
        });
        assertEquals(Arrays.asList(player, crate, crate.getContainer(), "wheel", -1), lastInput("wheel"));
        assertEquals(0, Mouse.wheelDelta);

        HostFixture.pz3d("cameraMode", 1.0);
        HostFixture.frames(3);
        robot.mousePress(InputEvent.BUTTON2_DOWN_MASK);
        HostFixture.frames(2);
        robot.mouseRelease(InputEvent.BUTTON2_DOWN_MASK);
        HostFixture.frames(2);
        assertEquals(Arrays.asList(player, null, null, "middle", 0), lastInput("middle"));

        // In quick mode a left click goes to Lua without a target.
        HostFixture.pz3d("interactionQuick", true);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        HostFixture.frames(2);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        HostFixture.frames(2);
        HostFixture.pz3d("interactionQuick", false);
        assertEquals(Arrays.asList(player, null, null, "left", 0), lastInput("left"));
    }

    @Test
    @Order(3)
    void gamePickerGetsThePointersPick() {
        HostFixture.pz3d("cameraMode", 3.0);
        HostFixture.frames(2);
        int[] screen = pointAt(86.5, 86.5);
        assertEquals(86.5, (Double) HostFixture.pz3d("topDownWorldX", (double) screen[0], (double) screen[1], 0.0), 0.2);
        assertEquals(86.5, (Double) HostFixture.pz3d("topDownWorldY", (double) screen[0], (double) screen[1], 0.0), 0.2);

        IsoObjectPicker.ClickObject picked = IsoObjectPicker.Instance.Pick(screen[0], screen[1]);
        assertNotNull(picked, "the game's picker gets the 3D pick");
        assertSame(square(86, 86), picked.square);
        assertSame(square(86, 86).getObjects().get(1), picked.tile, "the crate on it");
        assertSame(picked.tile, IsoObjectPicker.Instance.ContextPick(screen[0], screen[1]).tile);
        assertTrue(UIManager.checkPicked());
        assertEquals(86f, UIManager.getPickedTile().x);
        assertEquals(86f, UIManager.getPickedTile().y);

        // The pick follows the pointer.
        screen = pointAt(90.5, 87.5);
        assertSame(square(90, 87), IsoObjectPicker.Instance.Pick(screen[0], screen[1]).square);
        Vector2 tile = UIManager.getTileFromMouse(screen[0], screen[1], 0);
        assertEquals(90f, tile.x);
        assertEquals(87f, tile.y);
    }
}
