package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.LosUtil;

/**
 * Indoor-occlusion field and its GPU texture.
 *
 * <p>Each cell stores an exterior byte, a diffuse indoor occlusion byte and a passage byte. The first six passage bits
 * mark traversable +X, -X, +Y, -Y, +Z and -Z neighbors; the next six mark the same openings when they pass through a
 * window. Diffuse occlusion starts at enclosed cells that open to the outside and spreads through the passages,
 * weakening with each step. The RGB8 texture packs the levels into tiles of eight per row, with exterior, diffuse and
 * passage bytes in its three channels.
 */
final class Enclosure {
    /** World height of one level. */
    static final float LEVEL_HEIGHT = 2.44949F;
    /**
     * Side of the field in cells. capture samples a TILE by TILE window whose corner is the scene
     * origin minus TILE / 2, which puts the origin at its centre.
     */
    static final int TILE = 128;
    /**
     * Tiles per texture row. LEVEL_TILES * LEVEL_TILES / 2 = 32 also bounds the level range, so
     * build keeps at most 64 levels. Those fill at most eight rows of a 1024 by 1024 texture.
     */
    static final int LEVEL_TILES = 8;
    /**
     * Window bits sit directly above the six traversal bits, at bits 6 to 11.
     */
    static final int PASSAGE_WINDOW_SHIFT = 6;
    /**
     * Directions come in opposite pairs (0 and 1, 2 and 3, 4 and 5), so direction ^ 1 is the
     * reverse direction. build relies on this to check the return passage.
     */
    static final int[] DX = {1, -1, 0, 0, 0, 0}, DY = {0, 0, 1, -1, 0, 0}, DZ = {0, 0, 0, 0, 1, -1};
    /**
     * cachedField is reused while the scene version matches. uploadedField is compared by identity
     * to skip re-uploading the texture.
     */
    private static Field cachedField, uploadedField;
    /** Bounds of the enclosed cells of the last uploaded field. */
    private static Bounds shelter = new Bounds(0, 0, 0, 0, 0, 0);
    /**
     * Single-entry cache. Field and bounds share one record, so one volatile read always sees a
     * matching pair.
     */
    private static volatile Bounded cachedBounded;
    /**
     * Zero until the first upload creates the texture name.
     */
    private static int texture;

    /** One world-space shelter revision.
     * @param version scenario revision, or zero for a field built directly
     * @param levels number of levels stored, starting at level {@code z} */
    record Field(long version, int x, int y, int z, int width, int height, int levels,
                 byte[] exterior, byte[] diffuse, byte[] passages) {
        /**
         * Diffuse starts as a copy of the exterior bytes, and all passages start closed.
         */
        Field(long version, int x, int y, int z, int width, int height, int levels, byte[] exterior) {
            this(version, x, y, z, width, height, levels,
                    exterior, exterior.clone(), new byte[exterior.length]);
        }
    }
    /**
     * passages holds the six traversal bits and, above them, the six window bits.
     */
    record Cell(int x, int y, int z, int passages) {
        Cell(int x, int y, int z) { this(x, y, z, 0); }
    }
    /** Integer voxel bounds in minimum-inclusive, maximum-exclusive order. */
    record Bounds(int x0, int y0, int z0, int x1, int y1, int z1) {}
    private record Bounded(Field field, Bounds bounds) {}

    /** Builds a cell whose passage bits come from the game's line-of-sight test towards each neighbor. */
    static Cell cell(IsoGridSquare square) {
        int passages = 0;
        for (int direction = 0; direction < 6; direction++) {
            IsoGridSquare neighbor = square.getCell().getGridSquare(square.getX() + DX[direction],
                    square.getY() + DY[direction], square.getZ() + DZ[direction]);
            if (neighbor == null) continue;
            // Going up (direction 4) from a roofed square into a square with neither a room nor a
            // roof is not a passage.
            if (direction == 4 && square.haveRoof && neighbor.getRoom() == null && !neighbor.haveRoof) continue;
            var result = square.testVisionAdjacent(DX[direction], DY[direction], DZ[direction], false, false);
            if (result == LosUtil.TestResults.Clear
                    || result == LosUtil.TestResults.ClearThroughOpenDoor
                    || result == LosUtil.TestResults.ClearThroughWindow) {
                // Open doors and windows both count as traversable; windows also set their window
                // bit.
                passages |= 1 << direction;
                if (result == LosUtil.TestResults.ClearThroughWindow) {
                    // + binds tighter than <<, so this sets bit 6 + direction.
                    passages |= 1 << PASSAGE_WINDOW_SHIFT + direction;
                }
            }
        }
        return new Cell(square.getX(), square.getY(), square.getZ(), passages);
    }
    /** Returns the bounds of the enclosed cells of a field, or empty bounds when it has none; the last result is cached. */
    static Bounds bounds(Field field) {
        Bounded cached = cachedBounded;
        // This is an identity check, so a different Field instance with the same contents is
        // recomputed.
        if (cached != null && cached.field == field) return cached.bounds;
        // Minima start at the dimensions and maxima at zero. A zero exterior byte marks an
        // enclosed cell.
        int x0 = field.width, y0 = field.height, z0 = field.levels, x1 = 0, y1 = 0, z1 = 0;
        for (int i = 0; i < field.exterior.length; i++) {
            if (field.exterior[i] == 0) {
                // For a 128 by 128 field, i = 16513 gives x = 1, y = 1, z = 1.
                int x = i % field.width, y = i / field.width % field.height, z = i / (field.width * field.height);
                x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
                x1 = Math.max(x1, x + 1); y1 = Math.max(y1, y + 1); z1 = Math.max(z1, z + 1);
            }
        }
        // x1 stays zero only when no enclosed cell was found.
        Bounds bounds = x1 == 0 ? new Bounds(0, 0, 0, 0, 0, 0) : new Bounds(x0, y0, z0, x1, y1, z1);
        cachedBounded = new Bounded(field, bounds);
        return bounds;
    }
    /** Returns whether shelter bounds are traced. A positive option enables them; zero defers to the system property. */
    static boolean traceBounds() {
        int option = ScenarioRendering.fogShelterBounds();
        // A negative option disables tracing. At zero, only the exact property value "false"
        // disables it, and an unset property enables it.
        return option > 0 || option == 0 && !System.getProperty("pz3d.fogShelterBounds", "true").equals("false");
    }

    /** Samples the roofed squares around the scene origin once per scenario revision. */
    static Field capture(WorldMirror.Scene scene) {
        // An enclosure supplied by the scene always wins and is not cached here.
        if (scene.enclosure() != null) return scene.enclosure();
        // The last capture is reused while the scene version is unchanged.
        if (cachedField != null && cachedField.version == scene.version()) return cachedField;
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
        if (cell == null) return null;
        int ox = (int) scene.ox() - TILE / 2, oy = (int) scene.oy() - TILE / 2;
        // Floor puts heights below zero on negative levels; z = -0.5 falls on level -1. The range
        // spans the origin level and every box.
        int firstLevel = (int) Math.floor(scene.oz() / LEVEL_HEIGHT), lastLevel = firstLevel;
        for (var box : scene.boxes()) {
            firstLevel = Math.min(firstLevel, (int) Math.floor(box.z0() / LEVEL_HEIGHT));
            lastLevel = Math.max(lastLevel, (int) Math.floor(box.z1() / LEVEL_HEIGHT));
        }
        // The sampled levels are clamped to -32..32.
        firstLevel = Math.max(-LEVEL_TILES * LEVEL_TILES / 2, firstLevel);
        lastLevel = Math.min(LEVEL_TILES * LEVEL_TILES / 2, lastLevel);
        int levelCount = Math.max(1, lastLevel - firstLevel + 1);
        List<Cell> cells = new ArrayList<>();
        for (int level = firstLevel; level <= lastLevel; level++) {
            for (int y = 0; y < TILE; y++) for (int x = 0; x < TILE; x++) {
                var square = cell.getGridSquare(ox + x, oy + y, level);
                // A square counts as sheltered when it belongs to a room or has a roof. Missing
                // squares stay outside.
                boolean roofed = square != null && (square.getRoom() != null || square.haveRoof);
                if (roofed) cells.add(cell(square));
            }
        }
        // build derives the same window corner from the origin. Its level range comes from the
        // collected cells and always includes level 0.
        Field field = build(cells, scene.ox(), scene.oy());
        // build stamps version zero, so the copy carries the scene version for the check above to
        // match.
        cachedField = new Field(scene.version(), field.x, field.y, field.z,
                field.width, field.height, field.levels, field.exterior, field.diffuse, field.passages);
        return cachedField;
    }
    /**
     * Builds the field for a TILE by TILE window centred on the orientation point. Cells outside
     * the window or the kept level range are dropped, and a later duplicate overwrites an earlier
     * one.
     */
    static Field build(List<Cell> shelter, float orientationX, float orientationY) {
        // The level range starts at 0..0, so level 0 is always present and an empty list yields
        // one level that is entirely outside.
        int ox = (int) orientationX - TILE / 2, oy = (int) orientationY - TILE / 2, firstLevel = 0, lastLevel = 0;
        for (var cell : shelter) {
            firstLevel = Math.min(firstLevel, cell.z);
            lastLevel = Math.max(lastLevel, cell.z);
        }
        // At most 64 levels, -32..31, are kept, so the texture needs no more than eight tile rows.
        firstLevel = Math.max(-LEVEL_TILES * LEVEL_TILES / 2, firstLevel);
        lastLevel = Math.min(LEVEL_TILES * LEVEL_TILES / 2 - 1, lastLevel);
        int levels = lastLevel - firstLevel + 1;
        byte[] exterior = new byte[TILE * TILE * levels], diffuse = new byte[exterior.length],
                traversal = new byte[exterior.length];
        int[] passages = new int[exterior.length];
        // Every cell starts outside (255); only listed cells become enclosed.
        Arrays.fill(exterior, (byte) -1);
        for (var cell : shelter) {
            if (cell.x < ox || cell.x >= ox + TILE || cell.y < oy || cell.y >= oy + TILE
                    || cell.z < firstLevel || cell.z > lastLevel) continue;
            // A cell at (ox + 3, oy + 2, firstLevel + 1) lands at ((1 * 128) + 2) * 128 + 3 =
            // 16643.
            int index = (((cell.z - firstLevel) * TILE) + cell.y - oy) * TILE + cell.x - ox;
            exterior[index] = 0;
            passages[index] = cell.passages;
            // Only the six traversal bits go into the texture; the window bits are dropped.
            traversal[index] = (byte) (cell.passages & 0x3f);
        }
        record Node(int index, int energy) {}
        // Highest energy comes out first, so a cell is usually settled by its strongest source
        // before weaker ones reach it.
        var queue = new PriorityQueue<Node>(Comparator.comparingInt(Node::energy).reversed());
        for (int i = 0; i < exterior.length; i++) {
            // Outside cells take full diffuse and never propagate.
            if (exterior[i] != 0) { diffuse[i] = (byte) 255; continue; }
            int energy = 0;
            for (int direction = 0; direction < 6; direction++) {
                if ((passages[i] & 1 << direction) == 0) continue;
                int neighbor = neighborIndex(i, direction, levels);
                // A passage leading off the grid counts as reaching the outside. The strongest
                // opening wins, so a plain opening beats a window.
                if (neighbor < 0 || exterior[neighbor] != 0) {
                    // An opening to the outside seeds the diffuse value; windows seed less than open passages.
                    energy = Math.max(energy, (passages[i] & 1 << PASSAGE_WINDOW_SHIFT + direction) != 0 ? 184 : 220);
                }
            }
            if (energy > 0) { diffuse[i] = (byte) energy; queue.add(new Node(i, energy)); }
        }
        while (!queue.isEmpty()) {
            Node node = queue.remove();
            // This entry is stale: the cell was raised after this node was queued.
            if ((diffuse[node.index] & 0xff) != node.energy) continue;
            for (int direction = 0; direction < 6; direction++) {
                if ((passages[node.index] & 1 << direction) == 0) continue;
                int neighbor = neighborIndex(node.index, direction, levels);
                // Energy only flows into enclosed neighbors that have the reverse passage back.
                if (neighbor < 0 || exterior[neighbor] != 0 || (passages[neighbor] & 1 << (direction ^ 1)) == 0) continue;
                // Windows pass 0.65, horizontal steps 0.82 and vertical steps 0.64. Going
                // horizontally from 220 gives 180, then 147, then 120, truncating at each step.
                float response = (passages[node.index] & 1 << PASSAGE_WINDOW_SHIFT + direction) != 0
                        ? 0.65F : direction < 4 ? 0.82F : 0.64F;
                int energy = (int) (node.energy * response);
                // Values only rise, every factor is below one and the floor is 6, so each path
                // shrinks and the queue drains.
                if (energy >= 6 && energy > (diffuse[neighbor] & 0xff)) {
                    diffuse[neighbor] = (byte) energy;
                    queue.add(new Node(neighbor, energy));
                }
            }
        }
        return new Field(0, ox, oy, firstLevel, TILE, TILE, levels, exterior, diffuse, traversal);
    }
    /**
     * Returns -1 for a step off the TILE by TILE by levels grid. It uses the layout of build, not
     * the field's own width.
     */
    private static int neighborIndex(int index, int direction, int levels) {
        int x = index % TILE + DX[direction], y = index / TILE % TILE + DY[direction],
                z = index / (TILE * TILE) + DZ[direction];
        return x < 0 || y < 0 || z < 0 || x >= TILE || y >= TILE || z >= levels
                ? -1 : (z * TILE + y) * TILE + x;
    }
    /** Disables the enclosure uniforms, or binds the field on texture unit 3 and sets them. */
    static void upload(int program, Field field, WorldMirror.Scene scene) {
        // Uniforms apply to the current program, so the program is selected first.
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "enclosureEnabled"), field == null ? 0 : 1);
        // The sampler points at unit 3 even when the enclosure is disabled.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "exteriorField"), 3);
        if (field == null) return;
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        // uploadField refreshes shelter, so it must run before the shelter uniforms below. It
        // leaves the texture bound on unit 3.
        uploadField(field);
        // The origin is relative to the scene origin. z converts levels to height, so level -1
        // sits at -2.44949 minus scene.oz().
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "enclosureOrigin"), (float) field.x - scene.ox(),
                (float) field.y - scene.oy(), (float) field.z * LEVEL_HEIGHT - scene.oz());
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "enclosureSize"), field.width, field.height, field.levels * LEVEL_HEIGHT);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "enclosureTraceBounds"), traceBounds() ? 1 : 0);
        GL20.glUniform3i(GL20.glGetUniformLocation(program, "enclosureShelterMin"), shelter.x0, shelter.y0, shelter.z0);
        GL20.glUniform3i(GL20.glGetUniformLocation(program, "enclosureShelterMax"), shelter.x1, shelter.y1, shelter.z1);
        // Leaves unit 0 active; the program stays selected.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }
    /** Uploads the field texture on unit 3 without selecting a shader, then restores the previous binding. */
    static void prepare(Field field) {
        if (field == null) return;
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        // This reads the binding of unit 3, which is the one uploadField replaces.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try { uploadField(field); } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL13.glActiveTexture(activeTexture);
        }
    }
    private static void uploadField(Field field) {
        // Created once and reused for every field.
        if (texture == 0) texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // An unchanged field is still bound, but its upload and the shelter refresh are skipped.
        if (uploadedField == field) return;
        shelter = bounds(field);
        // Levels are laid out as tiles, eight per row; each texel holds the exterior, diffuse and passage bytes.
        int width = field.width * LEVEL_TILES, height = field.height * ((field.levels + LEVEL_TILES - 1) / LEVEL_TILES);
        // Width is always eight tiles, and height rounds levels up to whole rows: 128 by 128 cells
        // with 9 levels gives 1024 by 256.
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 3);
        for (int level = 0; level < field.levels; level++) for (int y = 0; y < field.height; y++) {
            // Seeks to row y of this level's tile, at tile row level / 8 and tile column level %
            // 8. Level 9, row 0 starts at byte ((1 * 128 + 0) * 1024 + 128) * 3.
            pixels.position((((level / LEVEL_TILES) * field.height + y) * width + level % LEVEL_TILES * field.width) * 3);
            for (int x = 0; x < field.width; x++) {
                int index = (level * field.height + y) * field.width + x;
                pixels.put(field.exterior[index]).put(field.diffuse[index]).put(field.passages[index]);
            }
        }
        // Rewinds after the scattered puts so the upload reads the whole buffer from byte zero.
        pixels.position(0); pixels.limit(pixels.capacity());
        int previous = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        // Rows are width * 3 bytes and need not be multiples of four. The caller's alignment is
        // restored afterwards.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, width, height, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previous);
        // Nearest filtering keeps the bytes exact, which the passage bit masks need.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        uploadedField = field;
    }
    static int texture() { return texture; }
    private Enclosure() {}
}
