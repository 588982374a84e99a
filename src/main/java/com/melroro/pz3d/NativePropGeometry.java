package com.melroro.pz3d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Floor-layer props (rugs and other overlays) that have a prepared native surface are placed as
 * that surface instead of a sprite quad. The lookups made for a session are kept until close.
 */
final class NativePropGeometry {
    /** Prepared floor per sprite name; names without one are looked up again. */
    private final Map<String, ModelAsset> floors = new HashMap<>();

    boolean capture(WorldObjectCapture values) {
        String name = values.name();
        if (name == null) return false;
        ModelAsset floor = floors.computeIfAbsent(name, key -> {
            var models = values.session.preparedComponents.get(key);
            return models == null ? null : models.floor();
        });
        if (floor == null) return false;
        int first = values.assets.size();
        values.assets.add(new ModelAsset.Placement(floor, values.x, values.y, values.z, 0f, 1f));
        // A thin box over the square backs the hit target.
        Geometry.Box box = new Geometry.Box(values.x, values.y, values.z, values.x + 1, values.y + 1,
                values.z + 0.02F, 0.5F, 0.5F, 0.5F, false);
        values.invisible.add(box);
        values.targets.add(new WorldHit(box, values.object, null, true, values.x, values.y, values.z, false, null)
                .model(values.assets.get(first))
                .highlight(new ObjectHighlight.Visual(List.of(), List.of(), List.of(),
                        values.assets.subList(first, values.assets.size()), List.of(), List.of(), List.of())));
        return true;
    }

    void clear() {
        floors.clear();
    }
}
