/*
 * Builds a progressive preview of a new scene by staging per-region meshes into shared buffer
 * arenas over several budgeted calls, and publishes a combined frame whenever a call finishes at
 * least one region. prepare registers a scene's sources under its vertex array; the constructor
 * looks them up, drops regions already covered by the previous scene and orders the rest. step is
 * called repeatedly, resuming from the sourceIndex/group/part cursor, while frame, ready and
 * firstReady read the last published result.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import zombie.core.textures.Texture;

final class RegionPreview {
    /**
     * A staged draw for one surface; the four-argument form defaults the tint to WHITE.
     */
    record SurfaceDraw(Texture texture, int layer, int kind, WorldBuffers.Draw draw,
                       Ground.Tint tint) {
        SurfaceDraw(Texture texture, int layer, int kind, WorldBuffers.Draw draw) {
            this(texture, layer, kind, draw, Ground.Tint.WHITE);
        }
    }

    /**
     * An unstaged surface: the vertex blocks sharing one texture, layer, kind and tint.
     */
    record Surface(Texture texture, int layer, int kind, List<float[]> parts, Ground.Tint tint) {
        Surface(Texture texture, int layer, int kind, List<float[]> parts) {
            this(texture, layer, kind, parts, Ground.Tint.WHITE);
        }
    }

    record Source(WorldStream.Key key, Mesh mesh) {
    }

    record Mesh(List<float[]> opaque, List<Surface> surfaces) {
    }

    record Frame(WorldBuffers.Draw walls, List<SurfaceDraw> surfaces, Set<WorldStream.Key> keys) {
    }

    /**
     * When the property is false, prepare registers nothing, so every preview has no sources and
     * step returns true at once.
     */
    static final boolean ENABLED = Boolean.getBoolean("pz3d.chunkBenchmark.regionalUpload");

    /**
     * Keys are array instances, so lookups match only the same vertex array object, and weak keys
     * let entries go once that array is unreferenced.
     */
    private static final Map<float[], List<Source>> sourcesByVertices =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final WorldMirror.Scene scene;
    private final List<RegionPreview.Source> sources;
    private final List<WorldBuffers.Draw> wallDraws = new ArrayList<>();
    private final List<RegionPreview.SurfaceDraw> surfaceDraws = new ArrayList<>();
    private final List<RegionPreview.SurfaceDraw> groupDraws = new ArrayList<>();
    private final Set<WorldStream.Key> readyKeys = new HashSet<>();
    private WorldBuffers.Draw wallsDraw;
    private WorldBuffers.DrawBuilder drawBuilder;
    /**
     * Resume cursor across step calls: group -1 means the source's opaque wall mesh, 0..n-1 its
     * surfaces, and part indexes the current block list.
     */
    private int sourceIndex;
    private int group = -1;
    private int part;
    /**
     * Volatile so frame() and ready() see the newest frame published by step.
     */
    private volatile RegionPreview.Frame currentFrame;
    /**
     * Stays 0 until the first region completes.
     */
    private long firstReadyNanos;

    static void prepare(WorldMirror.Scene scene, List<RegionPreview.Source> sources) {
        if (ENABLED) sourcesByVertices.put(scene.vertices(), List.copyOf(sources));
    }

    RegionPreview(WorldMirror.Scene from, WorldMirror.Scene scene) {
        this.scene = scene;
        // Regions the previous scene already shows are left out.
        Set<WorldStream.Key> overlap = StreamFade.covered(from);
        List<RegionPreview.Source> selected = new ArrayList<>();
        for (RegionPreview.Source source : sourcesByVertices.getOrDefault(scene.vertices(), List.of())) {
            if (!overlap.contains(source.key())) selected.add(source);
        }
        StreamView.View view = StreamView.forPosition(scene.ox(), scene.oy());
        // Ascending sort, so the lowest score or distance is staged first.
        selected.sort(Comparator.comparingDouble(source ->
                StreamView.PRIORITY ? view.score(source.key()) : view.distance(source.key())));
        sources = List.copyOf(selected);
    }

    RegionPreview.Frame frame() {
        return currentFrame;
    }

    int ready() {
        RegionPreview.Frame frame = currentFrame;
        return frame == null ? 0 : frame.keys().size();
    }

    long firstReady() {
        return firstReadyNanos;
    }

    /**
     * Returns true once every source is handled or skipped, false when the stage cannot begin or
     * the budget runs out mid-source; call again to continue.
     */
    boolean step(UploadBudget budget) {
        if (sources.isEmpty()) return true;
        if (!WorldBuffers.shared.beginStage(WorldGeometry.forScene(scene), budget)) return false;
        boolean published = false;
        try {
            while (sourceIndex < sources.size() && budget.available()) {
                RegionPreview.Source source = sources.get(sourceIndex);
                RegionPreview.Mesh mesh = source.mesh();
                List<RegionPreview.Surface> surfaces = mesh.surfaces();
                while (group < surfaces.size()) {
                    if (!budget.available()) return false;
                    boolean wall = group < 0;
                    RegionPreview.Surface current = wall ? null : surfaces.get(group);
                    if (current != null && current.texture() instanceof ModelTexture model
                            && !model.stage(budget))
                        return false;
                    // The builder and partial draws are discarded, and group -1 with the inner
                    // break makes the check below continue to the next source without publishing
                    // this one.
                    if (current != null && current.texture() != null && !current.texture().isReady()) {
                        // a source with an unready texture is skipped without being shown
                        sourceIndex++;
                        group = -1;
                        part = 0;
                        drawBuilder = null;
                        wallsDraw = null;
                        groupDraws.clear();
                        break;
                    }
                    List<float[]> parts = wall ? mesh.opaque() : current.parts();
                    ShadowBuffers.Arena arena = wall
                            ? WorldBuffers.shared.opaque
                            : WorldBuffers.shared.ground;
                    while (part < parts.size()) {
                        if (!budget.available()) return false;
                        float[] vertices = parts.get(part);
                        // If staging leaves the block unready, the same part is retried; the
                        // budget check at the loop top ends the call once the budget is spent.
                        if (!arena.ready(vertices)) {
                            long staged = arena.stage(vertices, budget);
                            WorldBuffers.shared.uploadedBytes += staged;
                            if (!arena.ready(vertices)) continue;
                            // A block is counted only when bytes were actually staged in this
                            // call.
                            if (staged > 0) WorldBuffers.shared.uploadedBlocks++;
                        }
                        part++;
                    }
                    // The builder is kept in the field so a partly built draw resumes on the next
                    // call instead of restarting.
                    if (drawBuilder == null)
                        drawBuilder = new WorldBuffers.DrawBuilder(parts, arena,
                                wall ? 9 : 10, wall ? 0 : -1);
                    if (!drawBuilder.step(budget)) return false;
                    WorldBuffers.shared.remember(drawBuilder);
                    if (wall) wallsDraw = drawBuilder.result;
                    else groupDraws.add(new RegionPreview.SurfaceDraw(current.texture(),
                            current.layer(), current.kind(), drawBuilder.result, current.tint()));
                    drawBuilder = null;
                    group++;
                    part = 0;
                }
                // Reached with group still below the surface count only after an unready texture
                // skipped the source.
                if (group < surfaces.size()) continue;
                // The source's draws are added only after every group has finished, so a frame
                // never holds half of a region.
                if (wallsDraw != null) wallDraws.add(wallsDraw);
                surfaceDraws.addAll(groupDraws);
                readyKeys.add(source.key());
                if (firstReadyNanos == 0) firstReadyNanos = System.nanoTime();
                sourceIndex++;
                group = -1;
                part = 0;
                wallsDraw = null;
                groupDraws.clear();
                published = true;
            }
            // Exhausting the budget between sources also lands here, returning false while sources
            // remain.
            return sourceIndex == sources.size();
        } finally {
            // Runs on the early returns too, so regions finished before the budget ran out are
            // still published.
            if (published) {
                // Draws with equal texture, layer, kind and tint are joined into one; the
                // LinkedHashMap keeps first-seen order, and the stable sort by layer keeps that
                // order within a layer.
                Map<RegionPreview.Material, List<WorldBuffers.Draw>> grouped = new LinkedHashMap<>();
                for (RegionPreview.SurfaceDraw draw : surfaceDraws)
                    grouped.computeIfAbsent(new RegionPreview.Material(
                                    draw.texture(), draw.layer(), draw.kind(), draw.tint()),
                            ignored -> new ArrayList<>()).add(draw.draw());
                List<RegionPreview.SurfaceDraw> combined = new ArrayList<>();
                for (Map.Entry<RegionPreview.Material, List<WorldBuffers.Draw>> item : grouped.entrySet()) {
                    RegionPreview.Material key = item.getKey();
                    combined.add(new RegionPreview.SurfaceDraw(key.texture(), key.layer(), key.kind(),
                            WorldBuffers.Draw.join(item.getValue()), key.tint()));
                }
                combined.sort(Comparator.comparingInt(RegionPreview.SurfaceDraw::layer));
                // Copies keep the published frame unaffected by later calls that modify the
                // working lists.
                currentFrame = new RegionPreview.Frame(
                        WorldBuffers.Draw.join(wallDraws), List.copyOf(combined),
                        Set.copyOf(readyKeys));
                StreamFade.preview(readyKeys);
                ScenarioDiagnostics.event("region-preview",
                        "version=" + scene.version()
                                + " regions=" + readyKeys.size()
                                + " total=" + sources.size());
            }
        }
    }

    /**
     * Grouping key; record equality compares all four components.
     */
    private record Material(Texture texture, int layer, int kind, Ground.Tint tint) {
    }
}
