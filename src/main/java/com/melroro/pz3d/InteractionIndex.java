package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Vector3f;

import zombie.iso.IsoObject;

/// Ray queries over the boxes and hits of a scene, grouped by chunk.
final class InteractionIndex {
    /// One scene chunk paired with the subset relevant to interaction.
    ///
    /// The broad phase uses [#bounds] to skip a whole chunk when the ray
    /// misses it. Inside, [#targets] carries the hits and [#blockers] only
    /// the solid boxes that do not coincide with any hit's box or collision,
    /// so the same volume is never tested twice.
    static final class Block {
        final List<Geometry.Box> boxes;
        final List<WorldHit> targets;
        final Geometry.Box[] blockers;
        /// Slightly padded union of the boxes and the target extents, used
        /// for broad-phase rejection.
        final Geometry.Box bounds;
        /**
         * Defaults to empty so that blocks built outside the Builder still work in furniture().
         */
        List<FurnitureSubsystem.Part> furniture = List.of();

        Block(List<Geometry.Box> boxes, List<WorldHit> targets) {
            this.boxes = boxes;
            this.targets = targets;
            // The set is keyed by identity, so a box equal in value to a hit's box but a distinct
            // object still becomes a blocker.
            var seen = Collections.<Geometry.Box>newSetFromMap(new IdentityHashMap<>(targets.size()));
            for (var hit : targets) {
                seen.add(hit.box());
                if (hit.collision() != null) seen.add(hit.collision());
            }
            // Only solid boxes can block. Boxes that are some hit's own box or collision are left
            // out so that visible() never tests the same volume twice.
            blockers = boxes.stream().filter(b -> b.solid() && !seen.contains(b)).toArray(Geometry.Box[]::new);
            var minX = Float.POSITIVE_INFINITY;
            var minY = minX;
            var minZ = minY;
            var maxX = Float.NEGATIVE_INFINITY;
            var maxY = maxX;
            var maxZ = maxY;
            for (var b : boxes) {
                minX = Math.min(minX, b.x0());
                minY = Math.min(minY, b.y0());
                minZ = Math.min(minZ, b.z0());
                maxX = Math.max(maxX, b.x1());
                maxY = Math.max(maxY, b.y1());
                maxZ = Math.max(maxZ, b.z1());
            }
            // Targets widen the bounds too: their boxes, faces and quads.
            for (var t : targets) {
                var b = t.box();
                minX = Math.min(minX, b.x0());
                minY = Math.min(minY, b.y0());
                minZ = Math.min(minZ, b.z0());
                maxX = Math.max(maxX, b.x1());
                maxY = Math.max(maxY, b.y1());
                maxZ = Math.max(maxZ, b.z1());
                for (var f : t.faces()) {
                    // A north face spans u0..u1 along x at a fixed y offset, and any other face
                    // spans u0..u1 along y at a fixed x offset. For example, x 10, north, u 0..1,
                    // offset 0.5 gives x 10..11 at y + 0.5.
                    var xa = f.x() + (f.north() ? f.u0() : f.offset());
                    var xb = f.x() + (f.north() ? f.u1() : f.offset());
                    var ya = f.y() + (f.north() ? f.offset() : f.u0());
                    var yb = f.y() + (f.north() ? f.offset() : f.u1());
                    minX = Math.min(minX, Math.min(xa, xb));
                    maxX = Math.max(maxX, Math.max(xa, xb));
                    minY = Math.min(minY, Math.min(ya, yb));
                    maxY = Math.max(maxY, Math.max(ya, yb));
                    minZ = Math.min(minZ, f.z() + f.lo());
                    maxZ = Math.max(maxZ, f.z() + f.hi());
                }
                for (var q : t.quads()) {
                    minX = Math.min(minX, Math.min(q.x0(), q.x1()));
                    maxX = Math.max(maxX, Math.max(q.x0(), q.x1()));
                    minY = Math.min(minY, Math.min(q.y0(), q.y1()));
                    maxY = Math.max(maxY, Math.max(q.y0(), q.y1()));
                    minZ = Math.min(minZ, Math.min(q.z(), q.z() + q.height()));
                    maxZ = Math.max(maxZ, Math.max(q.z(), q.z() + q.height()));
                }
            }
            // With no boxes and no targets the minimum stays infinite and bounds is null; every
            // query skips such a block. Each side is padded by 0.001, so x 2..3 becomes
            // 1.999..3.001.
            bounds = minX == Float.POSITIVE_INFINITY ? null : new Geometry.Box(minX - 0.001f, minY - 0.001f, minZ - 0.001f, maxX + 0.001f, maxY + 0.001f, maxZ + 0.001f, 0f, 0f, 0f, false);
        }
    }

    /// Index per scene, weakly keyed by the scene's vertex array.
    private static final Map<float[], InteractionIndex> indexByVertices = Collections.synchronizedMap(new WeakHashMap<>());

    /// The per-chunk blocks every query walks.
    private final Block[] blocks;

    /// Reuses blocks for chunks that stay in the list between scene builds.
    static final class Builder {
        private final Map<WorldStream.Chunk, Block> blockByChunk = new IdentityHashMap<>();

        void prepare(WorldMirror.Scene scene, List<WorldStream.Chunk> chunks) {
            var live = Collections.<WorldStream.Chunk>newSetFromMap(new IdentityHashMap<>(chunks.size()));
            live.addAll(chunks);
            // Drops cached blocks whose chunk left the list. A chunk object that stays keeps its
            // block as first built.
            blockByChunk.keySet().retainAll(live);
            var blocks = new Block[chunks.size()];
            for (var i = 0; i < blocks.length; i++) {
                var chunk = chunks.get(i);
                blocks[i] = blockByChunk.computeIfAbsent(chunk, c -> {
                    var block = new Block(c.all(), c.targets());
                    block.furniture = c.furniture();
                    return block;
                });
            }
            // A float[] key matches by reference, and the entry disappears once the scene's vertex
            // array is unreachable.
            indexByVertices.put(scene.vertices(), new InteractionIndex(blocks));
        }
    }

    static final InteractionIndex EMPTY = new InteractionIndex(new Block[0]);

    InteractionIndex(Block[] blocks) {
        this.blocks = blocks;
    }

    /// Hands the outgoing scene's index to its replacement.
    static void inherit(WorldMirror.Scene from, WorldMirror.Scene to) {
        // If the outgoing scene had no index, forScene builds a fallback one, and both scenes
        // share it.
        indexByVertices.put(to.vertices(), forScene(from));
    }

    static InteractionIndex forScene(WorldMirror.Scene scene) {
        var index = indexByVertices.get(scene.vertices());
        if (index == null) {
            // A scene without a prepared index gets a single block covering it.
            index = new InteractionIndex(new Block[] { new Block(scene.boxes(), scene.targets()) });
            indexByVertices.put(scene.vertices(), index);
        }
        return index;
    }

    /// Prepares one ray for repeated broad-phase and object-specific tests.
    Query query(Vector3f origin, Vector3f direction, float max) {
        return new Query(origin, direction, max);
    }

    List<WorldHit> targets(IsoObject object) {
        var out = new ArrayList<WorldHit>();
        for (var block : blocks) for (var hit : block.targets) {
            // Matches by reference, and the result keeps block order.
            if (hit.object() == object) out.add(hit);
        }
        return out;
    }

    /// Every furniture part sharing a key with a part on one of the given
    /// hits' tiles, gathered across all blocks and sorted by x + y, then x,
    /// then z.
    List<FurnitureSubsystem.Part> furniture(List<WorldHit> targets) {
        var keys = new HashSet<>();
        for (var block : blocks) for (var part : block.furniture) {
            for (var target : targets) {
                // Parts match a hit only on exact x, y and z equality, and their keys are then
                // compared with equals.
                if (part.x() == target.x() && part.y() == target.y() && part.z() == target.z()) keys.add(part.key());
            }
        }
        var out = new ArrayList<FurnitureSubsystem.Part>();
        for (var block : blocks) for (var part : block.furniture) {
            if (keys.contains(part.key())) out.add(part);
        }
        // Ascending x + y comes first, so parts on the same diagonal group together before x and z
        // break ties.
        out.sort(Comparator.comparingDouble((FurnitureSubsystem.Part p) -> p.x() + p.y()).thenComparingInt(FurnitureSubsystem.Part::x).thenComparingDouble(FurnitureSubsystem.Part::z));
        return out;
    }

    /// Distance to the first solid box a camera segment meets, capped at max.
    float cameraRay(Vector3f origin, Vector3f direction, float max) {
        return cameraRay(origin, direction, max, 0.14f);
    }

    float cameraRay(Vector3f origin, Vector3f direction, float max, float sides) {
        var nearest = max;
        for (var block : blocks) {
            // Each block is tested against the current nearest, so once a close hit is found,
            // later blocks are rejected by a shorter ray.
            if (block.bounds == null || !Float.isFinite(block.bounds.ray(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, nearest, sides))) continue;
            for (var box : block.boxes) if (box.solid()) nearest = Math.min(nearest, box.ray(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, nearest, sides));
        }
        return nearest;
    }

    /// Raises falls to 0.2 above the top of any solid box under (x, y) whose
    /// top is at or below z.
    float cameraFloor(float x, float y, float z, float falls) {
        for (var block : blocks) {
            var bb = block.bounds;
            // Skips the block if (x, y) lies outside its footprint, if the whole block starts
            // above z, or if its top plus 0.2 could not raise falls.
            if (bb == null || x < bb.x0() || x > bb.x1() || y < bb.y0() || y > bb.y1() || bb.z0() > z || bb.z1() + 0.2f < falls) continue;
            for (var piece : block.boxes) {
                // For example, falls 1 and a box top of 1.5 with z at 2 gives falls 1.7.
                if (piece.solid() && piece.z1() <= z && x >= piece.x0() && x <= piece.x1() && y >= piece.y0() && y <= piece.y1()) falls = Math.max(falls, piece.z1() + 0.2f);
            }
        }
        return falls;
    }

    /// Chunk-bounds candidates resolved once for all object visibility tests
    /// along the same ray.
    final class Query {
        final List<Block> nearby = new ArrayList<>();
        private final float originX;
        private final float originY;
        private final float originZ;
        private final float dirX;
        private final float dirY;
        private final float dirZ;
        /// Optional filter for hits that should not count as obstructions.
        TopDownVisibility.Picking cutaway;

        /// Whether the cutaway hides the box hit at `distance` along this ray.
        boolean hidden(Geometry.Box box, float distance) {
            // A miss (a non-finite distance) is never reported as hidden.
            return cutaway != null && Float.isFinite(distance)
                    && cutaway.hidden(box, originX + dirX * distance, originY + dirY * distance, originZ + dirZ * distance);
        }

        Query(Vector3f origin, Vector3f direction, float max) {
            this.originX = origin.x;
            this.originY = origin.y;
            this.originZ = origin.z;
            this.dirX = direction.x;
            this.dirY = direction.y;
            this.dirZ = direction.z;
            // Nearby blocks are fixed against this max. Later calls with a larger max do not see
            // blocks beyond it.
            for (var block : blocks) if (block.bounds != null && Float.isFinite(block.bounds.ray(originX, originY, originZ, dirX, dirY, dirZ, max))) nearby.add(block);
        }

        boolean visible(IsoObject object, float max) {
            for (var i = 0; i < nearby.size(); i++) {
                var block = nearby.get(i);
                for (var j = 0; j < block.targets.size(); j++) {
                    var hit = block.targets.get(j);
                    var distance = hit.pick(originX, originY, originZ, dirX, dirY, dirZ, max);
                    // The object's own hits never obstruct. The 0.003 margin keeps a surface lying
                    // at max from counting as in front of it.
                    if (hit.object() != object && distance < max - 0.003f && !hidden(hit.box(), distance)) return false;
                }
                for (var box : block.blockers) {
                    var distance = box.ray(originX, originY, originZ, dirX, dirY, dirZ, max);
                    if (distance < max - 0.003f && !hidden(box, distance)) return false;
                }
            }
            return true;
        }

        float obstruction(float max) {
            var nearest = max;
            for (var i = 0; i < nearby.size(); i++) {
                var boxes = nearby.get(i).boxes;
                for (var j = 0; j < boxes.size(); j++) {
                    var box = boxes.get(j);
                    if (box.solid()) nearest = Math.min(nearest, box.ray(originX, originY, originZ, dirX, dirY, dirZ, nearest));
                }
            }
            return nearest;
        }

        boolean blockedExcept(IsoObject object, float max, float epsilon) {
            for (var i = 0; i < nearby.size(); i++) {
                var block = nearby.get(i);
                for (var j = 0; j < block.boxes.size(); j++) {
                    var box = block.boxes.get(j);
                    // The negated comparison also treats a NaN distance as not blocking.
                    if (!box.solid() || !(box.ray(originX, originY, originZ, dirX, dirY, dirZ, max) < max - epsilon)) continue;
                    var owned = false;
                    for (var k = 0; k < block.targets.size(); k++) {
                        var hit = block.targets.get(k);
                        // A box counts as owned only if it is that object's hit box or collision
                        // by reference.
                        if (hit.object() == object && (hit.box() == box || hit.collision() == box)) {
                            owned = true;
                            break;
                        }
                    }
                    if (!owned) return true;
                }
            }
            return false;
        }
    }
}
