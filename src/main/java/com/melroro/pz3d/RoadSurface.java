/*
 * Renders the persistent road layer as instanced unit quads and keeps per-tile enable and disable
 * state in RoadData. prepare loads RoadData once and wraps its instances in a RoadDraws. observe,
 * replacement and catalog then enable or disable individual tiles, while initialize creates the
 * shader, buffer textures, source texture array and vertex array. uploadMask copies mask edits to
 * the GPU under the RoadData lock, and bindCoverage exposes that mask to any shader program. draw
 * sets GL state, draws either the culled or the full instance set, and restores most of the state
 * it changed.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_CW;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_FRONT_FACE;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FACTOR;
import static org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FILL;
import static org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_UNITS;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glFrontFace;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetFloat;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glPolygonOffset;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12.glTexImage3D;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glBufferSubData;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform2i;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUniformMatrix4fv;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_R16UI;
import static org.lwjgl.opengl.GL30.GL_R32UI;
import static org.lwjgl.opengl.GL30.GL_TEXTURE_2D_ARRAY;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;
import static org.lwjgl.opengl.GL31.GL_TEXTURE_BUFFER;
import static org.lwjgl.opengl.GL31.glDrawArraysInstanced;
import static org.lwjgl.opengl.GL31.glTexBuffer;
import static org.lwjgl.opengl.GL33.glVertexAttribDivisor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;
import zombie.util.list.PZArrayList;

final class RoadSurface {
    /**
     * Assigned only after draws is built, so any thread that reads a non-null value through this
     * volatile field also sees draws.
     */
    private static volatile RoadData data;
    private static RoadDraws draws;
    /**
     * instanceSubmissions counts instances drawn by the unculled path. uniformQueries counts the
     * uniform lookups made on cache misses.
     */
    private static long instanceSubmissions, uniformQueries;

    /**
     * Uniform locations for one program. A name the program lacks gets -1, which glUniform calls
     * silently ignore.
     */
    private record Uniforms(int projection, int origin, int eye, int depth, int deferredFog,
                            int coverage, int coverageOrigin, int coverageSize, int coverageEnabled) {}
    private static final Map<Integer, Uniforms> uniformCache = new HashMap<>();
    private static long uniformGeneration = -1;

    /**
     * Locations are cached per program id. The whole cache is dropped when
     * ShaderPrograms.generation() changes, and each miss costs nine lookups.
     */
    private static Uniforms uniforms(int program) {
        long generation = ShaderPrograms.generation();
        if (uniformGeneration != generation) {
            uniformCache.clear();
            uniformGeneration = generation;
        }
        return uniformCache.computeIfAbsent(program, id -> {
            uniformQueries += 9;
            return new Uniforms(glGetUniformLocation(id, "viewProjection"),
                    glGetUniformLocation(id, "meshOrigin"), glGetUniformLocation(id, "eye"),
                    glGetUniformLocation(id, "depthOnly"), glGetUniformLocation(id, "fogDeferred"),
                    glGetUniformLocation(id, "roadCoverageData"), glGetUniformLocation(id, "roadCoverageOrigin"),
                    glGetUniformLocation(id, "roadCoverageSize"), glGetUniformLocation(id, "roadCoverageEnabled"));
        });
    }

    /**
     * Slots 0 to 4 line up across the arrays: slot i is a buffer texture on texture unit units[i],
     * and slot 4 is the coverage mask on unit 15. textures[5] is the source image array, sampled
     * on unit 0.
     */
    private static final int[] buffers = new int[5], textures = new int[6], units = {11, 12, 13, 7, 15};
    /**
     * instances names the static buffer holding every instance record, and mask is the same buffer
     * as buffers[4].
     */
    private static int program, vao, instances, quad, mask;
    /**
     * Set only after initialize has created every GL object; the GL entry points return early
     * while it is false.
     */
    private static volatile boolean ready;
    private static volatile long drawCount;
    private static long loadNanos;
    private static int auditLogCount;
    private static volatile com.melroro.pz3d.UtilityMap.Catalog catalog;
    /**
     * Cells 300 tiles square that are covered by replacing layers; observe ignores squares inside
     * them. The whole set is swapped for an immutable one rather than edited.
     */
    private static volatile java.util.Set<com.melroro.pz3d.UtilityMap.Cell> coverage = Set.of();
    private static final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    /**
     * Synchronized and idempotent: the first successful call loads, and later calls return at
     * once. A failure is rethrown as IllegalStateException and leaves data null, so the next call
     * tries again.
     */
    static synchronized void prepare() {
        if (data != null) return;
        long started = System.nanoTime();
        try {
            RoadData loaded = new RoadData();
            draws = new RoadDraws(loaded.instances);
            data = loaded;
            loadNanos = System.nanoTime() - started;
            System.out.println("[pz3d] Persistent roads strips=" + (data.instances.length / 8)
                    + " source_images=" + data.sourceCount + " cpu_ms=" + loadNanos / 1.0e6);
        } catch (Exception e) {
            throw new IllegalStateException("Persistent road package failed", e);
        }
    }

    /**
     * Loads nothing new if data already exists. It resets the RoadData in place and then reapplies
     * the last catalog, so its covered cells are disabled again.
     */
    static void beginWorld() {
        prepare();
        data.reset();
        if (catalog != null) catalog(catalog);
    }

    static boolean owns(float x, float y, float z) {
        // Only ground level counts. Coordinates are floored, so x = -0.5 maps to tile -1, not 0.
        return z == 0 && data != null && data.owns((int) Math.floor(x), (int) Math.floor(y));
    }

    static boolean nativeRoadName(String name) {
        return data != null && name != null && data.nativeNames.contains(name);
    }

    static void observe(IsoGridSquare square) {
        RoadData roads = data;
        // Reads the volatile field once into a local. Upper floors, squares without a chunk, and
        // unloaded chunks are skipped.
        if (roads == null || square == null || square.z != 0 || square.getChunk() == null || !square.getChunk().loaded) return;
        int expected = roads.expected(square.x, square.y);
        // An expected code of 0 means no road here. Squares in replaced cells keep the disabled
        // state set by catalog; cell indices use floorDiv, so x = 650 lands in cell 2 and x = -1
        // in cell -1.
        if (expected == 0 || coverage.contains(new com.melroro.pz3d.UtilityMap.Cell(Math.floorDiv(square.x, 300), Math.floorDiv(square.y, 300)))) return;
        // Collects sprite names in object order: each object's main sprite, then the parent
        // sprites of its attached animations, then its overlay.
        java.util.ArrayList<String> sprites = new java.util.ArrayList<>();
        PZArrayList<IsoObject> objects = square.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            IsoObject item = objects.get(i);
            IsoSprite sprite = item.getSprite();
            if (sprite != null && sprite.getName() != null) sprites.add(sprite.getName());
            java.util.ArrayList<IsoSpriteInstance> animated = item.getAttachedAnimSprite();
            // A fresh identity set for each object, so an animation parent sprite and an overlay
            // that are the same sprite object are listed once. The main sprite is not put in this
            // set.
            java.util.Set<IsoSprite> attachedSprites = Collections.newSetFromMap(new java.util.IdentityHashMap<IsoSprite, Boolean>());
            if (animated != null) for (int animatedIndex = 0; animatedIndex < animated.size(); animatedIndex++) {
                IsoSprite animatedSprite = animated.get(animatedIndex).parentSprite;
                if (animatedSprite != null && animatedSprite.getName() != null && attachedSprites.add(animatedSprite)) sprites.add(animatedSprite.getName());
            }
            IsoSprite overlay = item.getOverlaySprite();
            if (overlay != null && overlay.getName() != null && attachedSprites.add(overlay)) sprites.add(overlay.getName());
        }
        // The tile is enabled only when the normalized list equals the expected surface list
        // exactly, order included; any difference disables it.
        List<String> actual = roads.normalize(sprites);
        if (roads.surfaces.get(expected).equals(actual)) {
            roads.enable(square.x, square.y);
        } else {
            // Audit output needs the pz3d.roadsAudit system property, covers one fixed column, and
            // stops after 24 lines. Because of short-circuit evaluation, the counter advances only
            // for lines that print.
            if (Boolean.getBoolean("pz3d.roadsAudit") && square.x == 8107 && auditLogCount++ < 24) {
                System.out.println("[pz3d] Road native mismatch x=" + square.x + " y=" + square.y + " expected=" + roads.surfaces.get(expected) + " actual=" + actual + " sprites=" + sprites);
            }
            roads.disable(square.x, square.y);
        }
    }

    static void replacement(int x, int y) {
        if (data != null) data.disable(x, y);
    }

    /**
     * Walks layers in catalog order and gathers cells from layers before the first stock-map
     * layer. That layer and every later one are ignored.
     */
    static void catalog(com.melroro.pz3d.UtilityMap.Catalog loaded) {
        prepare();
        catalog = loaded;
        RoadData roads = data;
        HashSet<com.melroro.pz3d.UtilityMap.Cell> replaced = new HashSet<>();
        for (com.melroro.pz3d.UtilityMap.Layer layer : loaded.layers()) {
            // Stop collecting coverage once the stock map layer is reached.
            if (layer.files().values().stream().anyMatch(header -> header.header().toString().replace('\\', '/')
                    .contains("/ProjectZomboid/media/maps/Muldraugh, KY/")))
                break;
            replaced.addAll(layer.coverage300());
        }
        // coverage is assigned before the disabling loop, so observe already skips these cells
        // while their tiles are still being disabled.
        coverage = Set.copyOf(replaced);
        if (replaced.isEmpty()) return;
        for (com.melroro.pz3d.UtilityMap.Cell cell : replaced) {
            // Disables every tile of each 300 by 300 cell. Cell (2, 3) covers x 600 to 899 and y
            // 900 to 1199, which is 90,000 calls per cell; tiles outside replaced cells keep their
            // state.
            for (int y = cell.y() * 300; y < (cell.y() + 1) * 300; y++) {
                for (int x = cell.x() * 300; x < (cell.x() + 1) * 300; x++) roads.disable(x, y);
            }
        }
    }

    static int program() {
        return program;
    }

    /**
     * Reports one ground tile: whether road data owns it, its expected code, whether the game has
     * its chunk loaded, and the global draw count.
     */
    static Map<String, Object> probe(int x, int y) {
        RoadData roads = data;
        IsoCell cell = IsoWorld.instance.currentCell;
        IsoGridSquare square = cell == null ? null : cell.getGridSquare(x, y, 0);
        boolean loaded = square != null && square.getChunk() != null && square.getChunk().loaded;
        return Map.of("x", x, "y", y, "ready", ready, "owns", roads != null && roads.owns(x, y),
                "code", roads == null ? 0 : roads.expected(x, y), "nativeLoaded", loaded, "draws", drawCount);
    }

    /**
     * Needs a current GL context. It returns at once when ready is set, and ready is set only
     * after every object below exists.
     */
    static void initialize() throws Exception {
        if (ready) return;
        prepare();
        RoadData loaded = data;
        program = ShaderPrograms.material("road.vert", "road.frag", false);
        int[] samplerUnits = units;
        String[] names = {"roadProfileInfo", "roadProfileCodes", "roadMaterials", "roadExceptionCodes", "roadCoverageData"};
        glUseProgram(program);
        // Sampler names map in order to units 11, 12, 13, 7 and 15; roadSources samples unit 0.
        for (int i = 0; i < samplerUnits.length; i++) glUniform1i(glGetUniformLocation(program, names[i]), samplerUnits[i]);
        glUniform1i(glGetUniformLocation(program, "roadSources"), 0);
        buffers[0] = texBuffer(0, 11, GL_R32UI, intsToBuffer(loaded.profileInfo));
        buffers[1] = texBuffer(1, 12, GL_R16UI, shortsToBuffer(loaded.profileCodes));
        buffers[2] = texBuffer(2, 13, GL_R32UI, intsToBuffer(loaded.materials));
        buffers[3] = texBuffer(3, 7, GL_R16UI, shortsToBuffer(loaded.exceptionCodes));
        // The mask snapshot and the clearing of dirty happen under the same RoadData lock that
        // uploadMask takes, so edits recorded before the snapshot are not uploaded a second time.
        synchronized (loaded) {
            buffers[4] = mask = texBuffer(4, 15, GL_R32UI, intsToBuffer(loaded.mask));
            loaded.dirty.clear();
        }
        textures[5] = glGenTextures();
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D_ARRAY, textures[5]);
        // One 64 by 64 RGBA8 layer per source image, sourceCount layers deep, read from
        // sourcePixels in layer order.
        glTexImage3D(GL_TEXTURE_2D_ARRAY, 0, GL_RGBA8, 64, 64, loaded.sourceCount, 0, GL_RGBA, GL_UNSIGNED_BYTE, bytesToBuffer(loaded.sourcePixels));
        glGenerateMipmap(GL_TEXTURE_2D_ARRAY);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // Drops the CPU copy of the pixels once the GPU holds them, so this upload relies on
        // happening once.
        loaded.sourcePixels = null;

        vao = glGenVertexArrays();
        glBindVertexArray(vao);
        quad = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, quad);
        // Two triangles over the unit square, (0,0),(1,0),(1,1) and (0,0),(1,1),(0,1), with two
        // floats per vertex.
        glBufferData(GL_ARRAY_BUFFER, BufferUtils.createFloatBuffer(12).put(new float[] {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1}).flip(), GL_STATIC_DRAW);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 8, 0L);
        instances = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, instances);
        // All instance records in original order. The divisor of 1 makes attributes 1 and 2
        // advance once per instance, and the vertex array keeps that divisor when RoadDraws later
        // re-points the attributes.
        glBufferData(GL_ARRAY_BUFFER, BufferUtils.createFloatBuffer(loaded.instances.length).put(loaded.instances).flip(), GL_STATIC_DRAW);
        for (int i = 1; i <= 2; i++) {
            glEnableVertexAttribArray(i);
            glVertexAttribPointer(i, 4, GL_FLOAT, false, 32, (long) (i - 1) * 16);
            glVertexAttribDivisor(i, 1);
        }
        ready = true;
        glBindVertexArray(0);
        glActiveTexture(GL_TEXTURE0);
    }
    /**
     * Uploads payload into a new buffer, exposes it through a new buffer texture with the given
     * format on the given unit, and leaves that unit active.
     */
    private static int texBuffer(int slot, int unit, int format, ByteBuffer payload) {
        int buffer = glGenBuffers();
        glBindBuffer(GL_TEXTURE_BUFFER, buffer);
        glBufferData(GL_TEXTURE_BUFFER, payload, GL_STATIC_DRAW);
        textures[slot] = glGenTextures();
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_BUFFER, textures[slot]);
        glTexBuffer(GL_TEXTURE_BUFFER, format, buffer);
        return buffer;
    }
    private static ByteBuffer intsToBuffer(int[] values) {
        // Four bytes per int, in native byte order.
        ByteBuffer buffer = BufferUtils.createByteBuffer(values.length * 4).order(ByteOrder.nativeOrder());
        for (int value : values) buffer.putInt(value);
        return buffer.flip();
    }
    private static ByteBuffer shortsToBuffer(short[] values) {
        ByteBuffer buffer = BufferUtils.createByteBuffer(values.length * 2).order(ByteOrder.nativeOrder());
        for (short value : values) buffer.putShort(value);
        return buffer.flip();
    }
    private static ByteBuffer bytesToBuffer(byte[] values) {
        return BufferUtils.createByteBuffer(values.length).put(values).flip();
    }

    /**
     * A -1 entry in dirty requests a full upload of mask. Otherwise each dirty index is written as
     * one 4-byte sub-upload at offset index * 4, so index 10 goes to byte 40; dirty is emptied
     * either way.
     */
    static void uploadMask() {
        if (!ready) return;
        RoadData loaded = data;
        glBindBuffer(GL_TEXTURE_BUFFER, mask);
        synchronized (loaded) {
            if (loaded.dirty.remove(-1)) {
                glBufferSubData(GL_TEXTURE_BUFFER, 0L, intsToBuffer(loaded.mask));
            } else {
                for (int index : loaded.dirty) glBufferSubData(GL_TEXTURE_BUFFER, (long) index * Integer.BYTES,
                        BufferUtils.createIntBuffer(1).put(loaded.mask[index]).flip());
            }
            loaded.dirty.clear();
        }
    }

    static void bindCoverage(int program) {
        bindCoverage(program, true);
    }

    /**
     * Gives a program the coverage mask on unit 15 together with its grid origin and size. It
     * leaves that program in use and unit 0 active; participating only sets the enabled flag.
     */
    static void bindCoverage(int program, boolean participating) {
        if (!ready) return;
        Uniforms uniform = uniforms(program);
        glUseProgram(program);
        glUniform1i(uniform.coverage, 15);
        glUniform2i(uniform.coverageOrigin, data.px, data.py);
        glUniform2i(uniform.coverageSize, data.pw, data.ph);
        glActiveTexture(GL_TEXTURE0 + units[4]);
        glBindTexture(GL_TEXTURE_BUFFER, textures[4]);
        glActiveTexture(GL_TEXTURE0);
        glUniform1i(uniform.coverageEnabled, participating ? 1 : 0);
    }

    /**
     * Saves the program, vertex array, array buffer, front face, blend, cull and polygon offset
     * state, then draws and restores them; texture bindings are left as set here. Timing is
     * recorded in the finally block.
     */
    static void draw(Matrix4f projection, WorldMirror.Scene scene, float eyeX, float eyeY, float eyeZ, boolean depthOnly, boolean fogDeferred) {
        if (!ready) return;
        Telemetry.Stage stage = depthOnly ? Telemetry.Stage.DEPTH_ROADS : Telemetry.Stage.SURFACE_ROADS;
        long time = Telemetry.start(); long cpu = Telemetry.cpuNanos(); int query = Telemetry.Gpu.scope(stage);
        try {
        int previousProgram = glGetInteger(GL_CURRENT_PROGRAM);
        int previousVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int previousFrontFace = glGetInteger(GL_FRONT_FACE), previousArrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        boolean polygonOffsetWasEnabled = glIsEnabled(GL_POLYGON_OFFSET_FILL), blendWasEnabled = glIsEnabled(GL_BLEND), cullWasEnabled = glIsEnabled(GL_CULL_FACE);
        float polygonOffsetFactor = glGetFloat(GL_POLYGON_OFFSET_FACTOR), polygonOffsetUnits = glGetFloat(GL_POLYGON_OFFSET_UNITS);
        Uniforms uniform = uniforms(program);
        glUseProgram(program);
        matrix.clear();
        projection.get(matrix);
        glUniformMatrix4fv(uniform.projection, false, matrix);
        glUniform3f(uniform.origin, scene.ox(), scene.oy(), scene.oz());
        glUniform3f(uniform.eye, eyeX, eyeY, eyeZ);
        glUniform1i(uniform.depth, depthOnly ? 1 : 0);
        glUniform1i(uniform.deferredFog, fogDeferred ? 1 : 0);
        bindCoverage(program);
        for (int i = 0; i < units.length; i++) {
            glActiveTexture(GL_TEXTURE0 + units[i]);
            glBindTexture(GL_TEXTURE_BUFFER, textures[i]);
        }
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D_ARRAY, textures[5]);
        glBindVertexArray(vao);
        // With blending and culling off, quads draw opaque whichever way they face.
        glDisable(GL_BLEND);
        glDisable(GL_CULL_FACE);
        glFrontFace(GL_CW);
        glEnable(GL_POLYGON_OFFSET_FILL);
        // A negative offset pulls road depth toward the viewer, so roads pass depth tests against
        // geometry at the same height.
        glPolygonOffset(-1, -4);
        // The culled path draws only visible instances. The other path draws every record, after
        // re-pointing the attributes at the full buffer in case the culled fallback left them on
        // its packed copy.
        if (ScenarioRendering.culledRoads()) {
            draws.draw(projection, scene.ox(), scene.oy(), scene.oz(), instances);
        } else {
            RoadDraws.attributes(instances);
            glDrawArraysInstanced(GL_TRIANGLES, 0, 6, data.instances.length / 8);
            instanceSubmissions += data.instances.length / 8;
        }
        drawCount++;
        glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
        if (!polygonOffsetWasEnabled) glDisable(GL_POLYGON_OFFSET_FILL);
        if (blendWasEnabled) glEnable(GL_BLEND);
        if (cullWasEnabled) glEnable(GL_CULL_FACE);
        glFrontFace(previousFrontFace);
        glBindVertexArray(previousVao);
        glBindBuffer(GL_ARRAY_BUFFER, previousArrayBuffer);
        glUseProgram(previousProgram);
        } finally {
            Telemetry.part(stage, time, cpu, query);
        }
    }

    /**
     * Reports zeros and omits the draw section while data or draws has not been created.
     */
    static String diagnostics() {
        return " roadReady=" + ready
                + " roadInstances=" + (data == null ? 0 : data.instances.length / 8)
                + " roadDraws=" + drawCount
                + " roadNativeEdits=" + (data == null ? 0L : data.edits)
                + " roadCpuLoadMs=" + loadNanos / 1.0e6
                + " roadUniformQueries=" + uniformQueries
                + " roadReferenceInstances=" + instanceSubmissions
                + " scenarioRoadCull=" + ScenarioRendering.culledRoads()
                + (draws == null ? "" : draws.diagnostics());
    }
}
