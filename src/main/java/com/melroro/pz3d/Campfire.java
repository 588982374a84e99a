/*
 * Turns lit permanent campfires into three flickering point-light lobes and draws one blended
 * flame per fire. During light collection, add records each campfire as a native source in a
 * pending map between begin and end. end then publishes an immutable copy that weight, nativeFloor
 * and diagnostics read. frame advances a shared clock that raw, totalPower and weight turn into
 * per-lobe power. draw renders a flame from each fire's lobe-0 light and sets the ready flag,
 * while configure, handoff, menu and clear manage a per-tile override that is allowed only under
 * controlled NoSave play.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.core.Core;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoLightSource;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoFire;
import zombie.iso.weather.ClimateManager;

final class Campfire {
    /** Vertices drawn per flame. */
    private static final int VERTICES = 192, QUALITY_COMPACT = 0, QUALITY_ENHANCED = 1,
            QUALITY_MANUAL = 3;

    /**
     * Override for one tile: a mode plus the x, y and floor it applies to. Mode 0 means no
     * override.
     */
    private record Configuration(int mode, int x, int y, int floor) {}
    /**
     * Replaced whole rather than mutated, so one volatile read gives a consistent tile and mode.
     */
    private static volatile Configuration configuration = new Configuration(0, 0, 0, 0);
    /**
     * Flicker clock in seconds, advanced by frame and read by weight, draw and diagnostics.
     */
    private static volatile double time;
    /**
     * A lastFrameNanos of 0 marks that no frame has been seen yet, so the first frame adds no
     * time.
     */
    private static long lastFrameNanos, frameCount;

    /** Number of frames seen so far. */
    static long frameVersion() {
        return frameCount;
    }
    /**
     * Filled by add during collection. Nothing in it is visible to readers until end copies it.
     */
    private static final Map<FixtureShadow.Owner, NativeSource> pendingSources = new HashMap<>();
    /**
     * Immutable snapshot keyed by fire owner, swapped whole by end so readers never see a
     * half-built map.
     */
    private static volatile Map<FixtureShadow.Owner, NativeSource> sources = Map.of();

    static void begin() {
        // Must run before the frame's add calls, or fires from earlier frames stay recorded.
        pendingSources.clear();
    }

    static void end() {
        // Map.copyOf detaches the snapshot from pendingSources, so the next begin cannot empty it.
        sources = Map.copyOf(pendingSources);
    }

    /**
     * radius is the game light's radius and floor records whether the square has a floor.
     * daylightGain is fixed at the moment the source is recorded.
     */
    private record NativeSource(int radius, boolean floor, float daylightGain) {}

    private static boolean handedOff;
    /**
     * Allowed only while a manual override is active under controlled NoSave play. The flag tells
     * menu to restore quality settings.
     */
    static void handoff() {
        if (ScenarioDiagnostics.controlled() && zombie.core.Core.getInstance().isNoSave()
                && configuration.mode == QUALITY_MANUAL) handedOff = true;
        else throw new IllegalStateException("Manual campfire requires owned NoSave fire");
    }
    /**
     * Undoes a handoff by restoring quality settings, then drops the override, the published
     * sources and the ready flag.
     */
    static void menu() {
        if (handedOff) {
            handedOff = false;
            QualitySettings.restore();
        }
        clear();
    }
    /** True when the last draw found complete campfire lobes with usable shadows. */
    private static volatile boolean ready;
    static boolean ready() {
        return ready;
    }

    /** Negative encoded lobe index for campfire lights, 1 for any other light. */
    static float profile(Lights.Light light) {
        int index = index(light);
        // Example: lobe 0 gives -1, lobe 1 gives -2 and lobe 2 gives -3, so any negative result
        // marks a campfire lobe and decodes as -1 - value.
        return index >= 0 ? -1 - index : 1.0f;
    }

    static void configure(int mode, int x, int y, int floor) {
        // This check runs before the mode check, so outside controlled NoSave play even a valid
        // mode is rejected.
        if (!ScenarioDiagnostics.controlled() || !zombie.core.Core.getInstance().isNoSave())
            throw new IllegalStateException("Campfire requires owned NoSave control");
        if (mode != QUALITY_COMPACT && mode != QUALITY_ENHANCED && mode != QUALITY_MANUAL)
            throw new IllegalArgumentException("Campfire mode must be 0, 1 or 3");
        configuration = new Configuration(mode, x, y, floor);
    }

    static void clear() {
        // Mode 0 is what enhanced treats as no override.
        configuration = new Configuration(QUALITY_COMPACT, 0, 0, 0);
        sources = Map.of();
        ready = false;
    }

    /** A configured tile follows its mode; other fires follow the campfire quality setting. */
    static boolean enhanced(int x, int y, int floor) {
        Configuration config = configuration;
        // On the configured tile the result is true only in mode 3, and mode 1 there gives false.
        // Example: after configure(3, 10, 20, 0), enhanced(10, 20, 0) is true, while enhanced(11,
        // 20, 0) falls back to the quality setting.
        if (config.mode != QUALITY_COMPACT && config.x == x && config.y == y && config.floor == floor)
            return config.mode == QUALITY_MANUAL;
        return QualitySettings.current.campfires() == 2;
    }

    /** Lobe index encoded in the light's "campfire/N" identity, or -1. */
    static int index(Lights.Light light) {
        MaterialEmission.Key key = light.sourceIdentity();
        // "campfire/" is nine characters, so a length of 10 leaves exactly one index character at
        // position 9. For example, "campfire/2" gives 2 and "campfire/7" gives -1.
        if (key == null || !key.sprite().startsWith("campfire/") || key.sprite().length() != 10) return -1;
        int i = key.sprite().charAt(9) - '0';
        return i >= 0 && i < 3 ? i : -1;
    }

    static FixtureShadow.Owner owner(Lights.Light light) {
        // Assumes the light carries an identity. The callers shown check index first, which
        // returns -1 for a null key.
        MaterialEmission.Key key = light.sourceIdentity();
        return new FixtureShadow.Owner(key.x(), key.y(), key.floor(), 2);
    }

    /** Records a lit permanent campfire and, when enhanced, adds its three point-light lobes. */
    static boolean add(List<Lights.Light> collected, IsoLightSource supplied, IsoGridSquare square, Vector3f colour) {
        boolean permanent = false, smoldering = false;
        // The square must hold both a permanent IsoFire owning the supplied light and an object
        // named "Campfire"; either one alone returns false.
        for (int i = 0; i < square.getObjects().size(); i++) {
            IsoObject object = square.getObjects().get(i);
            if (object instanceof IsoFire fire && fire.lightSource == supplied && fire.isPermanent())
                permanent = true;
            if ("Campfire".equals(object.getName())) smoldering = true;
        }
        if (!permanent || !smoldering) return false;
        // Daylight gain is sampled once here and reused by weight until the next collection
        // publishes new sources.
        pendingSources.put(new FixtureShadow.Owner(supplied.x, supplied.y, supplied.z, 2),
                new NativeSource(supplied.radius, square.getFloor() != null,
                        daylightGain(ClimateManager.getInstance().getDayLightStrength(), square.isOutside())));
        /* The native source is recorded even when the lobes are not added. */
        if (!enhanced(supplied.x, supplied.y, supplied.z)) return false;
        /* Lobe offsets from the tile centre. */
        float[] ox = {-0.12f, 0.11f, 0.01f}, oy = {-0.05f, -0.06f, 0.11f}, oz = {0.26f, 0.38f, 0.70f};
        // Worked radii: lobe 0 sits at (-0.12, -0.05, -0.09) from the 0.35 flame centre, so it
        // adds sqrt(0.025) ≈ 0.16, and lobe 2 at (0.01, 0.11, 0.35) adds about 0.37. The z base is
        // the floor index times 2.44949, the same per-floor height CampfireContact uses.
        for (int i = 0; i < 3; i++)
            collected.add(new Lights.Light(supplied.x + 0.5f + ox[i], supplied.y + 0.5f + oy[i],
                    supplied.z * 2.44949f + oz[i],
                    /* Radius grows by the lobe's distance from the flame centre. */
                    supplied.radius + (float) Math.sqrt(ox[i] * ox[i] + oy[i] * oy[i] + (oz[i] - 0.35f) * (oz[i] - 0.35f)),
                    colour.x, colour.y, colour.z, 0, 0, -1, 0, 0, 1, 0.2f,
                    /* Only the first two lobes cast shadows. */
                    i < 2 ? new FixtureShadow.Owner(supplied.x, supplied.y, supplied.z, 2) : null, null,
                    Lights.Kind.POINT, new MaterialEmission.Key(supplied.x, supplied.y, supplied.z, "campfire/" + i)));
        // True only when the three lobes were appended to collected.
        return true;
    }

    /** Advances the flicker clock, which holds still while paused. */
    static void frame(boolean paused) {
        // Counted on each call, paused or not, so frameVersion changes every frame.
        frameCount++;
        long now = System.nanoTime();
        // Example: a 16 ms frame adds 0.016, while a 2 s stall adds only 0.1.
        if (lastFrameNanos != 0 && !paused)
            /* A long gap advances the clock by at most 0.1 s. */
            time += Math.clamp((now - lastFrameNanos) * 1e-9, 0, 0.1);
        // Updated even while paused, so the first unpaused frame measures only its own gap.
        lastFrameNanos = now;
    }

    private Campfire() {
    }

    /** Per-lobe flicker from three detuned sines. */
    static float raw(int index, double clock) {
        // Each term is phase-shifted by the lobe index so the lobes drift apart. The result stays
        // between 0.04 and 1.0 (0.52 ∓ 0.48), so it is always positive.
        return (float) (0.52 + 0.23 * Math.sin(clock * 3.7 + index * 2.13)
                + 0.15 * Math.sin(clock * 8.31 + index * 4.19)
                + 0.10 * Math.sin(clock * 13.71 + index * 0.83));
    }

    static boolean nativeFloor(FixtureShadow.Owner owner) {
        NativeSource source = sources.get(owner);
        return source != null && source.floor;
    }

    /** Splits the total flame power across the three lobes by their flicker, scaled by daylight gain. */
    static float weight(Lights.Light light) {
        int i = index(light);
        if (i < 0) return 1.0f;
        double t = time;
        // Each raw value is at least 0.04, so sum is never zero. The three weights add up to
        // totalPower(t) times the gain, so flicker only moves power between lobes. At t = 0 the
        // raw values are about 0.52, 0.66 and 0.54, with a sum near 1.72 and a power of 0.94, so
        // lobe 0 gets about 0.28 before gain.
        float sum = raw(0, t) + raw(1, t) + raw(2, t);
        NativeSource source = sources.get(owner(light));
        // A fire with no published source keeps a gain of 1.
        return raw(i, t) / sum * totalPower(t) * (source == null ? 1.0f : source.daylightGain);
    }

    private static final float DAYLIGHT_FULL = 0.65f;
    /** Outdoors, dims the fire as daylight strength rises from 0.05 to 0.65. */
    static float daylightGain(float day, boolean outside) {
        // Indoors, or with a non-finite strength, the gain stays 1. Outdoors it falls to 0.15 once
        // smooth reaches 1.
        return outside && Float.isFinite(day)
                ? 1.0f - 0.85f * Lighting.smooth(0.05f, DAYLIGHT_FULL, day) : 1.0f;
    }

    /** Slowly varying total flame power. */
    static float totalPower(double t) {
        // Ranges from 0.835 to 1.045 (0.94 ± 0.105).
        return (float) (0.94 + 0.07 * Math.sin(t * 2.17) + 0.035 * Math.sin(t * 11.3));
    }

    static String diagnostics() {
        // Uses whichever source the map yields first, or 0 when there are none.
        int nativeRadius = sources.values().stream().mapToInt(NativeSource::radius).findFirst().orElse(0);
        return " campfireNativeRadius=" + nativeRadius
                + " campfireEnvelopeRadius=" + nativeRadius
                + " campfireSources=" + sourceCount
                + " campfireReady=" + ready
                + " campfirePowerSum=" + (sourceCount > 0 ? totalPower(time) : 1.0f)
                + " campfireMode=" + (sourceCount > 0 ? 3 : 1)
                + " campfireQuality=" + QualitySettings.current.campfires()
                + " campfireNativeCount=" + sources.size()
                + " campfireCards=" + drawnCount
                + " campfireTime=" + time
                + " campfireActorFaces=" + LampActorShadows.fireFaces()
                + " campfireDaylightGainMin="
                + sources.values().stream().mapToDouble(NativeSource::daylightGain).min().orElse(1.0)
                + " campfireDaylightGainMax="
                + sources.values().stream().mapToDouble(NativeSource::daylightGain).max().orElse(1.0)
                + CampfireContact.diagnostics();
    }

    /**
     * Created lazily by draw and shared by every flame; 0 means not yet built.
     */
    private static int program, vao;
    /**
     * Written by draw and read by diagnostics.
     */
    private static volatile int drawnCount, sourceCount;

    static void draw(Matrix4f viewProjection, WorldMirror.Scene scene, List<Lights.Light> lights,
                     float eyeX, float eyeY, float eyeZ) throws Exception {
        drawnCount = 0;
        sourceCount = 0;
        ready = false;
        boolean complete = true;
        ArrayList<Lights.Light> drawn = new ArrayList<>();
        for (Lights.Light light : lights) {
            if (index(light) < 0) continue;
            sourceCount++;
            int row = PointShadows.row(light);
            // A lobe counts as complete when PointShadows gives it a row of 0 or more, or exactly
            // -2.
            complete &= row >= 0 || row == -2;
            /* One flame per fire, drawn at its first lobe. */
            if (index(light) == 0) drawn.add(light);
        }
        // Ready needs whole fires, meaning a lobe count that is a multiple of 3. With shadows on,
        // it also needs every lobe complete and 18 actor faces. Example: two fires give 6 lobes
        // and can pass, while 5 lobes always fail.
        ready = sourceCount > 0 && sourceCount % 3 == 0
                && (!ShadowQuality.enabled() || (complete && LampActorShadows.fireFaces() == 18));
        if (drawn.isEmpty()) {
            // With no flames, the program, the vertex array and all contact resources are freed,
            // and the next draw that has flames rebuilds them.
            release();
            return;
        }
        /* Far to near, since the flames blend. */
        drawn.sort(java.util.Comparator.comparingDouble(light -> {
            Vector3f origin = new Vector3f(light.x() - scene.ox(), light.y() - scene.oy(),
                    light.z() - scene.oz());
            // The negated squared distance makes the ascending sort put the farthest flame first.
            return -origin.distanceSquared(eyeX, eyeY, eyeZ);
        }));
        // Read before the push and restored in finally, separately from GraphicsState.pop.
        int priorProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int priorVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            if (program == 0) {
                program = Renderer.program("campfire.vert", "campfire.frag");
                // No buffers are attached. This empty array is simply bound for glDrawArrays.
                vao = GL30.glGenVertexArrays();
            }
            GL20.glUseProgram(program);
            ShadowMap.uniform(program, "viewProjection", viewProjection);
            WorldWarp.upload(program);
            WorldAtmosphere.uploadView(program);
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "fireEye"), eyeX, eyeY, eyeZ);
            // Wrapped at 2048 s to keep float precision in the time the shader receives.
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "fireTime"),
                    (float) (time % 2048.0));
            GL30.glBindVertexArray(vao);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // Depth is tested but not written, so flames hide behind solid geometry without hiding
            // each other.
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // ONE with ONE_MINUS_SRC_ALPHA expects the shader to output premultiplied colour.
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            for (Lights.Light light : drawn) {
                // Undoes lobe 0's offset (x -0.12 + 0.12, y -0.05 + 0.05, z 0.26 - 0.26), giving
                // the tile centre at floor height relative to the scene origin.
                GL20.glUniform3f(GL20.glGetUniformLocation(program, "fireOrigin"),
                        light.x() + 0.12f - scene.ox(), light.y() + 0.05f - scene.oy(),
                        light.z() - 0.26f - scene.oz());
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, VERTICES);
                // The 192 vertices make 64 triangles, which are counted as 32 two-triangle cards
                // per flame.
                drawnCount += 32;
            }
        } finally {
            GraphicsState.pop();
            GL30.glBindVertexArray(priorVertexArray);
            GL20.glUseProgram(priorProgram);
        }
    }

    static void release() {
        // Contact shadows go too, so freeing the flame program frees every footprint.
        CampfireContact.release();
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        // Zeroing lets draw rebuild both on next use.
        vao = 0;
        program = 0;
    }
}
