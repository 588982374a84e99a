/*
 * Chooses the vehicle input controller and tracks whether vehicle input is routed natively. sync()
 * works out routing from free camera, Main.active(), the player's vehicle and third-person camera.
 * When routing changes, it notifies Input, resets the first-person controller and fires a Lua
 * event.
 */
package com.melroro.pz3d;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;

final class VehicleControllers {
    private static final FirstPersonVehicleController firstPersonController =
            new FirstPersonVehicleController();
    private static final ThirdPersonVehicleController thirdPersonController =
            new ThirdPersonVehicleController();
    private static volatile boolean vehicleInputRouted;

    private VehicleControllers() {
    }

    /**
     * Free camera always falls back to the first-person controller.
     */
    static VehicleInputController select(boolean thirdPerson) {
        return thirdPerson && !FreeCamera.active()
                ? thirdPersonController : firstPersonController;
    }

    static boolean nativeInput() {
        return vehicleInputRouted && !FreeCamera.active();
    }

    static void sync() {
        IsoPlayer player = IsoPlayer.getInstance();
        boolean routed = !FreeCamera.active() && Main.active() && player != null
                && player.getVehicle() != null && Camera.third();
        // Acts only on a change, so Input and Lua hear about each transition once.
        if (routed == vehicleInputRouted) return;
        Input.vehicleRoutingChanged();
        vehicleInputRouted = routed;
        firstPersonController.reset();
        // Tell Lua whether the vehicle now takes its input natively.
        LuaEventManager.triggerEvent("OnPZ3DVehicleInput", routed);
    }

    /**
     * Clears routing without notifying Input or firing the Lua event.
     */
    static void reset() {
        vehicleInputRouted = false;
        firstPersonController.reset();
    }
}
