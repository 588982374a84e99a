/*
 * Connects the 3D pointer to the game's UI and object picking. beginUi and endUi bracket each UI
 * dispatch, clear the cached pointer choice and set the dispatchingUi flag. choiceAt caches
 * Main.pointerChoice for one screen position and returns nothing when the pointer is over UI. pick
 * turns that choice, or during cursor placement the floor under the pointer, into a ClickObject,
 * and refresh publishes it to UIManager. secondary, filter and container answer kind-specific
 * questions from the same cached choice, so all of them share static state.
 */
package com.melroro.pz3d;

import java.util.ArrayList;

import org.joml.Vector3f;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.input.Mouse;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.IsoObjectPicker;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoTree;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWindowFrame;
import zombie.ui.ObjectTooltip;
import zombie.ui.UIElement;
import zombie.ui.UIElementInterface;
import zombie.ui.UIManager;
import zombie.vehicles.BaseVehicle;

public final class NativePointer {
    /**
     * True only between beginUi and endUi, and then only when pointer UI is on and input is not
     * blocked.
     */
    private static boolean dispatchingUi;

    public static boolean dispatching() {
        return dispatchingUi;
    }

    public static void beginUi() {
        CursorPlacement.observe();
        TopDown.observeUi();
        Input.observeOverlayUi();
        // Drops last frame's choice, so this frame's first query recomputes it.
        cached = false;
        cachedChoice = null;
        dispatchingUi = Main.pointerUi() && !Input.block();
        if (Main.active()) refresh();
    }

    public static void endUi() {
        // Read before clearing, so the Lua event fires only for a dispatch that was actually
        // active and only when native controls are off.
        var wasDispatching = dispatchingUi;
        dispatchingUi = false;
        cached = false;
        cachedChoice = null;
        if (wasDispatching && !Main.nativeControls())
            LuaEventManager.triggerEvent("OnPZ3DUiActions");
        if (Main.nativeControls()) {
            // With native controls, the object under the pointer gets a hover highlight before the
            // highlight state updates.
            var picked = pick(Mouse.getXA(), Mouse.getYA());
            if (picked != null) ObjectHighlight.hover(picked.tile);
        }
        ObjectHighlight.update();
    }

    /**
     * Whether a Kahlua table is an {@code ISToolTip}, directly or through
     * its {@code __index} chain (at most 16 levels deep).
     */
    static boolean tooltip(KahluaTable table) {
        for (int depth = 0; table != null && depth < 16; depth++) {
            if ("ISToolTip".equals(table.rawget("Type")))
                return true;
            KahluaTable meta = table.getMetatable();
            Object parent = meta == null ? null : meta.rawget("__index");
            // Stops when __index is not a table or points back to the same table. The depth limit
            // also ends longer cycles, such as A to B to A, after 16 steps.
            if (!(parent instanceof KahluaTable p) || p == table)
                return false;
            table = p;
        }
        return false;
    }

    /**
     * True for tooltip elements, which the pointer's UI hit-test ignores.
     */
    public static boolean passive(UIElement e) {
        if (e instanceof ObjectTooltip || tooltip(e.getTable())) return true;
        return false;
    }

    static boolean overUi(int x, int y) {
        // A visible modal counts as covering the whole screen.
        if (UIManager.getModal() != null && UIManager.getModal().isVisible()) return true;
        for (var ui : UIManager.getUI()) {
            if (!ui.isVisible()) continue;
            if (ui instanceof ObjectTooltip) continue;
            if (ui instanceof UIElement e && tooltip(e.getTable())) continue;
            // An element capturing input counts wherever the pointer is.
            if (ui.isCapture()) return true;
            // A negative max draw height means the element is not clipped. Otherwise y must lie
            // above the clipped bottom: an element at y=100 with max height 50 covers y=149 but
            // not y=150.
            if (ui.isOverElement(x, y)
                    && (ui.getMaxDrawHeight() < 0 || y < ui.getY() + ui.getMaxDrawHeight()))
                return true;
        }
        return false;
    }

    // Pointer choice, cached for the last queried position.
    private static Interaction.Choice cachedChoice;
    private static int cachedX, cachedY;
    private static boolean cached;

    private static Interaction.Choice choiceAt(int x, int y) {
        // Negative coordinates and blocked input give no choice, and nothing is cached for them.
        if (!Main.pointerUi() || Input.block() || x < 0 || y < 0) return null;
        // Repeated queries at the same position reuse one choice
        if (!cached || x != cachedX || y != cachedY) {
            cached = true;
            cachedX = x;
            cachedY = y;
            // When the pointer is over UI, null is cached, so the world behind that UI is never
            // picked.
            cachedChoice = overUi(x, y) ? null : Main.pointerChoice(x, y);
        }
        return cachedChoice;
    }

    public static IsoObjectPicker.ClickObject pick(int x, int y) {
        var choice = choiceAt(x, y);
        IsoObject picked = choice == null ? null : choice.object();

        // During cursor placement without targeting, this falls back to the floor under the
        // pointer. An active probe allows this even when the pointer is over UI.
        if (picked == null && CursorPlacement.active() && !CursorPlacement.targeting()
                && Main.pointerUi() && !Input.block()
                && (CursorPlacement.probe() != null || !overUi(x, y))) {
            IsoPlayer player = NativeAvatar.player();
            // The world point is found on a plane set by the player's floored level times 2.44949.
            // The same floored level selects the grid square.
            Vector3f world = Main.pointerWorld(x, y, (float) Math.floor(player.getZ()) * 2.44949f);
            IsoCell cell = IsoWorld.instance.currentCell;
            if (world != null && cell != null)
                picked = placementGround(cell.getGridSquare((int) Math.floor(world.x), (int) Math.floor(world.y), (int) Math.floor(player.getZ())));
        }

        if (picked == null) return null;
        // Reports a unit-sized, unscaled hit at the queried screen position.
        var result = new IsoObjectPicker.ClickObject();
        result.tile = picked;
        result.square = picked.getSquare();
        result.x = x;
        result.y = y;
        result.height = 1;
        result.width = 1;
        result.scaleY = 1;
        result.scaleX = 1;
        return result;
    }

    static IsoObject placementGround(IsoGridSquare square) {
        return square == null ? null : square.getFloor();
    }

    public static IsoObject corpseContextGround(IsoObject object, boolean default3DKey) {
        // Returns the corpse's floor only when the 3D mode is active, the default key applies and
        // the corpse has a square. Otherwise it returns null.
        return Main.active() && default3DKey && object instanceof IsoDeadBody && object.getSquare() != null ? object.getSquare().getFloor() : null;
    }

    /**
     * Updates UIManager's picked object and tile from the pointer; returns
     * whether an object was picked.
     */
    public static boolean refresh() {
        // Always hands UIManager the current pick, including null, before the tile is worked out.
        var picked = pick(Mouse.getXA(), Mouse.getYA());
        UIManager.setPicked(picked);

        if (Main.nativeControls() || CursorPlacement.active()) {
            IsoPlayer player = NativeAvatar.player();
            Vector3f world = Main.pointerWorld(Mouse.getXA(), Mouse.getYA(),
                    (float) Math.floor(player.getZ()) * 2.44949f);
            // Example: world point (12.3, 7.8) gives tile (12, 7) and local offset (0.3, 0.8). The
            // return value reports only whether an object was picked.
            if (world != null && (CursorPlacement.probe() != null || !overUi(Mouse.getXA(), Mouse.getYA()))) {
                // Tile from the floored world position, local offset within that tile.
                UIManager.getPickedTile().set((float) Math.floor(world.x), (float) Math.floor(world.y));
                UIManager.getPickedTileLocal().set(world.x - (float) Math.floor(world.x), world.y - (float) Math.floor(world.y));
                if (picked != null) return true;
                return false;
            }
        }

        if (CursorPlacement.active()) {
            // During placement with no usable world point, the tile is parked at -10000 so that no
            // real tile matches it.
            UIManager.getPickedTile().set(-10000.0f, -10000.0f);
            UIManager.getPickedTileLocal().set(0.0f, 0.0f);
            return false;
        }

        if (picked == null) {
            UIManager.getPickedTile().set(-10000.0f, -10000.0f);
            UIManager.getPickedTileLocal().set(0.0f, 0.0f);
            return false;
        }

        IsoGridSquare square = picked.square;
        // A picked object with no square leaves the tile as it was but still returns true.
        if (square != null) {
            UIManager.getPickedTile().set(square.x, square.y);
            // Without a world point, the local offset is the tile's centre.
            UIManager.getPickedTileLocal().set(0.5f, 0.5f);
        }
        return true;
    }

    /**
     * The pointer's target at the given position, if it is of the given kind.
     */
    public static IsoObject secondary(int x, int y, String kind) {
        // Vehicle queries during UI dispatch reuse the cached pointer position.
        if ("vehicle".equals(kind) && dispatchingUi && cached) {
            x = cachedX;
            y = cachedY;
        }
        var choice = choiceAt(x, y);
        // Gives null when the choice is missing or is of another kind.
        return choice == null ? null : filter(choice.object(), kind);
    }

    /**
     * Returns the object if it is of the given kind, else null.
     */
    static IsoObject filter(IsoObject object, String kind) {
        boolean accepted = switch (kind) {
            // Doors include thumpables flagged as doors. A null object fails every case, and an
            // unknown kind rejects everything.
            case "door" -> object instanceof IsoDoor || object instanceof IsoThumpable t && t.isDoor();
            case "window" -> object instanceof IsoWindow;
            case "frame" -> object instanceof IsoWindowFrame;
            case "tree" -> object instanceof IsoTree;
            case "thumpable" -> object instanceof IsoThumpable;
            case "vehicle" -> object instanceof BaseVehicle;
            case "corpse" -> object instanceof IsoDeadBody;
            case "moving" -> object instanceof IsoMovingObject;
            // Either hoppable direction qualifies. The null checks guard objects that have no
            // properties.
            case "hoppable" -> object != null && object.getProperties() != null
                    && (object.getProperties().has(IsoFlagType.HoppableN) || object.getProperties().has(IsoFlagType.HoppableW));
            default -> false;
        };
        return accepted ? object : null;
    }

    /**
     * The container of the pointer's choice when that choice targets
     * {@code object}, else the object's own container.
     */
    public static ItemContainer container(IsoObject object, int x, int y) {
        var choice = choiceAt(x, y);
        // Prefers the container the pointer chose, which may differ from the object's default
        // container, but only when the choice targets this same object.
        return choice != null && choice.object() == object ? choice.container() : object.getContainer();
    }

    private NativePointer() {
    }
}
