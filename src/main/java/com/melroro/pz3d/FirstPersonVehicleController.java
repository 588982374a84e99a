/*
 * Translates the latest first-person input sample into a car controller's client controls, gated
 * by whether play currently accepts input. A forward request while the engine idles goes through a
 * shared Ignition helper, which may trigger an engine start. Forward and backward are then cleared
 * whenever the engine is not running.
 */
package com.melroro.pz3d;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.core.physics.CarController;
import zombie.inventory.types.WeaponType;
import zombie.vehicles.BaseVehicle;

/**
 * Feeds the sampled first-person input into a CarController's client controls and starts the
 * engine when forward is requested while it idles.
 */
final class FirstPersonVehicleController implements VehicleInputController {
  private final Vehicles.Ignition ignition = new Vehicles.Ignition();

  /**
   * Withdraws any pending ignition request by passing no vehicle and no forward.
   */
  void reset() {
    ignition.request(null, false, false);
  }

  @Override
  public boolean use(IsoPlayer player) {
    return Vehicles.useAimed(player);
  }

  @Override
  public void controls(CarController controller) {
    IsoPlayer player = IsoPlayer.getInstance();
    Input.Sample input = Input.latest();
    // Input counts only when the window is captured and focused, no free camera, UI, toggle,
    // escape, pause or loading is active, no action is queued, and the player is not aiming a
    // firearm.
    boolean capabilities = !FreeCamera.active() && Main.capture() && input.focused()
        && !input.toggle() && !input.ui() && !input.escape() && !GameTime.isGamePaused()
        && !player.getVariableBoolean("isLoading") && player.getCharacterActions().isEmpty()
        && (!player.isAiming() || WeaponType.getWeaponType(player) != WeaponType.FIREARM);
    Vehicles.applyControls(
        controller.clientControls, input, capabilities, System.currentTimeMillis());
    BaseVehicle vehicle = controller.vehicleObject;
    // When Ignition accepts the forward request on an idling engine, movement is unblocked and a
    // start is tried, passing whether the inventory holds this vehicle's key.
    if (ignition.request(vehicle, capabilities && input.forward() > 0.0f,
        vehicle.getEngineState() == BaseVehicle.engineStateTypes.Idle)) {
      player.setBlockMovement(false);
      vehicle.tryStartEngine(player.getInventory().haveThisKeyId(vehicle.getKeyId()) != null);
    }
    // Without a running engine, forward and backward are cleared after applyControls set them.
    if (!vehicle.isEngineRunning()) {
      controller.clientControls.backward = controller.clientControls.forward = false;
    }
  }
}
