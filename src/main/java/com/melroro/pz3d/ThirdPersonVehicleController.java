package com.melroro.pz3d;

import zombie.characters.IsoPlayer;
import zombie.core.physics.CarController;

/** Performs no vehicle control; input stays with the game. */
final class ThirdPersonVehicleController implements VehicleInputController {
    @Override
    public void controls(CarController vehicle) {
    }

    @Override
    public boolean use(IsoPlayer player) {
        // Always reports that nothing was handled.
        return false;
    }
}
