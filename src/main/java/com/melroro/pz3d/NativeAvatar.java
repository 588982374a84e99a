/*
 * Tracks the one player bound to the native camera, together with its controller, and turns that
 * player's attack requests into game attacks. acquire binds the player and release restores it.
 * submitRequest checks and records one pending attack, and beforeAnimation retries it each
 * animation pass until performAttack runs it, it expires, or a condition cancels it. performAttack
 * wraps AttemptAttack in combatInputBegin/End so meleeInput answers the game's input queries only
 * during that call, and attackFinished later clears the started attack. weapon builds the held
 * weapon's world matrix, which isWeaponAligned, muzzle and the diagnostics use for sight and shot
 * checks.
 */
package com.melroro.pz3d;

import java.util.ArrayList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.ai.states.PlayerHitReactionPVPState;
import zombie.ai.states.PlayerHitReactionState;
import zombie.characters.CharacterTimedActions.BaseAction;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.component.CharacterInputComponent;
import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.types.HandWeapon;

public final class NativeAvatar {
    /**
     * Player bound by acquire, null after release; every ownership test compares against it by
     * identity.
     */
    private static IsoPlayer avatarPlayer;
    /**
     * Player whose started attack is still running, set in performAttack and cleared by
     * attackFinished; checks compare it to avatarPlayer so an attack left over from another player
     * is ignored.
     */
    private static IsoPlayer attackingPlayer;
    private static Controller inputController;
    /**
     * Culling flag saved in acquire before culling is forced off, and restored in release.
     */
    private static boolean wasSceneCulled;
    // Pending attack kind: 0 none, 1 firearm, 2 melee weapon, 3 and above hand-to-hand.
    private static int attackRequest;
    /**
     * Kind of the last started attack, or 0 once attackFinished has run; read by attackAim,
     * meleeInput and recoiling.
     */
    private static int lastAttackKind;
    /**
     * System.nanoTime when the pending request was recorded; beforeAnimation drops a firearm
     * request after 10 s and any other kind after 2 s.
     */
    private static long requestNanos;
    /**
     * Primary-hand weapon when the request was made; a weapon request is dropped if the held item
     * changes before it runs.
     */
    private static HandWeapon requestWeapon;
    /**
     * Only reported by describe.
     */
    private static int requestCount;
    /**
     * Nesting depth of combatInputBegin/End; meleeInput answers only while it is above zero.
     */
    private static int combatInputDepth;
    /**
     * True for requests from requestClick, which skip the aim-held and shot-ready checks that
     * non-click firearm requests must pass.
     */
    private static boolean clickRequest;
    /**
     * Trigger held when a non-click firearm request was made; compared by identity after the shot
     * starts to decide whether automatic fire may continue.
     */
    private static Object heldTriggerAtRequest;
    // Held trigger and weapon that keep automatic fire going after a started shot.
    private static Object autoTrigger;
    private static HandWeapon autoWeapon;

    /**
     * Hand-attached weapon model instance paired with its world matrix.
     */
    record Weapon(ModelInstance model, Matrix4f world) {}

    static boolean cameraAttack() {
        return clickRequest && NativeAvatar.attackAim();
    }

    /**
     * Since && binds tighter than ||, vehicle combat alone suffices; otherwise the native camera
     * must control the character outside top-down, and facing is suppressed in third-person view,
     * when neither aim is held nor a click attack is pending, or while shoving.
     */
    public static boolean suppressBallisticFacing(IsoGameCharacter character) {
        return VehicleCombat.controls(character)
                || NativeAvatar.controls(character) && !TopDown.active()
                && (Camera.thirdView() || !Input.latest().aim() && !NativeAvatar.cameraAttack()
                || character instanceof IsoPlayer p && p.isDoShove());
    }

    private static final FirstPersonEye firstPersonEye = new FirstPersonEye();

    /**
     * Culling is read into wasSceneCulled before it is forced off, so release can restore the
     * value the player had before binding.
     */
    static void acquire(IsoPlayer player, Controller controller) {
        FirstPersonBody.reset();
        avatarPlayer = player;
        inputController = controller;
        wasSceneCulled = player.isSceneCulled();
        firstPersonEye.reset();
        autoTrigger = null;
        autoWeapon = null;
        heldTriggerAtRequest = null;
        attackRequest = 0;
        requestCount = 0;
        Camera.resetAim();
        player.setSceneCulled(false);
    }

    /**
     * The player is taken into a local before avatarPlayer is cleared so its aim angle and culling
     * can still be restored.
     */
    static void release() {
        VehicleCombat.clear();
        FirstPersonBody.reset();
        NativeCombat.release();
        autoTrigger = null;
        autoWeapon = null;
        heldTriggerAtRequest = null;
        var player = avatarPlayer;
        avatarPlayer = null;
        inputController = null;
        attackRequest = 0;
        if (player != null) {
            player.setTargetVerticalAimAngle(0.0F);
            player.setSceneCulled(wasSceneCulled);
        }
    }

    public static boolean owns(IsoGameCharacter character) {
        // A null character is never owned, even while no avatar is bound.
        return character != null && character == avatarPlayer;
    }

    /** Claims the floor-change input only while top-down is active. */
    public static boolean nativeFloorInput(boolean authorized) {
        return TopDown.active() && authorized;
    }

    /** Whether the native camera owns combat control of this character. */
    public static boolean controls(IsoGameCharacter character) {
        // A seated vehicle passenger in vehicle combat still counts as controlled, although
        // vehicle motion otherwise removes control.
        return !FreeCamera.active() && !TopDown.active() && owns(character)
                && Main.controlAccess().combat && !Traversal.active()
                && (!Vehicles.ownsMotion(character) || VehicleCombat.seated(character))
                && !NativeInteraction.ownsMotion(character);
    }

    /** Whether the native camera owns ordinary movement control of this character. */
    static boolean movementControls(IsoGameCharacter character) {
        // Unlike controls, this ignores free camera, top-down and combat access, and any vehicle
        // motion removes control.
        return owns(character) && Main.movementInput() && !Traversal.active()
                && !Vehicles.ownsMotion(character) && !NativeInteraction.ownsMotion(character);
    }

    public static boolean trees(IsoGameCharacter character, boolean weaponDeployed) {
        return character.isInTrees2(weaponDeployed);
    }

    static boolean raised() {
        return controls(avatarPlayer) && avatarPlayer.isAiming()
                && avatarPlayer.getPrimaryHandItem() instanceof HandWeapon;
    }

    /**
     * Runs on each input sample; the sample and stick values are not used. It only keeps the
     * avatar unculled and drops a pending attack when combat control is lost or the avatar runs or
     * sprints.
     */
    static void intent(Input.Sample sample, float stickX, float stickY) {
        if (avatarPlayer != null) {
            avatarPlayer.setSceneCulled(false);
        }
        if (!controls(avatarPlayer)) {
            attackRequest = 0;
        }
        // A pending attack is dropped while running or sprinting.
        if (avatarPlayer != null && (avatarPlayer.isRunning() || avatarPlayer.isSprinting())) {
            attackRequest = 0;
        }
    }

    public static void beforeAnimation(IsoGameCharacter character) {
        // Applied to every character before the ownership check, so passengers get their pose too.
        NativeAnimation.passengerPose(character);
        if (!owns(character) || !controls(character)) {
            return;
        }
        NativeLocomotion.face(character);
        if (!TopDown.active()) {
            // Outside top-down the vertical aim follows aimPitch in degrees while aiming, if in
            // first person, or aim is held, or a click attack is pending; otherwise it is reset to
            // level.
            avatarPlayer.setTargetVerticalAimAngle(avatarPlayer.isAiming()
                    && (!Camera.third() || Input.latest().aim() || cameraAttack())
                    ? (float) Math.toDegrees(aimPitch()) : 0.0F);
        }
        if (attackRequest == 0) {
            return;
        }
        // The request survives only while no timed action runs, the avatar walks, and the same
        // weapon is held (hand-to-hand, kind 3 and up, ignores the weapon); otherwise the final
        // line drops it.
        if (avatarPlayer.getCharacterActions().isEmpty()
                && !avatarPlayer.isRunning() && !avatarPlayer.isSprinting()
                && (requestWeapon == avatarPlayer.getPrimaryHandItem() || attackRequest >= 3)) {
            boolean shot = attackRequest == 1;
            // Example: a firearm request made 10.5 s ago exceeds the 10 s limit and is dropped
            // with a log line; a melee request expires after 2 s.
            if (System.nanoTime() - requestNanos
                    > (shot ? 10_000_000_000L : 2_000_000_000L)) {
                System.out.println("[pz3d] Native attack request expired: " + NativeAvatar.describe());
                attackRequest = 0;
                return;
            }
            // A non-click shot is cancelled as soon as aim is released or the weapon stops being
            // shot-ready.
            if (shot && !clickRequest && (!Input.latest().aim() || !NativeAvatar.isShotReady())) {
                attackRequest = 0;
                return;
            }
            // While an attack is still running, or a weapon kind's weapon is not ready, the
            // request is kept and retried on a later pass.
            if (!avatarPlayer.isAttackStarted()
                    && (avatarPlayer.isWeaponReady() || attackRequest >= 3)) {
                if (shot) {
                    // A shot waits for aiming in top-down, and for aiming plus sight alignment
                    // otherwise.
                    if (TopDown.active() ? !avatarPlayer.isAiming()
                            : !NativeAvatar.firearmShotReady(
                            avatarPlayer.isAiming(), NativeAvatar.isWeaponAligned(inputController))) {
                        return;
                    }
                }
                if (attackRequest < 3 && !avatarPlayer.isAiming()) {
                    return;
                }
                performAttack();
            }
            return;
        }
        attackRequest = 0;
    }

    /**
     * Rechecks the attack preconditions because they may have changed since the request; a request
     * that fails them is discarded rather than retried.
     */
    private static void performAttack() {
        if (!canAttackNow(attackRequest) || attackRequest < 3 && !avatarPlayer.isAiming()) {
            attackRequest = 0;
            return;
        }
        // Hand-to-hand attacks are sent as shoves with grappling turned off; weapon kinds clear
        // the shove flag.
        avatarPlayer.setDoShove(attackRequest >= 3);
        if (attackRequest >= 3) {
            avatarPlayer.setDoGrapple(false);
        }
        // Copied before the try block because the finally clause zeroes attackRequest.
        int kind = attackRequest;
        // The begin/end pair lets meleeInput answer for this character only during AttemptAttack;
        // the finally keeps the depth balanced if the call throws.
        combatInputBegin();
        try {
            avatarPlayer.AttemptAttack(0.0F);
        } finally {
            combatInputEnd();
            // The request is consumed whether or not the attack started.
            attackRequest = 0;
        }
        if (avatarPlayer.isAttackStarted()) {
            lastAttackKind = kind;
            attackingPlayer = avatarPlayer;
            // Automatic fire is armed only for a firearm shot whose requesting trigger is still
            // the one held now; click shots have no recorded trigger and never arm it.
            if (kind == 1 && heldTriggerAtRequest != null
                    && heldTriggerAtRequest == Input.heldTrigger()) {
                autoTrigger = heldTriggerAtRequest;
                autoWeapon = requestWeapon;
            }
        }
    }

    /** Whether an attack is pending or the avatar's last started attack is still running. */
    static boolean attackAim() {
        return attackRequest != 0 || lastAttackKind != 0 && attackingPlayer == avatarPlayer;
    }

    static boolean request(int kind) {
        return submitRequest(kind, false);
    }

    /** Requests an attack chosen from the held item: firearm, melee weapon or hand-to-hand. */
    static boolean requestClick() {
        // With no avatar the kind is 3, which submitRequest then rejects because the player is
        // null.
        return submitRequest(avatarPlayer == null ? 3
                : avatarPlayer.getPrimaryHandItem() instanceof HandWeapon weapon
                ? (weapon.isRanged() ? 1 : 2) : 3, true);
    }

    /**
     * Returns true only when a request was recorded; it is refused while another request is
     * pending or an attack or timed action is running.
     */
    private static boolean submitRequest(int kind, boolean click) {
        if (VehicleCombat.controls(avatarPlayer)) {
            // In vehicle combat only non-click firearm requests are accepted, and they are handed
            // to VehicleCombat instead of being recorded.
            return kind == 1 && !click && VehicleCombat.request();
        }
        // Non-click weapon requests (kinds 1 and 2) also need the attack-combat input.
        if (kind <= 2 && !click && !Input.attackCombat()) {
            return false;
        }
        if (avatarPlayer == null || !Main.controlAccess().combat || Traversal.active()
                || Vehicles.ownsMotion(avatarPlayer)
                || NativeInteraction.ownsMotion(avatarPlayer)
                || avatarPlayer.isRunning() || avatarPlayer.isSprinting()
                || attackRequest != 0 || avatarPlayer.isAttackStarted()
                || !avatarPlayer.getCharacterActions().isEmpty()) {
            return false;
        }
        if (!canAttackNow(kind)) {
            return false;
        }
        if (kind == 1 && !click && (!Input.latest().aim() || !isShotReady())) {
            return false;
        }
        requestWeapon = avatarPlayer.getPrimaryHandItem() instanceof HandWeapon weapon ? weapon : null;
        // Firearm and melee kinds need a HandWeapon in the primary hand; hand-to-hand works with
        // any item or none.
        if (kind < 3 && requestWeapon == null) {
            return false;
        }
        heldTriggerAtRequest = kind == 1 && !click ? Input.heldTrigger() : null;
        clickRequest = click;
        attackRequest = kind;
        requestNanos = System.nanoTime();
        requestCount++;
        return true;
    }

    /** Checks the player's attack preconditions for the given attack kind. */
    private static boolean canAttackNow(int kind) {
        if (kind >= 3) {
            if (!avatarPlayer.isAuthorizedHandToHandAction()) {
                return false;
            }
            // Cap a melee delay left over from a non-hand-to-hand attack at two.
            if (!avatarPlayer.wasLastAttackHandToHand()) {
                avatarPlayer.setMeleeDelay(Math.min(avatarPlayer.getMeleeDelay(), 2.0F));
            }
            return !avatarPlayer.isBannedAttacking() && avatarPlayer.isAuthorizedHandToHand()
                    && !avatarPlayer.isPerformingAttackAnimation() && avatarPlayer.getMeleeDelay() <= 0;
        }
        // Weapon kinds also wait out hit reactions, recoil delay and melee delay.
        return !avatarPlayer.isBannedAttacking() && avatarPlayer.CanAttack()
                && !avatarPlayer.isCurrentState(PlayerHitReactionState.instance())
                && !avatarPlayer.isCurrentState(PlayerHitReactionPVPState.instance())
                && avatarPlayer.getRecoilDelay() <= 0 && avatarPlayer.getMeleeDelay() <= 0;
    }

    /** Supplies the automatic-fire input while the trigger that started the shot is still held. */
    public static boolean automaticInput(CharacterInputComponent input) {
        // Any failed condition below clears the automatic-fire trigger and weapon, so fire cannot
        // resume on the same trigger until a new shot starts.
        if (VehicleCombat.owns(input)) {
            return VehicleCombat.input();
        }
        if (controls(input.tryGetECSOwnerEntityAs(IsoGameCharacter.class))
                && autoTrigger != null && autoTrigger == Input.heldTrigger()
                && Input.latest().aim() && autoWeapon == avatarPlayer.getPrimaryHandItem()
                && autoWeapon.isRanged() && "Auto".equalsIgnoreCase(avatarPlayer.getFireMode())
                && !avatarPlayer.isRunning() && !avatarPlayer.isSprinting()
                && avatarPlayer.getCharacterActions().isEmpty()) {
            return true;
        }
        autoTrigger = null;
        autoWeapon = null;
        return false;
    }

    static IsoPlayer player() {
        return avatarPlayer;
    }

    static Camera.View aimView() {
        return inputController == null ? null : Camera.interactionView(inputController);
    }

    static Vector3f cursorPoint() {
        return inputController == null ? null : TopDown.aimPoint(inputController);
    }

    /**
     * Answers the game's melee-input query only during performAttack's AttemptAttack. The kind
     * comes from the pending request, or else from the avatar's running attack: strong input means
     * kind 4, and normal input means kind 3 or above, so kind 3 gives false for strong and true
     * for normal.
     */
    public static boolean meleeInput(CharacterInputComponent input, boolean strong) {
        if (combatInputDepth == 0
                || !controls(input.tryGetECSOwnerEntityAs(IsoGameCharacter.class))) {
            return false;
        }
        int kind = attackRequest != 0 ? attackRequest
                : attackingPlayer == avatarPlayer ? lastAttackKind : 0;
        return strong ? kind == 4 : kind >= 3;
    }

    /**
     * Must be paired with combatInputEnd; performAttack does this in try/finally.
     */
    public static void combatInputBegin() {
        combatInputDepth++;
    }

    public static void combatInputEnd() {
        combatInputDepth--;
    }

    /**
     * Only the first queued action is checked; a null first action blocks movement.
     */
    static boolean actionAllowsMovement(IsoGameCharacter character) {
        var actions = character.getCharacterActions();
        if (actions.isEmpty()) {
            return true;
        }
        var action = (BaseAction) actions.get(0);
        return action != null && !action.blockMovementEtc;
    }

    public static void attackFinished(IsoGameCharacter character) {
        // Calls for other characters are ignored, so only the avatar's own finished attack clears
        // the attack state.
        if (character == attackingPlayer) {
            attackingPlayer = null;
            lastAttackKind = 0;
            requestWeapon = null;
        }
    }

    static boolean recoiling() {
        // Requires a recoil setting above zero, plus either the avatar's running attack being a
        // firearm shot, or automatic fire or vehicle combat with an attack started.
        return avatarPlayer != null
                && (avatarPlayer == attackingPlayer && lastAttackKind == 1
                || (autoTrigger != null || VehicleCombat.controls(avatarPlayer))
                && avatarPlayer.isAttackStarted())
                && Main.recoil() > 0.0F;
    }

    static ModelInstance model() {
        return avatarPlayer == null ? null : avatarPlayer.getModel();
    }

    /**
     * A seated avatar uses a copy of the rider body matrix; the copy matters because weapon()
     * multiplies the returned matrix in place. Otherwise the matrix is built from position, with z
     * scaled by a constant factor, and rendered angle, or null without a model or animation
     * player.
     */
    static Matrix4f world() {
        var rider = Vehicles.rider();
        if (avatarPlayer != null && avatarPlayer.isSeatedInVehicle() && rider != null
                && rider.body() != null) {
            return new Matrix4f(rider.body());
        }
        var m = model();
        return m == null || m.animPlayer == null
                ? null
                : ViewMath.model(avatarPlayer.getX(), avatarPlayer.getY(), avatarPlayer.getZ() * 2.44949f,
                m.animPlayer.getRenderedAngle());
    }

    /** Eye position; in first person for the avatar's controller it follows the smoothed eye height. */
    static Vector3f eye(Controller controller) {
        // Example: with standingEye 1.6 and height 1.7 the authored height is 1.6; if the smoothed
        // height is 1.2, z is lowered by 0.4.
        float z = controller.eye();
        if (controller == inputController && !Camera.thirdView()) {
            float authoredHeight = controller.standingEye * controller.height / 1.7F;
            z += firstPersonEye.height(authoredHeight) - authoredHeight;
        }
        return new Vector3f(controller.x, controller.y, z);
    }

    static Vector3f bodyEyeOffset(Controller controller) {
        // Only the avatar's own controller gets the avatar player; other controllers pass null.
        return FirstPersonBody.eyeOffset(controller == inputController ? avatarPlayer : null,
                controller);
    }

    /** Updates the first-person eye height, using the head bone height while sneaking. */
    static void updateEye(double delta) {
        // Skipped during traversal or vehicle motion, leaving the smoothed eye height where it
        // was.
        if (avatarPlayer == null || inputController == null || Traversal.active()
                || Vehicles.ownsMotion(avatarPlayer)) {
            return;
        }
        // Stays NaN unless sneaking with a ready animation player and a head bone found.
        float crouchHead = Float.NaN;
        boolean crouch = avatarPlayer.isSneaking();
        var m = model();
        if (crouch && m != null && m.animPlayer != null && m.animPlayer.isReady()) {
            // The pose is built at the origin with only the rendered angle, so the head bone's z
            // is its height above the feet.
            var stationPose = ViewMath.model(
                    0, 0, 0, m.animPlayer.getRenderedAngle());
            var stationHead = HitVolumes.bone(m.animPlayer, stationPose, "Bip01_Head");
            if (stationHead != null) {
                crouchHead = stationHead.z;
            }
        }
        firstPersonEye.update(inputController.standingEye,
                inputController.standingEye * inputController.height / 1.7F, crouchHead, crouch, delta);
    }

    static boolean fireReady(Controller controller) {
        // Parsed as (aiming above 0.95 and not third person) or weapon aligned.
        return Main.aiming() > 0.95f && !Camera.third() || isWeaponAligned(controller);
    }

    /**
     * Assumes avatarPlayer is not null. Top-down needs only a ready weapon and aiming; otherwise
     * the sights must also align.
     */
    private static boolean isShotReady() {
        if (TopDown.active()) {
            return avatarPlayer.isWeaponReady() && avatarPlayer.isAiming();
        }
        return avatarPlayer.isWeaponReady() && firearmShotReady(avatarPlayer.isAiming(),
                isWeaponAligned(inputController));
    }

    static boolean firearmShotReady(boolean aiming, boolean weaponAligned) {
        return aiming && weaponAligned;
    }

    /**
     * Vehicle combat tests the sight rail against the camera view; otherwise the view direction is
     * built from yaw (facing yaw in third person) and aimPitch.
     */
    private static boolean isWeaponAligned(Controller controller) {
        var weapon = weapon();
        if (weapon == null || controller == null) {
            return false;
        }
        var rail = Sights.local(weapon.model);
        if (VehicleCombat.controls(avatarPlayer)) {
            var view = Camera.view(controller);
            return aligned(view.origin(), view.direction(),
                    weapon.world.transformPosition(rail[0]),
                    weapon.world.transformPosition(rail[1]));
        }
        float yaw = Camera.third() ? Main.facingYaw() : controller.yaw;
        float pitch = aimPitch();
        float horizontal = (float) Math.cos(pitch);
        // Unit vector (cos yaw·cos pitch, sin yaw·cos pitch, sin pitch); yaw 0 and pitch 0 give
        // (1, 0, 0).
        var view = new Vector3f(
                (float) Math.cos(yaw) * horizontal,
                (float) Math.sin(yaw) * horizontal,
                (float) Math.sin(pitch));
        return aligned(eye(controller), view,
                weapon.world.transformPosition(rail[0]),
                weapon.world.transformPosition(rail[1]));
    }

    /**
     * Uses the vehicle camera direction, then the combat aim point seen from the eye, then the
     * controller pitch, in that order; with no controller it is 0.
     */
    private static float aimPitch() {
        if (VehicleCombat.controls(avatarPlayer) && inputController != null) {
            var view = Camera.view(inputController).direction();
            return (float) Math.atan2(view.z, Math.hypot(view.x, view.y));
        }
        var cursor = Main.combatAimPoint();
        if (cursor != null && inputController != null) {
            var origin = eye(inputController);
            // Example: an aim point 1 unit above the eye and 1 unit away horizontally gives
            // atan2(1, 1), about 0.785 rad.
            return (float) Math.atan2(cursor.z - origin.z,
                    Math.hypot(cursor.x - origin.x, cursor.y - origin.y));
        }
        return inputController == null ? 0 : inputController.pitch;
    }

    /** Whether the sight rail points along the view direction and its rear sight sits near the view origin. */
    static boolean aligned(Vector3f view, Vector3f direction, Vector3f rear, Vector3f front) {
        var axis = new Vector3f(front).sub(rear);
        // A near-zero rail fails; dot above 0.94 means the rail lies within about 20 degrees of
        // the direction, and the rear sight must be within 1 unit of the origin and within 0.55
        // vertically.
        return axis.lengthSquared() > 0.001f && axis.normalize().dot(direction) > 0.94f
                && rear.distanceSquared(view) < 1.0f && Math.abs(rear.z - view.z) < 0.55f;
    }

    static Weapon weapon() {
        var m = model();
        var world = world();
        // Returns null until the model, its world matrix and a ready animation player exist.
        if (m == null || world == null || m.animPlayer == null || !m.animPlayer.isReady()) {
            return null;
        }
        // In first person on foot the body matrix from FirstPersonBody replaces the model matrix,
        // so the weapon follows the first-person body.
        if (inputController != null && !Camera.thirdView() && !FreeCamera.active()
                && avatarPlayer.getVehicle() == null) {
            world = FirstPersonBody.world(avatarPlayer, inputController,
                    avatarPlayer.getX(), avatarPlayer.getY(), avatarPlayer.getZ() * 2.44949f);
        }
        // Only the sub-model that is the primary-hand model with a ready mesh is used; if none
        // qualifies the result is null.
        for (var hand : m.sub) {
            if (hand != avatarPlayer.primaryHandModel || hand.model == null
                    || hand.model.mesh == null || !hand.model.mesh.isReady()) {
                continue;
            }
            // Render data for body and weapon is built so the weapon's transform relative to the
            // body can be computed; its xfrm is transposed before being multiplied onto the world
            // matrix.
            var body = new AnimatedModel.AnimatedModelInstanceRenderData();
            body.model = m.model;
            body.initModel(m, null);
            var weaponData = new AnimatedModel.AnimatedModelInstanceRenderData();
            weaponData.model = hand.model;
            weaponData.initModel(hand, body);
            weaponData.transformToParent(body);
            var pose = VehicleBody.pose(avatarPlayer);
            if (pose != null) {
                world.mul(pose.upper());
            }
            return new Weapon(hand, world.mul(new Matrix4f(weaponData.xfrm).transpose()));
        }
        return null;
    }

    static Vector3f muzzle(Controller controller) {
        var weapon = weapon();
        var attachment = weapon == null ? null : weapon.model.getAttachmentById("muzzle");
        // Without a muzzle attachment the shot starts from a fixed offset from the camera.
        if (attachment == null) {
            return Camera.offset(controller, 0.0f, 0.35f, -0.05f);
        }
        var rail = Sights.local(weapon.model);
        var axis = weapon.world.transformDirection(new Vector3f(rail[1]).sub(rail[0]));
        var origin = weapon.world.transformPosition(new Vector3f(attachment.getOffset()));
        // Apply the aim correction around the eyes to both the muzzle point and the rail axis.
        var correction = Camera.aimCorrection(controller);
        var eye = Camera.eyes(controller);
        // Subtracting the eye, transforming and adding it back applies the correction about the
        // eye position rather than the world origin.
        correction.transformPosition(origin.sub(eye));
        origin.add(eye);
        correction.transformDirection(axis);
        // The corrected rail axis decides between muzzle and eye against the controller's
        // direction.
        return shotOrigin(Camera.eyes(controller), origin, axis,
                new Vector3f(controller.directionX(), controller.directionY(),
                        controller.directionZ()));
    }

    /** Muzzle position with the aim correction applied, or null when there is none. */
    static Vector3f visualMuzzle() {
        if (inputController == null) {
            return null;
        }
        var weapon = weapon();
        var attachment = weapon == null ? null : weapon.model.getAttachmentById("muzzle");
        return attachment == null ? null : visualAttachment(weapon.world,
                new Vector3f(attachment.getOffset()), Camera.eyes(inputController),
                Camera.aimCorrection(inputController));
    }

    static Vector3f visualAttachment(Matrix4f weaponToWorld, Vector3f attachment,
                                     Vector3f eyes, Matrix4f aimCorrection) {
        // Same correction about the eyes as in muzzle, applied to one attachment offset.
        return aimCorrection.transformPosition(weaponToWorld.transformPosition(
                new Vector3f(attachment)).sub(eyes)).add(eyes);
    }

    /** Uses the muzzle when the weapon axis points along forward, otherwise the eye. */
    static Vector3f shotOrigin(Vector3f eye, Vector3f muzzle, Vector3f aimedAxis, Vector3f forward) {
        // A zero-length axis picks the eye; a dot above 0.9 means the axis lies within about 26
        // degrees of forward.
        return aimedAxis.lengthSquared() > .0001f
                && new Vector3f(aimedAxis).normalize().dot(forward) > .9f
                ? muzzle : eye;
    }

    static String describe() {
        if (avatarPlayer == null) {
            return "avatar=none";
        }
        var m = model();
        var tracks = new ArrayList<String>();
        if (m != null && m.animPlayer != null && m.animPlayer.isReady()) {
            // Lists clip names of tracks blended above 0.1 weight, for log output.
            for (AnimationTrack track : m.animPlayer.getMultiTrack().getTracks()) {
                if (track.getClip() != null && track.getBlendWeight() > 0.1f) {
                    tracks.add(track.getClip().name);
                }
            }
        }
        return "avatar=native model=" + (m != null)
                + " state=" + (avatarPlayer.getCurrentState() == null ? "none"
                : avatarPlayer.getCurrentState().getClass().getSimpleName())
                + " moving=" + avatarPlayer.isPlayerMoving()
                + " aiming=" + avatarPlayer.isAiming() + " raised=" + NativeAvatar.raised()
                + " delta=" + avatarPlayer.getVariableFloat("DeltaX", 0)
                + "," + avatarPlayer.getVariableFloat("DeltaY", 0)
                + " ready=" + avatarPlayer.isWeaponReady()
                + " request=" + attackRequest
                + " attack=" + lastAttackKind
                + " requests=" + requestCount
                + " clips=" + tracks;
    }

    /**
     * Diagnostic text: held item, aim level, pitch, shot readiness, ammunition, and when a weapon
     * model exists, the cosine between sight rail and view and the rear sight relative to the
     * eyes.
     */
    static String bodySightState(Controller controller) {
        var weapon = weapon();
        var item = avatarPlayer == null ? null : avatarPlayer.getPrimaryHandItem();
        String state = "primary=" + (item == null ? "none" : item.getFullType())
                + " ads=" + Main.aiming() + " pitch=" + (controller == null ? 0 : controller.pitch)
                + " fireReady=" + (controller != null && avatarPlayer != null
                && NativeAvatar.isShotReady());
        if (item instanceof HandWeapon handWeapon) {
            state += " ammo=" + handWeapon.getCurrentAmmoCount()
                    + " chamber=" + handWeapon.isRoundChambered();
        }
        if (weapon != null && controller != null) {
            var rail = Sights.local(weapon.model);
            var rear = weapon.world.transformPosition(rail[0]);
            var front = weapon.world.transformPosition(rail[1]);
            state += " mesh=" + (weapon.model.modelScript == null ? "none"
                    : weapon.model.modelScript.getMeshName())
                    + " sightDot=" + new Vector3f(front).sub(rear).normalize().dot(new Vector3f(
                    controller.directionX(), controller.directionY(), controller.directionZ()))
                    + " rear=" + rear.sub(Camera.eyes(controller));
        }
        return state;
    }

    /**
     * Holds only static state, so it is never instantiated.
     */
    private NativeAvatar() {
    }
}
