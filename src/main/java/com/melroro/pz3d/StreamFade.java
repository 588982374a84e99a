/*
 * Tracks when streamed 8-unit world cells first appear so shaders can fade them in over 0.28
 * seconds. Weak, synchronized maps keyed by a scene's vertex array hold the cells it covers,
 * whether it is complete and an optional start time. update(scene) advances a shared clock and,
 * only when the scene version changes, refreshes one shared Ages table and re-uploads the birth
 * times as a 32x32 R32F texture on unit 7. upload/bind then point a program at that texture, and
 * the readiness queries compare cell ages against the same clock.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/// Fades in newly streamed chunk cells by recording when each cell first appeared
/// and uploading those times as a 32x32 texture.
final class StreamFade {
    /**
     * Float arrays hash by identity, so entries follow one specific vertex array and disappear
     * once that array is no longer referenced elsewhere.
     */
    private static final Map<float[], Set<WorldStream.Key>> coveredKeys =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<float[], Float> startTimes =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<float[], Boolean> completedFlags =
            Collections.synchronizedMap(new WeakHashMap<>());

    /// Dates the scene's first appearance one fade duration in the past, so it
    /// shows at full opacity.
    static void prewarmed(WorldMirror.Scene scene) {
        // Example: at time 5.0 the stored start is 4.72, so cells born then have alpha (5.0 -
        // 4.72) / 0.28 = 1 immediately. putIfAbsent keeps any earlier start.
        startTimes.putIfAbsent(scene.vertices(), time() - 0.28f);
    }

    /// Records the cells a scene covers and marks it complete.
    static void prepare(WorldMirror.Scene scene, Set<WorldStream.Key> keys) {
        prepare(scene, keys, true);
    }

    /// Records the cells a scene covers and whether it is complete.
    static void prepare(WorldMirror.Scene scene, Set<WorldStream.Key> keys,
            boolean complete) {
        // Stores an immutable copy, so later changes to the caller's set are not seen.
        coveredKeys.put(scene.vertices(), Set.copyOf(keys));
        completedFlags.put(scene.vertices(), complete);
    }

    static void complete(WorldMirror.Scene scene) {
        // Marks the scene complete without changing its recorded cells.
        completedFlags.put(scene.vertices(), true);
    }

    /// Copies coverage, completion and start time from one scene's vertices to
    /// another's.
    static void inherit(WorldMirror.Scene source, WorldMirror.Scene target) {
        // The target shares the source's immutable key set; each value is copied only if the
        // source has one.
        var coverage = coveredKeys.get(source.vertices());
        if (coverage != null) coveredKeys.put(target.vertices(), coverage);
        var complete = completedFlags.get(source.vertices());
        if (complete != null) completedFlags.put(target.vertices(), complete);
        var start = startTimes.get(source.vertices());
        if (start != null) startTimes.put(target.vertices(), start);
    }

    static int coverageCount(WorldMirror.Scene scene) {
        var keys = coveredKeys.get(scene.vertices());
        return keys == null ? 0 : keys.size();
    }

    static Set<WorldStream.Key> covered(WorldMirror.Scene scene) {
        var keys = coveredKeys.get(scene.vertices());
        return keys == null ? Set.of() : keys;
    }

    static boolean fullyVisible(WorldMirror.Scene scene, Set<WorldStream.Key> wanted) {
        // Requires that the shared ages were last built from this scene's version, that the scene
        // is complete and that it covers every wanted cell; an empty wanted set then passes the
        // loop trivially.
        if (version != scene.version()
                || !Boolean.TRUE.equals(completedFlags.get(scene.vertices()))
                || !covered(scene).containsAll(wanted)) return false;
        for (var key : wanted) {
            // Each wanted cell must have a birth time and have finished its 0.28-second fade.
            if (!ages.born.containsKey(key) || ages.alpha(key, now) < 1f)
                return false;
        }
        return true;
    }

    static boolean nearReady(WorldMirror.Scene scene, float x, float y) {
        if (!Boolean.TRUE.equals(completedFlags.get(scene.vertices()))) return false;
        var keys = coveredKeys.get(scene.vertices());
        if (keys == null) return false;
        // Converts a position to cell coordinates: x = -0.5 floors to -1, and floorDiv(-1, 8)
        // gives cell -1, not 0.
        var cx = Math.floorDiv((int) Math.floor(x), 8);
        var cy = Math.floorDiv((int) Math.floor(y), 8);
        // The 3x3 block of cells around the position must all be covered.
        for (var dy = -1; dy <= 1; ++dy) {
            for (var dx = -1; dx <= 1; ++dx) {
                if (!keys.contains(new WorldStream.Key(cx + dx, cy + dy))) return false;
            }
        }
        return true;
    }

    /// Birth times per cell, mirrored in a 32x32 ring of slots laid out like the
    /// age texture.  Each slot keeps its cell coordinates so aliased cells are
    /// rejected.
    static final class Ages {
        /**
         * Birth time in seconds per covered cell, shared through the single ages instance.
         */
        final Map<WorldStream.Key, Float> born = new HashMap<>();
        private final int[] slotX = new int[32 * 32];
        private final int[] slotY = new int[32 * 32];
        private final float[] slotBirth = new float[32 * 32];
        private final boolean[] slotUsed = new boolean[32 * 32];

        void update(Set<WorldStream.Key> covered, float now) {
            // Drops cells no longer covered, then gives new cells the supplied birth time while
            // existing cells keep theirs.
            born.keySet().retainAll(covered);
            for (var key : covered) born.putIfAbsent(key, now);
            // Slots are rebuilt from scratch on each call; when two cells map to the same slot,
            // the one iterated last wins.
            Arrays.fill(slotUsed, false);
            for (var entry : born.entrySet()) {
                var key = entry.getKey();
                var slot = slotIndex(key.x(), key.y());
                slotX[slot] = key.x();
                slotY[slot] = key.y();
                slotBirth[slot] = entry.getValue();
                slotUsed[slot] = true;
            }
        }

        private static int slotIndex(int x, int y) {
            // Wraps both coordinates into 0..31: cell (-1, 33) maps to row 1, column 31, slot 63,
            // and cell (31, 1) shares that slot.
            return Math.floorMod(y, 32) * 32 + Math.floorMod(x, 32);
        }

        /**
         * True when all nine cells around the position are present in their slots and at least
         * 0.28 seconds old; a NaN or infinite coordinate returns false.
         */
        boolean actorReady(float localX, float localY, float now) {
            if (!Float.isFinite(localX) || !Float.isFinite(localY)) return false;
            var cx = (int) Math.floor(localX / 8.0f);
            var cy = (int) Math.floor(localY / 8.0f);
            for (var dy = -1; dy <= 1; ++dy) {
                for (var dx = -1; dx <= 1; ++dx) {
                    var x = cx + dx; var y = cy + dy;
                    var slot = slotIndex(x, y);
                    // The coordinate check rejects a slot that currently holds a different cell
                    // with the same wrapped index.
                    if (!slotUsed[slot] || slotX[slot] != x || slotY[slot] != y
                            || now - slotBirth[slot] < 0.28f) return false;
                }
            }
            return true;
        }

        float alpha(WorldStream.Key key, float now) {
            // Example: born at 1.00, now 1.14 gives 0.5. An unknown key defaults to one second old
            // and therefore to 1.
            return Math.max(0f, Math.min(1f,
                    (now - born.getOrDefault(key, now - 1f)) / 0.28f));
        }
    }

    private static final Ages ages = new Ages();

    /// Records the current time as the birth time of cells not yet seen.
    static void preview(Set<WorldStream.Key> keys) {
        // Seeds birth times ahead of update; the next version change drops any of these cells the
        // scene does not cover and fills their slots.
        var now = time();
        for (var key : keys) ages.born.putIfAbsent(key, now);
    }

    /**
     * Time zero for time(), taken when the class is initialised.
     */
    private static final long epochNanos = System.nanoTime();
    /**
     * Starts at Long.MIN_VALUE so the first update with any other scene version rebuilds the ages
     * and the texture.
     */
    private static long version = Long.MIN_VALUE;
    /**
     * The fade clock in seconds, written by update and read by upload and actorReady.
     */
    private static float now;
    /**
     * Zero until the first rebuild creates the texture.
     */
    private static int texture;

    static void update(WorldMirror.Scene scene) {
        update(scene, time());
    }

    /// Advances the fade clock to the given time in seconds and re-uploads the age
    /// texture when the scene version changes.
    static void update(WorldMirror.Scene scene, float time) {
        // The clock advances on every call, even when the version is unchanged and nothing is
        // uploaded.
        now = time;
        if (version == scene.version()) return;
        version = scene.version();
        var covered = coveredKeys.get(scene.vertices());
        if (covered == null) covered = Set.of();
        // The scene's start time, if recorded, becomes the birth time of its new cells; otherwise
        // the current time is used.
        ages.update(covered, startTimes.getOrDefault(scene.vertices(), now));
        var data = new float[32 * 32];
        // Slots without a cell keep -10.
        Arrays.fill(data, -10f);
        for (var entry : ages.born.entrySet()) {
            var key = entry.getKey();
            // Uses the same wrapped row-major index as Ages.slotIndex, so texel layout and slot
            // layout agree.
            data[Math.floorMod(key.y(), 32) * 32 + Math.floorMod(key.x(), 32)] = entry.getValue();
        }
        if (texture == 0) texture = GL11.glGenTextures();
        // Texture unit 7 is used only for the ages; the active unit is switched back to 0
        // afterwards.
        GL13.glActiveTexture(GL13.GL_TEXTURE7);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Nearest filtering keeps each texel an exact birth time instead of a blend of
        // neighbouring cells.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, 32, 32, 0,
                GL11.GL_RED, GL11.GL_FLOAT, data);
        // Keeps the macOS shader path's copy of the ages in step.
        MacStreamAges.update(data);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    private static float time() {
        // Seconds since epochNanos, in single precision.
        return (System.nanoTime() - epochNanos) * 1.0e-9f;
    }

    static boolean actorReady(WorldMirror.Scene scene,
            float actorX, float actorY) {
        // Adds the scene origin so the actor position is in the same cell coordinates as the
        // stored keys.
        return ages.actorReady(actorX + scene.ox(), actorY + scene.oy(), now);
    }

    static void upload(int program, WorldMirror.Scene scene, boolean enabled) {
        var slots = DrawUniforms.shared(program);
        // The program is made current first, because glUniform calls apply to the current program.
        GL20.glUseProgram(program);
        GL20.glUniform1i(slots.at(
                DrawUniforms.Slot.STREAM_FADE), enabled ? 1 : 0);
        // The age texture lives on texture unit 7.
        GL20.glUniform1i(slots.at(
                DrawUniforms.Slot.STREAM_AGES), 7);
        if (ShaderVariants.mac410()) MacStreamAges.bind(program);
        GL20.glUniform1f(slots.at(DrawUniforms.Slot.STREAM_TIME), now);
        GL20.glUniform2f(slots.at(DrawUniforms.Slot.STREAM_ORIGIN), scene.ox(), scene.oy());
        // The ages texture must be bound on unit 7 to match the sampler value set above.
        GL13.glActiveTexture(GL13.GL_TEXTURE7);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /// Rebinds the age texture on texture unit 7.
    static void bindTexture() {
        GL13.glActiveTexture(GL13.GL_TEXTURE7);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    static void bind(int program) {
        // Binds the macOS copy only on that shader variant, then the shared texture on unit 7.
        if (ShaderVariants.mac410()) MacStreamAges.bind(program);
        bindTexture();
    }
}
