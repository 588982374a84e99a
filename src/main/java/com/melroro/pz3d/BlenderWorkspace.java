/*
 * Builds a Blender workspace file for a furniture model by patching a bundled template .blend and
 * then copying it out block by block. write checks the template against a JSON layout that
 * supplies byte offsets into it, drops unused reference-image blocks and relinks pointers to them,
 * and writes model bounds, view settings, image-editor zoom and the export path at those offsets.
 * The source OBJ mesh and a tile guide mesh built from the layout cells replace the template's
 * mesh data blocks. All patches land in one byte array, shared through a little-endian ByteBuffer,
 * before any output is written, and an existing output file is never overwritten.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

final class BlenderWorkspace {

    /**
     * Loads a bundled resource from the /authoring classpath folder; a missing resource becomes an
     * IOException instead of a null stream.
     */
    private static byte[] resource(String name) throws IOException {
        try (var input = BlenderWorkspace.class.getResourceAsStream("/authoring/" + name)) {
            if (input == null) throw new IOException("Missing Blender template: " + name);
            return input.readAllBytes();
        }
    }

    static void write(Path sourceDir, Path targetDir, Path projectDir,
            FurnitureSlot.Layout layout, boolean closet) throws IOException {
        // orientation is non-null only for closets; it then picks the geometry, reference image
        // and output name in place of the default model.
        String orientation = closet ? layout.facing() : null;
        byte[] template = resource("furniture.blend");
        var map = CardJson.parse(new String(resource("furniture-layout.json"), StandardCharsets.UTF_8));
        try {
            // The layout's offsets fit only one exact template, so the template's lowercase hex
            // SHA-256 must equal the layout's sha256 entry before anything is patched.
            if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(template))
                    .equals(map.get("sha256"))) throw new IOException("Blender template/layout mismatch");
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        // The buffer wraps the template array itself, so every put below edits the same bytes that
        // are later copied to the output.
        var bytes = ByteBuffer.wrap(template).order(ByteOrder.LITTLE_ENDIAN);
        var replacements = new HashMap<Integer, byte[]>();
        // Runs before any other patching; it records which block offsets to drop and rewrites the
        // pointers that name them.
        Set<Integer> excludedBlocks = collectReferences(sourceDir, bytes, map, orientation);
        Mesh source = parseObj(sourceDir.resolve("geometry/" + (orientation == null ? "model" : orientation) + ".obj"));
        Mesh visualGuide = buildGuideMesh(layout.cells());
        writeModelBounds(bytes, map, source);

        // Closets always use the S image slot, whose file path is rewritten to the orientation
        // below; other items start from their facing side.
        String referenceSide = closet ? "S" : layout.facing(), activeReference = referenceSide;
        var images = CardJson.object(map.get("images"));
        if (!images.containsKey("REF_" + referenceSide)) throw new IOException("Invalid Blender source orientation");
        // When the facing side has no native image, the first side in sorted key order whose PNG
        // exists is used, e.g. E when only E.png and W.png exist; substring(4) strips the
        // four-character key prefix.
        if (orientation == null && !Files.isRegularFile(sourceDir.resolve("references/" + referenceSide + ".png"))) {
            activeReference = new TreeSet<>(images.keySet()).stream()
                    .filter(key -> Files.isRegularFile(sourceDir.resolve("references/" + key.substring(4) + ".png")))
                    .map(key -> key.substring(4)).findFirst()
                    .orElseThrow(() -> new IOException("No native reference image"));
        }
        // Pointers are stored as unsigned decimal strings because a 64-bit value can exceed
        // Long.MAX_VALUE.
        long activePointer = Long.parseUnsignedLong((String) images.get("REF_" + activeReference));
        float zoom = nativeReferenceScale(sourceDir.resolve("references/" + (orientation == null ? activeReference : orientation) + ".png"));
        // Rewrites every copy of the S image path, each held in a 1024-byte slot, so that slot
        // loads the orientation's PNG.
        if (orientation != null) replaceMarkerString(template, "//references/S.png",
                "//references/" + orientation + ".png", 1024);
        // Every image editor listed in the layout is pointed at the chosen image and zoomed to fit
        // it.
        for (var item : (List<?>) map.get("imageEditors")) {
            var imageEditor = CardJson.object(item);
            bytes.putLong(asInt(imageEditor.get("image")), activePointer);
            bytes.putFloat(asInt(imageEditor.get("zoom")), zoom);
        }

        // Each template mesh is refilled from a Mesh: counts are written at the layout's count
        // offsets, and new payloads for face offsets and attributes are keyed by the offset of the
        // block data they replace.
        for (var entry : CardJson.object(map.get("meshes")).entrySet()) {
            Mesh mesh = switch (entry.getKey()) {
                case "MODEL" -> source;
                case "GUIDE_TILES" -> visualGuide;
                default -> throw new IOException("Unexpected Blender template mesh: " + entry.getKey());
            };
            var info = CardJson.object(entry.getValue());
            // Count order is points, edges, faces, corners, and an attribute's domain is an index
            // into this array; the guide mesh has no faces or corners, so both are zero for it.
            int[] counts = {mesh.points.size(), mesh.edges.size(), mesh.faces, mesh.corners.size()};
            var countOffsets = (List<?>) info.get("counts");
            for (int i = 0; i < 4; i++) bytes.putInt(asInt(countOffsets.get(i)), counts[i]);
            // Every face is a triangle, so face offsets advance by three corners
            var offsets = ByteBuffer.allocate((counts[2] + 1) * 4).order(ByteOrder.LITTLE_ENDIAN);
            // Writes faces + 1 entries, the last being the total corner count; two triangles give
            // 0, 3, 6.
            for (int i = 0; i <= counts[2]; i++) offsets.putInt(i * 3);
            replacements.put(asInt(info.get("offsets")), offsets.array());

            for (var item : (List<?>) info.get("attributes")) {
                var attribute = CardJson.object(item);
                String name = CardJson.string(attribute, "name");
                int domainSize = counts[asInt(attribute.get("domain"))], valueSize = asInt(attribute.get("size"));
                // A negative size offset means no element count is stored for this attribute, so
                // its block is copied from the template as it is.
                if (valueSize < 0) continue;
                // valueSize holds the offset where the attribute's element count goes, not a byte
                // size.
                bytes.putLong(valueSize, domainSize);
                // Byte width per element: three floats for position, two floats or ints for UVs
                // and edge ends, one int for index attributes, one byte for anything else.
                int elementSize = switch (name) {
                    case "position" -> 12;
                    case "UVMap", ".edge_verts" -> 8;
                    case "material_index", ".corner_vert", ".corner_edge" -> 4;
                    default -> 1;
                };
                var out = ByteBuffer.allocate(domainSize * elementSize).order(ByteOrder.LITTLE_ENDIAN);
                // sharp_face is set to 1 for every face, while names without a case here, such as
                // material_index, stay all zero.
                switch (name) {
                    case "sharp_face" -> { while (out.hasRemaining()) out.put((byte) 1); }
                    case "position" -> { for (float[] p : mesh.points) for (float c : p) out.putFloat(c); }
                    case "UVMap" -> { for (float[] p : mesh.uv) { out.putFloat(p[0]); out.putFloat(p[1]); } }
                    case ".edge_verts" -> { for (int[] e : mesh.edges) { out.putInt(e[0]); out.putInt(e[1]);} }
                    case ".corner_vert" -> { for (int v : mesh.corners) out.putInt(v); }
                    case ".corner_edge" -> { for (int e : mesh.cornerEdges) out.putInt(e); }
                }
                // The block header's size field is fixed up to this payload's length when the file
                // is written.
                replacements.put(asInt(attribute.get("data")), out.array());
            }
        }

        byte[] marker = CardJson.string(map, "exportMarker").getBytes(StandardCharsets.UTF_8);
        // The export path is the target OBJ relative to the project directory, with forward
        // slashes and Blender's // prefix; a target dir out/x under the project gives
        // //out/x/model.obj.
        byte[] exportFile = ("//" + projectDir.relativize(targetDir.resolve((orientation == null ? "model" : orientation) + ".obj")).toString().replace('\\', '/')).getBytes(StandardCharsets.UTF_8);
        // The path must be strictly shorter than the marker so the zero-filled slot keeps a
        // terminating NUL.
        if (exportFile.length >= marker.length) throw new IOException("Blender export path is too long");
        int replaced = 0;
        // Every occurrence is replaced; after a match the index skips past it, so overlapping text
        // is not rewritten twice.
        for (int index = 0; index <= template.length - marker.length; index++) if (matchesAt(template, index, marker)) {
            Arrays.fill(template, index, index + marker.length, (byte) 0);
            System.arraycopy(exportFile, 0, template, index, exportFile.length);
            replaced++;
            index += marker.length - 1;
        }
        if (replaced == 0) throw new IOException("Blender exporter marker missing");
        // Each recorded length field gets the path length plus one for its NUL terminator, e.g. 21
        // for a 20-byte path.
        for (var line : (List<?>) map.get("stringLengths")) for (var offset : (List<?>) line)
            bytes.putInt(asInt(offset), exportFile.length + 1);

        try (var output = Files.newOutputStream(sourceDir.resolve((orientation == null ? "model" : orientation) + ".blend"),
                StandardOpenOption.CREATE_NEW)) {
            // The first 17 bytes are the file header and are copied unchanged; blocks follow
            // directly after them.
            output.write(template, 0, 17);
            // Each block has a 32-byte header holding its payload size at offset 16
            for (int offset = 17; offset < template.length;) {
                long size = bytes.getLong(offset + 16);
                // Rejects a size that would read past the array, which also keeps the int casts
                // below from truncating.
                if (size < 0 || size > template.length - offset - 32) throw new IOException("Invalid Blender block");
                // Excluded blocks are keyed by header start, while replacements are keyed by
                // payload start, offset + 32.
                if (!excludedBlocks.contains(offset)) {
                    byte[] replacement = replacements.get(offset + 32);
                    if (replacement == null) output.write(template, offset, (int) size + 32);
                    else {
                        byte[] header = Arrays.copyOfRange(template, offset, offset + 32);
                        // Only the size field of the copied header changes; all other header
                        // fields are kept.
                        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putLong(16, replacement.length);
                        output.write(header);
                        output.write(replacement);
                    }
                }
                offset += 32 + (int) size;
            }
        }
    }

    /**
     * Mesh data in template form: positions, per-corner UVs, edges as vertex index pairs,
     * per-corner vertex and edge indices, and a triangle count; uv and cornerEdges run parallel to
     * corners.
     */
    private static final class Mesh {
        final List<float[]> points = new ArrayList<>();
        final List<float[]> uv = new ArrayList<>();
        final List<int[]> edges = new ArrayList<>();
        final List<Integer> corners = new ArrayList<>();
        final List<Integer> cornerEdges = new ArrayList<>();
        int faces;
    }

    private static Mesh parseObj(Path file) throws IOException {
        Mesh result = new Mesh();
        var input = new ArrayList<float[]>();
        var uvInput = new ArrayList<float[]>();
        var vertices = new HashMap<List<Float>, Integer>();
        var edges = new HashMap<Long, Integer>();
        // Input is capped at 32 MiB here and at 200,000 triangles while parsing.
        if (Files.size(file) > 32 * 1024 * 1024) throw new IOException("Blender source exceeds 32 MiB");
        // Lines with other keywords, such as normals or groups, match no case and are ignored.
        for (String raw : Files.readAllLines(file)) {
            String[] parts = raw.trim().split("\\s+");
            if (parts.length == 0) continue;
            switch (parts[0]) {
                // Y is negated on import, mirroring the model.
                case "v" -> input.add(new float[] {Float.parseFloat(parts[1]), -Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                case "vt" -> uvInput.add(new float[] {Float.parseFloat(parts[1]), Float.parseFloat(parts[2])});
                case "f" -> {
                    // Only triangles are accepted: the keyword plus exactly three vertex
                    // references.
                    if (parts.length != 4) throw new IOException("Expected triangulated Blender source");
                    if (result.faces >= 200_000) throw new IOException("Too many source triangles");
                    int[] face = new int[3];
                    // Corners are read in reversed winding order
                    for (int i = 0; i < 3; i++) {
                        // Corner 0 reads the first reference and corners 1 and 2 read the third
                        // and second, so f 1 2 3 becomes 1, 3, 2, which keeps triangle orientation
                        // consistent under the Y mirror.
                        String[] tokens = parts[i == 0 ? 1 : 3 - i + 1].split("/", -1);
                        float[] p = input.get(Integer.parseInt(tokens[0]) - 1);
                        // Vertices are merged by exact coordinates rather than by OBJ index, so
                        // two OBJ vertices at one position share a point; file indices are
                        // 1-based.
                        int vertex = vertices.computeIfAbsent(List.of(p[0], p[1], p[2]), key -> {
                            result.points.add(p);
                            return result.points.size() - 1;
                        });
                        face[i] = vertex;
                        result.corners.add(vertex);
                        // A corner without a texture index uses its position's X and mirrored Y as
                        // UV.
                        result.uv.add(tokens.length > 1 && !tokens[1].isEmpty()
                                ? uvInput.get(Integer.parseInt(tokens[1]) - 1) : new float[] {p[0], p[1]});
                    }
                    for (int i = 0; i < 3; i++) {
                        int a = face[i], b = face[(i + 1) % 3];
                        // The smaller index goes in the high half and the larger in the low half,
                        // so a-b and b-a give one key; the stored edge keeps the direction in
                        // which it was first met.
                        long key = ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFF_FFFFL);
                        result.cornerEdges.add(edges.computeIfAbsent(key, unused -> {
                            result.edges.add(new int[] {a, b});
                            return result.edges.size() - 1;
                        }));
                    }
                    result.faces++;
                }
            }
        }
        return result;
    }

    private static Mesh buildGuideMesh(List<FurnitureSlot.Cell> cells) throws IOException {
        var result = new Mesh();
        var tiles = new ArrayList<int[]>();
        // The footprint must have 1 to 256 cells, each coordinate within ±32.
        if (cells.isEmpty() || cells.size() > 256) throw new IOException("Invalid Blender tile footprint");
        for (var cell : cells) {
            int x = cell.x(), y = cell.y(), z = cell.z();
            if (Math.abs(x) > 32 || Math.abs(y) > 32 || Math.abs(z) > 32)
                throw new IOException("Invalid Blender tile coordinates");
            tiles.add(new int[] {x, y, z});
        }
        // Each cell's z level is multiplied by this constant to get its height.
        float vertical = 2.44949f;
        var vertices = new HashMap<List<Integer>, Integer>();
        var edges = new HashSet<Long>();
        // Each cell becomes a unit-square outline at its level, with corners shared between
        // neighbours and shared sides kept once; cells (0,0,0) and (1,0,0) give 6 points and 7
        // edges, and no faces, corners or UVs.
        for (int[] tile : tiles) {
            int[] corners = new int[4];
            int[][] offsets = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            for (int corner = 0; corner < 4; corner++) {
                int x = tile[0] + offsets[corner][0], y = tile[1] + offsets[corner][1];
                corners[corner] = vertices.computeIfAbsent(List.of(x, y, tile[2]), key -> {
                    // Y is negated to match the mirrored model from parseObj.
                    result.points.add(new float[] {x, -y, tile[2] * vertical});
                    return result.points.size() - 1;
                });
            }
            for (int corner = 0; corner < 4; corner++) {
                int a = corners[corner], b = corners[(corner + 1) % 4];
                // edges.add is true only the first time a side is seen, so each side is emitted
                // once.
                if (edges.add(((long) Math.min(a, b) << 32) | Math.max(a, b))) result.edges.add(new int[] {a, b});
            }
        }
        return result;
    }

    /**
     * Returns min x, y, z then max x, y, z; non-finite coordinates are rejected so later centre
     * and scale math stays finite.
     */
    private static float[] modelBounds(Mesh source) throws IOException {
        if (source.points.isEmpty()) throw new IOException("Empty Blender model");
        var bounds = new float[] {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (var point : source.points) for (int axis = 0; axis < 3; axis++) {
            if (!Float.isFinite(point[axis])) throw new IOException("Invalid Blender vertex");
            bounds[axis] = Math.min(bounds[axis], point[axis]);
            bounds[axis + 3] = Math.max(bounds[axis + 3], point[axis]);
        }
        return bounds;
    }

    /**
     * Centres the guide box on the model with its half extents as scale, offsets each view by the
     * negated centre, and gives all views one distance; X from -1 to 3 gives centre 1, half extent
     * 2 and distance at least 7.6.
     */
    private static void writeModelBounds(ByteBuffer bytes, Map<String, Object> map, Mesh source) throws IOException {
        float[] bounds = modelBounds(source);
        var objects = CardJson.object(map.get("objects"));
        var guide = CardJson.object(objects.get("Original size - visual guide"));
        float distance = 2.5f;
        for (int axis = 0; axis < 3; axis++) {
            float center = (bounds[axis] + bounds[axis + 3]) * 0.5f;
            // The 0.001 floor keeps a flat axis from giving zero scale.
            float half = Math.max(0.001f, (bounds[axis + 3] - bounds[axis]) * 0.5f);
            bytes.putFloat(asInt(guide.get("location")) + axis * 4, center);
            bytes.putFloat(asInt(guide.get("scale")) + axis * 4, half);
            // Distance starts at 2.5 and grows to 3.8 times the largest half extent over all axes.
            distance = Math.max(distance, half * 3.8f);

            for (var viewValue : (List<?>) map.get("views")) {
                var view = CardJson.object(viewValue);
                bytes.putFloat(asInt(view.get("offset")) + axis * 4, -center);
            }
        }
        for (var viewValue : (List<?>) map.get("views")) {
            var view = CardJson.object(viewValue);
            bytes.putFloat(asInt(view.get("distance")), distance);
        }
    }

    /**
     * A reference slot is kept when its PNG exists (non-closet) or when it is REF_S (closet); the
     * blocks of every other slot are dropped and their identifying values collected, then each
     * listed pointer naming a dropped image is advanced through the links table to a kept one, or
     * zeroed.
     */
    private static Set<Integer> collectReferences(Path sourceDir, ByteBuffer bytes,
            Map<String, Object> map, String closetFacing) throws IOException {
        var excluded = new HashSet<Integer>();
        var externalImages = new HashSet<Long>();
        for (var entry : CardJson.object(map.get("references")).entrySet()) {
            if (closetFacing == null ? Files.isRegularFile(sourceDir.resolve("references/" +
                    entry.getKey().substring(4) + ".png")) : entry.getKey().equals("REF_S")) continue;
            for (var blockValue : (List<?>) entry.getValue()) {
                int block = asInt(blockValue);
                excluded.add(block);
                // Pointers elsewhere in the file are compared with the 8 bytes at block offset 8
                // to find this block.
                externalImages.add(bytes.getLong(block + 8));
            }
        }

        // Unlink removed image blocks from the pointers that still refer to them
        var links = CardJson.object(map.get("links"));
        for (var location : (List<List<?>>) map.get("referencePointers")) {
            int offset = asInt(location.get(0));
            int indirections = asInt(location.get(1));
            long pointer = bytes.getLong(offset);
            // Each step looks up the pointer's link pair and follows element 0 or 1 as the
            // indirection says; an indirection of 2 or an unlisted pointer clears it, and more
            // steps than there are dropped images means a loop.
            for (int depth = 0; externalImages.contains(pointer); depth++) {
                if (depth >= externalImages.size()) throw new IOException("Cyclic Blender reference list");
                var pair = links.get(Long.toUnsignedString(pointer));
                pointer = indirections == 2 || pair == null
                        ? 0 : Long.parseUnsignedLong((String) ((List<?>) pair).get(indirections));
            }
            bytes.putLong(offset, pointer);
        }
        return excluded;
    }

    /**
     * Narrows a layout number to int; all template offsets pass through here.
     */
    private static int asInt(Object value) throws IOException {
        return (int) ModelCard.number(value);
    }

    /**
     * Reads only the image header for its size, limited to 1..4096 per side, and returns the zoom
     * fitting it in 400x480, capped at 8: 800x600 gives 0.5, 40x40 gives 8.
     */
    private static float nativeReferenceScale(Path image) throws IOException {
        try (var input = ImageIO.createImageInputStream(image.toFile())) {
            if (input == null) throw new IOException("Native reference image missing: " + image.getFileName());
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Invalid native reference image");
            var reader = readers.next();
            try {
                reader.setInput(input);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                if (width < 1 || height < 1 || width > 4096 || height > 4096)
                    throw new IOException("Invalid native reference size");
                return Math.min(8f, Math.min(400f / width, 480f / height));
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Replaces every NUL-terminated copy of from with to, treating each match as the start of a
     * zero-padded slot of capacity bytes; bytes past the old terminator that the new value needs
     * must already be zero, and the result always keeps a NUL.
     */
    private static void replaceMarkerString(byte[] bytes, String from, String to, int capacity)
            throws IOException {
        byte[] pattern = (from + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] value = to.getBytes(StandardCharsets.UTF_8);
        boolean found = false;
        // Matches are only sought where a whole slot fits in the array.
        for (int index = 0; index <= bytes.length - capacity; index++) {
            if (!matchesAt(bytes, index, pattern)) continue;
            if (value.length >= capacity) throw new IOException("Blender reference path is too long");
            for (int i = pattern.length; i <= value.length; i++)
                if (bytes[index + i] != 0) throw new IOException("Blender reference layout mismatch");
            Arrays.fill(bytes, index, index + Math.max(pattern.length, value.length + 1), (byte) 0);
            System.arraycopy(value, 0, bytes, index, value.length);
            found = true;
        }
        if (!found) throw new IOException("Blender reference marker missing");
    }

    private static boolean matchesAt(byte[] bytes, int offset, byte[] pattern) {
        // Callers keep offset + pattern length within the array, so no bounds check is needed
        // here.
        if (bytes[offset] != pattern[0]) return false;
        for (int i = 1; i < pattern.length; i++)
            if (bytes[offset + i] != pattern[i]) return false;
        return true;
    }

    private BlenderWorkspace() {}
}
