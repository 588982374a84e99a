/*
 * Holds a scene's published static geometry as an immutable bundle of opaque vertex arrays, ground
 * surfaces, tree, furniture and model instances, and a camera layout. The canonical constructor
 * freezes the lists, passes them to MeshBounds.prepare and derives a missing camera layout. The
 * shorter constructors chain down to it, filling empty trees, furniture and models and a null
 * layout and base.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Map;

/** Published static geometry in the representation required by its source scene. */
record WorldGeometry(List<float[]> opaque, List<List<float[]>> ground, boolean worldCoordinates,
        TreeInstances trees, Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furniture,
        ModelInstances models, CameraLayout cameraLayout, WorldGeometry staticBase) {
    /**
     * The frozen lists are the ones passed to MeshBounds.prepare and also the ones stored, so the
     * prepared lists are the ones the record keeps.
     */
    WorldGeometry {
        var frozenFurniture = Map.copyOf(furniture);
        var frozenOpaque = freeze(opaque);
        var frozenGround = ground.stream().map(WorldGeometry::freeze).toList();
        MeshBounds.prepare(frozenOpaque, 9);
        for (var surface : frozenGround) {
            MeshBounds.prepare(surface, 10);
        }
        // A null layout is built from furniture and models only for world-coordinate geometry;
        // otherwise it is EMPTY.
        if (cameraLayout == null) {
            cameraLayout = worldCoordinates ? CameraLayout.prepare(frozenFurniture, models) : CameraLayout.EMPTY;
        }
        opaque = frozenOpaque;
        ground = frozenGround;
        furniture = frozenFurniture;
    }

    WorldGeometry(List<float[]> opaque, List<List<float[]>> ground, boolean worldCoordinates,
            TreeInstances trees, Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furniture,
            ModelInstances models, CameraLayout cameraLayout) {
        this(opaque, ground, worldCoordinates, trees, furniture, models, cameraLayout, null);
    }

    /**
     * Returns staticBase when set, otherwise this record itself.
     */
    WorldGeometry base() {
        return staticBase == null ? this : staticBase;
    }

    WorldGeometry(List<float[]> opaque, List<List<float[]>> ground, boolean worldCoordinates) {
        this(opaque, ground, worldCoordinates, TreeInstances.EMPTY);
    }

    WorldGeometry(List<float[]> opaque, List<List<float[]>> ground, boolean worldCoordinates,
            TreeInstances trees) {
        this(opaque, ground, worldCoordinates, trees, Map.of());
    }

    WorldGeometry(List<float[]> opaque, List<List<float[]>> ground, boolean worldCoordinates,
            TreeInstances trees, Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furniture) {
        this(opaque, ground, worldCoordinates, trees, furniture, ModelInstances.EMPTY);
    }

    WorldGeometry(List<float[]> opaque, List<List<float[]>> ground, boolean worldCoordinates,
            TreeInstances trees, Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furniture,
            ModelInstances models) {
        this(opaque, ground, worldCoordinates, trees, furniture, models, null);
    }

    private static <T> List<T> freeze(List<T> list) {
        // ChunkLists and MeshBounds.Parts are kept as given; any other list goes through
        // List.copyOf, which throws on null elements.
        return list instanceof ChunkLists || list instanceof MeshBounds.Parts ? list : List.copyOf(list);
    }

    /** Returns the scene's geometry, or wraps its plain vertex arrays when it has none. */
    static WorldGeometry forScene(WorldMirror.Scene scene) {
        // Each ground surface becomes a one-array list, and worldCoordinates is false, so the
        // camera layout is EMPTY.
        if (scene.geometry() != null) {
            return scene.geometry();
        }
        return new WorldGeometry(List.of(scene.vertices()),
                scene.ground().stream().map(surface -> List.<float[]>of(surface.vertices())).toList(),
                false);
    }

    int opaqueTriangles() {
        return MeshBounds.triangles(opaque, 9);
    }

    /** Cable vertices are marked by a negative value at index 8. */
    static boolean cable(float[] vertices) {
        // Arrays shorter than 9 floats are never cables.
        return vertices.length >= 9 && vertices[8] < 0.0f;
    }
}
