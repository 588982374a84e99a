/*
 * Builds a 144x144 map of per-square visibility flags centred on the player's level, 4 bits per
 * square, and keeps the last result in latest. Picking consults it to decide whether a pointed box
 * is hidden. Shaders get it through begin, upload and end. begin saves the uniform buffer bindings
 * and binds this class's buffer at index 0. upload sets per-program uniforms and uploads the cell
 * words once per pass. end restores the saved bindings. Programs that were enabled are remembered
 * so a later disabled upload can switch them off.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;

import zombie.characters.IsoPlayer;
import zombie.iso.fboRenderChunk.FBORenderCell;
import zombie.iso.fboRenderChunk.FBORenderCutaways;

final class TopDownVisibility {
    private record Uniforms(int enabled, int ceiling, int body, int eye,
                            int origin, int floor) {
        /**
         * Locations are -1 when a uniform is absent. The TopDownRooms block is tied to binding
         * point 0, where begin binds the cell buffer.
         */
        Uniforms(int program) {
            this(location(program, "topDownView"),
                    location(program, "topDownCeiling"),
                    location(program, "topDownBody"),
                    location(program, "topDownEye"),
                    location(program, "topDownOrigin"),
                    location(program, "topDownBase"));
            int block = GL31.glGetUniformBlockIndex(program, "TopDownRooms");
            if (block != -1) GL31.glUniformBlockBinding(program, block, 0);
        }
    }
    static final int SIZE = 144;
    /**
     * 144*144/8 = 2592 ints, each holding eight 4-bit square entries.
     */
    static final int WORDS = SIZE * SIZE / 8;

    record Snapshot(int x, int y, float ceiling, int[] cells,
                    List<BoundaryCutaways.Run> boundaries) {
        Snapshot(int x, int y, float ceiling, int[] cells) {
            this(x, y, ceiling, cells, List.of());
        }

        /**
         * Returns 0 outside the grid. Example: a square 10 east and 1 south of the corner has
         * index 154, so it is word 19, shift (154%8)*4 = 8, giving bits 8-11 (% and * bind before
         * >>>, and & binds last).
         */
        int flags(float worldX, float worldY) {
            int cellX = (int) Math.floor(worldX) - x;
            int cellY = (int) Math.floor(worldY) - y;
            if (cellX < 0 || cellY < 0 || cellX >= SIZE || cellY >= SIZE) return 0;
            int index = cellY * SIZE + cellX;
            int word = cells[index / 8];
            return word >>> index % 8 * 4 & 15;
        }
        boolean hidden(float worldX, float worldY, float ceiling) {
            int flags = flags(worldX, worldY);
            // Bit 1 governs geometry at or above the snapshot ceiling; bit 2 governs geometry
            // below it.
            return ceiling >= this.ceiling ? (flags & 1) != 0 : (flags & 2) != 0;
        }
    }
    record Picking(Snapshot rooms) {
        boolean hidden(Geometry.Box box, float worldX, float worldY, float ceiling) {
            // The floor is the bottom of the captured level, for example 2.279 + .17 - 2.449 = 0
            // for level 0.
            float floor = rooms.ceiling + TopDown.CEILING_INSET - 2.44949f;
            var boundary = box.boundary();
            boolean floorBoundary = boundary != null && Math.abs(boundary.z() - floor) < .01f;
            // A boundary above the floor is hidden only when bit 1 is set on both adjacent
            // squares: the one at y-1 for a north boundary, otherwise the one at x-1.
            if (boundary != null && boundary.z() > floor + .01f) {
                int masks = rooms.flags(boundary.x() + .5f, boundary.y() + .5f)
                        & rooms.flags(boundary.x() + .5f - (boundary.north() ? 0 : 1),
                        boundary.y() + .5f - (boundary.north() ? 1 : 0));
                return (masks & 1) != 0;
            }
            if (!floorBoundary && rooms.hidden(worldX, worldY, ceiling)) return true;
            // A boundary on the floor that is not an opening tests bit 4 when north, otherwise bit
            // 8.
            if (floorBoundary && !boundary.opening() && (rooms.flags(
                    boundary.x() + .5f, boundary.y() + .5f) & (boundary.north() ? 4 : 8)) != 0) return true;
            return false;
        }
    }

    static Snapshot capture(IsoPlayer player) {
        // The player lands at index 72 on both axes; z is the integer level.
        int left = (int) Math.floor(player.getX()) - SIZE / 2;
        int top = (int) Math.floor(player.getY()) - SIZE / 2;
        int z = (int) Math.floor(player.getZ());
        var cell = player.getCell();
        var currentSquare = player.getCurrentSquare();
        var currentBuilding = currentSquare == null ? null : currentSquare.getBuilding();
        var renderer = FBORenderCell.instance;
        var cutaways = FBORenderCutaways.getInstance();
        var boundaries = new ArrayList<BoundaryCutaways.Edge>();
        int[] cells = new int[WORDS];
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            var square = cell.getGridSquare(left + x, top + y, z);
            if (square == null) continue;
            var building = square.getBuilding();
            // Squares of a collapsed building count like the player's own building.
            boolean sameBuilding = building != null && (building == currentBuilding
                    || cutaways.isBuildingCollapsed(building.getDef()));
            boolean blackedOut = renderer.isBlackedOutBuildingSquare(square);
            // Bit 1 is cleared only for a room square of another, uncollapsed building, so outdoor
            // squares and the player's own rooms get their ceiling cut away; bit 2 marks
            // blacked-out squares.
            int flags = flags(square.isInARoom(), sameBuilding, blackedOut);
            // An outdoor square below a room of another, uncollapsed building
            // on a higher level keeps its ceiling.
            if (!square.isInARoom() && (flags & 1) != 0) {
                var chunk = square.getChunk();
                // A missing chunk makes top2 equal z, so no level above is scanned.
                int top2 = chunk == null ? z : chunk.getMaxLevel();
                for (int level = z + 1; level <= top2; level++) {
                    var above = cell.getGridSquare(left + x, top + y, level);
                    var other = above != null && above.isInARoom() ? above.getBuilding() : null;
                    if (other != null && other != currentBuilding
                            && !cutaways.isBuildingCollapsed(other.getDef())) {
                        flags &= ~1;
                        break;
                    }
                }
            }
            int bit = y * SIZE + x;
            // Packs entries with the same index and shift that Snapshot.flags reads.
            cells[bit / 8] |= flags << bit % 8 * 4;
            // Boundary edges are collected only while the player stands in a room, once for each
            // value of the flag.
            if (currentSquare != null && currentSquare.getRoom() != null) {
                BoundaryCutaways.capture(boundaries, square, true);
                BoundaryCutaways.capture(boundaries, square, false);
            }
        }
        // The ceiling is (z + 1) * 2.44949 - .17; for example level 1 gives ≈ 4.729. The result is
        // also stored in latest.
        return latest = new Snapshot(left, top, (z + 1) * 2.44949f
                - TopDown.CEILING_INSET, cells, BoundaryCutaways.runs(boundaries));
    }

    static int flags(boolean room, boolean current, boolean blackedOut) {
        return (room && !current ? 0 : 1) | (blackedOut ? 2 : 0);
    }

    /**
     * Null until the first capture, in which case picking returns null.
     */
    static Snapshot latest;

    static Picking picking(Controller controller) {
        var eye = TopDown.view(controller).origin();
        return latest == null ? null : new Picking(BoundaryCutaways.select(latest, controller.x,
                controller.y, controller.z, eye.x, eye.y, eye.z));
    }

    private static int location(int program, String name) {
        return GL20.glGetUniformLocation(program, name);
    }

    /**
     * Keyed by program id; forget drops a program from both this cache and the enabled set.
     */
    private static final Map<Integer, Uniforms> uniformsByProgram = new HashMap<>();
    private static final Set<Integer> enabledPrograms = new HashSet<>();
    /**
     * Created lazily on the first begin and reused after that.
     */
    private static int buffer;
    private static int savedUniformBuffer;
    private static int savedBufferBinding;
    private static long savedBindingOffset;
    private static long savedBindingSize;
    private static Snapshot activeSnapshot;
    private static Snapshot uploadedCells;

    static void forget(int program) {
        uniformsByProgram.remove(program);
        enabledPrograms.remove(program);
    }

    /**
     * A null snapshot leaves all state unchanged. Otherwise the general uniform buffer binding and
     * the buffer, offset and size at index 0 are saved for end. uploadedCells is cleared so the
     * first enabled upload of this pass selects and sends cells.
     */
    static void begin(Snapshot snapshot) {
        if (snapshot == null) return;
        savedUniformBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        savedBufferBinding = GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 0);
        savedBindingOffset = GL32.glGetInteger64i(GL31.GL_UNIFORM_BUFFER_START, 0);
        savedBindingSize = GL32.glGetInteger64i(GL31.GL_UNIFORM_BUFFER_SIZE, 0);
        if (buffer == 0) buffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, buffer);
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 0, buffer);
        activeSnapshot = snapshot;
        uploadedCells = null;
    }

    static void end() {
        if (activeSnapshot == null) return;
        // A saved range with a positive size is restored as a range; otherwise base binding is
        // used, and that also restores an empty binding 0.
        if (savedBufferBinding != 0 && savedBindingSize > 0L)
            GL30.glBindBufferRange(GL31.GL_UNIFORM_BUFFER, 0,
                    savedBufferBinding, savedBindingOffset, savedBindingSize);
        else GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 0, savedBufferBinding);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, savedUniformBuffer);
        activeSnapshot = null;
    }

    static void upload(int userProgram, boolean explicitEnabled, WorldMirror.Scene scene,
                       float bodyX, float bodyY, float bodyZ, float cameraX, float cameraY,
                       float cameraZ) {
        boolean hasSnapshot = activeSnapshot != null;
        // Both the caller's flag and an open begin are required.
        boolean enabled = explicitEnabled & hasSnapshot;
        if (!enabled) {
            // Only a program enabled earlier needs to be switched off.
            if (!enabledPrograms.remove(userProgram)) return;
        } else {
            enabledPrograms.add(userProgram);
        }
        var uniforms = uniformsByProgram.computeIfAbsent(
                userProgram, Uniforms::new);
        // Leaves userProgram bound when it returns.
        GL20.glUseProgram(userProgram);
        GL20.glUniform1i(uniforms.enabled, enabled ? 1 : 0);
        if (!enabled) return;
        if (uploadedCells == null) {
            // The camera arrives in scene-relative coordinates and is shifted back to world space
            // by the scene offset before selecting cells. The selection is uploaded once per begin
            // and shared by every program through binding point 0.
            uploadedCells = BoundaryCutaways.select(activeSnapshot, bodyX, bodyY, bodyZ,
                    cameraX + scene.ox(), cameraY + scene.oy(), cameraZ + scene.oz());
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, buffer);
            GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, uploadedCells.cells,
                    GL15.GL_DYNAMIC_DRAW);
        }
        // The ceiling, floor, origin and body uniforms are made scene-relative by subtracting the
        // scene offset, and the floor matches Picking's level bottom.
        GL20.glUniform1f(uniforms.ceiling, activeSnapshot.ceiling - scene.oz());
        GL20.glUniform1f(uniforms.floor, activeSnapshot.ceiling
                + TopDown.CEILING_INSET - 2.44949f - scene.oz());
        GL20.glUniform2f(uniforms.origin, activeSnapshot.x - scene.ox(),
                activeSnapshot.y - scene.oy());
        // The body is raised 0.8, matching the height TopDown's view targets above its anchor
        // point.
        GL20.glUniform3f(uniforms.body, bodyX - scene.ox(), bodyY - scene.oy(),
                bodyZ + 0.8f - scene.oz());
        GL20.glUniform3f(uniforms.eye, cameraX, cameraY, cameraZ);
    }

    private TopDownVisibility() {
    }
}
