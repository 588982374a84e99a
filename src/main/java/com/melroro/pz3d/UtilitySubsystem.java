/*
 * Plugs utility wires into the world build. start builds a UtilityIndex from the given catalogs,
 * or from freshly captured ones. update feeds the index the viewer position and adopts each newly
 * polled edge list, which snapshot then hands to begin for the frame. finish meshes the edges near
 * the frame that have a non-zero CableVisibility mask, reusing one mesh per edge and mask and
 * dropping meshes the frame did not use.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class UtilitySubsystem implements WorldSubsystem {
    private UtilityIndex index;
    private List<UtilityNetwork.Edge> edges = List.of();
    private List<UtilityNetwork.Edge> frameEdges = List.of();
    /**
     * Keyed by edge and visibility mask, so a changed mask builds a new mesh.
     */
    private final Map<Wire, float[]> meshes = new HashMap<>();

    @Override
    public boolean prepares() {
        return true;
    }

    @Override
    public boolean incrementalChunks() {
        return true;
    }

    @Override
    public void start() {
        start(null);
    }

    @Override
    public void start(WorldSession.Catalogs catalogs) {
        index = new UtilityIndex(
            catalogs == null ? UtilityMap.Catalog.capture() : catalogs.map(),
            null
        );
    }

    @Override
    public boolean update(float x, float y, float heading) {
        if (index == null) return false;
        index.update(x, y);
        var ready = index.poll();
        // A null or equal list reports no change, so a rebuild is signalled only when the edges
        // differ.
        if (ready == null || ready.equals(edges)) return false;
        edges = ready;
        return true;
    }

    @Override
    public void observe(WorldStream.Chunk chunk) {
        if (index != null) index.observe(chunk);
    }

    @Override
    public Object snapshot() {
        return edges;
    }

    @Override
    public boolean capture(WorldObjectCapture object) {
        return UtilityWires.capture(
            object.rods,
            object.name(),
            WorldMirror.texture(object.object),
            object.x,
            object.y,
            object.z
        );
    }

    @Override
    public void begin(WorldBuildFrame frame, Object snapshot) {
        // A null snapshot falls back to the frame's legacy network.
        frameEdges = snapshot == null ? frame.legacyNetwork() : (List<UtilityNetwork.Edge>) snapshot;
    }

    @Override
    public void finish(WorldBuildFrame frame, WorldSceneParts parts) {
        var expected = new HashSet<Wire>();
        var poles = CableVisibility.poles(frame.chunks());
        for (var edge : frameEdges) {
            // Keeps only edges that pass within 104 squares of the point 8,8 past the frame
            // origin.
            if (!edge.near(frame.ox() + 8, frame.oy() + 8, 104)) continue;
            int mask = CableVisibility.mask(edge, poles);
            if (mask == 0) continue;
            var key = new Wire(edge, mask);
            expected.add(key);
            parts.opaque.add(meshes.computeIfAbsent(
                key,
                value -> CableVisibility.mesh(value.edge, value.mask)
            ));
        }
        // Drops meshes that this frame did not use, so the cache only holds current wires.
        meshes.keySet().retainAll(expected);
    }

    @Override
    public void close() {
        if (index != null) index.close();
        index = null;
        // Returns to the state before start; update keeps returning false until start runs again.
        edges = frameEdges = List.of();
        meshes.clear();
    }

    private record Wire(UtilityNetwork.Edge edge, int mask) {}
}
