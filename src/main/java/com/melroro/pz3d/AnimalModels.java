/*
 * Selects up to 128 animals nearest the offset origin within 64 units horizontally and a bounded
 * vertical band. It records each animal's engine scene-cull flag and forces the animal unculled.
 * Evicted animals, and all animals on release, are culled again when their recorded flag was true.
 * interceptCull lets the engine's cull request for a tracked animal be recorded and reported, and
 * updatingVisibility stops the class's own cull changes from being treated that way.
 * renderedAnimals tracks whether each tracked animal has been drawn.
 */
package com.melroro.pz3d;

import zombie.characters.IsoGameCharacter;
import zombie.characters.animals.IsoAnimal;
import zombie.iso.IsoWorld;

/** Owns the separately bounded set of nearby animals drawn as models, and their engine cull state. */
public final class AnimalModels {
    static final int LIMIT = 128;
    /**
     * The keys define the tracked set; each value is the latest cull flag the engine asked for.
     */
    private static final java.util.IdentityHashMap<IsoAnimal, Boolean> animalCullState = new java.util.IdentityHashMap<>();
    /**
     * Immutable list, replaced as a whole by update and release.
     */
    private static java.util.List<IsoAnimal> visibleAnimals = java.util.List.of();
    /**
     * Entries start false in update and are set true by rendered; only tracked animals have
     * entries.
     */
    private static final java.util.concurrent.ConcurrentHashMap<IsoAnimal, Boolean> renderedAnimals =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean updatingVisibility;

    static void rendered(IsoAnimal animal) {
        // replace does nothing for absent keys, so untracked animals never gain entries.
        renderedAnimals.replace(animal, Boolean.TRUE);
    }

    static boolean wasRendered(IsoAnimal animal) {
        return Boolean.TRUE.equals(renderedAnimals.get(animal));
    }

    /**
     * These counters only grow while Telemetry.enabled is true and are never reset.
     */
    private static long poseSamples;
    private static long poseSkipped;
    private static long isoHiddenSamples;

    /** Reports whether the character is an animal tracked by this set. */
    public static boolean continuousAnimation(zombie.characters.IsoGameCharacter character) {
        return Main.active() && character instanceof IsoAnimal animal
                && animalCullState.containsKey(animal);
    }

    static void sampleAnimation(IsoAnimal animal) {
        if (!Telemetry.enabled) {
            return;
        }
        poseSamples++;
        if (!animal.isAnimationUpdatingThisFrame()) {
            poseSkipped++;
        }
        if (animal.getAlpha(0) < 0.03f) {
            isoHiddenSamples++;
        }
    }


    static String diagnostics() {
        return " animalModels=" + visibleAnimals.size()
                + " animalPoseSamples=" + poseSamples
                + " animalPoseSkipped=" + poseSkipped
                + " animalIsoHiddenSamples=" + isoHiddenSamples;
    }

    static java.util.List<IsoAnimal> visible() {
        return visibleAnimals;
    }

    /** Records the engine's cull flag for a tracked animal and reports whether the call is intercepted. */
    public static boolean interceptCull(IsoGameCharacter character, boolean culled) {
        if (!updatingVisibility && Main.active() && character instanceof IsoAnimal animal
                && animalCullState.containsKey(animal)) {
            animalCullState.put(animal, culled);
            return culled && eligible(animal);
        }
        return false;
    }

    static boolean eligible(IsoAnimal animal) {
        return animal.getCurrentSquare() != null && animal.getHutch() == null
                && animal.getVehicle() == null;
    }

    static float scale(IsoAnimal animal) {
        return animal.getData() == null ? 1f : animal.getAnimalSize();
    }

    static org.joml.Matrix4f transform(IsoAnimal animal, float ox, float oy, float oz, float scale) {
        // Z is scaled by the same 2.44949 factor used in update. The final scale multiplies by the
        // animal size, which is 1 when the animal has no data.
        return ViewMath.model(animal.getX() - ox, animal.getY() - oy,
                animal.getZ() * 2.44949f - oz, scale).scale(scale(animal));
    }


    static void update(float ox, float oy, float oz) {
        java.util.ArrayList<IsoAnimal> candidates = new java.util.ArrayList<>();
        for (IsoAnimal animal : (java.util.List<IsoAnimal>) (java.util.List<?>) IsoWorld.instance.currentCell.getAnimals()) {
            float dx = animal.getX() - ox;
            float dy = animal.getY() - oy;
            // Example: dx=30 and dy=50 give 3400 ≤ 4096, so the animal is kept. 7.34847 is three
            // times the z factor, so the animal must be under three levels from the origin.
            if (eligible(animal) && dx * dx + dy * dy <= 64f * 64f
                    && Math.abs(animal.getZ() * 2.44949f - oz) < 7.34847f) {
                candidates.add(animal);
            }
        }
        // Sorting by squared distance makes the truncation below keep the nearest animals.
        candidates.sort(java.util.Comparator.comparingDouble(animal -> {
            float dx = animal.getX() - ox;
            float dy = animal.getY() - oy;
            return dx * dx + dy * dy;
        }));
        // copyOf is needed because subList is only a view over candidates.
        visibleAnimals = java.util.List.copyOf(candidates.subList(0, Math.min(LIMIT, candidates.size())));
        var kept = new java.util.IdentityHashMap<IsoAnimal, Boolean>();
        for (IsoAnimal animal : visibleAnimals) {
            kept.put(animal, true);
        }
        // While set, interceptCull records nothing, so the cull changes made here do not overwrite
        // the recorded flags.
        updatingVisibility = true;
        try {
            var evicted = animalCullState.entrySet().iterator();
            while (evicted.hasNext()) {
                var entry = evicted.next();
                if (!kept.containsKey(entry.getKey())) {
                    // An evicted animal is culled again only if the engine last asked for it to be
                    // culled; iterator removal avoids a ConcurrentModificationException.
                    if (entry.getValue()) {
                        entry.getKey().setSceneCulled(true);
                    }
                    renderedAnimals.remove(entry.getKey());
                    evicted.remove();
                }
            }
            for (IsoAnimal animal : visibleAnimals) {
                // putIfAbsent keeps the flag recorded on first tracking, and later changes arrive
                // through interceptCull. The animal is unculled when it is culled or has no active
                // model.
                animalCullState.putIfAbsent(animal, animal.isSceneCulled());
                renderedAnimals.putIfAbsent(animal, false);
                if (animal.isSceneCulled() || !animal.hasActiveModel()) {
                    animal.setSceneCulled(false);
                }
                animal.checkUpdateModelTextures();
            }
        } finally {
            updatingVisibility = false;
        }
    }

    static void release() {
        // Uses finally so the maps are cleared and the flag reset even if a setSceneCulled call
        // throws.
        visibleAnimals = java.util.List.of();
        updatingVisibility = true;
        try {
            for (var entry : animalCullState.entrySet()) {
                if (entry.getValue()) {
                    entry.getKey().setSceneCulled(true);
                }
            }
        } finally {
            animalCullState.clear();
            renderedAnimals.clear();
            updatingVisibility = false;
        }
    }

    private AnimalModels() {
    }
}
