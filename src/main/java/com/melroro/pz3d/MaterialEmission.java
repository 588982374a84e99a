/*
 * Turns the emission settings of model textures into shader uniforms: either a fixed colour or a
 * colour taken from a lamp light in the current frame. frame builds a lookup from lamp keys to
 * lights. prepare resolves a texture's emission into a Binding through that lookup, and
 * uploadPrepared sends the binding to a GL program, skipping uploads that would change nothing.
 * The lookup, the location cache and the last-uploaded values are static and shared by every
 * caller, so frame must run before the prepares of that frame's draws. Lamp keys can also be
 * remembered per position array in a weak map.
 */
package com.melroro.pz3d;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import zombie.core.properties.IsoPropertyType;
import zombie.core.textures.Texture;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoLightSwitch;

/** Emission contract carried by material ownership without retaining gameplay references. */
final class MaterialEmission {
    /**
     * Identifies a lamp by grid square and sprite name; records compare by value, so two keys
     * built from the same square and sprite are equal map keys.
     */
    record Key(int x, int y, int floor, String sprite) {}
    /**
     * Per-draw emission values filled by prepare and read by uploadPrepared; map is a GL texture
     * id, where 0 means no emission map.
     */
    static final class Binding { float r, g, b; int map; boolean nativeColor; }
    /**
     * Uniform locations for one program; GL ignores a glUniform call at location -1, which
     * glGetUniformLocation returns for a uniform the program lacks.
     */
    private record Locations(int color, int nativeColor, int mapped, int sampler) {}
    /**
     * Maps a control key to its light for the current frame; it stays empty until frame first
     * runs, so prepare finds no lamp before then.
     */
    private static Map<Key, Lights.Light> lampLights = Map.of();
    /**
     * Snapshot of the last light list, kept only while retained lamp frames are on, and used to
     * detect an unchanged list.
     */
    private static List<Lights.Light> frameLights;
    private static long frameBuilds;
    private static long frameReuses;
    private static final Map<Integer, Locations> locationCache = new HashMap<>();
    /**
     * Starts at -1, so the first uploadPrepared clears the cache and records the current
     * generation unless that generation is itself -1.
     */
    private static long generation = -1L;
    /**
     * Program of the last upload; frame and a generation change reset it to 0, so the next upload
     * to a nonzero program is sent even when the values match.
     */
    private static int lastProgram;
    private static float lastR, lastG, lastB;
    private static boolean lastNativeColor;
    private static int lastMap;

    /**
     * Weak keys let an entry go once its position array is unreachable; arrays use identity
     * equals, so a lookup needs the same array instance, not equal contents.
     */
    private static final Map<float[], Key> lensKeys =
        Collections.synchronizedMap(new WeakHashMap<>());

    /** Stable identity of a lamp fixture, retained without retaining the object. */
    static Key key(IsoObject object) {
        // Only an object on a square that is a light switch or has a light radius property gets a
        // key; anything else yields null.
        if (object == null || object.getSquare() == null
            || (!(object instanceof IsoLightSwitch) && (object.getProperties() == null
                || !object.getProperties().has(IsoPropertyType.LIGHT_RADIUS)))) {
            return null;
        }
        IsoGridSquare square = object.getSquare();
        // A missing sprite or name becomes an empty string; dropping _on_ makes lit and unlit
        // variants share a key, e.g. lamp_on_01 and lamp_01 both become lamp_01.
        String sprite = object.getSprite() == null ? "" : object.getSprite().getName();
        sprite = sprite == null ? "" : sprite.replace("_on_", "_");
        return new Key(square.x, square.y, square.z, sprite);
    }

    /**
     * With lamp null, r, g and b are the emitted colour; with a lamp, only their largest channel
     * is used, as a scale on the lamp's colour.
     */
    record State(float r, float g, float b, ModelTexture map, Key lamp) {}

    /** Build the lamp lookup once for a lighting set shared by scene draws. */
    static void frame(List<Lights.Light> lights) {
        // With retained frames on, a light list equal to the last one skips the rebuild and keeps
        // the existing lookup.
        boolean retained = ScenarioRendering.retainedLampFrames();
        if (retained && frameLights != null && frameLights.equals(lights)) {
            frameReuses += 1;
        } else {
            // putIfAbsent keeps the first light listed for each control key; lights without a
            // control never enter the lookup.
            var next = new HashMap<Key, Lights.Light>();
            for (var light : lights) {
                if (light.control() != null)
                    next.putIfAbsent(light.control(), light);
            }
            lampLights = next;
            // List.copyOf keeps an immutable snapshot, so later edits to the caller's list cannot
            // match it by accident; it throws on null elements. With retention off, the next frame
            // always rebuilds.
            frameLights = retained ? List.copyOf(lights) : null;
            frameBuilds += 1;
        }
        // Lamp colours can change between frames even when a binding's inputs do not, so the
        // upload skip state is reset on every frame, whether rebuilt or reused.
        lastProgram = 0;
    }

    static String frameDiagnostics() {
        return " emissionFrameBuilds=" + frameBuilds + " emissionFrameReuses=" + frameReuses;
    }

    /** Evaluate the same scalar colour as retained lamp lookup and shader upload. */
    static Vector3f color(State state, Map<Key, Lights.Light> lights) {
        // Same arithmetic as prepare, but against the map passed in; a lamp missing from it emits
        // zero. Example: state (0.2, 0.8, 0.5), light (1, 0.5, 0) at intensity 2 gives multiplier
        // 1.6 and about (1.6, 0.342, 0).
        if (state == null) return new Vector3f();
        if (state.lamp == null) return new Vector3f(state.r, state.g, state.b);
        var light = lights.get(state.lamp);
        if (light == null) return new Vector3f();
        float multiplier = Math.max(state.r, Math.max(state.g, state.b))
            * light.intensity();
        return new Vector3f(linear(light.r()), linear(light.g()),
            linear(light.b())).mul(multiplier);
    }

    /**
     * sRGB-to-linear transfer for one channel in 0..1; e.g. 0.5 becomes ((0.5 + 0.055) /
     * 1.055)^2.4 ≈ 0.214.
     */
    private static float linear(float value) {
        return value <= 0.04045f ? value / 12.92f
            : (float) Math.pow((value + 0.055f) / 1.055f, 2.4);
    }

    /** Resolve the lamp colour and emission map of a texture into the binding. */
    static void prepare(Binding binding, Texture texture) {
        var emission = texture instanceof ModelTexture model ? model.emission : null;
        // Every field is reset first because bindings such as sharedBinding are reused; a texture
        // without emission leaves an all-zero, unmapped binding.
        binding.r = binding.g = binding.b = 0;
        binding.map = 0;
        // nativeColor marks lamp-driven emission even when the lamp has no light this frame, in
        // which case the colour stays zero.
        binding.nativeColor = emission != null && emission.lamp != null;
        if (emission == null) return;
        if (emission.lamp == null) {
            binding.r = emission.r;
            binding.g = emission.g;
            binding.b = emission.b;
        } else {
            var light = lampLights.get(emission.lamp);
            if (light != null) {
                float multiplier = Math.max(emission.r, Math.max(emission.g,
                    emission.b)) * light.intensity();
                binding.r = linear(light.r()) * multiplier;
                binding.g = linear(light.g()) * multiplier;
                binding.b = linear(light.b()) * multiplier;
            }
        }
        if (emission.map != null && emission.map.isReady()) binding.map = emission.map.getID();
    }

    /** Upload a prepared emission binding, skipping the upload when nothing changed
     *  for the same program. */
    static void uploadPrepared(int program, Binding carrier) {
        // A new shader generation invalidates both the cached locations and the skip state.
        long updateGeneration = ShaderPrograms.generation();
        if (generation != updateGeneration) {
            locationCache.clear();
            lastProgram = 0;
            generation = updateGeneration;
        }
        // A null carrier uploads zero colour, no native flag and no map.
        float r = carrier == null ? 0 : carrier.r;
        float g = carrier == null ? 0 : carrier.g;
        float b = carrier == null ? 0 : carrier.b;
        int mapID = carrier == null ? 0 : carrier.map;
        boolean nativeColor = carrier != null && carrier.nativeColor;
        // Exact float comparison: the upload is skipped only when the program and every value
        // equal the last upload.
        if (lastProgram == program && lastR == r && lastG == g && lastB == b
            && lastNativeColor == nativeColor && lastMap == mapID) return;
        var locations = locationCache.computeIfAbsent(program, id -> new Locations(
            GL20.glGetUniformLocation(id, "materialEmission"),
            GL20.glGetUniformLocation(id, "emissionNative"),
            GL20.glGetUniformLocation(id, "emissionMapped"),
            GL20.glGetUniformLocation(id, "emissionMap")));
        GL20.glUniform3f(locations.color, r, g, b);
        GL20.glUniform1i(locations.nativeColor, nativeColor ? 1 : 0);
        GL20.glUniform1i(locations.mapped, mapID != 0 ? 1 : 0);
        // The sampler always names unit 10; with no map, the mapped flag is 0 and unit 10 is left
        // as it was.
        GL20.glUniform1i(locations.sampler, 10);
        if (mapID != 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE10); GL11.glBindTexture(GL11.GL_TEXTURE_2D, mapID);
            // Makes unit 0 active again, so binds made after this call go to unit 0 rather than
            // unit 10.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
        lastProgram = program; lastR = r; lastG = g; lastB = b;
        lastNativeColor = nativeColor; lastMap = mapID;
    }

    // Prepares into a shared binding and uploads it in one call.
    private static final Binding sharedBinding = new Binding();
    /**
     * Each call overwrites sharedBinding, so its contents reflect only the latest texture.
     */
    static void upload(int program, Texture texture) {
        prepare(sharedBinding, texture);
        uploadPrepared(program, sharedBinding);
    }

    /** Remember the lamp identity of a lens position. */
    static void remember(float[] position, Key lamp) {
        // A null lamp is ignored and leaves any earlier entry for that array in place.
        if (lamp != null) lensKeys.put(position, lamp);
    }

    /** Lamp identity remembered for a position array, or null. */
    static Key lens(float[] position) { return lensKeys.get(position); }

    private MaterialEmission() {}
}
