/*
 * Tracks one player traversal at a time (opening or closing a window, climbing through a window,
 * vaulting a fence, climbing a wall) in static state shared by every method. An edge is found
 * either by casting the camera's interaction ray (aimed, used by interact) or by casting the
 * movement input from the viewer's tile (climbEdge, used by climb), over the edges of the 3x3
 * squares around the viewer. A successful start calls begin and records the edge, and
 * observeContextAction does the same for climbs the game began itself. After that, update must run
 * each frame: it pins the camera to the player, raises the eye during the climb and clears the
 * state once the climb state ends.
 */
package com.melroro.pz3d;

import java.util.Set;

import org.joml.Vector3f;

import zombie.audio.parameters.ParameterCharacterMovementSpeed;
import zombie.audio.parameters.ParameterFenceTypeLow;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.action.ActionContext;
import zombie.characters.action.ActionState;
import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.GridSquareEdgeFacingDirection;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWindowFrame;

/** Grid-edge openings and native Project Zomboid climb transitions. */
final class Traversal {
    /**
     * One square side crossed by a ray: north true means the horizontal line y = y at the square's
     * top, false the vertical line x = x at its left; travel is the direction the ray crosses it.
     */
    record Edge(IsoObject object, int x, int y, boolean north, IsoDirections travel) {}

    /**
     * Only one traversal can run; every entry point returns early while this is set.
     */
    private static boolean active;
    /**
     * Set once update sees a climb state, after which leaving that state ends the traversal.
     */
    private static boolean climbStarted;
    /**
     * Makes the fence sound play at most once per traversal; begin and clear reset it.
     */
    private static boolean fenceSoundPlayed;
    /**
     * The reason passed to begin; update also picks the lift height from it.
     */
    private static String kind;
    /**
     * Start time for the 750 ms timeout in update.
     */
    private static long beginNanos;
    /**
     * Null for fence and wall climbs observed from the game's own state, so those get no eye lift.
     */
    private static Edge edge;
    /**
     * Signed distance from the viewer to the edge line along the crossing axis when the traversal
     * began; it is the zero point of vault progress.
     */
    private static float edgeOffset;

    static boolean active() { return active; }
    /**
     * Supplies the tracked edge's object only when the caller passes null, a traversal is active
     * and NativeAvatar owns the character; otherwise the requested object passes through
     * unchanged.
     */
    static IsoObject fence(IsoGameCharacter character, IsoObject requested) {
        return requested == null && active
                && NativeAvatar.owns(character) && edge != null ? edge.object : requested;
    }
    /**
     * Returns true whenever it takes over the sound, even if this traversal's sound already played
     * and nothing new starts.
     */
    static boolean fenceSound(IsoGameCharacter character) {
        if (active && edge != null && character instanceof IsoPlayer player
                && NativeAvatar.owns(player)) {
            playFenceSound(player);
            return true;
        }
        return false;
    }

    private static void playFenceSound(IsoPlayer player) {
        if (fenceSoundPlayed || edge == null) return;
        fenceSoundPlayed = true;
        var p = edge.object.getProperties();
        // The low fence type property is preferred, with the high one as fallback.
        String ft = p != null ? p.get("FenceTypeLow") : null;
        if (ft == null && p != null) ft = p.get("FenceTypeHigh");
        // Without a fence type property, fall back to wood.
        var fence = ft == null ? ParameterFenceTypeLow.FenceType.WOOD
                : ParameterFenceTypeLow.FenceType.fromString(
                        ft, ParameterFenceTypeLow.FenceType.WOOD);
        var emitter = player.getEmitter();
        // The event instance is started first so both parameters below can be set on that same
        // instance.
        long instance = emitter.playSoundImpl("ClimbOverFenceLow", null);
        emitter.setParameterValueByName(instance, "FenceTypeLow", fence.getValue());
        var speed = player.getParameterCharacterMovementSpeed();
        emitter.setParameterValue(instance, speed.getParameterDescription(),
                speed.calculateCurrentValue());
        System.out.println("[pz3d] Fence sound material=" + ft + " event=" + instance);
    }
    /**
     * beginNanos and edgeOffset are left as they are, because begin and the edge setters overwrite
     * them before they are read again.
     */
    static void clear() { active = false; edge = null; fenceSoundPlayed = false; climbStarted = false; kind = null; }

    /**
     * Leaves edge untouched; callers set edge and edgeOffset themselves, before or after this
     * call.
     */
    private static void begin(String reason) {
        active = true;
        climbStarted = false;
        fenceSoundPlayed = false;
        kind = reason;
        beginNanos = System.nanoTime();
        System.out.println("[pz3d] Traversal begin: " + reason);
    }

    private static boolean isClimbState(String name) {
        // The open and close window states do not start with "Climb", so update counts them as a
        // traversal but gives them no eye lift.
        return name.equals("OpenWindowState")
                || name.equals("CloseWindowState")
                || name.equals("ClimbThroughWindowState")
                || name.equals("ClimbOverFenceState")
                || name.equals("ClimbOverWallState")
                || name.equals("ClimbSheetRopeState")
                || name.equals("ClimbDownSheetRopeState");
    }

    /** Starts tracking a traversal that the game itself put the player into. */
    static void observeContextAction(IsoPlayer player, Controller viewer, WorldMirror world) {
        // Returning while active keeps an interaction or climb started here from being replaced by
        // the state it caused.
        if (active || player.getCurrentState() == null) return;
        String name = player.getCurrentState().getClass().getSimpleName();
        if (!isClimbState(name)) return;
        // Only window-type states look for an aimed edge; fence and wall states keep a null edge.
        edge = name.equals("ClimbOverFenceState")
                || name.equals("ClimbOverWallState") ? null : aimed(viewer, world);
        if (edge != null) edgeOffset = edge.north ? viewer.y - edge.y : viewer.x - edge.x;
        begin(name.equals("ClimbOverFenceState") ? "fence"
                : name.equals("ClimbOverWallState") ? "high fence" : "native context window");
    }

    static void update(IsoPlayer player, Controller viewer) { update(player, viewer, null); }
    static void update(IsoPlayer player, Controller viewer, WorldMirror world) {
        if (!active) return;
        // While traversing, the camera follows the game's position instead of its own movement,
        // and vertical velocity is dropped.
        viewer.x = player.getX();
        viewer.y = player.getY();
        // 2.44949 is the per-level height also used by aimed.
        viewer.z = player.getZ() * 2.44949f;
        viewer.vz = 0;
        // Once the animation flags a finished climb, one extra action context update lets the
        // state move on; it needs a loaded model and an observed climb.
        if (climbStarted && player.getModel() != null
                && (player.getVariableBoolean("ClimbFenceFinished")
                || player.getVariableBoolean("ClimbWindowFinished")))
            player.getActionContext().update();
        var current = player.getCurrentState();
        String name = current == null ? "" : current.getClass().getSimpleName();
        if (isClimbState(name)) {
            climbStarted = true;
            if (name.equals("ClimbOverFenceState")) playFenceSound(player);
            if (edge != null && name.startsWith("Climb")) {
                // Progress is 0 at the start and 1 half a tile past the edge on the far side.
                // Example: edge x=5, start x=4.7 gives offset -0.3 and divisor 0.8; at x=5
                // progress is 0.375, at x=5.5 it is 1.
                float position = edge.north ? viewer.y - edge.y : viewer.x - edge.x;
                float progress = (position - edgeOffset)
                        / (-Math.signum(edgeOffset) * (Math.abs(edgeOffset) + .5f));
                // Lift heights are .95 for a high fence, .52 for a fence and .22 for windows.
                float target = vaultLift(progress, "high fence".equals(kind) ? .95f
                        : "fence".equals(kind) ? .52f : .22f);
                // Moves 45% of the remaining gap each update, so from 0 toward .52 the lift
                // reaches .234.
                viewer.eyeLift += (target - viewer.eyeLift) * .45f;
            }
            return;
        }
        // Ends after a climb state has run and left, or after 750 ms if no climb state ever
        // appeared, so a refused request does not stay active.
        if (climbStarted || System.nanoTime() - beginNanos >= 750_000_000L) {
            System.out.println("[pz3d] Traversal end: state=" + name
                    + ", position=" + viewer.x + "," + viewer.y + "," + viewer.z);
            clear();
        }
    }

    /** Maps normalised vault progress to a temporary camera lift. */
    static float vaultLift(float progress, float height) {
        // An offset of exactly zero makes the divisor in update zero; the resulting infinite or
        // NaN progress gives no lift here.
        if (!Float.isFinite(progress)) return 0;
        progress = Math.max(0, Math.min(1, progress));
        // Sine squared makes a hump that is 0 at both ends and peaks at the middle. Example:
        // progress .25 gives sin²(π/4) = .5, half the height.
        return height * (float) Math.pow(Math.sin(Math.PI * progress), 2);
    }
    private static Edge findEdgeInCell(Controller viewer, float dx, float dy, float maxDistance,
                                       float originX, float originY) {
        // With no world or current cell there are no squares to search.
        var cell = zombie.iso.IsoWorld.instance == null
                ? null : zombie.iso.IsoWorld.instance.currentCell;
        return cell == null ? null : findEdge(viewer, dx, dy, maxDistance, originX, originY,
                cell::getGridSquare);
    }
    private static Edge findEdge(Controller viewer, float dx, float dy, float maxDistance,
                                 float originX, float originY, WallMaterials.Squares squares) {
        return findEdge(viewer, dx, dy, maxDistance, originX, originY, squares, false);
    }

    private static Edge findEdge(Controller viewer, float dx, float dy, float maxDistance,
                                 float originX, float originY, WallMaterials.Squares squares,
                                 boolean adjacentOnly) {
        // The ray runs from (originX, originY) along (dx, dy). Each candidate line is solved for
        // the ray parameter distance and the hit position along the one-tile edge (0 to 1). The
        // nearest hit under maxDistance wins.
        int level = PositionBridge.level(viewer.z);
        float best = maxDistance;
        Edge result = null;
        int ox = (int) Math.floor(viewer.x), oy = (int) Math.floor(viewer.y);
        for (int y = oy - 1; y <= oy + 1; y++)
            for (int x = ox - 1; x <= ox + 1; x++) {
                var square = squares.getGridSquare(x, y, level);
                if (square == null) continue;
                for (boolean north : new boolean[] { true, false }) {
                    // Climb searches keep only edges that border the viewer's own tile.
                    if (adjacentOnly && !isOnEdgeSide(ox, oy, x, y, north)) continue;
                    float denominator = north ? dy : dx;
                    // Rays nearly parallel to the edge line are skipped so the division cannot
                    // blow up.
                    if (Math.abs(denominator) < .0001f) continue;
                    float plane = north ? y : x;
                    float collision = north ? originY : originX;
                    float distance = (plane - collision) / denominator;
                    float position = north ? originX + dx * distance - x
                            : originY + dy * distance - y;
                    // Adjacent-only searches allow a small tolerance past the edge's ends.
                    float edgeMargin = adjacentOnly ? .23f : 0;
                    // The margin lets a hit land .23 past either end of the edge.
                    if (distance < 0 || distance > best || position < -edgeMargin
                            || position > 1 + edgeMargin) continue;
                    var edgeFacing = north
                            ? GridSquareEdgeFacingDirection.NORTH_SOUTH
                            : GridSquareEdgeFacingDirection.EAST_WEST;
                    // Lookup order sets priority on one side: door, window, window frame,
                    // hoppable, hoppable wall, then a plain wall only if the square is flagged
                    // tall hoppable on that side.
                    IsoObject intersected = square.getDoor(edgeFacing);
                    if (intersected == null) intersected = square.getWindow(edgeFacing);
                    if (intersected == null) intersected = square.getWindowFrame(edgeFacing);
                    if (intersected == null) intersected = square.getHoppable(north);
                    if (intersected == null) intersected = square.getHoppableWall(north);
                    if (intersected == null && square.getProperties().has(
                            north ? IsoFlagType.TallHoppableN : IsoFlagType.TallHoppableW))
                        intersected = square.getWall(north);
                    if (intersected == null) continue;
                    // Narrowing best makes later candidates need a strictly nearer hit; ties keep
                    // the first found.
                    best = distance;
                    // Travel direction follows the ray's sign across the edge.
                    result = new Edge(intersected, x, y, north,
                            north ? dy < 0 ? IsoDirections.N : IsoDirections.S
                                   : dx < 0 ? IsoDirections.W : IsoDirections.E);
                }
            }
        return result;
    }

    static boolean interact(IsoPlayer player, Controller viewer) { return interact(player, viewer, (WorldMirror) null); }
    static boolean interact(IsoPlayer player, Controller viewer, WorldMirror world) {
        var target = aimed(viewer, world);
        return target != null && interact(player, viewer, target);
    }

    static Edge aimed(Controller viewer, WorldMirror world) {
        // Returns null during a traversal, so no new interaction can be aimed.
        if (active) return null;
        var view = Camera.interactionView(viewer);
        var origin = view.origin();
        var direction = view.direction();
        // Reach counts from the interaction origin, adding its offset from the eyes; an origin 0.3
        // from the eyes gives 2.5.
        float reach = 2.2f + origin.distance(Camera.eyes(viewer));
        var target = findEdgeInCell(viewer, direction.x, direction.y, reach, origin.x, origin.y);
        if (target == null) return null;
        // Solves the crossing again on the chosen edge to get the 3D hit height.
        float denominator = target.north ? direction.y : direction.x;
        if (Math.abs(denominator) < .0001f) return null;
        float plane = target.north ? target.y : target.x;
        float source = target.north ? origin.y : origin.x;
        float crossing = (plane - source) / denominator;
        // Height is measured from the floor of the viewer's level.
        float height = origin.z + crossing * direction.z
                - PositionBridge.level(viewer.z) * 2.44949f;
        // Rejects hits behind the origin or past reach, hits more than 1.65 tiles from the viewer
        // horizontally, and hits outside one level's height. With a world, it also rejects the
        // edge when the scene index reports something other than the target blocking the ray
        // before the crossing, within .1.
        return crossing < 0 || crossing > reach
                || Math.hypot(origin.x + direction.x * crossing - viewer.x,
                        origin.y + direction.y * crossing - viewer.y) > 1.65f
                || height < 0 || height > 2.44949f ? null
                : world != null && InteractionIndex.forScene(world.scene())
                        .query(origin, direction, crossing).blockedExcept(
                                target.object, crossing, .1f) ? null : target;
    }

    static boolean interact(IsoPlayer player, Controller viewer, Edge target) {
        if (active) return false;
        // Doors toggle at once and start no traversal.
        if (target.object instanceof IsoDoor door) {
            door.ToggleDoor(player);
            return true;
        }
        if (target.object instanceof IsoThumpable thumpable && thumpable.isDoor()) {
            thumpable.ToggleDoor(player);
            return true;
        }
        if (target.object instanceof IsoWindow window && !window.isBarricaded()
                && !window.isSmashed()) {
            // Movement is unblocked before opening or closing, and the window action is then
            // tracked as a traversal until its state ends.
            player.setBlockMovement(false);
            if (window.IsOpen()) player.closeWindow(window);
            else player.openWindow(window);
            edge = target;
            edgeOffset = target.north ? viewer.y - target.y : viewer.x - target.x;
            begin("interact window");
            stopMovement(player);
            return true;
        }
        // Barricaded or smashed windows, and every other object, are not handled.
        return false;
    }
    static boolean climb(IsoPlayer player, Controller viewer, float dx, float dy) {
        if (active) return false;
        var cellForClimb = zombie.iso.IsoWorld.instance == null
                ? null : zombie.iso.IsoWorld.instance.currentCell;
        if (cellForClimb == null) return false;
        var target = climbEdge(viewer, dx, dy, cellForClimb::getGridSquare);
        return target != null && climb(player, viewer, target);
    }

    static Edge climbEdge(Controller viewer, float dx, float dy, WallMaterials.Squares squares) {
        // Input under .1 in length counts as no direction.
        if (Math.hypot(dx, dy) < .1d) return null;
        // Rotates the stick input by the camera yaw into world axes; at yaw π/2, input (1, 0)
        // becomes (0, 1).
        float worldX = (float) Math.cos(viewer.yaw) * dx - (float) Math.sin(viewer.yaw) * dy;
        float worldY = (float) Math.sin(viewer.yaw) * dx + (float) Math.cos(viewer.yaw) * dy;
        float length = (float) Math.hypot(worldX, worldY);
        // Normalised, so distance is in tiles, limited to .8 and to edges of the viewer's tile.
        return findEdge(viewer, worldX / length, worldY / length, .8f, viewer.x, viewer.y,
                squares, true);
    }

    private static boolean isOnEdgeSide(int fromX, int fromY, int edgeX, int edgeY,
                                        boolean north) {
        // A north edge of square (x, y) borders tiles (x, y) and (x, y-1); a west edge borders (x,
        // y) and (x-1, y).
        return north
                ? fromX == edgeX && (fromY == edgeY || fromY == edgeY - 1)
                : fromY == edgeY && (fromX == edgeX || fromX == edgeX - 1);
    }

    /** Moves a locomotion action state back to idle. */
    static void prepareActionContext(ActionContext context) {
        String state = context.getCurrentStateName();
        // Only these locomotion states are reset; any other state, or a group with no idle state,
        // stays unchanged.
        if (!Set.of("movement", "strafe", "aim", "aim-strafe",
                "run", "sprint", "turning", "turning180").contains(state)) return;
        var idle = context.getGroup().findState("idle");
        if (idle != null) context.setCurrentState(idle);
    }

    private static void stopMovement(IsoPlayer player) {
        // Clears every locomotion flag, forces idle and updates the action context at once rather
        // than on the next frame.
        player.setMoving(false);
        player.setRunning(false);
        player.setSprinting(false);
        player.setIsAiming(false);
        player.setJustMoved(false);
        prepareActionContext(player.getActionContext());
        player.getActionContext().update();
    }

    static boolean climb(IsoPlayer player, Controller viewer, Edge target) {
        if (active) return false;
        IsoObject barrier = target.object;
        var source = player.getCurrentSquare();
        if (source == null) return false;
        // The viewer must stand on a tile bordering the edge.
        if (!isOnEdgeSide((int) Math.floor(viewer.x), (int) Math.floor(viewer.y),
                target.x, target.y, target.north)) return false;
        // Movement is unblocked for the attempt and blocked again if nothing started.
        player.setBlockMovement(false);
        if (barrier instanceof IsoWindow window && window.canClimbThrough(player)) {
            player.climbThroughWindow(window);
            begin("window");
        } else if (barrier instanceof IsoWindowFrame frame && frame.canClimbThrough(player)) {
            player.climbThroughWindowFrame(frame);
            begin("window frame");
        } else if (barrier instanceof IsoThumpable thumpable
                && thumpable.isWindow() && thumpable.canClimbThrough(player)) {
            player.climbThroughWindow(thumpable);
            begin("thumpable window");
        } else if (barrier instanceof IsoDoor door && door.isHoppable()
                || barrier instanceof IsoThumpable thumpable
                && thumpable.isDoor() && thumpable.isHoppable()) {
            // Hoppable doors vault only when auto-vault is not ignored and a square lies beyond
            // the door.
            if (!player.isIgnoreAutoVault() && source.getAdjacentSquare(target.travel) != null) {
                player.climbOverFence(target.travel);
                begin("fence");
            }
        } else if (!(barrier instanceof IsoDoor) && !(barrier instanceof IsoWindow)
                && !(barrier instanceof IsoThumpable thumpable && thumpable.isDoor())) {
            // Other barriers take a low hop if the squares are hoppable to each other, else a wall
            // climb if it is allowed and succeeds.
            if (source.getAdjacentSquare(target.travel) != null
                    && source.isHoppableTo(source.getAdjacentSquare(target.travel))) {
                player.climbOverFence(target.travel);
                begin("fence");
            } else if (player.canClimbOverWall(target.travel)
                    && player.climbOverWall(target.travel)) {
                begin("high fence");
            }
        }
        // active is true only if some branch called begin; the edge then drives the eye lift and
        // locomotion stops.
        if (active) {
            edge = target;
            edgeOffset = target.north ? viewer.y - target.y : viewer.x - target.x;
            stopMovement(player);
        } else {
            player.setBlockMovement(true);
        }
        return active;
    }

}
