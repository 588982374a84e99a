/*
 * Computes, for each ground cell holding a sprite with the prefix checked in relevant, the part of
 * the cell's unit square that opaque models do not cover, and puts that region on the ground.
 * picture finds each surface-less placement overlapping such a cell, projects its opaque triangles
 * into cell-local xy through coverage and build, subtracts their union from the unit square, and
 * intersects the results of several placements. Regions travel as flat float arrays of xy
 * triangles, six floats each; they become java.awt.geom.Area for boolean operations and come back
 * through the slab split in toTriangles. The final arrays are attached to matching tiles, used to
 * split floor boxes, and used by nativeFloor to clip surface-only floor models. coverage and
 * nativeFloor share two synchronized static caches keyed weakly by asset.
 */
package com.melroro.pz3d;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Holds no instance state; every member is static.
 */
final class GroundCutout {
    /**
     * Straight outline segment; at returns y at x by linear interpolation, dividing by x1 - x0, so
     * it is only called on edges toTriangles has found spanning a slab, which are never vertical.
     */
    private record Edge(double x0, double y0, double x1, double y1) {
        double at(double x) {
            return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
        }
    }

    /**
     * Ground cell key: integer tile coordinates plus a float height compared exactly, so a tile or
     * placement matches only when its z equals the computed level height.
     */
    record Cell(int x, int y, float z) {
    }

    /**
     * Memo of build results per asset, keyed by the 16 entries of the placement-to-cell matrix;
     * weak keys let an asset's entries go once the asset is otherwise unreachable.
     */
    private static final Map<ModelAsset, Map<List<Float>, float[]>> coverageCache = new WeakHashMap<>();
    /**
     * Keyed by coverage array identity. Lookups first match an existing key by content, so an
     * equal but separately built array reuses that entry.
     */
    private static final Map<ModelAsset, IdentityHashMap<float[], ModelAsset>> nativeFloorCache = new WeakHashMap<>();

    /**
     * Returns the uncovered part of the unit cell at (x, y, z) for one placement, or null when the
     * asset's bounds never go below z 0. The matrix is the placement transform followed by a shift
     * that moves the cell corner to the origin, so the cell spans 0..1 in x and y. Synchronized
     * because the caches are plain maps.
     */
    static synchronized float[] coverage(ModelAsset.Placement placement, float x, float y, float z) {
        if (placement.asset().bounds.z0() >= 0f) {
            return null;
        }
        var inverse = new Matrix4f(placement.transform()).translateLocal(-x, -y, -z);
        // Copying the matrix into an immutable list of Floats gives a value key, so identical
        // placements in the same cell share one build.
        var key = new ArrayList<Float>();
        for (var value : inverse.get(new float[16])) {
            key.add(value);
        }
        return coverageCache.computeIfAbsent(placement.asset(), asset -> new HashMap<>())
                .computeIfAbsent(List.copyOf(key), ignored -> build(placement.asset(), inverse));
    }

    /**
     * Projects every triangle of fully opaque parts into the cell's xy plane, unions them, and
     * subtracts the union from the unit square. Vertex data is read as 8 floats per vertex, 24 per
     * triangle, with the position in the first three.
     */
    static float[] build(ModelAsset asset, Matrix4fc inverse) {
        var support = new Path2D.Double(Path2D.WIND_NON_ZERO);
        var point = new Vector3f();
        for (var part : asset.data.parts()) {
            // The negated test also skips a NaN alpha; any part below 1 does not count as covering
            // the ground.
            if (!(part.material().alpha() >= 1f)) {
                continue;
            }
            var vertices = part.vertices();
            for (int v = 0; v < vertices.length; v += 24) {
                double[] p = new double[6];
                for (int i = 0; i < 3; i++) {
                    inverse.transformPosition(point.set(vertices[v + i * 8], vertices[v + i * 8 + 1], vertices[v + i * 8 + 2]));
                    p[i * 2] = point.x;
                    p[i * 2 + 1] = point.y;
                }
                // Twice the signed area of the projected triangle; near-zero ones, such as faces
                // seen edge-on, add nothing and are dropped.
                double doubleArea = (p[2] - p[0]) * (p[5] - p[1]) - (p[3] - p[1]) * (p[4] - p[0]);
                if (Math.abs(doubleArea) < 1e-12) {
                    continue;
                }
                // Reorders vertices so every triangle is counter-clockwise; under non-zero
                // winding, overlapping triangles then union instead of cancelling.
                int a = doubleArea > 0 ? 1 : 2;
                int b = doubleArea > 0 ? 2 : 1;
                support.moveTo(p[0], p[1]);
                support.lineTo(p[a * 2], p[a * 2 + 1]);
                support.lineTo(p[b * 2], p[b * 2 + 1]);
                support.closePath();
            }
        }
        // Clipping to the unit square keeps only this cell: a model covering the left half leaves
        // the region x 0.5..1.
        var hidden = new Area(new Rectangle2D.Double(0, 0, 1, 1));
        hidden.subtract(new Area(support));
        return toTriangles(hidden);
    }

    /**
     * Merge function for several placements on one cell, keeping ground only where none of them
     * covers it. The identity check lets a cached array merged with itself skip the Area work.
     */
    static float[] intersect(float[] first, float[] second) {
        if (first == second) {
            return first;
        }
        var area = toArea(first);
        area.intersect(toArea(second));
        return toTriangles(area);
    }

    /**
     * Rebuilds an Area from flat xy triangles, six floats each; non-zero winding unions
     * overlapping ones.
     */
    private static Area toArea(float[] triangles) {
        var path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (int i = 0; i < triangles.length; i += 6) {
            path.moveTo(triangles[i], triangles[i + 1]);
            path.lineTo(triangles[i + 2], triangles[i + 3]);
            path.lineTo(triangles[i + 4], triangles[i + 5]);
            path.closePath();
        }
        return new Area(path);
    }

    /**
     * Splits an Area of straight segments into vertical slabs at every vertex x. The edges
     * spanning a slab, sorted by y at its middle, are paired bottom and top, and each pair bounds
     * a trapezoid. Example: the unit square gives breaks 0 and 1; its bottom and top edges span
     * mid 0.5, giving quad (0,0),(1,0),(1,1),(0,1) as two triangles, 12 floats.
     */
    private static float[] toTriangles(Area area) {
        var edges = new ArrayList<Edge>();
        var xs = new TreeSet<Double>();
        double sx = 0;
        double sy = 0;
        double lx = 0;
        double ly = 0;
        var point = new double[6];
        var it = area.getPathIterator(null);
        while (!it.isDone()) {
            int type = it.currentSegment(point);
            // sx and sy keep the contour start, so SEG_CLOSE can add the closing edge; lx and ly
            // track the previous point.
            if (type == PathIterator.SEG_MOVETO) {
                sx = lx = point[0];
                sy = ly = point[1];
                xs.add(lx);
            } else if (type == PathIterator.SEG_LINETO) {
                edges.add(new Edge(lx, ly, point[0], point[1]));
                lx = point[0];
                ly = point[1];
                xs.add(lx);
            } else if (type == PathIterator.SEG_CLOSE) {
                edges.add(new Edge(lx, ly, sx, sy));
            } else {
                // Only straight segments are accepted; every Area here is built from line paths.
                throw new IllegalStateException("Nonlinear ground coverage");
            }
            it.next();
        }
        var result = new ArrayList<Float>();
        var breaks = new ArrayList<>(xs);
        for (int i = 1; i < breaks.size(); i++) {
            double left = breaks.get(i - 1);
            double right = breaks.get(i);
            double mid = (left + right) * 0.5;
            // Slabs narrower than 1e-9 are skipped because they would only give degenerate
            // triangles.
            if (right - left < 1e-9) {
                continue;
            }
            var crossing = new ArrayList<Edge>();
            for (var edge : edges) {
                // Strict comparisons drop vertical edges and edges that only touch the slab.
                if (mid <= Math.min(edge.x0, edge.x1) || mid >= Math.max(edge.x0, edge.x1)) {
                    continue;
                }
                crossing.add(edge);
            }
            crossing.sort(Comparator.comparingDouble(edge -> edge.at(mid)));
            // An odd count means a boundary edge has no partner, so the pairing below would be
            // wrong.
            if (crossing.size() % 2 != 0) {
                throw new IllegalStateException("Open ground coverage contour");
            }
            for (int edge = 0; edge < crossing.size(); edge += 2) {
                var lower = crossing.get(edge);
                var upper = crossing.get(edge + 1);
                // Trapezoid listed counter-clockwise: lower left, lower right, upper right, upper
                // left. Indices 0,1,2 and 0,2,3 keep that winding, which the orientation test in
                // nativeFloor relies on.
                double[] quad = new double[]{
                        left, lower.at(left),
                        right, lower.at(right),
                        right, upper.at(right),
                        left, upper.at(left)
                };
                for (int index : new int[]{0, 1, 2, 0, 2, 3}) {
                    result.add((float) quad[index * 2]);
                    result.add((float) quad[index * 2 + 1]);
                }
            }
        }
        var packed = new float[result.size()];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = result.get(i);
        }
        return packed;
    }

    /**
     * Replaces tiles in the half-open range [first, end) with copies that share one coverage
     * array; a null coverage leaves the list untouched.
     */
    static void apply(List<Ground.Tile> ground, int first, int end, float[] coverage) {
        if (coverage == null) {
            return;
        }
        for (int i = first; i < end; i++) {
            var tile = ground.get(i);
            ground.set(i, new Ground.Tile(tile.x(), tile.y(), tile.z(), tile.texture(), tile.overlay(), tile.layer(), tile.lawn(), tile.inset(), coverage));
        }
    }

    /**
     * True when any source sprite has the prefix picture processes; an empty list gives false.
     */
    static boolean relevant(List<WorldSource> sources) {
        return sources.stream().anyMatch(source -> source.sprite().startsWith("location_community_cemetary_01_"));
    }

    /**
     * Returns the picture unchanged when no coverage results. Otherwise builds a new Picture where
     * matched tiles carry coverage, floor boxes have covered cells cut out and surface-only floor
     * models at covered cells are clipped; the other lists pass through.
     */
    static CapturedVisual.Picture picture(CapturedVisual.Picture visual, List<WorldSource> sources) {
        if (!relevant(sources)) {
            return visual;
        }
        // Starts from the existing cuts, so new coverages are intersected with them rather than
        // replacing them.
        var coverages = new HashMap<>(visual.cuts());
        for (var source : sources) {
            if (!source.sprite().startsWith("location_community_cemetary_01_")) {
                continue;
            }
            // Cell height is the level times 2.44949F and must equal placement.z() exactly to
            // match.
            var cell = new Cell(source.x(), source.y(), source.level() * 2.44949F);
            for (var placement : visual.assets()) {
                // Candidates are placements at this height whose parts all lack a surface;
                // surface-bearing floor models are handled further down.
                if (placement.z() != cell.z || !placement.asset().data.parts().stream().allMatch(part -> part.surface() == null)) {
                    continue;
                }
                var bounds = ModelInstances.bounds(placement);
                // Strict overlap test, so a model that only touches the cell border is ignored.
                if (bounds.x1() <= cell.x || bounds.x0() >= cell.x + 1
                        || bounds.y1() <= cell.y || bounds.y0() >= cell.y + 1) {
                    continue;
                }
                var coverage = coverage(placement, cell.x, cell.y, cell.z);
                if (coverage != null) {
                    coverages.merge(cell, coverage, GroundCutout::intersect);
                }
            }
        }
        if (coverages.isEmpty()) {
            return visual;
        }
        var ground = new ArrayList<Ground.Tile>();
        for (var tile : visual.tiles()) {
            // Truncating x and y to int maps any tile position inside a cell to that cell.
            var coverage = coverages.get(new Cell((int) tile.x(), (int) tile.y(), tile.z()));
            ground.add(coverage == null ? tile : new Ground.Tile(tile.x(), tile.y(), tile.z(), tile.texture(), tile.overlay(), tile.layer(), tile.lawn(), tile.inset(), coverage));
        }
        // A floor box whose top is at a covered cell's height, which spans exactly that cell's y
        // row and covers its x range, is split around the cell. Example: a box from x 0 to 4 with
        // covered cells at 1 and 2 emits [0, 1], moves left to 2 then 3, and emits [3, 4]; a box
        // with no such cell is re-emitted whole.
        var boxes = new ArrayList<Geometry.Box>();
        for (var box : visual.floors()) {
            float left = box.x0();
            var edges = new TreeSet<Integer>();
            for (var cell : coverages.keySet()) {
                if (box.z1() == cell.z && box.y0() == cell.y && box.y1() == cell.y + 1 && box.x0() <= cell.x && box.x1() >= cell.x + 1) {
                    edges.add(cell.x);
                }
            }
            for (int edge : edges) {
                if (left < edge) {
                    boxes.add(splitBox(box, left, edge));
                }
                left = edge + 1;
            }
            if (left < box.x1()) {
                boxes.add(splitBox(box, left, box.x1()));
            }
        }
        // A placement is clipped only when its own cell is covered and it has parts, all with a
        // surface of kind below 2; any other placement is kept as is.
        var assets = new ArrayList<ModelAsset.Placement>();
        for (var placement : visual.assets()) {
            var coverage = coverages.get(new Cell((int) placement.x(), (int) placement.y(), placement.z()));
            if (coverage == null || placement.asset().data.parts().isEmpty()
                    || !placement.asset().data.parts().stream().allMatch(part -> part.surface() != null && part.surface().kind() < 2)) {
                assets.add(placement);
                continue;
            }
            var native3DFloor = nativeFloor(placement.asset(), coverage);
            // Keeps transform and every other setting; only the asset changes to its clipped copy.
            assets.add(new ModelAsset.Placement(native3DFloor, placement.transform(), placement.degrees(), placement.scale(),
                    placement.simple(), placement.boundary(), placement.author(), placement.owner(), placement.control(), placement.motion()));
        }
        return new CapturedVisual.Picture(visual.walls(), visual.props(), visual.models(), visual.trees(), visual.rods(),
                assets, visual.furniture(), visual.targets(), boxes, ground, visual.faces(), visual.roofs());
    }

    /**
     * Returns a copy of a surface-only asset whose surface triangles are clipped to the coverage
     * triangles, cached per asset and coverage. Surface vertices are 10 floats, 30 per triangle,
     * with x and y first; cuts interpolate every component.
     */
    static synchronized ModelAsset nativeFloor(ModelAsset asset, float[] coverage) {
        var floors = nativeFloorCache.computeIfAbsent(asset, ignored -> new IdentityHashMap<>());
        for (var entry : floors.entrySet()) {
            if (Arrays.equals(entry.getKey(), coverage)) {
                return entry.getValue();
            }
        }
        return floors.computeIfAbsent(coverage, ignored -> {
            var parts = new ArrayList<ModelAsset.Part>();
            IdentityHashMap textures = new IdentityHashMap<>();
            for (int partIndex = 0; partIndex < asset.data.parts().size(); partIndex++) {
                var part = asset.data.parts().get(partIndex);
                var retained = new ArrayList<float[]>();
                float[] source = part.surface().vertices();
                // Each source triangle is clipped against each coverage triangle in turn, and all
                // surviving pieces are collected.
                for (int first = 0; first < source.length; first += 30) {
                    for (int clip = 0; clip < coverage.length; clip += 6) {
                        double oriented = ((double) coverage[clip + 2] - coverage[clip])
                                * ((double) coverage[clip + 5] - coverage[clip + 1])
                                - ((double) coverage[clip + 3] - coverage[clip + 1])
                                * ((double) coverage[clip + 4] - coverage[clip]);
                        // Clockwise or near-degenerate coverage triangles are skipped, because the
                        // side test below treats the left of each edge as inside.
                        if (oriented <= 1e-12) {
                            continue;
                        }
                        var polygon = new ArrayList<>(List.of(
                                Arrays.copyOfRange(source, first, first + 10),
                                Arrays.copyOfRange(source, first + 10, first + 20),
                                Arrays.copyOfRange(source, first + 20, first + 30)));
                        // Sutherland–Hodgman clipping against the three edges; a point on or left
                        // of the edge is kept, and the loop stops once nothing remains.
                        for (int edge = 0; edge < 3 && !polygon.isEmpty(); edge++) {
                            int start = clip + edge * 2;
                            int end = clip + ((edge + 1) % 3) * 2;
                            var next = new ArrayList<float[]>();
                            for (int index = 0; index < polygon.size(); index++) {
                                float[] a = polygon.get(index);
                                float[] b = polygon.get((index + 1) % polygon.size());
                                double aSide = (coverage[end] - coverage[start]) * (a[1] - coverage[start + 1])
                                        - (coverage[end + 1] - coverage[start + 1]) * (a[0] - coverage[start]);
                                double bSide = (coverage[end] - coverage[start]) * (b[1] - coverage[start + 1])
                                        - (coverage[end + 1] - coverage[start + 1]) * (b[0] - coverage[start]);
                                if (aSide >= 0) {
                                    next.add(a);
                                }
                                // When the edge separates a and b, a vertex is added where the
                                // side value is zero: aSide 2 and bSide -1 give quotient 2/3 of
                                // the way from a to b, applied to all 10 components.
                                if (aSide >= 0 != bSide >= 0) {
                                    var crossing = new float[10];
                                    double quotient = aSide / (aSide - bSide);
                                    for (int component = 0; component < crossing.length; component++) {
                                        crossing[component] = (float) (a[component] + (b[component] - a[component]) * quotient);
                                    }
                                    next.add(crossing);
                                }
                            }
                            polygon = next;
                        }
                        // Fan-triangulates the clipped polygon from its first vertex; pieces whose
                        // doubled xy area is not above 1e-12 are dropped, removing slivers left by
                        // cuts along edges.
                        for (int index = 1; index < polygon.size() - 1; index++) {
                            var center = polygon.getFirst();
                            var cut = polygon.get(index);
                            var after = polygon.get(index + 1);
                            double cutArea = (cut[0] - center[0]) * (after[1] - center[1])
                                    - (cut[1] - center[1]) * (after[0] - center[0]);
                            if (cutArea > 1e-12) {
                                retained.add(center);
                                retained.add(cut);
                                retained.add(after);
                            }
                        }
                    }
                }
                // Packs the kept vertices back into the 10-float layout; a part that keeps nothing
                // still gets added, so the new parts line up index for index with the original
                // ones.
                var surface = new float[retained.size() * 10];
                int write = 0;
                for (var vertex : retained) {
                    System.arraycopy(vertex, 0, surface, write, 10);
                    write += 10;
                }
                parts.add(new ModelAsset.Part(part.vertices(), part.material(), part.pixels(), new ModelAsset.Surface(surface, part.surface().kind(), part.surface().layer())));
                // Textures are keyed by the pixel and image objects the copy shares with the
                // original, both mapped to this part's texture.
                if (part.pixels() != null) {
                    textures.put(part.pixels(), asset.textures.get(partIndex));
                }
                if (part.material().image() != null) {
                    textures.put(part.material().image(), asset.textures.get(partIndex));
                }
            }
            return new ModelAsset(new ModelAsset.Data(parts), textures);
        });
    }

    /**
     * Copy of a floor box with only its x range replaced.
     */
    private static Geometry.Box splitBox(Geometry.Box source, float x0, float x1) {
        return new Geometry.Box(x0, source.y0(), source.z0(), x1, source.y1(), source.z1(), source.r(), source.g(), source.b(),
                source.solid(), source.stopsBullet(), source.boundary(), source.faces());
    }
}
