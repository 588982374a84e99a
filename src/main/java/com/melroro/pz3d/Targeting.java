/*
 * Picks which zombie a melee swing, kick, stomp, look or ranged aim should hit. The ray searches
 * cast the view ray, or a ray along the body facing, against each zombie's hit volumes. They keep
 * the nearest hit that is within reach and that scene geometry does not block from the eyes. Each
 * accepted hit shrinks a cutoff distance, so the last stored target is the closest one; kicks and
 * stomps instead score prone zombies by distance and turn angle. Obstruction checks go through the
 * scene's interaction index, ranged checks through Ballistics, and the advance option simulates a
 * short step on a copied Controller so the real one never moves.
 */
package com.melroro.pz3d;

import java.util.List;

import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoWorld;

/**
 * Shared zombie target search for melee, kicks, pointing and ranged aiming.
 */
final class Targeting {
    /**
     * Extra reach added when a melee swing may step forward, and also the most distance that
     * simulated step may cover.
     */
    static final float STEP = .24f;
    /**
     * A chosen zombie, the world point on it that was hit or aimed at, whether that point is on
     * the head, and whether the zombie is lying or crawling.
     */
    record Target(IsoZombie zombie, Vector3f point, boolean head, boolean ground) {}

    /**
     * Clamps the weapon's max range into 0.7 to 2.5 and adds 0.12: a range of 1.2 gives 1.32, a
     * range of 3 gives 2.62, and a range of 0.4 gives 0.82.
     */
    static float reach(IsoPlayer player, HandWeapon weapon) { return Math.max(.7f, Math.min(2.5f, weapon.getMaxRange(player))) + .12f; }
    static boolean reachable(Controller c, Vector3f point, float range) {
        // Horizontal distance from the controller must not exceed range, and the point's height
        // must lie between 0.25 below the feet and 0.5 above the eyes.
        return Math.hypot(point.x - c.x, point.y - c.y) <= range && point.z >= c.z - .25f && point.z <= c.eye() + .5f;
    }
    /** Steps toward the point while the way is free and there is still floor below. */
    static void approach(Controller c, List<Geometry.Box> boxes, Vector3f point, float stand, float max) {
        // Only a grounded controller moves, and a zero or negative step budget does nothing.
        if (!c.grounded || max <= 0) return;
        float dx = point.x - c.x, dy = point.y - c.y, d = (float) Math.hypot(dx, dy);
        // Distance to cover is how far the point lies beyond the stand distance, plus 0.015,
        // capped at max: with d 1.5, stand 1.2 and max 0.24, go is 0.24, walked as sixteen 0.015
        // steps.
        float go = Math.min(max, Math.max(0, d - stand + .015f));
        // A point almost directly overhead gives no direction to normalise, so nothing moves.
        if (go <= 0 || d < 1e-3f) return;
        dx /= d; dy /= d;
        for (float done = 0; done < go; done += Math.min(.015f, go - done)) {
            float step = Math.min(.015f, go - done);
            float x = c.x + dx * step, y = c.y + dy * step;
            // Stops at the first step whose 0.23-radius body box at the current height overlaps
            // geometry, or whose box lowered by 0.12 overlaps nothing, meaning there is no floor;
            // the controller keeps the last free position.
            if (Geometry.blocked(boxes, x, y, c.z, .23f, c.height) || !Geometry.blocked(boxes, x, y, c.z - .12f, .23f, c.height)) break;
            c.x = x;
            c.y = y;
        }
    }
    static float obstruction(WorldMirror.Scene scene, Vector3f from, Vector3f to, float max) {
        // Asks the scene's interaction index for the obstruction along the ray from from in
        // direction to, bounded by max; callers compare the result with a ray length to decide
        // whether something blocks.
        return InteractionIndex.forScene(scene).query(from, to, max).obstruction(max);
    }
    /**
     * A fixed reach of -1 means no override, so reach comes from the held weapon.
     */
    static Target find(IsoPlayer player, Controller c, WorldMirror mirror, boolean melee, boolean advance) { return meleeTarget(player, c, mirror, melee, advance, -1); }

    static Target stomp(IsoPlayer player, Controller c, WorldMirror mirror) { return kick(player, c, mirror, true); }
    /**
     * Uses the player's body yaw for the swing cone and searches every zombie in the current cell.
     */
    static Target kick(IsoPlayer player, Controller c, WorldMirror mirror, boolean stomp) { return sweepTarget(c, mirror.scene(), IsoWorld.instance.currentCell.getZombieList(), stomp, bodyYaw(player, c)); }
    /**
     * The aim ray starts from the interaction view slid forward to the controller's position and
     * tests only zombies whose models are visible.
     */
    static Vector3f aimPoint(Controller c, WorldMirror.Scene scene) { return aimPoint(scene, combatView(Camera.interactionView(c), c.x, c.y), ZombieModels.visible()); }

    /** Moves the view origin along its direction to the point nearest the given horizontal position. */
    static Camera.View combatView(Camera.View display, float x, float y) {
        Vector3f direction = display.direction();
        Vector3f origin = display.origin();
        float horizontal = direction.x * direction.x + direction.y * direction.y;
        // Depth is the offset projected onto the horizontal part of the direction, divided by that
        // part's squared length, so the moved origin lines up horizontally with (x, y): origin
        // (0,0,z), direction (1,0,-0.5) and x 2 give depth 2 and a new origin (2,0,z-1). A
        // near-vertical direction gives depth 0, and negative depths are clamped, so the origin
        // never moves backward.
        float depth = horizontal > 1e-6f ? ((x - origin.x) * direction.x + (y - origin.y) * direction.y) / horizontal : 0;
        return new Camera.View(new Vector3f(origin).fma(Math.max(0, depth), direction), direction, display.sights());
    }
    static Vector3f aimPoint(WorldMirror.Scene scene, Camera.View view, Iterable<IsoZombie> visibleZombies) {
        Vector3f origin = view.origin();
        Vector3f direction = view.direction();
        // Starts from the ballistic trace distance, bounded by 60, then shortens it to the nearest
        // ray hit on any live zombie, so the returned point lies on whichever is closer.
        float distance = Ballistics.trace(scene, origin.x, origin.y, origin.z, direction, 60).distance();
        for (IsoZombie zombie : visibleZombies) {
            if (zombie.isDead()) continue;
            HitVolumes.Hit hit = HitVolumes.capture(zombie).ray(origin, direction, distance, 0);
            if (Float.isFinite(hit.distance())) distance = Math.min(distance, hit.distance());
        }
        return new Vector3f(origin).fma(distance, direction);
    }

    /** The zombie under the interaction view within the reach of the held item. */
    static Target pointed(IsoPlayer player, Controller c, WorldMirror mirror) {
        Camera.View view = Camera.interactionView(c);
        // A ranged weapon uses its full max range, a melee weapon the clamped reach, and anything
        // else or an empty hand 1.25.
        float reach = player.getPrimaryHandItem() instanceof HandWeapon weapon
                ? weapon.isRanged() ? weapon.getMaxRange(player) : reach(player, weapon)
                : 1.25f;
        // Search beyond the reach by the offset between view origin and eyes.
        float limit = Math.max(0, reach) + view.origin().distance(Camera.eyes(c)) + c.height;
        return pointed(c, mirror.scene(), ZombieModels.visible(), view, reach, limit);
    }

    static Target pointed(Controller c, WorldMirror.Scene scene, Iterable<IsoZombie> zombies, Camera.View view, float reach, float limit) {
        Vector3f origin = view.origin();
        Vector3f direction = view.direction();
        // Ray hits beyond the first obstruction along the view are ignored.
        float cutoff = obstruction(scene, origin, direction, limit);
        Target running = null;
        for (IsoZombie zombie : zombies) {
            // A quick horizontal pre-filter with one unit of slack runs before the costlier
            // hit-volume test.
            if (zombie.isDead() || Math.hypot(zombie.getX() - c.x, zombie.getY() - c.y) > reach + 1) continue;
            HitVolumes.Hit hit = HitVolumes.capture(zombie).ray(origin, direction, cutoff, 0);
            if (!Float.isFinite(hit.distance()) || hit.distance() >= cutoff) continue;
            Vector3f point = new Vector3f(origin).fma(hit.distance(), direction);
            // A hit can lie on the ray within the limit yet still be too far from the controller
            // horizontally.
            if (Math.hypot(point.x - c.x, point.y - c.y) > reach) continue;
            Vector3f eyes = Camera.eyes(c);
            Vector3f ray = new Vector3f(point).sub(eyes);
            float toWorld = ray.length();
            // Rejects hits that something blocks from the eyes, with 0.03 of tolerance so the
            // target's own surface does not count.
            if (toWorld > .001f && obstruction(scene, eyes, ray.div(toWorld), toWorld) < toWorld - .03f) continue;
            // Lowering the cutoff means a later zombie is accepted only if hit closer, so the
            // nearest hit wins whatever the iteration order.
            cutoff = hit.distance();
            running = new Target(zombie, point, hit.head(), zombie.isOnFloor() || zombie.isCrawling());
        }
        return running;
    }
    /**
     * Same as the player overload, but the controller yaw serves as the facing.
     */
    static Target kick(Controller c, WorldMirror.Scene scene, Iterable<IsoZombie> zombies, boolean stomp) { return sweepTarget(c, scene, zombies, stomp, c.yaw); }

    /**
     * Unlike the ray searches, picks among prone zombies in the swing cone by a score; a visible
     * standing zombie in the cone cancels a kick but is passed over by a stomp.
     */
    private static Target sweepTarget(Controller c, WorldMirror.Scene scene, Iterable<IsoZombie> zombies, boolean stomp, float facing) {
        Target running = null;
        float best = Float.POSITIVE_INFINITY;
        Vector3f eyes = Camera.eyes(c);
        for (IsoZombie zombie : zombies) {
            if (zombie.isDead()) continue;
            boolean prone = zombie.isOnFloor() || zombie.isCrawling();
            // Prone zombies are aimed at their body part nearest the player.
            Vector3f point = prone ? floorPoint(c, zombie)
                    : new Vector3f(zombie.getX(), zombie.getY(), zombie.getZ() * 2.44949f + 1f);
            float dx = point.x - c.x;
            float dy = point.y - c.y;
            float distance = (float) Math.hypot(dx, dy);
            // Swing cone and reach are checked on the chosen point, so a prone zombie counts when
            // its nearest body part is close even if its origin is not.
            if (!inSwing(c, point, prone, facing)) continue;
            Vector3f ray = new Vector3f(point).sub(eyes);
            float toWorld = ray.length();
            if (toWorld > .001f && obstruction(scene, eyes, ray.div(toWorld), toWorld) < toWorld - .03f) continue;
            // A standing zombie in reach ends a kick search; a stomp skips it.
            if (!prone) {
                if (stomp) continue;
                return null;
            }
            // turn is the cosine between the facing and the direction to the point, 1 when
            // straight ahead; a point almost under the controller counts as straight ahead.
            float turn = distance > .001f ? (dx * (float) Math.cos(facing) + dy * (float) Math.sin(facing)) / distance : 1f;
            // Angle adds up to 0.35 on top of distance: a prone zombie 0.6 away straight ahead
            // scores 0.6, while one 0.5 away at 60 degrees scores 0.5 + 0.5 × 0.35 = 0.675, so the
            // straight-ahead one is picked.
            float score = distance + (1f - turn) * .35f;
            if (score < best) {
                best = score;
                running = new Target(zombie, point, false, true);
            }
        }
        return running;
    }
    /**
     * Picks the midpoint of one of the zombie's hit capsules as the kick point.
     */
    static Vector3f floorPoint(Controller c, IsoZombie zombie) {
        HitVolumes.Body body = HitVolumes.capture(zombie);
        Vector3f bestPoint = null;
        float best = Float.POSITIVE_INFINITY;

        for (HitVolumes.Capsule capsule : body.parts()) {
            Vector3f point = new Vector3f(capsule.a()).add(capsule.b()).mul(.5f);
            float horizontal = (float) Math.hypot(point.x - c.x, point.y - c.y);
            // A head capsule within 0.85 horizontally wins at once, since that is inside prone
            // kick reach; otherwise the horizontally nearest midpoint is kept.
            if (capsule.head() && horizontal <= .85f) return point;
            if (horizontal < best) {
                best = horizontal;
                bestPoint = point;
            }
        }
        // With no capsules the point falls back to the zombie's position, 0.2 above the height
        // derived from its z.
        return bestPoint != null ? bestPoint : new Vector3f(zombie.getX(), zombie.getY(), zombie.getZ() * 2.44949f + .2f);
    }
    static boolean kickReach(Controller c, Vector3f point, boolean prone) { return inSwing(c, point, prone, c.yaw); }
    /** Uses the body facing rather than the camera yaw. */
    static boolean kickReach(IsoPlayer player, Controller c, Vector3f point, boolean prone) { return inSwing(c, point, prone, bodyYaw(player, c)); }
    private static boolean inSwing(Controller c, Vector3f point, boolean prone, float facing) {
        float dx = point.x - c.x, dy = point.y - c.y, d = (float) Math.hypot(dx, dy);
        // Prone targets must be within 0.85 and standing ones within 1.25; beyond 0.3 away, the
        // cosine between the facing and the point must also exceed 0.4, about 66 degrees either
        // side.
        return reachable(c, point, prone ? .85f : 1.25f) &&
                (d < .3f || dx * (float) Math.cos(facing) + dy * (float) Math.sin(facing) > .4f * d);
    }

    /** In third person without aiming the body faces the player's forward direction. */
    static float bodyYaw(IsoPlayer player, Controller c) {
        // Otherwise, in first person or while aiming, the body follows the camera yaw.
        return Camera.third() && !Input.latest().aim()
                ? (float) Math.atan2(player.getForwardDirectionY(), player.getForwardDirectionX()) : c.yaw;
    }

    /** Begin a melee ray at the currently animated body instead of the free camera shoulder. */
    static Camera.View meleeView(IsoPlayer player, Controller c) {
        // In first person or while aiming, the camera view is used unchanged.
        if (!Camera.third() || Input.latest().aim()) return Camera.view(c);
        float yaw = bodyYaw(player, c);
        float pitch = Input.latest().aim() ? c.pitch : 0;
        float cos = (float) Math.cos(pitch);
        // The ray starts at the animated avatar's eye and points along the body yaw.
        return new Camera.View(NativeAvatar.eye(c),
                new Vector3f((float) Math.cos(yaw) * cos, (float) Math.sin(yaw) * cos, (float) Math.sin(pitch)), false);
    }
    private static Target meleeTarget(IsoPlayer player, Controller c, WorldMirror mirror, boolean melee, boolean advance, float fixedReach) {
        // Melee rays start from the body view, and other searches from the camera view.
        Camera.View view = melee ? meleeView(player, c) : Camera.view(c);
        Vector3f origin = view.origin();
        Vector3f direction = view.direction();
        float reach;
        // With advance, reach grows by STEP so targets one simulated step away qualify; a
        // non-melee search keeps reach 0, which only the melee checks use.
        if (melee && player.getPrimaryHandItem() instanceof HandWeapon weapon) reach = reach(player, weapon) + (advance ? STEP : 0);
        else reach = 0;
        // Any non-negative fixed reach replaces the weapon value.
        if (fixedReach >= 0) reach = fixedReach;
        // Melee ray length covers reach horizontally and the height plus 0.25 vertically, plus the
        // view-to-eye offset: reach 1.32 and height 1.8 give about 2.44 before the offset.
        float max = melee ? (float) Math.hypot(reach, c.height + .25f) + origin.distance(Camera.eyes(c))
                : mirror.rayLimit(origin, direction);
        // A melee search stops at the first interaction obstruction, and any other search at the
        // ballistic trace distance.
        float cutoff = melee ? obstruction(mirror.scene(), origin, direction, max) : Ballistics.trace(mirror.scene(), origin.x, origin.y, origin.z, direction, max).distance();
        Target running = null;
        for (IsoZombie zombie : IsoWorld.instance.currentCell.getZombieList()) {
            if (zombie.isDead() || Math.hypot(zombie.getX() - c.x, zombie.getY() - c.y) > max + 2) continue;
            HitVolumes.Hit hit = HitVolumes.capture(zombie).ray(origin, direction, cutoff, melee ? .08f : 0);
            if (hit.distance() >= cutoff) continue;
            Vector3f point = new Vector3f(origin).fma(hit.distance(), direction);
            if (melee && !reachable(c, point, reach)) continue;
            if (melee && advance) {
                // The step is tested on a copy of the controller, so the real player position is
                // untouched.
                Controller close = new Controller();
                close.x = c.x; close.y = c.y; close.z = c.z; close.height = c.height; close.standingEye = c.standingEye;
                close.grounded = c.grounded;
                // want is the unextended weapon reach: the target counts if it is within want now,
                // or after stepping up to STEP toward it without entering geometry or leaving the
                // floor.
                float want = reach - STEP;
                if (!reachable(c, point, want)) {
                    approach(close, mirror.collision(), point, want, STEP);
                    if (!reachable(close, point, want)) continue;
                }
            }
            // Same nearest-wins cutoff as in pointed.
            cutoff = hit.distance();
            running = new Target(zombie, point, hit.head(), zombie.isOnFloor() || zombie.isCrawling());
        }
        return running;
    }
    private Targeting() {}
}
