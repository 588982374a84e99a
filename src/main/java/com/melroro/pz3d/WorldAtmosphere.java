/*
 * Turns captured weather into one published snapshot, applies it at the start of a frame, and from
 * it derives a culling range, shader uniforms and a volumetric fog volume. capture and wet only
 * swap a volatile reference, so a reader sees either the old state or the new one, never a mix.
 * plan (or begin) copies the snapshot into the frame's active fields; visible and lights then cull
 * against the range; volume renders the fog into a 1024-wide float atlas through one of three
 * backends; the upload methods pass the result to shaders. reset deletes every GL object it owns
 * so initialize can recreate them.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL43;

/** Shared exponential air-distance policy and volumetric fog renderer. */
final class WorldAtmosphere {
    /**
     * extinction is the clear-air base plus the weather density, as capture builds it; weather
     * keeps only the weather part, and tint may be null.
     */
    record Weather(float extinction, float cloud, float weather, Vector3f tint, FogBanks.State banks) {}

    /** Complete weather state that must be published before its dependent work starts. */
    record Snapshot(Weather weather, float wetGround) {}

    /** Clear-air base extinction that weather density is added to. */
    static final float CLEAR = .000125f;
    static final float DENSE_EXTINCTION = .20f;
    /** Transmittance at which fog is treated as opaque for culling. */
    static final float CONTRAST_EPSILON = 1f / 65536f;
    /**
     * Starts as clear air with no cloud, no tint, the bank state for zero rain and dry ground, so
     * reads before the first capture still get a full snapshot.
     */
    private static volatile Snapshot capturedState =
            new Snapshot(new Weather(CLEAR, 0, 0, null, FogBanks.snapshot(0)), 0f);
    /**
     * Frame-local copy set only by applySnapshot, so a capture in the middle of a frame does not
     * change what later reads in that frame see.
     */
    private static Weather activeWeather = capturedState.weather();
    private static float activeWetGround;
    /**
     * volumeReady becomes true only after the pack step of a finished volume pass;
     * analyticRoomsActive marks clear air inside a shelter, where the enclosure texture is sampled
     * instead of the atlas.
     */
    private static boolean enabled, volumeReady, analyticRoomsActive;
    private static boolean clearAirOnly;
    /**
     * Cached together with enclosure and clearAirOnly, because clearAllowance scans the whole
     * exterior array.
     */
    private static float clearAllowanceDistance;
    /**
     * Infinity disables culling; plan makes it finite only for dimensional frames.
     */
    private static float range = Float.POSITIVE_INFINITY;
    private static float eyeX, eyeY, eyeZ;
    private static Enclosure.Field enclosure, uploadedEnclosure;
    /**
     * GL object names; zero means not created yet. initialize creates them once, keyed on texture,
     * and reset deletes and zeroes them.
     */
    private static int program, fixedProgram, parallelProgram, computeProgram, vao, texture, auxTexture, framebuffer;
    /**
     * atlasHeight is the row count of the 1024-wide atlas; atlasBase is the number of rows
     * reserved at the bottom for the enclosure copy.
     */
    private static int enclosureFramebuffer, atlasHeight, atlasBase;
    /**
     * allocatedQuality records the quality the atlas was sized for, so a quality change forces
     * reallocation.
     */
    private static RenderQuality.Fog fogQuality = RenderQuality.DEFAULT.fog(), allocatedQuality;
    private static long storageAllocations;
    private static boolean parallel, compute; private static int viewWidth = 1, viewHeight = 1;
    private static int rejected, submitted;
    /**
     * A null override means the current GL_FRAMEBUFFER_SRGB state decides linear output;
     * lightingState keeps the last volume pass's lighting for uploadView.
     */
    private static Boolean linearOverride; private static Lighting.State lightingState;
    /**
     * Scene-relative viewer position stored by the last volume pass and reused by later uploads.
     */
    private static float originX, originY, originZ;
    private static Enclosure.Field roomField; private static float sceneOffsetX, sceneOffsetY, sceneOffsetZ;
    private static boolean indoor, overhead;

    private WorldAtmosphere() {}

    static void quality(RenderQuality.Fog fog) { fogQuality = fog; }
    /**
     * Each atlas texel costs 16 bytes in the RGBA32F texture and 4 in the R32F aux texture, hence
     * 20. For example, height 100 gives 1024*100*20 = 2,048,000 bytes, plus the parallel backend's
     * storage.
     */
    static long volumeBytes() {
        return 1024L * atlasHeight * 20L + FogParallel.bytes();
    }
    /**
     * Overhead mode makes uploads use the stored origin and makes visible ignore the vertical
     * axis.
     */
    static void overhead(boolean value) { overhead = value; }
    static void output(boolean linear) { linearOverride = linear; }
    static void endOutput() { linearOverride = null; }

    /** Mean solar transmittance after water and cloud, termination-safe at geometric sunset. */
    static float solarTransmission(float density, float cloud, float sunHeight) {
        // The sun-height divisor is floored at .12 to avoid dividing by zero; full cloud leaves 5
        // percent.
        float value = (float) Math.exp(-Math.max(0f, density) * 24f / Math.max(.12f, sunHeight))
                * (1f - .95f * cloud * cloud);
        // Example: density .01 at sun height .05 (floored to .12) gives exp(-2) ≈ .135; cloud .5
        // scales that by 1 - .95*.25 = .7625, giving ≈ .103 before the value is passed through
        // Lighting.smooth over .01 to .03 of itself.
        return value * Lighting.smooth(.01f, .03f, value);
    }

    /**
     * Captures with no tint.
     */
    static void capture(float rain, float humidity, float cloud) {
        capture(rain, humidity, cloud, null);
    }

    /**
     * Keeps the previously captured ground wetness.
     */
    static void capture(float rain, float humidity, float cloud, Vector3f tint) {
        capture(rain, humidity, cloud, tint, capturedState.wetGround());
    }

    /** Captures and publishes one coherent weather state; never mutates the current one. */
    static void capture(float rain, float humidity, float cloud, Vector3f tint, float wetGround) {
        // Inputs are clamped before use, and the tint is copied into the new snapshot, so later
        // changes to the caller's vector do not leak into published state.
        rain = Lighting.clamp(rain);
        humidity = Lighting.clamp(humidity);
        cloud = Lighting.clamp(cloud);
        // Example with fog multiplier 1, rain .5 and humidity 1: .25*.2 + .0005 = .0505, so
        // extinction = .000125 + .0505 = .050625.
        float weather = weatherDensity(rain, humidity);
        // The base is clear-air haze; weather density is added on top of it.
        capturedState = new Snapshot(new Weather(CLEAR + weather, cloud, weather,
                tint == null ? null : new Vector3f(tint), FogBanks.snapshot(rain)), Lighting.clamp(wetGround));
    }

    /**
     * Replaces only the wetness and reuses the existing weather record.
     */
    static void wet(float wetGround) {
        capturedState = new Snapshot(capturedState.weather(), Lighting.clamp(wetGround));
    }

    static Snapshot snapshot() { return capturedState; }

    /** Weather extinction from rain and humidity, scaled by the fog settings. */
    static float weatherDensity(float rain, float humidity) {
        // Rain counts quadratically and humidity barely; the first fog setting scales both, so
        // setting it to zero removes weather density entirely.
        return (rain * rain * .2f + humidity * .0005f) * FogSettings.snapshot().values()[0];
    }

    /** Publishes the latest captured weather snapshot and resets the transient volume state. */
    static void begin() { applySnapshot(snapshot()); }

    /** Applies one complete snapshot atomically from the perspective of later reads in the frame. */
    private static void applySnapshot(Snapshot snapshot) {
        activeWeather = snapshot.weather();
        // In separate-clear-air mode the CLEAR base is dropped, so extinction equals the weather
        // part alone and zero weather means no fog at all.
        if (ScenarioRendering.separateClearAir())
            activeWeather = new Weather(activeWeather.weather(), activeWeather.cloud(), activeWeather.weather(),
                    activeWeather.tint(), activeWeather.banks());
        activeWetGround = snapshot.wetGround();
        // Clears volume flags so uniforms uploaded before the next volume pass never point at a
        // previous frame's volume.
        analyticRoomsActive = false;
        volumeReady = false;
    }

    /**
     * Packs extinction (at 1e-7 resolution, shifted 16 bits), cloud (1e-3) and wetness (1e-4) into
     * one number that changes when any of them changes at those resolutions; e.g. cloud .5
     * contributes 500.
     */
    static long revision() {
        return (Math.round(activeWeather.extinction() * 1e7) << 16)
                ^ Math.round(activeWeather.cloud() * 1_000) ^ Math.round(activeWetGround * 10_000);
    }

    /** Conservative transmittance cutoff; the real alpha remains governed by Beer-Lambert. */
    static float cutoff(float extinction, float olderMargin) {
        // Solves exp(-k*d) = 1/65536 for d = ln(65536)/k ≈ 11.09/k. Example: k = .050625 gives
        // about 219 units and clear air .000125 about 88,700, plus the margin; k = 0 divides to
        // positive infinity, so nothing is culled.
        return (float) (-Math.log(CONTRAST_EPSILON) / extinction) + olderMargin;
    }

    /**
     * Plans against the most recently captured snapshot.
     */
    static void plan(Enclosure.Field field, float x, float y, float z, boolean dimensional) {
        plan(snapshot(), field, x, y, z, dimensional);
    }

    /** Freezes the viewer position and computes the fog culling range. */
    static void plan(Snapshot captured, Enclosure.Field field, float x, float y, float z, boolean dimensional) {
        // The snapshot is applied first so the range below uses this frame's weather; the culling
        // counters restart per plan.
        applySnapshot(captured);
        enabled = dimensional; eyeX = x; eyeY = y; eyeZ = z; submitted = 0; rejected = 0;
        boolean weatherOnly = ScenarioRendering.separateClearAir() && activeWeather.weather() == 0f;
        // The allowance is recomputed only when the field reference or the weather-only mode
        // changes; in weather-only mode it is zero.
        if (enclosure != field || clearAirOnly != weatherOnly) {
            enclosure = field;
            clearAirOnly = weatherOnly;
            clearAllowanceDistance = weatherOnly ? 0f : clearAllowance(field);
        }
        // The margin adds the shelter diagonal and 3 more units in overhead mode; non-dimensional
        // frames get an infinite range.
        range = dimensional
                ? cutoff(FogBanks.minimum(activeWeather.extinction(), activeWeather.weather(), activeWeather.banks().amount()),
                        clearAllowanceDistance + (overhead ? 3f : 0f)) : Float.POSITIVE_INFINITY;
    }

    /** Maximum possible 3D diagonal through the shelter excluded from clear-air density. */
    static float clearAllowance(Enclosure.Field field) {
        // No field means no shelter allowance.
        if (field == null) return 0f;
        // Maximums start at -1, so maxX < 0 after the loop means no interior cell was found.
        int minX = field.width(), minY = field.height(), minZ = field.levels(), maxX = -1, maxY = -1, maxZ = -1;
        // Cells are stored x-fastest, index = (z*height + y)*width + x. Example: width 10, height
        // 8, i = 173 gives x = 3, y = 17 % 8 = 1, z = 173 / 80 = 2.
        for (int i = 0; i < field.exterior().length; i++) if (field.exterior()[i] == 0) {
            int x = i % field.width();
            int y = (i / field.width()) % field.height(), z = i / (field.width() * field.height());
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        // Diagonal of the interior bounding box in cells, with levels scaled by 2.44949 as
        // elsewhere in this class; a 4x3x1 box gives sqrt(16 + 9 + 6.0) ≈ 5.57.
        return maxX < 0 ? 0f : (float) Math.sqrt(Math.pow(maxX - minX + 1, 2) + Math.pow(maxY - minY + 1, 2)
                + Math.pow((maxZ - minZ + 1) * 2.44949f, 2));
    }
    /**
     * Tests the distance from the eye to the nearest point of an axis-aligned box; each axis term
     * is zero when the eye lies within that axis's span. Example: box x 10..12 with eye x 15 gives
     * dx = 3.
     */
    static boolean visible(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        float dx = Math.max(0f, Math.max(minX - eyeX, eyeX - maxX));
        float dy = Math.max(0f, Math.max(minY - eyeY, eyeY - maxY));
        float dz = Math.max(0f, Math.max(minZ - eyeZ, eyeZ - maxZ));
        // Overhead mode drops the vertical term, so culling becomes a horizontal disc; every call
        // also counts as submitted or rejected for diagnostics.
        boolean result = dx * dx + dy * dy + (overhead ? 0f : dz * dz) <= range * range;
        if (result) submitted++;
        else rejected++;
        return result;
    }

    /**
     * Allocates only at the first culled light, copying the visible prefix before it, and returns
     * the original list unchanged when every light survives; otherwise it returns an unmodifiable
     * copy. Each light also increments the visible counters.
     */
    static List<Lights.Light> lights(List<Lights.Light> original) {
        ArrayList<Lights.Light> filtered = null;
        for (int i = 0; i < original.size(); i++) {
            Lights.Light light = original.get(i);
            float radius = light.radius();
            boolean visible = visible(light.x() - radius, light.y() - radius, light.z() - radius,
                    light.x() + radius, light.y() + radius, light.z() + radius);
            if (!visible && filtered == null) filtered = new ArrayList<>(original.subList(0, i));
            else if (visible && filtered != null) filtered.add(light);
        }
        return filtered == null ? original : List.copyOf(filtered);
    }

    static float range() { return range; }
    static boolean enabled() { return enabled; }
    /**
     * True only for a dimensional frame whose volume pass finished packing.
     */
    static boolean hasVolume() { return enabled&&volumeReady; }

    /** Re-uploads the uniforms of the last volume pass's view. */
    static void uploadView(int display) {
        // Does nothing until a volume pass has stored lighting, then repeats that pass's origin
        // and enabled flag.
        if (lightingState != null) upload(display, lightingState, originX, originY, originZ, enabled);
    }

    /** Packs the post-composite rain program's water and volumetric lighting. */
    static void uploadRain(int display, Lighting.State lighting, float x, float y, float z) {
        // Bank uniforms use the scene offset stored by the last volume pass, not the position
        // passed in.
        upload(display, lighting, x, y, z, enabled);
        FogBanks.upload(display, activeWeather.banks(), sceneOffsetX, sceneOffsetY, sceneOffsetZ);
    }

    /**
     * One-line key=value summary of the fog state and the counters from the latest plan.
     */
    static String diagnostics() {
        return " fogExtinction=" + activeWeather.extinction()
                + " fogRange=" + range + " fogVolume=" + volumeReady
                + " fogClearFar=" + (ScenarioRendering.clearFarAir() ? 1 : 0)
                + " fogWeatherOnly=" + (ScenarioRendering.separateClearAir() ? 1 : 0)
                + " fogAnalyticRooms=" + analyticRoomsActive
                + " fogBackend=" + (compute ? "compute" : "geometry") + " fogParallel=" + parallel
                + " fogShelterBounds=" + Enclosure.traceBounds()
                + " fogGrid=" + fogQuality.width() + "x" + fogQuality.height() + "x" + fogQuality.slices()
                + " fogStorageAllocations=" + storageAllocations
                + " fogStorageHeight=" + atlasHeight + " fogStorageBase=" + atlasBase
                + " fogStorageRetained=" + ScenarioRendering.retainFogStorage()
                + " fogVolumeBytes=" + volumeBytes() + " fogSubmitted=" + submitted + " fogRejected=" + rejected;
    }

    /** Uploads the atmosphere uniforms using texture unit 3. */
    static void upload(int display, Lighting.State lighting, float x, float y, float z, boolean dimensional) {
        upload(display, lighting, x, y, z, dimensional, 3);
    }

    /**
     * One binding reused by every upload; each call overwrites the fields it sets before passing
     * it on.
     */
    private static final AtmosphereUniforms.Binding uniformBinding = new AtmosphereUniforms.Binding();

    static void upload(int display, Lighting.State lighting, float x, float y, float z, boolean dimensional, int textureUnit) {
        AtmosphereUniforms.Binding binding = uniformBinding;
        binding.weather = activeWeather;
        // In overhead mode the stored volume origin replaces the caller's position, so all passes
        // share the fog volume's viewpoint.
        binding.x = overhead ? originX : x; binding.y = overhead ? originY : y; binding.z = overhead ? originZ : z;
        binding.enabled = dimensional; binding.overhead = overhead; binding.volume = volumeReady;
        binding.analyticRooms = analyticRoomsActive; binding.indoor = indoor;
        binding.clearFar = ScenarioRendering.clearFarAir();
        // An explicit output override wins; otherwise linear output follows whether sRGB
        // framebuffer conversion is enabled right now.
        binding.linear = linearOverride != null ? linearOverride : GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        binding.wet = activeWetGround; binding.unit = textureUnit;
        binding.width = viewWidth; binding.height = viewHeight;
        binding.atlasHeight = atlasHeight; binding.atlasBase = atlasBase;
        // Analytic rooms sample the enclosure texture directly, since no fog atlas was built for
        // them.
        binding.texture = analyticRoomsActive ? Enclosure.texture() : texture; binding.fog = fogQuality;
        binding.shelter = roomField == null ? null : Enclosure.bounds(roomField);
        // Room origin is made scene-relative with the stored offsets, and z levels use the same
        // 2.44949 scale as isInsideRoom; a null field sends zeros.
        binding.roomX = roomField == null ? 0 : roomField.x() - sceneOffsetX;
        binding.roomY = roomField == null ? 0 : roomField.y() - sceneOffsetY;
        binding.roomZ = roomField == null ? 0 : roomField.z() * 2.44949f - sceneOffsetZ;
        binding.roomWidth = roomField == null ? 0 : roomField.width();
        binding.roomHeight = roomField == null ? 0 : roomField.height();
        binding.roomLevels = roomField == null ? 0 : roomField.levels();
        AtmosphereUniforms.upload(display, lighting, binding);
    }

    static void uploadWorld(int display, Lighting.State lighting, float x, float y, float z, boolean dimensional, int textureUnit) {
        // Adds the eye and room origin in world coordinates, with no scene offset removed, and in
        // overhead mode sends the eye frozen by plan.
        upload(display, lighting, x, y, z, dimensional, textureUnit);
        GL20.glUniform3f(GL20.glGetUniformLocation(display, "airEye"),
                overhead ? eyeX : x, overhead ? eyeY : y, overhead ? eyeZ : z);
        if (roomField != null) GL20.glUniform3f(GL20.glGetUniformLocation(display, "airRoomOrigin"),
                roomField.x(), roomField.y(), roomField.z() * 2.44949f);
    }
    /**
     * Converts an sRGB-encoded colour to linear per channel into a new vector.
     */
    static Vector3f linear(Vector3f v) { return new Vector3f(linear(v.x), linear(v.y), linear(v.z)); }
    static float linear(float value) {
        // Standard sRGB decoding: .04 maps to about .0031 on the linear segment, and .5 to about
        // .214 on the power curve.
        return value <= .04045f ? value / 12.92f : (float) Math.pow((value + .055f) / 1.055f, 2.4);
    }

    /** Integrates the camera volume once, while the caller's final-output state is saved. */
    static void volume(Matrix4f view, int width, int height, WorldMirror.Scene scene, Enclosure.Field shelter,
            Lighting.State lighting, float x, float y, float z, List<Lights.Light> lights, Torch.State torch, List<RadialLights.Source> localLights) throws Exception {
        long cpu0 = Telemetry.cpuNanos(), gpu0 = Telemetry.start();
        FogMetrics.begin();
        try { renderVolume(view, width, height, scene, shelter, lighting, x, y, z, lights, torch, localLights); }
        finally {
            FogMetrics.end();
            long gpu1 = Telemetry.start(), cpu1 = Telemetry.cpuNanos();
            // A sample is recorded only when the CPU clock reading is valid and did not run
            // backwards.
            if (cpu0 >= 0 && cpu1 >= cpu0) {
                Telemetry.cpuSample(Telemetry.Stage.FOG, cpu1 - cpu0);
                ScenarioDiagnostics.threadCpu(Telemetry.Stage.FOG, gpu0, gpu1, cpu1 - cpu0);
            }
        }
    }

    private static void renderVolume(Matrix4f view, int width, int height, WorldMirror.Scene scene,
            Enclosure.Field shelter, Lighting.State lighting, float x, float y, float z, List<Lights.Light> lights,
            Torch.State torch, List<RadialLights.Source> localLights) throws Exception {
        // In overhead mode the viewer position becomes the eye frozen by plan, made
        // scene-relative.
        if (overhead) { x = eyeX - scene.ox(); y = eyeY - scene.oy(); z = eyeZ - scene.oz(); }
        // View state is stored and the volume flags cleared before any early return, so later
        // uploads describe this frame even when no volume is built.
        viewWidth = width; viewHeight = height; volumeReady = false; analyticRoomsActive = false; lightingState = lighting;
        originX = x; originY = y; originZ = z;
        roomField = shelter; sceneOffsetX = scene.ox(); sceneOffsetY = scene.oy(); sceneOffsetZ = scene.oz();
        // isInsideRoom works in world cells, so the scene offsets are added back.
        indoor = isInsideRoom(shelter, x + sceneOffsetX, y + sceneOffsetY, z + sceneOffsetZ);
        if (!enabled) return;
        if (ScenarioRendering.separateClearAir() && activeWeather.weather() == 0f) return;
        // With almost no weather no volume is integrated; inside a shelter with analytic clear
        // rooms enabled, the enclosure is prepared for direct sampling instead.
        if (activeWeather.weather() < 1e-5f && (clearAllowanceDistance == 0f || ScenarioRendering.analyticClearRooms())) {
            analyticRoomsActive = shelter != null && clearAllowanceDistance > 0f && ScenarioRendering.analyticClearRooms();
            if (analyticRoomsActive) Enclosure.prepare(shelter);
            return;
        }
        // Flow data is requested only when fog banks are present.
        if (activeWeather.banks().amount() > 0f) FogFlow.request(shelter, scene.ox(), scene.oy(), scene.oz());

        long cpuStart = Telemetry.start(), cpuThreadStart = Telemetry.cpuNanos();
        int section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_INIT);
        initialize();
        // These bindings and the sRGB state are read before the attribute push and restored one by
        // one in the finally block.
        int target = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING), previousShader = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int readTarget = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), previousTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // sRGB conversion is turned off so the float atlas receives raw values; depth, blend,
            // scissor and culling would otherwise drop or mix fog writes.
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB); GL11.glDisable(GL11.GL_DEPTH_TEST); GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_SCISSOR_TEST); GL11.glDisable(GL11.GL_CULL_FACE); GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);
            GL11.glColorMask(true, true, true, true);
            Telemetry.part(Telemetry.Stage.FOG_INIT, cpuStart, cpuThreadStart, section);

            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_STORAGE);
            // The reserved rows are the shelter height times levels rounded up to eights. Example:
            // height 20 and 10 levels give 20*2 = 40, and with 30 quality rows the atlas needs 40
            // + 60 = 100 rows.
            int basement = shelter == null ? 1 : shelter.height() * ((shelter.levels() + 7) / 8);
            int rows = fogQuality.rows(), required = basement + rows * 2;
            GL13.glActiveTexture(GL13.GL_TEXTURE0); GL11.glBindTexture(GL_TEXTURE_2D, texture);
            // Storage is reallocated on first use, on a quality change, when it is too small, or
            // when retention is off and the size differs. Clearing uploadedEnclosure forces the
            // enclosure to be copied again into the new storage.
            if (atlasHeight == 0 || !fogQuality.equals(allocatedQuality) || required > atlasHeight
                    || (!ScenarioRendering.retainFogStorage() && atlasHeight != required)) {
                int previousAtlas = atlasHeight; long allocationStart = System.nanoTime();
                atlasHeight = required; allocatedQuality = fogQuality; uploadedEnclosure = null;
                // A zero data pointer allocates the texture without initial contents.
                GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, 1024, atlasHeight, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
                GL11.glBindTexture(GL_TEXTURE_2D, auxTexture);
                GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL30.GL_R32F, 1024, atlasHeight, 0, GL11.GL_RED, GL11.GL_FLOAT, 0L);
                storageAllocations++;
                ScenarioDiagnostics.event("fog-storage-allocated", "previous=" + previousAtlas + " height=" + atlasHeight
                        + " base=" + basement + " quality=" + fogQuality + " wallNs=" + (System.nanoTime() - allocationStart));
            }
            atlasBase = basement;
            Telemetry.part(Telemetry.Stage.FOG_STORAGE, cpuStart, cpuThreadStart, section);

            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_ENCLOSURE);
            Enclosure.upload(program, shelter, scene);
            // The enclosure rows are copied into the bottom of the atlas only when the field
            // reference changes since the last copy.
            if (shelter != null && uploadedEnclosure != shelter) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, enclosureFramebuffer);
                GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, Enclosure.texture(), 0);
                GL13.glActiveTexture(GL13.GL_TEXTURE0); GL11.glBindTexture(GL_TEXTURE_2D, texture);
                GL11.glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 0, 0,
                        shelter.width() * 8, basement);
                uploadedEnclosure = shelter;
            }
            Telemetry.part(Telemetry.Stage.FOG_ENCLOSURE, cpuStart, cpuThreadStart, section);

            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_TARGET);
            // Both atlas textures are bound as draw targets; an incomplete framebuffer throws, and
            // the finally block still restores the caller's state.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, auxTexture, 0);
            GL20.glDrawBuffers(new int[] { GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1 });
            if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("Fog framebuffer incomplete");
            // The viewport spans the whole atlas.
            GL11.glViewport(0, 0, 1024, atlasHeight); GL30.glBindVertexArray(vao);
            Telemetry.part(Telemetry.Stage.FOG_TARGET, cpuStart, cpuThreadStart, section);

            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_INPUT);
            Matrix4f inverse = new Matrix4f(view).invert();
            // Settings, flow and wind time are read once so that, on the parallel path, the
            // lighting and density programs get identical inputs.
            FogSettings.State fogSettings = FogSettings.snapshot();
            FogFlow.Frame flow = FogFlow.current();
            double windTime = FogBanks.windState().time();
            uploadDensityPass(program, inverse, scene, shelter, lighting, x, y, z);
            Lights.upload(program, lights, scene);
            Lighting.upload(program, lighting);
            ShadowMap.upload(program);
            PointShadows.upload(program);
            Torch.upload(program, torch, scene);
            RadialLights.upload(program, localLights, scene);
            FogBanks.upload(program, activeWeather.banks(), scene.ox(), scene.oy(), scene.oz(), fogSettings, flow, windTime);
            Telemetry.part(Telemetry.Stage.FOG_INPUT, cpuStart, cpuThreadStart, section);

            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_DISPATCH);
            // The parallel backend also feeds the density program before dispatching; compute
            // dispatches one grid; the geometry path draws points with no vertex buffer.
            if (parallel) {
                uploadDensityPass(FogParallel.density(), inverse, scene, shelter, lighting, x, y, z);
                FogBanks.upload(FogParallel.density(), activeWeather.banks(), scene.ox(), scene.oy(), scene.oz(), fogSettings, flow, windTime);
                FogParallel.dispatch(texture, auxTexture, fogQuality, atlasBase);
            } else if (compute)
                FogComputeBindings.dispatch(texture, auxTexture, fogQuality.width(), fogQuality.height());
            else // One point per fog grid column.
                GL11.glDrawArrays(GL11.GL_POINTS, 0, fogQuality.width() * fogQuality.height());
            Telemetry.part(Telemetry.Stage.FOG_DISPATCH, cpuStart, cpuThreadStart, section);

            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_PACK);
            // Copies the aux attachment's band starting at atlasBase into the rows just above it
            // in the main texture, so one texture holds both bands; only after this does
            // volumeReady become true.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT1); GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL_TEXTURE_2D, texture);
            GL11.glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, atlasBase + rows, 0, atlasBase,
                    fogQuality.width() * 8, rows);
            volumeReady = true;
            // Setting section to -1 marks the last scope as already closed.
            Telemetry.part(Telemetry.Stage.FOG_PACK, cpuStart, cpuThreadStart, section); section = -1;
        } finally {
            // Closes a GPU scope left open when a stage threw.
            if (section >= 0) Telemetry.Gpu.scopeEnd(section);
            cpuStart = Telemetry.start(); cpuThreadStart = Telemetry.cpuNanos();
            section = Telemetry.Gpu.scope(Telemetry.Stage.FOG_RESTORE);
            try {
                // Bindings and program are restored before the attribute pop, then the active
                // texture unit and the exact previous sRGB state.
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target); GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readTarget);
                GL30.glBindVertexArray(previousVao); GL20.glUseProgram(previousShader); GraphicsState.pop();
                GL13.glActiveTexture(previousTexture);
                if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB); else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            } finally { Telemetry.part(Telemetry.Stage.FOG_RESTORE, cpuStart, cpuThreadStart, section); }
        }
    }

    /**
     * Gives a fog program the enclosure, the atmosphere uniforms with fog enabled, and the inverse
     * view matrix.
     */
    private static void uploadDensityPass(int display, Matrix4f inverse, WorldMirror.Scene scene, Enclosure.Field shelter,
            Lighting.State lighting, float x, float y, float z) {
        Enclosure.upload(display, shelter, scene);
        upload(display, lighting, x, y, z, true);
        ShadowMap.uniform(display, "fogInverse", inverse);
    }

    /**
     * Converts world coordinates to cells relative to the field origin, dividing z by 2.44949, and
     * reports an interior cell (exterior value 0). Example: field x 100 and world x 103.7 give sx
     * = 3.
     */
    private static boolean isInsideRoom(Enclosure.Field field, float x, float y, float z) {
        if (field == null) return false;
        int sx = (int) Math.floor(x) - field.x(), sy = (int) Math.floor(y) - field.y(),
                sz = (int) Math.floor(z / 2.44949f) - field.z();
        return sx >= 0 && sy >= 0 && sz >= 0 && sx < field.width() && sy < field.height()
                && sz < field.levels() && field.exterior()[(sz * field.height() + sy) * field.width() + sx] == 0;
    }

    /**
     * The backend is chosen on every call. A positive scenario preference forces compute and a
     * negative one forbids it; zero defers to the system property, where "auto" chooses compute
     * except in overhead mode. Compute always requires the capability.
     */
    private static void initialize() throws Exception {
        String mode = System.getProperty("pz3d.fogCompute", "auto");
        int preferredBackend = ScenarioRendering.fogBackend();
        compute = GraphicsCapabilities.current().fogCompute()
                && (preferredBackend > 0 || preferredBackend == 0 && (mode.equals("true") || mode.equals("auto") && !overhead));
        int preferredParallel = ScenarioRendering.fogParallel();
        parallel = compute && (preferredParallel > 0 || preferredParallel == 0
                && !System.getProperty("pz3d.fogParallel", "true").equals("false"));
        // Each backend's program is linked once and cached; leaving the parallel backend retires
        // its images.
        if (parallel) { parallelProgram = FogParallel.lighting(); FogParallel.resize(fogQuality); program = parallelProgram; }
        else if (compute) { FogParallel.retireImages(); if (computeProgram == 0) computeProgram = linkFogProgram(true); program = computeProgram; }
        else { FogParallel.retireImages(); if (fixedProgram == 0) fixedProgram = linkFogProgram(false); program = fixedProgram; }
        // GL objects are created only on the first call, or after reset zeroed texture.
        if (texture != 0) return;
        vao = GL30.glGenVertexArrays(); framebuffer = GL30.glGenFramebuffers();
        enclosureFramebuffer = GL30.glGenFramebuffers();
        texture = GL11.glGenTextures(); auxTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL_TEXTURE_2D, auxTexture);
        // The aux texture uses nearest filtering, while the main atlas filters linearly and clamps
        // at its edges.
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    }

    /**
     * Compiles one compute shader or a vertex, geometry and fragment trio and links them. A
     * compile or link failure throws with the GL info log; shader objects are always deleted
     * afterwards, and the program is deleted unless linking succeeded.
     */
    private static int linkFogProgram(boolean computeProgram) throws Exception {
        int program = GL20.glCreateProgram(); int[] shaders = new int[3]; boolean linked = false;
        try {
            String[] names = computeProgram ? new String[] { "fog_volume.comp" }
                    : new String[] { "fog_volume.vert", "fog_volume.geom", "fog_volume.frag" };
            int[] types = computeProgram ? new int[] { GL43.GL_COMPUTE_SHADER }
                    : new int[] { GL20.GL_VERTEX_SHADER, GL32.GL_GEOMETRY_SHADER, GL20.GL_FRAGMENT_SHADER };
            for (int i = 0; i < names.length; i++) {
                shaders[i] = GL20.glCreateShader(types[i]);
                GL20.glShaderSource(shaders[i], GraphicsCapabilities.shader(Renderer.source(names[i])));
                GL20.glCompileShader(shaders[i]);
                if (GL20.glGetShaderi(shaders[i], GL20.GL_COMPILE_STATUS) == 0)
                    throw new IllegalStateException(names[i] + ": " + GL20.glGetShaderInfoLog(shaders[i]));
                GL20.glAttachShader(program, shaders[i]);
            }
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            linked = true; return program;
        } finally {
            for (int shader : shaders) if (shader != 0) GL20.glDeleteShader(shader);
            if (!linked) GL20.glDeleteProgram(program);
        }
    }

    /**
     * Restores default quality and flags, resets the helper systems and deletes the GL objects
     * this class created, zeroing their names so initialize builds fresh ones; it needs the GL
     * context current.
     */
    static void reset() {
        allocatedQuality = null; storageAllocations = 0; FogFlow.reset(); FogMetrics.reset(); FogParallel.reset();
        fogQuality = RenderQuality.DEFAULT.fog(); overhead = false; roomField = null; indoor = false; FogBanks.reset();
        if (fixedProgram != 0) GL20.glDeleteProgram(fixedProgram);
        if (computeProgram != 0) GL20.glDeleteProgram(computeProgram);
        if (texture != 0) GL11.glDeleteTextures(texture); if (auxTexture != 0) GL11.glDeleteTextures(auxTexture);
        if (vao != 0) GL30.glDeleteVertexArrays(vao); if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
        if (enclosureFramebuffer != 0) GL30.glDeleteFramebuffers(enclosureFramebuffer);
        atlasHeight = enclosureFramebuffer = framebuffer = vao = auxTexture = texture = computeProgram = parallelProgram = fixedProgram = program = 0;
        parallel = compute = enabled = analyticRoomsActive = volumeReady = false; range = Float.POSITIVE_INFINITY;
        uploadedEnclosure = null; enclosure = null; lightingState = null; clearAllowanceDistance = 0f;
    }
}
