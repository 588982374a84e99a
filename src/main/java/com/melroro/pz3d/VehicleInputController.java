/*
 * Contract for each camera mode's vehicle controls and use action.
 */
package com.melroro.pz3d;

import zombie.characters.IsoPlayer;
import zombie.core.physics.CarController;

interface VehicleInputController {
    void controls(CarController controller);

    boolean use(IsoPlayer player);
}
