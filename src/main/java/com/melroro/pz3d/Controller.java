/*
 * Moves a first-person body through solid boxes and vehicle hulls at a fixed 120 Hz rate, with one
 * advance call per frame. advance banks frame time, updates the crouch height and the jump press,
 * then runs moveSubstep once per tick. Each substep moves X and Y separately through tryMove, then
 * either snaps to the ground or applies gravity. findGroundZ gives support heights for stepping up
 * and down, and the eye height adds a fading stair offset so climbing a step does not jolt the
 * view.
 */
package com.melroro.pz3d;

import java.util.List;

/**
 * First-person controller with cylinder-versus-box collision, step-up,
 * crouching and jumping.
 */
public final class Controller {
    /**
     * z is the feet height on the vertical axis and vz is its velocity; yaw and pitch are radians
     * read by the direction methods.
     */
    public float x, y, z, yaw, pitch, vz;
    public float height = 1.7f, standingEye = 1.32f, eyeLift;
    /**
     * While nativeSpeed is NaN the built-in walk speeds apply; blockedX and blockedY add up the
     * horizontal movement refused during the last advance call.
     */
    float nativeSpeed = Float.NaN, blockedX, blockedY;
    List<VehicleCollision.Hull> vehicles = List.of();
    public boolean grounded;
    private double stepAccumulator;
    private float walkedDistance;
    private boolean prevJump, jumpQueued;
    private float stairLift;
    private boolean stairLiftInitialized;
    public static final float RADIUS = 0.23f;
    static final float STEP_HEIGHT = 0.42f;

    public void advance(double dt, List<Geometry.Box> boxes, float forward, float strafe, boolean sprint, boolean crouch, boolean jump) {
        blockedY = blockedX = 0;
        // The 0.12 s cap limits one call to 14 ticks. With an empty accumulator, dt 0.02 runs two
        // ticks and leaves about 0.0033 s for the next call.
        stepAccumulator = Math.min(0.12, stepAccumulator + Math.max(0, dt));
        float targetHeight = crouch ? 1.1f : 1.7f;
        // Shrinking to crouch height always succeeds; standing back up waits until the taller
        // volume is free.
        if (targetHeight < height || !Geometry.blocked(boxes, x, y, z, RADIUS, targetHeight)) height = targetHeight;
        // A jump is queued only when the key goes down and the first tick uses it, so holding the
        // key jumps once.
        jumpQueued |= jump && !prevJump;
        prevJump = jump;
        float start = z;
        float speed = crouch ? 1.65f : sprint ? 5.4f : 3f;
        // With nativeSpeed set, speed is the distance walked divided by the ticks' time: 0.05 over
        // 2 ticks gives 0.05 / (2/120) = 3. With zero ticks the distance carries over to the next
        // call.
        if (Float.isFinite(nativeSpeed)) {
            if (forward != 0 || strafe != 0) walkedDistance += Math.max(0, nativeSpeed) * (float) Math.max(0, dt);
            else walkedDistance = 0;
            int ticks = (int)(stepAccumulator / 0.008333333333333333);
            speed = ticks > 0 ? walkedDistance / (ticks / 120f) : 0;
            if (ticks > 0) walkedDistance = 0;
        }
        while (stepAccumulator >= 0.008333333333333333) {
            moveSubstep(0.008333334f, boxes, forward, strafe, sprint, crouch, jumpQueued, speed);
            jumpQueued = false;
            stepAccumulator -= 0.008333333333333333;
        }
        // A grounded step up of 0.3 adds -0.3, which holds the eye at its old height. The first
        // call only initializes the offset.
        if (stairLiftInitialized && grounded) stairLift += start - z;
        stairLiftInitialized = true;
        stairLift = Math.max(-STEP_HEIGHT, Math.min(STEP_HEIGHT, stairLift));
        // The offset fades by exp(-12 dt), about 0.82 per frame at 60 fps.
        stairLift *= (float)Math.exp(-12 * Math.max(0, dt));
    }

    private void moveSubstep(float dt, List<Geometry.Box> boxes, float forward, float strafe, boolean sprint, boolean crouch, boolean jump, float speed) {
        float len = (float)Math.sqrt(forward * forward + strafe * strafe);
        // Only input longer than 1 is normalized, so (1, 1) becomes about (0.707, 0.707) while
        // partial analog input stays slow.
        if (len > 1) {
            forward /= len; strafe /= len;
        }
        float cosYaw = (float)Math.cos(yaw), sinYaw = (float)Math.sin(yaw);
        float dx = (cosYaw * forward - sinYaw * strafe) * speed * dt;
        float dy = (sinYaw * forward + cosYaw * strafe) * speed * dt;
        if (jump && grounded) {
            vz = 4.5f;
            grounded = false;
        }
        boolean wasGrounded = grounded;
        // Moving each axis on its own lets the body slide along a wall that blocks only one of
        // them.
        boolean acceptedX = tryMove(boxes, dx, 0);
        if (!acceptedX) blockedX += dx;
        boolean acceptedY = tryMove(boxes, 0, dy);
        if (!acceptedY) blockedY += dy;
        // The 0.005 lift lets a surface at the current height count, so a grounded body that is
        // not rising follows the ground down by up to STEP_HEIGHT and skips gravity for this tick.
        if (wasGrounded && vz <= 0) {
            float ground = findGroundZ(boxes, x, y, z + 0.005f, STEP_HEIGHT);
            if (Float.isFinite(ground) && !Geometry.blocked(boxes, x, y, ground, RADIUS, height)) {
                z = ground;
                vz = 0;
                grounded = true;
                return;
            }
        }
        vz = Math.max(-15, vz - 12 * dt);
        float dz = vz * dt;
        // The bisection keeps lo as the largest free fraction, within 1/1024 of dz. Only a blocked
        // fall sets grounded, so hitting a ceiling clears vz without grounding.
        if (Geometry.blocked(boxes, x, y, z + dz, RADIUS, height)) {
            float lo = 0, hi = 1;
            for (int i = 0; i < 10; i++) {
                float m = (lo + hi) * .5f;
                if (Geometry.blocked(boxes, x, y, z + dz * m, RADIUS, height)) hi = m;
                else lo = m;
            }
            z += dz * lo;
            grounded = dz < 0;
            vz = 0;
        } else {
            z += dz;
            grounded = false;
        }
    }

    private boolean tryMove(List<Geometry.Box> boxes, float dx, float dy) {
        if (VehicleCollision.blockedMove(vehicles, x, y, x + dx, y + dy, z, RADIUS, height)) return false;
        if (!Geometry.blockedMove(boxes, x, y, x + dx, y + dy, z, RADIUS, height)) {
            x += dx; y += dy;
            return true;
        }
        if (!grounded || vz > 0) return false;
        // The search covers box tops from about z - 0.01 up to z + 0.42; the next line rejects
        // tops that are not above z.
        float ground = findGroundZ(boxes, x + dx, y + dy, z + STEP_HEIGHT, 0.42999998f);
        if (!Float.isFinite(ground) || ground <= z || ground - z > STEP_HEIGHT) return false;
        // Both the current and the target position must be clear at the raised height, which
        // refuses a step under a low ceiling.
        if (Geometry.blocked(boxes, x, y, ground, RADIUS, height) ||
            Geometry.blocked(boxes, x + dx, y + dy, ground, RADIUS, height)) return false;
        x += dx; y += dy; z = ground; vz = 0; grounded = true;
        return true;
    }

    private static float findGroundZ(List<Geometry.Box> boxes, float x, float y, float z, float searchDown) {
        float best = Float.NEGATIVE_INFINITY;
        for (Geometry.Box support : boxes) {
            if (!(support.solid() && support.z1() <= z && support.z1() >= z - searchDown)) continue;
            float nearestX = Math.max(support.x0() - x, Math.max(0, x - support.x1()));
            float nearestY = Math.max(support.y0() - y, Math.max(0, y - support.y1()));
            float distanceSq = nearestX * nearestX + nearestY * nearestY;
            // 0.0529 is RADIUS squared
            if (distanceSq >= 0.0529f) continue;
            // Support comes from a sphere of RADIUS resting on the box top. Directly over the box
            // it is the top plus 2e-5; at 0.1 from an edge it is top - 0.23 + sqrt(0.0429), about
            // top - 0.023. Without support the result is negative infinity, which callers reject
            // with isFinite.
            float supportZ = support.z1() - RADIUS + (float)Math.sqrt(0.0529f - distanceSq) + 2e-5f;
            best = Math.max(best, supportZ);
        }
        return best;
    }

    float stairOffset() { return stairLift; }

    public float eye() {
        // The standing eye scales with height, so crouching at 1.1 puts it about 0.85 above the
        // feet.
        return z + standingEye * height / 1.7f + eyeLift + stairLift;
    }
    public float directionX() { return (float)(Math.cos(yaw) * Math.cos(pitch)); }
    public float directionY() { return (float)(Math.sin(yaw) * Math.cos(pitch)); }
    public float directionZ() { return (float)Math.sin(pitch); }
}
