/*
 * Renders sun and lamp shadow depth maps into OpenGL framebuffers and hands the published sun map
 * to lighting shaders. The sun map is drawn in time-boxed slices: render checks whether the scene,
 * textures, props, light direction or center have changed. If so, it starts or resumes a
 * DirectionalJob that draws caster blocks, model instances, trees and props into a spare depth
 * target. When the job finishes, that target is swapped with the displayed one. Lamp and torch
 * passes use the same depth programs, either all at once (draw, drawLocal) or resumably through a
 * LocalCursor (drawLocalSlice). All state is static and shared, and it assumes one thread that
 * owns the GL context.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/**
 * Static-only holder; the private constructor at the end stops instantiation, and every GL object
 * it creates is released by retire.
 */
final class ShadowMap {
    /**
     * Base edge length of the sun map in texels; every GL use passes it through
     * ShadowQuality.pixels first, so the real texture size depends on the quality setting.
     */
    static final int SIZE = 2048;
    /**
     * Half-width of the orthographic sun volume in scene units, so the map covers a 144 by 144
     * square around the center.
     */
    static final float EXTENT = 72.0f;
    /**
     * Far plane of the sun projection; with the eye 128 units from the center, depth covers about
     * 128 units on each side of the center along the light axis.
     */
    static final float DEPTH = 256.0f;

    /**
     * Framebuffer and depth texture that lighting samples; initialize uses a nonzero
     * baseFramebuffer as its already-done marker.
     */
    private static int baseFramebuffer;
    private static int depth;
    private static int vao;
    private static int groundVao;
    private static int modelVao;

    /**
     * Caches the uniform locations of one depth program at construction so the passes never query
     * them by name. A location is -1 when the shader lacks that uniform, and GL ignores uniform
     * writes to -1.
     */
    private record DepthProgram(int id, int viewProjection, int radialDepth, int lightOrigin, int lightRange,
            int geometryOffset, int tex, int textured, int attachment, int world) {
        DepthProgram(int program) {
            this(program, location(program, "viewProjection"), location(program, "radialDepth"),
                location(program, "lightOrigin"), location(program, "lightRange"),
                location(program, "geometryOffset"), location(program, "tex"),
                location(program, "textured"), location(program, "attachment"), location(program, "world"));
        }

        /**
         * Plain name lookup on a linked program; called once per uniform from the record
         * constructor.
         */
        private static int location(int program, String name) {
            return GL20.glGetUniformLocation(program, name);
        }
    }

    /**
     * Buffer generation last bound into vao and groundVao; -1 means no layout has been bound yet,
     * so the first bind always configures the layout.
     */
    private static long sceneLayoutGeneration = -1L;
    private static long groundLayoutGeneration = -1L;
    private static DepthProgram sceneProgram;
    private static DepthProgram groundProgram;
    private static DepthProgram modelProgram;
    /**
     * Indexed by slot: 0 scene program, 1 ground program, 2 model program; setupDepthPass copies
     * one of these arrays into the three current-program fields.
     */
    private static final DepthProgram[] radialPrograms = new DepthProgram[3];
    private static final DepthProgram[] directionalPrograms = new DepthProgram[3];
    /**
     * Render target for the sun job in progress; swapped with baseFramebuffer and depth when the
     * job completes, so the displayed map is never drawn into.
     */
    private static int spareFramebuffer;
    private static int spareDepthTexture;
    /**
     * Adapts the per-slice triangle budget; render brackets each slice with begin and
     * end(produced).
     */
    private static final ShadowBudget sliceBudget = new ShadowBudget();
    /**
     * Non-null while a sun map is partly drawn into the spare target; while it is set, validation
     * is skipped and slices keep resuming it.
     */
    private static DirectionalJob pendingDirectional;

    /**
     * Snapshot and resume state for one sun map drawn across several frames. Inputs are copied at
     * creation so later changes by the caller do not change a map already in progress. block and
     * offset mark the next caster block and the vertex offset in it. model and models are the next
     * prop index and the count of props drawn. cleared and done record whether the depth clear and
     * the final stage have run.
     */
    private static final class DirectionalJob {
        final WorldMirror.Scene scene;
        final LampGeometry geometry;
        final SceneResources.Lease resources;
        final int[] textures;
        final int[] propTextures;
        final List<WorldProps.Prop> props;
        final int textureKey;
        final int propKey;
        final LampGeometry.Stamp stamp;
        final Vector3f center;
        final Vector3f direction;
        final Vector3f worldCenter;
        final Matrix4f view;
        final TreeRenderer.Cursor trees = new TreeRenderer.Cursor();
        final ModelInstanceDraws.Cursor instances = new ModelInstanceDraws.Cursor();
        /**
         * Creation time, used for publishMs when the job completes.
         */
        final long started = System.nanoTime();
        /**
         * Index into geometry.blocks of the next block to draw; offset counts vertices already
         * drawn from that block.
         */
        int block;
        int offset;
        int model;
        int models;
        /**
         * Set once the spare depth buffer is cleared, so later slices add to the partial map
         * instead of erasing it.
         */
        boolean cleared;
        boolean done;
        DirectionalJob(WorldMirror.Scene scene, LampGeometry geometry,
                Vector3f center, Vector3f direction, int[] textures, List<WorldProps.Prop> props,
                int[] propTextures, int textureKey, int propKey, LampGeometry.Stamp stamp) {
            this.scene = scene;
            this.geometry = geometry;
            this.center = new Vector3f(center);
            this.direction = new Vector3f(direction);
            // World-space center (scene-local center plus scene origin), used to judge whether the
            // camera moved too far for this job.
            worldCenter = new Vector3f(center).add(scene.ox(), scene.oy(), scene.oz());
            // Built with the real texel count so the texel snapping in projection matches the
            // texture this job draws into.
            view = projection(center, direction, ShadowQuality.pixels(SIZE));
            // Clones and an immutable copy keep the texture and prop lists fixed while slices span
            // frames.
            this.textures = textures.clone();
            this.props = List.copyOf(props);
            this.propTextures = propTextures.clone();
            this.textureKey = textureKey;
            this.propKey = propKey;
            this.stamp = stamp;
            // Holds a lease on the scene's resources for the job's lifetime; cancelPending closes
            // it, whether the job was finished or dropped.
            resources = SceneResources.retain(scene);
        }
    }

    /**
     * Scene the pending sun job is drawing, or null when none is pending.
     */
    static WorldMirror.Scene pinnedSun() { return pendingDirectional == null ? null : pendingDirectional.scene; }

    /**
     * Drops any unfinished sun job: releases its resource lease and unpins the shared world
     * geometry it pinned. render also calls this after publishing, so it runs for both finished
     * and dropped jobs.
     */
    static void cancelPending() {
        // The null check makes repeated calls harmless.
        if (pendingDirectional != null) pendingDirectional.resources.close();
        pendingDirectional = null;
        WorldBuffers.shared.directionalPinned = null;
    }

    /**
     * Scene version last pushed to the GPU buffers by syncScene; Long.MIN_VALUE forces the first
     * sync.
     */
    private static long lastCommitVersion = Long.MIN_VALUE;
    /**
     * Scene version, textureKey, propKey and cachedStamp describe what the published map was drawn
     * from; needsUpdate compares the current state against them.
     */
    private static long shadowSceneVersion = Long.MIN_VALUE;
    private static long lastUpdateNanos;
    private static int textureKey;
    private static int propKey;
    /**
     * cachedStamp belongs to the published map; currentStamp is the latest resolved dependency
     * stamp, and stays null until a resolve finishes.
     */
    private static LampGeometry.Stamp cachedStamp;
    private static LampGeometry.Stamp currentStamp;
    /**
     * Scene version and hashes that currentStamp was resolved for, so the stamp is only recomputed
     * when one of them changes.
     */
    private static long sceneVersion = Long.MIN_VALUE;
    private static int textureHash;
    private static int propHash;
    /**
     * Scene origin seen on the previous render call, used to shift shadowView when the origin
     * moves.
     */
    private static float lastOffsetX;
    private static float lastOffsetY;
    private static float lastOffsetZ;
    /**
     * Fixed light passed to LampGeometry.dependency so the sun stamp depends on geometry, textures
     * and props, not on any real light.
     */
    private static final Lights.Light noLight =
        new Lights.Light(0f, 0f, 0f, Float.MAX_VALUE, 1f, 1f, 1f);
    /**
     * Shadow caster buffers layered on the shared world buffers; the indices and layouts bound by
     * the passes come from here.
     */
    private static final ShadowBuffers shadowBuffers = new ShadowBuffers(WorldBuffers.shared);
    private static LampGeometry casterGeometry;
    private static final FrustumIntersection depthFrustum = new FrustumIntersection();
    private static final LampGeometry.Visible visibleCasters = new LampGeometry.Visible();
    /**
     * Scratch arrays for multi-draw calls, shared by every pass; reserveBuffers grows all four
     * together and resets their positions before each use.
     */
    private static IntBuffer firstsBuffer = BufferUtils.createIntBuffer(128);
    private static IntBuffer countsBuffer = BufferUtils.createIntBuffer(128);
    private static PointerBuffer indexOffsetsBuffer = BufferUtils.createPointerBuffer(128);
    private static IntBuffer baseVerticesBuffer = BufferUtils.createIntBuffer(128);
    /**
     * Published sun view-projection in current scene-local coordinates; null means there is no
     * valid sun shadow, which also forces needsUpdate to return true.
     */
    private static Matrix4f shadowView;
    private static Vector3f lastDirection;
    private static Vector3f lastWorldCenter;
    private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private static final IntBuffer viewportBuffer = BufferUtils.createIntBuffer(4);
    /**
     * Volatile so readers on other threads see the latest timing and update count.
     */
    static volatile float lastMs;
    static volatile int updates;
    /**
     * Per-job counts of caster ranges visited and of ranges merged into a previous range by
     * appendRange.
     */
    private static int casterRanges;
    private static int submittedRanges;

    /**
     * True when no sun job is pending, meaning the next render will validate afresh rather than
     * resume.
     */
    static boolean preparationReady() { return pendingDirectional == null; }

    static long uploadedBytes() { return shadowBuffers.uploadedBytes; }
    static int uploadedBlocks() { return shadowBuffers.uploadedBlocks; }
    /**
     * The submitted-ranges figure is casterRanges minus the merged count, which is the number of
     * separate entries actually sent to glMultiDrawArrays.
     */
    static String diagnostics() {
        return MoonShadowContext.diagnostics()
            + " shadowUploadKB=" + shadowBuffers.uploadedBytes / 1024
            + " shadowUploadBlocks=" + shadowBuffers.uploadedBlocks
            + " shadowGeometryShared=true shadowIndexMB="
            + shadowBuffers.indices.bytes() / 1048576
            + " sunCasterRanges=" + casterRanges
            + " sunSubmittedRanges=" + (casterRanges - submittedRanges)
            + " sunPending=" + (pendingDirectional != null)
            + " sunSlices=" + sliceCount
            + " sunTriangleBudget=" + sliceBudget.limit
            + " sunSliceGpuMs=" + Diagnostics.fmt(sliceBudget.lastMs)
            + " sunPublishMs=" + Diagnostics.fmt(publishMs)
            + (casterGeometry == null ? ""
                : " casterBlocks=" + casterGeometry.blocks.size()
                    + " casterReused=" + casterGeometry.reusedBlocks
                    + " casterBuilt=" + casterGeometry.builtBlocks);
    }
    private static long sliceCount;
    private static double publishMs;

    /**
     * Uses the base SIZE; DirectionalJob passes the quality-scaled size instead.
     */
    static Matrix4f projection(Vector3f center, Vector3f direction) {
        return projection(center, direction, SIZE);
    }
    /**
     * Builds an orthographic light view-projection and snaps its translation to whole texels, so
     * shadow edges do not shimmer as the center moves. The world origin is projected to NDC and
     * moved to the nearest texel boundary, one texel being 1/half NDC units. Example with size
     * 2048: half is 1024; if origin.x is 0.30004, origin.x * half is 307.24, which rounds to 307.
     * Adding -0.24/1024 to m30 puts the origin exactly at 307/1024.
     */
    static Matrix4f projection(Vector3f center, Vector3f direction, int size) {
        // When the direction is within about 11 degrees of the z axis, a z up vector would be
        // almost parallel to the view axis and lookAt would degenerate, so y is used instead.
        Vector3f up = Math.abs(direction.z) > 0.98f ? new Vector3f(0f, 1f, 0f) : new Vector3f(0f, 0f, 1f);
        // The eye sits 128 units from center along direction and looks back at center.
        Matrix4f view = new Matrix4f().lookAt(new Vector3f(center).fma(128f, direction), center, up);
        Matrix4f result = new Matrix4f().ortho(-EXTENT, EXTENT, -EXTENT, EXTENT, 0.1f, DEPTH).mul(view);
        // Clip-space position of the origin; only x and y are snapped because depth needs no texel
        // alignment.
        Vector3f origin = result.transformPosition(new Vector3f());
        float half = size * 0.5f;
        result.m30(result.m30() + (Math.round(origin.x * half) - origin.x * half) / half);
        result.m31(result.m31() + (Math.round(origin.y * half) - origin.y * half) / half);
        return result;
    }

    private static long shadowRevision = Long.MIN_VALUE;

    /**
     * Returns true when the sun map must be redrawn. That is the case when nothing is published or
     * the prop key changed. It is also the case when the stamp differs, or, with no stamp, when
     * the version or texture or prop key differs. Otherwise a redraw happens only when at least
     * 125 ms have passed and either the direction moved by more than about 0.002 or the world
     * center moved by more than 1 unit.
     */
    static boolean needsUpdate(long version, int textures, int props,
            LampGeometry.Stamp stamp, Vector3f direction, Vector3f worldCenter, long now) {
        if (shadowView == null || propKey != props) return true;
        // A resolved stamp replaces the coarse version and hash comparison; without one, any scene
        // version change counts as a change.
        if (stamp != null ? !stamp.equals(cachedStamp)
            : shadowSceneVersion != version || textureKey != textures || propKey != props)
            return true;
        // The time gate limits redraws caused only by motion to about eight per second.
        return now - lastUpdateNanos >= 125_000_000L
            && (lastDirection.distanceSquared(direction) > 4e-6f
                || lastWorldCenter.distanceSquared(worldCenter) > 1f);
    }

    /**
     * Convenience overload that draws a time-boxed slice rather than the complete map.
     */
    static void render(WorldMirror.Scene scene, Lighting.State light,
            float x, float y, float z, int[] textures, List<WorldProps.Prop> props,
            int[] propTextures) throws Exception {
        render(scene, light, x, y, z, textures, props, propTextures, false);
    }

    /**
     * Per-frame entry for the sun shadow. It validates, possibly starts a job, draws one slice
     * into the spare target within a 2 ms deadline and the adaptive budget, and publishes when the
     * job is done. With publishComplete the slice has no deadline and a budget large enough to
     * finish in one call. Every GL binding, program, viewport and texture it changes is restored
     * in the finally block.
     */
    static void render(WorldMirror.Scene scene, Lighting.State light,
            float x, float y, float z, int[] textures, List<WorldProps.Prop> props,
            int[] propTextures, boolean publishComplete) throws Exception {
        // With no active shadow context, a half-drawn job is dropped, but the published view is
        // kept.
        if (!MoonShadowContext.active()) { cancelPending(); return; }
        // A near-zero direct light means no sun contribution, so the published map is dropped too.
        if (light.direct().lengthSquared() < 1e-6f) {
            shadowView = null; cancelPending(); return;
        }
        long telemetryStart = Telemetry.start();
        Vector3f center = new Vector3f(x, y, z);
        Vector3f worldCenter = new Vector3f(center).add(scene.ox(), scene.oy(), scene.oz());
        // Geometry is drawn relative to the scene origin, so when the origin moves the published
        // matrix is post-multiplied by the origin delta. That keeps it mapping the same world
        // points into the map.
        if (shadowView != null) shadowView.translate(scene.ox() - lastOffsetX,
            scene.oy() - lastOffsetY, scene.oz() - lastOffsetZ);
        lastOffsetX = scene.ox(); lastOffsetY = scene.oy(); lastOffsetZ = scene.oz();
        // 1,296 is 36 squared: a jump of more than 36 world units (half of EXTENT) discards the
        // published map and the pending job.
        if (lastWorldCenter != null && lastWorldCenter.distanceSquared(worldCenter) > 1_296f)
            shadowView = null;
        // A pending job is also abandoned when the light direction changed by more than about 0.32
        // in length, since finishing it would publish a stale direction.
        if (pendingDirectional != null
                && (pendingDirectional.worldCenter.distanceSquared(worldCenter) > 1_296f
                    || pendingDirectional.direction.distanceSquared(light.direction()) > 0.1f))
            cancelPending();

        // Cheap change keys: texture ids, prop textures, each prop's world matrix and the identity
        // of its vertex buffer object.
        int textureHash = Arrays.hashCode(textures);
        int propHash = Arrays.hashCode(propTextures);
        for (WorldProps.Prop prop : props) {
            propHash = 31 * propHash + prop.world().hashCode();
            propHash = 31 * propHash + System.identityHashCode(prop.model().mesh.vb);
        }
        // A new tree shadow revision resets sceneVersion so the stamp is resolved again, and it
        // cancels any job drawn with the old trees.
        long revision = TreeRenderer.shadowRevision();
        if (shadowRevision != revision) {
            shadowRevision = revision;
            sceneVersion = Long.MIN_VALUE;
            cancelPending();
        }
        LampGeometry geometry = LampGeometry.forScene(scene);
        // The stamp is only recomputed between jobs, so a running job keeps the stamp it started
        // with.
        if (pendingDirectional == null && (sceneVersion != scene.version()
                || ShadowMap.textureHash != textureHash
                || ShadowMap.propHash != propHash)) {
            currentStamp = null;
            // resolveStep is given 2 ms per frame, or no limit when publishing completely. Until
            // it reports completion, currentStamp stays null and needsUpdate falls back to version
            // comparison.
            if (geometry.resolveStep(textures,
                    publishComplete ? Long.MAX_VALUE : System.nanoTime() + 2_000_000L)) {
                currentStamp = geometry.dependency(noLight, textures, props, propTextures);
                sceneVersion = scene.version();
                ShadowMap.textureHash = textureHash;
                ShadowMap.propHash = propHash;
            }
        }
        // If the published map already matches the current version and hashes but has no stamp,
        // the fresh stamp is adopted as its cached stamp, so the stamp check does not force a
        // needless redraw.
        if (cachedStamp == null && shadowSceneVersion == scene.version()
                && textureKey == textureHash && ShadowMap.propKey == propHash)
            cachedStamp = currentStamp;
        long now = System.nanoTime();
        // A published map is only reused when no job is pending; a pending job always gets another
        // slice.
        boolean reuse = pendingDirectional == null && !needsUpdate(
            scene.version(), textureHash, propHash, currentStamp, light.direction(),
            worldCenter, now);
        Telemetry.time(Telemetry.Stage.SUN_VALIDATE, telemetryStart);
        if (reuse) return;
        // The caller's bindings are captured here and restored in the finally block, so the shadow
        // pass leaves no visible change to the surrounding render.
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is selected before reading the texture binding because the passes bind textures
        // on unit 0, so that is the binding the finally block restores.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportBuffer);
        // The matching pop in the finally block undoes the fixed-function state set below.
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // Lazily creates programs and targets on first use; syncScene uploads pending geometry
            // before anything is drawn.
            initialize();
            syncScene(scene);
            if (pendingDirectional == null) {
                pendingDirectional = new DirectionalJob(scene, geometry, center, light.direction(),
                    textures, props, propTextures, textureHash, propHash, currentStamp);
                // The job's world geometry is pinned in the shared buffers until cancelPending
                // clears it, and the per-job range counters restart.
                WorldBuffers.shared.directionalPinned = WorldGeometry.forScene(scene);
                casterRanges = submittedRanges = 0;
            }
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, spareFramebuffer);
            GL11.glViewport(0, 0, ShadowQuality.pixels(SIZE), ShadowQuality.pixels(SIZE));
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GraphicsCapabilities.disableAlpha();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LESS);
            GL11.glDepthMask(true);
            GL11.glDepthRange(0.0, 1.0);
            // Depth-only pass: color writes are off, and a polygon offset of 1, 1 pushes the
            // stored depth back slightly to reduce self-shadowing.
            GL11.glColorMask(false, false, false, false);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPolygonOffset(1f, 1f);
            // produced stays 0 if drawDirectional throws, so the budget is still closed out in the
            // finally block.
            sliceBudget.begin();
            int produced = 0;
            try {
                // The clear runs once per job; later slices draw on top of the partial map.
                if (!pendingDirectional.cleared) {
                    GL11.glClearDepth(1.0);
                    GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                    pendingDirectional.cleared = true;
                }
                // A complete publish gets the largest triangle budget whose index count still fits an int.
                produced = drawDirectional(pendingDirectional,
                    publishComplete ? Long.MAX_VALUE : System.nanoTime() + 2_000_000L,
                    publishComplete ? Integer.MAX_VALUE / 3 : sliceBudget.limit,
                    publishComplete);
                sliceCount++;
            } finally {
                sliceBudget.end(produced);
            }
            if (pendingDirectional.done) {
                // Publish the finished map by swapping it with the displayed one.
                int transferredFramebuffer = baseFramebuffer;
                baseFramebuffer = spareFramebuffer;
                spareFramebuffer = transferredFramebuffer;
                int transferredTexture = depth;
                depth = spareDepthTexture;
                spareDepthTexture = transferredTexture;
                // The job's view was built in the job scene's local coordinates, so it is shifted
                // by the origin difference between that scene and the current one.
                shadowView = new Matrix4f(pendingDirectional.view).translate(
                    scene.ox() - pendingDirectional.scene.ox(),
                    scene.oy() - pendingDirectional.scene.oy(),
                    scene.oz() - pendingDirectional.scene.oz());
                shadowSceneVersion = pendingDirectional.scene.version();
                cachedStamp = pendingDirectional.stamp;
                textureKey = pendingDirectional.textureKey;
                propKey = pendingDirectional.propKey;
                lastDirection = pendingDirectional.direction;
                lastWorldCenter = pendingDirectional.worldCenter;
                // lastUpdateNanos takes the validation time, not the job's start time, for the 125
                // ms gate in needsUpdate.
                lastUpdateNanos = now;
                publishMs = (System.nanoTime() - pendingDirectional.started) / 1e6;
                updates++;
                // Releases the lease and unpins the geometry; the job's results are already copied
                // into the published fields above.
                cancelPending();
            }
            // Time spent in this call after validation, whether or not the job finished.
            lastMs = (System.nanoTime() - now) * 1e-6f;
        } finally {
            // Draw and read framebuffer bindings are restored separately because they may have
            // differed before.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL30.glBindVertexArray(previousVertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL20.glUseProgram(previousProgram);
            GraphicsState.pop();
            GL11.glViewport(viewportBuffer.get(0), viewportBuffer.get(1),
                viewportBuffer.get(2), viewportBuffer.get(3));
            // The texture is restored on unit 0 first, then the caller's active unit is restored.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL13.glActiveTexture(previousActiveTexture);
        }
    }

    /**
     * Creates the shadow resources only when shadows are enabled, but syncs scene geometry in
     * every case.
     */
    static void prepare(WorldMirror.Scene scene) throws Exception {
        if (ShadowQuality.enabled()) initialize();
        syncScene(scene);
    }

    /**
     * Uploads part of the scene's world geometry, then part of the shadow index data, within the
     * given budget. It returns true only when both stages report completion. Telemetry covers the
     * whole call even when it stops early.
     */
    static boolean stage(WorldMirror.Scene scene, UploadBudget budget) {
        long startedAt = Telemetry.start();
        long startedBytes = Telemetry.allocatedBytes();
        try {
            // If the world buffers are not finished, the shadow index stage is not attempted this
            // call.
            if (!WorldBuffers.shared.stage(WorldGeometry.forScene(scene), budget)) return false;
            long indexedAt = Telemetry.start();
            try {
                return shadowBuffers.stage(LampGeometry.forScene(scene), budget);
            } finally {
                Telemetry.time(Telemetry.Stage.SCENE_GEOMETRY_INDICES, indexedAt);
            }
        } finally {
            Telemetry.time(Telemetry.Stage.SCENE_GEOMETRY_TRANSFER, startedAt);
            Telemetry.allocation(Telemetry.Stage.SCENE_GEOMETRY_TRANSFER, startedBytes);
        }
    }

    /**
     * Pins the scene's world and caster geometry in the buffers, or unpins both when scene is
     * null.
     */
    static void pin(WorldMirror.Scene scene) {
        WorldBuffers.shared.pinned = scene == null ? null : WorldGeometry.forScene(scene);
        shadowBuffers.pinned = scene == null ? null : LampGeometry.forScene(scene);
    }

    /**
     * Resume point for drawLocalSlice: the draw and range indexes, the index offset within that
     * range, the next model, and cursors for instance and tree passes. When complete is set, the
     * instance stage draws all groups without a deadline. done becomes true once the tree stage
     * finishes.
     */
    static final class LocalCursor {
        int draw;
        int range;
        int offset;
        int model;
        final TreeRenderer.Cursor trees = new TreeRenderer.Cursor();
        final ModelInstanceDraws.Cursor instances = new ModelInstanceDraws.Cursor();
        boolean done;
        boolean complete;
    }

    /**
     * Overload with no fixture owner.
     */
    static int drawLocalSlice(WorldMirror.Scene scene, LampGeometry geometry,
            LampGeometry.Selection selection, LocalCursor cursor, Matrix4f viewProjection,
            int[] textures, List<WorldProps.Prop> props, int[] propTextures, Vector3f light,
            float radius, long deadline, int budget) {
        return drawLocalSlice(scene, geometry, selection, cursor, viewProjection, textures,
            props, propTextures, light, radius, deadline, budget, null);
    }

    static int drawLocalSlice(WorldMirror.Scene scene, LampGeometry geometry,
            LampGeometry.Selection selection, LocalCursor cursor, Matrix4f viewProjection,
            int[] textures, List<WorldProps.Prop> props, int[] propTextures, Vector3f light,
            float radius, long deadline, int budget, FixtureShadow.Owner fixtureOwner) {
        return drawLocalSlice(scene, geometry, selection, cursor, viewProjection, textures, props,
            propTextures, light, radius, deadline, budget, fixtureOwner, null);
    }

    /**
     * Draws one time-boxed, budgeted slice of a radial lamp shadow and returns the triangles
     * consumed. Stages run in order: indexed caster draws, model instance groups, props and trees,
     * each returning early when the deadline or budget runs out. The cursor records where to
     * resume. Blocks and props that FixtureShadow.casts rejects for fixtureOwner are skipped, as
     * are blocks whose lens equals fixtureLens.
     */
    static int drawLocalSlice(WorldMirror.Scene scene, LampGeometry geometry,
            LampGeometry.Selection selection, LocalCursor cursor, Matrix4f viewProjection,
            int[] textures, List<WorldProps.Prop> props, int[] propTextures, Vector3f light,
            float radius, long deadline, int budget, FixtureShadow.Owner fixtureOwner,
            MaterialEmission.Key fixtureLens) {
        // A null instance list from the selection means all model groups of the scene are used.
        List<ModelInstances.Group> instances = selection.instances();
        List<ModelInstances.Group> groups = instances == null
            ? WorldGeometry.forScene(scene).models().groups() : instances;
        // Program mask: bit 0 scene program, bit 1 ground program, bit 2 model program.
        int variants = selection.models().length == 0 ? 0 : 4;
        // Negative sources are drawn with the scene program (bit 0), non-negative ones with the
        // ground program (bit 1).
        for (LampGeometry.Draw draw : selection.draws()) {
            variants |= draw.source() < 0 ? 1 : 2;
        }
        // Groups can need either program; the scan stops early once both bits are set.
        for (ModelInstances.Group group : groups) {
            if (group.template().mesh().opaque().length != 0) variants |= 1;
            if (!group.surfaces().isEmpty()) variants |= 2;
            if ((variants & 3) == 3) break;
        }
        // Only the programs marked in the mask receive uniforms, so unused programs cost no
        // uniform uploads.
        setupDepthPass(scene, viewProjection, light, radius, true, variants);
        int previousCullFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CCW);
        int consumed = 0;
        try {
            // Deadline and budget are checked before each draw and each batch; returning leaves
            // cursor.draw and cursor.range pointing at the unfinished work.
            while (cursor.draw < selection.draws().size()) {
                if (System.nanoTime() >= deadline || consumed >= budget) return consumed;
                LampGeometry.Draw draw = selection.draws().get(cursor.draw);
                // Sources outside the texture array bind texture 0, which sets the ground
                // program's textured flag to 0.
                bindSource(draw.source(), draw.source() >= 0 && draw.source() < textures.length
                    ? textures[draw.source()] : 0);
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, shadowBuffers.indices.buffer());
                while (cursor.range < draw.first().length) {
                    if (System.nanoTime() >= deadline || consumed >= budget) {
                        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
                        return consumed;
                    }
                    // Each batch holds at most 128 ranges and 65,536 triangles.
                    reserveBuffers(128);
                    int emitted = 0;
                    int localProbe = 0;
                    // Budgets count triangles, while counts and offsets count indices, hence the
                    // factor of 3 below.
                    while (cursor.range < draw.first().length && countsBuffer.position() < 128
                            && emitted < 65_536 && consumed < budget) {
                        // The clock is read on the 1st, 33rd, 65th and every 32nd iteration after,
                        // to avoid a nanoTime call per range.
                        if ((localProbe++ & 31) == 0 && System.nanoTime() >= deadline) break;
                        int range = cursor.range;
                        LampGeometry.Block block = geometry.blocks.get(draw.blocks()[range]);
                        LampGeometry.Packed packed = block.packed();
                        // Ranges that are rejected or outside the frustum are skipped whole, with
                        // the offset reset.
                        if (!FixtureShadow.casts(packed.owner, fixtureOwner)
                                || (fixtureLens != null && fixtureLens.equals(packed.lens))
                                || !depthFrustum.testAab(
                                    packed.x0, packed.y0, packed.z0, packed.x1, packed.y1, packed.z1)) {
                            cursor.range++;
                            cursor.offset = 0;
                            continue;
                        }
                        // A range may be split across batches or slices. Example: with 900 indices
                        // left in the range, 65,400 triangles already in the batch and ample
                        // budget, the limit is min(900, 136 * 3) = 408. So 408 indices (136
                        // triangles) are drawn and cursor.offset becomes 408.
                        int indices = Math.min(draw.count()[range] - cursor.offset,
                            Math.min(65_536 - emitted, budget - consumed) * 3);
                        // The index offset is converted to bytes for 32-bit indices, and the base
                        // vertex shifts every index to the block's first vertex in the shared
                        // buffer.
                        long indexOffset = shadowBuffers.firstIndex(block)
                            + draw.first()[range] + cursor.offset;
                        indexOffsetsBuffer.put(indexOffset * Integer.BYTES);
                        baseVerticesBuffer.put(shadowBuffers.first(block));
                        countsBuffer.put(indices);
                        consumed += indices / 3;
                        emitted += indices / 3;
                        cursor.offset += indices;
                        // Only a fully drawn range advances the cursor; a partial one keeps its
                        // offset for the next batch or slice.
                        if (cursor.offset == draw.count()[range]) {
                            cursor.range++;
                            cursor.offset = 0;
                        }
                    }
                    // The flip prepares all three arrays for the call; reserveBuffers clears them
                    // before the next batch.
                    if (countsBuffer.position() > 0) {
                        countsBuffer.flip(); indexOffsetsBuffer.flip(); baseVerticesBuffer.flip();
                        GL32.glMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES,
                            countsBuffer, GL11.GL_UNSIGNED_INT,
                            indexOffsetsBuffer, baseVerticesBuffer);
                    }
                }
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
                cursor.draw++;
                cursor.range = 0;
            }
            // A complete cursor draws every instance group at once; otherwise the instance pass
            // gets the remaining budget and the deadline, and resumes from cursor.instances.
            consumed += cursor.complete ? ModelInstanceDraws.shadowAll(groups,
                WorldBuffers.shared.models, cursor.instances, sceneProgram.id,
                groundProgram.id, depthFrustum, fixtureOwner, fixtureLens)
                : ModelInstanceDraws.shadow(groups, WorldBuffers.shared.models, cursor.instances,
                    sceneProgram.id, groundProgram.id, depthFrustum, fixtureOwner, fixtureLens,
                    deadline, budget - consumed);
            // Props and trees wait until all instances are drawn.
            if (!cursor.instances.done) return consumed;
            // The model program is set up only when there are props left to draw.
            if (cursor.model < selection.models().length) {
                GL30.glBindVertexArray(modelVao);
                GL20.glUseProgram(modelProgram.id);
                setUniformMatrix(modelProgram.attachment, new Matrix4f());
                GL20.glUniform1i(modelProgram.tex, 0);
            }
            while (cursor.model < selection.models().length) {
                // Each prop is charged a flat 2,048 triangles, so a prop is only started when that
                // much budget is left.
                if (System.nanoTime() >= deadline || consumed > budget - 2_048) return consumed;
                int index = selection.models()[cursor.model++];
                WorldProps.Prop prop = props.get(index);
                if (!FixtureShadow.casts(prop.owner(), fixtureOwner)) continue;
                // Attribute arrays 0 through 7 are disabled on modelVao before each mesh draw.
                for (int attribute = 0; attribute < 8; attribute++)
                    GL20.glDisableVertexAttribArray(attribute);
                // Converts the prop's world matrix into scene-local space, matching the origin
                // offset that the other programs receive as geometryOffset.
                setUniformMatrix(modelProgram.world, new Matrix4f()
                    .translation(-scene.ox(), -scene.oy(), -scene.oz()).mul(prop.world()));
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, propTextures[index]);
                prop.model().mesh.vb.Draw(null);
                consumed += 2_048;
            }
            // Trees run last and receive whatever budget is left, clamped to zero.
            consumed += TreeRenderer.shadow(scene, viewProjection, light, radius, true, true,
                cursor.trees, deadline, Math.max(0, budget - consumed));
            // The slice is finished only when the tree stage finished.
            cursor.done = cursor.trees.done;
            return consumed;
        } finally {
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
            GL11.glFrontFace(previousCullFace);
        }
    }

    /**
     * Draws a complete sun (torch false) or torch depth pass in one call, with no deadline or
     * budget. Caster blocks are grouped into glMultiDrawArrays calls per texture source. Then come
     * model instances, trees, and up to 128 nearby props.
     */
    static void draw(WorldMirror.Scene scene, Matrix4f viewProjection, int[] textures,
            List<WorldProps.Prop> props, int[] propTextures,
            Vector3f light, float radius, boolean torch, boolean animatedOcclusion) {
        setupDepthPass(scene, viewProjection, light, radius, animatedOcclusion);
        int previousCullFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CCW);
        int lastSource = Integer.MIN_VALUE;
        long geometryStarted = Telemetry.start();
        int emittedRanges = 0;
        int submitted = 0;
        // For torches, only blocks that casterGeometry.visible reports inside the frustum and
        // radius are walked, in the order it returns them.
        if (torch) {
            casterGeometry.visible(depthFrustum, light.x + scene.ox(),
                light.y + scene.oy(), light.z + scene.oz(), radius, visibleCasters);
            Torch.casterSelection(visibleCasters.visited, visibleCasters.size, casterGeometry.blocks.size());
        }
        // The scratch arrays are sized for one entry per caster; appendRange merging keeps the
        // real count at or below that.
        int casters = torch ? visibleCasters.size : casterGeometry.blocks.size();
        reserveBuffers(casters);
        for (int casterIndex = 0; casterIndex < casters; casterIndex++) {
            LampGeometry.Block block = casterGeometry.blocks.get(!torch
                ? casterIndex : visibleCasters.blocks[casterIndex]);
            LampGeometry.Packed packed = block.packed();
            if (!depthFrustum.testAab(packed.x0, packed.y0, packed.z0,
                    packed.x1, packed.y1, packed.z1)) continue;
            // Bounds are in world space, so the scene-local light is shifted by the origin before
            // the distance test.
            if (torch && !block.packed().near(
                    light.x + scene.ox(), light.y + scene.oy(),
                    light.z + scene.oz(), radius)) continue;
            int source = block.source() >= 0 && block.source() < textures.length
                ? textures[block.source()] : 0;
            // Ground-sourced blocks whose texture is missing are skipped unless block.kind() % 10
            // is 0.
            if (block.source() >= 0 && source == 0 && block.kind() % 10 != 0) continue;
            // A change of source flushes the ranges collected so far, because the next blocks need
            // a different program, layout or texture.
            if (lastSource != block.source()) {
                flushRanges();
                bindSource(block.source(), source);
                lastSource = block.source();
            }
            emittedRanges++;
            // Ranges are counted in vertices from the block's first vertex; a true result means
            // the range was merged into the previous one.
            if (appendRange(firstsBuffer, countsBuffer, shadowBuffers.first(block),
                    block.packed().vertices.length / block.packed().stride)) submitted++;
        }
        flushRanges();
        // Model instances are culled by radius only for torches; the sun pass passes infinity.
        drawBatchedModels(scene, light, torch ? radius : Float.POSITIVE_INFINITY);
        // Only sun passes update the diagnostics counters.
        if (!torch) {
            casterRanges = emittedRanges;
            submittedRanges = submitted;
        }
        Telemetry.time(torch ? Telemetry.Stage.TORCH_GEOMETRY
            : Telemetry.Stage.SUN_GEOMETRY, geometryStarted);
        long treesStarted = Telemetry.start();
        TreeRenderer.shadow(scene, viewProjection, light, radius, torch, animatedOcclusion,
            new TreeRenderer.Cursor(), Long.MAX_VALUE, Integer.MAX_VALUE);
        Telemetry.time(torch ? Telemetry.Stage.TORCH_TREES
            : Telemetry.Stage.SUN_TREES, treesStarted);
        long propsStarted = Telemetry.start();
        // Props are drawn with the caller's front-face winding, which was restored here.
        GL11.glFrontFace(previousCullFace);
        GL30.glBindVertexArray(modelVao);
        GL20.glUseProgram(modelProgram.id);
        setUniformMatrix(modelProgram.attachment, new Matrix4f());
        GL20.glUniform1i(modelProgram.tex, 0);
        int drawnProps = 0;
        // At most 128 props are drawn, within radius plus 3 of a torch in 3D, or within 48 units
        // of the sun center in the horizontal plane (dz is ignored for the sun).
        for (int i = 0; i < props.size() && drawnProps < 128; i++) {
            WorldProps.Prop prop = props.get(i);
            if (propTextures[i] == 0 || prop.model().mesh.vb == null) continue;
            float dx = prop.world().m30() - scene.ox() - light.x;
            float dy = prop.world().m31() - scene.oy() - light.y;
            float dz = prop.world().m32() - scene.oz() - light.z;
            float range = torch ? radius + 3f : 48f;
            if (dx * dx + dy * dy + (torch ? dz * dz : 0f) > range * range) continue;
            for (int attribute = 0; attribute < 8; attribute++)
                GL20.glDisableVertexAttribArray(attribute);
            setUniformMatrix(modelProgram.world, new Matrix4f()
                .translation(-scene.ox(), -scene.oy(), -scene.oz()).mul(prop.world()));
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, propTextures[i]);
            prop.model().mesh.vb.Draw(null);
            drawnProps++;
        }
        Telemetry.time(torch ? Telemetry.Stage.TORCH_PROPS
            : Telemetry.Stage.SUN_PROPS, propsStarted);
    }

    /**
     * Continues a sun job from its saved position and returns the triangles drawn this slice.
     * Caster blocks are drawn as vertex ranges, then model instances, trees and props. Each stage
     * returns early when time or budget runs out and resumes on the next call. The job is marked
     * done only after the prop stage completes.
     */
    private static int drawDirectional(DirectionalJob job, long deadline, int budget,
            boolean complete) {
        // The radius passed is twice EXTENT, and radial is false, so the directional program
        // variants are used.
        setupDepthPass(job.scene, job.view, job.center, EXTENT * 2f, false);
        int previousCullFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CCW);
        int emitted = 0;
        int lastSource = Integer.MIN_VALUE;
        int probed = 0;
        long geometryStarted = Telemetry.start();
        // One entry per block is enough, because each block appends at most one range per call
        // before the loop either moves on or runs out of budget.
        reserveBuffers(job.geometry.blocks.size());
        try {
        while (job.block < job.geometry.blocks.size() && emitted < budget) {
            // The clock is checked on every 32nd block.
            if (++probed % 32 == 0 && System.nanoTime() >= deadline) {
                break;
            }
            LampGeometry.Block block = job.geometry.blocks.get(job.block);
            LampGeometry.Packed packed = block.packed();
            int source = block.source() >= 0 && block.source() < job.textures.length
                ? job.textures[block.source()] : 0;
            // Culled blocks and ground blocks without a texture (unless kind % 10 is 0) are
            // skipped without using any budget.
            if (!depthFrustum.testAab(packed.x0, packed.y0, packed.z0, packed.x1, packed.y1, packed.z1)
                    || (block.source() >= 0 && source == 0 && block.kind() % 10 != 0)) {
                job.block++; job.offset = 0; continue;
            }
            if (lastSource != block.source()) {
                flushRanges();
                bindSource(block.source(), source);
                lastSource = block.source();
            }
            int vertexCount = packed.vertices.length / packed.stride;
            // Offsets here count vertices of a non-indexed draw. Example: 3,000 vertices with
            // offset 1,200 and 400 triangles of budget left gives part = min(1,800, 1,200) =
            // 1,200. The offset becomes 2,400 and emitted grows by 400.
            int part = Math.min(vertexCount - job.offset, (budget - emitted) * 3);
            // Each appended range counts as one caster range, and a merge also counts as one
            // submitted range, for diagnostics.
            casterRanges++;
            if (appendRange(firstsBuffer, countsBuffer,
                    shadowBuffers.first(block) + job.offset, part)) submittedRanges++;
            job.offset += part; emitted += part / 3;
            // The block advances only when every vertex is drawn; otherwise the next slice resumes
            // at job.offset.
            if (job.offset == vertexCount) { job.block++; job.offset = 0; }
        }
        flushRanges();
        Telemetry.time(Telemetry.Stage.SUN_GEOMETRY, geometryStarted);
        // Later stages wait until every block is drawn.
        if (job.block < job.geometry.blocks.size()) return emitted;
        long modelsStarted = Telemetry.start();
        try {
            // A complete publish draws every instance group; otherwise drawModelShadows uses the
            // job's instance cursor with the deadline and remaining budget.
            emitted += complete
                ? ModelInstanceDraws.shadowAll(
                    WorldGeometry.forScene(job.scene).models().groups(),
                    WorldBuffers.shared.models, job.instances, sceneProgram.id,
                    groundProgram.id, depthFrustum, null, null)
                : drawModelShadows(job.scene, job.instances, null, null,
                    deadline, budget - emitted);
        } finally {
            Telemetry.time(Telemetry.Stage.SUN_MODELS, modelsStarted);
        }
        // Unfinished instances stop here; the trees stage runs in a later slice.
        if (!job.instances.done) return emitted;
        long treesStarted = Telemetry.start();
        // Trees use the job's view and cursor, so a partially drawn tree set resumes where it
        // stopped.
        if (!job.trees.done && emitted < budget) {
            emitted += TreeRenderer.shadow(job.scene, job.view, job.center, EXTENT * 2f, false,
                false, job.trees, deadline, budget - emitted);
        }
        Telemetry.time(Telemetry.Stage.SUN_TREES, treesStarted);
        if (!job.trees.done) return emitted;
        long propsStarted = Telemetry.start();
        GL11.glFrontFace(previousCullFace);
        GL30.glBindVertexArray(modelVao);
        GL20.glUseProgram(modelProgram.id);
        setUniformMatrix(modelProgram.attachment, new Matrix4f());
        GL20.glUniform1i(modelProgram.tex, 0);
        try {
        // job.models caps drawn props at 128 across all slices of the job; job.model advances past
        // skipped props too.
        while (job.model < job.props.size() && job.models < 128) {
            if (System.nanoTime() >= deadline) return emitted;
            int index = job.model++;
            WorldProps.Prop prop = job.props.get(index);
            if (job.propTextures[index] == 0 || prop.model().mesh.vb == null) continue;
            // Prop matrices are in world space, so they are compared with the world-space center;
            // only horizontal distance counts, within 48 units.
            float dx = prop.world().m30() - job.worldCenter.x;
            float dy = prop.world().m31() - job.worldCenter.y;
            if (dx * dx + dy * dy > 48f * 48f) continue;
            for (int attribute = 0; attribute < 8; attribute++)
                GL20.glDisableVertexAttribArray(attribute);
            setUniformMatrix(modelProgram.world, new Matrix4f()
                .translation(-job.scene.ox(), -job.scene.oy(), -job.scene.oz()).mul(prop.world()));
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, job.propTextures[index]);
            prop.model().mesh.vb.Draw(null); job.models++;
        }
        } finally {
            Telemetry.time(Telemetry.Stage.SUN_PROPS, propsStarted);
        }
        // Reached only when every stage has finished, which lets render publish the map.
        job.done = true;
        return emitted;
        } finally {
            // The winding is restored even when a stage returns early or throws.
            GL11.glFrontFace(previousCullFace);
        }
    }

    /**
     * Appends a draw range, or extends the previous one when it ends exactly where the new one
     * starts, and returns true on a merge. Example: previous entry first 100 and count 30, new
     * range first 130 and count 12; the entry becomes first 100 and count 42. The caller must have
     * reserved capacity, because put throws when the buffer is full.
     */
    static boolean appendRange(IntBuffer firsts, IntBuffer counts, int first, int count) {
        int index = firsts.position();
        // Merging only looks at the last entry, so only ranges appended back to back in order can
        // merge.
        if (index > 0 && firsts.get(index - 1) + counts.get(index - 1) == first) {
            counts.put(index - 1, counts.get(index - 1) + count);
            return true;
        }
        firsts.put(first); counts.put(count); return false;
    }

    /**
     * Draws a complete lamp shadow for a selection in one call: indexed caster ranges per draw,
     * batched model instances within radius, trees, then every selected prop. There are no fixture
     * filters, deadline or budget.
     */
    static void drawLocal(WorldMirror.Scene scene, LampGeometry.Selection selection,
        Matrix4f viewProjection, int[] textures, List<WorldProps.Prop> props, int[] propTextures,
        Vector3f light, float radius) {
        setupDepthPass(scene, viewProjection, light, radius, true);
        int previousCullFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CCW);
        for (LampGeometry.Draw draw : selection.draws()) {
            bindSource(draw.source(), draw.source() >= 0 && draw.source() < textures.length
                ? textures[draw.source()] : 0);
            // Each draw gets its own multi-draw call; the scratch arrays are reset and sized for
            // all of its ranges.
            reserveBuffers(draw.first().length);
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, shadowBuffers.indices.buffer());
            for (int i = 0; i < draw.first().length; i++) {
                LampGeometry.Block block = casterGeometry.blocks.get(draw.blocks()[i]);
                LampGeometry.Packed packed = block.packed();
                if (!depthFrustum.testAab(packed.x0, packed.y0, packed.z0,
                        packed.x1, packed.y1, packed.z1)) continue;
                // Byte offset of the range in the shared index buffer, with the block's first
                // vertex as the base vertex, as in drawLocalSlice.
                indexOffsetsBuffer.put((shadowBuffers.firstIndex(block)
                    + draw.first()[i]) * (long)Integer.BYTES);
                baseVerticesBuffer.put(shadowBuffers.first(block));
                countsBuffer.put(draw.count()[i]);
            }
            if (countsBuffer.position() > 0) {
                countsBuffer.flip(); indexOffsetsBuffer.flip(); baseVerticesBuffer.flip();
                GL32.glMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES, countsBuffer,
                    GL11.GL_UNSIGNED_INT, indexOffsetsBuffer, baseVerticesBuffer);
            }
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        // Model instances are culled against the light radius before trees and props are drawn.
        drawBatchedModels(scene, light, radius);
        GL11.glFrontFace(previousCullFace);
        TreeRenderer.shadow(scene, viewProjection, light, radius, true, true,
            new TreeRenderer.Cursor(), Long.MAX_VALUE, Integer.MAX_VALUE);
        // The model program is set up only when the selection has props.
        if (selection.models().length == 0) return;
        GL30.glBindVertexArray(modelVao);
        GL20.glUseProgram(modelProgram.id);
        setUniformMatrix(modelProgram.attachment, new Matrix4f());
        GL20.glUniform1i(modelProgram.tex, 0);
        // Unlike the sun and torch passes, selected props are drawn without checking their texture
        // or vertex buffer.
        for (int index : selection.models()) {
            WorldProps.Prop prop = props.get(index);
            for (int attribute = 0; attribute < 8; attribute++)
                GL20.glDisableVertexAttribArray(attribute);
            setUniformMatrix(modelProgram.world, new Matrix4f()
                .translation(-scene.ox(), -scene.oy(), -scene.oz()).mul(prop.world()));
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, propTextures[index]);
            prop.model().mesh.vb.Draw(null);
        }
    }

    /**
     * The default mask 7 sets up all three programs.
     */
    private static void setupDepthPass(WorldMirror.Scene scene,
            Matrix4f viewProjection, Vector3f light, float radius, boolean radial) {
        setupDepthPass(scene, viewProjection, light, radius, radial, 7);
    }

    /**
     * Binds the frustum used for culling and loads the pass uniforms into the programs marked in
     * the variants mask. Afterwards sceneProgram, groundProgram and modelProgram point at the
     * radial or directional set, so later binds use that variant.
     */
    private static void setupDepthPass(WorldMirror.Scene scene,
            Matrix4f viewProjection, Vector3f light, float radius, boolean radial, int variants) {
        // Culling tests boxes in world space: viewProjection times a translation by the negative
        // origin maps a world point w to viewProjection applied to (w minus origin).
        depthFrustum.set(new Matrix4f(viewProjection)
            .translate(-scene.ox(), -scene.oy(), -scene.oz()));
        DepthProgram[] programs = radial ? radialPrograms : directionalPrograms;
        sceneProgram = programs[0];
        groundProgram = programs[1];
        modelProgram = programs[2];
        // Only the programs whose bit is set in the mask receive the pass uniforms.
        for (int slot = 0; slot < programs.length; slot++) {
            if ((variants & 1 << slot) == 0) continue;
            DepthProgram program = programs[slot];
            GL20.glUseProgram(program.id);
            setUniformMatrix(program.viewProjection, viewProjection);
            GL20.glUniform1i(program.radialDepth, radial ? 1 : 0);
            GL20.glUniform3f(program.lightOrigin, light.x, light.y, light.z);
            GL20.glUniform1f(program.lightRange, radius);
            // The model program gets its origin shift through the world matrix instead, so
            // geometryOffset is left unset for it.
            if (program != modelProgram) GL20.glUniform3f(program.geometryOffset,
                -scene.ox(), -scene.oy(), -scene.oz());
        }
    }

    /**
     * Switches between the scene layout and program for negative sources and the ground layout and
     * program for textured sources. The scene layout is bound into vao again only when the opaque
     * buffer's generation changed; otherwise the existing vao is just bound.
     */
    private static void bindSource(int source, int texture) {
        if (source < 0) {
            long opaqueGeneration = shadowBuffers.opaque.generation();
            if (sceneLayoutGeneration != opaqueGeneration) {
                Renderer.bindSceneLayout(vao, shadowBuffers.opaque);
                sceneLayoutGeneration = opaqueGeneration;
            } else {
                GL30.glBindVertexArray(vao);
            }
            GL20.glUseProgram(sceneProgram.id);
        } else {
            bindGroundLayout();
            GL20.glUseProgram(groundProgram.id);
            GL20.glUniform1i(groundProgram.tex, 0);
            // Texture 0 is still bound, but the textured flag of 0 tells the shader not to use it.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL20.glUniform1i(groundProgram.textured, texture == 0 ? 0 : 1);
        }
    }

    /**
     * Resets all four scratch arrays. When capacity is too small, they are reallocated to the
     * larger of the request and double the old size, so repeated growth stays amortized. Example:
     * capacity 128 and a request for 200 gives 256. Old contents are discarded in both cases.
     */
    private static void reserveBuffers(int capacity) {
        if (firstsBuffer.capacity() < capacity) {
            int grown = Math.max(capacity, firstsBuffer.capacity() * 2);
            firstsBuffer = BufferUtils.createIntBuffer(grown);
            countsBuffer = BufferUtils.createIntBuffer(grown);
            indexOffsetsBuffer = BufferUtils.createPointerBuffer(grown);
            baseVerticesBuffer = BufferUtils.createIntBuffer(grown);
        }
        firstsBuffer.clear(); countsBuffer.clear();
        indexOffsetsBuffer.clear(); baseVerticesBuffer.clear();
    }

    /**
     * Sends the collected vertex ranges as one glMultiDrawArrays with whatever vao and program are
     * bound, then empties the arrays; it does nothing when no range is collected.
     */
    private static void flushRanges() {
        if (firstsBuffer.position() == 0) return;
        firstsBuffer.flip(); countsBuffer.flip();
        GL14.glMultiDrawArrays(GL11.GL_TRIANGLES, firstsBuffer, countsBuffer);
        firstsBuffer.clear(); countsBuffer.clear();
    }

    /**
     * Loads the sun shadow uniforms into a lighting program and binds the published depth texture
     * on unit 1, leaving unit 0 active. Locations are looked up by name on every call.
     */
    static void upload(int program) {
        GL20.glUseProgram(program);
        // The shadow is enabled only when a published view exists and the context is active; the
        // matrix is uploaded only when a view exists.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "shadowEnabled"),
            shadowView != null && MoonShadowContext.active() ? 1 : 0);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "directionalShadowWeight"),
            MoonShadowContext.weight());
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "skyShadow"), 1);
        if (shadowView != null) uniform(program, "shadowProjection", shadowView);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Public name for syncing the scene's geometry to the GPU.
     */
    static void commit(WorldMirror.Scene scene) {
        syncScene(scene);
    }

    /**
     * Pushes world and caster geometry for the scene version once; calls for the same version
     * return at once. casterGeometry is refreshed here, so the other passes use the last synced
     * scene.
     */
    private static void syncScene(WorldMirror.Scene scene) {
        if (lastCommitVersion == scene.version()) return;
        long startedAt = Telemetry.start();
        long startedCpu = Telemetry.cpuNanos();
        long startedBytes = Telemetry.allocatedBytes();
        WorldBuffers.shared.sync(WorldGeometry.forScene(scene));
        casterGeometry = LampGeometry.forScene(scene);
        shadowBuffers.sync(casterGeometry);
        lastCommitVersion = scene.version();
        Telemetry.part(Telemetry.Stage.SHADOW_UPLOAD, startedAt, startedCpu, -1);
        Telemetry.allocation(Telemetry.Stage.SHADOW_UPLOAD, startedBytes);
    }

    /**
     * Binds groundVao and sets up its ground layout again only when the ground buffer's generation
     * changed since the last setup.
     */
    private static void bindGroundLayout() {
        GL30.glBindVertexArray(groundVao);
        long groundGeneration = shadowBuffers.ground.generation();
        if (groundLayoutGeneration == groundGeneration) return;
        VertexLayouts.ground(groundVao, shadowBuffers.ground.buffer(), shadowBuffers.ground.storageStride());
        groundLayoutGeneration = groundGeneration;
    }

    /**
     * When shadows are enabled, creates the programs and runs the preparation draws for all six
     * depth programs, named by kind and slot, inside a ShadowState scope that is closed
     * afterwards.
     */
    static void prepareCommon() throws Exception {
        if (ShadowQuality.enabled()) {
            try (ShadowState state = new ShadowState()) {
                initialize();
                InitialCubeModels.prepare();
                List<CommonDrawPreparation.Draw> draws = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    draws.add(new CommonDrawPreparation.Draw("shadow_radial_" + i, radialPrograms[i].id));
                    draws.add(new CommonDrawPreparation.Draw("shadow_directional_" + i, directionalPrograms[i].id));
                }
                CommonDrawPreparation.prepare(true, draws.toArray(CommonDrawPreparation.Draw[]::new));
            }
        }
    }

    /**
     * Creates programs, vertex arrays and both depth targets once; a nonzero baseFramebuffer makes
     * later calls return at once. If the framebuffer is incomplete, the texture and framebuffer
     * are deleted and zeroed before throwing, so the next call retries them. Programs and vertex
     * arrays are kept and not recreated.
     */
    private static void initialize() throws Exception {
        if (baseFramebuffer != 0) return;
        String[] vertexShaders = {"shadow_scene.vert", "shadow_ground.vert", "static.vert"};
        String[] fragmentShaders = {"shadow_scene.frag", "shadow_ground.frag", "shadow_model.frag"};
        for (int i = 0; i < 3; i++) {
            // The same shader pairs build both sets; the directional set is compiled with the
            // directional flag.
            if (radialPrograms[i] == null) radialPrograms[i] = new DepthProgram(program(vertexShaders[i], fragmentShaders[i]));
            if (directionalPrograms[i] == null) directionalPrograms[i] = new DepthProgram(program(vertexShaders[i], fragmentShaders[i], true));
        }
        if (vao == 0) vao = GL30.glGenVertexArrays();
        if (groundVao == 0) groundVao = GL30.glGenVertexArrays();
        if (modelVao == 0) modelVao = GL30.glGenVertexArrays();
        // Depth storage at the quality-scaled size, with nearest filtering so samples read exact
        // stored depths.
        depth = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
        ShadowState.depthStorage(GL11.GL_TEXTURE_2D, ShadowQuality.pixels(SIZE), ShadowQuality.pixels(SIZE), 1);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Clamp to border with a border of 1 makes lookups outside the map read the far depth.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});
        baseFramebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, baseFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
        // Depth-only target: no color draw or read buffer, which completeness requires when there
        // is no color attachment.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glDeleteFramebuffers(baseFramebuffer);
            GL11.glDeleteTextures(depth);
            baseFramebuffer = depth = 0;
            throw new IllegalStateException("Incomplete pz3d shadow framebuffer");
        }
        // The wrap and border settings below apply to whichever texture is bound after
        // ShadowState.depthTexture returns.
        spareDepthTexture = ShadowState.depthTexture(ShadowQuality.pixels(SIZE), ShadowQuality.pixels(SIZE));
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});
        spareFramebuffer = ShadowState.framebuffer(spareDepthTexture);
    }

    /**
     * Draws the scene's model instance shadows with the current programs and frustum, resuming
     * from cursor within the deadline and budget.
     */
    private static int drawModelShadows(WorldMirror.Scene scene, ModelInstanceDraws.Cursor cursor,
            FixtureShadow.Owner fixtureOwner, MaterialEmission.Key fixtureLens, long deadline, int budget) {
        return ModelInstanceDraws.shadow(WorldGeometry.forScene(scene).models(), WorldBuffers.shared.models,
            cursor, sceneProgram.id, groundProgram.id, depthFrustum, fixtureOwner, fixtureLens, deadline, budget);
    }

    /**
     * Reused list of groups that pass culling; it is cleared after every use.
     */
    private static final List<ModelInstances.Group> visibleGroups = new ArrayList<>();
    /**
     * Draws model instance shadows for a light. When batched models are off, every instance is
     * drawn in one unbounded call. Otherwise only groups that the shadow index reports visible in
     * the frustum and within radius of the world-space light are drawn.
     */
    private static void drawBatchedModels(WorldMirror.Scene scene, Vector3f light, float radius) {
        if (!ScenarioRendering.batchedModels()) {
            drawModelShadows(scene, new ModelInstanceDraws.Cursor(), null, null,
                Long.MAX_VALUE, Integer.MAX_VALUE);
            return;
        }
        WorldGeometry.forScene(scene).models().shadows().visible(depthFrustum,
            light.x + scene.ox(), light.y + scene.oy(), light.z + scene.oz(), radius,
            visibleGroups);
        try {
            ModelInstanceDraws.shadowAll(visibleGroups, WorldBuffers.shared.models,
                new ModelInstanceDraws.Cursor(), sceneProgram.id, groundProgram.id,
                depthFrustum, null, null);
        } finally {
            visibleGroups.clear();
        }
    }

    /**
     * GPU memory of the two depth targets at 4 bytes per texel; at 2,048 texels per side each is 4
     * x 2,048 x 2,048 = 16,777,216 bytes.
     */
    static long depthBytes() {
        return (depth == 0 ? 0 : 4L * ShadowQuality.pixels(SIZE) * ShadowQuality.pixels(SIZE))
            + (spareDepthTexture == 0 ? 0 : 4L * ShadowQuality.pixels(SIZE) * ShadowQuality.pixels(SIZE));
    }

    /**
     * Releases every GL object and cached key, so the next initialize builds everything afresh and
     * the next render sees no published map.
     */
    static void retire() {
        MoonShadowContext.reset();
        InitialCubeModels.retire();
        cancelPending();
        shadowView = null;
        currentStamp = null;
        cachedStamp = null;
        shadowSceneVersion = Long.MIN_VALUE;
        sceneVersion = Long.MIN_VALUE;
        lastWorldCenter = null;
        lastDirection = null;
        if (depth != 0) GL11.glDeleteTextures(depth);
        if (spareDepthTexture != 0) GL11.glDeleteTextures(spareDepthTexture);
        if (baseFramebuffer != 0) GL30.glDeleteFramebuffers(baseFramebuffer);
        if (spareFramebuffer != 0) GL30.glDeleteFramebuffers(spareFramebuffer);
        for (int i = 0; i < 3; i++) {
            if (radialPrograms[i] != null) GL20.glDeleteProgram(radialPrograms[i].id());
            if (directionalPrograms[i] != null) GL20.glDeleteProgram(directionalPrograms[i].id());
            radialPrograms[i] = directionalPrograms[i] = null;
        }
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (groundVao != 0) GL30.glDeleteVertexArrays(groundVao);
        if (modelVao != 0) GL30.glDeleteVertexArrays(modelVao);
        depth = baseFramebuffer = spareDepthTexture = spareFramebuffer = vao = groundVao = modelVao = 0;
        sceneProgram = groundProgram = modelProgram = null;
        // Resetting the generations to -1 makes the next bind set up layouts on the newly created
        // vertex arrays.
        groundLayoutGeneration = sceneLayoutGeneration = -1L;
        sliceBudget.close();
    }

    /**
     * JOML writes the matrix in column-major order into the shared 16-float buffer, so no
     * transpose is requested.
     */
    private static void setUniformMatrix(int location, Matrix4f matrix) {
        matrixBuffer.clear(); matrix.get(matrixBuffer);
        GL20.glUniformMatrix4fv(location, false, matrixBuffer);
    }

    /**
     * Looks up the location by name on each call, then uploads through the shared matrix buffer.
     */
    static void uniform(int program, String name, Matrix4f matrix) {
        setUniformMatrix(GL20.glGetUniformLocation(program, name), matrix);
    }

    static int program(String vertex, String fragment) throws Exception {
        return program(vertex, fragment, false);
    }

    /**
     * The directional flag selects the DIRECTIONAL_SHADOW variant passed to ShaderPrograms;
     * otherwise no such variant is requested.
     */
    static int program(String vertex, String fragment, boolean directional) throws Exception {
        return ShaderPrograms.program(vertex, fragment, directional ? "DIRECTIONAL_SHADOW" : "");
    }

    private ShadowMap() {}
}
