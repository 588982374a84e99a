package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;
import org.lwjglx.opengl.Display;

import zombie.ai.states.ClimbOverFenceState;
import zombie.characters.IsoPlayer;
import zombie.characters.action.ActionContext;
import zombie.characters.component.CharacterInputComponent;
import zombie.core.physics.CarController;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoDoor;
import zombie.vehicles.BaseVehicle;

/**
 * Fences and climbing, combat and aiming, vehicles: driven through keys, PZ3D calls and host hooks.
 * In job order: the climb needs the view still facing north as on entry (a vehicle turns it).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActionTest {
    static Robot robot;
    static IsoPlayer player;

    @BeforeAll
    static void enter() throws Exception {
        HostFixture.client("action");
        robot = new Robot();
        player = IsoPlayer.instance;
        player.actionContext = new ActionContext();
        player.actionContext.currentStateName = "idle";
        HostFixture.pz3d("cameraMode", 1.0);
        for (int i = 0; i < 600 && !Main.active(); i++) HostFixture.frames(1);
        assertTrue(Main.active());
    }

    @AfterEach
    void releaseKeys() {
        for (int key : new int[] { KeyEvent.VK_W, KeyEvent.VK_E, KeyEvent.VK_CONTROL }) robot.keyRelease(key);
        robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
        HostFixture.frames(2);
    }

    /** Runs frames until the condition holds (key events reach the window with a delay), at most 5 s. */
    static void framesUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) HostFixture.frames(1);
    }

    static void framesFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) HostFixture.frames(1);
    }

    static boolean rightButton() {
        return GLFW.glfwGetMouseButton(Display.getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
    }

    static void standAt(float x, float y) {
        var square = IsoWorld.instance.currentCell.getGridSquare((int) x, (int) y, 0);
        player.getCurrentSquare().getMovingObjects().remove(player);
        player.x = x;
        player.y = y;
        player.setCurrentSquare(square);
        square.getMovingObjects().add(player);
        HostFixture.frames(3);
    }

    @Test
    @Order(1)
    void holdingUseOnAHoppableDoorClimbsItAndTheFenceHooksFollowTheClimb() {
        var door = (IsoDoor) IsoWorld.instance.currentCell.getGridSquare(86, 84, 0)
                .getDoor(zombie.iso.objects.GridSquareEdgeFacingDirection.NORTH_SOUTH);
        door.hoppable = true;
        standAt(86.5f, 84.6f);
        var fenceState = ClimbOverFenceState.instance();
        // Before any climb the game's own fence and sound pass through.
        assertNull(fenceState.getFence(player));
        robot.keyPress(KeyEvent.VK_E);
        framesUntil(Main::interactionTraversal);
        robot.keyRelease(KeyEvent.VK_E);
        assertEquals(true, HostFixture.pz3d("interactionTraversal"));
        // The game enters its climb state; its fence lookup and sound event reach the hooks.
        player.currentState = fenceState;
        HostFixture.frames(2);
        assertSame(door, fenceState.getFence(player));
        assertEquals(1, Collections.frequency(player.getEmitter().playing, "ClimbOverFenceLow"));
        assertEquals(true, HostFixture.pz3d("fenceSound", player), "the game's own fence sound is skipped");
        assertEquals(1, Collections.frequency(player.getEmitter().playing, "ClimbOverFenceLow"), "one per climb");
        // Leaving the climb state ends the traversal: the game's values pass again.
        player.currentState = null;
        HostFixture.frames(2);
        assertEquals(false, HostFixture.pz3d("interactionTraversal"));
        assertNull(fenceState.getFence(player));
        assertEquals(false, HostFixture.pz3d("fenceSound", player));
    }

    @Test
    @Order(2)
    void aimedMeleeIsPerformedOnTheAnimationStepAndATapRaisesTheSights() {
        var held = player.primaryHandItem;
        var weapon = new HandWeapon();
        player.primaryHandItem = weapon;
        player.canAttack = true;
        try {
            // Without aim held the request is refused.
            assertEquals(false, HostFixture.pz3d("meleeAttack"));
            robot.keyPress(KeyEvent.VK_CONTROL);
            player.aiming = true;
            player.weaponReady = true;
            framesUntil(() -> Input.latest().aim());
            assertEquals(true, HostFixture.pz3d("meleeAttack"));
            assertEquals(false, HostFixture.pz3d("meleeAttack"), "one request at a time");
            player.doShove = true;
            HostFixture.frames(2);
            assertFalse(player.doShove, "a weapon attack clears the shove flag");
            assertEquals(true, HostFixture.pz3d("meleeAttack"), "the request was consumed by the attack");
            // The game's attack asks the input component inside CombatManager.calculateAttackVars.
            var input = new CharacterInputComponent();
            input.owner = player;
            input.melee = input.attack = true;
            assertFalse(input.isMeleeButtonDown(), "outside the attack bracket the avatar reports no melee");
            assertFalse(input.isAttackButtonDown(), "no automatic fire without a started shot");
            // A swing with a firearm starts the recoil clock, a hit on the avatar the hit marker.
            var gun = new HandWeapon();
            gun.ranged = true;
            HostFixture.pz3d("combatSwing", player, gun);
            assertTrue(Main.recoil() > 0);
            HostFixture.pz3d("combatHit", player);
            assertEquals(1, Main.hitFeedback());
            // A right-button tap with a sighted firearm raises the sights.
            gun.aimedFirearm = true;
            player.primaryHandItem = gun;
            HostFixture.frames(2);
            for (int i = 0; i < 3 && HostFixture.pz3d("sightsActive").equals(false); i++) {
                robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
                HostFixture.ticksUntil(ActionTest::rightButton);
                robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
                HostFixture.ticksUntil(() -> !rightButton());
                HostFixture.frames(3);
            }
            assertEquals(true, HostFixture.pz3d("sightsActive"));
            // The host's firearm, aimed in first person, fires: its hand model's sights line up with the view.
            player.primaryHandItem = held;
            HostFixture.frames(2);
            assertEquals(true, HostFixture.pz3d("requestFire"));
        } finally {
            player.primaryHandItem = held;
            player.aiming = player.weaponReady = false;
            player.canAttack = false;
        }
    }

    @Test
    @Order(3)
    void drivesTheSeatedVehicleFromForwardInput() throws Exception {
        var vehicle = (BaseVehicle) IsoWorld.instance.currentCell.vehicles.iterator().next();
        var car = car();
        // The example's vehicle (script and placeholder box model) is captured for drawing where it stands.
        var drawn = VehicleRenderer.capture();
        drawn.forEach(VehicleRenderer.Draw::release);
        assertEquals(vehicle.getX(), drawn.getFirst().pose.position().x, 1e-3);
        vehicle.enter(0, player);
        player.seatedInVehicle = true;
        vehicle.engineRunning = true;
        try {
            HostFixture.frames(1);
            assertEquals(true, HostFixture.pz3d("inVehicle"));
            robot.keyPress(KeyEvent.VK_W);
            framesUntil(() -> car.clientControls.forward);
            assertTrue(car.clientControls.forward);
            robot.keyRelease(KeyEvent.VK_W);
            framesUntil(() -> !car.clientControls.forward);
            assertFalse(car.clientControls.forward);
            // Hiding the vehicle UI also hides its seat UI.
            HostFixture.pz3d("vehicleUi", true);
            HostFixture.pz3d("vehicleSeatUi", true);
            HostFixture.pz3d("vehicleUi", false);
            assertEquals(false, HostFixture.pz3d("vehicleSeatUi"));
        } finally {
            vehicle.exit(player);
            player.seatedInVehicle = false;
            HostFixture.frames(1);
        }
        assertEquals(false, HostFixture.pz3d("inVehicle"));
        // A vehicle action (entering, the radial) frees the player's movement once per press.
        player.blockMovement = true;
        HostFixture.pz3d("vehicleAction", true);
        assertFalse(player.blockMovement);
        player.blockMovement = true;
        HostFixture.pz3d("vehicleAction", true);
        assertTrue(player.blockMovement);
        HostFixture.pz3d("vehicleAction", false);
    }

    /** The host's controller of the example's vehicle, whose update the game calls each frame. */
    static CarController car() throws Exception {
        var field = example.Host.class.getDeclaredField("car");
        field.setAccessible(true);
        return (CarController) field.get(null);
    }
}
