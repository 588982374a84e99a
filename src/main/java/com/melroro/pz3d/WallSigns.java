/*
 * Replaces catalogued wall-sign sprites with flat textured model planes during world capture. Sign
 * metadata loads lazily from a classpath JSON resource into a Catalog. prepare merges that
 * metadata with images baked by WallSignCache, and install publishes the result so catalog()
 * prefers it. For each captured object, replace checks the live texture against the catalogued
 * geometry, and resolve picks exactly one structural wall using facing, attachment flags, the axis
 * hint and seam pairs. A cached ModelAsset placement then takes the place of whatever native
 * capture recorded. Per-instance caches are emptied by close, and the counters feed diagnostics.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;

import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;

/** Replaces wall sign sprites with model planes bound to the adjacent structural wall. */
final class WallSigns implements AutoCloseable {
    /**
     * Built during class initialisation, so a flag name missing from IsoFlagType makes valueOf
     * throw before any other member can be used.
     */
    private static final Map<String, IsoFlagType> FLAG_TYPES = buildFlagTypes();

    /**
     * Record equality compares the compressed byte array by reference, so two Images are equal
     * only when they share the same array instance.
     */
    record Image(int width, int height, byte[] compressed) {
        ModelAsset.Raster raster() {
            return new ModelAsset.Raster(width, height, compressed, true);
        }
    }

    record Baked(Image image) {}

    /**
     * Pairs a sign name with a neighbouring sprite name; normal is 1 for north walls and 0 for
     * west walls, and delta is the -1 or 1 square offset probed in resolve.
     */
    record Seam(String a, String b, int normal, int delta) {}

    /**
     * The four bounds come from sourceWallFaces and give the wall-face position used as the base
     * of the placement axis; bytes stays 0 for metadata alone.
     */
    record Catalog(Map<String, Entry> entries, Set<Seam> seams, float northMin,
            float northMax, float westMin, float westMax, long bytes) {}

    /**
     * Volatile so a catalog published by install on one thread is seen by capture threads without
     * locking.
     */
    private static volatile Catalog installed;

    /**
     * Holder class: metadata loads on the first call to metadata(). If that load fails, class
     * initialisation fails, and later accesses fail as well instead of retrying.
     */
    private static final class Resources {
        static final Catalog metadata = loadMetadata();
    }

    static Catalog metadata() {
        return Resources.metadata;
    }

    /**
     * Returns the installed catalog when there is one, otherwise the metadata-only catalog, whose
     * entries still have null variants.
     */
    static Catalog catalog() {
        return installed == null ? metadata() : installed;
    }

    /**
     * Only entries and bytes come from the baked result; seams and wall-face bounds are always
     * taken from the bundled metadata.
     */
    static Catalog prepare(WallSignCache.Snapshot snapshot, Path directory, int workers) throws IOException {
        WallSignCache.Result baked = WallSignCache.prepare(snapshot, directory, workers);
        Catalog metadata = metadata();
        return new Catalog(baked.entries(), metadata.seams, metadata.northMin, metadata.northMax,
                metadata.westMin, metadata.westMax, baked.bytes());
    }

    static void install(Catalog catalog) {
        installed = java.util.Objects.requireNonNull(catalog);
    }

    /**
     * Forces the metadata to load now, so a missing or invalid resource throws here rather than
     * during the first capture.
     */
    void start() {
        catalog();
    }

    private record Variant(String name, boolean north, int side, boolean emission) {}
    /**
     * normalShift is the square offset along the wall normal where the wall was found; sourceShift
     * is added to the placement axis and differs from it only in the last fallback of resolve.
     */
    record Binding(boolean north, int side, int normalShift, IsoGridSquare wall, int sourceShift) {
        Binding(boolean north, int side, int normalShift, IsoGridSquare wall) {
            this(north, side, normalShift, wall, normalShift);
        }
    }

    static final class Entry {
        final String name;
        /**
         * Six reference values: width, height, x offset, y offset, original width (also the tile
         * depth) and original height; matches and vertices read them by index.
         */
        final float[] texture;
        /**
         * Read from the JSON key axis, or -1 when absent; 0 selects a north wall and any other
         * non-negative value selects a west wall.
         */
        final int hint;
        final boolean emits;
        final int geometryBoundary;
        final String facing;
        /**
         * Slot 0 holds the north image and slot 1 the west image; replace declines any entry whose
         * slots are not both filled.
         */
        final Baked[] variants;
        Entry(String name, float[] texture, int hint, boolean emits,
                Baked[] variants, int geometryBoundary, String facing) {
            this.name = name;
            this.texture = texture;
            this.hint = hint;
            this.emits = emits;
            this.variants = variants;
            this.geometryBoundary = geometryBoundary;
            this.facing = facing;
        }

        /**
         * Rescales the stored values by the ratio of the live original width to texture[4], then
         * requires every dimension to agree within 0.01. A texture drawn at twice the reference
         * size therefore still matches.
         */
        boolean matches(Texture current) {
            float scale = current.getWidthOrig() / texture[4];
            return Math.abs(current.getWidth() - texture[0] * scale) < 0.01F
                    && Math.abs(current.getHeight() - texture[1] * scale) < 0.01F
                    && Math.abs(current.getOffsetX() - texture[2] * scale) < 0.01F
                    && Math.abs(current.getOffsetY() - texture[3] * scale) < 0.01F
                    && Math.abs(current.getHeightOrig() - texture[5] * scale) < 0.01F;
        }
    }

    static float number(Object value) {
        return ((Number) value).floatValue();
    }

    /**
     * Converts a JSON list into floats; a non-numeric element throws ClassCastException.
     */
    static float[] vector(Object value) {
        List<?> values = (List<?>) value;
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = number(values.get(i));
        return result;
    }

    /**
     * One asset per sign name, orientation, side and emission flag, built on first request by
     * asset.
     */
    private final Map<Variant, ModelAsset> assets = new HashMap<>();
    /**
     * Identity map keyed by raster instance; the same map is handed to every asset built here.
     */
    private final Map<ModelAsset.Raster, ModelTexture> textures = new IdentityHashMap<>();
    private final Map<Image, ModelAsset.Raster> rasters = new HashMap<>();
    /**
     * Insertion-ordered, capped at 256 names by recordFallback.
     */
    private final Map<String, String> fallbackReasons = new LinkedHashMap<>();
    long captured;
    long fallbacks;
    double captureMillis;

    /**
     * Any parse, cast or validation failure below is rethrown as IllegalStateException and
     * surfaces as a failed class initialisation of Resources.
     */
    private static Catalog loadMetadata() {
        try (var input = WallSigns.class.getResourceAsStream("/authoring/wall-signs/bindings.json")) {
            if (input == null) throw new IllegalStateException("Missing wall sign bindings");
            Map<?, ?> root = CardJson.parsePack(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            if (number(root.get("version")) != 1 || !"Signs".equals(root.get("category")))
                throw new IllegalStateException("Invalid wall sign bindings");
            // The floor height must equal the constant that vertices and replace use for vertical
            // scaling, or the baked geometry would not line up.
            if (Math.abs(number(root.get("floorHeight")) - 2.44949F) > 0.00001F)
                throw new IllegalStateException("Wall Signs geometry profile mismatch");
            Map<String, Entry> entries = new HashMap<>();
            for (Object raw : (List<?>) root.get("entries")) {
                Map value = CardJson.object(raw);
                String name = (String) value.get("name");
                Entry entry = new Entry(name, vector(value.get("texture")),
                        value.get("axis") == null ? -1 : ((Number) value.get("axis")).intValue(),
                        Boolean.TRUE.equals(value.get("emits")), new Baked[2],
                        value.get("boundary") == null ? -1 : ((Number) value.get("boundary")).intValue(),
                        (String) value.getOrDefault("facing", ""));
                // A repeated sign name aborts the whole load instead of letting the later entry
                // replace the earlier one.
                if (entries.put(name, entry) != null) throw new IllegalStateException("Duplicate wall sign");
            }
            Set<Seam> seams = new HashSet<>();
            // Each seam is a four-element array: two names, then the axis and the offset as
            // integers.
            for (List<?> value : (List<List<?>>) root.get("seams")) {
                seams.add(new Seam((String) value.get(0), (String) value.get(1),
                        ((Number) value.get(2)).intValue(), ((Number) value.get(3)).intValue()));
            }
            Map<?, ?> span = CardJson.object(root.get("sourceWallFaces"));
            Map<?, ?> north = CardJson.object(span.get("north"));
            Map<?, ?> west = CardJson.object(span.get("west"));
            // Immutable copies let the catalog be shared across threads once published.
            return new Catalog(Map.copyOf(entries), Set.copyOf(seams), number(north.get("min")),
                    number(north.get("max")), number(west.get("min")), number(west.get("max")), 0);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load wall sign bindings", exception);
        }
    }

    /**
     * Every listed name must exist in IsoFlagType, otherwise valueOf throws and the class fails to
     * initialise.
     */
    private static final Map<String, IsoFlagType> buildFlagTypes() {
        Map<String, IsoFlagType> values = new HashMap<>();
        for (String name : List.of("attachedN", "attachedS", "attachedW", "attachedE", "attachedNW",
                "attachedSE", "WallN", "WallW", "WallNW", "WindowN", "WindowW", "DoorWallN",
                "DoorWallW", "cutN", "cutW")) values.put(name, IsoFlagType.valueOf(name));
        return Map.copyOf(values);
    }

    /**
     * Names in FLAG_TYPES are checked through the enum, and any other name through the string
     * property; an object without properties has no flags.
     */
    private static boolean hasFlag(IsoObject object, String name) {
        PropertyContainer properties = object.getProperties();
        IsoFlagType type = FLAG_TYPES.get(name);
        return properties != null && (type == null ? properties.has(name) : properties.has(type));
    }

    /**
     * Returns null for squares with no cell, and otherwise whatever NativeCaptureReads finds at
     * the shifted coordinates.
     */
    private static IsoGridSquare offsetSquare(IsoGridSquare square, int deltaX, int deltaY, int deltaZ) {
        return square.getCell() == null ? null : NativeCaptureReads.square(square.getCell(),
                square.x + deltaX, square.y + deltaY, square.z + deltaZ);
    }

    /**
     * An object counts as a wall only when its sprite is not a catalogued sign. That way a sign
     * never binds to another sign on the same square.
     */
    static boolean wall(IsoGridSquare square, boolean north) {
        if (square == null) return false;
        var objects = square.getObjects();
        for (int index = 0; index < objects.size(); index++) {
            IsoObject object = objects.get(index);
            if ((object.getSprite() == null || !catalog().entries.containsKey(object.getSprite().getName()))
                && (hasFlag(object, "WallNW") || hasFlag(object, north ? "WallN" : "WallW")
                || hasFlag(object, north ? "WindowN" : "WindowW") || hasFlag(object, north ? "DoorWallN" : "DoorWallW")
                || hasFlag(object, north ? "cutN" : "cutW"))) return true;
        }
        return false;
    }

    /**
     * Boundary shifts the search along the wall normal: y for north walls and x for west walls. If
     * no wall is there, the square one level below is tried with the same shift.
     */
    private static Binding findBinding(IsoGridSquare origin, boolean north, int side, int boundary) {
        IsoGridSquare square = boundary == 0 ? origin : offsetSquare(origin,
                north ? 0 : boundary, north ? boundary : 0, 0);
        if (wall(square, north)) return new Binding(north, side, boundary, square);
        square = square == null ? null : offsetSquare(square, 0, 0, -1);
        return wall(square, north) ? new Binding(north, side, boundary, square) : null;
    }

    /**
     * Returns null whenever no wall, or more than one candidate wall, is found; replace treats
     * null as a fallback.
     */
    Binding resolve(Entry entry, IsoObject object) {
        IsoGridSquare square = object.getSquare();
        if (square == null || hasFlag(object, "attachedNW") || hasFlag(object, "attachedSE")) return null;
        PropertyContainer properties = object.getProperties();
        String vanillaFacing = properties == null ? null : properties.get("Facing");
        // Fast path: runs only when the entry's recorded facing agrees with the live Facing
        // property and the derived boundary equals the entry's geometry boundary. For example,
        // Facing N gives a north wall, side -1 and boundary 1, so the square at y+1 is searched.
        if (entry.geometryBoundary >= 0 && entry.facing.equals(vanillaFacing)
                && List.of("N", "S", "W", "E").contains(vanillaFacing)) {
            boolean north = vanillaFacing.equals("N") || vanillaFacing.equals("S");
            int side = vanillaFacing.equals("N") || vanillaFacing.equals("W") ? -1 : 1;
            int boundary = side < 0 ? 1 : 0;
            if (boundary == entry.geometryBoundary) {
                Binding binding = findBinding(square, north, side, boundary);
                if (binding != null) return binding;
            }
        }
        List<Binding> bindings = new ArrayList<>(2);
        int attachmentCount = 0;
        // Orientation of the attachment, or of the facing or hint when there is none.
        boolean firstNorth = false;
        int firstSide = 1;
        // Attachment flags map inversely to facing: attachedN and attachedW give side 1 at
        // boundary 0, while attachedS and attachedE give side -1 at boundary 1.
        for (String flag : List.of("attachedN", "attachedS", "attachedW", "attachedE")) {
            if (hasFlag(object, flag)) {
                attachmentCount++;
                boolean north = flag.endsWith("N") || flag.endsWith("S");
                int side = flag.endsWith("S") || flag.endsWith("E") ? -1 : 1;
                int boundary = side < 0 ? 1 : 0;
                if (attachmentCount == 1) {
                    firstNorth = north;
                    firstSide = side;
                }
                Binding binding = findBinding(square, north, side, boundary);
                if (binding != null) bindings.add(binding);
            }
        }
        if (bindings.size() == 1) return bindings.getFirst();
        // Two walls found through different attachments is ambiguous, so no binding is chosen.
        if (bindings.size() > 1) return null;
        // A single positive-side attachment whose orientation disagrees with the hint is retried
        // in the hint's orientation on the origin square.
        if (attachmentCount == 1 && firstSide > 0 && entry.hint >= 0 && firstNorth != (entry.hint == 0)) {
            Binding binding = findBinding(square, entry.hint == 0, 1, 0);
            if (binding != null) return binding;
        }
        // Without attachments, the Facing property decides orientation; the hint is used only when
        // Facing is absent or not a compass letter.
        if (attachmentCount == 0) {
            if (vanillaFacing != null && List.of("N", "S", "W", "E").contains(vanillaFacing)) {
                firstNorth = vanillaFacing.equals("N") || vanillaFacing.equals("S");
                firstSide = vanillaFacing.equals("N") || vanillaFacing.equals("W") ? -1 : 1;
                Binding binding = findBinding(square, firstNorth, firstSide, firstSide < 0 ? 1 : 0);
                if (binding != null) return binding;
            } else {
                if (entry.hint < 0) return null;
                firstNorth = entry.hint == 0;
                Binding binding = findBinding(square, firstNorth, 1, 0);
                if (binding != null) return binding;
            }
        }
        // Seam and shifted-square searches below handle only one orientation on the positive side.
        if (attachmentCount > 1 || firstSide < 0) return null;
        boolean north = firstNorth; int side = firstSide;
        int seamAxis = north ? 1 : 0;
        // Probes the squares one step before and after along the normal. A neighbour is accepted
        // only if one of its sprites forms a catalogued seam with this sign for that axis and
        // offset.
        for (int distance : new int[] {-1, 1}) {
            Binding binding = findBinding(square, north, 1, distance);
            if (binding == null) continue;
            var objects = binding.wall.getObjects();
            for (int sibling = 0; sibling < objects.size(); sibling++) {
                IsoObject other = objects.get(sibling);
                String name = other.getSprite() == null ? null : other.getSprite().getName();
                if (name != null && catalog().seams.contains(new Seam(entry.name, name, seamAxis, distance)))
                    return binding;
            }
        }
        // Last resort: a wall one square back along the normal, with sourceShift reset to 0 so the
        // placement axis stays on the sign's own square.
        if (attachmentCount == 1) {
            Binding binding = findBinding(square, north, side, -1);
            if (binding != null) return new Binding(binding.north, binding.side, binding.normalShift,
                    binding.wall, 0);
        }
        return null;
    }

    /**
     * Builds two triangles as six vertices of eight floats each: position, normal and UV. Pixel
     * columns map to [-1, 1] across the tile; with depth 64, left 16 and width 32, along runs from
     * -0.5 to 0.5.
     */
    static float[] vertices(float[] texture, boolean north, int side) {
        float sourceWidth = texture[0], sourceHeight = texture[1];
        float left = texture[2], bottom = texture[3];
        float depth = texture[4], faceHeight = texture[5];
        float halfWorld = depth / 2, stepWorld = depth / 4;
        // The vertical step is scaled by the same constant that loadMetadata checks as
        // floorHeight.
        float heightScale = depth * 1.5F / 2.44949F;
        float[][] quad = {{0, 1}, {1, 1}, {1, 0}, {0, 1}, {1, 0}, {0, 0}};
        float[] result = new float[48];
        for (int index = 0; index < 6; index++) {
            float alpha = quad[index][0], beta = quad[index][1];
            float along = (left + alpha * sourceWidth - halfWorld) / halfWorld;
            float x = north ? along : 0, y = north ? 0 : -along;
            // The x + y term tilts the plane so it follows the sloping edge of the wall in the
            // sprite.
            float z = (faceHeight - halfWorld + stepWorld * (x + y)
                    - bottom - beta * sourceHeight) / heightScale;
            int write = index * 8;
            result[write] = x;
            result[write + 1] = y;
            result[write + 2] = z;
            // Only one normal component is set, the y slot for north walls and the x slot for west
            // walls, and it carries the side sign.
            result[write + (north ? 4 : 3)] = side;
            result[write + 6] = alpha;
            result[write + 7] = 1 - beta;
        }
        float ax = result[8] - result[0], ay = result[9] - result[1], az = result[10] - result[2];
        float bx = result[16] - result[0], by = result[17] - result[1], bz = result[18] - result[2];
        float normalComponent = north ? az * bx - ax * bz : ay * bz - az * by;
        // If the winding from the first triangle's cross product points against side, the second
        // and third vertices of each triangle are swapped together with their normals and UVs.
        if (normalComponent * side < 0)
            for (int triangle = 0; triangle < 2; triangle++)
                for (int vertex = 0; vertex < 8; vertex++) {
                    int left0 = triangle * 24 + 8 + vertex, right0 = triangle * 24 + 16 + vertex;
                    float value = result[left0];
                    result[left0] = result[right0];
                    result[right0] = value;
                }
        return result;
    }

    ModelAsset asset(Entry entry, boolean north, int side, boolean emits) {
        return assets.computeIfAbsent(new Variant(entry.name, north, side, emits), key -> {
            Baked baked = entry.variants[north ? 0 : 1];
            // Rasters are shared between variants only when their Image records are equal.
            ModelAsset.Raster raster = rasters.computeIfAbsent(baked.image, Image::raster);
            float[] positions = vertices(entry.texture, north, side);
            // Ten floats per vertex: position, UV with v flipped back to the sprite's orientation,
            // two zero slots, two slots set to 1 and a final value of 18.
            float[] surface = new float[60];
            for (int vertex = 0; vertex < 6; ++vertex) { int source = vertex * 8;
                int target = vertex * 10;
                System.arraycopy(positions, source, surface, target, 3);
                surface[target + 3] = positions[source + 6];
                surface[target + 4] = (1 - positions[source + 7]);
                surface[target + 8] = 1;
                surface[target + 7] = 1;
                surface[target + 9] = 18;
            }
            // Emissive channels and the emission texture are set only when emits is true, so
            // non-emitting variants carry no glow.
            ModelAsset.Material material = new ModelAsset.Material(1, 1, 1, 1, null,
                    emits ? 1 : 0, emits ? 1 : 0, emits ? 1 : 0, emits ? raster : null);
            ModelAsset.Data data = new ModelAsset.Data(List.of(new ModelAsset.Part(positions, material,
                    raster, new ModelAsset.Surface(surface, 8, 0))));
            return new ModelAsset(data, textures);
        });
    }

    /**
     * Every fallback is counted, but only the first reason per sign name is kept and printed, for
     * at most 256 names.
     */
    private void recordFallback(String name, String reason) {
        ++fallbacks;
        if (fallbackReasons.size() < 256 && !fallbackReasons.containsKey(name)) {
            fallbackReasons.put(name, reason);
            System.out.println("[pz3d] wall Signs fallback " + name + ": " + reason);
        }
    }

    /**
     * props, placements and faces are the list sizes from before this object was captured. On
     * success everything recorded after them is discarded and one model placement is added; false
     * leaves the native capture in place.
     */
    boolean replace(WorldObjectCapture capture, int props, int placements, int faces) {
        String name = capture.name();
        if (name == null) return false;
        Entry entry = catalog().entries.get(name);
        if (entry == null) return false;
        // Objects that already carry a model are left alone, as are entries with no baked
        // variants.
        if (entry.variants[0] == null || entry.variants[1] == null || capture.model() != null) return false;
        long started = System.nanoTime();
        try {
            Texture current = WorldMirror.texture(capture.object);
            // A resized or offset texture no longer matches the catalogued geometry, so the sprite
            // is kept.
            if (current == null || !entry.matches(current)) {
                recordFallback(entry.name, "native texture changed");
                return false;
            }
            Binding binding = resolve(entry, capture.object);
            if (binding == null) {
                recordFallback(entry.name, "no unambiguous current structural wall");
                return false;
            }
            MaterialEmission.Key emission = MaterialEmission.key(capture.object);
            // Counts earlier signs on this square that resolve to the same wall plane. Iteration
            // stops at the current object, so its position in the object list sets its depth rank.
            int priorDecisions = 0; var objects = capture.square.getObjects();
            for (int index = 0; index < objects.size(); index++) {
                IsoObject other = objects.get(index);
                if (other == capture.object) break;
                String otherName = other.getSprite() == null ? null : other.getSprite().getName();
                if (otherName == null) continue;
                Entry peer = catalog().entries.get(otherName);
                if (peer != null) { Binding peerBinding = resolve(peer, other);
                    if (peerBinding != null && peerBinding.north == binding.north
                        && peerBinding.side == binding.side && peerBinding.normalShift == binding.normalShift)
                        ++priorDecisions; }
            }
            // The wall-face bound is the max for the positive side and the min for the negative
            // side, shifted by sourceShift.
            float axis = binding.sourceShift + (binding.north ? (binding.side > 0
                ? catalog().northMax : catalog().northMin) : (binding.side > 0
                ? catalog().westMax : catalog().westMin));
            // Each earlier sign on the same plane adds 0.002 of offset. For side 1, normalShift 0
            // and two earlier signs, the depth is 0.06 + 3 * 0.002 = 0.066; for side -1 and
            // normalShift 1 with none, it is 0.938.
            float depth = binding.normalShift + binding.side * (0.06F + (1 + priorDecisions) * 0.002F);
            // u and v convert the object's pixel offsets back to reference units, measured from
            // the horizontal centre and from the upper half-tile of the face.
            float tileScale = current.getWidthOrig() / entry.texture[4];
            float u = entry.texture[4] / 2 - capture.object.getOffsetX() / tileScale;
            float v = entry.texture[5] - entry.texture[4] / 2
                - capture.object.getOffsetY() / tileScale;
            float along = axis + (binding.north ? 1 : -1) * u / 64;
            float vertical = capture.z + capture.object.getRenderYOffset() * 2.44949F / 96
                + 0.8164967F * axis + (32 * (binding.north ? 1 : -1) * u / 64 - v) / 78.38366F;
            // North planes run along x and sit at depth on y; west planes swap the two axes.
            Matrix4f transform = new Matrix4f().translation(capture.x + (binding.north ? along : depth),
                capture.y + (binding.north ? depth : along), vertical);
            ModelAsset asset = asset(entry, binding.north, binding.side,
                entry.emits && emission != null);
            // Truncation drops the props, placements and faces the native path recorded for this
            // object before the replacement is added.
            capture.props.subList(props, capture.props.size()).clear();
            capture.assets.subList(placements, capture.assets.size()).clear();
            var recordedFaces = capture.mirror.captureFaces();
            recordedFaces.subList(faces, recordedFaces.size()).clear();
            capture.assets.add(new ModelAsset.Placement(asset, transform).controlled(emission));
            ++captured;
            return true;
        } finally { captureMillis += (System.nanoTime() - started) / 1e6; }
    }

    /**
     * Reports counters for this instance, but source bytes come from whichever catalog is current.
     */
    String diagnostics() {
        return "wallSignsCaptured=" + captured + " wallSignsFallback=" + fallbacks
            + " wallSignsAssets=" + assets.size() + " wallSignsCaptureMs=" + captureMillis
            + " wallSignsSourceBytes=" + catalog().bytes;
    }

    /**
     * Empties the caches but leaves the counters, so diagnostics still reports totals after
     * closing.
     */
    @Override public void close() {
        assets.clear();
        textures.clear();
        rasters.clear();
        fallbackReasons.clear();
    }
}
