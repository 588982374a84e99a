/*
 * Keeps a free-fly camera pose in a volatile static field, so any thread can read the current pose
 * while the synchronized methods replace it. enter seeds the pose from an entity view, leave
 * clears it, and active is just pose != null. poll turns wall-clock time since the previous call
 * into a clamped step and swaps in the result of advance, which applies mouse look and movement
 * axes. wheel rescales the speed stored in client settings. Z is the up axis throughout.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;

/** Detached observer camera that moves independently of the player's view. */
final class FreeCamera {
    static final float SPEED = 16F;
    static final int MIN_SPEED = 1;
    static final int MAX_SPEED = 256;

    /**
     * Yaw is measured around Z from +X, and pitch above the XY plane; view rebuilds a unit
     * direction from them, so yaw 0 with pitch 0 looks along +X.
     */
    record Pose(float x, float y, float z, float yaw, float pitch) {
        Camera.View view() {
            float horizontal = (float) Math.cos(pitch);
            return new Camera.View(
                    new Vector3f(x, y, z),
                    new Vector3f(
                            (float) Math.cos(yaw) * horizontal,
                            (float) Math.sin(yaw) * horizontal,
                            (float) Math.sin(pitch)),
                    false);
        }
    }

    private static volatile Pose pose;
    private static long lastNanos;

    /** Current speed from the client settings. */
    static float speed() {
        return ClientSettings.freeCameraSpeed;
    }

    /**
     * Scales speed by 1.25 or 0.8, rounds, and clamps to 1..256; when rounding leaves it unchanged
     * it steps by one instead. Examples: 1*1.25 rounds back to 1, so it becomes 2; 3*0.8 gives 2.
     */
    static void wheel(int amount) {
        if (!active() || amount == 0 || !Main.controlAccess().look) return;
        int previous = (int) speed();
        int next = Math.clamp(Math.round(previous * (amount > 0 ? 1.25F : 0.8F)),
                MIN_SPEED, MAX_SPEED);
        if (next == previous) {
            next = Math.clamp(previous + Integer.signum(amount), MIN_SPEED, MAX_SPEED);
        }
        if (next != previous)
            ClientSettings.set("freeCameraSpeed", Integer.toString(next));
    }

    static boolean active() {
        return pose != null;
    }

    static Pose snapshot() {
        return pose;
    }

    /**
     * atan2 and asin recover the angles that view turns back into a direction; z is clamped
     * because asin of a value past ±1 is NaN.
     */
    static synchronized void enter(Camera.View entityView) {
        Vector3f origin = entityView.origin();
        Vector3f direction = entityView.direction();
        pose = new Pose(origin.x, origin.y, origin.z,
                (float) Math.atan2(direction.y, direction.x),
                (float) Math.asin(Math.clamp(direction.z, -1F, 1F)));
        // A zero lastNanos makes the first poll after entering or leaving move nothing.
        lastNanos = 0L;
    }

    static synchronized void leave() {
        pose = null;
        lastNanos = 0L;
    }

    static synchronized void poll(boolean owned, boolean fast, float forward, float right,
            double mouseX, double mouseY, long nanos) {
        Pose snapshot = pose;
        if (snapshot == null) return;
        // Time is tracked even when not owned, so regaining control does not produce one long
        // jump. Each step is capped at 50 ms.
        double elapsed = lastNanos == 0L ? 0D : Math.clamp((nanos - lastNanos) * 1e-9D, 0D, 0.05D);
        lastNanos = nanos;
        if (!owned) return;
        pose = advance(snapshot, forward, right, mouseX, mouseY, elapsed, fast);
    }

    static Pose advance(Pose value, float forward, float right, double mouseX, double mouseY,
            double seconds) {
        return advance(value, forward, right, mouseX, mouseY, seconds, false);
    }

    static Pose advance(Pose value, float forward, float right, double mouseX, double mouseY,
            double seconds, boolean fast) {
        float sensitivity = 0.0021F;
        float yaw = value.yaw + (float) mouseX * sensitivity;
        // Kept within ±1.5 rad, just short of straight up or down (about 1.571).
        float pitch = Math.clamp(value.pitch - (float) mouseY * sensitivity, -1.5F, 1.5F);
        // Normalises diagonal input: forward 1 with right 1 gives a length of about 1.414, so the
        // combined speed matches a single axis; inputs shorter than 1 are not scaled up.
        float axis = Math.max(1F, (float) Math.hypot(forward, right));
        // At speed 16, fast mode (x5) and the 0.05 s cap, one step covers 4 units.
        float step = speed() * (fast ? 5 : 1) * (float) Math.clamp(seconds, 0D, 0.05D) / axis;
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float horizontal = (float) Math.cos(pitch);
        // Forward follows the full view direction, including pitch; right strafes level,
        // perpendicular to yaw, so only forward input changes height.
        return new Pose(
                value.x + (cosYaw * horizontal * forward - sinYaw * right) * step,
                value.y + (sinYaw * horizontal * forward + cosYaw * right) * step,
                value.z + (float) Math.sin(pitch) * forward * step,
                yaw, pitch);
    }

    private FreeCamera() {
    }
}
