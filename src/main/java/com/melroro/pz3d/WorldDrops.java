/*
 * Places a dropped inventory item at a point in front of the player and animates it falling to the
 * ground. prepare picks a candidate on a spiral ahead of the player, rejects it if blocked, and
 * records one static plan that matches, x, y, z and clearance read. finish consumes the plan and
 * registers the item's fall. A fall waits at its start height until visualReady, then tick
 * advances a shared clock and offset reports the height until the item lands. All state is static,
 * and reset clears it.
 */
package com.melroro.pz3d;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector2f;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWorldInventoryObject;

final class WorldDrops {
    private record Plan(IsoGameCharacter owner, InventoryItem item,
                        IsoGridSquare square, float x, float y, float z,
                        float height) {}

    private static Plan plan;

    /**
     * The forward vector is used only when finite and longer than about 0.001; otherwise the
     * controller yaw is used.
     */
    static float facingYaw(float forwardX, float forwardY, float playerYaw) {
        return Float.isFinite(forwardX) && Float.isFinite(forwardY)
                && forwardX * forwardX + forwardY * forwardY > 1.0E-6f
                ? (float) Math.atan2(forwardY, forwardX) : playerYaw;
    }

    static Vector2f candidate(float originX, float originY, float yaw,
                              int attempt, int offset) {
        // Successive attempts step by the golden angle in radians, and each completed drop rotates
        // the spiral by 13 steps so repeated drops spread out.
        final double spiral = (attempt + offset * 13) * 2.399963229728653;
        // Radius grows with the square root of the attempt, about 0.052 at attempt 0 and 0.52 at
        // attempt 47, around a centre 0.72 ahead along yaw.
        final float radius = .52f * (float) Math.sqrt((attempt + .5) / 48.0);
        return new Vector2f(
                originX + .72f * (float) Math.cos(yaw) + radius * (float) Math.cos(spiral),
                originY + .72f * (float) Math.sin(yaw) + radius * (float) Math.sin(spiral));
    }

    static IsoGridSquare prepare(IsoGameCharacter player, InventoryItem item,
                                 Controller controller, List<Geometry.Box> boxes,
                                 int offset) {
        // Clearing first means a rejected attempt leaves no plan behind.
        plan = null;
        // Attempts run from 0 to 47, matching the 48 used in the spiral radius.
        if (offset < 0 || offset >= 48 || player == null || item == null
                || player.getCurrentSquare() == null) return null;
        if (offset == 0) try { WorldItems.preload(item, player.getCurrentSquare()); }
        catch (Exception ignored) {}
        final float yaw = facingYaw(player.getForwardDirectionX(),
                player.getForwardDirectionY(), controller.yaw);
        Vector2f target = candidate(player.getX(), player.getY(), yaw, offset, placed);
        IsoGridSquare square = IsoWorld.instance.currentCell.getGridSquare(
                (int) Math.floor(target.x), (int) Math.floor(target.y),
                player.getCurrentSquare().getZ());
        if (square == null) return null;
        float localX = target.x - square.x;
        float localY = target.y - square.y;
        // localZ is the surface height at the point, relative to the square's level.
        float localZ = square.getApparentZ(localX, localY) - square.z;
        float actual = (square.z + localZ) * 2.44949f;
        // Pickup height is at least 0.2; the blocking test uses a height of at least 0.12 above a
        // base raised by 0.025.
        float pickup = Math.max(.20f, controller.eye() - actual);
        if (Geometry.blocked(boxes, target.x, target.y, actual + .025f, .055f,
                Math.max(.12f, pickup))) return null;
        plan = new Plan(player, item, square, localX, localY, localZ, pickup);
        return square;
    }

    static float clearance() {
        // Returns -1 without a plan, and positive infinity when no present item lies in the 3 by 3
        // squares around the planned square.
        if (plan == null) return -1.0f;
        float best = Float.POSITIVE_INFINITY;
        IsoCell cell = IsoWorld.instance.currentCell;
        for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) {
            IsoGridSquare square = cell.getGridSquare(
                    plan.square.x + x, plan.square.y + y, plan.square.z);
            if (square == null) continue;
            var objects = square.getWorldObjects();
            for (int i = 0; i < objects.size(); i++) {
                IsoWorldInventoryObject object = objects.get(i);
                if (WorldItems.present(object, square))
                    best = Math.min(best, (float) Math.hypot(
                            object.getWorldPosX() - plan.square.x - plan.x,
                            object.getWorldPosY() - plan.square.y - plan.y));
            }
        }
        return best;
    }

    static boolean matches(IsoGameCharacter player, InventoryItem item,
                           IsoGridSquare square) {
        // Compares by identity, so the very same player, item and square objects are required.
        return plan != null && plan.owner == player && plan.item == item
                && plan.square == square;
    }
    static float x() { return plan == null ? 0f : plan.x; }
    static float y() { return plan == null ? 0f : plan.y; }
    static float z() { return plan == null ? 0f : plan.z; }
    static void cancel() { plan = null; }

    static IsoGridSquare finish(InventoryItem item) {
        Plan active = plan;
        // The plan is cleared even when the drop fails.
        plan = null;
        if (active == null || active.item != item) return null;
        IsoWorldInventoryObject object = item.getWorldItem();
        if (object == null || !WorldItems.present(object, active.square)) return null;
        // The item is held at pickup height until visualReady starts its fall.
        awaitVisual(object, active.height);
        placed++;
        return active.square;
    }

    // Count of completed drops; shifts the candidate spiral for the next drop.
    private static int placed;

    private record Fall(float height, double start) {}

    private static final Map<IsoWorldInventoryObject, Fall> falls = new IdentityHashMap<>();
    private static double elapsed;

    static void reset() {
        plan = null;
        falls.clear();
        elapsed = 0.0;
        placed = 0;
    }

    static void begin(IsoWorldInventoryObject object, float height) {
        // Starts falling at once, unlike awaitVisual.
        falls.put(object, new Fall(height, elapsed));
    }

    static void awaitVisual(IsoWorldInventoryObject object, float height) {
        falls.put(object, new Fall(height, Double.NaN));
    }

    static void tick(double delta, boolean paused) {
        // Paused time does not advance falls, and negative deltas are ignored.
        if (!paused) elapsed += Math.max(0.0, delta);
        // A waiting fall has a NaN start, so its height is NaN and the test against zero fails,
        // keeping it until it starts or its item is gone.
        falls.entrySet().removeIf(entry -> !WorldItems.present(entry.getKey(), entry.getKey().getSquare())
                || entry.getKey().getSquare() == null || height(entry.getValue().height,
                elapsed - entry.getValue().start) <= 0f);
    }

    static float height(float initial, double fallenTime) {
        // Free fall with half of 9.81: from 1.0 the height after 0.3 is 0.559, reaching 0 after
        // about 0.45.
        return Math.max(0f, initial - 4.905f * (float) (fallenTime * fallenTime));
    }

    static boolean falling(IsoWorldInventoryObject object) { return falls.containsKey(object); }
    static float offset(IsoWorldInventoryObject object) {
        Fall fall = falls.get(object);
        return fall == null ? 0f
                : Double.isNaN(fall.start) ? fall.height
                : height(fall.height, elapsed - fall.start);
    }

    // Starts the fall timer for an item that was waiting to become visible.
    static void visualReady(IsoWorldInventoryObject object) {
        Fall fall = falls.get(object);
        if (fall != null && Double.isNaN(fall.start))
            falls.put(object, new Fall(fall.height, elapsed));
    }

    private WorldDrops() {}
}
