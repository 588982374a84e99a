/*
 * Keeps the player and nearby vehicles in sync with the 3D controller on every frame. update first
 * runs follow, which notices when the player gets in or out, resets the look, and builds a Rider
 * snapshot of pose, eye, cabin bounds and hull. update then gathers the nearby vehicles and their
 * collision hulls and passes the hulls to the controller. The seat helpers read the rider that the
 * last follow call built. All state is static, shared across these calls, and cleared by reset.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.GameTime;
import zombie.Lua.LuaEventManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.physics.CarController;
import zombie.core.physics.WorldSimulation;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.pathfind.VehiclePoly;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

public final class Vehicles {
    /**
     * Last input state recorded by action(). While it is true, ownsMotion reports ownership and
     * seatAvailable rejects every seat.
     */
    private static boolean actionHeld;
    /**
     * motionOwned is the previous frame's ownsMotion result, so follow snaps the controller for
     * one more frame after ownership ends. collisionLatched turns on with a vehicle collision and
     * turns off only once the character is no longer knocked down, getting up or ragdolling.
     */
    private static boolean motionOwned, collisionLatched;
    /**
     * The vehicle seen on the previous follow call. Comparing it with the current one is how
     * follow detects entering and leaving.
     */
    private static BaseVehicle currentVehicle;
    /**
     * Heading in radians, atan2(y, x), of the last computed vehicle view direction. It is restored
     * as the look yaw when the player leaves.
     */
    private static float lookHeading;

    /**
     * Per-frame snapshot built by follow. It is null whenever the player has no vehicle with a
     * script. body is null unless the player is seated.
     */
    record Rider(VehicleMotion.Pose pose, Vector3f eye, float length, Matrix4f body,
            VehicleCabin cabin, float seatSide, int cameraOffset, VehicleMotion.Hull hull) {}
    /**
     * Both lists are replaced wholesale by update with immutable copies, so readers never see a
     * list being filled.
     */
    private static List<BaseVehicle> visibleVehicles = List.of();
    private static List<VehicleCollision.Hull> collisionHulls = List.of();
    private static Rider rider;

    /**
     * One-shot latch per owner. request returns wanted at most once while present stays true, and
     * a new owner or present == false re-arms it. For example, (a, true, true) gives true,
     * repeating it gives false, (a, false, x) gives false and re-arms, and (a, true, true) then
     * gives true again. A first call with wanted false still uses up the shot.
     */
    static final class Ignition {
        private Object owner;
        private boolean fired;
        boolean request(Object owner, boolean present, boolean wanted) {
            if (this.owner != owner) { this.owner = owner; fired = false; }
            if (!present) { fired = false; return false; }
            if (fired) return false;
            fired = true;
            return wanted;
        }
    }

    /**
     * True between entering and leaving, as last seen by follow.
     */
    static boolean seated() { return currentVehicle != null; }

    /**
     * Also updates the collision latch, so it must be called each frame for the latch to clear.
     * Motion is owned while the action is held, while in a vehicle, or while latched.
     */
    public static boolean ownsMotion(IsoGameCharacter character) {
        if (!Main.active() || !NativeAvatar.owns(character)) return false;
        if (character.isVehicleCollision()) collisionLatched = true;
        else if (collisionLatched && !character.isKnockedDown()
                && !character.isGettingUp() && !character.isRagdollSimulationActive()) {
            collisionLatched = false;
        }
        return actionHeld || character.getVehicle() != null || collisionLatched;
    }

    /**
     * Edge detection: returns true only on the call where down goes from false to true.
     */
    static boolean action(boolean down) { boolean pressed = down && !actionHeld; actionHeld = down; return pressed; }

    static List<BaseVehicle> visible() { return visibleVehicles; }
    static List<VehicleCollision.Hull> hulls() { return collisionHulls; }

    static Rider rider() { return rider; }

    /**
     * Returns this class and its helper classes to the state they have before the first update.
     */
    static void reset() {
        VehicleBody.clear();
        VehicleSeats.reset();
        VehicleSeatDebug.hide();
        collisionLatched = false;
        motionOwned = actionHeld = false;
        currentVehicle = null;
        rider = null;
        visibleVehicles = List.of();
        collisionHulls = List.of();
        VehicleControllers.reset();
    }

    /**
     * The physics transform is Y-up, so its z becomes the world y (plus the simulation offset) and
     * its y becomes height. Velocity gets the same y/z swap.
     */
    static VehicleMotion.Pose pose(BaseVehicle vehicle, long now) {
        Vector3f origin = vehicle.jniTransform.origin;
        Vector3f position = new Vector3f(origin.x + WorldSimulation.instance.offsetX,
                origin.z + WorldSimulation.instance.offsetY, origin.y);
        Quaternionf rotation = vehicle.jniTransform.getRotation(new Quaternionf());
        Vector3f velocity = vehicle.getLinearVelocity(new Vector3f());
        velocity.set(velocity.x, velocity.z, velocity.y);
        // The vehicle counts as moving only if, besides being active and unpaused, the ground
        // around its predicted position is loaded.
        boolean moving = vehicle.isPhysicsActive() && !vehicle.isAtRest()
                && !GameTime.isGamePaused() && hasClearGround(vehicle, velocity);
        return new VehicleMotion.Pose(vehicle, now, position, rotation, velocity, moving);
    }

    /**
     * Checks a 3x3 grid of squares around the position extrapolated by velocity * 0.075. The
     * spacing is half the larger extent plus 0.5; for extents 2 and 4 that gives offsets of -2.5,
     * 0 and +2.5. A missing cell or any null square gives false.
     */
    private static boolean hasClearGround(BaseVehicle vehicle, Vector3f velocity) {
        IsoCell cell = IsoWorld.instance.currentCell;
        if (cell == null) return false;
        float radius = Math.max(vehicle.getScript().getExtents().x,
                vehicle.getScript().getExtents().z) * 0.5F + 0.5F;
        float x = vehicle.getX() + velocity.x * 0.075F;
        float y = vehicle.getY() + velocity.y * 0.075F;
        for (int row = -1; row <= 1; row++)
            for (int col = -1; col <= 1; col++)
                if (cell.getGridSquare((int) Math.floor(x + col * radius),
                        (int) Math.floor(y + row * radius), (int) Math.floor(vehicle.getZ())) == null) {
                    return false;
                }
        return true;
    }

    /**
     * Called at the start of update. It handles the enter and leave transitions, rebuilds rider,
     * and snaps the controller while the native game owns motion.
     */
    static void follow(IsoPlayer player, Controller controller) {
        BaseVehicle vehicle = player.getVehicle();
        VehicleSeats.observe(vehicle);
        VehicleSeatDebug.observe(vehicle);
        VehicleCamera.select(vehicle == null ? null : vehicle.getScriptName());
        if (vehicle != currentVehicle) {
            if (vehicle != null) {
                // Entering: reset the look and clear action states.
                if (!TopDown.selected()) LookState.reset(0, Camera.third() ? -0.28F : 0);
                player.setIsAiming(false);
                player.setRunning(false);
                player.setSprinting(false);
                player.setMoving(false);
            } else if (currentVehicle != null && !TopDown.selected()) {
                // Leaving: keep the last view heading and level the pitch.
                LookState.reset(lookHeading, 0);
            }
            // The controller's yaw and pitch are copied from LookState after any reset, so the
            // controller starts from the same look as the camera.
            currentVehicle = vehicle;
            LookState.View initialLook = LookState.get();
            controller.yaw = initialLook.yaw();
            controller.pitch = initialLook.pitch();
        }
        // Cleared each call so a rider never outlives its vehicle.
        rider = null;
        if (vehicle != null && vehicle.getScript() != null) {
            VehicleMotion.Pose pose = pose(vehicle, System.nanoTime());
            Vector3f seatOffset = vehicle.getPassengerLocalPos(vehicle.getSeat(player), new Vector3f());
            // A seat without a local position falls back to the vehicle origin.
            if (seatOffset == null) seatOffset = new Vector3f();
            Matrix4f body = VehicleMotion.passenger(pose, seatOffset);
            VehicleBody.update(player, body);
            // Default eye height of 1.18 above the seat, used until a head bone refines it.
            float eyeHeight = seatOffset.y + 1.18F;
            Vector3f rawEye = new Vector3f(seatOffset.x, eyeHeight, seatOffset.z);
            ModelInstance instance = player.getModel();
            // Head lookups need a ready animation player; otherwise the default eye stays.
            if (player.isSeatedInVehicle() && instance != null && instance.animPlayer != null
                    && instance.animPlayer.isReady()) {
                Vector3f skinnedHead = VehicleBody.seatedHead(player, VehicleMotion.passengerLocal(seatOffset));
                // The skinned head height feeds VehicleCamera.adjusted below, separately from
                // rawEye.
                if (skinnedHead != null && skinnedHead.isFinite()) eyeHeight = skinnedHead.y + 0.06F;
                Vector3f eye = VehicleBody.head(player, VehicleMotion.passengerLocal(seatOffset));
                // Fall back to the animated head bone; ignore heads far from the seat.
                if (eye == null) eye = HitVolumes.bone(instance.animPlayer,
                        VehicleMotion.passengerLocal(seatOffset), "Bip01_Head");
                // A squared distance under 4 keeps only heads within 2 units of the seat.
                if (eye != null && eye.isFinite() && eye.distanceSquared(seatOffset) < 4.0F) {
                    rawEye.set(eye).add(0, 0.06F, 0.04F);
                }
            }
            Vector3f hullExtents = vehicle.getScript().getExtents();
            // Without a door area, the door span is the seat z ± 0.55.
            float doorCenter = seatOffset.z;
            float doorHalf = 0.55F;
            VehiclePart door = vehicle.getPassengerDoor(vehicle.getSeat(player));
            VehicleScript.Area area = door == null ? null
                    : vehicle.getScript().getAreaById(door.getArea());
            if (area != null) {
                doorCenter = area.y;
                // For example, an area height of 2.0 gives a half-span of 1.0, which is clamped to
                // 0.85.
                doorHalf = Math.clamp(area.h * 0.5F, 0.4F, 0.85F);
            }
            float localSide = VehicleCabin.doorSide(seatOffset.x, hullExtents.x,
                    area == null ? 0 : area.x);
            // The cabin runs vertically from 0.25 below the seat to 0.22 above the eye.
            VehicleCabin cabin = new VehicleCabin(localSide,
                    doorCenter - doorHalf, doorCenter + doorHalf,
                    seatOffset.y - 0.25F, rawEye.y + 0.22F);
            // The eye height is adjusted only in first person while seated.
            if (!Camera.third() && player.isSeatedInVehicle()) {
                rawEye.y = VehicleCamera.adjusted(rawEye.y, eyeHeight);
            }
            VehicleMotion.Hull hull = new VehicleMotion.Hull(
                    new Vector3f(vehicle.getScript().getCenterOfMassOffset()),
                    new Vector3f(hullExtents));
            rider = new Rider(pose, rawEye, hullExtents.z, player.isSeatedInVehicle() ? body : null,
                    cabin, seatOffset.x, VehicleCamera.offset, hull);
            // This view is computed only to derive lookHeading below.
            Camera.View vehicleView = VehicleMotion.view(pose, new Matrix4f(), rawEye, rider.length,
                    Camera.third(), LookState.get().yaw(), LookState.get().pitch(), InteractionIndex.EMPTY,
                    Camera.distance() / Camera.MAX_DISTANCE, hull);
            lookHeading = (float) Math.atan2(vehicleView.direction().y, vehicleView.direction().x);
        }

        // Called every frame so the collision latch keeps updating.
        boolean owned = ownsMotion(player);
        // Snaps while owned and on the first frame after release, because motionOwned still holds
        // the previous result.
        if (owned || motionOwned) {
            // Snap the controller to the native player position.
            controller.x = player.getX(); controller.y = player.getY();
            // Game level z is scaled by 2.44949 into controller height; update uses the same
            // factor.
            controller.z = player.getZ() * 2.44949F;
            controller.vz = 0; controller.eyeLift = 0; controller.nativeSpeed = 0;
        }
        motionOwned = owned;
    }

    /**
     * Runs follow first so the controller position used for the distance tests is current.
     */
    static void update(IsoPlayer player, Controller controller) {
        follow(player, controller);
        List<BaseVehicle> acceptedVehicles = new ArrayList<>();
        List<VehicleCollision.Hull> acceptedHulls = new ArrayList<>();
        for (BaseVehicle vehicle : (Set<BaseVehicle>) (Set) IsoWorld.instance.currentCell.getVehicles()) {
            if (vehicle.getScript() == null || vehicle.getCurrentSquare() == null) continue;
            float dx = vehicle.getX() - controller.x, dy = vehicle.getY() - controller.y;
            // Always keep the player's own vehicle; skip others that are too far away.
            if (vehicle != player.getVehicle() && dx * dx + dy * dy > 5776) continue;
            acceptedVehicles.add(vehicle);
            if (vehicle.getSprite() != null && vehicle.getSprite().modelSlot != null) vehicle.updateLights();
            // Collision hulls are built only within 4 height units and 12 units horizontally (144
            // = 12²).
            if (Math.abs(vehicle.getZ() * 2.44949F - controller.z) > 4) continue;
            if (dx * dx + dy * dy > 144) continue;
            VehiclePoly hull = vehicle.getPoly();
            Vector3f dimensions = vehicle.getScript().getExtents();
            // The hull is the four corners of the vehicle polygon. Its floor is the level height,
            // and its top is the higher of floor + 0.8 and the physics origin's height plus half
            // the extent height.
            acceptedHulls.add(new VehicleCollision.Hull(
                    new float[] { hull.x1, hull.x2, hull.x3, hull.x4 },
                    new float[] { hull.y1, hull.y2, hull.y3, hull.y4 },
                    vehicle.getZ() * 2.44949F,
                    Math.max(vehicle.getZ() * 2.44949F + 0.8F,
                            vehicle.jniTransform.origin.y + dimensions.y * 0.5F)));
        }
        visibleVehicles = List.copyOf(acceptedVehicles);
        collisionHulls = List.copyOf(acceptedHulls);
        // The controller shares the same immutable list that hulls() returns.
        controller.vehicles = collisionHulls;
    }

    /**
     * In a vehicle, the controller for the current camera mode handles use. On foot, the usable
     * vehicle goes to Lua.
     */
    static boolean use(IsoPlayer player) {
        if (player.getVehicle() != null) return VehicleControllers.select(Camera.third()).use(player);
        return nativeUse(player, player.getUseableVehicle());
    }

    /**
     * Returns false only when there is no vehicle. Otherwise it fires the Lua "use" event and
     * reports the use as handled.
     */
    static boolean nativeUse(IsoPlayer player, BaseVehicle vehicle) {
        if (vehicle == null) return false;
        // Release the movement block before handing the vehicle to Lua.
        player.setBlockMovement(false);
        LuaEventManager.triggerEvent("OnPZ3DVehicle", player, "use", vehicle);
        return true;
    }

    /**
     * First person only, and only while seated in the vehicle that rider was built for. It casts a
     * ray from the eye, limited by the cabin exit distance. A picked seat fires the Lua "seat"
     * event; otherwise an exit pick falls back to nativeUse.
     */
    static boolean useAimed(IsoPlayer player) {
        if (Camera.third() || rider == null) return false;
        BaseVehicle vehicle = player.getVehicle();
        if (vehicle == null || vehicle != rider.pose.key() || !player.isSeatedInVehicle()) return false;
        LookState.View look = LookState.get();
        Camera.View aim = VehicleMotion.cabinView(rider.eye, look.yaw(), look.pitch());
        Vector3f origin = aim.origin(), direction = aim.direction();
        VehicleSeats.Pick pick = pickSeat(player, vehicle, origin, direction,
                rider.cabin.distance(origin, direction));
        int seat = pick.seat();
        if (seat >= 0) {
            LuaEventManager.triggerEvent("OnPZ3DVehicle", player, "seat", vehicle, Integer.valueOf(seat));
            return true;
        }
        if (pick.exit() && nativeUse(player, vehicle)) return true;
        return false;
    }

    /**
     * Filters candidate seats through seatAvailable, using the player's current seat.
     */
    private static VehicleSeats.Pick pickSeat(IsoPlayer player, BaseVehicle vehicle,
            Vector3f origin, Vector3f direction, float exitDistance) {
        int currentSeat = vehicle.getSeat(player);
        return VehicleSeats.pick(VehicleSeats.result(vehicle), currentSeat, origin, direction,
                exitDistance, seat -> seatAvailable(vehicle, currentSeat, seat));
    }

    /**
     * The player must already hold a valid seat, and the target must be a different installed,
     * empty seat reachable from it.
     */
    static boolean seatAvailable(BaseVehicle vehicle, int currentSeat, int seat) {
        return !actionHeld && currentSeat >= 0 && seat != currentSeat
                && vehicle.isSeatInstalled(seat) && !vehicle.isSeatOccupied(seat)
                && vehicle.canSwitchSeat(currentSeat, seat);
    }

    /**
     * Uses the same gates and ray as useAimed, plus native controls and inventory UI being off.
     * Instead of acting, it returns the picked seat's mask and the hit point, origin + direction *
     * distance. It returns null if any gate fails or no mask matches the seat.
     */
    static VehicleSeats.Target seatTarget(IsoPlayer player) {
        if (Camera.third() || rider == null || player == null || !player.isSeatedInVehicle()
                || Main.nativeControls() || Main.inventoryUi()) return null;
        BaseVehicle vehicle = player.getVehicle();
        if (vehicle == null || rider.pose.key() != vehicle) return null;
        LookState.View look = LookState.get();
        Camera.View aim = VehicleMotion.cabinView(rider.eye, look.yaw(), look.pitch());
        Vector3f origin = aim.origin(), direction = aim.direction();
        VehicleSeats.Pick pick = pickSeat(player, vehicle, origin, direction,
                rider.cabin.distance(origin, direction));
        int seat = pick.seat();
        VehicleSeatGeometry.Result seatGeometry = VehicleSeats.result(vehicle);
        if (seat < 0 || seatGeometry == null) return null;
        for (VehicleSeatGeometry.Mask mask : seatGeometry.masks()) {
            if (mask.seat().index() == seat) {
                return new VehicleSeats.Target(vehicle, mask,
                        new Vector3f(direction).mul(pick.distance()).add(origin));
            }
        }
        return null;
    }

    /**
     * Acts only when the mod is active, native controls are off, and the local player is the
     * driver.
     */
    public static void controls(CarController controller) {
        if (!Main.active() || Main.nativeControls()
                || controller.vehicleObject.getDriver() != IsoPlayer.getInstance()) return;
        VehicleControllers.select(Camera.third()).controls(controller);
    }

    static void applyControls(CarController.ClientControls controls, Input.Sample input,
            boolean active, long now) {
        // When inactive, every input is zeroed.
        controls.steering = active ? input.strafe() : 0;
        controls.forward = active && input.forward() > 0;
        controls.backward = active && input.forward() < 0;
        controls.brake = active && input.jump();
        controls.shift = active && input.sprint();
        // A forced brake applies while now - forceBrake is strictly between 0 and 1000. With
        // forceBrake 5000, now 5400 brakes and clears shift, but now 6000 does not.
        if (controls.forceBrake != 0L && now - controls.forceBrake > 0L
                && now - controls.forceBrake < 1000L) {
            controls.brake = true;
            controls.shift = false;
        }
        // This flag is only ever set here, never cleared.
        if (controls.brake) controls.wasUsingParkingBrakes = true;
    }

    private Vehicles() {}
}
