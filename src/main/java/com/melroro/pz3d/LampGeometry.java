/*
 * Builds per-light shadow-caster data from a scene's vertex arrays: each array becomes a Packed
 * mesh of cell clusters, and each (mesh, material, kind, occurrence) becomes a Key in a persistent
 * height-balanced tree ordered by Morton region, with blocks, per-region key lists and material
 * and wire bounds derived alongside. The private constructor shares the previous instance's state
 * outright when its inputs match; otherwise it reuses packed meshes, inserts and removes only
 * changed keys and rebuilds only touched regions. resolveStep fills node fingerprints bottom-up
 * against a global material epoch. Then evaluate, SelectionCursor and ValidationCursor sum the
 * cluster, prop, tree and instance hashes near a light into a Stamp, and changesFrom turns the
 * difference between two instances into world bounds. Static weak caches hold packed meshes by
 * vertex array and built instances by scene array, and a thread-local keeps the base for the next
 * build.
 */
package com.melroro.pz3d;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.FrustumIntersection;

/** Shadow-caster meshes for lamps, kept in a balanced tree sorted by key; node fingerprints resolve lazily. */
final class LampGeometry {
    /**
     * Edge of the cubic cells used by cellOf for clustering triangles and picking a mesh's region;
     * a coordinate of 17.5 lands in cell 2.
     */
    private static final int BASE_CELL = 8;

    /**
     * Per tree chunk: its bounds, a hash mixing the chunk hash with the static shadow revision and
     * growth stamp, and the triangle total summed by ValidationCapture.
     */
    private record TreeStamp(TreeInstances.Chunk bounds, long hash, int triangles) {}
    /** Order-independent hash of a light's shadow casters, with triangle and model counts. */
    record Stamp(long sum, long xor, int triangles, int models) {}
    /** Draw ranges and props selected for one light, with their stamp. */
    record Selection(Stamp stamp, List<Draw> draws, int[] models, int triangles,
            List<ModelInstances.Group> instances) {
        /**
         * Leaves instances null, as evaluate does for both of its results.
         */
        Selection(Stamp stamp, List<Draw> draws, int[] models, int triangles) {
            this(stamp, draws, models, triangles, null);
        }

        /**
         * Only triangles and props decide emptiness; a non-empty instances list does not.
         */
        boolean empty() {
            return triangles == 0 && models.length == 0;
        }
    }
    /**
     * Keeps a prop's translation next to its hash so ValidationCursor can repeat the radius test
     * without the prop itself.
     */
    private record PropStamp(float x, float y, float z, long hash) {}

    /** A mesh's triangles grouped into cell clusters, with bounds, hashes and a Morton-ordered region. */
    static final class Packed extends Bounds {
        final FixtureShadow.Owner owner;
        final MaterialEmission.Key lens;
        /**
         * Drawn from the same counter as material ids, so it is unique per instance; Key ordering
         * falls back on it when two meshes share a Morton order.
         */
        final long id = LampGeometry.idSource.incrementAndGet();
        /**
         * Morton code of region, the first sort key of every Key of this mesh.
         */
        final long order;
        /**
         * Cell of the bounds centre in x and y only; a centre at (20, -3) gives region (2, -1).
         */
        final WorldStream.Key region;
        /**
         * First Key handed out by key(); any other material, kind or occurrence combination is
         * kept in extraKeys.
         */
        private Key key;
        private ArrayList<Key> extraKeys;
        /**
         * The source array itself when the offset is zero, otherwise a copy shifted into world
         * space.
         */
        final float[] vertices;
        /**
         * Vertex numbers reordered cluster by cluster; each cluster owns the slice from first to
         * first + count.
         */
        final int[] indices;
        final int stride;
        final float ox, oy, oz;
        /**
         * Clusters in the order their cell box first appeared.
         */
        private final Cluster[] clusters;
        /**
         * wire is set when any cluster holds a wire triangle; stampValid says the cached fullStamp
         * fields below hold a result.
         */
        private boolean wire, stampValid;
        private int cachedMaterials;
        private long cachedPhase, cachedSum, cachedXor;

        /**
         * Hands out one Key object per (material id, kind, occurrence) and keeps it, so a mesh
         * reused by a later build yields the very same Key; nodeIndex is an identity map, so this
         * is how the constructor recognises keys already in the previous tree. The material itself
         * is not compared, since its id is drawn from it. Synchronized because the same Packed can
         * be reached through the static packedCache from any build.
         */
        synchronized Key key(Object material, int kind, long materialId, int occurrence) {
            if (key != null && key.materialId == materialId && key.kind == kind && key.occurrence == occurrence)
                return key;
            if (extraKeys != null) {
                for (Key candidate : extraKeys)
                    if (candidate.materialId == materialId && candidate.kind == kind
                            && candidate.occurrence == occurrence)
                        return candidate;
            }
            var created = new Key(this, material, kind, materialId, occurrence);
            if (key == null)
                key = created;
            else {
                if (extraKeys == null)
                    extraKeys = new ArrayList<>();
                extraKeys.add(created);
            }
            return created;
        }

        /**
         * Walks whole triangles, gives each a world-space bounding box and an order-independent
         * hash, and files it under the cluster of its cell box; afterwards it flattens the
         * clusters into indices and derives the mesh bounds, region and order.
         */
        Packed(Input input) {
            owner = FixtureShadow.owner(input.vertices);
            lens = MaterialEmission.lens(input.vertices);
            stride = input.stride;
            ox = input.ox;
            oy = input.oy;
            oz = input.oz;
            var byCluster = new LinkedHashMap<Cell, Cluster>();
            float[] source = input.vertices;
            var currentCell = (Cell) null;
            var current = (Cluster) null;
            // Only whole triangles are read: with stride 9 and 60 floats, triangles start at 0 and
            // 27, and the last 6 floats are left out.
            for (int triangle = 0; triangle + stride * 3 <= source.length; triangle += stride * 3) {
                float cx0 = Float.POSITIVE_INFINITY, cy0 = cx0, cz0 = cx0;
                float cx1 = Float.NEGATIVE_INFINITY, cy1 = cx1, cz1 = cx1;
                long sum = 0;
                boolean triangleWire = false;
                // plain stays 1 only if all three corners pass the attribute test; such triangles
                // are hashed on position alone.
                int plain = 1;
                for (int corner = 0; corner < 3; corner++) {
                    int vertex = triangle + corner * stride;
                    // Stride 9 corners pass when components 6 and 8 are non-negative, stride 10
                    // corners when component 9 is zero.
                    plain &= stride == 9
                            ? (source[vertex + 6] >= 0 && source[vertex + 8] >= 0 ? 1 : 0)
                            : source[vertex + 9] == 0 ? 1 : 0;
                }
                for (int corner = 0; corner < 3; corner++) {
                    int vertex = triangle + corner * stride;
                    float x = source[vertex] + ox;
                    float y = source[vertex + 1] + oy;
                    float z = source[vertex + 2] + oz;
                    cx0 = Math.min(cx0, x);
                    cy0 = Math.min(cy0, y);
                    cz0 = Math.min(cz0, z);
                    cx1 = Math.max(cx1, x);
                    cy1 = Math.max(cy1, y);
                    cz1 = Math.max(cz1, z);
                    // Positions are quantised to 1/4096 of a unit before hashing, so x = 1.0
                    // hashes as 4096 and smaller jitter leaves the stamp unchanged.
                    sum = mix(mix(mix(sum ^ Math.round(x * 4096))
                            ^ Math.round(y * 4096)) ^ Math.round(z * 4096));
                    // Triangles failing the plain test also hash every extra component by its raw
                    // bits.
                    if (plain == 0)
                        for (int extra = 3; extra < stride; extra++)
                            sum = mix(sum ^ Float.floatToIntBits(source[vertex + extra]));
                    // A stride 9 corner with a negative component 6 marks the triangle, and with
                    // it its cluster and mesh, as wire, which makes its stamp depend on phase.
                    triangleWire |= stride == 9 && source[vertex + 6] < 0;
                }
                // Cell box of the triangle: one spanning x 6 to 10 covers cells 0 to 1 on that
                // axis.
                int ncx0 = cellOf(cx0), ncy0 = cellOf(cy0), ncz0 = cellOf(cz0);
                int ncx1 = cellOf(cx1), ncy1 = cellOf(cy1), ncz1 = cellOf(cz1);
                // Consecutive triangles with the same cell box skip the map lookup; a cell box
                // seen earlier gets its old cluster back from computeIfAbsent, so a cluster's
                // triangles need not be contiguous in the source, which is why ranges keeps
                // several runs.
                if (currentCell == null || currentCell.x0 != ncx0 || currentCell.y0 != ncy0
                        || currentCell.z0 != ncz0 || currentCell.x1 != ncx1 || currentCell.y1 != ncy1
                        || currentCell.z1 != ncz1) {
                    currentCell = new Cell(ncx0, ncy0, ncz0, ncx1, ncy1, ncz1);
                    current = byCluster.computeIfAbsent(currentCell, ignored -> new Cluster());
                }
                current.add(cx0, cy0, cz0);
                current.add(cx1, cy1, cz1);
                // Addition and XOR of a rotated copy are both order-independent, so the cluster
                // hash does not depend on triangle order; the rotation keeps the two values from
                // tracking each other.
                current.sum += sum;
                current.xor ^= Long.rotateLeft(sum, 23);
                current.triangles++;
                current.wire |= triangleWire;
                // Every run uses block 0, so adjacent triangles merge: with stride 9, vertices 0
                // to 2 followed by 3 to 5 become one run starting at 0 with count 6.
                current.ranges.add(0, triangle / stride, 3);
            }
            // The source array is shared when there is no offset and copied otherwise, so adding
            // the offset never writes into the caller's array.
            vertices = ox == 0 && oy == 0 && oz == 0 ? source : source.clone();
            if (vertices != source)
                for (int vertex = 0; vertex < vertices.length; vertex += stride) {
                    vertices[vertex] += ox;
                    vertices[vertex + 1] += oy;
                    vertices[vertex + 2] += oz;
                }
            // Each cluster's runs are written out in turn, giving it one contiguous slice of
            // indices; ranges is then dropped, since only first and count are read afterwards.
            clusters = byCluster.values().toArray(Cluster[]::new);
            indices = new int[source.length / stride];
            int next = 0;
            for (var cluster : clusters) {
                cluster.first = next;
                for (int range = 0; range < cluster.ranges.size; range++)
                    for (int item = 0; item < cluster.ranges.count[range]; item++)
                        indices[next++] = cluster.ranges.first[range] + item;
                cluster.count = next - cluster.first;
                cluster.ranges = null;
                // The mesh bounds are the union of the cluster boxes, already in world space.
                add(cluster.x0, cluster.y0, cluster.z0);
                add(cluster.x1, cluster.y1, cluster.z1);
                wire |= cluster.wire;
            }
            region = new WorldStream.Key(cellOf((x0 + x1) * 0.5f), cellOf((y0 + y1) * 0.5f));
            // x bits go to even and y bits to odd positions, so meshes in neighbouring regions
            // tend to sort close together in the tree.
            order = interleave(region.x()) | interleave(region.y()) << 1;
            // Bounds are stored without the offset, in the source array's own coordinates.
            MeshBounds.remember(source, new MeshBounds(x0 - ox, y0 - oy, z0 - oz,
                    x1 - ox, y1 - oy, z1 - oz));
        }

        /**
         * Compares layout and offset only; callers check the vertex array identity themselves.
         */
        boolean matches(Input input) {
            return stride == input.stride && ox == input.ox && oy == input.oy && oz == input.oz;
        }

        /**
         * Whole-mesh stamp under a material value and phase, seeded per cluster exactly as
         * SelectionCursor, ValidationCursor and accumulateFull seed clusters, so taking a fully
         * lit mesh at once equals summing its clusters one by one. The result is cached per
         * (materials, phase).
         */
        synchronized Stamp fullStamp(int materials, long phase) {
            // Meshes without wire triangles ignore phase, so an offset change keeps their cached
            // stamp valid.
            if (!wire) phase = 0;
            if (!stampValid || cachedMaterials != materials || cachedPhase != phase) {
                cachedSum = cachedXor = 0;
                long sumSeed = mix(materials);
                for (var cluster : clusters) {
                    long valueSeed = sumSeed ^ (cluster.wire ? phase : 0);
                    cachedSum += mix(cluster.sum ^ valueSeed);
                    cachedXor ^= mix(cluster.xor ^ valueSeed);
                }
                stampValid = true;
                cachedMaterials = materials;
                cachedPhase = phase;
            }
            // The triangle count covers all whole triangles of the mesh; the model count is always
            // 0 here.
            return new Stamp(cachedSum, cachedXor, vertices.length / stride / 3, 0);
        }
    }

    /** Stable mesh identity plus occurrence keeps duplicate materials ordered without raw hash ties. */
    private record Key(Packed packed, Object material, int kind, long materialId, int occurrence)
            implements Comparable<Key> {
        @Override
        public int compareTo(Key other) {
            // Unsigned comparison keeps the biased Morton codes in coordinate order, since the top
            // bit can be set. Ties fall back to mesh id, material id, kind and occurrence, so two
            // keys compare equal only when all five match.
            int order = Long.compareUnsigned(packed.order, other.packed.order);
            if (order == 0) order = Long.compare(packed.id, other.packed.id);
            if (order == 0) order = Long.compare(materialId, other.materialId);
            if (order == 0) order = Integer.compare(kind, other.kind);
            if (order == 0) order = Integer.compare(occurrence, other.occurrence);
            return order;
        }
    }

    /** Identity-shares grouped inputs until their backing sections actually change. */
    static final class Inputs {
        /**
         * Cached inputs of one section together with the parameters they were built under.
         */
        private record Section(int stride, int source, int kind, Object material,
                List<Input> inputs) {}
        /**
         * Keyed by list identity, so a section list that is replaced, even with equal contents, is
         * rebuilt.
         */
        private final IdentityHashMap<List<float[]>, Section> sections = new IdentityHashMap<>();
        /**
         * Previous result, handed back to ChunkLists.gather on each capture.
         */
        private List<Input> gathered = List.of();

        /**
         * Builds inputs for the opaque stream and each ground stage, reusing a section's input
         * list while its list object and parameters stay the same, then forgets sections that did
         * not appear this time.
         */
        List<Input> capture(WorldMirror.Scene scene) {
            var live = Collections.newSetFromMap(new IdentityHashMap<List<float[]>, Boolean>());
            var parts = new ArrayList<List<Input>>();
            var geometry = scene.geometry();
            // Opaque geometry: stride 9, source -1, kind 0 and material -1.
            addSections(parts, live, geometry.opaque(), 9, -1, 0, -1);
            for (int stage = 0; stage < scene.ground().size(); stage++) {
                var batch = scene.ground().get(stage);
                // Kinds 1 and 4 are skipped, as in the constructor and matches.
                if (batch.kind() == 1 || batch.kind() == 4) continue;
                // The ground material is the batch texture, or the stage index when there is none.
                addSections(parts, live, geometry.ground().get(stage), 10, stage, batch.kind(),
                        batch.texture() == null ? stage : batch.texture());
            }
            // Drops cached sections whose list was not seen, so the identity map does not hold old
            // lists.
            sections.keySet().retainAll(live);
            gathered = ChunkLists.gather(gathered, parts, part -> part);
            return gathered;
        }

        private void addSections(List<List<Input>> result, Set<List<float[]>> live,
                List<float[]> stream, int stride, int source, int kind, Object material) {
            for (var chunk : ChunkLists.sections(stream)) {
                live.add(chunk);
                var cached = sections.get(chunk);
                if (cached == null || cached.stride != stride || cached.source != source
                        || cached.kind != kind || !Objects.equals(cached.material, material)) {
                    // Empty arrays are dropped; inputs get zero offsets, so packed meshes can
                    // share these arrays.
                    var inputs = new ArrayList<Input>(chunk.size());
                    for (float[] vertices : chunk)
                        if (vertices.length > 0)
                            inputs.add(new Input(vertices, stride, source, kind, 0, 0, 0, material));
                    // The frozen list keeps its identity across captures while the section is
                    // unchanged.
                    cached = new Section(stride, source, kind, material, List.copyOf(inputs));
                    sections.put(chunk, cached);
                }
                result.add(cached.inputs);
            }
        }

        void clear() {
            sections.clear();
            gathered = List.of();
        }
    }

    /** One vertex array with its layout, ground source, kind, offset and material. */
    record Input(float[] vertices, int stride, int source, int kind, float ox, float oy, float oz, Object material) {
        /**
         * The material defaults to the boxed source index, so opaque inputs share material -1 and
         * each ground stage has its own.
         */
        Input(float[] vertices, int stride, int source, int kind, float ox, float oy, float oz) {
            this(vertices, stride, source, kind, ox, oy, oz, source);
        }
    }

    /**
     * Pairs a packed mesh with the ground source and kind it came from; duplicate inputs in one
     * build give several blocks over one mesh.
     */
    record Block(Packed packed, int source, int kind) {
        /**
         * Kinds that are multiples of 10 read 0; others read the texture at slot source, with 0
         * for a slot outside the array.
         */
        int depthTexture(int[] textures) {
            return kind % 10 == 0 ? 0 : valueAt(textures, source);
        }
    }

    /** Resolved stamps of a subtree and of its own block, tagged with material epoch and phase. */
    private record Fingerprint(long materials, long phase, Stamp value, Stamp own,
            Fingerprint left, Fingerprint right) {}
    /**
     * One draw per source: parallel arrays of block index, first position in that block's indices
     * and count.
     */
    record Draw(int source, int[] blocks, int[] first, int[] count) {}
    /** Changed world volume, bucketed into a grid that coarsens once it exceeds 256 cells. */
    static final class Changes {
        /**
         * Grid coordinates held as long so that floored large coordinates fit.
         */
        private record Bucket(long x, long y, long z) {}
        /**
         * Set when a box has a non-finite extent or there is no previous geometry; every light is
         * then affected.
         */
        boolean all;
        /**
         * Merged cell boxes in creation order; the same objects are the values of cells.
         */
        final ArrayList<Bounds> bounds = new ArrayList<>();
        /**
         * Grid bucket to its merged box.
         */
        private final HashMap<Bucket, Bounds> cells = new HashMap<>();
        /**
         * Doubles on each coarsening: 8, then 16, 32 and so on.
         */
        private float cellSize = BASE_CELL;
        /** Number of times the cell size has doubled; 0 is the original 8-unit grid. */
        int coarsenings;

        /**
         * Floors each axis, so x = -0.5 with 8-unit cells falls in bucket -1.
         */
        private Bucket bucketOf(float x, float y, float z) {
            return new Bucket((long) Math.floor(x / cellSize), (long) Math.floor(y / cellSize),
                    (long) Math.floor(z / cellSize));
        }

        void add(Bounds other) {
            add(other.x0, other.y0, other.z0, other.x1, other.y1, other.z1);
        }
        void add(float x0, float y0, float z0, float x1, float y1, float z1) {
            // Once everything has changed, further boxes add nothing.
            if (all) return;
            // An empty or inverted box, such as a fresh Bounds whose corners are still infinite,
            // is ignored.
            if (x0 > x1 || y0 > y1 || z0 > z1) return;
            // The sum is non-finite when any coordinate is infinite or NaN, or the sum overflows;
            // the change then covers everything.
            if (!Float.isFinite(x0 + x1 + y0 + y1 + z0 + z1)) {
                all = true;
                bounds.clear();
                cells.clear();
                return;
            }
            // The box is filed by its centre but merged whole, so a cell's box can reach beyond
            // its bucket.
            var bucket = bucketOf((x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (z0 + z1) * 0.5f);
            var cell = cells.get(bucket);
            if (cell == null) {
                cell = new Bounds();
                cells.put(bucket, cell);
                bounds.add(cell);
            }
            cell.add(x0, y0, z0);
            cell.add(x1, y1, z1);
            // Too many cells: double the cell size and re-bucket the collected boxes.
            while (bounds.size() > 256) {
                // Re-adding goes through add again, so one call can coarsen several times; 257
                // cells at 8 units are regrouped into 16-unit buckets, and again if more than 256
                // remain.
                cellSize *= 2;
                coarsenings++;
                var previous = new ArrayList<>(bounds);
                bounds.clear();
                cells.clear();
                for (var cell2 : previous)
                    add(cell2);
            }
        }

        /**
         * True when the change is global or any merged box comes within the light's radius.
         */
        boolean affects(Lights.Light light) {
            if (all) return true;
            for (var bounds : bounds)
                if (bounds.near(light)) return true;
            return false;
        }
    }

    /** Per-region keys, index arrays and aggregate bounds; replacing one region preserves its siblings. */
    private record ChangeRegion(List<Key> keys, List<int[]> indices,
            Map<Object, Bounds> materials, List<Bounds> wires) {
        /**
         * Collects each key's index array in key order, the bounds per material for kinds that are
         * not multiples of 10, and the wire meshes. The previous index list is kept when it holds
         * the same arrays in the same order, since List.equals compares arrays by identity;
         * keeping it lets indexRegions stay the same object.
         */
        static ChangeRegion create(List<Key> keys, ChangeRegion previous) {
            var collected = new ArrayList<int[]>(keys.size());
            var materialBounds = new HashMap<Object, Bounds>();
            var wireBounds = new ArrayList<Bounds>();
            for (var key : keys) {
                var packed = key.packed;
                collected.add(packed.indices);
                if (key.kind % 10 != 0)
                    materialBounds.computeIfAbsent(key.material, ignored -> new Bounds()).add(packed);
                if (packed.wire) wireBounds.add(packed);
            }
            return new ChangeRegion(List.copyOf(keys),
                    previous != null && previous.indices.equals(collected) ? previous.indices
                            : List.copyOf(collected),
                    Map.copyOf(materialBounds), List.copyOf(wireBounds));
        }
    }

    /**
     * Deadline-sliced counterpart of select: walks the tree, then props, then turns ranges into
     * draws, then captures and selects instances, and finally adds trees. All progress lives in
     * fields, so step resumes where the deadline stopped it.
     */
    final class SelectionCursor {
        private final Lights.Light light;
        private final int[] textures, propFlags;
        private final List<WorldProps.Prop> props;
        /**
         * Explicit depth-first stack; children are pushed right then left so the left subtree,
         * earlier in key order, is popped first.
         */
        private final Node[] stack = new Node[128];
        private int depth;
        private final Query query = new Query(true);
        private final long phase;
        /**
         * currentBlock -1 means no block is partly lit; otherwise clusterIndex is the next cluster
         * of that block. model is the next prop and selectedCount the props kept so far.
         */
        private int currentBlock = -1, clusterIndex, model, selectedCount;
        private final int[] selectedProps;
        private Iterator<Map.Entry<Integer, Ranges>> rangeIterator;
        private final ArrayList<Draw> draws = new ArrayList<>();
        private final ModelInstanceShadows.Capture capture;
        private ModelInstanceShadows.Cursor cursor;
        Selection result;

        SelectionCursor(Lights.Light light, int[] textures, List<WorldProps.Prop> props, int[] propFlags) {
            this(light, textures, props, propFlags, null);
        }

        SelectionCursor(Lights.Light light, int[] textures, List<WorldProps.Prop> props,
                int[] propFlags, ModelInstanceShadows.Snapshot instances) {
            // Computed once so all clusters of this selection use the same phase.
            phase = phase();
            this.light = light;
            this.textures = textures;
            this.props = props;
            this.propFlags = propFlags;
            selectedProps = new int[props.size()];
            // An empty tree leaves the stack empty and the walk ends at once.
            if (root != null) stack[depth++] = root;
            // Without a snapshot, instances are captured in slices from the current models; with
            // one, its selection is used directly and capture stays null.
            capture = instances == null ? models.shadows().captureSlices() : null;
            if (instances != null) cursor = instances.selection(light);
        }

        /**
         * Returns false when the deadline passes and true once result is set. The clock is read on
         * the first iteration and then every 32, so a deadline already past stops the first call
         * at once.
         */
        boolean step(long deadline) {
            int steps = 0;
            while (currentBlock >= 0 || depth > 0) {
                if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                // A popped node is skipped with its subtree when its bounds miss the light;
                // otherwise its children are pushed before its own block is examined, so skipping
                // the block later does not skip them.
                if (currentBlock < 0) {
                    var node = stack[--depth];
                    if (!node.near(light)) continue;
                    if (node.right != null) stack[depth++] = node.right;
                    if (node.left != null) stack[depth++] = node.left;
                    int block = nodeIndex.get(node.key);
                    var poly = blocks.get(block);
                    int sourceTexture = poly.depthTexture(textures);
                    // A block with a ground source whose material texture is 0 casts nothing.
                    if (poly.source >= 0 && poly.kind % 10 != 0 && sourceTexture == 0) continue;
                    // A mesh wholly inside the radius is taken in one piece, with its full stamp
                    // and one range over all its indices; otherwise its clusters are visited one
                    // per iteration.
                    if (poly.packed.inside(light)) {
                        var all = poly.packed.fullStamp(sourceTexture, phase);
                        query.sum += all.sum();
                        query.xor ^= all.xor();
                        query.count += all.triangles();
                        query.ranges.computeIfAbsent(poly.source, ignored -> new Ranges())
                                .add(block, 0, poly.packed.indices.length);
                        continue;
                    }
                    currentBlock = block;
                    clusterIndex = 0;
                }
                var current = blocks.get(currentBlock);
                int sourceTexture = current.depthTexture(textures);
                // All clusters done, so the next iteration pops a node again.
                if (clusterIndex == current.packed.clusters.length) {
                    currentBlock = -1;
                    continue;
                }
                var cluster = current.packed.clusters[clusterIndex++];
                if (cluster.near(light)) {
                    // Same seed as Packed.fullStamp, so a cluster adds the same hash whether taken
                    // alone or as part of a whole mesh.
                    long seed = mix(sourceTexture) ^ (cluster.wire ? phase : 0);
                    query.sum += mix(cluster.sum ^ seed);
                    query.xor ^= mix(cluster.xor ^ seed);
                    query.count += cluster.triangles;
                    query.ranges.computeIfAbsent(current.source, ignored -> new Ranges())
                            .add(currentBlock, cluster.first, cluster.count);
                }
            }
            // Props count when their translation is within the light radius plus 3: with radius
            // 10, one 12 units away is kept and one 14 away is not.
            while (model < props.size()) {
                if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                int index = model++;
                var prop = props.get(index);
                // Props without a flag, past the flag array or without a vertex buffer are
                // skipped.
                if (index >= propFlags.length || propFlags[index] == 0 || prop.model().mesh.vb == null)
                    continue;
                float dx = prop.world().m30() - light.x(), dy = prop.world().m31() - light.y();
                float dz = prop.world().m32() - light.z();
                float radius = light.radius() + 3;
                if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                selectedProps[selectedCount++] = index;
                // Hash of the buffer's identity, the flag and all 16 matrix entries, as in
                // ValidationCapture and evaluate, so the three agree on the same prop.
                long hash = mix(System.identityHashCode(prop.model().mesh.vb) ^ propFlags[index]);
                for (int row = 0; row < 4; row++)
                    for (int column = 0; column < 4; column++)
                        hash = mix(hash ^ Float.floatToIntBits(prop.world().get(row, column)));
                query.sum += hash;
                query.xor ^= Long.rotateLeft(hash, 23);
            }
            // The iterator is created once and kept, so draw building resumes mid-map; TreeMap
            // gives draws in source order.
            if (rangeIterator == null) rangeIterator = query.ranges.entrySet().iterator();
            while (rangeIterator.hasNext()) {
                // Each entry is checked against the deadline before it is finished.
                if (System.nanoTime() >= deadline) return false;
                var entry = rangeIterator.next();
                draws.add(entry.getValue().finish(entry.getKey()));
            }
            // Instance capture runs only when no snapshot was given; its selection then runs in
            // its own slices.
            if (cursor == null) {
                if (!capture.step(deadline)) return false;
                cursor = capture.result.selection(light);
            }
            if (!cursor.step(deadline)) return false;
            var captured = cursor.result;
            // Trees near the light are folded into the combined stamp; the model count is the
            // number of props kept.
            var shadow = trees.stamp(light, new Stamp(query.sum + captured.sum(),
                    query.xor ^ captured.xor(), query.count + captured.triangles(), selectedCount));
            result = new Selection(shadow, List.copyOf(draws),
                    Arrays.copyOf(selectedProps, selectedCount), shadow.triangles(), cursor.selected());
            return true;
        }
    }

    /** Captures one frame's validation inputs in deadline-bounded steps. */
    final class ValidationCapture {
        private final Fingerprint fingerprint;
        private final int[] textures, propFlags;
        private final List<WorldProps.Prop> props;
        private final ArrayList<PropStamp> propStamps = new ArrayList<>();
        private final ArrayList<TreeStamp> treeStamps = new ArrayList<>();
        private final ModelInstanceShadows.Capture capture;
        private int model;
        private int chunk, tree, triangles;
        ValidationSnapshot result;

        ValidationCapture(int[] textures, List<WorldProps.Prop> props, int[] propFlags) {
            // Takes the root's fingerprint at construction; resolveStep assigns new Fingerprint
            // records instead of changing them, so these captured values stay as they were while
            // resolution goes on.
            fingerprint = root == null ? null : root.fingerprint;
            capture = models.shadows().captureSlices();
            // Textures and flags are cloned so later edits by the caller do not reach the
            // snapshot.
            this.textures = textures.clone();
            this.props = props;
            this.propFlags = propFlags.clone();
        }

        /**
         * Hashes flagged props, then stamps every tree chunk, then captures instances, resuming
         * from model, chunk and tree on each call; returns true once result is built.
         */
        boolean step(long deadline) {
            while (model < props.size()) {
                if (System.nanoTime() >= deadline) return false;
                int index = model++;
                var prop = props.get(index);
                if (index >= propFlags.length || propFlags[index] == 0 || prop.model().mesh.vb == null)
                    continue;
                // Same prop hash as SelectionCursor and evaluate; the translation is stored beside
                // it for the radius test.
                long hash = mix(System.identityHashCode(prop.model().mesh.vb) ^ propFlags[index]);
                for (int row = 0; row < 4; row++)
                    for (int column = 0; column < 4; column++)
                        hash = mix(hash ^ Float.floatToIntBits(prop.world().get(row, column)));
                propStamps.add(new PropStamp(prop.world().m30(), prop.world().m31(),
                        prop.world().m32(), hash));
            }
            // Progress inside a chunk survives a timeout through tree and triangles, which are
            // reset only after the chunk's stamp is stored.
            while (chunk < trees.chunks.size()) {
                var on = trees.chunks.get(chunk);
                while (tree < on.trees().size()) {
                    // The clock is read at every 32nd tree index, index 0 included.
                    if ((tree & 31) == 0 && System.nanoTime() >= deadline) return false;
                    triangles += TreeAssets.triangles(
                            TreeDebug.stage(on.trees().get(tree++)) - 1, 2);
                }
                // No deadline check lies between the last tree and this add, so a chunk is never
                // stored half counted.
                treeStamps.add(new TreeStamp(TreeGrowth.bounds(on),
                        on.hash() ^ TreeRenderer.staticShadowRevision() ^ TreeGrowth.stamp(on),
                        triangles));
                chunk++;
                triangles = 0;
                tree = 0;
            }
            if (!capture.step(deadline)) return false;
            result = new ValidationSnapshot(fingerprint, textures, List.copyOf(propStamps),
                    List.copyOf(treeStamps), capture.result);
            return true;
        }
    }

    /** Frozen inputs of one frame, validated per light by ValidationCursor. */
    final class ValidationSnapshot {
        /**
         * Fingerprint tree taken at capture time; null when there is no tree or the root was not
         * yet resolved.
         */
        final Fingerprint fingerprint;
        final int[] textures;
        final List<PropStamp> props;
        final List<TreeStamp> forest;
        final ModelInstanceShadows.Snapshot instances;

        ValidationSnapshot(Fingerprint fingerprint, int[] textures, List<PropStamp> props,
                List<TreeStamp> forest, ModelInstanceShadows.Snapshot instances) {
            this.fingerprint = fingerprint;
            this.textures = textures;
            this.props = props;
            this.forest = forest;
            this.instances = instances;
        }

        /**
         * Own-only cursors take each partly lit node's own stamp instead of culling its clusters.
         */
        ValidationCursor cursor(Lights.Light light, boolean ownOnly) {
            return new ValidationCursor(this, light, ownOnly);
        }

        /**
         * With an instance stamp supplied up front, step uses it and never creates an instance
         * cursor.
         */
        ValidationCursor cursor(Lights.Light light, boolean ownOnly, Stamp instancePrefix) {
            var cursor = cursor(light, ownOnly);
            cursor.instanceStamp = instancePrefix;
            return cursor;
        }
    }

    /** One light's bounded fingerprint validation, including static props, trees, and instances. */
    final class ValidationCursor {
        private final ValidationSnapshot snapshot;
        private final Lights.Light light;
        private final boolean ownOnly;
        /**
         * Parallel stacks: each node is paired with the snapshot's fingerprint for it, so the walk
         * reads the captured values, not the node's current fingerprint.
         */
        private final Node[] nodes = new Node[128];
        private final Fingerprint[] fingerprints = new Fingerprint[128];
        private int depth;
        private Node current;
        /**
         * Resume points for the current node's clusters, the next prop stamp and the next tree
         * stamp.
         */
        private int clusterIndex, model, tree;
        private long sum, xor;
        private int triangles, models;
        private ModelInstanceShadows.Cursor cursor;
        /**
         * Instance stamp, either supplied or computed once by cursor.
         */
        Stamp instanceStamp;
        Stamp result;

        /**
         * The root starts on the stack with the snapshot's root fingerprint.
         */
        ValidationCursor(ValidationSnapshot snapshot, Lights.Light light, boolean ownOnly) {
            this.snapshot = snapshot;
            this.light = light;
            this.ownOnly = ownOnly;
            if (root != null) {
                nodes[depth] = root;
                fingerprints[depth++] = snapshot.fingerprint;
            }
        }

        /**
         * Model counts are kept apart, in models.
         */
        private void addStamp(Stamp other) {
            sum += other.sum();
            xor ^= other.xor();
            triangles += other.triangles();
        }

        /**
         * Same walk as SelectionCursor but on fingerprints: whole subtrees inside the radius add
         * their captured subtree stamp, and partly lit nodes add either their own stamp or their
         * nearby clusters. Prop stamps, tree stamps and the instance stamp follow.
         */
        boolean step(long deadline) {
            int steps = 0;
            while (current != null || depth > 0) {
                if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                if (current == null) {
                    var node = nodes[--depth];
                    var fingerprint = fingerprints[depth];
                    // Popped slots are cleared so the stacks hold no stale references.
                    nodes[depth] = null;
                    fingerprints[depth] = null;
                    // Subtrees out of reach or with no triangles in the captured fingerprint are
                    // skipped.
                    if (!node.near(light) || fingerprint.value.triangles == 0) continue;
                    // Node bounds cover the whole subtree, so a node inside the radius is added in
                    // one step without visiting children.
                    if (node.inside(light)) {
                        addStamp(fingerprint.value);
                        continue;
                    }
                    if (node.right != null) {
                        nodes[depth] = node.right;
                        fingerprints[depth++] = fingerprint.right;
                    }
                    if (node.left != null) {
                        nodes[depth] = node.left;
                        fingerprints[depth++] = fingerprint.left;
                    }
                    // Children are already pushed, so skipping the node's own mesh does not skip
                    // them.
                    if (!node.key.packed.near(light)) continue;
                    if (ownOnly) {
                        addStamp(fingerprint.own);
                        continue;
                    }
                    current = node;
                    clusterIndex = 0;
                }
                // The node's own mesh is near the light here; its clusters are walked with the
                // snapshot's textures.
                var poly = blocks.get(nodeIndex.get(current.key));
                int sourceTexture = poly.depthTexture(snapshot.textures);
                // Ground blocks with texture 0 add nothing, as in resolveStep and SelectionCursor.
                if (poly.source >= 0 && poly.kind % 10 != 0 && sourceTexture == 0) {
                    current = null;
                    continue;
                }
                while (clusterIndex < poly.packed.clusters.length) {
                    if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                    var cluster = poly.packed.clusters[clusterIndex++];
                    if (!cluster.near(light)) continue;
                    // phase() depends only on the final offset fields, so every call on one
                    // geometry gives the same value.
                    long seed = mix(sourceTexture) ^ (cluster.wire ? phase() : 0);
                    sum += mix(cluster.sum ^ seed);
                    xor ^= mix(cluster.xor ^ seed);
                    triangles += cluster.triangles;
                }
                current = null;
            }
            while (model < snapshot.props.size()) {
                if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                var stamp = snapshot.props.get(model++);
                float dx = stamp.x - light.x(), dy = stamp.y - light.y(), dz = stamp.z - light.z();
                // Same radius plus 3 test as at selection, applied to the stored translation.
                float radius = light.radius() + 3;
                if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                sum += stamp.hash;
                xor ^= Long.rotateLeft(stamp.hash, 23);
                models++;
            }
            while (tree < snapshot.forest.size()) {
                if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                var stamp = snapshot.forest.get(tree++);
                // Trees use the plain light radius on chunk bounds; the rotation by 19, unlike 23
                // for props, keeps an equal prop and tree hash from cancelling in xor.
                if (!stamp.bounds.near(light.x(), light.y(), light.z(), light.radius())) continue;
                sum += stamp.hash;
                xor ^= Long.rotateLeft(stamp.hash, 19);
                triangles += stamp.triangles;
            }
            // The instance cursor is created lazily and stepped in slices until it yields a stamp.
            if (instanceStamp == null) {
                if (cursor == null) cursor = snapshot.instances.cursor(light);
                if (!cursor.step(deadline)) return false;
                instanceStamp = cursor.result;
            }
            var instances = instanceStamp;
            // The model count is the number of props in range only.
            result = new Stamp(sum + instances.sum(), xor ^ instances.xor(),
                    triangles + instances.triangles(), models);
            return true;
        }
    }

    ValidationCapture validationCapture(int[] textures, List<WorldProps.Prop> props,
            int[] propFlags) {
        return new ValidationCapture(textures, props, propFlags);
    }

    /** Resolves stale node fingerprints until the deadline; returns false if time ran out. */
    boolean resolveStep(int[] textures, long deadline) {
        // Phase is taken before the early exits so the readiness check uses the current offset.
        long phase = phase();
        if (root == null) return true;
        // Nothing to do when values were computed at the current epoch for these textures and the
        // root is ready for this epoch and phase.
        if (valueEpoch == materialEpoch && Arrays.equals(texturesSeen, textures)
                && root.ready(materialEpoch, phase)) return true;
        if (System.nanoTime() >= deadline) return false;
        long start = Telemetry.start();
        try {
            // When textures, phase or the global epoch moved on, material values are recomputed
            // from their slots and published to the shared map. A value differing from the last
            // one published for that material by any geometry bumps the epoch, which makes every
            // geometry's fingerprints stale at once.
            if (!Arrays.equals(texturesSeen, textures) || phaseSeen != phase
                    || valueEpoch != materialEpoch) {
                // Each material reads the texture in its slot, so equal texture arrays give equal
                // values per material.
                var values = new HashMap<Object, Integer>();
                materialSlots.forEach((material, slot) -> values.put(material,
                        valueAt(textures, slot)));
                boolean changed = false;
                synchronized (sharedMaterialValues) {
                    for (var entry : values.entrySet()) {
                        var previous = sharedMaterialValues.put(entry.getKey(), entry.getValue());
                        // A material published for the first time does not bump the epoch.
                        changed |= previous != null && !previous.equals(entry.getValue());
                    }
                    if (changed) materialEpoch++;
                }
                materialValues = Map.copyOf(values);
                valueEpoch = materialEpoch;
                texturesSeen = textures.clone();
                phaseSeen = phase;
                // Work restarts from the root, since any node may now be stale.
                pending.clear();
                pending.push(root);
            } else if (pending.isEmpty())
                pending.push(root);
            int steps = 0;
            // Post-order walk: a node is computed only once both children are ready, so their
            // fingerprints are set when it reads them. The stack survives a timeout, and the clock
            // is read every 32 steps.
            while (!pending.isEmpty()) {
                if ((steps++ & 31) == 0 && System.nanoTime() >= deadline) return false;
                var node = pending.peek();
                if (node.ready(materialEpoch, phase)) {
                    pending.pop();
                    continue;
                }
                if (node.left != null && !node.left.ready(materialEpoch, phase)) {
                    pending.push(node.left);
                    continue;
                }
                if (node.right != null && !node.right.ready(materialEpoch, phase)) {
                    pending.push(node.right);
                    continue;
                }
                var poly = blocks.get(nodeIndex.get(node.key));
                // Kinds that are multiples of 10 use 0; others take the material value, with 0 for
                // a material without a slot.
                int texture = poly.kind % 10 == 0 ? 0
                        : materialValues.getOrDefault(node.key.material, 0);
                // Ground blocks with value 0 contribute an all-zero own stamp, matching the skip
                // in the cursors.
                var own = poly.source >= 0 && poly.kind % 10 != 0 && texture == 0
                        ? new Stamp(0, 0, 0, 0)
                        : poly.packed.fullStamp(texture, phase);
                long sum = own.sum();
                long xor = own.xor();
                int triangles = own.triangles();
                // The subtree stamp adds both children: an own mesh of 100 triangles with children
                // of 40 and 60 gives 200.
                if (node.left != null) {
                    var left = node.left.fingerprint.value;
                    sum += left.sum();
                    xor ^= left.xor();
                    triangles += left.triangles();
                }
                if (node.right != null) {
                    var right = node.right.fingerprint.value;
                    sum += right.sum();
                    xor ^= right.xor();
                    triangles += right.triangles();
                }
                resolvedNodes++;
                // Records the epoch and phase; ready later ignores the phase for subtrees without
                // wire meshes.
                node.fingerprint = new Fingerprint(materialEpoch, phase,
                        new Stamp(sum, xor, triangles, 0), own, node.left == null ? null
                        : node.left.fingerprint, node.right == null ? null : node.right.fingerprint);
                pending.pop();
            }
            return true;
        } finally {
            Telemetry.time(Telemetry.Stage.LAMP_RESOLVE, start);
        }
    }

    /** Accumulated stamp of a query; selected mode also collects draw ranges per source. */
    private static final class Query {
        /**
         * Accumulated sum, xor and triangle count.
         */
        long sum, xor;
        int count;
        /**
         * Draw runs per source, sorted by source; null when only a stamp is wanted.
         */
        final TreeMap<Integer, Ranges> ranges;

        Query(boolean selected) {
            ranges = selected ? new TreeMap<>() : null;
        }
    }

    /**
     * Output of visible, refilled on each call.
     */
    static final class Visible {
        /**
         * Block indices found, grown by doubling from 64.
         */
        int[] blocks = new int[64];
        /**
         * size counts filled entries; visited counts every node entered, pruned ones included.
         */
        int size, visited;

        void add(int block) {
            if (size == blocks.length) blocks = Arrays.copyOf(blocks, size * 2);
            blocks[size++] = block;
        }
    }

    /**
     * Resets out, collects block indices whose node and mesh pass both the sphere and the frustum
     * test, and sorts them ascending.
     */
    void visible(FrustumIntersection culling, float x, float y, float z, float radius, Visible out) {
        out.visited = 0;
        out.size = 0;
        collectVisibleNodes(root, culling, x, y, z, radius, out);
        Arrays.sort(out.blocks, 0, out.size);
    }

    private void collectVisibleNodes(Node node, FrustumIntersection culling,
            float x, float y, float z, float radius, Visible out) {
        if (node == null) return;
        out.visited++;
        // Node bounds cover the subtree, so failing either test prunes all of it.
        if (!node.near(x, y, z, radius)
                || !culling.testAab(node.x0, node.y0, node.z0, node.x1, node.y1, node.z1))
            return;
        // The node's own mesh must also pass both tests before its block is added; its children
        // are searched either way.
        var packed = node.key.packed;
        if (packed.near(x, y, z, radius)
                && culling.testAab(packed.x0, packed.y0, packed.z0, packed.x1, packed.y1, packed.z1))
            out.add(nodeIndex.get(node.key));
        collectVisibleNodes(node.left, culling, x, y, z, radius, out);
        collectVisibleNodes(node.right, culling, x, y, z, radius, out);
    }

    /**
     * Null when no input produced a block.
     */
    private final Node root;
    /**
     * Key object to its block index; built on an identity map, so lookups need the exact Key
     * instance.
     */
    private final Map<Key, Integer> nodeIndex;
    /**
     * Region to its sorted keys and derived data; replaced only when the tree changed.
     */
    private final Map<WorldStream.Key, ChangeRegion> changeRegions;
    /**
     * Per material, the bounds of each region's meshes with that material.
     */
    private final Map<Object, List<Bounds>> materialBounds;
    /**
     * Wire meshes of all regions, whose stamps change with phase.
     */
    private final List<Bounds> wireBounds;

    /** Collects key additions and removals per region and rebuilds only the touched regions. */
    private static final class RegionEdits {
        /**
         * Null owner means a first build with no previous regions.
         */
        private final LampGeometry owner;
        /**
         * Per region, the full edited key list, seeded from the owner's region.
         */
        private final Map<WorldStream.Key, ArrayList<Key>> edits = new HashMap<>();
        RegionEdits(LampGeometry owner) {
            this.owner = owner;
        }
        void add(Key key) {
            listFor(key).add(key);
        }
        /**
         * Removal matches by record equality of Key.
         */
        void remove(Key key) {
            listFor(key).remove(key);
        }
        /**
         * The first edit in a region copies that region's previous keys, so the list ends up as
         * the region's complete new contents.
         */
        private ArrayList<Key> listFor(Key key) {
            return edits.computeIfAbsent(key.packed.region, region -> {
                var old = owner == null ? null : owner.changeRegions.get(region);
                return old == null ? new ArrayList<>() : new ArrayList<>(old.keys);
            });
        }
        /**
         * Starts from the owner's regions, drops regions left empty, sorts the rest into Key order
         * and keeps the old ChangeRegion when its keys are equal.
         */
        Map<WorldStream.Key, ChangeRegion> finish() {
            var result = owner == null ? new HashMap<WorldStream.Key, ChangeRegion>()
                    : new HashMap<>(owner.changeRegions);
            edits.forEach((chunk, keys) -> {
                if (keys.isEmpty()) {
                    result.remove(chunk);
                    return;
                }
                // Sorting by Key.compareTo gives the order the merge in addRegionDiff relies on.
                keys.sort(null);
                var previous = result.get(chunk);
                result.put(chunk, previous != null && previous.keys.equals(keys)
                        ? previous : ChangeRegion.create(keys, previous));
            });
            return Map.copyOf(result);
        }
        /**
         * Updates material bounds only for edited regions whose ChangeRegion object changed: the
         * old region's boxes are removed and the new region's added, starting from the owner's
         * lists. Removal matches the exact Bounds object, since Bounds keeps Object equality.
         */
        Map<Object, List<Bounds>> materials(Map<WorldStream.Key, ChangeRegion> regions) {
            var changed = new HashMap<Object, ArrayList<Bounds>>();
            for (var chunk : edits.keySet()) {
                var previous = owner == null ? null : owner.changeRegions.get(chunk);
                var current = regions.get(chunk);
                // A region kept as the same object has nothing to update.
                if (previous == current) continue;
                if (previous != null)
                    previous.materials.forEach((material, bounds) -> listOf(changed, material)
                            .remove(bounds));
                if (current != null)
                    current.materials.forEach((material, bounds) -> listOf(changed, material)
                            .add(bounds));
            }
            var result = owner == null ? new HashMap<Object, List<Bounds>>()
                    : new HashMap<>(owner.materialBounds);
            // Materials left with no boxes are dropped.
            changed.forEach((material, bounds) -> {
                if (bounds.isEmpty()) result.remove(material);
                else result.put(material, List.copyOf(bounds));
            });
            return Map.copyOf(result);
        }
        /**
         * The first touch of a material copies its previous list.
         */
        private ArrayList<Bounds> listOf(Map<Object, ArrayList<Bounds>> changed, Object material) {
            return changed.computeIfAbsent(material, key -> {
                var old = owner == null ? null : owner.materialBounds.get(key);
                return old == null ? new ArrayList<>() : new ArrayList<>(old);
            });
        }
    }
    /**
     * Material to the ground source index first seen with it, used as its texture slot; only
     * inputs of kinds that are not multiples of 10 assign slots.
     */
    private final Map<Object, Integer> materialSlots;
    /**
     * Material of each block in block order, compared by matches.
     */
    private final Object[] materialOrder;
    /**
     * Number of keys inserted plus removed by the build.
     */
    final int spatialEdits;
    /** Immutable; replaced as a whole. */
    private volatile Map<Object, Integer> materialValues;
    /**
     * Last value published per material by any geometry, guarded by synchronizing on the map.
     */
    private static final Map<Object, Integer> sharedMaterialValues = new WeakHashMap<>();
    /**
     * Global epoch; raising it makes every Node.ready fail until resolved again.
     */
    private static volatile long materialEpoch;
    /**
     * -1 never equals the epoch, so the first resolveStep recomputes values.
     */
    private long valueEpoch = -1;
    /**
     * Count of fingerprints computed so far.
     */
    int resolvedNodes;
    /** Explicit post-order stack for resolveStep, kept between calls. */
    private final ArrayDeque<Node> pending = new ArrayDeque<>();
    /**
     * Phase and textures of the last value recompute.
     */
    private long phaseSeen;
    private int[] texturesSeen;

    /**
     * triangles counts whole triangles over all blocks; reusedBlocks and builtBlocks count packed
     * meshes taken over or newly made by this build.
     */
    final int triangles, reusedBlocks, builtBlocks;
    /**
     * Estimated bytes of new index arrays and copied vertices, at 4 bytes each.
     */
    final long builtBytes;
    /**
     * Blocks in input order, leaving out empty arrays and kinds 1 and 4.
     */
    final List<Block> blocks;
    /**
     * Per region, the index arrays of its keys in key order.
     */
    final Map<WorldStream.Key, List<int[]>> indexRegions;
    private final float ox, oy, oz;
    /**
     * Tree and model sources are taken from the scene on every build, even when everything else is
     * reused.
     */
    private final TreeInstances trees;
    private final ModelInstances models;
    private Set<FixtureShadow.Owner> owners;
    private Set<MaterialEmission.Key> controls;
    /**
     * Weak link to the source list when it is a ChunkLists, letting matches accept the very same
     * list without walking it.
     */
    private final WeakReference<List<Input>> sourceRef;
    /**
     * True when no key was inserted or removed.
     */
    final boolean reusedTopology;

    /** Collects fixture owners and emission controls, sharing the previous sets when nothing changed. */
    private void shareSets(LampGeometry previous) {
        // Same block list and model source means the same owners and controls.
        if (previous != null && blocks == previous.blocks && models == previous.models) {
            owners = previous.owners;
            controls = previous.controls;
            return;
        }
        var foundOwners = new HashSet<FixtureShadow.Owner>();
        var foundControls = new HashSet<MaterialEmission.Key>();
        for (var block : blocks) {
            if (block.packed.owner != null) foundOwners.add(block.packed.owner);
            if (block.packed.lens != null) foundControls.add(block.packed.lens);
        }
        for (var group : models.groups()) {
            if (group.owner() != null) foundOwners.add(group.owner());
            if (group.control() != null) foundControls.add(group.control());
        }
        owners = Set.copyOf(foundOwners);
        controls = Set.copyOf(foundControls);
    }

    /** Whether two lights see the same casters with respect to fixture owners and emission controls. */
    boolean sameSourcePolicy(Lights.Light from, Lights.Light to,
            List<WorldProps.Prop> props) {
        // Lights with different controls differ when either control belongs to some caster.
        if (!Objects.equals(from.control(), to.control()))
            if ((from.control() != null && controls.contains(from.control()))
                    || (to.control() != null && controls.contains(to.control()))) return false;
        // Equal owners see the same casters.
        if (Objects.equals(from.owner(), to.owner())) return true;
        // Different owners differ if either owns any block or model group; otherwise every prop
        // must cast for both owners.
        if (from.owner() != null && owners.contains(from.owner())
                || to.owner() != null && owners.contains(to.owner()))
            return false;
        for (var prop : props)
            if (!FixtureShadow.casts(prop.owner(), from.owner())
                    || !FixtureShadow.casts(prop.owner(), to.owner())) return false;
        return true;
    }

    /**
     * Builds from source, taking over as much of previous as possible; previous may be null.
     */
    private LampGeometry(WorldMirror.Scene scene, List<Input> source, LampGeometry previous) {
        sourceRef = source instanceof ChunkLists ? new WeakReference<>(source) : null;
        trees = WorldGeometry.forScene(scene).trees();
        models = WorldGeometry.forScene(scene).models();
        ox = scene.ox();
        oy = scene.oy();
        oz = scene.oz();
        // Identical inputs: everything derived is shared with previous and no block is built.
        if (previous != null && previous.matches(source)) {
            blocks = previous.blocks;
            indexRegions = previous.indexRegions;
            triangles = previous.triangles;
            reusedBlocks = blocks.size();
            builtBlocks = 0;
            builtBytes = 0;
            materialOrder = previous.materialOrder;
            root = previous.root;
            nodeIndex = previous.nodeIndex;
            materialSlots = previous.materialSlots;
            materialValues = previous.materialValues;
            changeRegions = previous.changeRegions;
            materialBounds = previous.materialBounds;
            wireBounds = previous.wireBounds;
            spatialEdits = 0;
            reusedTopology = true;
            shareSets(previous);
            return;
        }
        // Otherwise each active input is matched against the previous block at the same position,
        // then against the weak packed cache, and packed anew only if neither fits.
        var blocks = new ArrayList<Block>(source.size());
        var materials = new ArrayList<Object>();
        int triangles = 0, reused = 0, built = 0;
        long bytes = 0;
        // Identity map from Key to block index; becomes nodeIndex.
        var keys = new IdentityHashMap<Key, Integer>(source.size());
        var slots = new HashMap<Object, Integer>();
        var idsByMaterial = new HashMap<Object, Long>();
        // The tree is edited persistently from the previous root, so previous keeps its own tree.
        var topology = previous == null ? null : previous.root;
        int spatial = 0;
        var edits = new RegionEdits(previous);
        for (var input : source) {
            // Same filter as matches: empty arrays and kinds 1 and 4 make no block.
            if (input.vertices.length == 0 || input.kind == 1 || input.kind == 4) continue;
            var reusable = previous != null && blocks.size() < previous.blocks.size()
                    ? previous.blocks.get(blocks.size()) : null;
            // Array identity plus matching layout and offset allow taking the previous block's
            // mesh.
            var packed = reusable != null && reusable.packed.vertices == input.vertices
                    && reusable.packed.matches(input) ? reusable.packed : null;
            // Cache hits need the same array object, since float arrays hash by identity.
            if (packed == null) {
                var cached = packedCache.get(input.vertices);
                packed = cached == null ? null : cached.get();
            }
            /*
             * Capture arrays can match even when their base changed; the immutable
             * packed shape/cluster table still depends on base. Reuse is therefore
             * only valid when both the source array and base match.
             */
            if (packed == null || !packed.matches(input)) {
                // New meshes are registered in the cache under their array.
                packed = new Packed(input);
                packedCache.put(input.vertices, new WeakReference<>(packed));
                built++;
                // 4 bytes per index and per copied float; 300 indices add 1200 bytes.
                bytes += packed.indices.length * 4L;
                if (packed.vertices != input.vertices) bytes += packed.vertices.length * 4L;
            } else
                reused++;
            // Material ids are looked up once per material per build and otherwise come from the
            // global weak map, drawn from the same counter as mesh ids.
            long materialId = idsByMaterial.computeIfAbsent(input.material,
                    material -> materialIds.computeIfAbsent(material, ignored -> idSource.incrementAndGet()));
            // Repeats of the same mesh, material and kind in one build take the next free
            // occurrence. Since key() returns stored instances, occurrence 0 of a reused mesh is
            // the same object as before.
            var key = packed.key(input.material, input.kind, materialId, 0);
            while (keys.containsKey(key))
                key = packed.key(input.material, input.kind, materialId, key.occurrence + 1);
            keys.put(key, blocks.size());
            // The first ground source seen for a material becomes its slot.
            if (input.kind % 10 != 0 && !slots.containsKey(input.material))
                slots.put(input.material, input.source);
            materials.add(input.material);
            // Keys absent from the previous tree are inserted and recorded as region edits.
            if (previous == null || !previous.nodeIndex.containsKey(key)) {
                topology = insert(topology, key);
                edits.add(key);
                spatial++;
            }
            reusable = previous != null && blocks.size() < previous.blocks.size()
                    ? previous.blocks.get(blocks.size()) : null;
            // An unchanged input keeps the identical Block object.
            blocks.add(reusable != null && reusable.packed == packed
                    && reusable.source == input.source && reusable.kind == input.kind
                    ? reusable : new Block(packed, input.source, input.kind));
            triangles += packed.vertices.length / packed.stride / 3;
        }
        this.blocks = List.copyOf(blocks);
        this.materialOrder = materials.toArray();
        this.triangles = triangles;
        this.reusedBlocks = reused;
        this.builtBlocks = built;
        this.builtBytes = bytes;
        // Previous keys not used by this build are removed from the tree and from their region.
        if (previous != null)
            for (var key : previous.nodeIndex.keySet())
                if (!keys.containsKey(key)) {
                    topology = remove(topology, key);
                    edits.remove(key);
                    spatial++;
                }
        root = topology;
        nodeIndex = Collections.unmodifiableMap(keys);
        materialSlots = Map.copyOf(slots);
        spatialEdits = spatial;
        // No edits means the spatial layout is the same as before.
        reusedTopology = spatial == 0;
        // Regions and everything derived from them are rebuilt only after edits; otherwise
        // previous objects are shared.
        changeRegions = previous == null || spatial != 0 ? edits.finish() : previous.changeRegions;
        if (previous == null || spatial != 0) {
            var rebuilt = new HashMap<WorldStream.Key, List<int[]>>();
            changeRegions.forEach((region, regionValue) -> rebuilt.put(region, regionValue.indices));
            indexRegions = Map.copyOf(rebuilt);
            materialBounds = edits.materials(changeRegions);
            // Wire bounds are regathered from all region lists, passing the previous list.
            wireBounds = ChunkLists.gather(previous == null ? List.of() : previous.wireBounds,
                    List.copyOf(changeRegions.values()), ChangeRegion::wires);
        } else {
            indexRegions = previous.indexRegions;
            materialBounds = previous.materialBounds;
            wireBounds = previous.wireBounds;
        }
        // Values are carried over, but valueEpoch starts at -1, so resolveStep recomputes them.
        materialValues = previous == null ? null : previous.materialValues;
        shareSets(previous);
    }

    /**
     * True when source yields exactly the current blocks: same arrays, layout, offset, source,
     * kind and material, in order.
     */
    private boolean matches(List<Input> source) {
        // The same ChunkLists object this geometry was built from is accepted without a walk.
        if (sourceRef != null && sourceRef.get() == source) return true;
        int active = 0;
        for (var input : source) {
            if (input.vertices.length == 0 || input.kind == 1 || input.kind == 4) continue;
            // More active inputs than blocks.
            if (active == blocks.size()) return false;
            var block = blocks.get(active++);
            if (block.packed.vertices != input.vertices || !block.packed.matches(input)
                    || block.source != input.source || block.kind != input.kind
                    || !Objects.equals(materialOrder[active - 1], input.material)) return false;
        }
        // Fewer active inputs than blocks also fails.
        return active == blocks.size();
    }

    /**
     * Hash of the scene offset with oy's bits shifted into the upper half and oz mixed in, so
     * every offset component feeds it; only wire clusters are seeded with it.
     */
    private long phase() {
        return mix((long) Float.floatToIntBits(ox)
                ^ (long) Float.floatToIntBits(oy) << 32
                ^ mix(Float.floatToIntBits(oz)));
    }

    /**
     * Floor division by the cell size: -0.5 gives -1, 7.9 gives 0 and 8 gives 1.
     */
    private static int cellOf(float value) {
        return (int) Math.floor(value / BASE_CELL);
    }

    /** Distance from value to the interval [min, max], 0 inside it. */
    private static float gap(float value, float min, float max) {
        return value < min ? min - value : value > max ? value - max : 0.0f;
    }

    /**
     * Recursive form of the tree walk used by evaluate; when ranges are collected it never takes a
     * node whole, because each block's runs are needed.
     */
    private void accumulateFull(Node node, Fingerprint fingerprint, Lights.Light light,
            int[] textures, long phase, Query query) {
        // Missing and out-of-reach subtrees add nothing.
        if (node == null || !node.near(light)) return;
        var stamp = fingerprint.value;
        if (stamp.triangles == 0) return;
        // Only a stamp is wanted and the whole subtree is inside, so the resolved subtree stamp is
        // used.
        if (query.ranges == null && node.inside(light)) {
            query.sum += stamp.sum;
            query.xor ^= stamp.xor;
            query.count += stamp.triangles;
            return;
        }
        int block = nodeIndex.get(node.key);
        var poly = blocks.get(block);
        int sourceTexture = poly.depthTexture(textures);
        // Ground blocks with texture 0 are skipped, as are meshes out of reach; the clusters are
        // then tested one by one.
        if (poly.source < 0 || poly.kind % 10 == 0 || sourceTexture != 0)
            if (poly.packed.near(light))
                for (var cluster : poly.packed.clusters) {
                    if (!cluster.near(light)) continue;
                    long seed = mix(sourceTexture) ^ (cluster.wire ? phase : 0);
                    query.sum += mix(cluster.sum ^ seed);
                    query.xor ^= mix(cluster.xor ^ seed);
                    query.count += cluster.triangles;
                    if (query.ranges != null)
                        query.ranges.computeIfAbsent(poly.source, ignored -> new Ranges())
                                .add(block, cluster.first, cluster.count);
                }
        // Children are visited with their matching fingerprint children.
        accumulateFull(node.left, fingerprint.left, light, textures, phase, query);
        accumulateFull(node.right, fingerprint.right, light, textures, phase, query);
    }

    /**
     * Fingerprint-only walk: a node partly in reach adds its whole own stamp when its mesh is
     * near, without cluster culling, so its count can exceed the one from accumulateFull.
     */
    private void accumulateStamp(Node node, Fingerprint fingerprint, Lights.Light light,
            Query query) {
        // Missing, out-of-reach and triangle-free subtrees add nothing.
        if (node == null || !node.near(light) || fingerprint.value.triangles == 0) return;
        if (node.inside(light)) {
            var stamp = fingerprint.value;
            query.sum += stamp.sum;
            query.xor ^= stamp.xor;
            query.count += stamp.triangles;
            return;
        }
        if (node.key.packed.near(light)) {
            var own = fingerprint.own;
            query.sum += own.sum;
            query.xor ^= own.xor;
            query.count += own.triangles;
        }
        accumulateStamp(node.left, fingerprint.left, light, query);
        accumulateStamp(node.right, fingerprint.right, light, query);
    }

    /** Bounds of everything whose shadow contribution may differ from the previous geometry. */
    Changes changesFrom(LampGeometry previous, int[] previousTextures, int[] textures) {
        // Fresh change set; each source of change below adds its boxes.
        var changes = new Changes();
        // Without a previous geometry everything counts as changed.
        if (previous == null) {
            changes.all = true;
            return changes;
        }
        ModelInstanceShadows.changes(previous.models, models, changes);
        // A new phase changes every wire stamp, so all wire meshes of both geometries are marked.
        if (phase() != previous.phase()) {
            addBounds(previous.wireBounds, changes);
            addBounds(wireBounds, changes);
        }
        // Region maps are compared only when they are different objects; each old region is diffed
        // against its counterpart, and regions new to this geometry against nothing.
        if (changeRegions != previous.changeRegions) {
            previous.changeRegions.forEach((chunk, regionValue) -> addRegionDiff(regionValue,
                    changeRegions.get(chunk), changes));
            changeRegions.forEach((chunk, regionValue) -> {
                if (!previous.changeRegions.containsKey(chunk))
                    addRegionDiff(null, regionValue, changes);
            });
        }
        // Materials whose texture value differs between the two geometries, each side read through
        // its own slot; a material missing on one side reads slot -1, which gives 0.
        var materials = new HashSet<Object>();
        previous.materialSlots.forEach((material, slot) -> {
            if (valueAt(previousTextures, slot) != valueAt(textures,
                    materialSlots.getOrDefault(material, -1))) materials.add(material);
        });
        materialSlots.forEach((material, slot) -> {
            if (valueAt(textures, slot) != valueAt(previousTextures,
                    previous.materialSlots.getOrDefault(material, -1))) materials.add(material);
        });
        // Both the old and the new bounds of each such material are marked.
        for (var material : materials) {
            addBounds(previous.materialBounds.get(material), changes);
            addBounds(materialBounds.get(material), changes);
        }
        // Tree chunks are diffed as a multiset only when the tree source changed and not
        // everything is marked already.
        if (changes.all || trees == previous.trees) return changes;
        // Counts previous chunks: previous A, A, B against current A, C marks C, then the leftover
        // A and B.
        var counts = new HashMap<TreeInstances.Chunk, Integer>();
        for (var on : previous.trees.chunks) counts.merge(on, 1, Integer::sum);
        for (var on : trees.chunks) {
            var remaining = counts.get(on);
            if (remaining == null)
                changes.add(on.x0(), on.y0(), on.z0(), on.x1(), on.y1(), on.z1());
            else if (remaining == 1) counts.remove(on);
            else
                counts.put(on, remaining - 1);
        }
        for (var on : counts.keySet())
            changes.add(on.x0(), on.y0(), on.z0(), on.x1(), on.y1(), on.z1());
        return changes;
    }

    /**
     * Out-of-range or negative slots read 0, so valueAt(textures, -1) is 0.
     */
    private static int valueAt(int[] textures, int slot) {
        return slot >= 0 && slot < textures.length ? textures[slot] : 0;
    }

    /**
     * A null list adds nothing.
     */
    private static void addBounds(List<Bounds> bounds, Changes changes) {
        if (bounds == null) return;
        for (var box : bounds)
            changes.add(box.x0, box.y0, box.z0, box.x1, box.y1, box.z1);
    }

    /** Adds the bounds of keys present in only one of the two regions. */
    private static void addRegionDiff(ChangeRegion previous, ChangeRegion current, Changes changes) {
        // Identical regions, including both null, differ nowhere.
        if (previous == current) return;
        var oldKeys = previous == null ? List.<Key>of() : previous.keys;
        var newKeys = current == null ? List.<Key>of() : current.keys;
        int old = 0, fresh = 0;
        // Merge over two lists sorted by Key.compareTo: old a, b, d against new b, c marks a, c
        // and d.
        while (old < oldKeys.size() || fresh < newKeys.size()) {
            int order = old == oldKeys.size() ? 1
                    : fresh == newKeys.size() ? -1 : oldKeys.get(old).compareTo(newKeys.get(fresh));
            if (order < 0) changes.add(oldKeys.get(old++).packed);
            else if (order > 0) changes.add(newKeys.get(fresh++).packed);
            else {
                old++;
                fresh++;
            }
        }
    }

    /**
     * Builds one input per vertex array, with materials defaulting to the source index; empty
     * arrays and kinds 1 and 4 are filtered later by the constructor.
     */
    private static List<Input> inputsOf(WorldMirror.Scene scene) {
        if (scene.geometry() != null) {
            var geometry = scene.geometry();
            // World-coordinate geometry needs no offset; otherwise the scene offset applies.
            float ox = geometry.worldCoordinates() ? 0 : scene.ox();
            float oy = geometry.worldCoordinates() ? 0 : scene.oy();
            float oz = geometry.worldCoordinates() ? 0 : scene.oz();
            var result = new ArrayList<Input>();
            for (var vertices : geometry.opaque()) result.add(new Input(vertices, 9, -1, 0, ox, oy, oz));
            for (int kind = 0; kind < geometry.ground().size(); kind++)
                for (var vertices : geometry.ground().get(kind))
                    result.add(new Input(vertices, 10, kind, scene.ground().get(kind).kind(),
                            ox, oy, oz));
            return result;
        }
        // Without geometry there is one opaque array and one array per ground batch, all with the
        // scene offset.
        var result = new ArrayList<Input>();
        result.add(new Input(scene.vertices(), 9, -1, 0, scene.ox(), scene.oy(), scene.oz()));
        for (int kind = 0; kind < scene.ground().size(); kind++) {
            var batch = scene.ground().get(kind);
            result.add(new Input(batch.vertices(), 10, kind, batch.kind(),
                    scene.ox(), scene.oy(), scene.oz()));
        }
        return result;
    }

    /**
     * Axis-aligned box that starts empty with inverted infinite corners, so the first add sets
     * both.
     */
    private static class Bounds {
        float x0 = Float.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        float x1 = Float.NEGATIVE_INFINITY, y1 = x1, z1 = x1;

        void add(float x, float y, float z) {
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
            z1 = Math.max(z1, z);
        }

        void add(Bounds other) {
            add(other.x0, other.y0, other.z0);
            add(other.x1, other.y1, other.z1);
        }

        /** Whether the whole box lies within the light's radius. */
        boolean inside(Lights.Light light) {
            // Farthest point of the box per axis: a light at x 0 and a box from 1 to 3 give dx 3.
            float dx = Math.max(Math.abs(light.x() - x0), Math.abs(light.x() - x1));
            float dy = Math.max(Math.abs(light.y() - y0), Math.abs(light.y() - y1));
            float dz = Math.max(Math.abs(light.z() - z0), Math.abs(light.z() - z1));
            return dx * dx + dy * dy + dz * dz <= light.radius() * light.radius();
        }

        /**
         * Nearest-point test: a light at the origin with radius 5 and a box spanning x 3 to 4, y 4
         * to 6, z 0 to 1 has gaps 3, 4 and 0, so 25 <= 25 and it is near.
         */
        boolean near(float x, float y, float z, float radius) {
            float dx = gap(x, x0, x1);
            float dy = gap(y, y0, y1);
            float dz = gap(z, z0, z1);
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }

        boolean near(Lights.Light light) {
            return near(light.x(), light.y(), light.z(), light.radius());
        }
    }

    /** Runs of (block, first, count), merging a run that continues the previous one. */
    private static final class Ranges {
        /**
         * Parallel arrays grown together by doubling.
         */
        int[] blocks = new int[8];
        int[] first = new int[8];
        int[] count = new int[8];
        int size;

        void add(int block, int start, int length) {
            // Continuing the last run of the same block extends it: (2, 0, 3) then (2, 3, 6)
            // become (2, 0, 9).
            if (size > 0 && blocks[size - 1] == block && first[size - 1] + count[size - 1] == start) {
                count[size - 1] += length;
                return;
            }
            if (size == first.length) {
                blocks = Arrays.copyOf(blocks, size * 2);
                first = Arrays.copyOf(first, size * 2);
                count = Arrays.copyOf(count, size * 2);
            }
            blocks[size] = block;
            first[size] = start;
            count[size++] = length;
        }

        /**
         * Copies trimmed to size.
         */
        Draw finish(int source) {
            return new Draw(source, Arrays.copyOf(blocks, size), Arrays.copyOf(first, size),
                    Arrays.copyOf(count, size));
        }
    }

    /**
     * Tree node whose bounds cover its own mesh and both subtrees, with an AVL height.
     */
    private static final class Node extends Bounds {
        final Key key;
        final Node left, right;
        final int height;
        final boolean wire;
        /**
         * Written by resolveStep and read by queries; a new record replaces the old one.
         */
        volatile Fingerprint fingerprint;

        Node(Key key, Node left, Node right) {
            this.key = key;
            this.left = left;
            this.right = right;
            // A leaf has height 1.
            height = 1 + Math.max(heightOf(left), heightOf(right));
            add(key.packed);
            if (left != null) add(left);
            if (right != null) add(right);
            // Set when the subtree holds any wire mesh, which makes readiness depend on phase.
            wire = key.packed.wire
                    || left != null && left.wire
                    || right != null && right.wire;
        }

        /**
         * Ready when a fingerprint exists for this epoch and, for wire subtrees, for this phase.
         */
        boolean ready(long epoch, long phase) {
            var value = fingerprint;
            return value != null && value.materials == epoch && (!wire || value.phase == phase);
        }
    }

    private static int heightOf(Node node) {
        return node == null ? 0 : node.height;
    }

    /**
     * Builds a node from key and two subtrees, rotating once or twice when one side is more than
     * one level taller. Nodes are always new, so untouched subtrees and older roots are shared
     * unchanged and only the rebuilt path starts without fingerprints.
     */
    private static Node balance(Key key, Node left, Node right) {
        if (heightOf(left) > heightOf(right) + 1) {
            // A left child leaning right needs a double rotation: its right child becomes the new
            // top.
            if (heightOf(left.left) < heightOf(left.right)) {
                var middle = left.right;
                left = new Node(middle.key, new Node(left.key, left.left, middle.left), middle.right);
            }
            // Single right rotation.
            return new Node(left.key, left.left, new Node(key, left.right, right));
        }
        // Mirror image of the left case.
        if (heightOf(right) > heightOf(left) + 1) {
            if (heightOf(right.right) < heightOf(right.left)) {
                var middle = right.left;
                right = new Node(middle.key, middle.left, new Node(right.key, middle.right, right.right));
            }
            return new Node(right.key, new Node(key, left, right.left), right.right);
        }
        return new Node(key, left, right);
    }

    /**
     * Returns the same node when the key is already present.
     */
    private static Node insert(Node node, Key key) {
        if (node == null) return new Node(key, null, null);
        int order = key.compareTo(node.key);
        if (order == 0) return node;
        return order < 0 ? balance(node.key, insert(node.left, key), node.right)
                : balance(node.key, node.left, insert(node.right, key));
    }

    /**
     * A missing key leaves the content unchanged, though the path is rebuilt.
     */
    private static Node remove(Node node, Key key) {
        if (node == null) return null;
        int order = key.compareTo(node.key);
        if (order < 0) return balance(node.key, remove(node.left, key), node.right);
        if (order > 0) return balance(node.key, node.left, remove(node.right, key));
        // With one child, that child takes the node's place.
        if (node.left == null) return node.right;
        if (node.right == null) return node.left;
        // With two children, the in-order successor takes the node's key and is removed from the
        // right subtree.
        var successor = node.right;
        while (successor.left != null) successor = successor.left;
        return balance(successor.key, node.left, remove(node.right, successor.key));
    }

    /** Spreads the bits of a biased coordinate to even positions, for a Morton order. */
    private static long interleave(int value) {
        // XOR with MIN_VALUE flips the sign bit, so signed order becomes unsigned order: -1 maps
        // just below 0.
        long x = Integer.toUnsignedLong(value ^ Integer.MIN_VALUE);
        // Each step spreads the bits twice as far apart; low input bits 11 end as 101.
        x = (x | x << 16) & 0x0000FFFF0000FFFFL;
        x = (x | x << 8) & 0x00FF00FF00FF00FFL;
        x = (x | x << 4) & 0x0F0F0F0F0F0F0F0FL;
        x = (x | x << 2) & 0x3333333333333333L;
        return (x | x << 1) & 0x5555555555555555L;
    }

    /**
     * Triangles sharing one cell box: their bounds, hash sum and xor, triangle count and wire
     * flag.
     */
    private static final class Cluster extends Bounds {
        /**
         * Used only while constructing; set to null after flattening.
         */
        Ranges ranges = new Ranges();
        long sum, xor;
        int triangles;
        /**
         * Slice of Packed.indices holding this cluster's vertices.
         */
        int first, count;
        boolean wire;
    }

    /**
     * Cell box of a triangle; triangles with equal boxes share a cluster.
     */
    private record Cell(int x0, int y0, int z0, int x1, int y1, int z1) {}

    /** Packed meshes by source vertex array. */
    private static final Map<float[], WeakReference<Packed>> packedCache =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Shared by mesh ids and material ids.
     */
    private static final AtomicLong idSource = new AtomicLong();
    /**
     * Weakly keyed by material, so ids of dropped materials go away.
     */
    private static final Map<Object, Long> materialIds = Collections.synchronizedMap(new WeakHashMap<>());

    /** Prepared geometry by scene vertex array. */
    private static final Map<float[], LampGeometry> geometryByVertices =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Last geometry built on this thread, used as the base for the next build. */
    private static final ThreadLocal<WeakReference<LampGeometry>> threadGeometry = new ThreadLocal<>();

    /** Builds geometry incrementally from captured scene inputs. */
    static final class Builder {
        /**
         * Keeps section identities between prepares.
         */
        private final Inputs inputs = new Inputs();
        /**
         * Base for the next build.
         */
        private LampGeometry geometry;

        void prepare(WorldMirror.Scene scene) {
            prepare(scene, true);
        }

        /**
         * captured false clears the cache and builds from no inputs, so every previous key is
         * removed.
         */
        void prepare(WorldMirror.Scene scene, boolean captured) {
            if (!captured) inputs.clear();
            geometry = LampGeometry.build(scene, captured ? inputs.capture(scene) : List.of(),
                    geometry);
        }

        /**
         * dormant is the base unless the current geometry shares its region index lists with it.
         */
        void preparePose(WorldMirror.Scene scene, LampGeometry dormant) {
            var base = geometry == null || geometry.indexRegions != dormant.indexRegions
                    ? dormant : geometry;
            geometry = LampGeometry.build(scene, inputs.capture(scene), base);
        }

        /**
         * Drops both the section cache and the base.
         */
        void clear() {
            inputs.clear();
            geometry = null;
        }
    }

    /**
     * Builds from inputsOf without registering in geometryByVertices, but still becomes this
     * thread's base.
     */
    static LampGeometry capture(WorldMirror.Scene scene) {
        var current = threadGeometry.get();
        var built = new LampGeometry(scene, inputsOf(scene),
                current == null ? null : current.get());
        threadGeometry.set(new WeakReference<>(built));
        return built;
    }

    /**
     * Builds and registers, based on this thread's last geometry.
     */
    static void prepare(WorldMirror.Scene scene) {
        prepare(scene, inputsOf(scene));
    }

    static void prepare(WorldMirror.Scene scene, List<Input> source) {
        var current = threadGeometry.get();
        var previous = current == null ? null : current.get();
        var built = build(scene, source, previous);
        threadGeometry.set(new WeakReference<>(built));
    }

    /**
     * Registers the result under the scene's vertex array and records time and allocation.
     */
    private static LampGeometry build(WorldMirror.Scene scene, List<Input> source,
            LampGeometry previous) {
        long start = Telemetry.start();
        long memory = Telemetry.allocatedBytes();
        var built = new LampGeometry(scene, source, previous);
        geometryByVertices.put(scene.vertices(), built);
        Telemetry.time(Telemetry.Stage.LAMP_BUILD, start);
        Telemetry.allocation(Telemetry.Stage.LAMP_BUILD, memory);
        return built;
    }

    /**
     * Null unless a build for this scene's array is still held.
     */
    static LampGeometry preparedFor(WorldMirror.Scene scene) {
        return geometryByVertices.get(scene.vertices());
    }

    /**
     * Prepares on demand when no geometry is registered.
     */
    static LampGeometry forScene(WorldMirror.Scene scene) {
        var geometry = geometryByVertices.get(scene.vertices());
        if (geometry == null) {
            prepare(scene);
            geometry = geometryByVertices.get(scene.vertices());
        }
        return geometry;
    }

    /**
     * Full evaluation with draws and selected prop indices.
     */
    Selection select(Lights.Light light, int[] textures, List<WorldProps.Prop> props,
            int[] models) {
        return evaluate(light, textures, props, models, true);
    }

    /**
     * Deadline-sliced selection that captures instances itself.
     */
    SelectionCursor selectSlices(Lights.Light light, int[] textures,
            List<WorldProps.Prop> props, int[] models) {
        return new SelectionCursor(light, textures, props, models);
    }

    SelectionCursor selectSlices(Lights.Light light, int[] textures,
            List<WorldProps.Prop> props, int[] models, ModelInstanceShadows.Snapshot instances) {
        return new SelectionCursor(light, textures, props, models, instances);
    }

    /** Stamp of the casters near a light, culled per cluster. */
    Stamp stamp(Lights.Light light, int[] textures, List<WorldProps.Prop> props,
            int[] models) {
        // Same walk as select without collecting ranges, so fully lit subtrees use resolved
        // stamps.
        return evaluate(light, textures, props, models, false).stamp;
    }

    /** Stamp built from resolved node fingerprints only, without per-cluster culling. */
    Stamp dependency(Lights.Light light, int[] textures, List<WorldProps.Prop> props,
            int[] models) {
        // The own flag switches the walk to accumulateStamp.
        return evaluate(light, textures, props, models, false, true).stamp;
    }

    private Selection evaluate(Lights.Light light, int[] textures, List<WorldProps.Prop> props,
            int[] models, boolean selected) {
        return evaluate(light, textures, props, models, selected, false);
    }

    /**
     * Resolves fingerprints first, then walks the tree, adds props in reach, then trees and
     * instances.
     */
    private Selection evaluate(Lights.Light light, int[] textures, List<WorldProps.Prop> props,
            int[] models, boolean selected, boolean own) {
        long phase = phase();
        // Long.MAX_VALUE never expires, so all fingerprints are ready before the walk.
        resolveStep(textures, Long.MAX_VALUE);
        var query = new Query(selected);
        if (own) accumulateStamp(root, root == null ? null : root.fingerprint, light, query);
        else
            accumulateFull(root, root == null ? null : root.fingerprint, light, textures,
                    phase, query);
        long sum = query.sum, xor = query.xor;
        int count = query.count;
        var ranges = query.ranges;
        var selectedProps = selected ? new int[props.size()] : null;
        int active = 0;
        for (int index = 0; index < props.size(); index++) {
            var prop = props.get(index);
            // Same filters, radius test and hash as the cursors.
            if (index >= models.length || models[index] == 0 || prop.model().mesh.vb == null) continue;
            float dx = prop.world().m30() - light.x(), dy = prop.world().m31() - light.y();
            float dz = prop.world().m32() - light.z(), radius = light.radius() + 3;
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            if (selected) selectedProps[active] = index;
            active++;
            long hash = mix(System.identityHashCode(prop.model().mesh.vb) ^ models[index]);
            for (int row = 0; row < 4; row++)
                for (int column = 0; column < 4; column++)
                    hash = mix(hash ^ Float.floatToIntBits(prop.world().get(row, column)));
            sum += hash;
            xor ^= Long.rotateLeft(hash, 23);
        }
        // Trees are folded into the stamp first, then instances from a fresh capture of the
        // models.
        var stamp = this.models.shadows().capture().stamp(light,
                trees.stamp(light, new Stamp(sum, xor, count, active)));
        // Stamp-only results share one empty prop array.
        if (!selected)
            return new Selection(stamp, List.of(), EMPTY_PROPS, stamp.triangles());
        var draws = new ArrayList<Draw>();
        for (var entry : ranges.entrySet())
            draws.add(entry.getValue().finish(entry.getKey()));
        return new Selection(stamp, List.copyOf(draws), Arrays.copyOf(selectedProps, active),
                stamp.triangles());
    }

    private static final int[] EMPTY_PROPS = new int[0];

    /** splitmix64 finalizer. */
    private static long mix(long value) {
        // Every hash input passes through this before being summed or xor-ed, so small input
        // differences spread over all bits.
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
