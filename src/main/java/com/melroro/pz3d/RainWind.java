package com.melroro.pz3d;

/**
 * Wind-following rain offset with an exponentially smoothed velocity.
 */
final class RainWind {
    static final double RESPONSE_SECONDS = 0.6d;

    double x;
    double y;
    double vx;
    double vy;

    static float speed(float intensity) {
        float normalised = Float.isFinite(intensity) ? Math.clamp(intensity, 0f, 1f) : 0f;
        return 3f * normalised * normalised;
    }

    void advance(double targetVx, double targetVy, double dt) {
        if (dt <= 0d) return; // a zero delta advances nothing

        // 1 - e^(-dt/T) fraction of the gap to the target velocity is closed; the position
        // integrates the relaxing velocity exactly over the step.
        double settle = Math.exp(-dt / RESPONSE_SECONDS);
        double drift = RESPONSE_SECONDS * (1d - settle);
        x = wrap48(x + targetVx * dt + (vx - targetVx) * drift);
        y = wrap48(y + targetVy * dt + (vy - targetVy) * drift);
        vx = targetVx + (vx - targetVx) * settle;
        vy = targetVy + (vy - targetVy) * settle;
    }

    private static double wrap48(double value) {
        return value - Math.floor(value / 48.0d) * 48.0d;
    }

    void reset() {
        x = y = vx = vy = 0d;
    }
}
