/*
 * Hooks called from the game's character input component that replace native key, run, sprint,
 * movement and aim state with the mod's control sample. owns decides whether the mod takes over a
 * character, and enabled whether its movement controls are active. The run and sprint hooks return
 * the game's value when the character is not owned, and false when it is owned but disabled.
 * Movement and facing follow the camera yaw from LookState, with a separate path for the top-down
 * view.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.component.CharacterInputComponent;
import zombie.iso.Vector2;

/** Feeds the mod's controls into the native character input hooks. */
public final class NativeLocomotion {
    /** True when the effective control mode is first person and the avatar takes movement controls. */
    public static boolean firstPerson(IsoGameCharacter character) {
        return PlayerControls.effective(Main.adsView()) == PlayerControls.Mode.FIRST_PERSON
            && NativeAvatar.movementControls(character);
    }

    /** True when the avatar should face the camera instead of its movement direction. */
    static boolean cameraFacing(IsoGameCharacter character) {
        // Running, sprinting, top-down view and ignored movement all keep the movement direction;
        // otherwise the control mode decides, given whether aim or a camera attack is active.
        return !character.isRunning() && !character.isSprinting() && !TopDown.active()
            && NativeAvatar.movementControls(character) && !character.getIgnoreMovement()
            && PlayerControls.effective(Main.adsView()).cameraFacing(
                com.melroro.pz3d.Input.latest().aim() || com.melroro.pz3d.NativeAvatar.cameraAttack());
    }

    /** Turns a camera-facing character toward the current aim yaw. */
    public static void face(IsoGameCharacter character) {
        if (cameraFacing(character) && !TopDown.active()) {
            float yaw = faceYaw(character);
            // Setting both target and current direction makes the turn immediate.
            character.setTargetAndCurrentDirection((float) Math.cos(yaw), (float) Math.sin(yaw));
        }
    }

    /**
     * The mod takes over input only outside top-down view, when vehicle controls are not using
     * native input, and for a character the avatar owns.
     */
    public static boolean owns(CharacterInputComponent owner) {
        return !TopDown.active() && !VehicleControllers.nativeInput()
            && NativeAvatar.owns(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class));
    }

    public static boolean enabled(CharacterInputComponent owner) {
        return NativeAvatar.movementControls(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class));
    }

    /**
     * In first person, running also needs a direction that passes allowsRun.
     */
    public static boolean runButton(CharacterInputComponent owner, boolean fallback) {
        if (!owns(owner)) return fallback;
        if (!enabled(owner)) return false;
        Input.Sample sample = Input.latest();
        return owner.isAllowRun() && sample.sprint()
            && (!firstPerson(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class))
                || allowsRun(sample.forward(), sample.strafe()));
    }

    /**
     * Unlike running, sprinting also needs the game's own sprint state, passed in as fallback.
     */
    public static boolean sprintButton(CharacterInputComponent owner, boolean fallback) {
        if (!owns(owner)) return fallback;
        if (!enabled(owner)) return false;
        Input.Sample sample = Input.latest();
        return fallback && (!firstPerson(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class))
            || allowsSprint(sample.forward(), sample.strafe()));
    }

    /**
     * Running needs no backward input and some movement: (0, 1) passes, while (-1, 0) and (0, 0)
     * do not.
     */
    static boolean allowsRun(float forward, float strafe) {
        return forward >= 0 && (forward > 0 || strafe != 0);
    }

    /**
     * Sprinting needs forward input at least as large as the strafe, which keeps it within 45
     * degrees of straight ahead: (1, 1) passes, (0.5, 1) does not.
     */
    static boolean allowsSprint(float forward, float strafe) {
        return forward > 0 && Math.abs(strafe) <= forward;
    }

    /** Key state for bindings 0-3 (forward, back, left, right), 4 (aim) and 5 (crouch). */
    public static boolean key(CharacterInputComponent owner, int bindingId) {
        // Vehicle combat takes the aim binding straight from the sample, before any other check.
        if (bindingId == 4 && VehicleCombat.owns(owner)) {
            return Input.latest().aim();
        }

        // Without movement controls only the movement bindings of a motion owner pass through.
        if (!enabled(owner) && (bindingId < 0 || bindingId > 3
            || !NativeInteraction.ownsMotion(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class)) || !Main.movementInput())) {
            return false;
        }
        Input.Sample sample = Input.latest();
        return switch (bindingId) {
            // Each direction comes from the sign of a sampled axis, so opposing bindings are never
            // both true.
            case 0 -> sample.forward() > 0;
            case 1 -> sample.forward() < 0;
            case 2 -> sample.strafe() < 0;
            case 3 -> sample.strafe() > 0;
            // Aim and crouch are also gated by the combat and action permissions.
            case 4 -> Main.controlAccess().combat
                && (sample.aim() || NativeAvatar.attackAim());
            case 5 -> Main.controlAccess().actions && Input.crouchDown();
            default -> false;
        };
    }

    /** Writes the current control movement into the native movement vector. */
    public static void movement(CharacterInputComponent owner, Vector2 movement) {
        // In top-down view the vector the game already wrote is rotated rather than replaced.
        if (TopDown.active() && !VehicleControllers.nativeInput()
            && NativeAvatar.owns(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class))) {
            cameraSpace(movement, LookState.get().yaw());
            return;
        }
        // When the character is not owned, the vector is left as the game set it.
        if (owns(owner)) {
            if (enabled(owner) || (NativeInteraction.ownsMotion(owner.tryGetECSOwnerEntityAs(IsoGameCharacter.class))
                && Main.movementInput() && com.melroro.pz3d.Input.latest().focused())) {
                PlayerControls.effective(Main.adsView()).movement(movement, LookState.get().yaw());
            } else {
                movement.set(0, 0);
            }
        }
    }

    /** Rotates a relative forward/strafe vector by the camera yaw into isometric world axes. */
    static void cameraSpace(Vector2 movement, float yaw) {
        // Example: yaw 0 with input (0, -1) gives forward 1, x 1 and z 0, so the result is about
        // (0.707, 0.707).
        float forward = -movement.y, strafe = movement.x;
        float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
        float x = cos * forward - sin * strafe, z = sin * forward + cos * strafe;
        float invSqrt2 = 0.70710677f;
        // The final 45 degree rotation with the 1/sqrt(2) scale maps camera axes onto the
        // isometric grid while keeping the length.
        movement.set((x - z) * invSqrt2, (x + z) * invSqrt2);
    }

    /**
     * Writes a unit aim direction into out. out is left untouched when vehicle input is native
     * without vehicle combat, or when the player is not owned; in top-down view it is written only
     * while an aim key is down.
     */
    public static void aim(IsoPlayer player, Vector2 out) {
        if (VehicleControllers.nativeInput() && !VehicleCombat.controls(player)) {
            return;
        }
        if (!NativeAvatar.owns(player)) {
            return;
        }
        if (TopDown.active()) {
            if (player.isAnyAimKeyDown()) {
                float yaw = Main.topDownAimYaw();
                out.set((float) Math.cos(yaw), (float) Math.sin(yaw));
            }
            return;
        }
        if (NativeAvatar.controls(player) && player.isAnyAimKeyDown()) {
            float yaw = aimYaw(player);
            out.set((float) Math.cos(yaw), (float) Math.sin(yaw));
        } else {
            out.set(0, 0);
        }
    }

    /**
     * Checks vehicle combat first, then top-down view, then whether the selected mode aims with
     * the camera while aiming or attacking; otherwise keeps the character's current forward
     * direction.
     */
    static float aimYaw(IsoPlayer player) {
        if (VehicleCombat.controls(player)) return VehicleCombat.yaw();
        if (TopDown.active()) return Main.topDownAimYaw();
        return PlayerControls.selected().cameraAim(com.melroro.pz3d.Input.latest().aim()
            || com.melroro.pz3d.Input.attackCombat() || com.melroro.pz3d.NativeAvatar.cameraAttack())
            ? faceYaw(player)
            : (float) Math.atan2(player.getForwardDirectionY(), player.getForwardDirectionX());
    }

    /** Yaw from the player toward the combat aim point, or the fallback when there is none. */
    static float targetYaw(float playerX, float playerY, float fallback, org.joml.Vector3f combatAim) {
        // Aim points within 0.001 squares of the player horizontally use the fallback, since atan2
        // would give no useful direction there.
        return combatAim == null || Math.hypot(combatAim.x - playerX, combatAim.y - playerY) < 0.001f
            ? fallback : (float) Math.atan2(combatAim.y - playerY, combatAim.x - playerX);
    }

    private static float faceYaw(IsoGameCharacter character) {
        // Top-down view uses its own aim yaw; otherwise the yaw points toward the combat aim
        // point, falling back to the camera yaw.
        return TopDown.active() ? Main.topDownAimYaw() : targetYaw(character.getX(), character.getY(),
            LookState.get().yaw(), Main.combatAimPoint());
    }

    private NativeLocomotion() {
    }
}
