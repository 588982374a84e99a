/*
 * Runs the game's own context action for one player while rejecting climb-over wall and fence
 * candidates, and reports whether such a climb was the one turned away. `use` sets the static
 * player and fence flag, then calls `doContext`; `filter` and `blockTrigger` compare against that
 * player, so they only act while `use` is running. When a climb was rejected, `use` leases the
 * player's motion and fires `OnPZ3DUiActions`. The player's context-key, movement-block and
 * press-time values are restored afterwards.
 */
package com.melroro.pz3d;

import zombie.Lua.LuaEventManager;
import zombie.characters.ContextualAction;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;

/** Native-only selection of the vanilla fence action under the context key. */
public final class NativeFence {
    /**
     * Non-null only between the assignment and the finally block of `use`.
     */
    private static IsoPlayer player;
    private static boolean fence;

    public static boolean selecting() {
        while (player != null) {
            return true;
        }
        return false;
    }

    public static boolean blockTrigger(IsoGameCharacter character, String action) {
        while (player != null
                && character == player) {
            // Once `filter` has flagged a climb, only the "ClimbOverFence" trigger passes and
            // every other action for this player is blocked; before that, every action is blocked.
            return !fence || !"ClimbOverFence".equals(action);
        }
        return false;
    }

    /** Flags a climb-over wall/fence action that is not a door; such actions are rejected. */
    public static boolean filter(IsoPlayer owner, ContextualAction action) {
        if (owner != player) return false;
        // Doors, whether `IsoDoor` or a thumpable that reports `isDoor`, are never suppressed.
        boolean suppressed = (action.action == ContextualAction.Action.ClimbOverWall
                || action.action == ContextualAction.Action.ClimbOverFence)
                & (!(action.object instanceof IsoDoor)
                && !(action.object instanceof IsoThumpable wall && wall.isDoor()));
        if (suppressed) fence = true;
        return !suppressed;
    }

    static boolean use(IsoPlayer player, boolean tap) {
        if (player == null || player.getVehicle() != null
                || player.isGrappling() || player.hasTimedActions()) return false;
        boolean exact = player.isIgnoreContextKey();
        boolean block = player.isBlockMovement();
        float pressed = player.timePressedContext;
        NativeFence.player = player;
        NativeFence.fence = false;
        try {
            player.setIgnoreContextKey(false);
            player.setBlockMovement(false);
            // The press time is forced to 0.5 for a tap and 0.1 otherwise for the duration of
            // `doContext`.
            player.timePressedContext = tap ? 0.5f : 0.1f;
            player.doContext();
            if (fence) {
                NativeInteraction.lease(player, true);
                LuaEventManager.triggerEvent("OnPZ3DUiActions", true);
                return true;
            }
            return false;
        } finally {
            NativeFence.player = null;
            player.timePressedContext = pressed;
            player.setIgnoreContextKey(exact);
            // When a climb was flagged, `lease` has already cleared the movement block, so
            // restoring the saved value here would undo it.
            player.setBlockMovement(fence ? false : block);
        }
    }

    private NativeFence() {
    }
}
