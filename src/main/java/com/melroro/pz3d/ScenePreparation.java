/*
 * Builds an immutable Context from the camera view, weather, sun direction, moon-shadow state and
 * nearby lights, and uses it to decide which world chunks are worth preparing. create fills the
 * context and, only when restriction applies, keeps the lights whose reach touches the view
 * footprint. publish stores it in a volatile field that at and diagnostics read without locking.
 * Chunk admission tests the chunk centre against a near circle, a padded view cone, a movement
 * corridor, sampled points along a projected shadow and the kept lights, returning true at the
 * first match.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Publishes the immutable geometry-admission context. */
final class ScenePreparation {
    /**
     * On unless the property reads "false" in any case; an unset property leaves it enabled.
     */
    static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("pz3d.chunkBenchmark.spatialAdmission"));
    private static volatile Context publishedContext;

    private ScenePreparation() {}

    record Influence(float x, float y, float radius) {}

    /** Snapshot of view, weather and lighting used for admission and diagnostics. */
    record Context(
            StreamView.View view, float lookZ, float openness, int density, float extinction, float rain,
            float cloud, float windX, float windY, float sunX, float sunY, float sunZ,
            List<Influence> lamps, boolean restricted, MoonShadowContext.Snapshot moon, boolean farReady,
            boolean perspective) {
        Context {
            // Copies the lamp list so the record cannot be changed through the caller's list.
            lamps = List.copyOf(lamps);
        }

        Context(
                StreamView.View view, float lookZ, float openness, int density, float extinction, float rain,
                float cloud, float windX, float windY, float sunX, float sunY, float sunZ,
                List<Influence> lamps, boolean restricted) {
            // Fills moon state with a fresh snapshot, farReady with false and perspective with
            // true.
            this(view, lookZ, openness, density, extinction, rain, cloud, windX, windY,
                    sunX, sunY, sunZ, lamps, restricted, MoonShadowContext.snapshot(), false, true);
        }

        /**
         * Tests three zones in order: a near circle, a padded view cone out to 64 and a corridor
         * along the velocity, each widened by receiverRadius plus 5.657.
         */
        private boolean footprint(float worldX, float worldY, float receiverRadius) {
            double dx = worldX - view.x();
            double dy = worldY - view.y();
            double chunkRadius = receiverRadius + 5.657;
            double distance = Math.hypot(dx, dy);
            // Also covers a zero distance, so the later divisions by distance never see zero.
            if (distance <= 32.0 + chunkRadius) return true;
            if (distance <= 64.0 + chunkRadius) {
                // Widens the cone by the angle the padded radius covers at this distance; with
                // receiverRadius 0 at distance 40 that is asin(5.657 / 40), about 0.14 rad.
                double angularPadding = Math.asin(Math.min(1.0, chunkRadius / Math.max(chunkRadius, distance)));
                double cosine = (dx * view.dx() + dy * view.dy()) / distance;
                if (cosine >= Math.cos(Math.min(Math.PI, view.halfFov() + angularPadding))) return true;
            }
            double speed = Math.hypot(view.vx(), view.vy());
            // Below this speed there is no corridor, so chunks beyond the near circle and cone are
            // rejected.
            if (speed < 0.5) return false;
            double along = (dx * view.vx() + dy * view.vy()) / speed;
            // along is the offset projected on the direction of motion and lateral its
            // perpendicular distance; the corridor reaches 8 behind to corridorLength ahead and 16
            // to each side, plus the padding.
            double lateral = Math.abs(dx * view.vy() - dy * view.vx()) / speed;
            return along >= -8.0 - chunkRadius
                    && along <= view.corridorLength() + chunkRadius
                    && lateral <= 16.0 + chunkRadius;
        }


        /**
         * Tests the chunk centre (chunk index times 8 plus 4) with no extra receiver radius.
         */
        boolean core(WorldStream.Key key) {
            return footprint(key.x() * 8 + 4, key.y() * 8 + 4, 0.0f);
        }

        boolean admits(WorldStream.Key key) {
            return admits(key, view.z());
        }

        boolean admits(WorldStream.Key key, float surfaceZ) {
            if (!restricted) return true;
            float chunkX = key.x() * 8 + 4;
            float chunkY = key.y() * 8 + 4;
            if (footprint(chunkX, chunkY, 20.0f)) return true;
            // Height above the lowest allowed receiver level; zero or less means no shadow to
            // project.
            float reachableHeight = Math.max(0.0f, surfaceZ - Math.min(0.0f, view.z() - 2.44949f));
            if (moon.weight() > 0.0f && sunZ > 0.0f && reachableHeight > 0.0f) {
                // A sun this close to the horizon would give an enormous shadow offset, so the
                // chunk is kept outright.
                if (sunZ < 0.01f) return true;
                float shadowX = -sunX * reachableHeight / sunZ;
                float shadowY = -sunY * reachableHeight / sunZ;
                float shadowLength = (float) Math.hypot(shadowX, shadowY);
                // Very long shadows keep the chunk rather than sampling an unbounded path.
                if (shadowLength > 256.0f) return true;
                // One sample per 16 units of shadow; for sun (0.6, 0, 0.8) and height 4 the shadow
                // is (-3, 0), giving 1 sample with padding 21.5 at the tip.
                int samples = Math.max(1, (int) Math.ceil(shadowLength / 16.0f));
                float padding = 20.0f + shadowLength / samples / 2.0f;
                // Sampling starts at 1 because the unshifted centre was already tested with radius
                // 20.
                for (int sample = 1; sample <= samples; sample++) {
                    if (footprint(chunkX + shadowX * sample / samples, chunkY + shadowY * sample / samples,
                            padding)) return true;
                }
            }
            for (Influence lamp : lamps) {
                double dx = chunkX - lamp.x();
                double dy = chunkY - lamp.y();
                double radius = lamp.radius() + 5.657;
                // Compares squared distances, avoiding a square root per lamp.
                if (dx * dx + dy * dy <= radius * radius) return true;
            }
            return false;
        }
    }

    /** Copies weather and lighting into an immutable context. */
    static Context create(
            StreamView.View view, float lookZ, List<Lights.Light> published, RenderEnvironment environment,
            float openness, int density, boolean farReady, boolean perspective) {
        // With no environment these defaults apply, and sunZ 0 disables the shadow test in admits.
        float extinction = 0.000125f;
        float rain = 0.0f;
        float cloud = 0.0f;
        float windX = 0.0f;
        float windY = 0.0f;
        float sunX = 0.0f;
        float sunY = 0.0f;
        float sunZ = 0.0f;
        if (environment != null) {
            WorldAtmosphere.Weather weather = environment.atmosphere().weather();
            extinction = weather.extinction();
            cloud = weather.cloud();
            RainRenderer.Weather rainWeather = environment.rain();
            rain = rainWeather.intensity();
            windX = rainWeather.windX();
            windY = rainWeather.windY();
            Vector3f sun = environment.lighting().direction();
            sunX = sun.x;
            sunY = sun.y;
            sunZ = sun.z;
        }
        MoonShadowContext.Snapshot moon = MoonShadowContext.snapshot();
        // Lamp-free context used only to reuse footprint when filtering lights.
        Context withoutLamps = new Context(view, lookZ, openness, density, extinction,
                rain, cloud, windX, windY, sunX, sunY, sunZ, List.of(), false, moon, farReady, perspective);
        List<Influence> lamps = new ArrayList<>(Math.min(published.size(), 100));
        // Restriction needs a forward, nearly level perspective view with far content ready and at
        // most 100 lights; otherwise admits accepts every chunk.
        boolean restricted = ENABLED && StreamView.PRIORITY && farReady && perspective
                && Math.abs(lookZ) < 0.75f && published.size() <= 100;
        // Lights are kept only under restriction, so an unrestricted context always has an empty
        // lamp list.
        if (restricted) {
            for (Lights.Light lamp : published) {
                if (withoutLamps.footprint(lamp.x(), lamp.y(), lamp.radius())) {
                    lamps.add(new Influence(lamp.x(), lamp.y(), lamp.radius()));
                }
            }
        }
        return new Context(view, lookZ, openness, density, extinction, rain, cloud, windX, windY,
                sunX, sunY, sunZ, lamps, restricted, moon, farReady, perspective);
    }

    static void publish(Context context) {
        publishedContext = context;
    }

    static Context at(float x, float y) {
        Context context = publishedContext;
        // A context is served only while younger than 1 s and within 32 units of the asking
        // position; callers otherwise get null.
        return context != null && System.nanoTime() - context.view.at() < 1_000_000_000L
                && Math.hypot(context.view.x() - x, context.view.y() - y) < 32.0
                ? context : null;
    }

    static String diagnostics() {
        Context context = publishedContext;
        if (context == null) {
            return " sceneSpatialAdmission=false sceneContextAgeMs=N/A sceneCorridorTiles=N/A";
        }
        return " sceneSpatialAdmission=" + context.restricted
                + " sceneContextAgeMs=" + (System.nanoTime() - context.view.at()) / 1_000_000
                + " sceneCorridorTiles=" + context.view.corridorLength()
                + " sceneViewOpenPct=" + context.openness * 100.0f
                + " sceneBoundaryDensity=" + context.density
                + " sceneContextExtinction=" + context.extinction
                + " sceneContextRain=" + context.rain
                + " ctxX=" + context.view.x() + " ctxY=" + context.view.y()
                + " ctxZ=" + context.view.z()
                + " ctxLookX=" + context.view.dx() + " ctxLookY=" + context.view.dy()
                + " ctxLookZ=" + context.lookZ
                + " ctxVelocityX=" + context.view.vx() + " ctxVelocityY=" + context.view.vy()
                + " ctxSpeed=" + Math.hypot(context.view.vx(), context.view.vy())
                + " ctxPrepSeconds=" + context.view.preparationSeconds()
                + " ctxCloud=" + context.cloud + " ctxWindX=" + context.windX
                + " ctxWindY=" + context.windY
                + " ctxLightInfluences=" + context.lamps.size()
                + " ctxFarReady=" + context.farReady
                + " ctxPerspective=" + context.perspective
                + " ctxLunar=" + context.moon.lunar()
                + " ctxMoonSuppressed=" + context.moon.suppressed()
                + " ctxMoonWeight=" + context.moon.weight()
                + " ctxNearestLight=" + (Float.isFinite(context.moon.nearest())
                ? context.moon.nearest() : "N/A")
                + StreamView.diagnostics();
    }

    static void clear() {
        publishedContext = null;
        // Also clears the view state that diagnostics appends.
        StreamView.clear();
    }
}
