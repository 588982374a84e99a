/*
 * Carries per-material roughness, metallic and relief-depth settings from model textures into
 * shader uniforms and texture units. prepare fills a Binding from a texture's surface state, and
 * uploadPrepared sends it to a GL program, skipping the upload when nothing changed for the same
 * program. A split-sum lookup table is loaded lazily from resources and bound with the material
 * maps. Cached locations and last-uploaded values are static and shared; begin resets the skip
 * state for each frame. Helpers give relief eligibility, depth slope and polygon offset for a
 * layer kind.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import zombie.core.textures.Texture;

/** Opaque-model surface-response contract, evaluation, and upload. */
final class MaterialSurface {
    /**
     * The four-argument form defaults to no depth map and a depth scale of 0.
     */
    record State(float roughness, float metallic, ModelTexture roughnessMap,
                 ModelTexture metallicMap, ModelTexture depthMap, float depthScale) {
        State(float roughness, float metallic, ModelTexture roughnessMap,
            ModelTexture metallicMap) {
            this(roughness, metallic, roughnessMap, metallicMap, null, 0);
        }
    }

    private record Locations(int enabled, int values, int roughMapped, int metalMapped,
        int roughSampler, int metalSampler, int dfgSampler, int depthSampler, int depthScale) {}

    /**
     * Per-draw values; map fields are GL texture ids, where 0 means unbound, and roughness
     * defaults to 0.5, as for a texture without surface data.
     */
    static final class Binding {
        boolean enabled;
        float roughness = 0.5f, metallic;
        float depthScale;
        int roughnessMap, metallicMap, dfg, depthMap;
    }

    /** Split-sum BRDF lookup table loaded from the shader resources. */
    private static final class Environment {
        /**
         * Holder class: the table loads when Environment is first touched through environment(); a
         * load failure becomes ExceptionInInitializerError, and later accesses throw
         * NoClassDefFoundError.
         */
        static final ModelTexture texture = loadEnvironment();

        private static ModelTexture loadEnvironment() {
            try (InputStream input = MaterialSurface.class.getResourceAsStream("/shaders/pbr-dfg.rgba")) {
                if (input == null) throw new IllegalStateException("Missing material environment table");
                byte[] table = input.readAllBytes();
                // The table must be exactly 64 × 64 × 4 = 16384 bytes; any other length is
                // rejected.
                if (table.length != 64 * 64 * 4) throw new IllegalStateException("Invalid material environment table");
                return new ModelTexture(new ModelAsset.Raster(64, 64, table), true);
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    static ModelTexture environment() { return Environment.texture; }

    static void prepare(Binding binding, Texture texture) {
        // Anything but a ModelTexture with surface data yields a disabled binding with 0.5
        // roughness, zero metallic and no textures; the lookup table is requested only for enabled
        // bindings, so it first loads with the first surface material.
        var model = texture instanceof ModelTexture map ? map : null;
        var surface = model == null ? null : model.surface;
        binding.enabled = surface != null;
        binding.roughness = surface == null ? 0.5f : surface.roughness;
        binding.metallic = surface == null ? 0 : surface.metallic;
        binding.roughnessMap = surface == null || surface.roughnessMap == null
            ? 0 : surface.roughnessMap.getID();
        binding.metallicMap = surface == null || surface.metallicMap == null
            ? 0 : surface.metallicMap.getID();
        binding.dfg = surface == null ? 0 : environment().getID();
        binding.depthMap = surface == null || surface.depthMap == null
            ? 0 : surface.depthMap.getID();
        binding.depthScale = surface == null ? 0 : surface.depthScale;
    }

    /**
     * Keyed by program id, and cleared whenever ShaderPrograms.generation returns a new value.
     */
    private static final Map<Integer, Locations> locationCache = new HashMap<>();
    private static long generation = -1L;
    /**
     * Program of the last upload; 0 makes the next upload to a nonzero program run even when the
     * values match.
     */
    private static int program;
    private static int lastRoughnessMap, lastMetallicMap, lastDfg;
    private static int lastDepthMap;
    private static float lastDepthScale;
    private static float lastRoughness, lastMetallic;
    private static boolean lastEnabled;

    /** Start one frame; scene passes must not inherit cached texture-unit state. */
    static void begin() { program = 0; }

    static void uploadPrepared(int program, Binding carrier) {
        long updateGeneration = ShaderPrograms.generation();
        // A new shader generation invalidates the cached locations and the skip state.
        if (generation != updateGeneration) {
            locationCache.clear();
            MaterialSurface.program = 0;
            generation = updateGeneration;
        }
        // A null carrier counts as disabled.
        boolean enabled = carrier != null && carrier.enabled;
        // While disabled, only the enabled flag is compared, so stale values never block a skip;
        // re-enabling differs from lastEnabled and forces a full upload.
        if (MaterialSurface.program == program && lastEnabled == enabled
            && (!enabled || (lastRoughness == carrier.roughness && lastMetallic == carrier.metallic
                && lastRoughnessMap == carrier.roughnessMap && lastMetallicMap == carrier.metallicMap
                && lastDfg == carrier.dfg && lastDepthMap == carrier.depthMap
                && lastDepthScale == carrier.depthScale))) return;
        var locations = locationCache.computeIfAbsent(program, id -> new Locations(
            GL20.glGetUniformLocation(id, "surfacePbr"),
            GL20.glGetUniformLocation(id, "surfaceValues"),
            GL20.glGetUniformLocation(id, "roughnessMapped"),
            GL20.glGetUniformLocation(id, "metallicMapped"),
            GL20.glGetUniformLocation(id, "roughnessMap"),
            GL20.glGetUniformLocation(id, "metallicMap"),
            GL20.glGetUniformLocation(id, "surfaceDfg"),
            GL20.glGetUniformLocation(id, "materialDepthMap"),
            GL20.glGetUniformLocation(id, "materialDepthScale")));
        // A program without the surfacePbr uniform gets nothing, and program is not recorded, so
        // each later call redoes the cached lookup and returns here.
        if (locations.enabled < 0) return;
        GL20.glUniform1i(locations.enabled, enabled ? 1 : 0);
        MaterialSurface.program = program; lastEnabled = enabled;
        // The depth scale and sampler are set before the early return so a
        // carrier without a depth map always gets a zero scale.
        GL20.glUniform1f(locations.depthScale,
            enabled && carrier.depthMap != 0 ? carrier.depthScale : 0f);
        // The depth sampler names unit 8 on every upload, enabled or not.
        GL20.glUniform1i(locations.depthSampler, 8);
        if (!enabled) return;
        GL20.glUniform2f(locations.values, carrier.roughness, carrier.metallic);
        GL20.glUniform1i(locations.roughMapped, carrier.roughnessMap == 0 ? 0 : 1);
        GL20.glUniform1i(locations.metalMapped, carrier.metallicMap == 0 ? 0 : 1);
        GL20.glUniform1i(locations.roughSampler, 11);
        GL20.glUniform1i(locations.metalSampler, 12);
        GL20.glUniform1i(locations.dfgSampler, 13);
        // Binding id 0 unbinds the unit, so an unmapped channel leaves no texture from an earlier
        // draw.
        bindTexture(11, carrier.roughnessMap);
        bindTexture(12, carrier.metallicMap);
        bindTexture(13, carrier.dfg);
        // The relief map is bound only when the program has a depth sampler.
        if (locations.depthSampler >= 0) bindTexture(8, carrier.depthMap);
        // Restores unit 0 as active, so later binds are not sent to unit 13 or 8.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Only the enabled path records values; the skip test ignores them while disabled.
        lastRoughness = carrier.roughness; lastMetallic = carrier.metallic;
        lastRoughnessMap = carrier.roughnessMap; lastMetallicMap = carrier.metallicMap;
        lastDfg = carrier.dfg; lastDepthMap = carrier.depthMap;
        lastDepthScale = carrier.depthScale;
    }

    /** Relief displacement is offered only to kind-3 carriers with a surface depth map. */
    static boolean reliefCarrier(int kind, Texture texture) {
        return kind == 3 && texture instanceof ModelTexture model
            && model.surface != null && model.surface.depthMap() != null;
    }

    /** Relief depth slope for a layer kind; floors use kind 1. */
    static float depthSlope(int kind, boolean floor) {
        return Ground.depthSlope(floor ? 1 : kind);
    }

    /** Polygon offset units for a coplanar decal: deeper for higher kinds,
     *  shifted again for floors. */
    static float depthUnits(int kind, boolean floor) {
        // Example: kind 3 gives -2 - 3 × 2 = -8, and as a floor -2 - 6 × 2 = -14; kind 0 off the
        // floor gives -2.
        return -2f - (float) (kind + (floor ? 3 : 0)) * 2f;
    }

    private static void bindTexture(int unit, int id) {
        // Leaves the given unit active; uploadPrepared switches back to unit 0 after its binds.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    private MaterialSurface() {}
}
