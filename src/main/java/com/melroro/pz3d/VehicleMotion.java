/*
 * Smooths how a vehicle is drawn between pose updates and builds camera views attached to the
 * vehicle. update pushes the latest pose forward along its velocity and an estimated spin rate for
 * at most HORIZON seconds. When a newer pose with the same key arrives, the visible jump is stored
 * in position and rotation offsets, which then fade exponentially each frame. The view methods
 * combine a vehicle matrix with the chassis transform. They place either a cabin camera or a
 * third-person boom camera, kept outside an optional hull box and above a computed floor height.
 */
package com.melroro.pz3d;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class VehicleMotion {
    /**
     * Upper limit, in seconds, on how far lead and extrapolatedRotation project a moving pose past
     * its timestamp.
     */
    static final float HORIZON = 0.075f;
    static final float MAX_LEAD = 1.5f;
    /**
     * Last pose accepted as new; update compares it by reference to detect arrivals, so its
     * identity matters.
     */
    private Pose previousPose;
    private final Vector3f renderPosition = new Vector3f();
    /**
     * Gap between what was last shown and where the new pose plus its lead lands; added to the
     * render position and decayed each frame.
     */
    private final Vector3f positionOffset = new Vector3f();
    /**
     * Axis scaled by radians per second, taken from the last two accepted poses and shared with
     * extrapolatedRotation.
     */
    private final Vector3f angularVelocity = new Vector3f();
    private final Quaternionf rotationOffset = new Quaternionf();
    /**
     * Zero until the first call, so the first frame gets dt of 0 and nothing decays.
     */
    private long lastTimeNanos;

    record Pose(Object key, long at, Vector3f position, Quaternionf rotation, Vector3f velocity, boolean moving) {}

    Matrix4f update(Pose target, long timeNanos) {
        // Frame time in seconds, clamped to 0..0.1, so a long stall decays offsets by at most one
        // 0.1 s step.
        float dt = lastTimeNanos == 0 ? 0 : Math.clamp((timeNanos - lastTimeNanos) * 1e-9f, 0, 0.1f);
        lastTimeNanos = timeNanos;
        Pose requested = target;
        // A fresh object with identical state is swapped for the stored instance, so the reference
        // check below sees no arrival and the offsets keep fading instead of being rebuilt.
        if (previousPose != null && sameState(previousPose, target)) target = previousPose;
        Vector3f predictor = lead(target, timeNanos);
        if (previousPose != target) {
            // Continuity needs the same key by reference, a newer timestamp under 0.5 s later, and
            // a move under 4 units (16 squared); otherwise everything snaps.
            boolean take = previousPose != null
                    && previousPose.key == target.key
                    && target.at > previousPose.at
                    && target.at - previousPose.at < 500_000_000L
                    && previousPose.position.distanceSquared(target.position) < 16f;
            if (take && previousPose.moving && target.moving) {
                // Built from the old pose and the old angularVelocity, before they are replaced,
                // so the new offsets start from exactly what was on screen.
                Quaternionf visibleRotation = rotationOffset.mul(
                        extrapolatedRotation(previousPose, timeNanos), new Quaternionf());
                Vector3f visiblePosition = new Vector3f(previousPose.position)
                        .add(lead(previousPose, timeNanos));
                // Keeps the rendered position continuous across the update; a total offset past
                // 0.5 units (0.25 squared) is dropped and the vehicle jumps.
                positionOffset.add(visiblePosition.sub(target.position).sub(predictor));
                if (positionOffset.lengthSquared() > 0.25f) positionOffset.zero();
                Quaternionf delta = new Quaternionf(target.rotation)
                        .mul(new Quaternionf(previousPose.rotation).invert()).normalize();
                // Negating all four components picks the shorter arc, so angle stays within 0..π.
                if (delta.w < 0) delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
                float angle = 2f * (float) Math.atan2(Math.sqrt(delta.x * delta.x
                        + delta.y * delta.y + delta.z * delta.z), delta.w);
                angularVelocity.set(delta.x, delta.y, delta.z);
                if (angularVelocity.lengthSquared() > 1e-14f) {
                    // Rate is angle over the pose gap, capped at 2.5 rad/s: a 90° turn over 0.5 s
                    // gives 3.14, which is cut to 2.5.
                    angularVelocity.normalize().mul(Math.min(
                            2.5f,
                            angle / ((target.at - previousPose.at) * 1e-9f)));
                } else angularVelocity.zero();
                // Chosen so that rotationOffset times the new extrapolated rotation equals
                // visibleRotation; offsets past about 20° (|w| below 0.985) are discarded.
                rotationOffset.set(visibleRotation).mul(
                        extrapolatedRotation(target, timeNanos).invert()).normalize();
                if (Math.abs(rotationOffset.w) < 0.985f) rotationOffset.identity();
            } else {
                positionOffset.zero();
                angularVelocity.zero();
                rotationOffset.identity();
            }
            previousPose = target;
        }
        // Time constants of 35 ms and 50 ms: at dt 0.016 the position offset keeps exp(-0.457),
        // about 63%.
        positionOffset.mul((float) Math.exp(-dt / 0.035f));
        rotationOffset.slerp(new Quaternionf(),
                1 - (float) Math.exp(-dt / 0.05f)).normalize();
        renderPosition.set(target.position).add(predictor).add(positionOffset);
        // Returns smoothed chassis times the inverse of the requested chassis, a correction to put
        // in front of transforms built from the requested pose; with zero offsets and no motion it
        // is the identity.
        return chassis(new Pose(target.key, target.at, renderPosition,
                rotationOffset.mul(extrapolatedRotation(target, timeNanos), new Quaternionf()),
                target.velocity, target.moving)).mul(chassis(requested).invert());
    }

    /**
     * Exact comparison that ignores at, so a resent pose with a new timestamp but unchanged state
     * counts as the same.
     */
    private static boolean sameState(Pose a, Pose b) {
        return a.key == b.key
                && a.moving == b.moving
                && a.position.equals(b.position)
                && a.rotation.equals(b.rotation)
                && a.velocity.equals(b.velocity);
    }

    /**
     * Applies angularVelocity times the clamped elapsed time in front of the pose rotation; a
     * stationary pose gets dt 0 and keeps its rotation.
     */
    private Quaternionf extrapolatedRotation(Pose pose, long timeNanos) {
        float dt = pose.moving
                ? Math.clamp((timeNanos - pose.at) * 1e-9f, 0, HORIZON) : 0;
        float angle = angularVelocity.length();
        Quaternionf motion = new Quaternionf();
        if (angle > 1e-6f) motion.rotationAxis(angle * dt, angularVelocity.x / angle,
                angularVelocity.y / angle, angularVelocity.z / angle);
        return motion.mul(pose.rotation).normalize();
    }

    /**
     * Example: 30 units/s over the full 0.075 s gives 2.25, scaled down to MAX_LEAD 1.5; a
     * non-finite velocity gives no lead.
     */
    static Vector3f lead(Pose pose, long timeNanos) {
        if (!pose.moving) return new Vector3f();
        float dt = Math.clamp((timeNanos - pose.at) * 1e-9f, 0, HORIZON);
        Vector3f offset = new Vector3f(pose.velocity).mul(dt);
        if (!offset.isFinite()) return offset.zero();
        float length = offset.length();
        if (length > MAX_LEAD) offset.mul(MAX_LEAD / length);
        return offset;
    }

    static Matrix4f delta(Pose pose, Vector3f position) {
        return new Matrix4f().translation(new Vector3f(position).sub(pose.position));
    }

    /**
     * Composes translate(-anchor) · transform · translate(by), so by is applied first and anchor
     * is removed last.
     */
    static Matrix4f rebase(Matrix4f transform, Vector3f by, Vector3f anchor) {
        return new Matrix4f().translation(-anchor.x, -anchor.y, -anchor.z)
                .mul(transform).translate(by);
    }

    /**
     * Maps (x, y, z) to (-x, z, y).
     */
    static Matrix4f axes() {
        return new Matrix4f().m00(-1).m11(0).m12(1).m21(1).m22(0);
    }

    static Matrix4f passengerLocal(Vector3f position) {
        // Scales by 1.5 and flips z after moving to position.
        return new Matrix4f().translation(position).scale(1.5f, 1.5f, -1.5f);
    }

    static Matrix4f passenger(Pose chassis, Vector3f position) {
        return chassis(chassis).mul(passengerLocal(position));
    }

    /**
     * Rotates by the pose rotation, swaps y and z, then translates to the pose position, in that
     * order.
     */
    static Matrix4f chassis(Pose chassis) {
        return new Matrix4f().translation(chassis.position)
                .mul(new Matrix4f().m11(0).m12(1).m21(1).m22(0)).rotate(chassis.rotation);
    }

    static Camera.View view(Pose chassis, Matrix4f vehicle, Vector3f cabin, float wheelBase,
                            boolean thirdPersonEnabled, float yaw, float pitch,
                            List<Geometry.Box> walls) {
        return view(chassis, vehicle, cabin, wheelBase, thirdPersonEnabled, yaw, pitch, walls, 1f);
    }

    /**
     * List-based overload: walls feed Camera.boom and the floor check, with no hull.
     */
    static Camera.View view(Pose chassis, Matrix4f vehicle, Vector3f cabin, float wheelBase,
                            boolean thirdPersonEnabled, float yaw, float pitch,
                            List<Geometry.Box> walls, float zoom) {
        return buildView(chassis, vehicle, cabin, wheelBase, thirdPersonEnabled, yaw, pitch,
                walls, null, zoom, null);
    }

    static Camera.View view(Pose chassis, Matrix4f vehicle, Vector3f cabin, float wheelBase,
                            boolean thirdPersonEnabled, float yaw, float pitch,
                            InteractionIndex index, float zoom) {
        return view(chassis, vehicle, cabin, wheelBase, thirdPersonEnabled, yaw, pitch,
                index, zoom, null);
    }

    /**
     * Index-based overload: the index replaces the wall list for both the boom and the floor
     * height.
     */
    static Camera.View view(Pose chassis, Matrix4f vehicle, Vector3f cabin, float wheelBase,
                            boolean thirdPersonEnabled, float yaw, float pitch,
                            InteractionIndex index, float zoom, Hull hull) {
        return buildView(chassis, vehicle, cabin, wheelBase, thirdPersonEnabled, yaw, pitch,
                List.of(), index, zoom, hull);
    }

    /**
     * Yaw 0 and pitch 0 look along +z; positive pitch raises y. The yaw first passes through
     * VehicleLook.yaw with the eye's x.
     */
    static Camera.View cabinView(Vector3f eye, float baseYaw, float pitch) {
        float boundedYaw = VehicleLook.yaw(false, baseYaw, eye.x);
        return new Camera.View(new Vector3f(eye), new Vector3f(
                -(float) Math.sin(boundedYaw) * (float) Math.cos(pitch),
                (float) Math.sin(pitch),
                (float) Math.cos(boundedYaw) * (float) Math.cos(pitch)), false);
    }

    private static Camera.View buildView(Pose chassis, Matrix4f vehicle, Vector3f cabin,
                                         float wheelBase, boolean thirdPersonEnabled,
                                         float yaw, float pitch, List<Geometry.Box> walls,
                                         InteractionIndex index, float zoom, Hull hull) {
        Matrix4f world = vehicle.mul(chassis(chassis), new Matrix4f());
        if (!thirdPersonEnabled) {
            Camera.View local = cabinView(cabin, yaw, pitch);
            return new Camera.View(world.transformPosition(local.origin()),
                    world.transformDirection(local.direction()).normalize(), false);
        }
        Vector3f outward = new Vector3f(
                -(float) Math.sin(yaw) * (float) Math.cos(pitch),
                (float) Math.sin(pitch),
                (float) Math.cos(yaw) * (float) Math.cos(pitch));
        // Boom length is at least 4; a wheel base of 5 gives 6.25.
        float distance = Math.max(4f, wheelBase * 0.85f + 2f);
        if (hull != null) {
            // The camera ends up at cabin plus zoom times this vector in chassis space, so raising
            // zoom to the hull exit parameter keeps it outside the padded box.
            Vector3f clearance = new Vector3f(0, 0.9f, 0)
                    .sub(cabin).fma(-distance, outward);
            zoom = Math.max(zoom, hull.minimumZoom(cabin, clearance));
        }
        Vector3f worldOutward = world.transformDirection(outward).normalize();
        Vector3f target = world.transformPosition(new Vector3f(cabin)
                .lerp(new Vector3f(0, 0.9f, 0), zoom));
        Vector3f offset = new Vector3f(worldOutward).mul(-distance * zoom);
        Vector3f origin = index == null ? Camera.boom(target, offset, walls)
                : Camera.boom(target, offset, index);
        // Snaps chassis z to levels 2.44949 apart plus 0.2: z 3.0 gives floor(1.27)·2.44949 + 0.2
        // ≈ 2.65.
        float floorZ = (float) Math.floor((chassis.position.z + 0.12f)
                / 2.44949f) * 2.44949f + 0.2f;
        // Each solid wall whose top is at or below the target and whose footprint contains the
        // camera's x, y raises the floor to its top plus 0.2.
        if (index == null) for (Geometry.Box wall : walls) {
            if (wall.solid() && wall.z1() <= target.z && origin.x >= wall.x0()
                    && origin.x <= wall.x1() && origin.y >= wall.y0()
                    && origin.y <= wall.y1())
                floorZ = Math.max(floorZ, wall.z1() + 0.2f);
        } else {
            floorZ = index.cameraFloor(origin.x, origin.y, target.z, floorZ);
        }
        // After lifting, the hull may push the eye sideways, so the direction is re-aimed at the
        // target.
        if (origin.z < floorZ) {
            origin.z = floorZ;
            if (hull != null) hull.groundClearance(origin, world);
            worldOutward.set(target).sub(origin).normalize();
        }
        return new Camera.View(origin, worldOutward, false);
    }

    record Hull(Vector3f center, Vector3f extents) {
        // Slab test of the ray against the padded hull box; returns the exit parameter or 0.
        float minimumZoom(Vector3f cabin, Vector3f clearance) {
            // Pads the box by 0.2 plus CameraSettings.get(10).
            float guard = 0.2f + CameraSettings.get(10);
            Vector3f half = new Vector3f(extents).mul(0.5f)
                    .add(guard, guard, guard);
            float low = 0, high = Float.POSITIVE_INFINITY;
            for (int a = 0; a < 3; a++) {
                float started = cabin.get(a) - center.get(a);
                float step = clearance.get(a);
                float radius = half.get(a);
                // A ray parallel to a slab misses when it starts outside it; otherwise that axis
                // sets no limit.
                if (Math.abs(step) < 1e-7f) {
                    if (Math.abs(started) > radius) return 0;
                    continue;
                }
                // Example: start 0, radius 1, step 2 gives -0.5 and 0.5, so the exit is 0.5.
                float start = (-radius - started) / step;
                float end = (radius - started) / step;
                low = Math.max(low, Math.min(start, end));
                high = Math.min(high, Math.max(start, end));
                if (low > high) return 0;
            }
            return Float.isFinite(high) ? Math.max(0, high) : 0;
        }

        void groundClearance(Vector3f eye, Matrix4f world) {
            Matrix4f inverse = new Matrix4f(world).invert();
            Vector3f local = inverse.transformPosition(new Vector3f(eye));
            Vector3f half = new Vector3f(extents).mul(0.5f)
                    .add(0.2f, 0.2f, 0.2f);
            Vector3f relative = new Vector3f(local).sub(center);
            // Acts only when the eye lies inside the hull box padded by 0.2 in chassis space.
            if (Math.abs(relative.x) >= half.x || Math.abs(relative.y) >= half.y
                    || Math.abs(relative.z) >= half.z) return;
            Vector3f outward = new Vector3f(eye).sub(
                    world.transformPosition(new Vector3f(center)));
            outward.z = 0;
            // A horizontal direction from the hull centre to the eye; if the eye sits straight
            // above or below the centre, +x is used.
            if (outward.lengthSquared() < 1e-6f) outward.set(1, 0, 0);
            else outward.normalize();
            Vector3f localOutward = inverse.transformDirection(new Vector3f(outward));
            // Exit parameter along the direction in chassis space; the eye then moves that far
            // along the world direction.
            float distance = minimumZoom(local, localOutward);
            eye.fma(distance, outward);
        }
    }
}
