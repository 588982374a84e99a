/*
 * Keeps roof meshes for the world build. begin updates the RoofMeshes cache when the frame's roof
 * or ceiling list is a different object. finish adds the cached meshes and their counts to the
 * scene parts. close drops all state, so the next begin rebuilds.
 */
package com.melroro.pz3d;

import java.util.List;

/** Cached roof mesh subsystem. */
final class RoofSubsystem implements WorldSubsystem {

    /**
     * Telemetry text with the reuse and rebuild counts of the last update; empty before then and
     * after close.
     */
    static volatile String gauges = "";

    private List<Roofs.Tile> roofs;
    private List<Roofs.Ceiling> ceilings;
    private final RoofMeshes roofMeshes = new RoofMeshes();
    private List<Roofs.Mesh> meshes = List.of();

    @Override
    public boolean incrementalChunks() { return true; }
    @Override
    public boolean prepares() { return true; }

    @Override
    public void begin(WorldBuildFrame frame, Object context) {
        // This compares references, so a list changed in place without a new object does not
        // trigger an update.
        if (roofs != frame.roofs() || ceilings != frame.ceilings()) {
            long t0 = Telemetry.start();
            long a0 = Telemetry.allocatedBytes();
            long c0 = Telemetry.cpuNanos();
            meshes = roofMeshes.update(frame.environment().roof());
            if (Telemetry.enabled) {
                gauges = " roofMeshReuse=" + roofMeshes.reused + " roofMeshRebuild=" + roofMeshes.rebuilt;
            }
            // These are stored only after the update, so if the update throws they stay unchanged
            // and the next begin retries.
            roofs = frame.roofs();
            ceilings = frame.ceilings();
            Telemetry.time(Telemetry.Stage.ROOF_BUILD, t0);
            Telemetry.allocation(Telemetry.Stage.ROOF_BUILD, a0);
            Telemetry.cpuTime(Telemetry.Stage.ROOF_BUILD, c0);
        }
    }

    @Override
    public void finish(WorldBuildFrame frame, WorldSceneParts parts) {
        for (var mesh : meshes) {
            // Empty vertex arrays are skipped, but their counts are still added.
            if (mesh.vertices().length > 0) parts.opaque.add(mesh.vertices());
            parts.roofs += mesh.roofs();
            parts.ceilings += mesh.ceilings();
        }
    }

    @Override
    public void close() {
        roofs = null;
        ceilings = null;
        meshes = List.of();
        roofMeshes.clear();
        gauges = "";
    }
}
