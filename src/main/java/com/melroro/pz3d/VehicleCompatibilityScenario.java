/*
 * Gives Lua scenario scripts the vehicle-seat state of the local player and steers the
 * first-person look to test seat picking. state() fills a Kahlua table with the vehicle, the seat,
 * clipping data, seat-mask geometry and the highlighted target. When there is a rider it also adds
 * eye heights and the seat pick along the current look. aim() turns the look toward a seat's mask
 * triangles, or toward the cabin side, until Vehicles.seatTarget reports that seat; for the exit
 * case it reads state(). use() passes through to Vehicles.use, but only under controlled
 * diagnostics.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.vehicles.BaseVehicle;

final class VehicleCompatibilityScenario {
    private VehicleCompatibilityScenario() {
    }

    /**
     * Numbers are stored as doubles for Lua. Without a vehicle the table holds only vehicle "",
     * seat -1 and seated.
     */
    static KahluaTable state() {
        KahluaTable result = LuaManager.platform.newTable();
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        result.rawset("vehicle", vehicle == null ? "" : vehicle.getScriptName());
        result.rawset("seat", (double) (vehicle == null ? -1 : vehicle.getSeat(player)));
        result.rawset("seated", player != null && player.isSeatedInVehicle());
        if (vehicle == null) return result;
        result.rawset("atRest", vehicle.isAtRest());
        KahluaTable clip = VehicleClipping.state(vehicle);
        result.rawset("clipPortals", clip.rawget("portals"));
        result.rawset("clipOpenWindows", clip.rawget("openWindows"));
        result.rawset("clipReady", clip.rawget("ready"));
        result.rawset("clipError", clip.rawget("error"));
        result.rawset("clipTriangles", clip.rawget("triangles"));
        result.rawset("clipEnabled", clip.rawget("enabled"));
        VehicleSeats.Entry entry = VehicleSeats.activeEntry(vehicle);
        VehicleSeatGeometry.Result seats = entry.result;
        // Ready once seat geometry exists, or once computing it has failed with an error.
        result.rawset("ready", seats != null || entry.error != null);
        result.rawset("error", entry.error == null ? "" : entry.error);
        result.rawset("model", vehicle.getScript().getModel().file);
        StringBuilder masks = new StringBuilder();
        int active = 0;
        if (seats != null) {
            for (VehicleSeatGeometry.Mask mask : seats.masks()) {
                // Each triangle is nine floats (three xyz vertices), so 27 floats count as 3. The
                // masks text reads like "0:3 | 1:0", and found counts only the masks that have
                // triangles.
                int triangles = mask.triangles().length / 9;
                if (triangles > 0) active++;
                if (!masks.isEmpty()) masks.append(" | ");
                masks.append(mask.seat().index()).append(':').append(triangles);
            }
        }
        result.rawset("found", (double) active);
        result.rawset("total", (double) entry.seats.size());
        result.rawset("masks", masks.toString());
        VehicleSeats.Target target = Vehicles.seatTarget(player);
        // -1 when no seat is currently targeted.
        result.rawset("highlight", (double) (target == null
                ? -1 : target.mask().seat().index()));
        Vehicles.Rider rider = Vehicles.rider();
        if (rider != null) {
            Vector3f seatLocal = vehicle.getPassengerLocalPos(vehicle.getSeat(player), new Vector3f());
            Vector3f head = seatLocal == null ? null : VehicleBody.seatedHead(
                    player, VehicleMotion.passengerLocal(seatLocal));
            ModelInstance body = player.getModel();
            Vector3f skeletonHead = seatLocal == null || body == null || body.animPlayer == null
                    ? null
                    : HitVolumes.bone(body.animPlayer, VehicleMotion.passengerLocal(seatLocal),
                    "Bip01_Head");
            // neutralEye is the seated head height plus 0.06, and cameraCeiling adds upLimit/100
            // on top of that. For example, head y 1.0 with upLimit 20 gives 1.06 and 1.26.
            if (head != null) {
                result.rawset("neutralEye", (double) (head.y + 0.06f));
                result.rawset("cameraCeiling",
                        (double) (head.y + 0.06f + VehicleCamera.upLimit / 100f));
                result.rawset("cameraEye", (double) rider.eye().y);
                if (skeletonHead != null) {
                    result.rawset("unclippedEye",
                            (double) (skeletonHead.y + 0.06f + VehicleCamera.offset / 100f));
                }
            }
            LookState.View look = LookState.get();
            Camera.View view = VehicleMotion.cabinView(rider.eye(), look.yaw(), look.pitch());
            // Distance to the cabin along the look ray. It goes to VehicleSeats.pick together with
            // a filter that keeps only seats reachable from the current seat.
            float boundary = rider.cabin().distance(view.origin(), view.direction());
            VehicleSeats.Pick pick = VehicleSeats.pick(
                    seats, vehicle.getSeat(player), view.origin(), view.direction(), boundary,
                    seat -> Vehicles.seatAvailable(vehicle, vehicle.getSeat(player), seat));
            result.rawset("pick", (double) pick.seat());
            result.rawset("exit", pick.exit());
            result.rawset("eye", rider.eye().toString());
            result.rawset("door", rider.cabin().toString());
        }
        return result;
    }

    /**
     * Returns false outside controlled first person, or when there is no seated rider.
     */
    static boolean aim(int seat) {
        if (!ScenarioDiagnostics.controlled() || Camera.third()) return false;
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        Vehicles.Rider rider = Vehicles.rider();
        if (vehicle == null || rider == null || !player.isSeatedInVehicle()) return false;
        // A negative seat tests exiting: the look goes to the cabin side at mid-height and
        // mid-length, and the exit flag from state() is returned.
        if (seat < 0) {
            VehicleCabin cabin = rider.cabin();
            Vector3f boundary = new Vector3f(
                    cabin.side(), (cabin.bottom() + cabin.top()) * 0.5f,
                    (cabin.rear() + cabin.front()) * 0.5f);
            lookAt(rider.eye(), boundary);
            return Boolean.TRUE.equals(state().rawget("exit"));
        }
        VehicleSeatGeometry.Result geometry = VehicleSeats.result(vehicle);
        if (geometry == null) return false;
        for (VehicleSeatGeometry.Mask mask : geometry.masks()) {
            if (mask.seat().index() != seat) continue;
            float[] triangles = mask.triangles();
            // Samples about a hundred triangles at most. With 450 triangles, 450/100 = 4, so every
            // fourth triangle is tried; below 200 triangles every triangle is tried.
            int stride = Math.max(1, triangles.length / 9 / 100) * 9;
            for (int index = 0; index + 8 < triangles.length; index += stride) {
                // Centroid of one triangle, which is the point the look is aimed at.
                Vector3f sample = new Vector3f(
                        (triangles[index] + triangles[index + 3] + triangles[index + 6]) / 3f,
                        (triangles[index + 1] + triangles[index + 4] + triangles[index + 7]) / 3f,
                        (triangles[index + 2] + triangles[index + 5] + triangles[index + 8]) / 3f);
                lookAt(rider.eye(), sample);
                // The look changes on every sample, and the loop returns as soon as the target is
                // the requested seat.
                VehicleSeats.Target target = Vehicles.seatTarget(player);
                if (target != null && target.mask().seat().index() == seat) return true;
            }
        }
        return false;
    }

    /**
     * target is overwritten in place by sub, so callers pass a fresh vector. A direction of (0, 0,
     * 1) gives yaw 0 and (-1, 0, 0) gives yaw π/2; pitch is the elevation above the horizontal
     * plane.
     */
    private static void lookAt(Vector3f eye, Vector3f target) {
        Vector3f direction = target.sub(eye);
        float yaw = (float) Math.atan2(-direction.x, direction.z);
        float pitch = (float) Math.atan2(
                direction.y, Math.hypot(direction.x, direction.z));
        Main.scenarioLook(VehicleLook.yaw(false, yaw, eye.x),
                VehicleLook.pitch(false, pitch, CameraSettings.firstPersonFov));
    }

    static boolean use() {
        return ScenarioDiagnostics.controlled()
                && Vehicles.use(IsoPlayer.getInstance());
    }
}
