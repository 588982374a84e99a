/*
 * Parses and validates an asset-entry JSON document into an immutable ModelCard. The map form
 * checks the identity, author, link and text limits, then walks the variants in sorted name order,
 * resolving each OBJ file and reading its bindings, and rejects visual selectors repeated anywhere
 * in the card. The stored json is the re-written canonical form, and its hash becomes the
 * fingerprint. Placement holds a per-model transform in degrees and scale factors; placement()
 * builds one from JSON after range checks, and Placement.json() writes the same position, rotation
 * and scale layout back.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One asset-entry JSON document and its model bindings. */
record ModelCard(String id,
                 String name,
                 String description,
                 String author,
                 String url,
                 boolean allowRepack,
                 Map<String, String> variants,
                 String json,
                 Path directory,
                 Path packRoot,
                 String fingerprint,
                 List<ModelBinding> bindings) {

    /**
     * Angles are in degrees: rotation turns about Z, and rotationX and rotationY turn about their
     * own axes. The effective scale on each axis is scale times scaleX, scaleY or scaleZ.
     */
    record Placement(float x, float y, float z, float rotation, float scale,
                     float rotationX, float rotationY, float scaleX, float scaleY, float scaleZ) {
        /**
         * Uniform-scale form: there is no X or Y rotation and each per-axis factor is 1, so only
         * the Z rotation and the single scale apply.
         */
        Placement(float x, float y, float z, float rotation, float scale) {
            this(x, y, z, rotation, scale, 0, 0, 1, 1, 1);
        }

        static final Placement IDENTITY = new Placement(0, 0, 0, 0, 1);

        /**
         * Converts the degree angles to radians and composes them in Z, Y, X order, which is why
         * the Z angle comes first in rotationZYX's argument list.
         */
        Quaternionf orientation() {
            return new Quaternionf().rotationZYX(
                    (float) Math.toRadians(rotation),
                    (float) Math.toRadians(rotationY),
                    (float) Math.toRadians(rotationX));
        }

        /**
         * Builds translation times rotation times scale; for example, scale 2 with scaleX 1.5
         * gives an X factor of 3.
         */
        Matrix4f matrix() {
            return new Matrix4f().translationRotateScale(new Vector3f(x, y, z), orientation(),
                    new Vector3f(scaleX, scaleY, scaleZ).mul(scale));
        }

        /**
         * Folds the uniform scale into each axis and lists rotation as X, Y, Z, the order
         * placement() reads. A Placement built by placement(), whose scale is 1, therefore writes
         * back its own input values.
         */
        Map<String, Object> json() {
            return Map.of(
                    "position", List.of(x, y, z),
                    "rotation", List.of(rotationX, rotationY, rotation),
                    "scale", List.of(scale * scaleX, scale * scaleY, scale * scaleZ));
        }
    }

    /**
     * Uses the card directory's parent as the pack root.
     */
    static ModelCard parse(String source, Path directory) throws IOException {
        return parse(CardJson.parse(source), directory, directory.getParent());
    }

    /**
     * Throws IOException at the first rule that fails; the card is built only after every variant
     * and binding has passed.
     */
    static ModelCard parse(Map<String, Object> json, Path directory, Path packRoot) throws IOException {
        CardJson.keys(json, "id", "name", "description", "author", "url", "allowRepack", "variants");
        String guid = guid(CardJson.string(json, "id"));
        String name = CardJson.string(json, "name");
        String description = json.containsKey("description") ? CardJson.string(json, "description") : "";
        String author = authorName(CardJson.string(json, "author"));
        String url = link(json.containsKey("url") ? CardJson.string(json, "url") : "");
        // The name must be non-blank and at most 160 characters. The description defaults to empty
        // and may be at most 16384 characters.
        if (name.isBlank() || name.length() > 160 || description.length() > 16384)
            throw new IOException("Invalid name/description");
        // Only a JSON boolean passes; a string such as "true" is rejected.
        if (!(json.get("allowRepack") instanceof Boolean allow))
            throw new IOException("allowRepack must be a boolean");
        Map<String, Object> variant = CardJson.object(json.get("variants"));
        // Between 1 and 4096 variants are accepted.
        if (variant.isEmpty() || variant.size() > 4096) throw new IOException("Invalid model variant count");
        TreeMap<String, String> assets = new TreeMap<>();
        ArrayList<ModelBinding> bindings = new ArrayList<>();
        HashSet<String> selectors = new HashSet<>();
        // Sorting the variant names fixes the order in which bindings are appended, and so which
        // entry is reported as the duplicate, whatever the JSON key order.
        for (String key : new TreeSet<>(variant.keySet())) {
            // Names are 1–96 letters, digits, underscores or hyphens: "oak-table_2" passes, "oak
            // table" does not.
            if (!key.matches("[A-Za-z0-9_-]{1,96}")) throw new IOException("Unsupported variant: " + key);
            Map<String, Object> value = CardJson.object(variant.get(key));
            CardJson.keys(value, "file", "bindings", "emitter");
            String assetFile = CardJson.string(value, "file");
            // The extension test ignores case, so "Chair.OBJ" is accepted.
            if (!assetFile.toLowerCase(Locale.ROOT).endsWith(".obj"))
                throw new IOException("Expected OBJ asset: " + assetFile);
            CardFiles.resolve(directory, assetFile);
            assets.put(key, assetFile);
            var emitter = EmitterPreset.read(value.get("emitter"));
            for (ModelBinding binding : ModelBinding.read(value.get("bindings"), key, emitter)) {
                // A selector is the state, layer, cells and written when-condition joined by '|'.
                // The set spans all variants, so two variants may not bind the same selector.
                String duplicate = binding.state() + "|" + binding.layer() + "|" + binding.cells()
                        + "|" + CardJson.write(binding.when().json());
                if (!selectors.add(duplicate)) throw new IOException("Duplicate visual selector in " + binding.key());
                // Checked before adding, so exactly 16384 bindings still pass.
                if (bindings.size() >= 16384) throw new IOException("Card exceeds 16384 visual bindings");
                bindings.add(binding);
            }
        }
        // The size limit and the fingerprint both use the re-written JSON, not the raw source
        // text.
        String canonical = CardJson.write(json);
        // 262144 characters is the 256 KiB limit in the message.
        if (canonical.length() > 262144) throw new IOException("Asset entry exceeds 256 KiB");
        return new ModelCard(guid, name, description, author, url, allow, Map.copyOf(assets), canonical,
                directory.toAbsolutePath().normalize(), packRoot.toAbsolutePath().normalize(),
                CardFiles.hash(canonical), List.copyOf(bindings));
    }

    /**
     * Collects the variant files that are not regular files under the card directory; an empty set
     * means every export is present.
     */
    Set<String> missingExports() {
        TreeSet<String> missing = new TreeSet<>();
        for (String file : variants.values()) if (!Files.isRegularFile(directory.resolve(file))) missing.add(file);
        return Set.copyOf(missing);
    }

    /**
     * Enforces only a length limit and returns the text unchanged.
     */
    static String link(String source) throws IOException {
        if (source.length() > 16384)
            throw new IOException("Contact text exceeds 16384 characters");
        return source;
    }

    /**
     * Rejects blank text, more than 160 characters, or any ISO control character such as a tab or
     * newline.
     */
    static String authorName(String source) throws IOException {
        if (source.isBlank() || source.length() > 160
                || source.chars().anyMatch(Character::isISOControl))
            throw new IOException("Enter a name (1-160 characters)");
        return source;
    }

    /**
     * Scans linearly and returns the first binding with this key; an unknown key throws instead of
     * returning null.
     */
    ModelBinding binding(String key) {
        return bindings.stream().filter(candidate -> candidate.key().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown model binding: " + key));
    }

    /**
     * Rotation may not exceed 100 full turns, 36000 degrees, in either direction.
     */
    private static final float MAX_PLACEMENT_TURNS = 100f;
    private static final float MAX_PLACEMENT_SCALE = 100f;

    /**
     * Missing fields default to zero position, zero rotation and a scale of 1 on each axis.
     * Position components are limited to 32 tiles, and scales must be above 0 and at most 100. For
     * example, {"scale":[2,2,2]} yields a Placement at the origin with uniform scale 1 and
     * per-axis factors of 2.
     */
    static Placement placement(Map<String, Object> json) throws IOException {
        CardJson.keys(json, "position", "rotation", "scale");
        float[] position = vector(json, "position", 0);
        float[] rotation = vector(json, "rotation", 0);
        float[] scale = vector(json, "scale", 1);
        for (float value : position)
            if (Math.abs(value) > 32) throw new IOException("Placement offset exceeds 32 tiles");
        for (float value : rotation)
            if (Math.abs(value) > 360 * MAX_PLACEMENT_TURNS) throw new IOException("Invalid placement rotation");
        for (float value : scale)
            if (value <= 0 || value > MAX_PLACEMENT_SCALE) throw new IOException("Invalid placement scale");
        // The rotation array is X, Y, Z, so its third value becomes the Z angle. The uniform scale
        // is fixed at 1 because all scaling here is per axis.
        return new Placement(position[0], position[1], position[2], rotation[2], 1,
                rotation[0], rotation[1], scale[0], scale[1], scale[2]);
    }

    /**
     * The double-to-float cast can overflow: a finite value such as 1e300 becomes infinite and is
     * rejected here.
     */
    private static float[] vector(Map<String, Object> json, String field, float fallback) throws IOException {
        if (!json.containsKey(field)) return new float[]{fallback, fallback, fallback};
        if (!(json.get(field) instanceof List<?> list) || list.size() != 3)
            throw new IOException("Expected three XYZ values for " + field);
        float[] result = new float[3];
        for (int i = 0; i < result.length; i++) {
            result[i] = (float) number(list.get(i));
            if (!Float.isFinite(result[i])) throw new IOException("Expected finite " + field);
        }
        return result;
    }

    /**
     * Accepts any Number subtype whose double value is finite.
     */
    static double number(Object value) throws IOException {
        if (value instanceof Number number && Double.isFinite(number.doubleValue()))
            return number.doubleValue();
        throw new IOException("Expected finite number");
    }

    /**
     * A GUID passes only if parsing it and printing it again reproduces the text exactly.
     * Uppercase hex digits or shortened groups are therefore rejected, and a parse failure is
     * reported as the same IOException.
     */
    static String guid(String text) throws IOException {
        try {
            if (!UUID.fromString(text).toString().equals(text))
                throw new IllegalArgumentException();
            return text;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Expected canonical GUID");
        }
    }
}
