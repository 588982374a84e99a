/*
 * Loads a bundled JSON table of baked lamp positions once, during class initialisation, and
 * answers lookups against it. Each vehicle entry records the model file, texture mask, scale and
 * offset it was baked against, plus a map from lamp id to a chassis-space position in metres. The
 * script-based lookup returns a position only while the live script still matches those recorded
 * values, and null otherwise. power turns a lamp's base intensity and its on and brake state into
 * the beam strength the renderer is expected to use.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;
import org.json.JSONArray;
import org.json.JSONObject;

import zombie.scripting.objects.VehicleScript;

final class VehicleLampLayout {
    private record Layout(
            String file,
            String mask,
            float scale,
            Vector3f offset,
            Map<String, Vector3f> positions) {
    }

    /**
     * Filled during static initialisation; any failure surfaces as ExceptionInInitializerError, so
     * a missing or malformed resource makes the class unusable instead of leaving an empty table.
     */
    private static final Map<String, Layout> layouts = loadLayouts();

    /**
     * Requires exactly three entries; a NaN or infinite component fails isFinite and throws.
     */
    private static Vector3f parseVector(JSONArray values) {
        if (values.length() != 3) {
            throw new IllegalArgumentException("Invalid vehicle lamp vector");
        }
        var vector = new Vector3f(
                values.getFloat(0),
                values.getFloat(1),
                values.getFloat(2));
        if (!vector.isFinite()) {
            throw new IllegalArgumentException("Nonfinite vehicle lamp position");
        }
        return vector;
    }

    private static Map<String, Layout> loadLayouts() {
        try (InputStream stream = VehicleLampLayout.class.getResourceAsStream(
                "/authoring/vehicle-lamps.json")) {
            if (stream == null) {
                throw new IOException("Missing baked vehicle lamp positions");
            }
            var root = new JSONObject(new String(
                    stream.readAllBytes(),
                    StandardCharsets.UTF_8));
            // Only schema 1 in the "native-chassis-metres" frame is accepted, and this is checked
            // before any vehicle entry is read.
            if (root.getInt("schema") != 1
                    || !root.getString("frame").equals("native-chassis-metres")) {
                throw new IOException("Invalid vehicle lamp layout schema");
            }
            var layouts = new HashMap<String, Layout>();
            var vehicles = root.getJSONObject("vehicles");
            for (String fullName : (Set<String>) vehicles.keySet()) {
                var vehicle = vehicles.getJSONObject(fullName);
                var positions = new HashMap<String, Vector3f>();
                var values = vehicle.getJSONObject("positions");
                for (String id : (Set<String>) values.keySet()) {
                    positions.put(id, parseVector(values.getJSONArray(id)));
                }
                layouts.put(fullName, new Layout(
                        vehicle.getString("file"),
                        vehicle.getString("mask"),
                        vehicle.getFloat("scale"),
                        parseVector(vehicle.getJSONArray("offset")),
                        Map.copyOf(positions)));
            }
            return Map.copyOf(layouts);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    static Vector3f position(String fullName, String id) {
        var layout = layouts.get(fullName);
        var position = layout == null ? null : layout.positions.get(id);
        // Hands back a new vector so callers can mutate it without changing the stored position;
        // an unknown vehicle or lamp id gives null.
        return position == null ? null : new Vector3f(position);
    }

    static Vector3f position(VehicleScript script, String id) {
        var layout = layouts.get(script.getFullName());
        var model = script.getModel();
        // The stored offset is unscaled, so it is multiplied by the layout scale before being
        // compared with the model offset; a squared-distance tolerance of 1e-10 allows about 1e-5
        // in distance, and scale may differ by at most 1e-6.
        if (layout == null
                || model == null
                || !layout.file.equals(model.file)
                || !layout.mask.equals(script.getTextures().textureMask)
                || Math.abs(layout.scale - model.scale) > 1.0e-6f
                || new Vector3f(layout.offset)
                        .mul(layout.scale)
                        .distanceSquared(model.getOffset()) > 1.0e-10f) {
            return null;
        }
        return position(script.getFullName(), id);
    }

    static float power(
            float baseIntensity,
            boolean backLight,
            boolean lightOn,
            boolean brakeOn) {
        // Negative intensity is clamped to zero. Back lights add 1 when lit and 3 when braking:
        // intensity 2 with both on gives 8, with brake alone 6. Other lamps ignore the brake, so
        // intensity 2 when lit gives 2.
        return Math.max(0.0f, baseIntensity) * (backLight
                ? (lightOn ? 1 : 0) + (brakeOn ? 3 : 0)
                : lightOn ? 1 : 0);
    }

    private VehicleLampLayout() {
    }
}
