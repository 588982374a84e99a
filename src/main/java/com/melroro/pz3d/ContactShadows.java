/*
 * Builds and draws soft contact-shadow quads under characters, loose and placed items, and lit
 * fixtures. Each capture method finds the highest solid box top at or just above an object's
 * height through support, using a grid SupportIndex cached per scene vertex array when one was
 * prepared or inherited, or a linear scan of all boxes otherwise. Capture methods return immutable
 * Blob lists in scene-relative coordinates, and draw expands each blob into two triangles rendered
 * with blending, no depth writes and a polygon offset. Builder keeps a region-based SupportIndex
 * current as world regions change. The GL program, vertex array and buffer are created on first
 * draw and freed by retire.
 */
package com.melroro.pz3d;

import static java.lang.Math.abs;
import static java.lang.Math.floor;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FILL;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glPolygonOffset;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glDisableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4f;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.animals.IsoAnimal;
import zombie.iso.objects.IsoWorldInventoryObject;

final class ContactShadows {
    // Corner indices of the two triangles that make up one shadow quad.
    private static final int[] corners = {0, 1, 2, 0, 2, 3};
    /**
     * Keys are scene vertex arrays, matched by identity because arrays do not override equals; an
     * entry disappears once its array is no longer strongly reachable, and each get or put is
     * synchronized by the wrapper.
     */
    private static final Map<float[], SupportIndex> indexByVertices =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Zero means the GL objects have not been created; draw creates them and retire resets them to
     * zero.
     */
    private static int program;
    private static int vao;
    private static int vbo;

    /**
     * x, y and z are the shadow centre minus the scene origin, radius and radiusY are half extents
     * along x and y, and player marks the blob that draw shifts by the extra player offset.
     */
    record Blob(float x, float y, float z, float radius, float radiusY, float alpha, boolean player) {
        Blob(float x, float y, float z, float radius, float alpha) {
            this(x, y, z, radius, radius, alpha, false);
        }

        Blob(float x, float y, float z, float radius, float alpha, boolean player) {
            this(x, y, z, radius, radius, alpha, player);
        }

    }

    /**
     * Adds one blob per distinct fixture owner whose light is lit and within 22 units of the
     * player and whose floor height sits on a supporting surface; the fade is (22 - distance) / 4
     * capped at 1, so 20 units gives 0.5 and 10 units gives 1.
     */
    static List<Blob> withFixtures(List<Blob> source, WorldMirror.Scene scene, List<Lights.Light> lights,
                                   float playerX, float playerY) {
        var blobs = new ArrayList<>(source);
        var owners = new HashSet<FixtureShadow.Owner>();
        var index = indexByVertices.get(scene.vertices());
        for (var light : lights) {
            var owner = light.owner();
            if (owner == null || light.intensity() <= 0f
                    || Math.max(light.r(), Math.max(light.g(), light.b())) <= 0f || !owners.add(owner)) continue;
            var x = owner.x() + 0.5f;
            var y = owner.y() + 0.5f;
            var distance = (float) hypot(x - playerX, y - playerY);
            if (distance >= 22f) continue;
            var fixtureZ = owner.floor() * 2.44949f;
            var surface = index == null ? support(scene.boxes(), x, y, fixtureZ)
                    : index.support(x, y, fixtureZ);
            // An infinite surface means nothing supports the point, and a gap over 0.08 means the
            // fixture is not resting on the surface found.
            if (!Float.isFinite(surface) || abs(fixtureZ - surface) > 0.08f) continue;
            blobs.add(fixture(owner, surface, scene.ox(), scene.oy(), scene.oz(),
                    min(1f, (22f - distance) / 4f)));
        }
        return List.copyOf(blobs);
    }

    /**
     * Centres the shadow on the owner's tile, lifts it 0.006 above the surface so it does not lie
     * in the surface plane, and scales a fixed 0.42 alpha by the fade clamped to [0, 1].
     */
    static Blob fixture(FixtureShadow.Owner owner, float surface, float ox, float oy, float oz, float fade) {
        return new Blob(owner.x() + 0.5f - ox, owner.y() + 0.5f - oy, surface - oz + 0.006f,
                0.38f, 0.42f * Math.clamp(fade, 0f, 1f));
    }

    /**
     * A placed item's bounds together with the surface height it rests on.
     */
    record Item(Geometry.Box bounds, float surface) {}

    /**
     * Placed items are added first with no gap; loose picks follow until the 256-blob cap,
     * skipping those without bounds, those 22 or more units from the player and those no longer
     * present, and they use the item's world z scaled by the same factor as capture and its drop
     * offset as the gap.
     */
    static List<Blob> captureItems(WorldMirror.Scene scene, IsoPlayer player, List<WorldItems.Pick> loose,
                                   List<Item> placed) {
        var blobs = new ArrayList<Blob>();
        for (var item : placed) addBlob(blobs, scene, player, item.bounds, item.surface, 0f);
        for (var pick : loose) {
            if (blobs.size() >= 256) break;
            var bounds = pick.bounds();
            // Repeats addBlob's distance test so far picks are dropped before WorldItems.present
            // is called on them.
            if (bounds == null || hypot((bounds.x0() + bounds.x1()) * 0.5f - player.getX(),
                    (bounds.y0() + bounds.y1()) * 0.5f - player.getY()) >= 22.0) continue;
            IsoWorldInventoryObject object = pick.object();
            if (!WorldItems.present(object, object.getSquare())) continue;
            addBlob(blobs, scene, player, pick.bounds(), object.getWorldPosZ() * 2.44949f, WorldDrops.offset(object));
        }
        return List.copyOf(blobs);
    }

    /**
     * Applies the 256 cap and the 22-unit range, then fades the blob over its last 4 units of
     * range exactly like withFixtures.
     */
    private static void addBlob(List<Blob> blobs, WorldMirror.Scene scene, IsoPlayer player,
                                Geometry.Box bounds, float surface, float gap) {
        if (blobs.size() >= 256 || bounds == null) return;
        var x = (bounds.x0() + bounds.x1()) * 0.5f;
        var y = (bounds.y0() + bounds.y1()) * 0.5f;
        var distance = (float) hypot(x - player.getX(), y - player.getY());
        if (distance >= 22f) return;
        var blob = item(bounds, surface, gap, scene.ox(), scene.oy(), scene.oz(),
                min(1f, (22f - distance) / 4f));
        if (blob != null) blobs.add(blob);
    }

    /**
     * Returns null for missing bounds, non-finite heights, zero visibility or an item 2 or more
     * above the surface. A 0.5-wide item gets half extent (0.5 - 0.09) * 0.6 + 0.02 = 0.266 before
     * spreading; at a height of 0.5 the spread is 1.2 and alpha is 0.28 * 0.75 / 2.5 = 0.084 times
     * visibility.
     */
    static Blob item(Geometry.Box bounds, float surface, float gap, float ox, float oy, float oz, float visibility) {
        if (bounds == null || !Float.isFinite(surface) || !Float.isFinite(gap) || visibility <= 0f) return null;
        var sx = max(0.025f, min(0.8f, (bounds.x1() - bounds.x0() - 0.09f) * 0.6f + 0.02f));
        var sy = max(0.025f, min(0.8f, (bounds.y1() - bounds.y0() - 0.09f) * 0.6f + 0.02f));
        // Height of the item's bottom, plus 0.025 and the gap, above the surface; items sunk below
        // it count as zero.
        var distance = max(0f, bounds.z0() + 0.025f + gap - surface);
        if (distance >= 2f) return null;
        var spread = 1f + min(distance, 0.8f) * 0.4f;
        return new Blob((bounds.x0() + bounds.x1()) * 0.5f - ox, (bounds.y0() + bounds.y1()) * 0.5f - oy,
                surface - oz + 0.006f, sx * spread, sy * spread,
                0.28f * min(1f, visibility) * (1f - distance / 2f) / (1f + distance * 3f), false);
    }

    /**
     * A grid of 4-unit cells that each list the solid boxes overlapping them, so support only
     * scans boxes near the query point; boxes covering more than 256 cells are kept in oversized
     * and checked on every query.
     */
    static final class SupportIndex {
        private static final int CELL_SIZE = 4;

        private final Map<WorldStream.Key, List<Geometry.Box>> cells = new HashMap<>();
        private final List<Geometry.Box> oversized = new ArrayList<>();
        /**
         * Null for an index built from boxes, which fills cells; the Builder's index sets this
         * instead and leaves cells empty.
         */
        private final RegionMap<List<List<Geometry.Box>>> regions;

        SupportIndex(List<Geometry.Box> boxes) {
            regions = null;
            for (var box : boxes) {
                if (!box.solid()) continue;
                // floor keeps negative coordinates in the right cell: -0.5 / 4 gives cell -1,
                // where a plain cast would give 0.
                var firstX = cellCoord(box.x0());
                var lastX = cellCoord(box.x1());
                var firstY = cellCoord(box.y0());
                var lastY = cellCoord(box.y1());
                // The product is taken in long so huge spans cannot overflow. A box from 0 to 60
                // on both axes covers cells 0 to 15, 256 cells, and is indexed; widening it to 64
                // reaches cell 16, 289 cells, so it goes to oversized.
                if ((long) (lastX - firstX + 1) * (lastY - firstY + 1) > 256L) {
                    oversized.add(box);
                    continue;
                }
                for (var y = firstY; y <= lastY; y++) {
                    for (var x = firstX; x <= lastX; x++) {
                        cells.computeIfAbsent(cellKey(x, y), key -> new ArrayList<>()).add(box);
                    }
                }
            }
        }

        private SupportIndex(RegionMap<List<List<Geometry.Box>>> regions, List<Geometry.Box> oversized) {
            this.regions = regions;
            this.oversized.addAll(oversized);
        }

        /**
         * Checking only the query point's cell is enough because every indexed box is listed in
         * each cell it overlaps; in region mode a cell holds one box list per region and the
         * maximum over all of them is taken.
         */
        float support(float x, float y, float z) {
            var key = cellKey(cellCoord(x), cellCoord(y));
            var support = ContactShadows.support(oversized, x, y, z);
            if (regions == null) {
                return max(support, ContactShadows.support(cells.getOrDefault(key, List.of()), x, y, z));
            }
            for (var part : regions.getOrDefault(key, List.of())) {
                support = max(support, ContactShadows.support(part, x, y, z));
            }
            return support;
        }

        private static int cellCoord(float value) {
            return (int) floor(value / CELL_SIZE);
        }

        private static WorldStream.Key cellKey(int x, int y) {
            return new WorldStream.Key(x, y);
        }
    }

    /**
     * Builds a grid index from the scene's boxes so later captures for this vertex array skip the
     * linear scan.
     */
    static void prepare(WorldMirror.Scene scene) {
        indexByVertices.put(scene.vertices(), new SupportIndex(scene.boxes()));
    }

    static void prepare(WorldMirror.Scene scene, SupportIndex index) {
        indexByVertices.put(scene.vertices(), index);
    }

    /**
     * Lets the current scene reuse the index of the previous one; when the previous had none, the
     * current keeps whatever entry it had.
     */
    static void inherit(WorldMirror.Scene previous, WorldMirror.Scene current) {
        var index = indexByVertices.get(previous.vertices());
        if (index != null) indexByVertices.put(current.vertices(), index);
    }

    /**
     * Sorts the player and all visible zombies, animals and humans by distance from the player so
     * the 48-blob cap keeps the nearest ones, and skips anyone beyond 22 units or more than 2
     * above the surface below them.
     */
    static List<Blob> capture(WorldMirror.Scene scene, IsoPlayer player) {
        var objects = new ArrayList<IsoGameCharacter>();
        objects.add(player);
        objects.addAll(ZombieModels.visible());
        objects.addAll(AnimalModels.visible());
        objects.addAll(HumanModels.visible());
        objects.sort(Comparator.comparingDouble(unit ->
                hypot(unit.getX() - player.getX(), unit.getY() - player.getY())));
        var blobs = new ArrayList<Blob>();
        var index = indexByVertices.get(scene.vertices());
        for (var unit : objects) {
            if (blobs.size() >= 48) break;
            if (hypot(unit.getX() - player.getX(), unit.getY() - player.getY()) > 22.0)
                continue;
            var z = unit.getZ() * 2.44949f;
            var top = index == null ? support(scene.boxes(), unit.getX(), unit.getY(), z)
                    : index.support(unit.getX(), unit.getY(), z);
            if (!Float.isFinite(top) || z - top > 2f) continue;
            // A unit 1 above its support gets a radius 0.15 larger and alpha 0.30 / 3 = 0.1.
            var gap = max(0f, z - top);
            var radius = unit.isOnFloor() ? 0.5f : 0.34f;
            if (unit instanceof IsoAnimal animal) {
                // Animals without a definition fall back to the standing radius before their model
                // scale is applied.
                var size = animal.adef != null ? animal.adef.shadoww : 0.34f;
                radius = size * AnimalModels.scale(animal);
            }
            blobs.add(new Blob(unit.getX() - scene.ox(), unit.getY() - scene.oy(),
                    top - scene.oz() + 0.008f, radius + gap * 0.15f,
                    0.30f / (1f + gap * 2f), unit == player));
        }
        return List.copyOf(blobs);
    }

    /**
     * Returns the highest top of a solid box whose footprint contains the point, edges included,
     * and whose top is no more than 0.08 above z, or negative infinity when none qualifies, which
     * every caller tests with isFinite.
     */
    static float support(List<Geometry.Box> boxes, float x, float y, float z) {
        var top = Float.NEGATIVE_INFINITY;
        for (var box : boxes) {
            if (!box.solid() || !(box.z1() <= z + 0.08f)) continue;
            if (box.x0() <= x && box.x1() >= x && box.y0() <= y && box.y1() >= y) top = max(top, box.z1());
        }
        return top;
    }

    /**
     * Without a scene no blob is filtered by stream fading and all offsets are zero.
     */
    static void draw(List<Blob> blobs, Matrix4f viewProjection) throws Exception {
        draw(blobs, viewProjection, null);
    }

    static void draw(List<Blob> blobs, Matrix4f viewProjection, WorldMirror.Scene scene) throws Exception {
        draw(blobs, viewProjection, scene, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Every blob is shifted by ox, oy and oz, and the player's blob also by playerOx and playerOy;
     * blobs whose position is not ready in the scene's stream are skipped.
     */
    static void draw(List<Blob> blobs, Matrix4f viewProjection, WorldMirror.Scene scene,
                     float ox, float oy, float oz, float playerOx, float playerOy) throws Exception {
        if (blobs.isEmpty()) return;
        if (program == 0) {
            program = ShadowMap.program("contact.vert", "contact.frag");
            vao = glGenVertexArrays();
            vbo = glGenBuffers();
        }
        // Each blob needs six vertices of six floats: position, corner sign and alpha. The whole
        // array is uploaded but only the written vertices are drawn, so skipped blobs leave an
        // unused tail.
        var data = new float[blobs.size() * corners.length * 6];
        var written = 0;
        for (var blob : blobs) {
            var x = blob.x + ox + (blob.player ? playerOx : 0f);
            var y = blob.y + oy + (blob.player ? playerOy : 0f);
            if (scene != null && !StreamFade.actorReady(scene, x, y)) continue;
            for (var corner : corners) {
                // Corners 0 to 3 map to signs (-1,-1), (1,-1), (1,1) and (-1,1), so the index list
                // draws the quad as triangles 0-1-2 and 0-2-3.
                var sx = corner == 0 || corner == 3 ? -1 : 1;
                var sy = corner < 2 ? -1 : 1;
                data[written++] = x + sx * blob.radius;
                data[written++] = y + sy * blob.radiusY;
                data[written++] = blob.z + oz;
                data[written++] = sx;
                data[written++] = sy;
                data[written++] = blob.alpha;
            }
        }
        if (written == 0) return;
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
        // Clears any attribute arrays left enabled on this vertex array before enabling the three
        // this layout uses.
        for (var i = 0; i < 8; i++) glDisableVertexAttribArray(i);
        glEnableVertexAttribArray(0);
        // Stride 24 bytes: position at byte 0, corner sign at 12, alpha at 20.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 24, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 24, 12L);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(2, 1, GL_FLOAT, false, 24, 20L);
        WorldWarp.upload(program);
        WorldAtmosphere.uploadView(program);
        ShadowMap.uniform(program, "viewProjection", viewProjection);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so overlapping translucent blobs do not hide one another, and the
        // negative polygon offset pulls quads towards the viewer so they pass the depth test
        // against the surface they lie on.
        glDepthMask(false);
        glEnable(GL_POLYGON_OFFSET_FILL);
        glPolygonOffset(-1f, -1f);
        glDrawArrays(GL_TRIANGLES, 0, written / 6);
        // Leaves blending and polygon offset disabled and depth writes enabled afterwards,
        // whatever they were before the call.
        glDisable(GL_POLYGON_OFFSET_FILL);
        glDisable(GL_BLEND);
        glDepthMask(true);
    }

    static void retire() {
        if (program != 0) glDeleteProgram(program);
        if (vao != 0) glDeleteVertexArrays(vao);
        if (vbo != 0) glDeleteBuffers(vbo);
        // Zeroing lets the next draw recreate all three objects.
        program = vao = vbo = 0;
    }

    private ContactShadows() {
    }

    /**
     * Keeps a region-based SupportIndex current across WorldInput snapshots, rebuilding only the
     * regions reported as changed. parts holds each region's boxes and grid, cellBoxes maps each
     * cell to the boxes every region puts in it, and oversizedBoxes holds each region's oversized
     * boxes.
     */
    static final class Builder {
        private record Part(List<Geometry.Box> boxes, SupportIndex index) {}

        private final Map<WorldStream.Key, Part> parts = new HashMap<>();
        private final Map<WorldStream.Key, Map<WorldStream.Key, List<Geometry.Box>>> cellBoxes = new HashMap<>();
        private final Map<WorldStream.Key, List<Geometry.Box>> oversizedBoxes = new HashMap<>();
        private WorldInput input;
        private RegionMap<List<List<Geometry.Box>>> regions = new RegionMap<>();
        private List<Geometry.Box> gathered = List.of();
        private SupportIndex index;

        SupportIndex build(List<WorldStream.Chunk> ready) {
            return build(WorldInput.capture(input, ready));
        }

        /**
         * A region whose box list is equal to the stored one is skipped. Otherwise its old cells
         * are removed and marked changed and its new grid is merged in, then only changed cells
         * are rewritten in the region map, and a new index is made only when finish or gather
         * returns a different object from before.
         */
        SupportIndex build(WorldInput next) {
            var changed = new HashSet<WorldStream.Key>();
            for (var key : next.changesFrom(input)) {
                var next2 = next.regions.get(key);
                var current = parts.get(key);
                if (current != null && next2 != null && current.boxes.equals(next2.all())) continue;
                if (current != null) {
                    for (var cell : current.index.cells.keySet()) {
                        // Every cell of a stored part was registered in cellBoxes when that part
                        // was added, so the lookup finds an entry.
                        cellBoxes.get(cell).remove(key);
                        changed.add(cell);
                    }
                    parts.remove(key);
                    oversizedBoxes.remove(key);
                }
                if (next2 == null) continue;
                var part = new Part(next2.all(), new SupportIndex(next2.all()));
                parts.put(key, part);
                for (var entry : part.index.cells.entrySet()) {
                    cellBoxes.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>())
                            .put(key, entry.getValue());
                    changed.add(entry.getKey());
                }
                if (!part.index.oversized.isEmpty()) oversizedBoxes.put(key, part.index.oversized);
            }
            var edit = regions.edit();
            for (var key : changed) {
                var parts = cellBoxes.get(key);
                // A cell emptied by removing its last region is dropped from both maps, so no
                // query sees an empty entry.
                if (parts.isEmpty()) {
                    cellBoxes.remove(key);
                    edit.remove(key);
                } else {
                    edit.put(key, List.copyOf(parts.values()));
                }
            }
            var nextRegions = edit.finish();
            var nextGathered = ChunkLists.gather(gathered, new ArrayList<>(oversizedBoxes.values()), boxes -> boxes);
            if (index == null || nextRegions != regions || nextGathered != gathered) {
                index = new SupportIndex(nextRegions, nextGathered);
            }
            regions = nextRegions;
            gathered = nextGathered;
            input = next;
            return index;
        }
    }
}
