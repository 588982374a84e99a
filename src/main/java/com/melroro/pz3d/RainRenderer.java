/*
 * Captures precipitation and wind from the climate manager into a sanitised Weather value,
 * advances a shared wind model and a wrapped fall phase by the frame clock, and draws rain as GL
 * points through a vertex, geometry and fragment program. draw measures the time since its
 * previous call, steps the motion through advance, then passes the smoothed wind velocity and the
 * resulting Motion to drawAt. drawAt sizes the drop count, builds the program, atlas texture and
 * attribute-less VAO on first use, uploads uniforms, draws, and restores the prior program, VAO,
 * texture bindings and active unit. All state is static, and quality(0) or reset frees the GL
 * objects so the next draw rebuilds them.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

import zombie.GameTime;
import zombie.iso.weather.ClimateManager;

/**
 * Draws rain streaks over the scene.
 */
final class RainRenderer {

    /**
     * count multiplies this by intensity, the density tuning and the quality scale; density
     * defaults to 2, so full rain at full quality asks for 180,000 points.
     */
    static final int MAX_DROPS = 90_000;

    /**
     * Captured precipitation and wind, sanitised on construction.
     */
    record Weather(float intensity, float windX, float windY, boolean paused) {
        /**
         * Intensity is forced into 0..1 with NaN or infinity becoming 0, and non-finite wind
         * components become 0, so no NaN reaches the wind model or the shader.
         */
        Weather {
            intensity = clampUnit(intensity);
            windX = Float.isFinite(windX) ? windX : 0f;
            windY = Float.isFinite(windY) ? windY : 0f;
        }
    }

    /**
     * x and y carry the wind offset, which RainWind wraps into 0..48, and time carries the fall
     * phase in 0..192.
     */
    record Motion(float x, float y, float time) {
    }

    /**
     * 0..1 quality scale on the drop count; zero disables rain.
     */
    private static float densityScale = 1f;

    /**
     * Render-side wind model advanced by the frame clock.
     */
    private static final RainWind wind = new RainWind();

    /**
     * Non-finite input counts as zero; at zero GL objects are freed at once and draw returns early
     * until a positive value is set.
     */
    static void quality(float value) {
        densityScale = clampUnit(value);
        if (densityScale == 0f) {
            // rain is off, so its GL resources are freed
            releaseResources();
        }
    }

    /**
     * For example 1.7 gives 1, -0.2 gives 0 and NaN gives 0.
     */
    private static float clampUnit(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    /**
     * Snow zeroes the rain intensity, so snowfall yields no drops. The wind vector points opposite
     * the wind angle with magnitude 3·i² for i clamped to 0..1; angle 0 at intensity 0.5 gives
     * speed 0.75 and wind (-0.75, 0).
     */
    static Weather weather(float intensity, boolean snow, float windAngle,
                           float windIntensity, boolean paused) {
        float speed = RainWind.speed(windIntensity);
        return new Weather(snow ? 0f : intensity, -(float)Math.cos(windAngle) * speed,
            -(float)Math.sin(windAngle) * speed, paused);
    }

    static Weather capture() {
        ClimateManager climate = ClimateManager.getInstance();
        return weather(climate.getPrecipitationIntensity(),
            climate.getPrecipitationIsSnow(), climate.getWindAngleRadians(),
            climate.getWindIntensity(), GameTime.isGamePaused());
    }

    /**
     * While paused, the wind and fall phase stay frozen but the current Motion is still returned.
     * The delta is clamped to 0..0.1 s, so a negative delta advances nothing; the phase grows by
     * dt times the speed tuning, for example 0.05 s at speed 1.7 adds 0.085.
     */
    static Motion advance(Weather source, double deltaSeconds) {
        if (!source.paused()) {
            // long frame gaps are capped at a tenth of a second
            double dt = Math.max(0d, Math.min(0.1d, deltaSeconds));
            wind.advance(source.windX(), source.windY(), dt);
            // fall phase scaled by the speed setting, wrapped to keep float precision
            fallPhase = wrap(fallPhase + dt * RainSettings.snapshot()[3], 192.0d);
        }
        return new Motion((float)wind.x, (float)wind.y, (float)fallPhase);
    }

    /**
     * Floored remainder, so negative values also land in [0, period): -1 with period 192 gives
     * 191.
     */
    private static double wrap(double value, double period) {
        return value - Math.floor(value / period) * period;
    }

    /**
     * The ceiling turns any positive product into at least one drop; for example intensity 0.5,
     * density 2 and quality 1 give 90,000, while zero intensity gives 0.
     */
    static int count(Weather weather) {
        float[] tuning = RainSettings.snapshot();
        float maximum = MAX_DROPS * weather.intensity * tuning[0] * densityScale;
        return (int)Math.ceil(maximum);
    }

    /**
     * Rain counters for the diagnostics line.
     */
    static String diagnostics() {
        // Reports whatever the last drawAt, early exit or release left in dropCount.
        return " rainDrops=" + dropCount + " rainDensityFactor=" + densityScale;
    }

    /**
     * Advances the wind model by the time since the last frame and draws through
     * {@link #drawAt} with the post-step wind velocity.
     */
    static void draw(Matrix4f viewProjection,
                     int viewWidth,
                     int viewHeight,
                     WorldMirror.Scene scene,
                     Enclosure.Field field,
                     Lighting.State environment,
                     float cameraX,
                     float cameraY,
                     float cameraZ,
                     float applicationCameraX,
                     float applicationCameraY,
                     float applicationCameraZ,
                     boolean topDown,
                     boolean isometric,
                     Vector3f focus,
                     Weather weather,
                     List<Lights.Light> fixtures,
                     Torch.State torch,
                     List<RadialLights.Source> sources) throws Exception {
        // The clock stays current while rain is off, so the first frame after re-enabling measures
        // only one frame gap.
        if (densityScale == 0f) {
            lastNanos = System.nanoTime();
            dropCount = 0;
            return;
        }
        long now = System.nanoTime();
        // A zero timestamp, on the first call or after reset, yields a zero delta and leaves the
        // wind unchanged.
        double deltaSeconds = lastNanos == 0L ? 0d : (now - lastNanos) * 1e-9d;
        lastNanos = now;

        Motion motion = advance(weather, deltaSeconds);
        // The shader receives the smoothed velocity rather than the target wind, matching the
        // velocity whose integral produced the offset in Motion.
        Weather stepped = new Weather(weather.intensity(), (float)wind.vx, (float)wind.vy, weather.paused());
        drawAt(viewProjection, viewWidth, viewHeight, scene, field, environment,
            new Vector3f(cameraX, cameraY, cameraZ),
            new Vector3f(applicationCameraX, applicationCameraY, applicationCameraZ),
            topDown, isometric, focus, stepped, motion, fixtures, torch, sources);
    }

    /**
     * Takes the eye, target and Motion explicitly, so it can draw without touching the frame clock
     * or the wind model.
     */
    static void drawAt(Matrix4f viewProjection,
                       int viewWidth,
                       int viewHeight,
                       WorldMirror.Scene scene,
                       Enclosure.Field field,
                       Lighting.State environment,
                       Vector3f eye,
                       Vector3f target,
                       boolean topDown,
                       boolean isometric,
                       Vector3f focus,
                       Weather weather,
                       Motion motion,
                       List<Lights.Light> fixtures,
                       Torch.State torch,
                       List<RadialLights.Source> radial) throws Exception {
        // One snapshot serves every uniform; set replaces the array rather than editing it, so
        // values cannot change partway through this frame.
        float[] tuning = RainSettings.snapshot();
        dropCount = count(weather);
        // Nothing touches GL when no drops are needed, and resources are released only when
        // quality is zero rather than merely when it is not raining.
        if (dropCount == 0) {
            if (densityScale == 0f) {
                releaseResources();
            }
            return;
        }
        // Program, VAO and texture bindings are recorded here and restored by hand in the finally
        // block after the attribute pop.
        int priorProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int priorVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int priorActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // The 2D binding on unit 7 and the 3D bindings on units 8 and 0 are read by switching
        // units; unit 0 is left active before the push.
        GL13.glActiveTexture(GL13.GL_TEXTURE7);
        int priorTexture7 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE8);
        int priorTexture8 = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int priorTexture0 = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);

        // The push happens before initialize, so the texture unit and binding changes made while
        // building the atlas are also covered by the finally block.
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // Returns immediately once a program exists; on the first call it compiles and bakes
            // and may throw, and the finally block still restores state.
            initialize();
            GL20.glUseProgram(program);
            // Indices 1..4 are size, streak, speed and visibility, index 5 is the light gain;
            // density, index 0, only affects count.
            GL20.glUniform4f(uniform("rainTuning"), tuning[1], tuning[2], tuning[3], tuning[4]);
            GL20.glUniform1f(uniform("rainLightGain"), tuning[5]);
            ShadowMap.uniform(program, "viewProjection", viewProjection);
            Lighting.vector(program, "rainEye", eye);
            Lighting.vector(program, "rainAnchor", target);
            Lighting.vector(program, "rainOrigin",
                new Vector3f(scene.ox(), scene.oy(), scene.oz()));
            Lighting.vector(program, "rainWind",
                new Vector3f(weather.windX(), weather.windY(), 0f));
            Lighting.vector(program, "rainMotion",
                new Vector3f(motion.x(), motion.y(), motion.time()));
            // Normalises a copy, leaving the caller's focus vector unchanged.
            Lighting.vector(program, "rainViewDirection", new Vector3f(focus).normalize());
            GL20.glUniform2f(uniform("rainViewport"), viewWidth, viewHeight);
            GL20.glUniform1i(uniform("rainOrthographic"), isometric ? 1 : 0);
            Lights.upload(program, fixtures, scene);
            Lighting.upload(program, environment);
            ShadowMap.upload(program);
            PointShadows.upload(program);
            Torch.upload(program, torch, scene);
            RadialLights.upload(program, radial, scene);
            Enclosure.upload(program, field, scene);
            // The target is shifted by the scene origin into world space, while the eye is passed
            // unchanged.
            TopDownVisibility.upload(program, topDown, scene,
                target.x + scene.ox(), target.y + scene.oy(),
                target.z + scene.oz(), eye.x, eye.y, eye.z);
            WorldWarp.upload(program);
            WorldAtmosphere.uploadRain(program, environment, eye.x, eye.y, eye.z);

            // The atlas goes on unit 7 to match the sampler value set on the next line.
            GL13.glActiveTexture(GL13.GL_TEXTURE7);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlasTexture);
            GL20.glUniform1i(uniform("rainAtlas"), 7);
            GL30.glBindVertexArray(vao);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // Depth testing hides streaks behind geometry, while disabled depth writes keep
            // streaks from occluding one another or later draws.
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // ONE with ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending, so fragment colour is
            // expected to be already multiplied by its alpha.
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDrawArrays(GL11.GL_POINTS, 0, dropCount);
        } finally {
            // The active unit is restored last, because each glBindTexture above applies to
            // whichever unit is active.
            GraphicsState.pop();
            GL30.glBindVertexArray(priorVao);
            GL20.glUseProgram(priorProgram);
            GL13.glActiveTexture(GL13.GL_TEXTURE7);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, priorTexture7);
            GL13.glActiveTexture(GL13.GL_TEXTURE8);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, priorTexture8);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, priorTexture0);
            GL13.glActiveTexture(priorActiveTexture);
        }
    }

    // Drops drawn in the last frame, reported by diagnostics.
    private static int dropCount;

    /**
     * The location is looked up on every call; unknown or optimised-out names give -1, which
     * glUniform calls ignore.
     */
    private static int uniform(String name) {
        return GL20.glGetUniformLocation(program, name);
    }

    /**
     * A nonzero program marks that the program, VAO and atlas all exist; initialize and
     * releaseResources test only this handle.
     */
    private static int program;
    private static int vao;
    private static int atlasTexture;

    /**
     * Compiles and links the three stages, throwing with the info log on failure, then bakes and
     * uploads the atlas and creates the VAO. program is assigned last, so any throw leaves it zero
     * and the finally block deletes the candidate and any atlas.
     */
    private static void initialize() throws Exception {
        if (program != 0) {
            return;
        }
        int candidate = GL20.glCreateProgram();
        // The array starts zeroed, so the finally block deletes only the shaders that were
        // created; deleting them after linking leaves the linked program usable.
        int[] shaders = new int[3];
        try {
            String[] names = {"rain.vert", "rain.geom", "rain.frag"};
            int[] kinds = {GL20.GL_VERTEX_SHADER, GL32.GL_GEOMETRY_SHADER, GL20.GL_FRAGMENT_SHADER};
            for (int i = 0; i < shaders.length; i++) {
                shaders[i] = GL20.glCreateShader(kinds[i]);
                GL20.glShaderSource(shaders[i], GraphicsCapabilities.shader(
                    Renderer.source(names[i])));
                GL20.glCompileShader(shaders[i]);
                if (GL20.glGetShaderi(shaders[i], GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                    throw new IllegalStateException(names[i] + ": " + GL20.glGetShaderInfoLog(shaders[i]));
                }
                GL20.glAttachShader(candidate, shaders[i]);
            }
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
            }
            // row 0 holds the baked optics, rows 1..128 the streak profiles
            float[] optics = RainOptics.bake();
            // 512 columns by 129 rows, 66,048 floats.
            FloatBuffer pixels = BufferUtils.createFloatBuffer(512 * 129);
            pixels.put(optics);
            final int halfX = 128, rows = 128; // four streak variants, 128 texels wide each
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < 4 * halfX; x++) {
                    int type;
                    type = x / halfX;
                    // Maps each texel centre within a 128-wide variant to -1..1; column 0 gives
                    // about -0.992, and the along value stays strictly inside 0..1.
                    double across = ((x % halfX + 0.5d) / halfX) * 2d - 1d;
                    double along = (y + 0.5d) / rows;
                    // A Gaussian across the width times sin^0.35 along the length; the centre
                    // texel, across 0 and along 0.5, gives 1, and the ends fade towards 0.
                    double body = Math.exp(-across * across * 7d)
                        * Math.pow(Math.sin(Math.PI * along), 0.35d);
                    // Ranges 0.56..1.0; variant t ripples t+2 times along the streak with phase t,
                    // so variant 0 has two cycles and variant 3 has five.
                    double wobble = 0.78d + 0.22d * Math.cos(
                        along * (type + 2) * Math.PI * 2d + type);
                    pixels.put((float)(body * wobble));
                }
            }
            // Flipping sets the limit to the written count and rewinds to 0, so the upload reads
            // from the start.
            pixels.flip();
            GL13.glActiveTexture(GL13.GL_TEXTURE7);
            atlasTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlasTexture);
            // Single-channel half-float texture, 512 wide and 129 tall.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R16F, 4 * halfX, rows + 1, 0, GL11.GL_RED,
                GL11.GL_FLOAT, pixels);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

            vao = GL30.glGenVertexArrays(); // vertices are synthesised from the drop index
            // Assigned only after every step succeeded; the finally block treats a zero program as
            // failure.
            program = candidate;
        } finally {
            for (int shader : shaders) {
                if (shader != 0) {
                    GL20.glDeleteShader(shader);
                }
            }
            // After a failed build the VAO was never created, so only the candidate program and
            // any atlas need deleting.
            if (program == 0) {
                GL20.glDeleteProgram(candidate);
                if (atlasTexture != 0) GL11.glDeleteTextures(atlasTexture);
                atlasTexture = 0;
            }
        }
    }

    /**
     * Unregisters the program with TopDownVisibility before deleting it, then zeroes every handle
     * so the next draw rebuilds; a second call only re-zeroes.
     */
    private static void releaseResources() {
        if (program != 0) {
            TopDownVisibility.forget(program);
            GL20.glDeleteProgram(program);
        }
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (atlasTexture != 0) GL11.glDeleteTextures(atlasTexture);
        dropCount = 0;
        atlasTexture = 0;
        vao = 0;
        program = 0;
    }

    /**
     * Restores full quality, a fresh clock, zero phase and still wind, but leaves RainSettings
     * tuning as it is.
     */
    static void reset() {
        releaseResources();
        densityScale = 1f;
        lastNanos = 0L;
        fallPhase = 0d;
        wind.reset();
    }

    private RainRenderer() {}

    /**
     * Zero means no previous frame, so the next delta is taken as zero.
     */
    private static long lastNanos;
    private static double fallPhase;
}
