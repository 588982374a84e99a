/*
 * Models a cabin side wall as a rectangle on a constant-x plane and measures where view rays hit
 * it.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;

/**
 * Cabin side wall as a rectangle on the plane x = side, tested against view rays.
 */
record VehicleCabin(float side, float rear, float front, float bottom, float top) {
    static float doorSide(float visualCenter, float halfWidth, float openDirection) {
        // The sign follows openDirection, or visualCenter when that is zero, and defaults to +1. A
        // center of 0.2 and half width of 1 give max(0.35, 0.5) = 0.5.
        float side = Math.signum(openDirection == 0f ? visualCenter : openDirection);
        if (side == 0f) side = 1f;
        return side * Math.max(side * visualCenter + .15f, halfWidth * .5f);
    }

    boolean aimed(Vector3f eye, Vector3f direction) {
        return Float.isFinite(distance(eye, direction));
    }

    float distance(Vector3f eye, Vector3f direction) {
        if (Math.abs(direction.x) < .001f) return Float.POSITIVE_INFINITY;
        float distance = (side - eye.x) / direction.x;
        // Hits behind the eye or farther than 12 count as misses.
        if (distance < 0f || distance > 12f) return Float.POSITIVE_INFINITY;
        float y = eye.y + direction.y * distance;
        float z = eye.z + direction.z * distance;
        return y >= bottom && y <= top && z >= rear && z <= front
            ? distance : Float.POSITIVE_INFINITY;
    }
}
