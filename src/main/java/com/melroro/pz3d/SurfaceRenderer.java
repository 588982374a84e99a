/*
 * Draws the world's surfaces with OpenGL for one view at a time: scene walls, ground batches,
 * ground and opaque model instances, decals, region roofs, cables and shadow casters. `programs`
 * and `nativeProgram` install the shader handles and cache their uniform slots. `begin` must then
 * run for each view: it stores the view-projection matrix, eye and mesh origin, builds the two
 * culling frustums and prepares the model draws. The pass methods that follow all read that stored
 * view state. They leave the mesh-origin uniform and the blend, depth-mask and front-face state in
 * a known condition for the next pass. Per-view triangle counters are cleared by `begin`; the
 * ground and tile draw counters keep accumulating and are reported by `diagnostics`.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.Map;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Holds no GL objects of its own; every handle it uses comes from `programs`, `nativeProgram`,
 * `prepassedProgram` or the `WorldBuffers` passed to the constructor.
 */
final class SurfaceRenderer {
    /**
     * One ground draw unit. `kind` chooses the pass: 4 and 8 draw only in translucent passes, 1 is
     * blended, 3 can use a depth map and 7 is counted as foliage. `layer` feeds the polygon-offset
     * units, and a `texture` of 0 draws untextured.
     */
    static final class Batch {
        int layer;
        int kind;
        int texture;
        boolean selected;
        /**
         * Compared with `equals` against the previous batch's tint when retained ground state is
         * on, so equal tints skip the uniform upload.
         */
        Ground.Tint tint = Ground.Tint.WHITE;
        /**
         * Drawn through `resolveDraw`, so a per-camera substitute from `cameraDrawMap` is used in
         * its place when one is mapped.
         */
        WorldBuffers.Draw draw;
        final MaterialEmission.Binding emission = new MaterialEmission.Binding();
        /**
         * When `enabled` is false and a native program exists, colour passes draw this batch with
         * the native program instead of the shared ground program.
         */
        final MaterialSurface.Binding surface = new MaterialSurface.Binding();
    }

    private final WorldBuffers worldBuffers;
    private final ModelInstanceDraws modelDraws = new ModelInstanceDraws();
    /**
     * Always built from the matrix translated by minus the mesh origin; used for models, which
     * always get the full origin uniform.
     */
    private final FrustumIntersection localFrustum = new FrustumIntersection();
    /**
     * Translated like `localFrustum` only when the view is origin-relative, otherwise the raw
     * view-projection.
     */
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Matrix4f viewProjection = new Matrix4f();
    /**
     * Scratch target for the translated matrices in `begin`, so `viewProjection` itself keeps the
     * untranslated matrix that gets uploaded.
     */
    private final Matrix4f scratchMatrix = new Matrix4f();
    /**
     * Holds one 4×4 matrix. It is shared by `uploadViewProjection` and `shadow`, and each caller
     * clears it before refilling it.
     */
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private int scene; private int ground; private int nativeProgram;
    private int sceneDepthProgram; private int groundDepthProgram; private int vao; private int groundVao;
    private DrawUniforms sceneUniforms; private DrawUniforms groundUniforms;
    private DrawUniforms nativeUniforms; private DrawUniforms sceneDepthUniforms;
    private DrawUniforms groundDepthUniforms;
    /**
     * Zero means no prepass program, which also keeps `prepassedColorActive` false.
     */
    private int prepassProgram;
    private int modelEarlyColorDraws;
    private int modelEarlyColorTriangles;
    private DrawUniforms prepassUniforms;
    /**
     * `begin` resets this to false, so it has to be re-enabled after each `begin` for early model
     * colour to happen.
     */
    private boolean prepassedColorActive;

    /**
     * Uniform slots are only prepared for a non-zero program; passing 0 leaves the older
     * `prepassUniforms` in place, and they go unused because `prepassedColor` then stays off.
     */
    void prepassedProgram(int program) {
        prepassProgram = program;
        if (program != 0) prepassUniforms = DrawUniforms.prepare(
                prepassUniforms, program);
    }

    void prepassedColor(boolean enabled) {
        // With no prepass program set, enabling has no effect.
        prepassedColorActive = enabled && prepassProgram != 0;
    }

    private float eyeX; private float eyeY; private float eyeZ;
    private float meshOriginX; private float meshOriginY; private float meshOriginZ;
    /**
     * When true, mesh-origin uniforms receive the origin and draws are tested in origin-shifted
     * coordinates; when false, they receive zero.
     */
    private boolean originRelative;
    /**
     * The empty default makes `resolveDraw` return every draw unchanged.
     */
    private Map<WorldBuffers.Draw, WorldBuffers.Draw> cameraDrawMap = Map.of();
    /**
     * When false, the depth pass of `opaque` draws the original walls draw instead of its mapped
     * substitute.
     */
    private boolean cameraDrawsMapped = true;
    int visibleTriangles;
    int foliageVisible;
    int nativeSurfaceTriangles;
    int sharedSurfaceTriangles;
    /**
     * The counters from here through `tileDrawVertices` are never cleared by `resetCounters`, so
     * they total every view since construction.
     */
    private long groundStateCalls;
    private long groundStateSkips;
    private long groundDrawCalls;
    private long groundDrawRanges;
    private long groundDrawVertices;
    private long tileDrawCalls;
    private long tileDrawRanges;
    private long tileDrawVertices;
    private CameraVisibility cameraVisibility;

    void cameraDraws(Map<WorldBuffers.Draw, WorldBuffers.Draw> map) {
        cameraDraws(map, true);
    }

    /**
     * The single-argument overload passes `mapped` as true.
     */
    void cameraDraws(Map<WorldBuffers.Draw, WorldBuffers.Draw> map, boolean mapped) {
        cameraDrawMap = map;
        cameraDrawsMapped = mapped;
    }

    private WorldBuffers.Draw resolveDraw(WorldBuffers.Draw draw) {
        // Unmapped draws map to themselves, so callers can use the result without a null check.
        return cameraDrawMap.getOrDefault(draw, draw);
    }

    /**
     * Configures the ground and native programs, skipping either when its handle is 0.
     * `STREAM_FADE` is 0 for depth and 1 for colour. Frame 2 draws only kind-1 batches, and in
     * depth passes they always use the mesh origin.
     */
    void decals(Batch[] batches, boolean depth) {
        for (int program : new int[] { ground, nativeProgram }) {
            if (program == 0) continue;
            DrawUniforms uniforms = program == ground
                    ? groundUniforms : nativeUniforms;
            GL20.glUseProgram(program);
            GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.STREAM_FADE),
                    depth ? 0 : 1);
            GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                    depth || originRelative ? meshOriginX : 0f,
                    depth || originRelative ? meshOriginY : 0f,
                    depth || originRelative ? meshOriginZ : 0f);
        }
        // Rebinds the ground program so its origin uniform is set even if the loop left the native
        // program current.
        GL20.glUseProgram(ground);
        GL20.glUniform3f(groundUniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                depth || originRelative ? meshOriginX : 0f,
                depth || originRelative ? meshOriginY : 0f,
                depth || originRelative ? meshOriginZ : 0f);
        // Depth passes force origin-relative coordinates here, so culling uses `localFrustum` and
        // the eye is shifted by the origin.
        drawBatches(batches, false, false, depth || originRelative, 2);
        if (depth) return;
        // `drawBatches` may end with the native program bound, so the ground program is rebound
        // before the model origin is set.
        GL20.glUseProgram(ground);
        GL20.glUniform3f(groundUniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                meshOriginX, meshOriginY, meshOriginZ);
        long modelStart = Telemetry.start();
        int modelQuery = Telemetry.Gpu.scope(Telemetry.Stage.SURFACE_MODELS);
        // Ground models in frame 2 always use the full origin and `localFrustum`. Their triangles
        // add to the per-view count.
        try { visibleTriangles += modelDraws.ground(worldBuffers.models, ground,
                localFrustum, false, false, 2); }
        finally {
            Telemetry.Gpu.scopeEnd(modelQuery);
            Telemetry.time(Telemetry.Stage.SURFACE_MODELS, modelStart);
        }
        // Puts the origin back to the view's convention so later ground draws with this program
        // see the expected offset.
        GL20.glUniform3f(groundUniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                originRelative ? meshOriginX : 0f, originRelative ? meshOriginY : 0f,
                originRelative ? meshOriginZ : 0f);
    }
    SurfaceRenderer(WorldBuffers buffers) { worldBuffers = buffers; }

    /**
     * Reports model-draw statistics plus the per-view and cumulative counters as one
     * space-separated line.
     */
    String diagnostics() { return modelDraws.diagnostics()
            + " modelEarlyColorDraws=" + modelEarlyColorDraws
            + " modelEarlyColorTriangles=" + modelEarlyColorTriangles
            + " nativeSurfaceTriangles=" + nativeSurfaceTriangles
            + " sharedSurfaceTriangles=" + sharedSurfaceTriangles
            + " groundStateCalls=" + groundStateCalls
            + " groundStateSkips=" + groundStateSkips
            + " groundDrawCalls=" + groundDrawCalls
            + " groundDrawRanges=" + groundDrawRanges
            + " groundDrawVertices=" + groundDrawVertices
            + " tileDrawCalls=" + tileDrawCalls
            + " tileDrawRanges=" + tileDrawRanges
            + " tileDrawVertices=" + tileDrawVertices
            + " scenarioGroundState=" + ScenarioRendering.retainedGroundState()
            + " gpuScopeDrops=" + Telemetry.Gpu.scopeDrops(); }

    /**
     * `begin` reads this object's depth-selection revision and frustum match, so it should be set
     * before `begin` for the view it describes.
     */
    void modelVisibility(CameraVisibility visibility, boolean depthSelection) {
        cameraVisibility = visibility;
        modelDraws.visibility(visibility, depthSelection);
    }

    /**
     * Clears the native program, so `nativeProgram` must be called after this for native ground
     * draws to happen. Uniform caches are prepared again against the new handles.
     */
    void programs(int scene, int ground, int sceneDepth, int groundDepth, int vao, int groundVao) {
        nativeProgram = 0;
        this.scene = scene; this.ground = ground; this.sceneDepthProgram = sceneDepth;
        this.groundDepthProgram = groundDepth; this.vao = vao; this.groundVao = groundVao;
        sceneUniforms = DrawUniforms.prepare(sceneUniforms, scene);
        groundUniforms = DrawUniforms.prepare(groundUniforms, ground);
        sceneDepthUniforms = DrawUniforms.prepare(sceneDepthUniforms, sceneDepth);
        groundDepthUniforms = DrawUniforms.prepare(groundDepthUniforms, groundDepth);
    }
    /**
     * Unlike `prepassedProgram`, uniforms are prepared even when the handle is 0. A handle of 0
     * disables native drawing at every use site.
     */
    void nativeProgram(int program) {
        nativeProgram = program;
        nativeUniforms = DrawUniforms.prepare(nativeUniforms, program);
    }
    // Culling frustums are translated by the mesh origin so intersection matches the rendered coordinates.
    void begin(Matrix4f matrix, float eyeX, float eyeY, float eyeZ, float meshOriginX,
               float meshOriginY, float meshOriginZ, boolean originRelative) {
        // Must run before any pass of a view. It clears the prepass flag, copies the matrix and
        // the view values, and resets the per-view counters at the end.
        prepassedColorActive = false;
        viewProjection.set(matrix); this.eyeX = eyeX; this.eyeY = eyeY; this.eyeZ = eyeZ;
        this.meshOriginX = meshOriginX; this.meshOriginY = meshOriginY; this.meshOriginZ = meshOriginZ;
        this.originRelative = originRelative;
        // Example: with origin (100,0,50), a buffer vertex at (101,0,51) is tested as if it were
        // at (1,0,1) in the matrix's space. That matches the eye being shifted by +origin at draw
        // time.
        if (originRelative) frustum.set(scratchMatrix.set(matrix).translate(-meshOriginX, -meshOriginY, -meshOriginZ));
        else frustum.set(matrix);
        localFrustum.set(scratchMatrix.set(matrix).translate(
                -meshOriginX, -meshOriginY, -meshOriginZ));
        // Long.MIN_VALUE stands in for the revision when no camera visibility is set.
        modelDraws.prepare(worldBuffers.modelGeometry,
                cameraVisibility == null ? Long.MIN_VALUE
                        : cameraVisibility.depthSelectionRevision());
        // The frustum is reused for proofs only when coarse cells or contained depth is enabled,
        // visibility exists and its model frustum matches this matrix and origin. Cell proofs
        // additionally require coarse cells.
        boolean queriedFrustum = (ScenarioRendering.coarseModelCells()
                || ScenarioRendering.containedModelDepth()) && cameraVisibility != null
                && cameraVisibility.modelFrustumMatches(matrix, meshOriginX,
                        meshOriginY, meshOriginZ);
        modelDraws.cellProof(ScenarioRendering.coarseModelCells() && queriedFrustum);
        modelDraws.containedDepthProof(queriedFrustum);
        worldBuffers.beginView();
        resetCounters();
    }

    /**
     * Clears only the per-view counters that callers read directly.
     */
    void resetCounters() {
        modelEarlyColorTriangles = 0;
        modelEarlyColorDraws = 0;
        sharedSurfaceTriangles = 0;
        nativeSurfaceTriangles = 0;
        foliageVisible = 0;
        visibleTriangles = 0; }

    /**
     * Clearing resets the position so JOML writes the 16 column-major floats from index 0. The
     * matching program must already be bound because glUniform targets the current program.
     */
    private void uploadViewProjection(DrawUniforms uniforms) {
        matrixBuffer.clear();
        viewProjection.get(matrixBuffer);
        GL20.glUniformMatrix4fv(uniforms.at(
                DrawUniforms.Slot.VIEW_PROJECTION), false, matrixBuffer);
    }

    /**
     * Draws walls from the opaque scene buffer, then opaque models, using the depth program when
     * `depth` is true. Only colour passes add to `visibleTriangles`.
     */
    void opaque(boolean depth) {
        int program = depth ? sceneDepthProgram : scene;
        DrawUniforms uniforms = depth ? sceneDepthUniforms : sceneUniforms;
        GL20.glUseProgram(program);
        uploadViewProjection(uniforms);
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.EYE),
                eyeX, eyeY, eyeZ);
        int modelVisible = 0;
        // A zero buffer handle means no opaque scene geometry, so the walls are skipped but models
        // still draw.
        if (worldBuffers.opaque.buffer() != 0) {
            VertexLayouts.scene(vao, worldBuffers.opaque.buffer(), worldBuffers.opaque.storageStride());
            WorldBuffers.Draw wallDraw = depth && !cameraDrawsMapped
                    ? worldBuffers.walls : resolveDraw(worldBuffers.walls);
            // Walls use `frustum` and an eye moved into geometry coordinates when origin-relative.
            // Example: eye (5,2,5) with origin (100,0,50) sorts from (105,2,55).
            modelVisible += wallDraw
                    .renderOrdered(frustum, eyeX + (originRelative ? meshOriginX : 0f),
                            eyeY + (originRelative ? meshOriginY : 0f),
                            eyeZ + (originRelative ? meshOriginZ : 0f), false);
        }
        // Models take the full origin; the value is restored right after so later scene draws keep
        // the view's convention.
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                meshOriginX, meshOriginY, meshOriginZ);
        Telemetry.Stage modelStage = depth ? Telemetry.Stage.DEPTH_MODELS
                : Telemetry.Stage.OPAQUE_MODELS;
        long modelStart = Telemetry.start();
        int modelQuery = Telemetry.Gpu.scope(modelStage);
        try {
            modelVisible += modelDraws.opaque(worldBuffers.models, program, localFrustum, depth);
        } finally {
            Telemetry.Gpu.scopeEnd(modelQuery);
            Telemetry.time(modelStage, modelStart);
        }
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                originRelative ? meshOriginX : 0f,
                originRelative ? meshOriginY : 0f,
                originRelative ? meshOriginZ : 0f);
        if (!depth) visibleTriangles += modelVisible;
    }

    /**
     * Frame 1 marks the opaque colour pass; translucent and depth passes use frame 0.
     */
    void ground(Batch[] batches, boolean translucent, boolean depth) {
        drawBatches(batches, translucent, depth, originRelative);
        drawModels(translucent, depth, !translucent && !depth ? 1 : 0);
    }

    void earlyModelDepth() { drawModels(false, true, 3); }

    /**
     * The early occluder depth is drawn only in opaque passes, when both scenario flags are on and
     * the visibility query is ready. `visibility.query` runs in every case.
     */
    void queryAfterOpaque(CameraVisibility visibility, boolean translucent)
            throws Exception {
        if (!translucent && ScenarioRendering.queryModelDepth()
                && ScenarioRendering.cameraModelOccluders()
                && visibility.queryReady()) {
            // Depth-only pass: colour writes are masked while model occluders are drawn.
            GL11.glColorMask(false, false, false, false);
            // The finally block restores colour writes even if the model draw throws.
            try { earlyModelDepth(); }
            finally { GL11.glColorMask(true, true, true, true); }
        }
        visibility.query(translucent);
    }

    /**
     * Depth-only catch-up: batches in frame 0 (kind 1 still excluded) and models in frame 4.
     */
    void remainingDepth(Batch[] batches) {
        drawBatches(batches, false, true, originRelative);
        drawModels(false, true, 4);
    }

    private void drawModels(boolean translucent, boolean depth, int frame) {
        // No model geometry groups means nothing to draw, and no program or uniform state is
        // touched.
        if (worldBuffers.modelGeometry.groups().isEmpty()) return;
        // Late model queries are resolved just before the opaque colour model draw, which is the
        // only pass that consumes them here.
        if (!translucent && !depth && frame == 1 && ScenarioRendering.lateModelQueries()
                && cameraVisibility != null) cameraVisibility.resolveCurrent();
        // Early colour applies only to the opaque colour frame, after `prepassedColor` enabled it,
        // and when the model draws report it safe. It uses the prepass program with depth writes
        // off.
        boolean early = !translucent && !depth && frame == 1 && prepassedColorActive
                && modelDraws.prepassedColorSafe();
        int program = early ? prepassProgram : depth ? groundDepthProgram : ground;
        DrawUniforms uniforms = early ? prepassUniforms
                : depth ? groundDepthUniforms : groundUniforms;
        GL20.glUseProgram(program);
        uploadViewProjection(uniforms);
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.EYE),
                eyeX, eyeY, eyeZ);
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                meshOriginX, meshOriginY, meshOriginZ);
        Telemetry.Stage modelStage = depth ? Telemetry.Stage.DEPTH_MODELS
                : Telemetry.Stage.SURFACE_MODELS;
        long modelStart = Telemetry.start();
        int modelQuery = Telemetry.Gpu.scope(modelStage);
        // The current depth-write mask is read only for early draws, so the finally block can
        // restore exactly that mask.
        boolean depthMask = early && GL11.glGetBoolean(
                GL11.GL_DEPTH_WRITEMASK);
        if (early) GL11.glDepthMask(false);
        try {
            int visible = modelDraws.ground(worldBuffers.models, program,
                    localFrustum, translucent, depth, frame);
            if (!depth) visibleTriangles += visible;
            if (early) {
                modelEarlyColorDraws++;
                modelEarlyColorTriangles += visible;
            }
        } finally {
            if (early) GL11.glDepthMask(depthMask);
            Telemetry.Gpu.scopeEnd(modelQuery);
            Telemetry.time(modelStage, modelStart);
        }
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                originRelative ? meshOriginX : 0f,
                originRelative ? meshOriginY : 0f,
                originRelative ? meshOriginZ : 0f);
    }

    /**
     * Frame 1 for opaque colour, 0 for translucent or depth, matching the filter rules in the
     * overload below.
     */
    private void drawBatches(Batch[] batches, boolean translucent, boolean depth, boolean originRelative) {
        drawBatches(batches, translucent, depth, originRelative,
                !translucent && !depth ? 1 : 0);
    }

    private void drawBatches(Batch[] batches, boolean translucent, boolean depth, boolean originRelative,
                             int frame) {
        // Starts on the ground or ground-depth program; the per-batch selection below may switch
        // to the native program.
        int boundProgram = depth ? groundDepthProgram : ground;
        DrawUniforms uniforms = depth ? groundDepthUniforms : groundUniforms;
        // Returns before any GL state changes when the ground buffer does not exist.
        if (worldBuffers.ground.buffer() == 0) return;
        if (!depth) MaterialSurface.begin();
        // The previous front-face winding is saved because ground geometry is drawn clockwise; it
        // is restored at the end.
        int previousFrontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CW);
        VertexLayouts.ground(groundVao, worldBuffers.ground.buffer(), worldBuffers.ground.storageStride());
        GL20.glUseProgram(boundProgram);
        uploadViewProjection(uniforms);
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.OBJECT_TINT), 1f, 1f, 1f);
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.EYE),
                eyeX, eyeY, eyeZ);
        GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.TEX), 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Polygon offset stays enabled for the whole loop, and each batch sets its own slope and
        // units.
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        // Translucent passes blend and keep depth read-only for every batch; both are reset at the
        // end of the method.
        if (translucent) {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDepthMask(false);
        }

        // With retained ground state, GL calls are skipped when the tracked value is unchanged.
        boolean keepState = ScenarioRendering.retainedGroundState();
        // The sentinels (-1, MIN_VALUE, null, false) never match a real batch value on the first
        // comparison, so the first batch uploads everything.
        int lastSelected = -1; int lastTextured = -1; int lastBlend = -1;
        int lastDepthLayer = Integer.MIN_VALUE; int lastTexture = -1;
        boolean lastDepthMap = false;
        Ground.Tint lastTint = null;
        // Zero means the origin uniform is not yet uploaded for the bound program; because the
        // origin is fixed for the call, it is sent once per program.
        int lastEffectiveOrigin = 0;
        // A non-zero `modelStart` means a tile telemetry scope is open.
        int tileQuery = -1; long modelStart = 0L; long tileCpuStart = -1L;
        Telemetry.Stage tileStage = depth ? Telemetry.Stage.DEPTH_TILES
                : Telemetry.Stage.SURFACE_TILES;
        for (Batch b : batches) {
            // Kinds 4 and 8 draw only in translucent passes, all others only in opaque ones.
            // Example: frame 1 opaque colour takes kinds 0, 3 and 7, while frame 2 takes only kind
            // 1.
            if ((b.kind == 4 || b.kind == 8) != translucent) continue;
            if (depth && b.kind == 1) continue;
            if (frame == 1 && b.kind == 1) continue;
            if (frame == 2 && b.kind != 1) continue;
            WorldBuffers.Draw source = b.draw;
            WorldBuffers.Draw d = resolveDraw(source);
            if (d.empty()) continue;
            // A mapped draw already prepared for this view with no visible ranges is skipped
            // before any state change.
            if (d != source && d.viewReady && !d.visibleFirst.hasRemaining()) continue;
            // One telemetry scope spans each run of consecutive tile batches (kinds 0 and 1). It
            // closes when a non-tile batch arrives and reopens on the next tile batch, only while
            // telemetry is enabled.
            boolean tileWork = b.kind == 0 || b.kind == 1;
            if (!tileWork && modelStart != 0L) {
                Telemetry.Gpu.scopeEnd(tileQuery);
                Telemetry.time(tileStage, modelStart);
                Telemetry.cpuTime(tileStage, tileCpuStart);
                modelStart = 0L;
            }
            if (tileWork && modelStart == 0L && Telemetry.enabled) {
                modelStart = Telemetry.start();
                tileCpuStart = Telemetry.cpuNanos();
                tileQuery = Telemetry.Gpu.scope(tileStage);
            }
            // Colour batches whose surface binding is disabled use the native program when one
            // exists; depth passes always use the ground-depth program.
            int selectedProgram = !depth && nativeProgram != 0
                    && !b.surface.enabled ? nativeProgram
                    : depth ? groundDepthProgram : ground;
            // Uniforms belong to a program, so switching resets the tracked uniform values. Blend,
            // offset and texture tracking stay because those are context state.
            if (selectedProgram != boundProgram) {
                boundProgram = selectedProgram;
                uniforms = boundProgram == nativeProgram ? nativeUniforms
                        : depth ? groundDepthUniforms : groundUniforms;
                GL20.glUseProgram(boundProgram); uploadViewProjection(uniforms);
                GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.OBJECT_TINT), 1f, 1f, 1f);
                GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.EYE),
                        eyeX, eyeY, eyeZ);
                GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.TEX), 0);
                lastSelected = -1; lastTextured = -1; lastTint = null;
                lastEffectiveOrigin = 0;
            }
            // With retained state, each skipped upload is counted so `diagnostics` can compare
            // calls with skips.
            if (keepState && lastEffectiveOrigin != 0) groundStateSkips++;
            else {
                GL20.glUniform3f(uniforms.at(
                                DrawUniforms.Slot.MESH_ORIGIN),
                        originRelative ? meshOriginX : 0f,
                        originRelative ? meshOriginY : 0f,
                        originRelative ? meshOriginZ : 0f);
                groundStateCalls++; lastEffectiveOrigin = 1;
            }
            int selected = b.selected ? 1 : 0;
            if (keepState && lastSelected == selected) groundStateSkips++;
            else {
                GL20.glUniform1i(uniforms.at(
                        DrawUniforms.Slot.AUTHOR_SELECTED), selected);
                groundStateCalls++; lastSelected = selected;
            }
            // A null `lastTint` never equals a real tint, forcing the first upload after a program
            // switch.
            if (keepState && b.tint.equals(lastTint)) groundStateSkips++;
            else {
                GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.OBJECT_TINT),
                        b.tint.r(), b.tint.g(), b.tint.b());
                groundStateCalls++; lastTint = b.tint;
            }
            // Emission is uploaded for every batch; surface material only in colour passes,
            // matching `MaterialSurface.begin` above.
            MaterialEmission.uploadPrepared(boundProgram, b.emission);
            if (!depth) MaterialSurface.uploadPrepared(boundProgram, b.surface);
            if (!translucent) {
                // In opaque passes only kind 1 blends.
                int blended = b.kind == 1 ? 1 : 0;
                // Skips add 2 when blending was already on, mirroring the two calls that enabling
                // costs.
                if (keepState && lastBlend == blended) groundStateSkips += blended == 1 ? 2 : 1;
                else {
                    if (blended == 1) {
                        GL11.glEnable(GL11.GL_BLEND);
                        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                                GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                                GL11.GL_ONE_MINUS_SRC_ALPHA);
                        groundStateCalls += 2;
                    } else {
                        GL11.glDisable(GL11.GL_BLEND);
                        groundStateCalls++;
                    }
                    lastBlend = blended;
                }
            }
            // The depth-map offset applies only to kind 3 batches with a non-zero depth map.
            boolean depthMap = b.surface.depthMap != 0 && b.kind == 3;
            // The offset upload is skipped when both the layer and the depth-map flag match the
            // previous batch.
            if (keepState && lastDepthLayer == b.layer
                    && lastDepthMap == depthMap) groundStateSkips++;
            else {
                GL11.glPolygonOffset(
                        MaterialSurface.depthSlope(b.kind, depthMap),
                        MaterialSurface.depthUnits(b.layer, depthMap));
                groundStateCalls++; lastDepthLayer = b.layer;
                lastDepthMap = depthMap;
            }
            if (keepState && lastTexture == b.texture) groundStateSkips++;
            else {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, b.texture);
                groundStateCalls++; lastTexture = b.texture;
            }
            // Texture 0 sets `TEXTURED` to 0, so the shader draws that batch untextured.
            int textured = b.texture == 0 ? 0 : 1;
            if (keepState && lastTextured == textured) groundStateSkips++;
            else {
                GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.TEXTURED), textured);
                groundStateCalls++; lastTextured = textured;
            }
            // The eye moves into geometry coordinates like the frustum choice below, so distance
            // ordering and culling agree.
            float drawX = eyeX + (originRelative ? meshOriginX : 0f);
            float drawY = eyeY + (originRelative ? meshOriginY : 0f);
            float drawZ = eyeZ + (originRelative ? meshOriginZ : 0f);
            // Opaque non-blended batches use ordered rendering; translucent and kind-1 batches use
            // cached rendering. Kind 7 is passed as the flag.
            int visible = !translucent && b.kind != 1
                    ? d.renderOrdered(originRelative ? localFrustum : frustum, drawX, drawY, drawZ, b.kind == 7)
                    : d.renderCached(originRelative ? localFrustum : frustum, drawX, drawY, drawZ, b.kind == 7);
            // Counts only draws that produced ranges. Example: 200 visible triangles in 3 ranges
            // add 1 call, 3 ranges and 600 vertices.
            if (d.visibleFirst.hasRemaining()) {
                groundDrawCalls++;
                groundDrawRanges += d.visibleFirst.remaining();
                groundDrawVertices += (long) visible * 3L;
                if (b.kind == 0 || b.kind == 1) {
                    tileDrawCalls++;
                    tileDrawRanges += d.visibleFirst.remaining();
                    tileDrawVertices += (long) visible * 3L;
                }
            }
            // Triangle totals are per view and colour-only, split by which program drew the batch.
            if (!depth) {
                visibleTriangles += visible;
                if (boundProgram == nativeProgram) {
                    nativeSurfaceTriangles += visible;
                } else {
                    sharedSurfaceTriangles += visible;
                }
                if (b.kind == 7) foliageVisible += visible;
            }
        }
        // Closes a tile scope still open when the last drawn batch was tile work.
        if (modelStart != 0L) {
            Telemetry.Gpu.scopeEnd(tileQuery);
            Telemetry.time(tileStage, modelStart);
            Telemetry.cpuTime(tileStage, tileCpuStart);
        }
        // Tint, material and selection are reset on whichever program ended bound, which may be
        // the native one.
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.OBJECT_TINT), 1f, 1f, 1f);
        MaterialEmission.uploadPrepared(boundProgram, null);
        if (!depth) MaterialSurface.uploadPrepared(boundProgram, null);
        GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.AUTHOR_SELECTED), 0);
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        // Blending ends off and depth writes end on, whatever the state was before the call.
        GL11.glDisable(GL11.GL_BLEND); GL11.glDepthMask(true);
        GL11.glFrontFace(previousFrontFace);
    }
    /**
     * Draws roofs and region ground with `STREAM_FADE` 0 and the full mesh origin on up to three
     * programs. Opaque roofs go first, and translucent roofs skip the scene draw entirely. The
     * origin uniform is left at the full origin afterwards.
     */
    void regions(WorldBuffers.Draw roofs, Batch[] ground, boolean roofsTranslucent) {
        for (int program : new int[] { scene, this.ground, nativeProgram }) {
            if (program == 0) continue;
            DrawUniforms uniforms = program == scene ? sceneUniforms
                    : program == this.ground ? groundUniforms : nativeUniforms;
            GL20.glUseProgram(program);
            GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.STREAM_FADE), 0);
            GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                    meshOriginX, meshOriginY, meshOriginZ);
        }
        if (!roofsTranslucent && worldBuffers.opaque.buffer() != 0) {
            GL20.glUseProgram(scene); uploadViewProjection(sceneUniforms);
            GL20.glUniform3f(sceneUniforms.at(DrawUniforms.Slot.EYE),
                    eyeX, eyeY, eyeZ);
            VertexLayouts.scene(vao, worldBuffers.opaque.buffer(), worldBuffers.opaque.storageStride());
            // Clearing `viewReady` forces the roof draw and each batch draw to redo their view
            // preparation for this pass.
            roofs.viewReady = false;
            visibleTriangles += roofs.renderOrdered(localFrustum,
                    eyeX + meshOriginX, eyeY + meshOriginY, eyeZ + meshOriginZ, false);
        }
        for (Batch b : ground) b.draw.viewReady = false;
        // Passes origin-relative as true regardless of the view setting, matching the full origin
        // uploaded above.
        drawBatches(ground, roofsTranslucent, false, true);
    }

    /**
     * Cables share the scene program and opaque vertex layout. They draw blended, back-face culled
     * with CCW winding and without depth writes.
     */
    void cables() {
        if (worldBuffers.cables.empty()) return;
        GL20.glUseProgram(scene); uploadViewProjection(sceneUniforms);
        VertexLayouts.scene(vao, worldBuffers.opaque.buffer(), worldBuffers.opaque.storageStride());
        int previousFrontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CCW); GL11.glCullFace(GL11.GL_BACK);
        GL11.glEnable(GL11.GL_CULL_FACE); GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);
        visibleTriangles += worldBuffers.cables.render(frustum);
        // Blending and culling end disabled whatever they were before, and only the front face is
        // restored.
        GL11.glDepthMask(true); GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE); GL11.glFrontFace(previousFrontFace);
    }

    /**
     * Draws shadow casters with caller-supplied programs. Uniform locations are looked up by name
     * on each call, and geometry offset is zero, so no mesh origin applies.
     */
    void shadow(int sourceProgram, int groundProgram, Matrix4f lightProjection,
                Batch[] ground, Vector3f lightOffset, float lightRange,
                boolean radialDepth) {
        for (int program : new int[] { sourceProgram, groundProgram }) {
            GL20.glUseProgram(program); matrixBuffer.clear();
            lightProjection.get(matrixBuffer);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program,
                    "viewProjection"), false, matrixBuffer);
            GL20.glUniform3f(GL20.glGetUniformLocation(program,
                    "geometryOffset"), 0f, 0f, 0f);
            GL20.glUniform1i(GL20.glGetUniformLocation(program,
                    "radialDepth"), radialDepth ? 1 : 0);
            GL20.glUniform3f(GL20.glGetUniformLocation(program,
                            "lightOrigin"), lightOffset.x, lightOffset.y, lightOffset.z);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "lightRange"),
                    lightRange);
        }
        // Walls and ground batches draw without culling, camera mapping or kind filtering, so
        // every batch casts.
        if (worldBuffers.opaque.buffer() != 0) {
            GL20.glUseProgram(sourceProgram);
            VertexLayouts.scene(vao, worldBuffers.opaque.buffer(), worldBuffers.opaque.storageStride());
            worldBuffers.walls.render();
        }
        if (worldBuffers.ground.buffer() != 0) {
            GL20.glUseProgram(groundProgram);
            VertexLayouts.ground(groundVao, worldBuffers.ground.buffer(), worldBuffers.ground.storageStride());
            GL20.glUniform1i(GL20.glGetUniformLocation(groundProgram, "tex"), 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            for (Batch batch : ground) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, batch.texture);
                GL20.glUniform1i(GL20.glGetUniformLocation(groundProgram, "textured"),
                        batch.texture != 0 ? 1 : 0);
                batch.draw.render();
            }
        }
        // Models are culled against a frustum built from the light projection, with a fresh cursor
        // and maximum limits.
        ModelInstanceDraws.shadow(worldBuffers.modelGeometry,
                worldBuffers.models, new ModelInstanceDraws.Cursor(),
                sourceProgram, groundProgram,
                new FrustumIntersection(lightProjection), null, null,
                Long.MAX_VALUE, Integer.MAX_VALUE);
    }
}
