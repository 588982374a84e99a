/*
 * Tracks which scenes are in use through reference-counted leases in a static identity map, so a
 * scene stays retained until every lease on it closes.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Objects;

/** Reference counts scenes held by leases. */
final class SceneResources {
    private static final IdentityHashMap<WorldMirror.Scene, Integer> retainCounts = new IdentityHashMap<>();
    private static long acquisitionTotal;

    private SceneResources() {
    }

    static long acquisitions() {
        return acquisitionTotal;
    }

    static final class Lease implements AutoCloseable {
        private WorldMirror.Scene scene;

        private Lease(WorldMirror.Scene scene) {
            this.scene = scene;
            // Counts only transitions from unretained to retained, so a second lease on a held
            // scene adds nothing.
            if (!retainCounts.containsKey(scene)) acquisitionTotal++;
            retainCounts.merge(scene, 1, Integer::sum);
        }

        @Override
        public void close() {
            // A closed lease forgets its scene, making repeated close calls do nothing.
            if (scene == null) return;
            int count = retainCounts.get(scene);
            if (count == 1) retainCounts.remove(scene);
            else retainCounts.put(scene, count - 1);
            scene = null;
        }
    }

    static Lease retain(WorldMirror.Scene scene) {
        return new Lease(Objects.requireNonNull(scene));
    }

    static boolean retained(WorldMirror.Scene candidate) {
        return retainCounts.containsKey(candidate);
    }

    /** Returns both given scenes followed by every retained scene. */
    static WorldMirror.Scene[] snapshot(WorldMirror.Scene current, WorldMirror.Scene prepared) {
        // current and prepared come first, and a retained one may appear again among the keys.
        var scenes = new ArrayList<WorldMirror.Scene>(retainCounts.size() + 2);
        scenes.add(current);
        scenes.add(prepared);
        scenes.addAll(retainCounts.keySet());
        return scenes.toArray(WorldMirror.Scene[]::new);
    }
}
