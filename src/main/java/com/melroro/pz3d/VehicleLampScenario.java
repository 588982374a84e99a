/*
 * Checks, inside a controlled NoSave scenario, that the beams captured by the vehicle renderer
 * match the baked lamp layout for the player's current vehicle. It returns "PENDING" until the
 * player is seated and every light's active flag and the stoplights match the requested state. It
 * then builds one Draw, transforms each expected lamp position by the chassis matrix, and compares
 * it and the expected power with the beams in order, followed by two cones when a lightbar is
 * enabled. Any mismatch throws; success returns "PASS" with per-lamp details, and the Draw is
 * released on every path.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehicleLight;
import zombie.vehicles.VehiclePart;

final class VehicleLampScenario {
    static String check(boolean enabled, boolean brake) {
        // An unsuitable environment throws instead of returning PENDING, because waiting will not
        // change it.
        if (!ScenarioDiagnostics.controlled() || !Core.getInstance().isNoSave()) {
            throw new IllegalStateException("Owned NoSave scenario required");
        }
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        if (vehicle == null || !player.isSeatedInVehicle()) {
            return "PENDING";
        }
        // Lights with no VehicleLight are skipped; one whose active flag still differs from
        // enabled means the toggle has not taken effect yet.
        for (var index = 0; index < vehicle.getLightCount(); ++index) {
            VehicleLight light = vehicle.getLightByIndex(index).getLight();
            if (light != null && light.active != enabled) {
                return "PENDING";
            }
        }
        if (vehicle.getStoplightsOn() != brake) {
            return "PENDING";
        }
        var draw = new VehicleRenderer.Draw(vehicle, true, System.nanoTime());
        try {
            Matrix4f world = VehicleMotion.chassis(draw.pose);
            var result = new StringBuilder(vehicle.getScriptName());
            // Advances through draw.beams in the order lamps are visited here, one beam per
            // emitting lamp and then two for the lightbar, so the check relies on the renderer
            // emitting beams in that same order.
            var beamIndex = 0;
            for (var slot = 0; slot < vehicle.getLightCount(); ++slot) {
                VehiclePart part = vehicle.getLightByIndex(slot);
                VehicleLight light = part.getLight();
                // Any part whose id contains "Rear" is treated as a back light for both the brake
                // rule and the power formula.
                var rear = part.getId().contains("Rear");
                // A lamp counts only with a light, an installed item, and either lights on or rear
                // with brake on; with enabled false and brake true, only rear lamps are checked.
                if (light == null
                        || part.getInventoryItem() == null
                        || !(enabled || (rear && brake))) {
                    continue;
                }
                var expected = VehicleLampLayout.position(
                        vehicle.getScript(),
                        part.getId());
                if (expected == null) {
                    throw new IllegalStateException(
                            "Missing/mismatched baked lamp " + part.getId()
                                    + " scale=" + vehicle.getScript().getModel().scale
                                    + " offset=" + vehicle.getScript().getModel().getOffset());
                }
                // Throws IndexOutOfBoundsException if the renderer produced fewer beams than the
                // layout expects.
                var beam = draw.beams.get(beamIndex++);
                var power = VehicleLampLayout.power(
                        light.intensity,
                        rear,
                        enabled,
                        brake);
                // The origin must lie within 1e-4 of the transformed baked position and the
                // strength within 1e-5 of the computed power.
                if (world.transformPosition(new Vector3f(expected))
                        .distance(beam.origin()) > 1.0e-4f
                        || Math.abs(beam.strength() - power) > 1.0e-5f) {
                    throw new IllegalStateException(
                            "Vehicle lamp capture mismatch " + part.getId());
                }
                result.append(" | ").append(part.getId()).append('=').append(expected)
                        .append(" power=").append(beam.strength());
            }
            // A texture index of 0 means no lightbar pattern; otherwise the baked id is "Lightbar"
            // followed by the index, for example "Lightbar2".
            var lightbar = vehicle.getLightbarLightsModeObject().getLightTexIndex();
            if (vehicle.hasLightbar() && vehicle.getLightbarLightsModeObject().isEnable()
                    && lightbar != 0) {
                var expected = VehicleLampLayout.position(
                        vehicle.getScript(),
                        "Lightbar" + lightbar);
                if (expected == null) {
                    throw new IllegalStateException("Missing baked lightbar");
                }
                // Expects two cones from the same origin with outer value 0.05, pointing first
                // along chassis -x and then +x after transforming and normalising.
                for (var side : new int[] { -1, 1 }) {
                    var beam = draw.beams.get(beamIndex++);
                    if (world.transformPosition(new Vector3f(expected))
                            .distance(beam.origin()) > 1.0e-4f
                            || beam.outer() != 0.05f
                            || world.transformDirection(new Vector3f(side, 0.0f, 0.0f))
                                    .normalize()
                                    .distance(beam.direction()) > 1.0e-4f) {
                        throw new IllegalStateException("Original lightbar cone changed");
                    }
                }
                result.append(" | Lightbar").append(lightbar)
                        .append('=').append(expected)
                        .append(" cones=2");
            }
            // Leftover beams mean the renderer emitted more than the layout and lightbar account
            // for.
            if (beamIndex != draw.beams.size()) {
                throw new IllegalStateException("Unexpected extra vehicle emitters");
            }
            return "PASS " + result;
        } finally {
            draw.release();
        }
    }

    private VehicleLampScenario() {
    }
}
