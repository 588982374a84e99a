/*
 * Measures, for telemetry, how far ahead along the direction of movement the world is streamed at
 * each stage and how much of the view cone is covered. capture estimates movement from successive
 * positions, walks lanes of tiles ahead, and stores the results in lastProbe and lastViewProbe.
 * report formats them and stops treating a probe as moving or valid after one second. update turns
 * input or a requested velocity into a world velocity and passes it on even when telemetry is off.
 */
package com.melroro.pz3d;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.joml.Vector3f;

final class StreamingLead {
    static final int HORIZON = 128;

    private record ViewProbe(double full, double geometry, float geometryAhead) {
    }

    interface Coverage {
        int stage(WorldStream.Key key);
    }

    record Velocity(float x, float y) {
    }

    record Probe(
        long at,
        float speed,
        boolean moving,
        boolean valid,
        float nativeAhead,
        float capturedAhead,
        float preparedAhead,
        float drawnAhead,
        float resourcesAhead
    ) {
    }

    /**
     * Estimates speed and heading from the previous sample; the heading starts along +x.
     */
    static final class Travel {
        long at;
        float x;
        float y;
        float dx = 1;
        float dy;
        float speed;
        boolean valid;

        void update(long time, float x, float y) {
            double elapsed = (time - at) / 1_000_000_000.0;
            double distance = Math.hypot(x - this.x, y - this.y);
            // A sample is trusted only when a previous one exists, under a second has passed, and
            // the jump is at most 32 units. This discards the first call and large jumps.
            valid = at != 0 && elapsed > 0 && elapsed < 1 && distance <= 32;
            speed = valid ? (float) (distance / elapsed) : 0;
            // Moves of 0.05 units or less keep the previous heading, so standing still does not
            // reset it.
            if (valid && distance > .05) {
                dx = (float) ((x - this.x) / distance);
                dy = (float) ((y - this.y) / distance);
            }
            this.x = x;
            this.y = y;
            at = time;
        }

    }

    private static final Travel travel = new Travel();

    private static volatile Probe lastProbe;
    private static volatile ViewProbe lastViewProbe;
    private static volatile String lastReport = "";
    private static volatile int pendingLamps;
    private static long nextTelemetryNanos;

    /**
     * Steps 2 units at a time up to 64 along three lanes: the path and 4 units to either side.
     * Returns the first distance where a lane's tile is missing from active, or 64 if none is. For
     * example, from (0, 0) heading +x, the side -1 lane at distance 0 is tile (0, -1).
     */
    static float distance(Set<WorldStream.Key> active, float x, float y, float dx, float dy) {
        for (int ahead = 0; ahead <= 64; ahead += 2) {
            for (int side = -1; side <= 1; side++) {
                int tx = (int) Math.floor((x + dx * ahead - dy * side * 4) / 8f);
                int ty = (int) Math.floor((y + dy * ahead + dx * side * 4) / 8f);
                if (!active.contains(new WorldStream.Key(tx, ty))) return ahead;
            }
        }
        return 64;
    }

    static float[] probe(Coverage coverage, Set<WorldStream.Key> uploaded, Set<WorldStream.Key> displayed, float x, float y, float dx, float dy) {
        return probe(coverage, uploaded, displayed, displayed::contains, x, y, dx, dy);
    }

    static float[] probe(
        Coverage coverage,
        Set<WorldStream.Key> uploaded,
        Set<WorldStream.Key> displayed,
        Predicate<WorldStream.Key> fullyDrawn,
        float x,
        float y,
        float dx,
        float dy
    ) {
        // Entries give the first distance where a tile is below coverage stage 1, below stage 2,
        // not uploaded, not displayed, and not fully ready to draw. HORIZON means nothing missing
        // was found.
        float[] result = new float[]{HORIZON, HORIZON, HORIZON, HORIZON, HORIZON};
        for (int side = -1; side <= 1; side++) {
            int previousX = Integer.MIN_VALUE;
            int previousY = Integer.MIN_VALUE;
            for (int ahead = 0; ahead <= HORIZON; ahead += 2) {
                int tx = (int) Math.floor((x + dx * ahead - dy * side * 4) / 8f);
                int ty = (int) Math.floor((y + dy * ahead + dx * side * 4) / 8f);
                // A tile crossed by several 2-unit steps is checked only once per lane.
                if (tx == previousX && ty == previousY) continue;
                previousX = tx;
                previousY = ty;
                WorldStream.Key key = new WorldStream.Key(tx, ty);
                int stage = coverage.stage(key);
                if (stage < 1) result[0] = Math.min(result[0], ahead);
                if (stage < 2) result[1] = Math.min(result[1], ahead);
                if (!uploaded.contains(key)) result[2] = Math.min(result[2], ahead);
                if (!displayed.contains(key)) result[3] = Math.min(result[3], ahead);
                if (stage < 2 || !displayed.contains(key) || !fullyDrawn.test(key)) {
                    result[4] = Math.min(result[4], ahead);
                }
                // Once every entry is at or below the current distance, later samples cannot lower
                // any of them, so this lane stops.
                if (ahead >= result[0]
                    && ahead >= result[1]
                    && ahead >= result[2]
                    && ahead >= result[3]
                    && ahead >= result[4]) break;
            }
        }
        return result;
    }

    static void capture(WorldMirror mirror, float x, float y) {
        if (!Telemetry.enabled) return;
        long now = System.nanoTime();
        travel.update(now, x, y);
        WorldMirror.Scene uploadedScene = mirror.uploads().latest();
        WorldMirror.Scene displayedScene = mirror.scene();
        Map<WorldStream.Key, Long> revisions = ChunkDebug.revisions(displayedScene);
        // With no uploaded scene yet, nothing counts as uploaded. Resource readiness is checked
        // against each key's revision in the displayed scene.
        float[] probe = probe(mirror::coverageStage,
            uploadedScene == null ? Set.of() : StreamFade.covered(uploadedScene),
            StreamFade.covered(displayedScene),
            key -> mirror.resourcesReady(key, revisions.get(key)),
            x, y, travel.dx, travel.dy);
        lastProbe = new Probe(now, travel.speed, travel.valid && travel.speed > .1f, travel.valid,
            probe[0], probe[1], probe[2], probe[3], probe[4]);
        StreamView.View view = StreamView.forPosition(x, y);
        Set<WorldStream.Key> displayed = StreamFade.covered(displayedScene);
        RegionPreview.Frame preview = mirror.uploads().preview();
        Set<WorldStream.Key> ready = new HashSet<>(displayed);
        if (preview != null) ready.addAll(preview.keys());
        // Full coverage counts displayed tiles only; geometry coverage and the lead distance also
        // accept tiles in the pending region preview.
        lastViewProbe = new ViewProbe(viewCoverage(view, displayed),
            viewCoverage(view, ready),
            distance(ready, x, y, travel.dx, travel.dy));
    }

    /**
     * Percentage of view weight, over the 17-by-17 tile square around the view limited to 64
     * units, that falls on tiles in active. Returns 0 when no tile carries weight.
     */
    static double viewCoverage(StreamView.View view, Set<WorldStream.Key> active) {
        int centerX = (int) Math.floor(view.x() / 8);
        int centerY = (int) Math.floor(view.y() / 8);
        double total = 0;
        double covered = 0;
        for (int x = centerX - 8; x <= centerX + 8; x++) {
            for (int y = centerY - 8; y <= centerY + 8; y++) {
                WorldStream.Key key = new WorldStream.Key(x, y);
                if (view.distance(key) > 64) continue;
                double weight = view.weight(key);
                total += weight;
                if (active.contains(key)) covered += weight;
            }
        }
        return total == 0 ? 0 : 100 * covered / total;
    }

    /**
     * An explicit requested velocity wins, and a non-finite one gives zero. Otherwise the input is
     * rotated by yaw and normalised to length speed, so forward 1 and strafe 1 at yaw 0 give
     * speed/√2 on each axis. Unfocused input, an open UI or no input gives zero.
     */
    static Velocity travelVelocity(float speed, Input.Sample input, float yaw, Vector3f requestedVelocity) {
        if (requestedVelocity != null) {
            return Float.isFinite(requestedVelocity.x) && Float.isFinite(requestedVelocity.y)
                ? new Velocity(requestedVelocity.x, requestedVelocity.y)
                : new Velocity(0, 0);
        }
        float forward = input.forward();
        float strafe = input.strafe();
        float length = (float) Math.hypot(forward, strafe);
        if (!input.focused() || input.ui() || length == 0) return new Velocity(0, 0);
        float worldForward = (float) Math.cos(yaw) * forward - (float) Math.sin(yaw) * strafe;
        float worldRight = (float) Math.sin(yaw) * forward + (float) Math.cos(yaw) * strafe;
        return new Velocity(worldForward / length * speed, worldRight / length * speed);
    }

    static void update(WorldMirror.Scene scene, MotionPrediction.Pose pose, Input.Sample input, float yaw) {
        update(scene, pose, input, yaw, null);
    }

    static void update(
        WorldMirror.Scene scene,
        MotionPrediction.Pose pose,
        Input.Sample input,
        float yaw,
        Vector3f travelVelocity
    ) {
        Velocity velocity = travelVelocity(pose.speed(), input, yaw, travelVelocity);
        PointShadows.travel(pose.x(), pose.y(), velocity.x, velocity.y);
        StreamView.travel(velocity.x, velocity.y);
        // The velocity has already been passed on; only the telemetry sampling below depends on
        // this flag.
        if (!Telemetry.enabled) return;
        long now = System.nanoTime();
        if (now >= nextTelemetryNanos) {
            // The pending lamp count is sampled at most every 250 ms.
            nextTelemetryNanos = now + 250_000_000L;
            pendingLamps = PointShadows.pendingAhead();
        }
    }

    static String report() {
        Probe probe = lastProbe;
        if (probe == null) return "";
        long ageMilliseconds = (System.nanoTime() - probe.at) / 1_000_000;
        boolean moving = probe.moving && ageMilliseconds < 1_000;
        ViewProbe viewProbe = lastViewProbe;
        // Seconds ahead are distance divided by speed, reported only while moving, which means
        // speed above 0.1. streamAtEdge flags a drawn lead under 8 units.
        lastReport = " streamProbeAgeMs=" + ageMilliseconds
            + " streamProbeValid=" + (probe.valid && ageMilliseconds < 1_000)
            + " streamMoving=" + moving
            + " streamProbeHorizon=" + HORIZON
            + (viewProbe == null ? "" :
            " streamViewFullPct=" + Diagnostics.fmt(viewProbe.full)
                + " streamViewGeometryPct=" + Diagnostics.fmt(viewProbe.geometry)
                + " streamGeometryTiles=" + viewProbe.geometryAhead)
            + " streamNativeTiles=" + probe.nativeAhead
            + " streamCapturedTiles=" + probe.capturedAhead
            + " streamPreparedTiles=" + probe.preparedAhead
            + " streamAheadTiles=" + probe.drawnAhead
            + " streamAheadSeconds=" + (moving ? Diagnostics.fmt(probe.drawnAhead / probe.speed) : "N/A")
            + " streamResourcesTiles=" + probe.resourcesAhead
            + " streamResourcesSeconds=" + (moving ? Diagnostics.fmt(probe.resourcesAhead / probe.speed) : "N/A")
            + " streamNativeSeconds=" + (moving ? Diagnostics.fmt(probe.nativeAhead / probe.speed) : "N/A")
            + " streamSpeed=" + Diagnostics.fmt(probe.speed)
            + " streamAtEdge=" + (moving && probe.drawnAhead < 8)
            + " pendingLampsAhead=" + pendingLamps;
        return lastReport;
    }

    /**
     * Returns the last formatted report without refreshing it; this is empty until report has run
     * with a probe.
     */
    static String diagnostics() {
        return lastReport;
    }

    private StreamingLead() {
    }
}
