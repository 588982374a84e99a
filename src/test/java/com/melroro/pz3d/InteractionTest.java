package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.input.Mouse;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoObjectPicker;
import zombie.iso.IsoWorld;
import zombie.iso.Vector2;
import zombie.ui.UIManager;

/** World interaction (16) and 3D picking for the game's tools (17). */
class InteractionTest {
    static Robot robot;

    @BeforeAll
    static void enter() throws Exception {
        HostFixture.client("InteractionTest");
        robot = new Robot();
        robot.setAutoWaitForIdle(true);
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

    /** The arguments of the last OnPZ3DInteractionInput of the given kind. */
    static List<Object> lastInput(String kind) {
        synchronized (LuaEventManager.events) {
            return LuaEventManager.events.reversed().stream().filter(e -> e.name().equals("OnPZ3DInteractionInput")
                    && e.args().get(3).equals(kind)).findFirst().map(LuaEventManager.Event::args).orElse(null);
        }
    }

    @Test
    void hoverWheelAndClicksReachLua() {
        HostFixture.pz3d("cameraMode", 3.0);
        HostFixture.frames(2);
        pointAt(86.5, 86.5);
        IsoObject floor = square(86, 86).getFloor();
        var player = IsoPlayer.getInstance();
        assertEquals(Arrays.asList(player, floor, null, "hover", 0, false), lastInput("hover"));

        // The wheel is offered to Lua for the pointed object; native controls leave it to the game.
        Mouse.wheelDelta = 1;
        HostFixture.frames(1);
        assertEquals(Arrays.asList(player, floor, null, "wheel", 1), lastInput("wheel"));
        assertEquals(1, Mouse.wheelDelta);
        Mouse.wheelDelta = 0;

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
    void gamePickerGetsThePointersPick() {
        HostFixture.pz3d("cameraMode", 3.0);
        HostFixture.frames(2);
        int[] screen = pointAt(86.5, 86.5);
        assertEquals(86.5, (Double) HostFixture.pz3d("topDownWorldX", (double) screen[0], (double) screen[1], 0.0), 0.2);
        assertEquals(86.5, (Double) HostFixture.pz3d("topDownWorldY", (double) screen[0], (double) screen[1], 0.0), 0.2);

        IsoObjectPicker.ClickObject picked = IsoObjectPicker.Instance.Pick(screen[0], screen[1]);
        assertNotNull(picked, "the game's picker gets the 3D pick");
        assertSame(square(86, 86), picked.square);
        assertSame(square(86, 86).getFloor(), picked.tile);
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
