/*
 * Holds static interaction state for a single player. A motion lease lets `movement` replace the
 * game's movement vector with input rotated by the look yaw and lets `aiming` zero the aim vector.
 * A hint cache throttles `OnPZ3DUseProbe` events per object and held item. Corpse-drag and
 * burial-target flags select how long a use must be held. `clear` resets all of this state.
 */
package com.melroro.pz3d;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.BaseGrappleable;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoObject;
import zombie.iso.Vector2;

/** Use of the crosshair object and ownership of the player's motion during an interaction. */
public final class NativeInteraction {
    private static IsoPlayer leasePlayer;
    private static String hintText = "";
    private static IsoObject probeObject;
    private static Object probeItem;
    private static long probeUntilNanos;
    private static volatile IsoObject burialObject;
    private static volatile boolean draggingCorpse, carryingBody;

    static void carryingTarget(IsoPlayer player, Interaction.Choice choice) {
        draggingCorpse = player != null && player.isDraggingCorpse();
        // A body counts as carried only while a corpse is dragged and the choice lists at least
        // one carrying entry.
        carryingBody = draggingCorpse && choice != null && !choice.carrying().isEmpty();
    }

    static void burialTarget(IsoObject candidate, boolean eligibleContainer) {
        IsoObject next = eligibleContainer ? candidate : null;
        if (next != burialObject) {
            burialObject = next;
            // Changing the burial target expires the hint cache, so the next `hint` call probes
            // again.
            probeUntilNanos = 0L;
        }
    }

    static boolean burialTarget(IsoObject candidate) {
        return candidate != null && candidate == burialObject;
    }

    /** Longer hold while dragging a corpse or aiming at a burial target, unless a carry choice exists. */
    static long useHoldNanos() {
        return !carryingBody && (draggingCorpse || burialObject != null)
                ? 700_000_000L : 500_000_000L;
    }

    /** Stores the hint text reported back during a use probe. */
    static void hint(String text) {
        hintText = text == null ? "" : text;
    }

    static String hint(IsoPlayer player, IsoObject object) {
        long now = System.nanoTime();
        InventoryItem item = player == null ? null : player.getPrimaryHandItem();
        // A result is reused for 150 ms while both the object and the primary-hand item are the
        // same instances.
        if (object == probeObject && item == probeItem && now < probeUntilNanos) return hintText;
        probeObject = object;
        probeItem = item;
        probeUntilNanos = now + 150_000_000L;
        // The hint is reset before the event fires, so the returned text is empty unless
        // `hint(String)` stored a value in the meantime.
        hintText = "";
        if (Main.active()) LuaEventManager.triggerEvent("OnPZ3DUseProbe", player, object);
        return hintText;
    }

    static void lease(IsoPlayer player, boolean active) {
        // Deactivating releases the lease no matter which player is passed.
        leasePlayer = active ? player : null;
        if (active) player.setBlockMovement(false);
    }

    static boolean ownsMotion(IsoGameCharacter character) {
        return character != null && character == leasePlayer;
    }

    public static void movement(IsoPlayer player, Vector2 output) {
        if (!ownsMotion(player)) return;
        Input.Sample input = Input.latest();
        if (!Main.movementInput() || !input.focused()) {
            output.set(0f, 0f);
            return;
        }
        LookState.View look = LookState.get();
        float cos = (float) Math.cos(look.yaw());
        float sin = (float) Math.sin(look.yaw());
        // The stick input is rotated by the look yaw; at yaw 0, forward 1 and strafe 0 stay
        // unchanged, then `projectMovement` yields (0.5, 0.5).
        float forward = cos * input.forward() - sin * input.strafe();
        float strafe = sin * input.forward() + cos * input.strafe();
        projectMovement(output, forward, strafe,
                player.isDraggingCorpse() && player.isAnimatingBackwards());
    }

    /** Maps movement onto the isometric axes at half scale, reversed when pulling backwards. */
    static void projectMovement(Vector2 output, float forward, float strafe,
            boolean inversePull) {
        float scale = inversePull ? -0.5f : 0.5f;
        // Forward moves along both isometric axes equally and strafe separates them; a backward
        // pull flips both axes.
        output.set((forward - strafe) * scale, (forward + strafe) * scale);
    }

    static boolean bodyTransition(IsoPlayer player) {
        if (player == null) return false;
        BaseGrappleable grappled = player.getWrappedGrappleable();
        return grappled != null && (grappled.isPickingUpBody()
                || grappled.isPuttingDownBody());
    }

    public static void aiming(IsoPlayer player, Vector2 output) {
        // Aim input is cancelled only for the player holding the lease.
        if (ownsMotion(player)) output.set(0f, 0f);
    }

    static void clear() {
        leasePlayer = null;
        hintText = "";
        probeObject = null;
        probeItem = null;
        probeUntilNanos = 0L;
        burialObject = null;
        carryingBody = false;
        draggingCorpse = false;
    }

    static void perform(IsoPlayer player, IsoObject object, boolean open) {
        LuaEventManager.triggerEvent("OnPZ3DInteract", player, object, open);
    }

    private NativeInteraction() {
    }
}
