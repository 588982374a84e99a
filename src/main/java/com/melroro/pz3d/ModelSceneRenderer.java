/*
 * Renders one model asset into its own frame target by wrapping its meshes as a one-model world
 * scene, so the world's buffers, surface renderer and material shaders draw it. The constructor
 * measures the model's centre, radius and CPU size and collects its textures. stage() must be
 * called repeatedly with an upload budget until it returns true: it uploads geometry, then ground
 * textures, then builds one of eight shader programs per call, keeping its progress in fields.
 * Only then may render() be called per frame with a View; it creates shadow maps on demand and
 * frees them when shadows are off. close() releases every GL object and can be called more than
 * once.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

/**
 * Standalone 3D model preview renderer that reuses world scene shaders.
 */
final class ModelSceneRenderer implements AutoCloseable {
    private final ModelAsset asset;
    private final WorldMirror.Scene scene;
    private final WorldGeometry worldGeometry;
    private final WorldBuffers worldBuffers = new WorldBuffers();
    private final SurfaceRenderer surfaceRenderer = new SurfaceRenderer(worldBuffers);
    private final FrameOutput frameOutput = new FrameOutput();
    private final AtmosphereUniforms.Binding atmosphere = new AtmosphereUniforms.Binding();
    /**
     * Compared by identity, so a texture listed in several places is held once and closeOwned()
     * runs once per object.
     */
    private final Set<ModelTexture> ownedTextures = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Reused every frame for the packed lamp records sent to the light texture buffer.
     */
    private final FloatBuffer lightData = BufferUtils.createFloatBuffer(256);
    /**
     * Centre of the model's bounding box, filled in by the constructor.
     */
    final float cx;
    final float cy;
    final float cz;
    /**
     * Half the box diagonal: a 2×2×1 box gives sqrt(4+4+1)/2 = 1.5.
     */
    final float radius;
    /**
     * Source data bytes plus 4 bytes for each element of the opaque and textured vertex arrays.
     */
    final long cpuBytes;
    private SurfaceRenderer.Batch[] batches;
    private SceneResources.Lease sceneLease;
    private int sceneProgram;
    private int groundProgram;
    private int sceneProgramAlt;
    private int groundProgramAlt;
    private int shadowSceneProgram;
    private int shadowGroundProgram;
    private int directionalShadowSceneProgram;
    private int directionalShadowGroundProgram;
    private int vao;
    private int secondVertexArray;
    private int shadowDepthTexture;
    private int shadowFramebuffer;
    private int pointShadowAtlas;
    private int pointShadowFramebuffer;
    /**
     * Layers currently allocated in pointShadowAtlas; gpuBytes() and renderShadows() both read it.
     */
    private int pointShadowLayers;
    private int lightBufferObject;
    private int lightTexture;
    /**
     * Next ground texture to stage; kept across stage() calls so a budget stop resumes at the same
     * texture.
     */
    private int groundStageIndex;
    /**
     * Next program to build in stagePrograms(), from 0 up to 8.
     */
    private int programStage;
    private boolean ready;
    private boolean closed;
    /**
     * Size in bytes of the last light upload, counted by gpuBytes().
     */
    private long lightBytes;
    private final Matrix4f shadowProjection = new Matrix4f();

    ModelSceneRenderer(ModelAsset.Data data) {
        asset = new ModelAsset(data);
        Geometry.Box bounds = asset.bounds;
        cx = (bounds.x0() + bounds.x1()) * 0.5f;
        cy = (bounds.y0() + bounds.y1()) * 0.5f;
        cz = (bounds.z0() + bounds.z1()) * 0.5f;
        radius = (float) Math.sqrt(
                Math.pow(bounds.x1() - bounds.x0(), 2) + Math.pow(bounds.y1() - bounds.y0(), 2)
                        + Math.pow(bounds.z1() - bounds.z0(), 2)) * 0.5f;
        // Rejects boxes whose diagonal is not finite or almost zero, such as a model collapsed to
        // a single point.
        if (!Float.isFinite(radius) || radius < 1e-5f) {
            throw new IllegalArgumentException("Model has no visible geometry");
        }
        ModelAsset.Mesh mesh = asset.place(new ModelAsset.Placement(asset, 0, 0, 0, 0, 1));
        // The scene holds only this model's opaque vertices and textured batches; its other lists
        // are empty.
        scene = new WorldMirror.Scene(System.nanoTime(), List.of(), mesh.opaque(), 0,
                0, 0, 0, mesh.textured(), List.of());
        worldGeometry = WorldGeometry.forScene(scene);
        // Example: 3000 opaque floats and one 600-element textured batch add 12000 + 2400 bytes to
        // the data size.
        cpuBytes = data.bytes() + 4L * mesh.opaque().length
                + mesh.textured().stream().mapToLong(batch -> 4L * batch.vertices().length).sum();
        // Collect every texture of the model so close() can release them.
        for (ModelTexture texture : asset.textures) {
            if (texture != null) {
                ownedTextures.add(texture);
            }
        }
        for (ModelTexture texture : asset.emissionTextures) {
            if (texture != null) {
                ownedTextures.add(texture);
            }
        }
        // Roughness, metallic and depth maps of each surface are released with the rest of the
        // model's textures.
        for (MaterialSurface.State state : asset.surfaces) {
            if (state != null) {
                if (state.roughnessMap() != null) {
                    ownedTextures.add(state.roughnessMap());
                }
                if (state.metallicMap() != null) {
                    ownedTextures.add(state.metallicMap());
                }
                if (state.depthMap() != null) {
                    ownedTextures.add(state.depthMap());
                }
            }
        }
    }

    /**
     * Returns true once everything is on the GPU; false means the budget ran out and the call must
     * be repeated later. Progress lives in sceneLease, worldBuffers, groundStageIndex and
     * programStage, so repeat calls continue rather than restart.
     */
    boolean stage(UploadBudget budget) throws Exception {
        if (closed) {
            throw new IllegalStateException("Closed model scene");
        }
        if (ready) {
            return true;
        }
        // Retained only on the first call; close() releases it.
        if (sceneLease == null) {
            sceneLease = SceneResources.retain(scene);
        }
        if (!worldBuffers.stage(worldGeometry, budget)) {
            return false;
        }
        // The index advances only after a texture finishes staging, so a partly staged texture is
        // retried on the next call.
        while (groundStageIndex < scene.ground().size()) {
            if (!budget.timeAvailable()) {
                return false;
            }
            if (!((ModelTexture) scene.ground().get(groundStageIndex).texture()).stage(budget)) {
                return false;
            }
            groundStageIndex++;
        }
        // Time is checked again before each program step.
        if (!budget.timeAvailable()) {
            return false;
        }
        if (!stagePrograms()) {
            return false;
        }
        // Runs only after all eight programs exist.
        worldBuffers.sync(worldGeometry);
        // One draw batch per ground batch, paired by index with worldBuffers.surfaces, carrying
        // its tint, layer, kind, texture id and material settings.
        batches = new SurfaceRenderer.Batch[scene.ground().size()];
        for (int i = 0; i < batches.length; i++) {
            SurfaceRenderer.Batch batch = new SurfaceRenderer.Batch();
            Ground.Batch groundBatch = scene.ground().get(i);
            batch.tint = groundBatch.tint();
            batch.layer = groundBatch.layer();
            batch.kind = groundBatch.kind();
            batch.texture = groundBatch.texture().getID();
            batch.draw = worldBuffers.surfaces.get(i);
            MaterialEmission.prepare(batch.emission, groundBatch.texture());
            MaterialSurface.prepare(batch.surface, groundBatch.texture());
            batches[i] = batch;
        }
        ready = true;
        return true;
    }

    /**
     * Builds exactly one program per call and returns false until the eighth is built. The call
     * that builds it also creates both vertex arrays and the light buffer and texture. stage()
     * stops calling after ready, so these are created once.
     */
    private boolean stagePrograms() throws Exception {
        switch (programStage) {
            case 0 -> sceneProgram = ShaderPrograms.material("scene.vert", "scene.frag", false);
            case 1 -> groundProgram = ShaderPrograms.material("ground.vert", "ground.frag", false);
            case 2 -> sceneProgramAlt = ShaderPrograms.material("scene.vert", "scene.frag", true);
            case 3 -> groundProgramAlt = ShaderPrograms.material("ground.vert", "ground.frag", true);
            case 4 -> shadowSceneProgram = ShaderPrograms.program(
                    "shadow_scene.vert", "shadow_scene.frag", "");
            case 5 -> shadowGroundProgram = ShaderPrograms.program(
                    "shadow_ground.vert", "shadow_ground.frag", "");
            case 6 -> directionalShadowSceneProgram = ShaderPrograms.program(
                    "shadow_scene.vert", "shadow_scene.frag", "DIRECTIONAL_SHADOW");
            case 7 -> directionalShadowGroundProgram = ShaderPrograms.program(
                    "shadow_ground.vert", "shadow_ground.frag", "DIRECTIONAL_SHADOW");
            default -> {
            }
        }
        // Example: programStage 7 builds the directional ground shadow program, becomes 8 and
        // falls through to the final setup.
        if (++programStage < 8) {
            return false;
        }
        vao = glGenVertexArrays();
        secondVertexArray = glGenVertexArrays();
        surfaceRenderer.programs(sceneProgram, groundProgram, sceneProgramAlt, groundProgramAlt,
                vao, secondVertexArray);
        lightBufferObject = glGenBuffers();
        lightTexture = glGenTextures();
        return true;
    }

    int color() {
        return frameOutput.color();
    }

    int framebuffer() {
        return frameOutput.display();
    }

    /**
     * Estimate of GPU memory: frame target, vertex buffers, light data and textures, plus
     * 2048×2048×4 = 16777216 bytes for the directional map and 1536×1536×4 bytes per point shadow
     * layer.
     */
    long gpuBytes() {
        return frameOutput.bytes() + worldBuffers.opaque.bytes() + worldBuffers.ground.bytes()
                + lightBytes
                + ownedTextures.stream().mapToLong(ModelTexture::storageBytes).sum()
                + (shadowDepthTexture == 0 ? 0L : 16777216L)
                + pointShadowLayers * 1536L * 1536L * 4L;
    }

    /**
     * Needs stage() to have returned true and close() not to have run; allows at most 16 lamps.
     * Shadow maps are drawn first because that pass binds its own framebuffers and viewports; the
     * frame target is set up afterwards.
     */
    void render(View view, int width, int height) throws Exception {
        if (!ready || closed) {
            throw new IllegalStateException("Model scene is not prepared");
        }
        if (view.lamps.size() > 16) {
            throw new IllegalArgumentException("Model previews support at most 16 local lights");
        }
        if (view.shadows) {
            renderShadows(view);
        } else {
            releaseShadows();
        }
        // Passes true when HDR output or a transparent background is asked for.
        frameOutput.resize(width, height, view.image.hdr() || view.transparent);
        frameOutput.beginWorld();
        glViewport(0, 0, width, height);
        glDisable(GL_SCISSOR_TEST);
        GraphicsCapabilities.disableAlpha();
        glDisable(GL_STENCIL_TEST);
        glDisable(GL_CULL_FACE);
        glDisable(GL_BLEND);
        glColorMask(true, true, true, true);
        glDepthMask(true);
        glDepthFunc(GL_LEQUAL);
        glEnable(GL_DEPTH_TEST);
        glDepthRange(0, 1);
        // With transparent set, the clear alpha is 0, so pixels the model doesn't cover stay
        // see-through.
        glClearColor(view.background.x, view.background.y, view.background.z,
                view.transparent ? 0 : 1);
        glClearDepth(1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        atmosphere.weather = view.weather.weather();
        atmosphere.wet = view.weather.wetGround();
        atmosphere.x = view.eye.x;
        atmosphere.y = view.eye.y;
        atmosphere.z = view.eye.z;
        atmosphere.width = width;
        atmosphere.height = height;
        atmosphere.linear = true;
        atmosphere.enabled = true;
        // Each lamp gets shadow index i when shadows are on, otherwise -2.
        lightData.clear();
        for (int i = 0; i < view.lamps.size(); i++) {
            LightRecords.putLinear(lightData, view.lamps.get(i), 0f, 0f, 0f, true, view.shadows
                    ? i : -2, 0);
        }
        // With no lamps, 16 zero floats are written so the uploaded buffer is never zero-length.
        if (view.lamps.isEmpty()) {
            for (int i = 0; i < 16; i++) {
                lightData.put(0);
            }
        }
        lightData.flip();
        lightBytes = 4L * lightData.remaining();
        glBindBuffer(GL_TEXTURE_BUFFER, lightBufferObject);
        glBufferData(GL_TEXTURE_BUFFER, lightData, GL_STREAM_DRAW);
        // Unit 9 holds the lamp records as an RGBA32F texel buffer.
        glActiveTexture(GL_TEXTURE9);
        glBindTexture(GL_TEXTURE_BUFFER, lightTexture);
        glTexBuffer(GL_TEXTURE_BUFFER, GL_RGBA32F, lightBufferObject);
        // Only the two main material programs receive these uniforms; lightCount tells them how
        // many records to read.
        for (int program : new int[]{sceneProgram, groundProgram}) {
            Lighting.upload(program, view.lighting);
            glUniform1f(glGetUniformLocation(program, "shadowAtlasScale"), 1);
            glUniform1i(glGetUniformLocation(program, "movingShadowDisabled"), 0);
            AtmosphereUniforms.upload(program, view.lighting, atmosphere);
            glUniform1i(glGetUniformLocation(program, "lightCount"), view.lamps.size());
            glUniform1i(glGetUniformLocation(program, "lightGridEnabled"), 0);
            glUniform1i(glGetUniformLocation(program, "pointColorLinear"), 1);
            glUniform1i(glGetUniformLocation(program, "pointShadowEnabled"),
                    view.shadows && !view.lamps.isEmpty() ? 1 : 0);
            // Points the sampler at unit 2, where the point shadow array is bound below.
            glUniform1i(glGetUniformLocation(program, "pointShadowAtlas"), 2);
            glUniform1i(glGetUniformLocation(program, "shadowEnabled"),
                    view.shadows && shadowDepthTexture != 0 ? 1 : 0);
            glUniform1i(glGetUniformLocation(program, "skyShadow"), 1);
            if (shadowDepthTexture != 0) {
                ShadowMap.uniform(program, "shadowProjection", shadowProjection);
            }
        }
        // Units 1 and 2 get the directional map and the point shadow array; an id of 0 unbinds the
        // unit.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, shadowDepthTexture);
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D_ARRAY, pointShadowAtlas);
        glActiveTexture(GL_TEXTURE0);
        // Opaque geometry first, then ground batches in two passes that differ in the second flag,
        // then the frame is resolved into the requested image.
        surfaceRenderer.begin(view.projection, view.eye.x, view.eye.y, view.eye.z,
                0, 0, 0, false);
        surfaceRenderer.opaque(false);
        surfaceRenderer.ground(batches, false, false);
        surfaceRenderer.ground(batches, true, false);
        frameOutput.resolve(view.image, view.transparent);
    }

    /**
     * Depth-only pass with polygon offset (1, 1) pushing stored depths back. ShadowState is closed
     * at the end of the block even if drawing throws.
     */
    private void renderShadows(View view) throws Exception {
        try (ShadowState state = new ShadowState()) {
            ShadowState.depthOnly();
            glDisable(GL_SCISSOR_TEST);
            glFrontFace(GL_CCW);
            glEnable(GL_POLYGON_OFFSET_FILL);
            glPolygonOffset(1, 1);
            // A directional map is drawn only for a non-zero direct light vector; otherwise any
            // existing map is freed.
            if (view.lighting.direct().lengthSquared() > 1e-6) {
                if (shadowDepthTexture == 0) {
                    // Created once at 2048×2048; a border of 1 makes lookups outside the map read
                    // as farthest depth.
                    shadowDepthTexture = ShadowState.depthTexture(2048, 2048);
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_BORDER);
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_BORDER);
                    glTexParameterfv(GL_TEXTURE_2D, GL_TEXTURE_BORDER_COLOR,
                            new float[]{1, 1, 1, 1});
                    shadowFramebuffer = ShadowState.framebuffer(shadowDepthTexture);
                }
                shadowProjection.set(ShadowMap.projection(view.eye, view.lighting.direction()));
                glBindFramebuffer(GL_FRAMEBUFFER, shadowFramebuffer);
                glViewport(0, 0, 2048, 2048);
                glClear(GL_DEPTH_BUFFER_BIT);
                surfaceRenderer.shadow(directionalShadowSceneProgram,
                        directionalShadowGroundProgram, shadowProjection, batches, view.eye,
                        256.0f, false);
            } else if (shadowDepthTexture != 0) {
                glDeleteTextures(shadowDepthTexture);
                glDeleteFramebuffers(shadowFramebuffer);
                shadowFramebuffer = 0;
                shadowDepthTexture = 0;
            }
            // Six lamps share one atlas layer, rounded up: 0 lamps → 0 layers, 6 → 1, 7 → (7+5)/6
            // = 2.
            int needed = (view.lamps.size() + 5) / 6;
            // The atlas is reallocated, without data, whenever the layer count changes.
            if (needed != pointShadowLayers) {
                if (pointShadowAtlas != 0) {
                    glDeleteTextures(pointShadowAtlas);
                }
                pointShadowAtlas = 0;
                pointShadowLayers = needed;
                if (needed > 0) {
                    pointShadowAtlas = glGenTextures();
                    glActiveTexture(GL_TEXTURE2);
                    glBindTexture(GL_TEXTURE_2D_ARRAY, pointShadowAtlas);
                    glTexImage3D(GL_TEXTURE_2D_ARRAY, 0, GL_DEPTH_COMPONENT24,
                            1536, 1536, needed, 0,
                            GL_DEPTH_COMPONENT, GL_FLOAT, (ByteBuffer) null);
                    glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                    glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                    glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                    glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                }
            }
            if (needed > 0) {
                if (pointShadowFramebuffer == 0) {
                    pointShadowFramebuffer = glGenFramebuffers();
                }
                glBindFramebuffer(GL_FRAMEBUFFER, pointShadowFramebuffer);
                glDrawBuffer(GL_NONE);
                glReadBuffer(GL_NONE);
                // The framebuffer holds one layer at a time, so each layer is attached, checked
                // for completeness and cleared in turn.
                for (int layer = 0; layer < needed; layer++) {
                    glFramebufferTextureLayer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                            pointShadowAtlas, 0, layer);
                    if (glCheckFramebufferStatus(GL_FRAMEBUFFER)
                            != GL_FRAMEBUFFER_COMPLETE) {
                        throw new IllegalStateException("Incomplete model light atlas");
                    }
                    glClear(GL_DEPTH_BUFFER_BIT);
                }
                // Each lamp renders every face into a 256×256 viewport, offset by face×256 from
                // the lamp's slot in its layer.
                for (int i = 0; i < view.lamps.size(); i++) {
                    Lights.Light light = view.lamps.get(i);
                    Vector3f position = new Vector3f(light.x(), light.y(), light.z());
                    glFramebufferTextureLayer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                            pointShadowAtlas, 0, PointShadows.layer(i));
                    for (int face = 0; face < PointShadows.faces(light); face++) {
                        glViewport(PointShadows.x(i) + face * 256,
                                PointShadows.y(i), 256, 256);
                        surfaceRenderer.shadow(shadowSceneProgram, shadowGroundProgram,
                                PointShadows.projection(position, light, face), batches,
                                position, light.radius(), true);
                    }
                }
            } else if (pointShadowFramebuffer != 0) {
                glDeleteFramebuffers(pointShadowFramebuffer);
                pointShadowFramebuffer = 0;
            }
        }
    }

    /**
     * Deletes all shadow textures and framebuffers and zeroes their ids and layer count, so a
     * later render creates them again and gpuBytes() stops counting them.
     */
    private void releaseShadows() {
        if (shadowDepthTexture != 0) {
            glDeleteTextures(shadowDepthTexture);
        }
        if (pointShadowAtlas != 0) {
            glDeleteTextures(pointShadowAtlas);
        }
        if (shadowFramebuffer != 0) {
            glDeleteFramebuffers(shadowFramebuffer);
        }
        if (pointShadowFramebuffer != 0) {
            glDeleteFramebuffers(pointShadowFramebuffer);
        }
        pointShadowLayers = 0;
        pointShadowFramebuffer = 0;
        pointShadowAtlas = 0;
        shadowFramebuffer = 0;
        shadowDepthTexture = 0;
    }

    /**
     * Repeated calls do nothing. Ids still 0, because stage() never reached them, are skipped.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (sceneLease != null) {
            sceneLease.close();
        }
        for (ModelTexture texture : ownedTextures) {
            texture.closeOwned();
        }
        ownedTextures.clear();
        worldBuffers.close();
        frameOutput.close();
        releaseShadows();
        // A program that is current is unbound before it is deleted.
        int previous = glGetInteger(GL_CURRENT_PROGRAM);
        for (int program : new int[]{sceneProgram, groundProgram, sceneProgramAlt,
                groundProgramAlt, shadowSceneProgram, shadowGroundProgram,
                directionalShadowSceneProgram, directionalShadowGroundProgram}) {
            if (program != 0) {
                if (previous == program) {
                    glUseProgram(0);
                }
                glDeleteProgram(program);
            }
        }
        if (vao != 0) {
            glDeleteVertexArrays(vao);
        }
        if (secondVertexArray != 0) {
            glDeleteVertexArrays(secondVertexArray);
        }
        if (lightBufferObject != 0) {
            glDeleteBuffers(lightBufferObject);
        }
        if (lightTexture != 0) {
            glDeleteTextures(lightTexture);
        }
    }

    /**
     * Per-frame inputs: camera projection and eye, lighting, lamps, weather, output settings,
     * shadow switch and background.
     */
    record View(Matrix4f projection, Vector3f eye, Lighting.State lighting, List<Lights.Light> lamps,
                WorldAtmosphere.Snapshot weather, FrameOutput.Settings image, boolean shadows,
                Vector3f background, boolean transparent) {
    }
}
