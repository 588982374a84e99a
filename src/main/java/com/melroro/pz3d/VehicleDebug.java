/*
 * Replaces the player's vehicle, or spawns one under a player on foot, with a new vehicle of the
 * given script type, seats the player in seat 0 and returns a status word. Checks refuse with a
 * code before anything in the world changes. The new vehicle is then placed at the old vehicle's
 * or the player's position and rotation, added to its chunk and the world, repaired and unlocked,
 * entered, and registered with VehiclesDB2; only after that is the old vehicle removed. If the
 * spawn fails partway, the finally block undoes it and tries to put the player back in the
 * previous seat.
 */
package com.melroro.pz3d;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.core.physics.WorldSimulation;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehicleDoor;
import zombie.vehicles.VehiclesDB2;

/** Debug-only vehicle replacement through PZ's normal enter path. */
final class VehicleDebug {
    private VehicleDebug() {
    }

    static String spawn(String type) {
        if (!Main.cameraDebugAvailable()) return "SpawnFailed";
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle previous = player.getVehicle();
        VehicleScript script = ScriptManager.instance.getVehicle(type);
        if (script == null || script.getPassengerCount() == 0) return "NoSeat";
        if (!player.getCharacterActions().isEmpty()) return "Busy";
        // Any other occupant, any animals, or towing in either direction all return "Passengers".
        if (previous != null) {
            for (int i = 0; i < previous.getMaxPassengers(); i++) {
                if (previous.getCharacter(i) != null
                        && previous.getCharacter(i) != player) return "Passengers";
            }
            if (!previous.getAnimals().isEmpty() || previous.getVehicleTowing() != null
                    || previous.getVehicleTowedBy() != null) return "Passengers";
        }
        float x = previous == null ? player.getX() : previous.getX();
        float y = previous == null ? player.getY() : previous.getY();
        float z = previous == null ? player.getZ() : previous.getZ();
        // Coordinates are floored to find the grid square, and the square must count as solid
        // floor.
        IsoGridSquare square = IsoWorld.instance.currentCell.getGridSquare(
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        if (square == null || !square.TreatAsSolidFloor()) return "NoSpace";

        WorldSimulation.instance.create();
        BaseVehicle replacement = new BaseVehicle(IsoWorld.instance.currentCell);
        // Saved before entering, so the rollback can put the player back in this seat.
        int previousSeat = previous == null ? -1 : previous.getSeat(player);
        boolean added = false;
        boolean committed = false;
        try {
            replacement.setScriptName(type);
            replacement.setScript();
            // This return comes before added is set, so the finally block does no cleanup for a
            // vehicle that was never added.
            if (replacement.getPassengerPosition(0, "inside") == null
                    || replacement.getPassengerPosition(0, "outside") == null) {
                return "NoSeat";
            }
            replacement.setX(x);
            replacement.setY(y);
            replacement.setZ(z);
            replacement.setDir(previous == null ? player.getDir() : previous.getDir());
            // Copies the old vehicle's physics rotation; a player on foot gets their facing angle
            // plus π instead.
            if (previous != null) {
                previous.jniTransform.getRotation(replacement.savedRot);
            } else {
                replacement.savedRot.rotationY(player.getDir().toAngle() + (float) Math.PI);
            }
            replacement.jniTransform.setRotation(replacement.savedRot);
            replacement.setSquare(square);
            replacement.chunk = square.getChunk();
            replacement.chunk.vehicles.add(replacement);
            // From this point on, any failure or exception makes the finally block remove the
            // replacement.
            added = true;
            replacement.addToWorld();
            replacement.setGeneralPartCondition(1.3f, 10f);
            replacement.repair();
            replacement.setLocked(false);
            replacement.setAlarmed(false);
            replacement.setRust(0f);
            for (int i = 0; i < replacement.getPartCount(); i++) {
                VehicleDoor door = replacement.getPartByIndex(i).getDoor();
                if (door != null) door.setLocked(false);
            }
            // If entering fails, the finally block removes the replacement and tries to reseat the
            // player.
            if (!replacement.enter(0, player)) return "NoSeat";
            placePlayer(replacement, player, 0);
            VehiclesDB2.instance.addVehicle(replacement);
            // The old vehicle is removed only after the new one is entered and registered.
            if (previous != null) previous.permanentlyRemove();
            committed = true;
            LuaEventManager.triggerEvent("OnEnterVehicle", player);
            return "Spawned";
        } catch (Exception error) {
            System.err.println("[pz3d] Vehicle debug replacement failed: " + error);
            return "SpawnFailed";
        } finally {
            // Rollback: exit the replacement if the player is in it, remove it, then re-enter the
            // previous seat if the player is not already in that vehicle.
            if (!committed && added) {
                if (player.getVehicle() == replacement) replacement.exit(player);
                replacement.permanentlyRemove();
                if (previous != null && player.getVehicle() != previous
                        && previousSeat >= 0 && previous.enter(previousSeat, player)) {
                    placePlayer(previous, player, previousSeat);
                }
            }
        }
    }

    /**
     * Stops running, sprinting, aiming and blocked movement, clears the enter and exit variables,
     * then places the player inside the seat, sends the position and plays the idle animation.
     */
    private static void placePlayer(BaseVehicle vehicle, IsoPlayer player, int seat) {
        player.setRunning(false);
        player.setSprinting(false);
        player.setIsAiming(false);
        player.setBlockMovement(false);
        player.clearVariable("bEnteringVehicle");
        player.clearVariable("bExitingVehicle");
        vehicle.setCharacterPosition(player, seat, "inside");
        vehicle.transmitCharacterPosition(seat, "inside");
        vehicle.playPassengerAnim(seat, "idle");
    }
}
