/*
 * Lets the game drop its isometric world rendering, and the preparation for it, while another
 * renderer is presenting, and measures the time the world pass takes. Each hook (skip,
 * skipWeatherParticles, skipPreparation, skipFbo) returns true when the caller should drop its
 * isometric work. When preparation stops being skipped, preparationFrame and restoreCutaways force
 * one full rebuild of cutaways and chunk render levels. While preparation is skipped, lightInfo
 * and prepareCharacterLighting take colours from each square's lighting record, cached per player.
 * begin and end bracket the world pass with CPU timing, and every eighth frame they queue Probe
 * draws that take GPU timestamps through a ring of four query pairs.
 */
package com.melroro.pz3d;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.IdentityHashMap;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

import zombie.characters.IsoPlayer;
import zombie.core.SpriteRenderer;
import zombie.core.textures.ColorInfo;
import zombie.core.textures.TextureDraw;
import zombie.iso.IsoCamera;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.LightingJNI;
import zombie.iso.fboRenderChunk.FBORenderChunkManager;
import zombie.iso.fboRenderChunk.FBORenderCorpses;
import zombie.iso.fboRenderChunk.FBORenderCutaways;
import zombie.iso.fboRenderChunk.FBORenderItems;
import zombie.iso.fboRenderChunk.FBORenderShadows;

public final class NativeWorldRender {
    /**
     * Package-visible switch that isActive reads on every hook call; volatile so that a write from
     * another thread is seen here.
     */
    static volatile boolean enabled;
    /**
     * Set by skipPreparation and consumed by preparationFrame, so the rebuild runs only after at
     * least one frame was skipped.
     */
    private static boolean preparationPending;
    /**
     * Set by preparationFrame and consumed by the next restoreCutaways call.
     */
    private static boolean cutawaysPending;
    private static long preparationSkips;
    private static long preparationResumes;
    /**
     * Zero means telemetry was off when begin ran, and end then does nothing.
     */
    private static long start;
    /**
     * Start time of the previous frame in which the host was not active; zero means there is no
     * earlier such frame to measure from.
     */
    private static long isoIntervalStart;
    private static boolean hostActive;
    private static int frames;
    private static boolean sampleThisFrame;
    /**
     * Four GPU timestamp query pairs: index 0 holds the begin counter and index 1 the end counter.
     */
    private static final int[][] gpuQueryIds = new int[4][2];
    /**
     * True once a slot's end counter has been issued and its result has not yet been collected.
     */
    private static final boolean[] gpuQueryPending = new boolean[4];
    private static final Telemetry.Stage[] gpuStages = new Telemetry.Stage[4];
    /**
     * Slot opened by the last begin probe, or -1 when no slot is open.
     */
    private static int active = -1;
    private static long skipCount;
    private static long weatherSkipCount;
    private static final VarHandle lightInfoHandle = createLightInfoHandle();
    /**
     * One cache per player index; prepareCharacterLighting ignores player indexes of four or more.
     */
    private static final CharacterLighting[] characterLightings = new CharacterLighting[] {
        new CharacterLighting(),
        new CharacterLighting(),
        new CharacterLighting(),
        new CharacterLighting()
    };

    private NativeWorldRender() {
    }

    /**
     * If the field lookup fails, class initialization fails with ExceptionInInitializerError, so
     * no hook can run without the handle.
     */
    private static VarHandle createLightInfoHandle() {
        try {
            return MethodHandles.privateLookupIn(IsoGridSquare.class, MethodHandles.lookup()).findVarHandle(
                IsoGridSquare.class,
                "lightInfo",
                ColorInfo[].class);
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Records, for one player, the ColorInfo each square cached and the lighting record it came
     * from; the entry is tied to one lighting update counter, frame and cell.
     */
    private static final class CharacterLighting {
        final IdentityHashMap<IsoGridSquare, ColorInfo> colors = new IdentityHashMap<>();
        final IdentityHashMap<IsoGridSquare, IsoGridSquare.ILighting> sources = new IdentityHashMap<>();
        int frame;
        int counter;
        IsoCell cell;
        boolean valid;

        /**
         * Returns early when already invalid, so the frequent calls cost nothing after the first
         * clear.
         */
        void clear() {
            if (!this.valid) {
                return;
            }
            this.colors.clear();
            this.sources.clear();
            this.cell = null;
            this.valid = false;
        }
    }

    private static void clearCharacterLighting() {
        for (CharacterLighting lighting : characterLightings) {
            lighting.clear();
        }
    }

    /**
     * Drops caches stamped with another frame or cell; for example, an entry from frame 100 is
     * cleared once frameCount reaches 101.
     */
    private static void clearStaleCharacterLighting() {
        int frame = IsoCamera.frameState.frameCount;
        IsoCell cell = IsoWorld.instance.currentCell;
        for (CharacterLighting lighting : characterLightings) {
            if (lighting.valid && (lighting.frame != frame || lighting.cell != cell)) {
                lighting.clear();
            }
        }
    }

    private static boolean isActive() {
        // The hooks apply only with a single local player and while the renderer is presenting.
        return enabled && Main.active() && !Main.failed() && Renderer.presented && IsoPlayer.numPlayers == 1;
    }

    // Counts the frames whose isometric world draw is suppressed.
    public static boolean skip() {
        boolean active = isActive();
        if (active) {
            skipCount++;
        }
        return active;
    }

    public static boolean skipWeatherParticles() {
        // Under legacy weather particles the game still draws the particles itself.
        if (!isActive() || ScenarioRendering.legacyWeatherParticles()) return false;
        weatherSkipCount++;
        return true;
    }

    public static boolean skipPreparation() {
        if (TopDown.active() || !ClientSettings.skipIsoPreparation() || !isActive()) {
            return false;
        }
        // Remembers the skip so that preparationFrame rebuilds once skipping stops.
        preparationPending = true;
        preparationSkips++;
        return true;
    }

    public static void preparationFrame() {
        // Reads as (still skipping) or (nothing was skipped), so the body runs once, on the first
        // frame after skipping ends.
        if (!TopDown.active() && ClientSettings.skipIsoPreparation() && isActive() || !preparationPending) {
            return;
        }
        preparationPending = false;
        cutawaysPending = true;
        preparationResumes++;
        // The first real-preparation frame starts with complete caches and metadata.
        FBORenderCutaways.getInstance().squareChanged(null);
        int playerIndex = IsoCamera.frameState.playerIndex;
        IsoPlayer player = IsoPlayer.players[playerIndex];
        if (player != null) {
            // Makes the player's grid stack be recalculated on the next update.
            player.dirtyRecalcGridStack = true;
        }
        IsoCell cell = IsoWorld.instance.currentCell;
        if (cell == null) {
            return;
        }
        // The chunks went stale while isometric preparation was skipped.
        IsoChunkMap map = cell.getChunkMap(playerIndex);
        if (map == null) {
            return;
        }
        // Invalidates the render levels of every loaded chunk in this player's chunk grid.
        for (int y = 0; y < IsoChunkMap.chunkGridWidth; ++y) {
            for (int x = 0; x < IsoChunkMap.chunkGridWidth; ++x) {
                IsoChunk chunk = map.getChunk(x, y);
                if (chunk != null) {
                    chunk.getRenderLevels(playerIndex).invalidateAll(2048L);
                }
            }
        }
    }

    /**
     * Returns true once after a resume, whatever the caller passed, and afterwards passes needed
     * through unchanged.
     */
    public static boolean restoreCutaways(boolean needed) {
        if (!cutawaysPending) {
            return needed;
        }
        cutawaysPending = false;
        return true;
    }

    // While preparation is skipped, the square's lighting record supplies the colour instead of the cached one.
    public static ColorInfo lightInfo(IsoGridSquare square, int playerIndex, ColorInfo cached) {
        if (!ClientSettings.skipIsoPreparation() || !isActive() || square.lighting == null
            || playerIndex < 0 || playerIndex >= square.lighting.length || square.lighting[playerIndex] == null) {
            return cached;
        }
        return square.lighting[playerIndex].lightInfo();
    }

    public static void prepareCharacterLighting(IsoGridSquare square) {
        if (TopDown.active() || !ClientSettings.skipIsoPreparation() || !isActive()) {
            clearCharacterLighting();
            return;
        }
        clearStaleCharacterLighting();
        // Only squares that hold moving or static moving objects need character colours.
        if (square.getMovingObjects().isEmpty() && square.getStaticMovingObjects().isEmpty()) {
            return;
        }
        int playerIndex = IsoCamera.frameState.playerIndex;
        if (square.lighting == null || playerIndex < 0 || playerIndex >= square.lighting.length
            || playerIndex >= characterLightings.length || square.lighting[playerIndex] == null) {
            return;
        }
        IsoGridSquare.ILighting lighting = square.lighting[playerIndex];
        CharacterLighting character = characterLightings[playerIndex];
        int lightingCounter = LightingJNI.getUpdateCounter(playerIndex);
        // A new lighting update restarts the cache; for example, a counter change from 7 to 8
        // clears the maps and stamps the new counter, frame and cell.
        if (!character.valid || character.counter != lightingCounter) {
            character.clear();
            character.valid = true;
            character.frame = IsoCamera.frameState.frameCount;
            character.counter = lightingCounter;
            character.cell = IsoWorld.instance.currentCell;
        }
        // The square's private per-player array that cacheLightInfo fills.
        ColorInfo[] infos = (ColorInfo[])lightInfoHandle.get(square);
        // Already cached for the same lighting record.
        if (infos[playerIndex] != null && character.colors.get(square) == infos[playerIndex]
            && character.sources.get(square) == lighting) {
            return;
        }
        // Let the square cache its light info and remember what it produced.
        square.cacheLightInfo();
        // If caching left no entry, nothing is recorded, so the next call tries again.
        if (infos[playerIndex] != null) {
            character.colors.put(square, infos[playerIndex]);
            character.sources.put(square, lighting);
        }
    }

    public static void begin() {
        clearStaleCharacterLighting();
        if (TopDown.active() || !ClientSettings.skipIsoPreparation() || !isActive()) {
            clearCharacterLighting();
        }
        NativeOutline.begin();
        if (!Telemetry.enabled) {
            start = 0L;
            sampleThisFrame = false;
            isoIntervalStart = 0L;
            return;
        }
        start = System.nanoTime();
        hostActive = Main.active();
        // Samples on frames 8, 16, 24 and so on.
        sampleThisFrame = ++frames % 8 == 0;
        if (hostActive) {
            isoIntervalStart = 0L;
        } else {
            // Records the gap between two consecutive non-host frames only when it is under two
            // seconds; a longer gap is dropped but still restarts the interval.
            if (isoIntervalStart != 0L && start - isoIntervalStart < 2_000_000_000L) {
                Telemetry.sample(Telemetry.Stage.ISO_INTERVAL, start - isoIntervalStart);
            }
            isoIntervalStart = start;
        }
        // Queued as a generic draw, so the probe runs in draw order when the sprite renderer
        // processes the frame.
        if (sampleThisFrame) {
            SpriteRenderer.instance.drawGeneric(new Probe(
                true,
                hostActive ? Telemetry.Stage.HOST_WORLD : Telemetry.Stage.ISO_WORLD));
        }
    }

    public static void end() {
        if (start == 0L) {
            return;
        }
        Telemetry.time(hostActive ? Telemetry.Stage.HOST_WORLD : Telemetry.Stage.ISO_WORLD, start);
        if (sampleThisFrame) {
            SpriteRenderer.instance.drawGeneric(new Probe(
                false,
                hostActive ? Telemetry.Stage.HOST_WORLD : Telemetry.Stage.ISO_WORLD));
        }
    }

    /**
     * Runs the cache-driven FBO work while the world draw itself is skipped.
     */
    public static boolean skipFbo() {
        if (!skip()) {
            return false;
        }
        // The finally block releases SpriteRenderer's FBO render chunk lock even when an update or
        // the submit throws.
        FBORenderChunkManager manager = FBORenderChunkManager.instance;
        manager.startFrame();
        try {
            FBORenderCorpses.getInstance().update();
            FBORenderItems.getInstance().update();
            manager.submitCachesForFrame();
        } finally {
            SpriteRenderer.instance.releaseFBORenderChunkLock();
        }
        FBORenderShadows.getInstance().clear();
        return true;
    }

    static String diagnostics() {
        // Counters accumulate from class load and are never reset here.
        return "isoDrawSuppressed=" + enabled
            + " isoSkipped=" + skipCount
            + " isoWeatherSkipped=" + weatherSkipCount
            + " isoPrepSuppressed=" + ClientSettings.skipIsoPreparation()
            + " isoPrepSkipped=" + preparationSkips
            + " isoPrepResumed=" + preparationResumes
            + RenderAdmission.diagnostics()
            + NativeAnimation.diagnostics();
    }

    /**
     * A begin probe collects finished queries and opens a free slot with a start timestamp, and an
     * end probe writes the end timestamp and marks the slot pending.
     */
    private static final class Probe extends TextureDraw.GenericDrawer {
        private static long epoch = -1L;
        final boolean begin;
        final Telemetry.Stage stage;

        Probe(boolean begin, Telemetry.Stage stage) {
            this.begin = begin;
            this.stage = stage;
        }

        @Override
        public void render() {
            // A new diagnostics epoch forgets open and pending slots; their query names are
            // reused.
            if (epoch != Diagnostics.epoch) {
                epoch = Diagnostics.epoch;
                active = -1;
                Arrays.fill(gpuQueryPending, false);
            }
            if (!Telemetry.enabled) {
                active = -1;
                return;
            }
            if (this.begin) {
                active = -1;
                // Collect only completed queries; stalling here would serialize the pipeline.
                for (int i = 0; i < gpuQueryIds.length; i++) {
                    int[] ids = gpuQueryIds[i];
                    if (gpuQueryPending[i] && GL15.glGetQueryObjecti(ids[1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                        Telemetry.gpuSample(gpuStages[i], GL33.glGetQueryObjectui64(ids[1], GL15.GL_QUERY_RESULT) - GL33.glGetQueryObjectui64(ids[0], GL15.GL_QUERY_RESULT));
                        gpuQueryPending[i] = false;
                    }
                    // Picks the lowest free slot after collection; for example, with slots 0 and 1
                    // still pending and slot 2 just collected, active becomes 2.
                    if (active < 0 && !gpuQueryPending[i]) {
                        active = i;
                    }
                }
                // With all four slots pending, this frame goes unmeasured rather than waiting.
                if (active < 0) {
                    return;
                }
                gpuStages[active] = this.stage;
                int[] ids = gpuQueryIds[active];
                // Query names are generated the first time a slot is used and reused afterwards.
                if (ids[0] == 0) {
                    ids[0] = GL15.glGenQueries();
                    ids[1] = GL15.glGenQueries();
                }
                GL33.glQueryCounter(ids[0], GL33.GL_TIMESTAMP);
                return;
            }
            if (active < 0) {
                return;
            }
            GL33.glQueryCounter(gpuQueryIds[active][1], GL33.GL_TIMESTAMP);
            // The result is read by a later begin probe as end minus start, in GL timestamp
            // nanoseconds.
            gpuQueryPending[active] = true;
            active = -1;
        }

        @Override
        public void postRender() {
        }
    }
}
