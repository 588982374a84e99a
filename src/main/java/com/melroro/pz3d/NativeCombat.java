/*
 * Redirects the game's ranged-weapon aiming and shots to follow this renderer's camera and records
 * each shot for tracer and feedback drawing. muzzle() rewrites the native shot origin and
 * direction, stores the last aim point, muzzle and weapon in shared statics, and marks the
 * controller active through updateReticle. camera() later reapplies that aim point each update,
 * and tracer() builds a visible line from the stored muzzle. Game positions have their z
 * multiplied by PHYSICS_FLOOR to get view coordinates and divided to go back, and release() clears
 * all the shared state.
 */
package com.melroro.pz3d;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.physics.BallisticsController;
import zombie.core.physics.Bullet;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector3;
import zombie.network.GameServer;

public final class NativeCombat {
    static final float PHYSICS_FLOOR = 2.44949F;
    /**
     * Set by updateReticle and cleared by release; camera() only reapplies the aim point for this
     * controller outside top-down mode.
     */
    private static BallisticsController activeController;
    private static final Vector3 aimPoint = new Vector3();
    private static final Vector3 muzzleOrigin = new Vector3();
    private static final Vector3 muzzleDirection = new Vector3();
    private static HandWeapon tracerWeapon;
    private static long tracerTime;

    /**
     * Returns a ray only in third-person view with the weapon raised, the same weapon still in
     * hand and a shot recorded within the last 250,000,000 ns (250 ms).
     */
    static Camera.View feedbackRay() {
        IsoPlayer player = NativeAvatar.player();
        if (!Camera.thirdView() || !NativeAvatar.raised() || player == null
                || player.getPrimaryHandItem() != tracerWeapon
                || System.nanoTime() - tracerTime > 250_000_000L) return null;
        Vector3f origin = new Vector3f(muzzleOrigin.x, muzzleOrigin.y,
                muzzleOrigin.z * PHYSICS_FLOOR);
        Vector3f direction = new Vector3f(muzzleDirection.x, muzzleDirection.y,
                muzzleDirection.z * PHYSICS_FLOOR).normalize();
        return new Camera.View(origin, direction, false);
    }

    private static IsoPlayer controllingPlayer(BallisticsController controller) {
        IsoPlayer player = NativeAvatar.player();
        // Yields a player only when it holds a ranged HandWeapon and the controller passed in is
        // that player's own controller.
        if (player == null || !(NativeAvatar.controls(player) || Main.nativeControls())) return null;
        InventoryItem item = player.getPrimaryHandItem();
        return item instanceof HandWeapon weapon && weapon.isRanged()
                && player.getBallisticsController() == controller ? player : null;
    }

    static Vector3f physicsDirection(Vector3f direction) {
        // Swaps y and z to turn a view direction into the order the reticle and physics calls
        // take.
        return new Vector3f(direction.x, direction.z * PHYSICS_FLOOR / PHYSICS_FLOOR, direction.y).normalize();
    }

    static Quaternionf cameraRotation(Vector3f direction) {
        Vector3f physics = physicsDirection(direction);
        // The up vector switches to z when the direction is nearly vertical, since lookAlong
        // cannot build a rotation from a direction parallel to its up vector.
        Vector3f up = Math.abs(physics.y) > 0.999f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        return new Quaternionf().lookAlong(physics, up).conjugate();
    }

    private static void updateReticle(BallisticsController controller, Camera.View view) {
        // On the server this returns before setting activeController, so camera() there only acts
        // in top-down mode.
        if (GameServer.server) return;
        Vector3f origin = view.origin();
        Quaternionf rotation = cameraRotation(view.direction());
        Bullet.updateBallisticsAimReticlePosition(controller.getID(), origin.x,
                origin.z * PHYSICS_FLOOR / PHYSICS_FLOOR, origin.y);
        Bullet.updateBallisticsAimReticleQuaternion(controller.getID(), rotation.x, rotation.y,
                rotation.z, rotation.w);
        activeController = controller;
    }

    public static void camera(BallisticsController controller) {
        IsoPlayer player = controllingPlayer(controller);
        if (player == null) {
            // A controller that loses its player is released only if it was the active one,
            // leaving other controllers' state alone.
            if (activeController == controller) release();
            return;
        }
        if (TopDown.active()) {
            Camera.View view = NativeAvatar.aimView();
            Vector3f cursor = NativeAvatar.cursorPoint();
            if (view != null && cursor != null) {
                updateReticle(controller, view);
                // The cursor point is in view coordinates, so its z is divided by PHYSICS_FLOOR
                // back to game height.
                controller.getIsoAimingPosition().set(cursor.x, cursor.y,
                        cursor.z / PHYSICS_FLOOR);
            }
            return;
        }
        if (activeController != controller) return;
        Camera.View view = NativeAvatar.aimView();
        if (view == null) return;
        updateReticle(controller, view);
        // aimPoint was stored by the last muzzle() call and is reapplied so the game keeps aiming
        // where the camera pointed.
        controller.getIsoAimingPosition().set(aimPoint);
    }

    static void directionTo(Vector3 muzzle, Vector3 target, Vector3 direction) {
        direction.set(target.x - muzzle.x, target.y - muzzle.y, target.z - muzzle.z);
        // When muzzle and target coincide the direction stays the zero vector rather than being
        // normalized.
        if (direction.getLength() > 0.0001f) direction.normalize();
    }

    // Replaces the native shot origin/direction. In first person the origin is
    // moved onto the camera ray so the shot follows the view direction; in
    // third person the native muzzle is kept and the ray converges on the target.
    public static void muzzle(BallisticsController controller, Vector3 origin, Vector3 direction) {
        IsoPlayer player = controllingPlayer(controller);
        if (player == null) return;

        if (TopDown.active()) {
            Camera.View view = NativeAvatar.aimView();
            if (view != null) updateReticle(controller, view);
            // Top-down mode keeps the native origin and direction unchanged and only records them
            // for the tracer and feedback ray.
            muzzleOrigin.set(origin);
            muzzleDirection.set(direction);
            tracerWeapon = (HandWeapon) player.getPrimaryHandItem();
            tracerTime = System.nanoTime();
            return;
        }

        ModelInstance model = player.primaryHandModel;
        if (model == null || model.modelScript == null || model.animPlayer == null
                || model.getAttachmentById("muzzle") == null) return;

        Camera.View view = NativeAvatar.aimView();
        if (view == null) return;
        HandWeapon weapon = (HandWeapon) player.getPrimaryHandItem();
        float range = weapon.getMaxRange(player);
        // The negated comparison also rejects a NaN range.
        if (!(range > 0)) return;
        updateReticle(controller, view);

        // Adding the camera-to-muzzle distance lets the target reach the weapon's full range past
        // the muzzle even though it is measured from the camera.
        float physicsRange = range + view.origin().distance(origin.x, origin.y,
                origin.z * PHYSICS_FLOOR);
        Vector3f explicitTarget = new Vector3f(view.origin()).fma(physicsRange,
                view.direction());
        Vector3 target = new Vector3(explicitTarget.x, explicitTarget.y,
                explicitTarget.z / PHYSICS_FLOOR);
        if (!GameServer.server) {
            controller.getCameraTargets(physicsRange, true);
            // Camera target slots 1, 3 and 2 supply x, y and z; the hit replaces the target only
            // when its dot product with the view direction is positive, so hits behind the camera
            // are ignored.
            if (controller.getNumberOfCameraTargets() > 0) {
                float[] cameraTargets = controller.getCameraTargets();
                float dx = cameraTargets[1] - view.origin().x;
                float dy = cameraTargets[3] - view.origin().y;
                float dz = cameraTargets[2] * PHYSICS_FLOOR / PHYSICS_FLOOR
                        - view.origin().z;
                if (dx * view.direction().x + dy * view.direction().y
                        + dz * view.direction().z > 0) {
                    target.set(cameraTargets[1], cameraTargets[3],
                            cameraTargets[2] / PHYSICS_FLOOR);
                }
            }
        }
        // Third person keeps the native muzzle and turns the shot toward the target; first person
        // moves the origin onto the camera ray and fires along the view direction.
        if (Camera.thirdView()) {
            directionTo(origin, target, direction);
            aimPoint.set(target);
        } else {
            Vector3f nativeOrigin = new Vector3f(origin.x, origin.y,
                    origin.z * PHYSICS_FLOOR);
            Vector3f nativeTarget = new Vector3f(target.x, target.y, target.z * PHYSICS_FLOOR);
            Vector3f firstPersonOrigin = centredOrigin(view, nativeOrigin, nativeTarget);
            origin.set(firstPersonOrigin.x, firstPersonOrigin.y,
                    firstPersonOrigin.z / PHYSICS_FLOOR);
            direction.set(view.direction().x, view.direction().y, view.direction().z / PHYSICS_FLOOR);
            direction.normalize();
            aimPoint.set(explicitTarget.x, explicitTarget.y, explicitTarget.z / PHYSICS_FLOOR);
        }
        muzzleOrigin.set(origin);
        muzzleDirection.set(direction);
        tracerWeapon = weapon;
        tracerTime = System.nanoTime();
        controller.getIsoAimingPosition().set(aimPoint);
    }

    /**
     * Projects muzzle and target onto the view ray and uses the nearer depth, kept 0.01 short of
     * the target and never below 0; with depths 1.2 and 30 the origin sits 1.2 along the ray, and
     * with 1.2 and 0.5 it sits at 0.49.
     */
    static Vector3f centredOrigin(Camera.View view, Vector3f nativeOrigin, Vector3f nativeTarget) {
        float originDepth = new Vector3f(nativeOrigin).sub(view.origin()).dot(view.direction());
        float targetDepth = new Vector3f(nativeTarget).sub(view.origin()).dot(view.direction());
        float centredDepth = Math.min(originDepth, targetDepth
                - 0.01f);
        return new Vector3f(view.origin()).fma(Math.max(0, centredDepth), view.direction());
    }

    static boolean showTracer(Vector3f muzzle, Vector3f target, float minimumDistance) {
        // Squared lengths avoid a square root; a minimum of 2 requires a squared distance of at
        // least 4.
        return muzzle.distanceSquared(target) >= minimumDistance * minimumDistance;
    }

    // Two arguments carry (player, distance); six carry (player, distance, x, y, height, ...).
    public static void tracer(Object[] arguments) {
        if (arguments.length != 2 && arguments.length != 6) return;
        // Only calls for the player this renderer owns draw a tracer; the muzzle and direction
        // used are the ones recorded by the last muzzle() call.
        if (!(arguments[0] instanceof IsoPlayer player) || !NativeAvatar.owns(player)) return;

        Vector3f muzzle = new Vector3f(muzzleOrigin.x, muzzleOrigin.y,
                muzzleOrigin.z * PHYSICS_FLOOR);
        float nativeDistance = ((Number) arguments[1]).floatValue();
        Vector3f target;
        if (arguments.length == 6) {
            // The six-argument form gives an explicit end point whose height is scaled into view
            // z, while the two-argument form projects the recorded direction by the given
            // distance.
            target = new Vector3f(((Number) arguments[2]).floatValue(),
                    ((Number) arguments[3]).floatValue(),
                    ((Number) arguments[4]).floatValue() * PHYSICS_FLOOR);
        } else {
            target = new Vector3f(muzzle).add(
                    muzzleDirection.x * nativeDistance,
                    muzzleDirection.y * nativeDistance,
                    muzzleDirection.z * nativeDistance * PHYSICS_FLOOR);
        }

        // Prefer the rendered muzzle position when one is available.
        Vector3f source = NativeAvatar.visualMuzzle();
        if (source != null) muzzle = source;

        // CameraSettings index 12 supplies the shortest tracer length that is drawn.
        if (!showTracer(muzzle, target, CameraSettings.get(12))) return;
        // sub changes target in place, and dividing by the length turns the vector into the unit
        // direction passed to ShotEffects.
        Vector3f vector = target.sub(muzzle);
        float length = vector.length();
        if (length > 0.0001f) {
            ShotEffects.add(muzzle, vector.div(length), length, false, System.nanoTime());
        }
    }

    static void release() {
        // Tracer state is cleared even when no controller is active, which also stops feedbackRay
        // from returning a ray.
        tracerWeapon = null;
        tracerTime = 0;
        if (activeController == null) return;
        if (!GameServer.server) {
            // Restore a fixed reticle orientation.
            Quaternionf rotation = new Quaternionf().rotationYXZ(0.7853982f, -0.5235988f, 0);
            Bullet.updateBallisticsAimReticleQuaternion(activeController.getID(), rotation.x,
                    rotation.y, rotation.z, rotation.w);
        }
        // The cached targets are cleared and postUpdate called before the controller reference is
        // dropped.
        activeController.clearCacheTargets();
        activeController.postUpdate();
        activeController = null;
    }

    private NativeCombat() {}
}
