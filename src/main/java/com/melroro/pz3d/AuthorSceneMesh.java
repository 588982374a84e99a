/*
 * Rebuilds a WorldMirror.Scene with one furniture piece swapped for a placed model asset, keeping
 * or dropping the rest of the geometry according to the requested layers. The piece's own vertex
 * arrays are found by reference and dropped. The placed mesh's opaque and textured parts are then
 * added, and a new scene with a fresh id is built that inherits fade state and has lamp geometry
 * prepared.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class AuthorSceneMesh {
    /**
     * Ids count upward from Long.MIN_VALUE / 2, so they stay negative for a very long run.
     */
    private static final AtomicLong nextId = new AtomicLong(Long.MIN_VALUE / 2L);

    private AuthorSceneMesh() {
    }

    static WorldMirror.Scene replace(WorldMirror.Scene scene, FurnitureSubsystem.Key key, ModelAsset.Placement placement) {
        return replace(scene, key, placement, AuthorScene.Layers.DEFAULT);
    }

    static WorldMirror.Scene replace(WorldMirror.Scene scene, FurnitureSubsystem.Key key, ModelAsset.Placement placement,
            AuthorScene.Layers layers) {
        WorldGeometry world = WorldGeometry.forScene(scene);
        FurnitureShapes.Mesh original = world.furniture().get(key);
        // Throws when the key is neither loaded furniture nor an authored model, or when the
        // geometry is not in world coordinates.
        if (original == null && !world.models().authored(key) || !world.worldCoordinates())
            throw new IllegalArgumentException("Selected furniture is not in the loaded scene");
        // Membership compares array references, so only the exact arrays of the selected piece are
        // removed.
        Set<float[]> originals = Collections.newSetFromMap(new IdentityHashMap<>());
        if (original != null) {
            originals.add(original.opaque());
            for (Ground.Batch batch : original.pictures()) originals.add(batch.vertices());
        }
        Set<float[]> replaced = Collections.newSetFromMap(new IdentityHashMap<>());
        for (FurnitureShapes.Mesh mesh : world.furniture().values()) {
            replaced.add(mesh.opaque());
            for (Ground.Batch batch : mesh.pictures()) replaced.add(batch.vertices());
        }
        ModelAsset.Mesh mesh = placement.asset().place(placement);
        List<float[]> opaque = new ArrayList<>();
        // An opaque array that belongs to any furniture piece follows the furniture layer; all
        // other opaque arrays follow the building layer.
        for (float[] geometry : world.opaque())
            if (!originals.contains(geometry)
                    && (replaced.contains(geometry) ? layers.furniture() : layers.building())) opaque.add(geometry);
        if (mesh.opaque().length > 0) opaque.add(mesh.opaque());
        List<List<float[]>> ground = new ArrayList<>();
        List<Ground.Batch> batches = new ArrayList<>();
        // Example: level 1 with lift 0.3 gives a shelf of 2.74949, so a kind 0 or 1 array whose
        // bounds report z1 ≤ 2.89949 is kept even with the building layer off.
        float selectedShelf = key.level() * 2.44949f + key.lift();
        for (int index = 0; index < world.ground().size(); index++) {
            int kind = scene.ground().get(index).kind();
            // Kinds 5 and 8 follow the furniture layer, kinds 6 and 7 are always kept, and the
            // others fall back to the building layer unless the shelf rule keeps them.
            List<float[]> retained = world.ground().get(index).stream()
                    .filter(candidate -> !originals.contains(candidate)
                            && (replaced.contains(candidate) || kind == 5 || kind == 8 ? layers.furniture()
                            : kind == 6 || kind == 7
                            || (kind < 2 && MeshBounds.of(candidate, 10).z1() <= selectedShelf + .15f)
                            || layers.building()))
                    .toList();
            // Empty groups are skipped so that ground and batches stay aligned index for index.
            if (!retained.isEmpty()) {
                ground.add(retained);
                batches.add(scene.ground().get(index));
            }
        }
        for (Ground.Batch batch : mesh.textured()) {
            ground.add(List.of(batch.vertices()));
            // The batch is copied with an empty vertex array, since its vertices are carried in
            // the ground list.
            batches.add(new Ground.Batch(batch.texture(), new float[0], batch.layer(), batch.kind(), batch.tint()));
        }
        // With the furniture layer off, only the new piece remains in the furniture map.
        Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furniture = layers.furniture() ? new HashMap<>(world.furniture()) : new HashMap<>();
        furniture.put(key, new FurnitureShapes.Mesh(mesh.opaque(), mesh.textured()));
        // Model instances of the replaced key are dropped; unowned instances follow the building
        // layer and owned ones the furniture layer.
        ModelInstances models = world.models().filter(p -> !key.equals(p.author()) && (p.author() == null ? layers.building() : layers.furniture()));
        WorldMirror.Scene replacement = new WorldMirror.Scene(nextId.getAndIncrement(), scene.boxes(), new float[0],
                scene.squares(), scene.ox(), scene.oy(), scene.oz(), List.copyOf(batches),
                scene.targets(), scene.enclosure(), new WorldGeometry(opaque, ground, true, world.trees(),
                furniture, models));
        StreamFade.inherit(scene, replacement);
        // Lamp inputs are captured from the finished replacement, so they see the swapped
        // geometry.
        LampGeometry.prepare(replacement, new LampGeometry.Inputs().capture(replacement));
        return replacement;
    }
}
