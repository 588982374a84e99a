/*
 * Decides which input Layer owns the moment from which surfaces are visible, and turns a Layer
 * plus game state into an Access set of movement, look, combat and action permissions; the other
 * helpers combine that with pointer and panel state.
 */
package com.melroro.pz3d;

/// Resolves pointer, movement and world-action access across input layers.
final class ControlRouting {
    /// Names every top-level input layer that can own the current instant.
    enum Layer {
        GAMEPLAY,
        INVENTORY,
        PLACEMENT,
        SETTINGS,
        UI
    }

    /// Groups the gameplay permissions carried by one layer.
    enum Access {
        BLOCKED(false, false, false, false),
        INVENTORY(true, false, false, false),
        INVENTORY_LOOK(true, true, false, false),
        PLACEMENT(true, false, false, true),
        PLACEMENT_LOOK(true, true, false, true),
        GAMEPLAY(true, true, true, true);

        final boolean movement;
        final boolean look;
        final boolean combat;
        final boolean actions;

        Access(boolean movement, boolean look, boolean combat, boolean actions) {
            this.movement = movement;
            this.look = look;
            this.combat = combat;
            this.actions = actions;
        }
    }

    /**
     * Settings override everything, an open inventory or a focused editor gives INVENTORY, and a
     * visible but unfocused editor gives UI, which resolve blocks.
     */
    static Layer layer(boolean editorVisible, boolean editorFocused, boolean inventoryVisible, boolean settingsVisible) {
        if (settingsVisible) return Layer.UI;
        if (inventoryVisible || (editorVisible && editorFocused)) return Layer.INVENTORY;
        return editorVisible ? Layer.UI : Layer.GAMEPLAY;
    }

    static boolean capturesPointer(boolean complete, Layer layer) {
        return complete && layer == Layer.GAMEPLAY;
    }

    /**
     * A cursor press is enough on its own, while an action press needs action permission; a
     * pending state or a pointer inside a panel rejects both.
     */
    static boolean interaction(boolean cursor, boolean action, Access permissions, boolean pending, boolean inPanel) {
        return !pending && !inPanel && (cursor || action && permissions.actions);
    }

    static Access resolve(Layer layer, boolean replayFinished, boolean playerAlive, boolean pending,
                              boolean interactionBlocked) {
        return resolve(layer, replayFinished, playerAlive, pending, interactionBlocked, false);
    }

    static Access resolve(Layer layer, boolean replayFinished, boolean playerAlive, boolean pending,
                              boolean interactionBlocked, boolean taskActive) {
        // Any of these four conditions blocks every permission whatever the layer.
        if (!replayFinished || !playerAlive || pending || interactionBlocked) return Access.BLOCKED;
        return switch (layer) {
            case GAMEPLAY -> Access.GAMEPLAY;
            // Settings are treated like inventory; an active task adds look permission.
            case INVENTORY, SETTINGS -> taskActive ? Access.INVENTORY_LOOK : Access.INVENTORY;
            case PLACEMENT -> taskActive ? Access.PLACEMENT_LOOK : Access.PLACEMENT;
            case UI -> Access.BLOCKED;
        };
    }

    private ControlRouting() {
    }
}
