/*
 * Handles ranged-weapon firing for a player seated in a vehicle, and records diagnostics about
 * where the held weapon is drawn. request() stores an attack press together with the held trigger
 * and the weapon. input() latches that request and reports whether the attack input should count
 * as held. updated() then turns the request trigger into firingTrigger once the game reports that
 * an attack has started, so Auto fire mode keeps firing while the same trigger stays held. The
 * static fields hold this state between calls, and clear() drops it whenever control, aim or the
 * weapon stops matching. captured() and audit() store and print sight and attachment measurements
 * under controlled scenario diagnostics.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.component.CharacterInputComponent;
import zombie.core.skinnedmodel.animation.AnimationClip;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.types.HandWeapon;

public final class VehicleCombat {
    private static boolean requested;
    private static boolean inputLatched;
    private static Object requestTrigger;
    private static Object firingTrigger;
    private static HandWeapon requestWeapon;
    /**
     * Starts as NaN, so audit shows NaN until captured() has stored a real error; the volatile
     * fields make writes in captured() visible to readers on other threads.
     */
    private static volatile float attachmentError = Float.NaN;
    private static volatile long capturedAt;
    private static volatile String capturedWeaponType = "none";
    private static volatile float renderedSightDot;
    private static volatile float renderedSightOffset;
    private static volatile float renderedSightDepth;
    /**
     * Bit 1 shows the body and bit 2 shows the vehicle; the default 3 shows both.
     */
    private static volatile int visibilityMask = 3;
    private static long poseNanos;
    private static boolean poseReady;

    private VehicleCombat() {
    }

    /**
     * Stores the time and readiness flag that audit later passes to Renderer.heldPoseReady.
     */
    static void expectPose(boolean ready) {
        poseNanos = System.nanoTime();
        poseReady = ready;
    }

    /**
     * Outside controlled scenarios this is always true; inside them only the body bit decides.
     */
    static boolean showBody() {
        return !ScenarioDiagnostics.controlled() || (visibilityMask & 1) != 0;
    }

    static boolean showVehicle() {
        return !ScenarioDiagnostics.controlled() || (visibilityMask & 2) != 0;
    }

    /**
     * For example, visibility(false, true) gives mask 2, so showBody is false and showVehicle is
     * true.
     */
    static void visibility(boolean body, boolean vehicle) {
        visibilityMask = (body ? 1 : 0) | (vehicle ? 2 : 0);
    }

    static boolean seated(IsoGameCharacter player) {
        return player != null && player.isSeatedInVehicle();
    }

    /**
     * True for an occupant in a valid seat holding a ranged primary weapon, provided VehicleBody
     * is active for them or, for an IsoPlayer, an attack has started.
     */
    static boolean windowPose(IsoGameCharacter player) {
        return seated(player)
                && player.getVehicle() != null
                && player.getVehicle().getSeat(player) >= 0
                && player.getPrimaryHandItem() instanceof HandWeapon weapon
                && weapon.isRanged()
                && (VehicleBody.active(player)
                || player instanceof IsoPlayer actor && actor.isAttackStarted());
    }

    /**
     * True only when the given model is a hand model holding a HandWeapon, the player is idle with
     * no queued actions and is neither aiming nor attacking, and every body animation track that
     * has weight plays the driving or passenger idle clip.
     */
    static boolean hideIdleWeapon(IsoGameCharacter player, ModelInstance model) {
        if (!seated(player)
                || player.getVehicle() == null
                || player.getVehicle().getSeat(player) < 0
                || !(model == player.primaryHandModel && player.getPrimaryHandItem() instanceof HandWeapon
                || model == player.secondaryHandModel && player.getSecondaryHandItem() instanceof HandWeapon)
                || player.isAiming()
                || player instanceof IsoPlayer actor && actor.isAttackStarted()
                || !"idle".equals(player.getActionStateName())
                || !player.getCharacterActions().isEmpty()) {
            return false;
        }
        ModelInstance body = player.getModel();
        if (body == null || body.animPlayer == null) return false;
        // Stays false when no track has enough weight, so a body with no weighted animation keeps
        // its weapon visible.
        boolean driving = false;
        for (AnimationTrack track : body.animPlayer.getMultiTrack().getTracks()) {
            // Tracks at or below 0.01 weight are skipped, so a clip that has almost faded out does
            // not stop the hiding.
            if (track.getBlendWeight() <= 0.01f) {
                continue;
            }
            AnimationClip clip = track.getClip();
            if (clip == null
                    || !"Bob_IdleDriving".equals(clip.name)
                    && !"Bob_IdlePassenger".equals(clip.name)) {
                // A null clip or any other weighted clip means a non-idle animation is blending
                // in, so the weapon stays shown.
                return false;
            }
            driving = true;
        }
        return driving;
    }

    /**
     * Combat is handled here only for a seated, natively owned avatar, outside top-down and free
     * camera, and when control access allows combat.
     */
    static boolean controls(IsoGameCharacter player) {
        return seated(player) && NativeAvatar.owns(player) && !TopDown.active() && !FreeCamera.active()
                && Main.controlAccess().combat;
    }

    /**
     * If the owner entity does not resolve to a character, seated() gets null and this returns
     * false.
     */
    public static boolean owns(CharacterInputComponent input) {
        return controls(input.tryGetECSOwnerEntityAs(IsoGameCharacter.class));
    }

    /**
     * Called on an attack press. It saves the trigger and the weapon so that input() and updated()
     * can later check that the same trigger and weapon are still in use.
     */
    static boolean request() {
        IsoPlayer player = NativeAvatar.player();
        if (controls(player)
                && Input.attackCombat()
                && player.getPrimaryHandItem() instanceof HandWeapon weapon
                && weapon.isRanged()) {
            requested = true;
            requestTrigger = Input.heldTrigger();
            requestWeapon = weapon;
            return true;
        }
        return false;
    }

    /**
     * Returns true on the frame of a request and sets inputLatched, then keeps returning true in
     * Auto fire mode while firingTrigger matches the held trigger. With no prior request,
     * requestWeapon is null, so any held weapon fails the check and the state is cleared.
     */
    static boolean input() {
        IsoPlayer player = NativeAvatar.player();
        if (!controls(player)
                || !Input.latest().aim()
                || player.getPrimaryHandItem() != requestWeapon) {
            clear();
            return false;
        }
        if (requested) {
            inputLatched = true;
            return true;
        }
        if (firingTrigger != null
                && firingTrigger == Input.heldTrigger()
                && player.getPrimaryHandItem() == requestWeapon
                && "Auto".equalsIgnoreCase(player.getFireMode())) {
            return true;
        }
        return false;
    }

    /**
     * Per-update hook. A latched request becomes firingTrigger only if the attack actually started
     * and the same trigger is still held; the one-shot request flags are then reset each time.
     */
    public static void updated(IsoPlayer player) {
        if (!NativeAvatar.owns(player)) return;
        if (inputLatched && player.isAttackStarted() && requestTrigger != null
                && requestTrigger == Input.heldTrigger()) {
            firingTrigger = requestTrigger;
        }
        inputLatched = false;
        requested = false;
        requestTrigger = null;
        // Firing ends when control or aim is lost or the held trigger changes. Clearing
        // requestWeapon as well makes input() fail until a new request arrives.
        if (!controls(player) || !Input.latest().aim() || firingTrigger != Input.heldTrigger()) {
            firingTrigger = null;
            requestWeapon = null;
        }
    }

    /**
     * Angle of the aim direction in the x-y plane: a direction of (0, 1, z) gives π/2, and a
     * missing view gives 0.
     */
    static float yaw() {
        Camera.View view = NativeAvatar.aimView();
        return view == null ? 0f : (float) Math.atan2(view.direction().y, view.direction().x);
    }

    /**
     * Compares the drawn primary-hand weapon matrix with the world matrix NativeAvatar expects,
     * and measures where the sight points sit relative to the aim view.
     */
    static void captured(
            IsoGameCharacter player,
            ModelInstance model,
            Matrix4f weapon,
            float x,
            float y,
            float z
    ) {
        if (!ScenarioDiagnostics.controlled() || !controls(player)
                || model != player.primaryHandModel) return;
        NativeAvatar.Weapon active = NativeAvatar.weapon();
        if (active == null) return;
        Matrix4f expected = new Matrix4f(active.world());
        // In first person the expected matrix is rotated by the vehicle aim correction about the
        // aim origin: translate to the origin, rotate, then translate back.
        if (!Camera.thirdView()) {
            Vector3f origin = NativeAvatar.aimView().origin();
            Matrix4f aimRotation = Main.vehicleAimCorrection();
            expected = new Matrix4f()
                    .translation(origin)
                    .mul(aimRotation)
                    .translate(-origin.x, -origin.y, -origin.z)
                    .mul(expected);
        }
        // The drawn world matrix is the weapon matrix with the passed x, y, z translation placed
        // in front of it.
        Matrix4f actual = new Matrix4f()
                .translation(x, y, z)
                .mul(weapon);
        Vector3f[] sights = Sights.local(model);
        Vector3f muzzle = actual.transformPosition(sights[0]);
        Vector3f stabilizedAim = actual.transformPosition(sights[1]);
        Camera.View view = NativeAvatar.aimView();
        Vector3f delta = new Vector3f(muzzle).sub(view.origin());
        // Depth is how far the muzzle offset lies along the view direction. Offset is the length
        // left after subtracting depth times that direction: with delta (1, 0, 2) and direction
        // (0, 0, 1), depth is 2 and offset is 1.
        renderedSightDepth = delta.dot(view.direction());
        renderedSightOffset = delta.fma(-renderedSightDepth, view.direction()).length();
        // Cosine between the sight line (from sights[0] to sights[1]) and the view direction; 1
        // means they point the same way. The sub call changes stabilizedAim in place.
        renderedSightDot = stabilizedAim.sub(muzzle).normalize().dot(view.direction());
        attachmentError = matrixError(expected, actual);
        capturedAt = System.nanoTime();
        capturedWeaponType = player.getPrimaryHandItem().getFullType();
    }

    /**
     * Largest absolute difference between matching elements, so 0 means the matrices are equal. If
     * only the x translation differs, by 0.02, the result is 0.02.
     */
    static float matrixError(Matrix4f expected, Matrix4f actual) {
        float result = 0f;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                result = Math.max(result,
                        Math.abs(expected.get(row, column) - actual.get(row, column)));
            }
        }
        return result;
    }

    /**
     * Builds a single-line text report; attachmentAgeMs is the nanoTime gap since the last
     * capture, converted to milliseconds.
     */
    static String audit() {
        IsoPlayer player = NativeAvatar.player();
        NativeAvatar.Weapon active = NativeAvatar.weapon();
        ModelInstance hand = player == null ? null : player.primaryHandModel;
        ModelInstance body = player == null ? null : player.getModel();
        return NativeAvatar.describe()
                + " " + NativeAvatar.bodySightState(null)
                + " seated=" + seated(player)
                + " attachmentError=" + attachmentError
                + " attachmentAgeMs=" + ((System.nanoTime() - capturedAt) / 1_000_000L)
                + " capturedWeapon=" + capturedWeaponType
                + " weaponWorld=" + (active == null ? "none" : active.world().getTranslation(new Vector3f()))
                + " handBone=" + (hand == null ? "none" : hand.parentBoneName)
                + " handMesh=" + (hand != null && hand.model != null
                && hand.model.mesh != null && hand.model.mesh.isReady())
                + " handChild=" + (body != null && body.sub.contains(hand))
                + " renderedSightDot=" + renderedSightDot
                + " renderedSightOffset=" + renderedSightOffset
                + " renderedSightDepth=" + renderedSightDepth
                + " renderedReady=" + Renderer.heldPoseReady(hand, poseNanos, poseReady)
                + " eye=" + (Vehicles.rider() == null ? "none" : Vehicles.rider().eye())
                + " parts=" + describeParts(body, 0);
    }

    /**
     * Nests brackets recursively in the form [mesh:bone:static[child…]…]. The depth cap returns
     * "none" below five levels of children.
     */
    private static String describeParts(ModelInstance root, int depth) {
        if (root == null || depth > 5) return "none";
        StringBuilder result = new StringBuilder("[")
                .append(root.modelScript == null ? "unknown" : root.modelScript.getMeshName())
                .append(':')
                .append(root.parentBoneName)
                .append(':')
                .append(root.model != null && root.model.isStatic);
        for (ModelInstance child : root.sub) {
            result.append(describeParts(child, depth + 1));
        }
        return result.append(']').toString();
    }

    /**
     * Resets only the firing and request state; captured diagnostics and visibility are left as
     * they are.
     */
    static void clear() {
        inputLatched = false;
        requested = false;
        firingTrigger = null;
        requestTrigger = null;
        requestWeapon = null;
    }
}
