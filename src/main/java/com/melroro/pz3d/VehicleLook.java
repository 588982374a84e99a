/*
 * Angle helpers for looking around from inside a vehicle: yaw and pitch limits, a fade factor for
 * the body, and wrapping to a single turn.
 */
package com.melroro.pz3d;

final class VehicleLook {
    static final float HEAD_LIMIT = (float) Math.toRadians(110.0);
    static final float INWARD_LIMIT = (float) Math.toRadians(150.0);

    static float yaw(boolean screen, float yaw) {
        return yaw(screen, yaw, 0.0f);
    }

    /**
     * In screen mode yaw is only wrapped. Otherwise the range is ±110°, except that a negative
     * cameraYaw widens the lower bound to -150° and a positive one widens the upper bound to 150°.
     */
    static float yaw(boolean screen, float yaw, float cameraYaw) {
        if (screen) {
            return wrap(yaw);
        }
        var limit = cameraYaw < 0.0f ? INWARD_LIMIT : HEAD_LIMIT;
        var outward = cameraYaw > 0.0f ? INWARD_LIMIT : HEAD_LIMIT;
        return Math.clamp(yaw, -limit, outward);
    }

    static float bodyFade(boolean seated, float delta) {
        if (seated) {
            return 0.0f;
        }
        // Smoothstep over |delta| from 75° to 90°, scaled to a maximum of 0.75; at 82.5° t is 0.5
        // and the fade is 0.375.
        var distance = (Math.abs(delta) - (float) Math.toRadians(75.0))
                / (float) Math.toRadians(15.0);
        var t = Math.clamp(distance, 0.0f, 1.0f);
        return 0.75f * t * t * (3.0f - 2.0f * t);
    }

    static float pitch(boolean screen, float radians, int visibility) {
        if (screen) {
            return radians;
        }
        // Looking down is floored at -50° when visibility is 100 or more, and at -55° below that.
        return Math.max(
                radians,
                (float) Math.toRadians(visibility >= 100 ? -50 : -55));
    }

    static float wrap(float radians) {
        // atan2 of sine and cosine maps any angle into the range -π to π.
        return (float) Math.atan2(Math.sin(radians), Math.cos(radians));
    }

    private VehicleLook() {
    }
}
