/*
 * Renders actor meshes into an orthographic depth map seen from the light direction while the moon
 * shadow context is active. upload exposes that map and its projection to other shader programs.
 * GL objects are created lazily by initialize and freed by retire. render fits a 52-unit
 * light-space box around the eye, snapped to texel size. It reuses the previous map for about 33
 * ms while the world offset is unchanged. drawParts picks a skinned, static or vehicle program per
 * part, and timings can be accumulated between beginPartProbe and endPartProbe.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;

/** Depth-map shadows for actors, rendered while the moon shadow context is active. */
final class ActorShadows {
    /**
     * Base edge length; the real texture edge is ShadowQuality.pixels(SIZE).
     */
    static final int SIZE = 1024;
    private static int framebuffer;
    private static int depth;
    private static int skinProgram;
    private static int staticProgram;
    private static int vehicleProgram;
    private static int vao;
    /**
     * Null means no valid actor shadow, so upload sends actorShadowEnabled=0.
     */
    private static org.joml.Matrix4f actorShadowProjection;
    /**
     * The time and world offset of the last drawn map, compared by render to decide whether the
     * map can be reused.
     */
    private static long lastRenderNanos;
    private static float lastOffsetX;
    private static float lastOffsetY;
    private static float lastOffsetZ;
    /**
     * Set by beginPartProbe; while false, drawParts skips every nanoTime call.
     */
    private static boolean gpuSampling;
    private static long bindNanos;
    private static long meshNanos;

    /**
     * vehicle is null for non-vehicle parts; the shorter constructors default opaque to false and
     * vehicle to null.
     */
    record Part(AnimatedModel.AnimatedModelInstanceRenderData data, org.joml.Matrix4f world, int texture,
            boolean opaque, VehicleMaterial vehicle) {
        Part(AnimatedModel.AnimatedModelInstanceRenderData data, org.joml.Matrix4f world,
                int texture, boolean opaque) {
            this(data, world, texture, opaque, null);
        }
        Part(AnimatedModel.AnimatedModelInstanceRenderData data, org.joml.Matrix4f world, int texture) {
            this(data, world, texture, false);
        }
    }
    record Actor(org.joml.Vector3f position, java.util.List<Part> parts) {
    }

    /**
     * Does nothing when shadows are disabled; otherwise initialize runs inside a ShadowState that
     * try-with-resources closes afterwards.
     */
    static void prepareCommon() throws Exception {
        if (!ShadowQuality.enabled()) {
            return;
        }
        try (ShadowState ignored = new ShadowState()) { initialize(); }
    }

    private static void initialize() throws Exception {
        // A nonzero framebuffer marks setup as complete. Each program is checked separately, so
        // programs built by an earlier attempt that failed later are reused.
        if (framebuffer != 0) {
            return;
        }
        if (skinProgram == 0) skinProgram = ShadowMap.program("skin.vert", "shadow_model.frag", true);
        if (staticProgram == 0) staticProgram = ShadowMap.program("static.vert", "shadow_model.frag", true);
        vehicleRigid();
        if (vao == 0) vao = org.lwjgl.opengl.GL30.glGenVertexArrays();
        depth = ShadowState.depthTexture(ShadowQuality.pixels(SIZE),
                ShadowQuality.pixels(SIZE));
        framebuffer = ShadowState.framebuffer(depth);
    }

    static void render(WorldMirror.Scene world, Lighting.State lighting,
            org.joml.Vector3f eye, java.util.List<Actor> actors) throws Exception {
        render(world, lighting, eye, actors, false);
    }

    static void render(WorldMirror.Scene world, Lighting.State lighting,
            org.joml.Vector3f eye, java.util.List<Actor> actors,
            boolean luminance) throws Exception {
        // With no moon context, negligible direct light (squared length below 0.00002, i.e. length
        // below about 0.0045) or no actors, the projection is cleared so receivers turn actor
        // shadows off.
        if (!MoonShadowContext.active()
                || lighting.direct().lengthSquared() < 0.00002f
                || actors.isEmpty()) {
            actorShadowProjection = null;
            return;
        }
        long now = System.nanoTime();
        // The map is reused when it was drawn less than 33,333,333 ns ago (about 30 times a
        // second) and the world origin is unchanged; luminance passes always redraw.
        if (!luminance && actorShadowProjection != null
                && now - lastRenderNanos < 33_333_333L
                && lastOffsetX == world.ox()
                && lastOffsetY == world.oy()
                && lastOffsetZ == world.oz()) {
            return;
        }
        long restoreStart = 0L;
        try (ShadowState moonState = savedState()) {
            long start = Telemetry.start();
            initialize();
            Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_INIT, start);
            org.joml.Vector3f direction = lighting.direction();
            // When the light is nearly vertical (|z| > 0.98), a Z up vector would be almost
            // parallel to the view direction and lookAt would degenerate, so Y is used instead.
            org.joml.Vector3f up = Math.abs(direction.z) > 0.98f
                    ? new org.joml.Vector3f(0, 1, 0) : new org.joml.Vector3f(0, 0, 1);
            var lightSpace = new org.joml.Matrix4f().lookAt(
                    new org.joml.Vector3f(direction), new org.joml.Vector3f(), up);
            // Converts the eye to absolute world coordinates by adding the offset, then rotates it
            // into light space.
            org.joml.Vector3f center = lightSpace.transformDirection(
                    new org.joml.Vector3f(eye).add(world.ox(), world.oy(), world.oz()));
            // The 52-unit box spans the map width; at 1024 pixels a texel is about 0.0508.
            // Snapping keeps the grid fixed in world space, e.g. x=1.03 becomes
            // round(20.28)*0.0508 ≈ 1.016.
            float texel = 52f / ShadowQuality.pixels(SIZE);
            center.x = Math.round(center.x / texel) * texel;
            center.y = Math.round(center.y / texel) * texel;
            // invert changes lightSpace in place, which is harmless because it is not used
            // afterwards; the snapped center then returns to offset-relative coordinates.
            lightSpace.invert().transformDirection(center);
            center.sub(world.ox(), world.oy(), world.oz());
            // The ±26 bounds match the 52-unit texel span. The camera sits 50 units back along the
            // light with far=100, so depth covers roughly 50 units on either side of the center.
            actorShadowProjection = new org.joml.Matrix4f()
                    .ortho(-26, 26, -26, 26, 0.1f, 100f)
                    .lookAt(new org.joml.Vector3f(center).fma(50f, direction),
                            center, up);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL11.glViewport(0, 0, ShadowQuality.pixels(SIZE), ShadowQuality.pixels(SIZE));
            // Scissoring is disabled so the depth clear covers the whole map rather than a
            // leftover scissor rectangle.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            ShadowState.depthOnly();
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            GL30.glBindVertexArray(vao);
            for (Actor actor : actors) {
                drawParts(actor.parts(), actorShadowProjection, skinProgram, staticProgram);
            }
            // The reuse keys are recorded only after every actor has been drawn.
            lastRenderNanos = now;
            lastOffsetX = world.ox();
            lastOffsetY = world.oy();
            lastOffsetZ = world.oz();
            // Starts the restore timer last, so the restore stage measures the ShadowState close
            // done by try-with-resources.
            restoreStart = Telemetry.start();
        } finally {
            Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_RESTORE, restoreStart);
        }
    }

    /**
     * Only the construction is timed, as the save stage; the caller owns the returned state and
     * must close it.
     */
    static ShadowState savedState() {
        long start = Telemetry.start();
        try {
            return new ShadowState();
        } finally {
            Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_SAVE, start);
        }
    }


    /**
     * Sampling happens only when Telemetry.Gpu.sampled() reports true for this pass; both
     * accumulators are reset.
     */
    static void beginPartProbe() {
        gpuSampling = Telemetry.Gpu.sampled();
        bindNanos = meshNanos = 0L;
    }

    /**
     * Reports the totals, then turns sampling off so drawParts calls outside a probe do no timing.
     */
    static void endPartProbe() {
        if (gpuSampling) {
            Telemetry.sample(Telemetry.Stage.ACTOR_SHADOW_BIND_WORK, bindNanos);
            Telemetry.sample(Telemetry.Stage.ACTOR_SHADOW_MESH_WORK, meshNanos);
        }
        gpuSampling = false;
    }

    /**
     * Builds the program lazily and wraps a shader failure in an unchecked exception, so drawParts
     * can call it without declaring checked exceptions.
     */
    static int vehicleRigid() {
        if (vehicleProgram == 0) {
            try { vehicleProgram = ShadowMap.program("vehicle_shadow_static.vert", "shadow_model.frag", true); }
            catch (Exception exception) { throw new IllegalStateException("Vehicle shadow shader unavailable", exception); }
        }
        return vehicleProgram;
    }

    /**
     * Draws into whatever framebuffer is bound, with lightSpace as the view-projection. Parts
     * without a vertex buffer, and animated parts without a matrix palette, are skipped.
     */
    static void drawParts(java.util.List<Part> parts, org.joml.Matrix4f lightSpace,
            int skinned, int rigid) {
        for (Part part : parts) {
            var data = part.data();
            boolean animated = !data.model.isStatic;
            if (data.model.mesh.vb == null || (animated && data.matrixPalette == null)) {
                continue;
            }
            long bindStart = gpuSampling ? System.nanoTime() : 0L;
            // Animated parts use skinned. Rigid vehicle parts whose vertex buffer passes
            // VehicleVertexLayout.txt use the vehicle program, and everything else uses rigid.
            int program = animated ? skinned
                    : part.vehicle() != null && VehicleVertexLayout.txt(data.model.mesh.vb)
                            ? vehicleRigid() : rigid;
            org.lwjgl.opengl.GL20.glUseProgram(program);
            ShadowMap.uniform(program, "viewProjection", lightSpace);
            ShadowMap.uniform(program, "world", part.world());
            if (animated) {
                var palette = data.matrixPalette;
                // The limit of 960 floats equals 60 4x4 matrices. A larger palette skips the part
                // but still charges the time spent to bind work.
                if (palette.remaining() > 960) {
                    if (gpuSampling) bindNanos += System.nanoTime() - bindStart;
                    continue;
                }
                org.lwjgl.opengl.GL20.glUniformMatrix4fv(org.lwjgl.opengl.GL20
                        .glGetUniformLocation(program, "MatrixPalette"), true, palette);
            } else {
                // Copies xfrm before transposing, so the part's own matrix stays unchanged.
                ShadowMap.uniform(program, "attachment", new org.joml.Matrix4f(data.xfrm).transpose());
            }
            org.lwjgl.opengl.GL20.glUniform1i(org.lwjgl.opengl.GL20.glGetUniformLocation(program, "tex"), 0);
            // Opaque vehicle parts with a nonzero shadowMask bind the mask instead of the diffuse
            // texture and set vehicleMask=1, sampled through unit 0 as tex.
            org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    part.opaque() && part.vehicle() != null
                            && part.vehicle().shadowMask() != 0 ? part.vehicle().shadowMask()
                            : part.texture());
            org.lwjgl.opengl.GL20.glUniform1i(org.lwjgl.opengl.GL20.glGetUniformLocation(program, "vehicleMask"),
                    part.opaque() && part.vehicle() != null
                            && part.vehicle().shadowMask() != 0 ? 1 : 0);
            org.lwjgl.opengl.GL20.glUniform3f(org.lwjgl.opengl.GL20
                    .glGetUniformLocation(program, "ownLampColor"), -2f, -2f, -2f);
            org.lwjgl.opengl.GL20.glUniform1i(org.lwjgl.opengl.GL20
                    .glGetUniformLocation(program, "opaque"), part.opaque() ? 1 : 0);
            // Disables attribute arrays 0–7 left enabled by earlier draws before the vertex buffer
            // issues its own Draw.
            for (int attrib = 0; attrib < 8; attrib++) {
                org.lwjgl.opengl.GL20.glDisableVertexAttribArray(attrib);
            }
            long meshStart = gpuSampling ? System.nanoTime() : 0L;
            // Bind time runs from program selection up to the draw. Mesh time is added in finally,
            // so it is counted even if Draw throws.
            if (gpuSampling) bindNanos += meshStart - bindStart;
            try {
                data.model.mesh.vb.Draw(null);
            } finally {
                if (gpuSampling) meshNanos += System.nanoTime() - meshStart;
            }
        }
    }

    /**
     * Estimates 4 bytes per texel, e.g. 1024×1024 gives 4,194,304 bytes; the result is 0 before
     * the texture exists.
     */
    static long depthBytes() {
        return depth == 0 ? 0L : 4L * ShadowQuality.pixels(SIZE) * ShadowQuality.pixels(SIZE);
    }

    /**
     * Deletes every GL object and zeroes the handles so a later initialize recreates them.
     * Clearing the projection makes upload disable actor shadows.
     */
    static void retire() {
        actorShadowProjection = null;
        lastRenderNanos = 0L;
        if (depth != 0) {
            org.lwjgl.opengl.GL11.glDeleteTextures(depth);
        }
        if (framebuffer != 0) {
            org.lwjgl.opengl.GL30.glDeleteFramebuffers(framebuffer);
        }
        if (skinProgram != 0) {
            org.lwjgl.opengl.GL20.glDeleteProgram(skinProgram);
        }
        if (staticProgram != 0) {
            org.lwjgl.opengl.GL20.glDeleteProgram(staticProgram);
        }
        if (vehicleProgram != 0) {
            org.lwjgl.opengl.GL20.glDeleteProgram(vehicleProgram);
        }
        if (vao != 0) {
            org.lwjgl.opengl.GL30.glDeleteVertexArrays(vao);
        }
        vao = 0;
        vehicleProgram = 0;
        staticProgram = 0;
        skinProgram = 0;
        framebuffer = 0;
        depth = 0;
    }

    /**
     * Binds the program, sets the enabled flag and sampler unit 4, and binds the depth texture
     * there. It leaves unit 0 active and the program still bound.
     */
    static void upload(int program) {
        org.lwjgl.opengl.GL20.glUseProgram(program);
        org.lwjgl.opengl.GL20.glUniform1i(org.lwjgl.opengl.GL20
                .glGetUniformLocation(program, "actorShadowEnabled"), actorShadowProjection == null ? 0 : 1);
        org.lwjgl.opengl.GL20.glUniform1i(org.lwjgl.opengl.GL20
                .glGetUniformLocation(program, "actorShadowMap"), 4);
        if (actorShadowProjection != null) {
            ShadowMap.uniform(program, "actorShadowProjection", actorShadowProjection);
        }
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE4);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, depth);
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
    }

    private ActorShadows() {
    }
}
