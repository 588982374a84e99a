/*
 * Builds a 3D view of the host game's world in an off-screen image and copies it onto the host's
 * framebuffer. All GL program ids, vertex arrays, the image size and frame statistics live in
 * static fields that every frame shares. A Frame is built first and snapshots the camera, the
 * characters (as CharacterDraw objects holding one Part per model instance), vehicles, props,
 * lights and weather. Its draw method later replays that snapshot against the newest uploaded
 * scene. draw saves the host's GL state, prepares textures, renders shadows, an optional depth
 * prepass, the opaque world, surfaces, trees, props, vehicles, actors, effects and outlines, then
 * blits and restores the saved state. Model and texture references taken during capture are
 * counted, and they are given back through the frame's lease and the release methods.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjglx.opengl.Display;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.animals.IsoAnimal;
import zombie.core.Core;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelInstanceTextureCreator;
import zombie.core.skinnedmodel.model.ModelInstanceTextureInitializer;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.textures.SmartTexture;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDeadBody;
import zombie.scripting.objects.VehicleScript;
import zombie.ui.UIManager;
import zombie.vehicles.BaseVehicle;

/**
 * Has only static members and nested types. Every Frame uses the same programs, vertex arrays,
 * output framebuffer and scratch buffers, which initialize and resize create during the first
 * draw.
 */
public final class Renderer {
    /**
     * Number of characters whose parts were submitted in the most recent draw. It is volatile so
     * that a reader on another thread sees the latest write.
     */
    public static volatile int modelCount;
    /**
     * Wall-clock milliseconds spent in the last draw, measured from its start time to just after
     * the blit.
     */
    public static volatile int frameMs;
    /**
     * Frames per second, recomputed in draw from a counting window that spans at least half a
     * second.
     */
    public static volatile int fps;
    /**
     * Depth-only variants of the scene and ground programs. initialize builds them with the
     * depth-only flag, and each draw gives them warp, fade, author and top-down uniforms.
     */
    private static int sceneDepthProgram;
    private static int groundDepthProgram;
    /**
     * Ground program compiled with the PZ3D_PREPASSED_COLOR define. draw or prepareCommon builds
     * it on first need, and only when image support is reported, so zero means it is not
     * available.
     */
    private static int prepassedGroundProgram;

    /**
     * Records what Part.prepare saw for a model instance: the source texture, what it resolved to,
     * and the GL id taken from it. Part.reuse compares these with the instance's current texture
     * before borrowing the id.
     */
    private record PreparedTexture(Texture source, Texture resolved, int id) {
    }

    private static final LightView lightView = new LightView();
    /**
     * Zero means the shader programs and vertex arrays do not exist yet, and initialize tests only
     * this field before creating all of them. draw may swap this program and the three below it
     * through LightingExperiment.material on each frame.
     */
    private static int sceneProgram;
    private static int skinProgram;
    private static int staticProgram;
    private static int groundProgram;
    private static int nativeSurfaceProgram;
    /**
     * Vertex array objects made once in initialize. vao and auxVertexArray go to the surface
     * renderer; propVertexArray is bound for props, actors and masks; worldVertexArray is bound
     * while actors are prepared.
     */
    private static int vao;
    private static int propVertexArray;
    private static int worldVertexArray;
    private static int auxVertexArray;
    /**
     * Programs for shot traces, the reticle and hint lines. wideEffectsProgram is built only when
     * ShaderVariants.mac410() holds, and it expands wide lines into triangles.
     */
    private static int effectsProgram;
    private static int wideEffectsProgram;
    private static int lineVertexArray;
    private static int lineBuffer;
    /**
     * Uniform location caches for the skin and static programs. DrawUniforms.prepare refreshes
     * them before each part or prop draw.
     */
    private static DrawUniforms skinUniforms;
    private static DrawUniforms staticUniforms;
    /**
     * Created on the first drawItemIcons call that has icons. The buffer is refilled only when the
     * icon list differs from iconList.
     */
    private static int iconVertexArray;
    private static int iconBuffer;
    /**
     * Last icon list uploaded to iconBuffer. It starts empty, so the first non-empty list is
     * always uploaded.
     */
    private static List<WorldItems.Icon> iconList = List.of();
    /**
     * fpsWindowStart and fpsFrameCount form the FPS counting window. lastRenderAt is the start
     * time of the previous draw and is used to sample the render interval.
     */
    private static long fpsWindowStart;
    private static long lastRenderAt;
    /**
     * Bumped by resetTiming. draw compares it with seenTimingGeneration and, when they differ,
     * forgets lastRenderAt so that no interval is sampled across the reset.
     */
    private static volatile int timingGeneration;
    private static int seenTimingGeneration;
    private static int fpsFrameCount;

    /**
     * draw reacts to any change in this value; the size of the change does not matter.
     */
    static void resetTiming() { timingGeneration++; }

    /**
     * The surface renderer is built around the shared world buffers, so the geometry synced
     * through worldBuffers is what it draws.
     */
    private static final WorldBuffers worldBuffers = WorldBuffers.shared;
    private static final SurfaceRenderer surfaceRenderer = new SurfaceRenderer(worldBuffers);
    private static final FurnitureCameraProbe furnitureCameraProbe = new FurnitureCameraProbe();
    private static final CameraVisibility cameraVisibility = new CameraVisibility();
    private static final PropVisibility propVisibility = new PropVisibility();
    private static final OpaqueFog opaqueFog = new OpaqueFog();
    /**
     * Two separate binding sets, so ground batches and region-preview batches each keep their own
     * texture bindings between frames.
     */
    private static final NativeSurfaceBindings groundBindings = new NativeSurfaceBindings();
    private static final NativeSurfaceBindings regionBindings = new NativeSurfaceBindings();
    /**
     * Set to true once a non-loading frame has reached the blit stage. Nothing here clears it.
     */
    static volatile boolean presented;
    /**
     * Count of non-body characters whose surroundings StreamFade has not yet reported ready. It is
     * refreshed on each draw and shown in worldDiagnostics.
     */
    private static int actorsWaitingWorld;
    /**
     * Telemetry ages in milliseconds, written only when Telemetry.enabled holds. A value of -1
     * means no sample, and worldDiagnostics prints it as N/A.
     */
    private static volatile long poseAgeMs;
    private static volatile long driverStateAt = -1L;
    private static volatile long driverSourceAt = -1L;
    private static volatile long characterStateAt = -1L;
    private static volatile long characterSourceAt = -1L;
    private static volatile long vehicleStateAt = -1L;
    private static volatile long vehicleSourceAt = -1L;
    /**
     * Characters and vehicles in the last draw whose source timestamp was zero or less.
     */
    private static volatile int characterSourceUnknown;
    private static volatile int vehicleSourceUnknown;
    /**
     * Read once when the class loads. Running with -Dpz3d.noDepthPrepass=true turns the depth
     * prepass off for the whole session.
     */
    private static final boolean depthPrepassEnabled = !Boolean.getBoolean("pz3d.noDepthPrepass");
    private static final TextureWork textureWork = new TextureWork();
    /**
     * Latches to true the first time the scene's list of tree species is non-empty. Until then,
     * diagnostics leave out the tree details.
     */
    private static boolean treesReady;
    /**
     * Size and framebuffer of the world image. resize sets them from the quality-scaled window
     * size and releaseOutput zeroes them. They may differ from the window size; the final blit
     * scales to the window.
     */
    private static int outputFramebuffer;
    private static int width;
    private static int height;

    /**
     * Concatenates the status text of every subsystem into one line. Ages of -1 print as N/A.
     * worldImageBytes adds the frame output, opaque fog and far-visibility memory, so
     * far-visibility bytes appear both on their own and inside that sum.
     */
    static String worldDiagnostics() {
        return lightView.diagnostics()
                + RoadSurface.diagnostics()
                + VehicleClipping.diagnostics()
                + surfaceRenderer.diagnostics() + " " + worldBuffers.diagnostics()
                + " worldVisibleTriangles=" + surfaceRenderer.visibleTriangles
                + " foliageVisibleTriangles=" + surfaceRenderer.foliageVisible
                + " actorsWaitingWorld=" + actorsWaitingWorld
                + " characterStateAgeMs=" + (characterStateAt < 0 ? "N/A" : characterStateAt)
                + " characterSourceAgeMs=" + (characterSourceAt < 0 ? "N/A" : characterSourceAt)
                + " characterSourceUnknown=" + characterSourceUnknown
                + " vehicleStateAgeMs=" + (vehicleStateAt < 0 ? "N/A" : vehicleStateAt)
                + " vehicleSourceAgeMs=" + (vehicleSourceAt < 0 ? "N/A" : vehicleSourceAt)
                + " vehicleSourceUnknown=" + vehicleSourceUnknown
                + " driverStateAgeMs=" + (driverStateAt < 0 ? "N/A" : driverStateAt)
                + " driverSourceAgeMs=" + (driverSourceAt < 0 ? "N/A" : driverSourceAt)
                + " poseAgeMs=" + poseAgeMs + textureWork.diagnostics()
                + (treesReady ? TreeRenderer.diagnostics() : " ezAssetsReady=false")
                + NativeModelShaders.diagnostics()
                + StreamingLead.diagnostics()
                + DepthPrepass.diagnostics()
                + ShaderPrograms.diagnostics()
                + AnimalModels.diagnostics()
                + HumanModels.diagnostics()
                + Torch.diagnostics() + RadialLights.diagnostics()
                + NativeTextureMips.diagnostics()
                + WorldWarp.diagnostics()
                + WorldAtmosphere.diagnostics()
                + RainRenderer.diagnostics()
                + Campfire.diagnostics()
                + ScenarioRendering.qualityDiagnostics()
                + ShadowQuality.diagnostics()
                + opaqueFog.diagnostics() + furnitureCameraProbe.diagnostics()
                + cameraVisibility.diagnostics()
                + propVisibility.diagnostics()
                + " farVisiblePath=" + ScenarioRendering.visibleFar()
                + " farVisibilityBytes=" + farVisibility.bytes()
                + " worldImageBytes=" + (frameOutput.bytes() + opaqueFog.bytes() + farVisibility.bytes());
    }

    /**
     * Owns the world image targets. resize sets their size, and display() supplies
     * outputFramebuffer.
     */
    private static final FrameOutput frameOutput = new FrameOutput();
    private static final FarVisibility farVisibility = new FarVisibility();

    /**
     * Frees the world image, the caches and the per-output helpers. The dimensions and framebuffer
     * are zeroed, and the next draw calls resize again. Programs and vertex arrays are kept,
     * because initialize checks only sceneProgram.
     */
    static void releaseOutput() {
        VehicleClipping.close();
        openingFrames.clear();
        cameraVisibility.close(); furnitureCameraProbe.clear();
        groundBindings.clear(); regionBindings.clear();
        opaqueFog.close(); farVisibility.close(); frameOutput.close(); SpotFrames.retire();
        height = 0; width = 0; outputFramebuffer = 0;
    }
    /**
     * Version of the scene last synced into worldBuffers. The value -1 forces a sync on the first
     * draw.
     */
    private static long sceneVersion = -1L;
    /**
     * Window size last written to the log. The output line prints only when the window size
     * changes.
     */
    private static int outputWidth;
    private static int outputHeight;
    /**
     * A single 16-float buffer reused by every matrix upload. Each upload clears it, writes the
     * matrix into it and passes it to GL, so no buffer is allocated per draw.
     */
    private static final FloatBuffer matrixBuffer =
            BufferUtils.createFloatBuffer(16);
    /**
     * Scratch matrix, rebuilt for each prop draw from the scene origin and the prop's world
     * transform.
     */
    private static final Matrix4f propWorldMatrix = new Matrix4f();
    /**
     * Never modified in this class, so props always upload an identity attachment transform.
     */
    private static final Matrix4f propAttachmentMatrix = new Matrix4f();
    /**
     * Receives the host's viewport at the start of draw. It is only printed in the output log
     * line.
     */
    private static final IntBuffer viewportBuffer = BufferUtils.createIntBuffer(4);
    /**
     * Holds, for each dead zombie or animal, a copied draw keyed by identity. The copy keeps the
     * body visible until its corpse has been drawn or the entry expires. Each copy holds
     * references that must be released when it is replaced or removed.
     */
    private static final IdentityHashMap<IsoGameCharacter, DeathImage> deathImages =
            new IdentityHashMap<>();
    /**
     * Volatile so that a probe set from another thread is seen by the next draw. draw reads it
     * once into a local variable.
     */
    private static volatile AnimalDeathProbe animalDeathProbe;

    /**
     * Starting a probe discards any earlier probe and its counts. Passing null stops probing.
     */
    static void animalDeathProbe(IsoAnimal animal) {
        animalDeathProbe = animal == null ? null : new AnimalDeathProbe(animal);
    }

    static String animalDeathProbeStatus() {
        var probe = animalDeathProbe;
        return probe == null ? "inactive" : probe.status();
    }

    /**
     * Tracks how the chosen animal appeared across frames: frames seen, frames with no matching
     * draw, animated death frames, pose changes between those frames, and corpse appearances.
     * frame and status are synchronized so that status reads consistent counts while frame updates
     * them.
     */
    private static final class AnimalDeathProbe {
        final IsoAnimal animal;
        final ItemContainer inventory;
        /**
         * These counters only grow. They start over only when a new probe replaces this one.
         */
        int frames, missing, animated, poses, corpses;
        int lastPose;
        boolean seenPose;

        AnimalDeathProbe(IsoAnimal animal) {
            this.animal = animal;
            inventory = animal.getInventory();
        }

        /**
         * A draw counts only if it belongs to the animal, either as the live actor or as a corpse
         * whose container is the animal's inventory. It must also be visible, not a weapon, have
         * parts that are all textured, and not be a fallback whose corpse is visible. Because &&
         * binds tighter than ||, the first clause reads (not the animal AND not its corpse).
         */
        synchronized void frame(List<CharacterDraw> characters) {
            boolean seen = false;
            for (var draw : characters) {
                if (draw.character != animal
                        && (draw.corpse == null
                                || draw.corpse.body().getContainer() != inventory)
                        || !draw.visible()
                        || draw.weapon
                        || draw.parts.isEmpty()
                        || draw.parts.stream().anyMatch(part -> part.textureId == 0)
                        || draw.fallbackFor != null && draw.fallbackFor.visible()) {
                    continue;
                }
                // seen is set once per frame, even when both a live draw and a corpse draw match.
                seen = true;
                if (draw.corpse != null) {
                    corpses++;
                    continue;
                }
                // Only live dying draws count as animated. Retained death copies and draws that
                // are not dying are skipped.
                if (!draw.dying || draw.retainedDeath) {
                    continue;
                }
                animated++;
                // Combines the hash of every part's palette as 31 * pose + hash, starting from 1.
                // A NIO buffer's hashCode depends on its remaining contents, so a new pose usually
                // produces a new value. For one part whose palette hash is 5, the result is 31 + 5
                // = 36.
                int pose = 1;
                for (var part : draw.parts) {
                    if (part.data.matrixPalette != null) {
                        pose = 31 * pose + part.data.matrixPalette.hashCode();
                    }
                }
                // The first animated frame only stores its hash. Each later frame counts a change
                // when its hash differs from the previous one.
                if (seenPose && pose != lastPose) {
                    poses++;
                }
                lastPose = pose;
                seenPose = true;
            }
            // frames counts every call, and missing counts the calls that found no matching draw.
            frames++;
            if (!seen) {
                missing++;
            }
        }

        synchronized String status() {
            return "frames=" + frames
                    + " missing=" + missing
                    + " animated=" + animated
                    + " poseChanges=" + poses
                    + " corpses=" + corpses;
        }
    }

    /**
     * Forgets the held-weapon record and releases every retained death copy, which returns their
     * creator and model references.
     */
    static void clearDeaths() {
        heldFrame = null;
        for (var image : deathImages.values()) image.draw.release();
        deathImages.clear();
    }

    /**
     * x, y and z are the actor's absolute position, used for the 64-unit distance test. ox, oy and
     * oz are the scene origin at capture, used to shift the copy into a later scene. at is the
     * capture start time in nanoseconds.
     */
    private record DeathImage(
            CharacterDraw draw,
            ItemContainer inventory,
            float x,
            float y,
            float z,
            float ox,
            float oy,
            float oz,
            long at
    ) {
    }

    /**
     * Written when the player's primary hand model is drawn under ScenarioDiagnostics.controlled.
     * at is the draw time, captured is the frame's capture time, and aiming and ads hold the
     * vehicle aiming state at that moment.
     */
    private record HeldFrame(
            ModelInstance model,
            long at,
            long captured,
            boolean aiming,
            float ads
    ) {
    }

    /**
     * Volatile so that the readers below see the latest record without locking.
     */
    private static volatile HeldFrame heldFrame;

    /**
     * True when this exact model instance was drawn within the last half second (500,000,000 ns).
     */
    static boolean heldVisible(ModelInstance model) {
        HeldFrame seen = heldFrame;
        return model != null && seen != null && seen.model == model
                && System.nanoTime() - seen.at < 500_000_000L;
    }

    /**
     * A stricter form of heldVisible. The record must also come from a frame captured after the
     * given time with aiming on, and when aiming is requested, the recorded ads must exceed 0.95.
     * For example, a record captured at t=120 passes for captured=100 but not for captured=120.
     */
    static boolean heldPoseReady(ModelInstance model, long captured,
            boolean aiming) {
        HeldFrame seen = heldFrame;
        return model != null && seen != null && seen.model == model
                && System.nanoTime() - seen.at < 500_000_000L
                && seen.captured > captured && seen.aiming
                && (!aiming || seen.ads > 0.95f);
    }

    /**
     * Uses weak keys, so a cached entry does not keep its ModelInstance reachable. prepare writes
     * the entries and reuse reads them.
     */
    private static final WeakHashMap<ModelInstance, PreparedTexture> preparedTextures =
            new WeakHashMap<>();
    private static final OpeningFrames openingFrames = new OpeningFrames();

    /**
     * A SmartTexture is replaced by its result field. Any other texture, including null, is
     * returned unchanged.
     */
    private static Texture resolveTexture(Texture texture) {
        return texture instanceof SmartTexture smart ? smart.result : texture;
    }

    /**
     * One model instance belonging to a character. Each draw rewrites world from capturedWorld and
     * nativeWorld from capturedNativeWorld, so the captured values stay intact while the live ones
     * follow camera and scene-origin changes. layer is the attachment depth and sets the polygon
     * offset. A textureId of 0 means no usable texture, so drawPart and shadow collection skip the
     * part.
     */
    private static final class Part {
        final PoseData data;
        final Matrix4f world;
        final Matrix4f capturedWorld;
        /**
         * Set only for the player's first-person body on foot, as a copy of the draw's native
         * world at capture.
         */
        Matrix4f nativeWorld;
        Matrix4f capturedNativeWorld;
        /**
         * Volatile guard so that the texture initializer's postRender runs at most once per part,
         * whether reached from detach, postRender or release.
         */
        private volatile boolean finished;
        final int layer;
        /**
         * The tint is copied from the instance each time the part is prepared or reused.
         */
        int textureId;
        float r;
        float g;
        float b;
        float[] arms;
        float[] heads;
        float[] viewModelBones;
        float viewModelWeight;
        boolean firstPerson;
        boolean playerBody;

        /**
         * capturedWorld is a copy, so later writes to world do not change it.
         */
        Part(PoseData data, Matrix4f world, int layer) {
            this.data = data;
            this.world = world;
            capturedWorld = new Matrix4f(world);
            this.layer = layer;
        }

        void finishNative() {
            if (finished) return;
            finished = true;
            ModelInstanceTextureInitializer initializer =
                data.modelInstance.getTextureInitializer();
            if (initializer != null) {
                initializer.postRender();
            }
        }

        /**
         * Borrows the id stored by an earlier prepare. It fails unless the instance still has the
         * same source and resolved texture, neither one is destroyed, and the resolved one is
         * ready. If instance.tex switched from A to B, the source test fails and textureId stays
         * as it was.
         */
        boolean reuse() {
            ModelInstance instance = data.modelInstance;
            var prepared = preparedTextures.get(instance);
            // prepare never stores a null source, so a null here fails the identity test before
            // isDestroyed is called.
            Texture source = instance.tex != null ? instance.tex : instance.model.tex;
            if (prepared == null || prepared.source != source
                    || prepared.resolved != resolveTexture(source)
                    || prepared.resolved == null || source.isDestroyed()
                    || prepared.resolved.isDestroyed() || !prepared.resolved.isReady()) {
                return false;
            }
            textureId = prepared.id;
            r = instance.tintR; g = instance.tintG; b = instance.tintB;
            return true;
        }

        /**
         * Lets the texture initializer render unless this part has already finished. If the
         * initializer has not produced its result yet, the method returns with textureId and tint
         * unchanged. Otherwise it takes the id of the ready texture and records it for later
         * reuse.
         */
        void prepare() {
            ModelInstance instance = data.modelInstance;
            ModelInstanceTextureInitializer initializer =
                instance.getTextureInitializer();
            if (!finished && initializer != null) {
                long start = Telemetry.start();
                try {
                    initializer.render();
                } finally {
                    Telemetry.time(Telemetry.Stage.ACTOR_TEXTURE_INIT, start);
                }
                // A new part keeps textureId 0 at this point and is not drawn this frame.
                if (!initializer.isRendered()) return;
            }
            Texture texture = instance.tex != null ? instance.tex : instance.model.tex;
            // A missing or unready texture leaves textureId unchanged, but the tint below is still
            // refreshed.
            if (texture != null && texture.isReady()) {
                long start = Telemetry.start();
                try {
                    textureId = texture.getID();
                } finally {
                    Telemetry.time(Telemetry.Stage.ACTOR_TEXTURE_RESOLVE, start);
                }
                var prepared = preparedTextures.get(instance);
                Texture resolved = resolveTexture(texture);
                // The cache entry is replaced only when one of its three values differs, so an
                // unchanged texture does not allocate a new record each frame.
                if (prepared == null || prepared.source != texture
                        || prepared.resolved != resolved
                        || prepared.id != textureId) {
                    preparedTextures.put(instance,
                            new PreparedTexture(texture, resolved, textureId));
                }
            }
            r = instance.tintR; g = instance.tintG; b = instance.tintB;
        }
    }

    /**
     * A character to draw: a live actor, a corpse rig or another owned model, together with its
     * parts and per-frame flags. It is also a TextureWork task: key returns the texture creator,
     * critical marks the player's own body, and priority returns the score set in draw. The
     * creator and every part hold counted references, which release returns.
     */
    private static final class CharacterDraw
            implements TextureWork.Task {
        final IsoGameCharacter character;
        /**
         * stateAt is the construction time. sourceAt comes from NativeStateTelemetry, and a value
         * of zero or less is counted as unknown.
         */
        long stateAt = System.nanoTime(), sourceAt;
        final ArrayList<Part> parts = new ArrayList<>();
        final boolean weapon;
        /**
         * Set only by the owner constructor. release uses it to decide whose texture creator to
         * clear.
         */
        OwnedModel owner;
        ModelInstanceTextureCreator creator;
        /**
         * ready reflects the texture state, and environmentReady reflects whether the streamed
         * world around the character is loaded. visible requires both.
         */
        boolean ready, environmentReady;
        /**
         * body marks the player's own body, firstPerson marks that body when seen from the eyes,
         * and vehicleInterior records that the character was in a vehicle at capture.
         */
        boolean body, firstPerson, vehicleInterior;
        boolean windowCombat;
        Object seatedVehicle;
        final Vector3f clipAnchor = new Vector3f();
        /**
         * Index of the captured vehicle whose enclosure clips this character, or -1. It is
         * recomputed on every draw from seatedVehicle.
         */
        int enclosureIndex = -1;
        /**
         * The vehicle draw a seated passenger was posed in. rebasePassenger uses it to move the
         * passenger along with that vehicle's motion delta.
         */
        VehicleRenderer.Draw passengerVehicle;
        /**
         * The aim correction expressed in body space for the first-person body. It is applied to
         * palettes and to hand attachments.
         */
        Matrix4f upperCorrection;
        VehicleBody.Pose seatedPose;
        Matrix4f nativeWorld;
        NativeOutline outline;
        float texturePriority;
        /**
         * Set on a retained death copy to the corpse draw with the same container. The copy is
         * hidden while that corpse is visible.
         */
        CharacterDraw fallbackFor;
        Corpses.Entry corpse;
        /**
         * dying comes from isDead at construction. retainedDeath marks copies made from
         * deathImages, which telemetry and the animal probe skip.
         */
        boolean dying, retainedDeath;

        /**
         * For a seated character, clipAnchor becomes the seat anchor computed from the vehicle
         * model offset and the seat offset, raised by 0.65 units. If there is no seat position, it
         * stays at zero.
         */
        CharacterDraw(IsoGameCharacter character, boolean weapon) {
            this.character = character;
            this.weapon = weapon;
            vehicleInterior = character.getVehicle() != null;
            seatedVehicle = character.isSeatedInVehicle()
                    ? character.getVehicle() : null;
            dying = character.isDead();
            sourceAt = NativeStateTelemetry.capture(character);
            creator = character.getTextureCreator();
            windowCombat = VehicleCombat.windowPose(character);
            if (seatedVehicle != null) {
                BaseVehicle vehicle = character.getVehicle();
                VehicleScript.Position seatPosition = vehicle.getPassengerPosition(
                        vehicle.getSeat(character), "inside");
                if (seatPosition != null) {
                    clipAnchor.set(VehicleSeatGeometry.anchor(
                            vehicle.getScript().getModel().getOffset(),
                            seatPosition.offset)).add(0f, .65f, 0f);
                }
            }
            // An already-rendered creator is dropped, so it is neither counted nor rendered again.
            // Otherwise its count is raised here and release lowers it.
            if (creator != null) {
                if (creator.isRendered()) {
                    creator = null;
                } else {
                    creator.renderRefCount++;
                }
            }
        }

        /**
         * Used for corpse rigs and other owned models. vehicleInterior is true only for weapon
         * draws while Vehicles.rider() is non-null. The owner's creator is counted even when it
         * has already rendered.
         */
        CharacterDraw(OwnedModel owner, boolean weapon) {
            character = null;
            this.owner = owner;
            this.weapon = weapon;
            vehicleInterior = weapon && Vehicles.rider() != null;
            creator = owner.creator;
            if (creator != null) {
                creator.renderRefCount++;
            }
        }

        @Override
        public Object key() {
            return creator;
        }

        @Override
        public boolean critical() {
            return body;
        }

        /**
         * A draw needs both its textures and its surroundings ready before it is drawn, outlined
         * or shadowed.
         */
        boolean visible() {
            return ready && environmentReady;
        }

        @Override
        public float priority() {
            return texturePriority;
        }

        /**
         * Runs the creator's render at most once per call and reports whether the composed texture
         * now exists. Having no creator counts as done.
         */
        @Override
        public boolean prepareTexture() {
            if (creator != null && !creator.isRendered()) {
                long start = Telemetry.start();
                try {
                    creator.render();
                } finally {
                    Telemetry.time(Telemetry.Stage.ACTOR_TEXTURE_CREATE, start);
                }
            }
            return creator == null || creator.isRendered();
        }

        /**
         * When the creator is done, every part prepares from its live instance. Otherwise parts
         * may only borrow cached ids, and the draw is ready only if it has parts and every borrow
         * succeeds. For example, three parts with one failed borrow leave the draw not ready.
         */
        void prepare() {
            ready = creator == null || creator.isRendered();
            if (ready) {
                for (Part part : parts) {
                    part.prepare();
                }
            } else {
                // Using ready &= keeps the loop going through every part, so each part still
                // copies its id and tint even after one has failed.
                ready = !parts.isEmpty();
                for (Part part : parts) {
                    ready &= part.reuse();
                }
            }
            // Corpses also need every part to hold a non-zero texture id, since a borrowed or
            // prepared id may still be zero.
            if (corpse != null) {
                ready = ready && !parts.isEmpty() && parts.stream()
                    .allMatch(part -> part.textureId != 0);
            }
        }

        /**
         * Used when textures are not prepared in this draw but the frame has been detached, so
         * only previously cached ids are used.
         */
        void reusePrepared() {
            ready = !parts.isEmpty();
            for (Part part : parts) {
                ready &= part.reuse();
            }
        }

        /**
         * Makes an independent copy whose parts are offset by (ox, oy, oz); it is used for
         * retained deaths. Capture flags are copied, but the outline, corpse, body and
         * first-person flags are not carried over. A copy made with offset (10, 0, 0) draws every
         * part 10 units further along x.
         */
        CharacterDraw copy(float ox, float oy, float oz) {
            CharacterDraw copy = owner == null
                    ? new CharacterDraw(character, weapon)
                    : new CharacterDraw(owner, weapon);
            copy.stateAt = stateAt;
            copy.sourceAt = sourceAt;
            copy.vehicleInterior = vehicleInterior;
            copy.seatedVehicle = seatedVehicle;
            copy.clipAnchor.set(clipAnchor);
            copy.windowCombat = windowCombat;
            // The constructor may have counted the character's current creator. If that creator
            // differs from this draw's, the count moves to this draw's creator so that release
            // balances it.
            if (copy.creator != creator) {
                if (copy.creator != null) {
                    copy.creator.renderRefCount--;
                }
                copy.creator = creator;
                if (creator != null) {
                    creator.renderRefCount++;
                }
            }
            // Each copied part adds its own model reference and retained pose data. release gives
            // these back through derefModelInstance and PoseData.release.
            for (Part part : parts) {
                ModelInstance instance = part.data.modelInstance;
                instance.renderRefCount++;
                if (instance.getTextureInitializer() != null) {
                    instance.getTextureInitializer().renderMain();
                }
                // The copy's capturedWorld is the offset matrix, so later rebasing in updateView
                // keeps the offset.
                Part copied = new Part(
                        part.data.retain(),
                        new Matrix4f().translation(ox, oy, oz).mul(part.world),
                        part.layer);
                copy.parts.add(copied);
            }
            return copy;
        }

        /**
         * Returns the references this draw holds. creator is cleared first, so a second call does
         * nothing for it. parts is cleared at the end, so a repeated call finds nothing left to
         * release.
         */
        void release() {
            if (creator != null) {
                ModelInstanceTextureCreator current = creator;
                creator = null;
                if (current.testNotReady > 0) {
                    current.testNotReady--;
                }
                // When the last reference goes away and the creator is either finished or no
                // longer the current one for its owner or character, it is detached from its
                // holder and post-rendered. A creator that is current and unfinished stays
                // attached for later frames.
                if (--current.renderRefCount == 0 && (current.isRendered() || (owner != null ? owner.closed : current != character.getTextureCreator()))) {
                    if (owner != null) {
                        if (owner.creator == current) {
                            owner.creator = null;
                        }
                    } else if (current == character.getTextureCreator()) {
                        character.setTextureCreator(null);
                    }
                    current.postRender();
                }
            }
            // Each part finishes its initializer, drops the model reference added during capture
            // or copy, and returns its pose data to the pool.
            for (Part part : parts) {
                ModelInstance instance = part.data.modelInstance;
                part.finishNative();
                ModelManager.instance.derefModelInstance(instance);
                part.data.release();
            }
            parts.clear();
        }
    }

    /**
     * Shared by all frames. motionPrediction carries the predicted body offset between draws, and
     * cameraBodyFade smooths the body's transparency for each generation.
     */
    private static final MotionPrediction motionPrediction =
            new MotionPrediction();
    private static final CameraBodyFade cameraBodyFade =
            new CameraBodyFade();
    /**
     * True only while the outline, highlight or placement masks draw parts and props. drawPart and
     * drawProp pass it to the TARGET_MASK uniform and reset that uniform after each draw.
     */
    private static boolean targetMaskActive;

    static String motionDiagnostics() {
        return motionPrediction.diagnostics();
    }

    /**
     * One captured view of the world. The constructor records the camera, lighting, weather and
     * characters, and render or draw later replays them against the newest scene. Field
     * initializers run in declaration order before the constructor body, so author is set before
     * freeCamera, topDown and orthographic read it. x, y, z, the direction, scene, torch, radial,
     * enclosure and bodyFade change during draw, while the final fields keep the captured values.
     */
    public static final class Frame extends TextureDraw.GenericDrawer
            implements RetainedRender.View {
        final IsoZombie outlinedTarget = Main.outlineTarget();
        final ObjectHighlight.Snapshot objectHighlight;
        final IsoObject clickedObject = ObjectHighlight.target();
        /**
         * scene starts as the captured scene, and draw replaces it with the newest upload.
         * capturedScene stays fixed, and the difference between the two origins is used to move
         * captured matrices.
         */
        WorldMirror.Scene scene;
        final WorldMirror.Scene capturedScene;
        final AuthorScene.Session author = AuthorScene.session();
        AuthorScene.Render authorRender;
        /**
         * The retained-render generation at capture. draw does nothing once the current generation
         * differs from it.
         */
        final long generation = RetainedRender.generation();
        final long destination = WorldFastTrack.destination();
        final List<DeviceCaptions.Caption> captions = DeviceCaptions.take();
        /**
         * Built around releaseCharacters, so the vehicle and character references taken here are
         * returned through this lease.
         */
        final FrameLease lease = new FrameLease(this::releaseCharacters);
        /**
         * postRendered makes postRender run only once. detached, set by detach, lets a draw
         * without texture preparation reuse cached texture ids.
         */
        private boolean postRendered;
        private boolean detached;
        final SceneUpload uploads;
        final NativeTextureBindings textureBindings =
                new NativeTextureBindings();
        /**
         * The camera position relative to the current scene origin, and the view direction. The
         * constructor sets them and updateView rewrites them.
         */
        float x;
        float y;
        float z;
        float dx;
        float dy;
        float dz;
        /**
         * The controller's yaw, pitch and field of view at capture. updateView rotates captured
         * offsets by the difference between the current look and these values.
         */
        final float capturedYaw;
        final float capturedPitch;
        final float capturedCameraFov;
        final float orbitDistance;
        final float bodyX;
        final float bodyY;
        final float bodyZ;
        final float bodyHeight;
        float bodyFade;
        /**
         * pivot is the eye point at capture. viewOffset is the camera origin minus that pivot, and
         * in first person it is rotated by the change in look.
         */
        final Vector3f pivot;
        final Vector3f viewOffset;
        final MotionPrediction.Pose motionPose;
        /**
         * A free-camera snapshot, taken only outside author rendering. A non-null value switches
         * draw to the free-camera path.
         */
        final FreeCamera.Pose freeCamera = author == null ? FreeCamera.snapshot() : null;
        final boolean third;
        final boolean topDown = author == null && TopDown.active();
        final boolean orthographic = topDown && TopDown.orthographic();
        final float topDownDistance = TopDown.distance();
        final Camera.View topDownRenderView = TopDown.renderView();
        final TopDownVisibility.Snapshot topDownVisibility;
        final List<TopDownCursor.Mark> nativeCursor = TopDownCursor.capture();
        final CursorPlacement.Snapshot placement = CursorPlacement.capture();
        /**
         * shoulder, spread and handFov are read at capture. spread sets the size of the reticle
         * gap.
         */
        final float shoulder;
        final float spread;
        final float fov;
        final float handFov;
        /**
         * The ratio between the first-person and view-model fields of view, or 0 when no
         * view-model offset is set. A value of 0 turns view-model scaling off in drawPart.
         */
        final float viewModelScale;
        /**
         * The screen aspect at capture. It is used to keep the first-person field of view when the
         * world image has a different aspect.
         */
        final float fovAspect;
        final boolean crosshair;
        final boolean target;
        final boolean interactionDot;
        final boolean vehicleAiming;
        final float vehicleAds = Main.aiming();
        final long capturedAt = System.nanoTime();
        final int feedback;
        final List<ShotEffects.Trace> traces;
        /**
         * Filled only by non-loading frames. releaseCharacters releases and clears it.
         */
        final ArrayList<CharacterDraw> characters = new ArrayList<>();
        final List<VehicleRenderer.Draw> vehicles;
        final Vehicles.Rider rider;
        final VehicleSeats.Target seatTarget;
        final List<WorldProps.Prop> props;
        final List<WorldItems.Icon> itemIcons;
        final List<Lights.Light> lights;
        final Lighting.State lighting;
        final RenderEnvironment environment;
        final RainRenderer.Weather rain;
        final Lightning.Frame lightning;
        Torch.State torch;
        final Torch.State capturedTorch;
        final List<RadialLights.Source> capturedRadial;
        /**
         * radial and torch start as the captured values, and updateView replaces them with
         * predicted ones.
         */
        List<RadialLights.Source> radial;
        final LightingExperiment.Snapshot lightExperiment;
        Enclosure.Field enclosure;
        final List<ContactShadows.Blob> itemContactShadows;
        final List<SearchPresentation.Hint> searchHints;
        final boolean loading;
        /**
         * Set by code outside this class. A loading frame reports itself as drawn only once this
         * is true.
         */
        volatile boolean loadingDependenciesReady;

        public Frame(WorldMirror.Scene scene, Controller controller,
                IsoPlayer player) {
            this(scene, controller, player, false);
        }

        /**
         * Captures one frame. Loading frames record the camera, lighting and weather but skip
         * vehicles and characters. If capture throws, postRender runs before the exception leaves,
         * so parts already captured finish their texture work and the lease is released.
         */
        Frame(WorldMirror.Scene scene, Controller controller,
                IsoPlayer player, boolean loading) {
            this.loading = loading;
            // Author sessions draw their asset through ModelCache. It is retained under this frame
            // and released in releaseCharacters.
            objectHighlight = author == null
                ? ObjectHighlight.capture(scene) : null;
            if (author != null) {
                ModelCache.retain(this, List.of(author.asset));
            }
            capturedScene = scene;
            this.scene = scene;
            uploads = Main.uploads();
            // The camera origin is stored relative to the scene origin. For example, an origin of
            // (105, 40, 2) with scene origin (100, 40, 0) gives x = 5, y = 0, z = 2.
            Camera.View view = author == null
                    ? Camera.view(controller) : author.render.view();
            Vector3f sourceOrigin = view.origin();
            x = sourceOrigin.x - scene.ox();
            y = sourceOrigin.y - scene.oy();
            z = sourceOrigin.z - scene.oz();
            dx = view.direction().x;
            dy = view.direction().y;
            dz = view.direction().z;
            capturedYaw = controller.yaw;
            capturedPitch = controller.pitch;
            capturedCameraFov = CameraSettings.firstPersonFov;
            pivot = Camera.eyes(controller);
            // The offset from the eye pivot to the camera origin, kept so that updateView can turn
            // it with the look.
            viewOffset = new Vector3f(sourceOrigin).sub(pivot);
            third = freeCamera != null || Camera.thirdView();
            shoulder = Camera.shoulder();
            orbitDistance = Camera.orbitDistance();
            bodyX = controller.x;
            bodyY = controller.y;
            bodyZ = controller.z;
            bodyHeight = controller.height;
            topDownVisibility = topDown
                    ? TopDownVisibility.capture(player) : null;
            // Loading frames build a still pose from the controller instead of asking Main for a
            // predicted one.
            motionPose =
                    loading ? new MotionPrediction.Pose(
                            generation, capturedAt,
                            controller.x, controller.y, controller.z,
                            controller.height, 0f, false, List.of())
                    : Main.motionPose(controller, generation);
            rider = Vehicles.rider();
            vehicleAiming = rider != null && player.isAiming();
            // Seat targeting applies only in the normal first-person or third-person view.
            seatTarget = author == null && freeCamera == null
                    && !topDown && !loading ? Vehicles.seatTarget(player)
                    : null;
            SearchPresentation.Snapshot searchSnapshot = SearchPresentation.snapshot();
            searchHints = searchSnapshot.hints();
            // Search models and then placement models are appended after the world props, in that
            // order. draw relies on the placement models being the last entries when it draws the
            // placement mask.
            props = SearchPresentation.append(
                    SearchPresentation.append(
                            Main.props(), searchSnapshot.models()),
                    placement.models());
            itemIcons = SearchPresentation.append(Main.itemIcons(), searchSnapshot.icons());
            lightning = Lightning.capture(player);
            lights = Main.lights();
            lighting = Lightning.illuminate(Lighting.capture(player),
                    lightning);
            rain = RainRenderer.capture();
            environment = new RenderEnvironment(
                    lighting, rain, lightning, WorldAtmosphere.snapshot(),
                    TreeEnvironment.state);
            // With a free camera, the torch still follows the controller's eyes and direction
            // rather than the free view.
            torch = capturedTorch = Torch.capture(player, controller,
                    freeCamera == null ? view : new Camera.View(Camera.eyes(controller),
                        new Vector3f(controller.directionX(), controller.directionY(),
                                     controller.directionZ()), false));
            radial = capturedRadial = Lightning.lights(
                    RadialLights.capture(player, controller, view), lightning);
            lightExperiment = LightingExperiment.capture(player);
            long enclosureStart = Telemetry.start();
            // The enclosure at capture. draw replaces it with the scene's enclosure, or with null
            // under the lighting experiment.
            enclosure = Enclosure.capture(capturedScene);
            Telemetry.time(Telemetry.Stage.ENCLOSURE, enclosureStart);
            long contactStart = Telemetry.start();
            List<ContactShadows.Blob> captured = ContactShadows.withFixtures(
                    ContactShadows.captureItems(capturedScene, player, Main.itemTargets(),
                            searchSnapshot.contacts()),
                    capturedScene, lights, player.getX(), player.getY());
            // Contact-shadow blobs are stored relative to the captured scene origin, so the origin
            // is added back before asking whether top-down visibility hides that point.
            itemContactShadows = topDown ? captured.stream()
                .filter(blob -> !topDownVisibility.hidden(blob.x() + capturedScene.ox(),
                    blob.y() + capturedScene.oy(), blob.z() + capturedScene.oz()))
                .toList() : captured;
            Telemetry.time(Telemetry.Stage.CONTACT_CAPTURE, contactStart);
            // The interaction dot and the crosshair exclude each other, because the crosshair
            // requires the dot to be off.
            interactionDot = freeCamera == null && !topDown && rider == null && Main.capture()
                    && !Main.sightsActive()
                    && !NativeAvatar.raised();
            spread = Main.spreadCone();
            crosshair = freeCamera == null && !topDown && (rider == null || NativeAvatar.raised()) && Main.capture()
                    && !Main.sightsActive()
                    && !interactionDot && (Camera.thirdView()
                    || !view.sights() || Camera.scoped());
            feedback = Main.hitFeedback();
            traces = ShotEffects.snapshot(System.nanoTime());
            // Example: a first-person field of view of 90 and a view-model field of view of 60
            // give tan 45 / tan 30 = 1 / 0.577, about 1.73.
            viewModelScale = CameraSettings.viewModelFovDelta == 0
                    ? 0f : (float) (Math.tan(Math.toRadians(
                            CameraSettings.firstPersonFov) * .5)
                    / Math.tan(Math.toRadians(
                            CameraSettings.viewModelFov()) * .5));
            fov = author == null
                    ? Main.fieldOfView() : AuthorView.FOV;
            handFov = ViewMath.fieldOfView(Main.aiming());
            target = Main.targetFeedback();
            var core = Core.getInstance();
            // Each screen dimension is taken as at least 1, so a zero-sized screen cannot cause a
            // division by zero.
            fovAspect = Math.max(1, core.getScreenWidth())
                    / (float) Math.max(1, core.getScreenHeight());
            // When VehicleCombat hides vehicles, occupied ones are left out. Loading frames
            // capture no vehicles.
            vehicles = loading ? List.of()
                    : VehicleCombat.showVehicle()
                    ? VehicleRenderer.capture()
                    : VehicleRenderer.capture().stream()
                    .filter(vehicle -> !vehicle.occupied)
                    .toList();
            // A shared timestamp for the death images captured in this pass and for the 3-second
            // expiry test.
            long captureStart = System.nanoTime();
            try {
                // Returning inside try still runs finally, so loading frames record their capture
                // time too.
                if (loading) return;
                // An identity set of the zombies and animals drawn live this frame; their death
                // images are not copied again. Other players are not added to it.
                Set<Object> animationSeen =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                // Corpse draws keyed by their body's container. They are matched by identity
                // against the inventory stored in each death image.
                IdentityHashMap<ItemContainer, CharacterDraw> corpseDraws = new IdentityHashMap<>();
                for (IsoZombie zombie : ZombieModels.visible()) {
                    ZombieModels.sampleAnimation(zombie);
                    ModelInstance model = zombie.getModel();
                    // Actors whose model, mesh or animation player is not ready are skipped for
                    // this frame.
                    if (model == null || model.model == null || model.animPlayer == null || !model.animPlayer.isReady()) continue;
                    // Floor index to metres.
                    Matrix4f world = ViewMath.model(
                            zombie.getX() - scene.ox(),
                            zombie.getY() - scene.oy(),
                            zombie.getZ() * 2.44949F - scene.oz(),
                            model.animPlayer.getRenderedAngle());
                    // In top-down or character-placement mode, every zombie gets its own outline.
                    // Otherwise only the current outline target gets the camera-target outline.
                    // Author frames get no outline.
                    CharacterDraw draw = new CharacterDraw(zombie, false);
                    if (author == null) {
                        draw.outline = topDown || CursorPlacement.mode()
                                == CursorPlacement.Mode.CHARACTER
                                ? NativeOutline.character(zombie)
                                : zombie == outlinedTarget
                                ? NativeOutline.CAMERA_TARGET : null;
                    }
                    characters.add(draw);
                    addModelParts(draw, model, null, world, 0);
                    animationSeen.add(zombie);
                    // While a zombie is dead, its death image is refreshed every frame with a
                    // zero-offset copy. The copy it replaces is released so that references stay
                    // balanced.
                    if (zombie.isDead()) {
                        DeathImage old = deathImages.put(zombie, new DeathImage(
                                draw.copy(0, 0, 0), zombie.getInventory(),
                                zombie.getX(), zombie.getY(), zombie.getZ(),
                                scene.ox(), scene.oy(), scene.oz(), captureStart));
                        if (old != null) old.draw.release();
                    }
                }
                // Other human players, drawn without death images.
                for (IsoPlayer actor : HumanModels.visible()) {
                    var model = actor.getModel();
                    if (model == null || model.model == null
                            || model.animPlayer == null
                            || !model.animPlayer.isReady()) continue;
                    var world = ViewMath.model(
                            actor.getX() - scene.ox(),
                            actor.getY() - scene.oy(),
                            actor.getZ() * 2.44949F - scene.oz(),
                            model.animPlayer.getRenderedAngle());
                    var draw = new CharacterDraw(actor, false);
                    if (author == null && (topDown || CursorPlacement.mode()
                            == CursorPlacement.Mode.CHARACTER)) {
                        draw.outline = NativeOutline.character(actor);
                    }
                    if (actor.isSeatedInVehicle()) {
                        // The search stops at the first vehicle whose pose key is the actor's
                        // vehicle. This happens even when no seat position is found, in which case
                        // the actor keeps its ordinary world matrix.
                        vehicleLoop: for (var vehicle : vehicles) {
                            if (vehicle.pose.key() != actor.getVehicle()) continue;
                            var seat = actor.getVehicle().getPassengerLocalPos(
                                    actor.getVehicle().getSeat(actor), new Vector3f());
                            if (seat != null) {
                                // Passenger placement comes from the vehicle pose and the seat,
                                // moved into the captured scene's coordinates. passengerVehicle
                                // lets later draws follow the vehicle's motion.
                                world = new Matrix4f()
                                    .translation(-scene.ox(), -scene.oy(), -scene.oz())
                                    .mul(VehicleMotion.passenger(vehicle.pose, seat));
                                draw.passengerVehicle = vehicle;
                                draw.seatedPose = VehicleBody.update(actor,
                                        VehicleMotion.passenger(vehicle.pose, seat));
                            }
                            break vehicleLoop;
                        }
                    }
                    characters.add(draw);
                    addModelParts(draw, model, null, world, 0);
                }
                for (IsoAnimal animal : AnimalModels.visible()) {
                    AnimalModels.sampleAnimation(animal);
                    ModelInstance model = animal.getModel();
                    if (model == null || model.model == null || model.animPlayer == null || !model.animPlayer.isReady()) continue;
                    // AnimalModels.transform builds the matrix from the scene origin instead of
                    // the floor conversion used for people.
                    Matrix4f world = AnimalModels.transform(animal,
                            scene.ox(), scene.oy(), scene.oz(),
                            model.animPlayer.getRenderedAngle());
                    CharacterDraw draw = new CharacterDraw(animal, false);
                    if (author == null && (topDown || CursorPlacement.mode()
                            == CursorPlacement.Mode.CHARACTER)) {
                        draw.outline = NativeOutline.character(animal);
                    }
                    characters.add(draw);
                    addModelParts(draw, model, null, world, 0);
                    animationSeen.add(animal);
                    // Only animals whose parts were captured get a death image.
                    if (animal.isDead() && !draw.parts.isEmpty()) {
                        DeathImage old = deathImages.put(animal, new DeathImage(
                                draw.copy(0, 0, 0), animal.getInventory(),
                                animal.getX(), animal.getY(), animal.getZ(),
                                scene.ox(), scene.oy(), scene.oz(), captureStart));
                        if (old != null) old.draw.release();
                    }
                }
                for (Corpses.Entry corpse : Corpses.visible()) {
                    // Corpses whose rig is not posed are skipped.
                    if (!corpse.posed) continue;
                    ModelInstance model = corpse.rig().animated.getModelInstance();
                    if (model == null || model.animPlayer == null
                            || !model.animPlayer.isReady()) continue;
                    IsoDeadBody body = corpse.body();
                    Matrix4f world = ViewMath.model(
                                    body.getX() - scene.ox(),
                                    body.getY() - scene.oy(),
                                    body.getZ() * 2.44949F - scene.oz(),
                                    model.animPlayer.getRenderedAngle())
                            .scale(corpse.rig().animated.getScale());
                    // Corpse draws use the rig as their owner, so the rig's texture creator is the
                    // one that is counted and cleared.
                    CharacterDraw draw = new CharacterDraw(corpse.rig(), false);
                    draw.corpse = corpse;
                    characters.add(draw);
                    addModelParts(draw, model, null, world, 0);
                    corpseDraws.put(body.getContainer(), draw);
                }
                // Keep recently dead actors visible until their corpse has been drawn.
                for (Iterator<Map.Entry<IsoGameCharacter, DeathImage>> iterator =
                        deathImages.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<IsoGameCharacter, DeathImage> entry = iterator.next();
                    DeathImage image = entry.getValue();
                    var active = corpseDraws.get(image.inventory);
                    // An image is dropped when it is older than 3 s (3,000,000,000 ns), when it is
                    // more than 64 units away horizontally from the controller, or when its corpse
                    // has been drawn. For example, an image at (10, 0) with the controller at (80,
                    // 0) is 70 units away and is released.
                    if (captureStart - image.at > 3_000_000_000L
                            || Math.hypot(image.x - controller.x,
                                    image.y - controller.y) > 64.0
                            || active != null && active.corpse.rendered) {
                        image.draw.release();
                        iterator.remove();
                        continue;
                    }
                    // While the live actor is still being drawn, no copy is added.
                    if (animationSeen.contains(entry.getKey())) continue;
                    // The copy is moved by the origin at capture minus the current origin. An
                    // image captured with ox = 100 and drawn with ox = 90 shifts its parts 10
                    // units along x.
                    CharacterDraw copy = image.draw.copy(
                            image.ox - scene.ox(), image.oy - scene.oy(),
                            image.oz - scene.oz());
                    // fallbackFor is null when no corpse draw matches yet, so the copy stays
                    // visible.
                    copy.fallbackFor = active;
                    copy.retainedDeath = true;
                    characters.add(copy);
                }
                // The local player's own body, drawn only when VehicleCombat allows it and the
                // model is ready.
                ModelInstance model = player.getModel();
                if (VehicleCombat.showBody()
                        && model != null && model.model != null
                    && model.animPlayer != null && model.animPlayer.isReady()) {
                    CharacterDraw draw = new CharacterDraw(player, false);
                    draw.body = true;
                    // First person means no author, no free camera and no third-person view.
                    draw.firstPerson = author == null && freeCamera == null
                            && !Camera.thirdView();
                    characters.add(draw);
                    Vector3f eye = Camera.eyes(controller);
                    Matrix4f bodyWorld = ViewMath.model(
                            player.getX() - eye.x,
                            player.getY() - eye.y,
                            player.getZ() * 2.44949F - eye.z,
                            model.animPlayer.getRenderedAngle());
                    // On foot in first person, nativeWorld keeps the plain body matrix while
                    // bodyWorld is replaced by FirstPersonBody's. upperCorrection converts the
                    // camera aim correction into body space as inverse(B) * aim * B.
                    if (draw.firstPerson && rider == null) {
                        draw.nativeWorld = new Matrix4f().translation(eye.x - scene.ox(), eye.y - scene.oy(), eye.z - scene.oz()).mul(bodyWorld);
                        FirstPersonBody.update(player, controller);
                        bodyWorld = FirstPersonBody.world(player, controller,
                                player.getX() - eye.x,
                                player.getY() - eye.y,
                                player.getZ() * 2.44949F - eye.z);
                        draw.upperCorrection = new Matrix4f(bodyWorld).invert()
                                .mul(Camera.aimCorrection(controller))
                                .mul(bodyWorld);
                    }
                    // Up to here bodyWorld is relative to the eye; this step moves it into scene
                    // coordinates.
                    bodyWorld = new Matrix4f()
                            .translation(eye.x - scene.ox(),
                                    eye.y - scene.oy(), eye.z - scene.oz())
                            .mul(bodyWorld);
                    // Riding replaces the body matrix with the rider body transform. In first
                    // person, it also rebuilds the correction relative to the eye in the same way.
                    if (rider != null && rider.body() != null) {
                        draw.seatedPose = VehicleBody.update(player, rider.body());
                        bodyWorld = new Matrix4f()
                                .translation(-scene.ox(), -scene.oy(), -scene.oz())
                                .mul(rider.body());
                        if (draw.firstPerson) {
                            Matrix4f correctionWorld =
                                new Matrix4f().translation(-eye.x, -eye.y, -eye.z)
                                    .mul(rider.body());
                            draw.upperCorrection = new Matrix4f(correctionWorld)
                                    .invert().mul(Camera.aimCorrection(controller))
                                    .mul(correctionWorld);
                        }
                    }
                    addModelParts(draw, model, null, bodyWorld, 0);
                }
            } catch (Throwable e) {
                postRender();
                throw e;
            } finally {
                // Capture times are recorded on every path, including a throw and a loading
                // return.
                Telemetry.time(Telemetry.Stage.ACTOR_CAPTURE, captureStart);
                Telemetry.time(Telemetry.Stage.FRAME_CAPTURE, capturedAt);
            }
        }

        /**
         * Non-passengers get the fallback matrix. Passengers get their vehicle's motion delta,
         * moved from the captured scene origin to the current one.
         */
        private Matrix4f rebasePassenger(CharacterDraw actor,
                Matrix4f fallback) {
            if (actor.passengerVehicle == null) return fallback;
            return VehicleMotion.rebase(actor.passengerVehicle.delta,
                    new Vector3f(capturedScene.ox(), capturedScene.oy(),
                            capturedScene.oz()),
                    new Vector3f(scene.ox(), scene.oy(), scene.oz()));
        }

        /**
         * The root call: no parent, not held in a hand, and an inherited view-model weight of 0.
         */
        private void addModelParts(CharacterDraw draw,
                                   ModelInstance model,
                                   AnimatedModel.AnimatedModelInstanceRenderData parent,
                                   Matrix4f world,
                                   int layer) {
            addModelPart(draw, model, parent, world, layer, false, 0f);
        }

        /**
         * Adds a part for this model instance, then recurses into its sub-models with layer + 1,
         * so nested attachments draw with larger polygon offsets. Each added part raises the
         * instance's render count, and release lowers it again.
         */
        private void addModelPart(CharacterDraw draw,
                                  ModelInstance model,
                                  AnimatedModel.AnimatedModelInstanceRenderData parent,
                                  Matrix4f world,
                                  int layer,
                                  boolean handHeld,
                                  float inheritedWeight) {
            if (VehicleCombat.hideIdleWeapon(draw.character, model)) return;
            // Recursion stops past layer 10. A model whose mesh is missing or not ready adds
            // nothing, and neither do its sub-models.
            if (layer > 10 || model.model == null
                || model.model.mesh == null || !model.model.mesh.isReady()) return;
            PoseData data = PoseData.acquire();
            data.model = model.model;
            data.initModel(model, parent);
            data.transformToParent(parent);
            // A static root model gets its mesh transform and scale applied here. xfrm is kept
            // transposed, and drawPart uploads it with transpose on.
            if (parent == null && model.model.isStatic) {
                ModelInstanceRenderData.postMultiplyMeshTransform(data.xfrm, model.model.mesh);
                data.xfrm.scale(model.scale).transpose();
            }
            model.renderRefCount++;
            Part part = new Part(data, world, layer);
            // Once a part is a hand attachment, the flag is passed down to every sub-model below
            // it.
            boolean handAttachment = handHeld
                || BodyRig.handAttachment(model.parentBoneName)
                || draw.character != null && (model == draw.character.primaryHandModel
                        || model == draw.character.secondaryHandModel);
            // Only the first-person body on foot has nativeWorld, so only its parts capture native
            // pose data.
            if (draw.nativeWorld != null) {
                part.nativeWorld = new Matrix4f(draw.nativeWorld);
                part.capturedNativeWorld = new Matrix4f(draw.nativeWorld);
                data.captureNative(parent);
            }
            part.playerBody = draw.body;
            // The view-model weight for this part comes from the parent bone and the inherited
            // weight. Skinned models also get per-bone weights.
            if (draw.firstPerson) {
                part.viewModelWeight = BodyRig.viewModelAttachmentWeight(
                    draw.character.getModel().animPlayer.getSkinningData(),
                    model.parentBoneName,
                    handAttachment,
                    inheritedWeight
                );
                if (!model.model.isStatic) {
                    part.viewModelBones = BodyRig.viewModelWeights(data.model.tag instanceof SkinningData skin
                        ? skin : data.model.mesh.skinningData);
                }
            }
            // A part is a first-person head part when its parent was one or its parent bone is a
            // head bone. drawPart skips such parts.
            data.firstPersonHead = draw.firstPerson
                && (parent instanceof PoseData pose
                && pose.firstPersonHead
                || BodyRig.headAttachment(
                draw.character.getModel().animPlayer.getSkinningData(),
                model.parentBoneName));
            if (draw.firstPerson && !model.model.isStatic) {
                part.heads = BodyRig.heads(data.model.tag instanceof SkinningData skin
                    ? skin : data.model.mesh.skinningData);
            }
            // For seated characters, skinned models get the seated palette. A static model
            // attached to a hand or an upper-body bone gets the upper-body transform once.
            // vehicleUpperCorrected is inherited so that nested attachments are not corrected
            // twice.
            if (draw.seatedPose != null) {
                if (draw.firstPerson && !model.model.isStatic) {
                    part.arms = BodyRig.seatedView(data.model.tag instanceof SkinningData skin
                        ? skin : data.model.mesh.skinningData);
                }
                data.vehicleUpperCorrected = parent instanceof PoseData pose
                    && pose.vehicleUpperCorrected;
                if (!model.model.isStatic) {
                    VehicleBody.palette(data, draw.seatedPose);
                } else if (!data.vehicleUpperCorrected
                    && (model == draw.character.primaryHandModel
                    || model == draw.character.secondaryHandModel
                    || VehicleBody.upper(draw.seatedPose.skin(), model.parentBoneName))) {
                    // xfrm is stored transposed, so it is transposed back, multiplied on the left
                    // by the upper transform, and then transposed again.
                    data.xfrm.transpose().mulLocal(draw.seatedPose.upper()).transpose();
                    data.vehicleUpperCorrected = true;
                }
            }
            // For the player body, skinned parts get the aim correction in their palette, and
            // static hand attachments get it in their attachment matrix.
            if (draw.body) {
                part.firstPerson = draw.firstPerson && !model.model.isStatic;
                if (!model.model.isStatic) {
                    if (draw.firstPerson && draw.upperCorrection != null) {
                        FirstPersonBody.palette(data, draw.upperCorrection);
                    }
                } else if (draw.firstPerson
                        && draw.upperCorrection != null
                        && BodyRig.handAttachment(model.parentBoneName)) {
                    data.xfrm.transpose().mulLocal(draw.upperCorrection).transpose();
                }
            }
            draw.parts.add(part);
            // The body's primary hand model is reported with its full world transform.
            if (draw.body
                && model == draw.character.primaryHandModel) {
                VehicleCombat.captured(draw.character, model,
                        new Matrix4f(world).mul(new Matrix4f(data.xfrm).transpose()),
                        scene.ox(), scene.oy(), scene.oz());
            }
            if (model.getTextureInitializer() != null) {
                model.getTextureInitializer().renderMain();
            }
            // Sub-models inherit the hand flag and this part's view-model weight.
            for (ModelInstance sub : model.sub) {
                String boneName = sub.parentBoneName;
                // Props in the hands are hidden while looking through a scope.
                if (draw.body && sub.model != null && sub.model.isStatic && author == null && Camera.scoped()
                        && ("Bip01_Prop1".equals(boneName)
                        || "Bip01_Prop2".equals(boneName))) continue;
                addModelPart(draw, sub, data, world, layer + 1,
                        handAttachment, part.viewModelWeight);
            }
        }

        /**
         * The entry point for the host's deferred draw. RetainedRender.accept decides whether this
         * frame is drawn, and when it is, textures are always prepared.
         */
        @Override
        public void render() {
            if (!RetainedRender.accept(this)) return;
            draw(true);
        }

        @Override
        public long generation() {
            return generation;
        }

        @Override
        public long destination() {
            return destination;
        }

        /**
         * Ready once the upload source has its initial data.
         */
        @Override
        public boolean prepared() {
            return uploads.initialAvailable();
        }

        @Override
        public FrameLease lease() {
            return lease;
        }

        /**
         * Replays the captured frame. Any throwable is handed to Main.fail, and the host's saved
         * GL state is restored in finally whatever happens.
         */
        @Override
        public void draw(boolean prepareTextures) {
            // Returns early when a loading frame no longer owns its destination, when the renderer
            // is inactive or has failed, or when a newer generation exists.
            if (!(loading ? WorldLoading.ownsDestination(destination)
                    : Main.active()) || Main.failed()
                    || generation != RetainedRender.generation()) return;
            long now = System.nanoTime();
            // Each age uses the oldest stamp of its kind, converted to milliseconds and never
            // negative. For example, with the oldest stamp 30,000,000 ns before now, the age is
            // 30.
            if (Telemetry.enabled) {
                poseAgeMs = Math.max(0, now - capturedAt) / 1_000_000L;
                long state = Long.MAX_VALUE;
                long actorState = Long.MAX_VALUE;
                long source = Long.MAX_VALUE;
                long vehicleSource = Long.MAX_VALUE;
                vehicleSourceUnknown = 0;
                characterSourceUnknown = 0;
                for (var draw : characters) {
                    // Only live captured actors count; weapons, retained death copies and owned
                    // models are skipped.
                    if (draw.character == null || draw.weapon || draw.retainedDeath) continue;
                    actorState = Math.min(actorState, draw.stateAt);
                    if (draw.sourceAt > 0) {
                        source = Math.min(source, draw.sourceAt);
                    } else {
                        characterSourceUnknown++;
                    }
                }
                for (var vehicle : vehicles) {
                    state = Math.min(state, vehicle.pose.at());
                    if (vehicle.sourceAt > 0) {
                        vehicleSource = Math.min(vehicleSource, vehicle.sourceAt);
                    } else {
                        vehicleSourceUnknown++;
                    }
                }
                characterStateAt = actorState == Long.MAX_VALUE
                        ? -1L : Math.max(0, now - actorState) / 1_000_000L;
                vehicleStateAt = state == Long.MAX_VALUE
                        ? -1L : Math.max(0, now - state) / 1_000_000L;
                characterSourceAt = source == Long.MAX_VALUE
                        ? -1L : Math.max(0, now - source) / 1_000_000L;
                vehicleSourceAt = vehicleSource == Long.MAX_VALUE
                        ? -1L : Math.max(0, now - vehicleSource) / 1_000_000L;
                // Driver ages come from the first occupied vehicle only. They are -1 when no
                // vehicle is occupied or when its source stamp is 0.
                driverSourceAt = -1L;
                driverStateAt = -1L;
                for (var vehicle : vehicles) {
                    if (!vehicle.occupied) continue;
                    driverStateAt = Math.max(0, now - vehicle.pose.at()) / 1_000_000L;
                    driverSourceAt = vehicle.sourceAt == 0L ? -1L
                            : Math.max(0, now - vehicle.sourceAt) / 1_000_000L;
                    break;
                }
            }
            Telemetry.sample(Telemetry.Stage.QUEUE_WAIT, now - capturedAt);
            int visibleWidth = Display.getFramebufferWidth();
            int visibleHeight = Display.getFramebufferHeight();
            // A zero-sized framebuffer skips the frame and forgets the last render time, so no
            // interval is measured across the gap.
            if (visibleWidth < 1 || visibleHeight < 1) {
                lastRenderAt = 0L;
                return;
            }
            if (seenTimingGeneration != timingGeneration) {
                lastRenderAt = 0L;
                seenTimingGeneration = timingGeneration;
            }
            if (lastRenderAt != 0L) {
                Telemetry.sample(Telemetry.Stage.RENDER_INTERVAL,
                        now - lastRenderAt);
            }
            lastRenderAt = now;
            // A draw-time snapshot of input, look, free camera, UI visibility, shot effects and
            // settings. In normal play the look comes from LookState.vehicle, even on foot with a
            // null pose; otherwise it comes from LookState.get.
            FramePresentation presentation = new FramePresentation(
                    now,
                    Input.latest(),
                    author == null && freeCamera == null && !topDown
                            ? LookState.vehicle(
                                    rider == null ? null : rider.pose(),
                                    third,
                                    rider == null ? 0f : rider.seatSide())
                            : LookState.get(),
                    freeCamera == null ? null : FreeCamera.snapshot(),
                    UIManager.visibleAllUi,
                    ShotEffects.snapshot(now),
                    ImageSettings.current,
                    QualitySettings.current);
            DepthPrepass.frameBegin(now);
            FrameTrace.begin(1, now, Telemetry.cpuNanos());
            long frameStart = Telemetry.start();
            // Save the host's GL state; it is restored after the frame.
            glGetIntegerv(GL_VIEWPORT, viewportBuffer);
            // The bindings this frame changes. finally restores each of them.
            int drawTarget = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING),
                readTarget = glGetInteger(GL_READ_FRAMEBUFFER_BINDING),
                program = glGetInteger(GL_CURRENT_PROGRAM),
                vertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING),
                arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING),
                renderbuffer = glGetInteger(GL_RENDERBUFFER_BINDING),
                sharedUniformBinding = glGetInteger(GL_UNIFORM_BUFFER_BINDING),
                nativeUniformBinding = glGetIntegeri(GL_UNIFORM_BUFFER_BINDING, 7),
                activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
            boolean srgbEnabled = glIsEnabled(GL_FRAMEBUFFER_SRGB);
            // Saves texture units 1 to 15 (GL_TEXTURE1 + 0 to 14). Unit 0 is not saved.
            int[] textures = new int[15];
            for (int i = 0; i < textures.length; i++) {
                glActiveTexture(GL_TEXTURE1 + i);
                textures[i] = glGetInteger(GL_TEXTURE_BINDING_2D);
            }
            glActiveTexture(activeTexture);
            // Unit 2 holds a 2D array texture, and units 6 and 9 hold buffer textures, so their
            // bindings are saved separately.
            glActiveTexture(GL_TEXTURE2);
            int activeArray = glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY);
            glActiveTexture(GL_TEXTURE6);
            int shadowArray = glGetInteger(GL_TEXTURE_BINDING_BUFFER);
            glActiveTexture(GL_TEXTURE9);
            int spotArray = glGetInteger(GL_TEXTURE_BINDING_BUFFER);
            glActiveTexture(activeTexture);
            // Pushes all attribute state; finally pops it.
            GraphicsState.push(GL_ALL_ATTRIB_BITS);
            Telemetry.time(Telemetry.Stage.RENDER_SAVE, frameStart);
            try {
                TopDownVisibility.begin(topDownVisibility);
                TreeRenderer.beginFrame(environment.trees());
                ScenarioRendering.beginFrame(visibleWidth, visibleHeight,
                        presentation.quality());
                LightingExperiment.begin(lightExperiment);
                var quality = presentation.quality();
                ShadowQuality.frame(quality.shadows());
                WorldAtmosphere.quality(quality.fog());
                RainRenderer.quality(quality.rain());
                long start = System.nanoTime();
                long initializationStart = Telemetry.start();
                // initialize creates the programs only once. resize runs on every frame with the
                // window size scaled by quality, so the world image can be smaller or larger than
                // the window.
                initialize();
                resize(quality.dimension(ScenarioRendering.dimension(visibleWidth)),
                        quality.dimension(ScenarioRendering.dimension(visibleHeight)),
                        presentation.image().hdr());
                int treeProgram = TreeRenderer.initialize();
                int[] vehicleProgramSet = VehicleRenderer.initialize();
                Telemetry.time(Telemetry.Stage.RENDER_INIT, initializationStart);
                long preparedAt = System.nanoTime();
                // The lighting experiment may replace these programs on each frame, so their ids
                // are read after this point.
                sceneProgram = LightingExperiment.material(sceneProgram, "scene.vert", "scene.frag");
                skinProgram = LightingExperiment.material(skinProgram, "skin.vert", "model.frag");
                staticProgram = LightingExperiment.material(staticProgram, "static.vert", "model.frag");
                groundProgram = LightingExperiment.material(groundProgram, "ground.vert", "ground.frag");
                int groundPrepassProgram = 0;
                // The prepassed ground program is used only in normal play, without the lighting
                // experiment and with image support. Otherwise it stays 0 and later loops skip it.
                if (author == null && !LightingExperiment.active()
                        && GraphicsCapabilities.current().images()) {
                    if (prepassedGroundProgram == 0) {
                        prepassedGroundProgram = ShaderPrograms.material(
                                "ground.vert", "ground.frag",
                                "PZ3D_PREPASSED_COLOR");
                    }
                    groundPrepassProgram = prepassedGroundProgram;
                }
                int treeDepthProgram = TreeRenderer.depthProgram();
                int impostorProgram = TreeImpostors.initialize();
                LampBudget.begin();
                Telemetry.Gpu.begin();
                long transferStart = Telemetry.start();
                authorRender = author == null ? null : author.advance();
                // From here on, scene is the newest upload or the author scene, which may have a
                // different origin from the capture. updateView below moves the captured matrices
                // to match.
                scene = authorRender == null ? uploads.advance(scene) : authorRender.scene();
                long frameLightFilterStart = Telemetry.start();
                Campfire.frame(rain.paused());
                // Lights are filtered around the camera's absolute x and y.
                var visibleLights = LampIndexedLighting.prepare(
                        scene.frameLights(capturedScene, lights),
                        x + scene.ox(), y + scene.oy());
                Telemetry.time(Telemetry.Stage.LAMP_ADMISSION,
                        frameLightFilterStart);
                AssetReloadScenario.rendered(scene);
                // Only normal frames run opening-frame effects and sync the world buffers here.
                if (authorRender == null && !loading) {
                    scene = openingFrames.present(scene, now, Main.windowBreakEffects());
                    openingFrames.prepareImmediate();
                    worldBuffers.syncFrame(WorldGeometry.forScene(scene));
                }
                WorldLoadPresentation.Frame worldLoad = authorRender == null ? WorldFastTrack.rendering(scene, start, preparedAt) : null;
                // This must come after the scene advance, because it subtracts the new scene
                // origin.
                updateView(presentation);
                enclosure = LightingExperiment.active() ? null : scene.enclosure();
                WorldAtmosphere.overhead(topDown);
                // In top-down view, the atmosphere is centred on the point the camera looks at,
                // topDownDistance along its direction and 0.2 higher, rather than on the camera
                // itself.
                WorldAtmosphere.plan(environment.atmosphere(), enclosure, x + scene.ox() + (topDown ? dx * topDownDistance : 0),
                        y + scene.oy() + (topDown ? dy * topDownDistance : 0),
                        z + scene.oz() + (topDown ? dz * topDownDistance + .2f : 0), authorRender == null);
                MaterialEmission.frame(visibleLights);
                long lampAdmissionStart = Telemetry.start();
                LampPreparedFront.observe(WorldAtmosphere.lights(visibleLights), scene, x + scene.ox(), y + scene.oy());
                var admittedLights = LampAdmission.prepare(
                        WorldAtmosphere.lights(visibleLights),
                        x + scene.ox() + (topDown ? dx * topDownDistance : 0),
                        y + scene.oy() + (topDown ? dy * topDownDistance : 0),
                        z + scene.oz() + (topDown ? dz * topDownDistance + .2f : 0));
                Telemetry.time(Telemetry.Stage.LAMP_ADMISSION, lampAdmissionStart);
                if (author == null) {
                    MoonShadowContext.update(lighting, admittedLights,
                            torch, radial, x + scene.ox(), y + scene.oy(), z + scene.oz(),
                            System.nanoTime());
                } else {
                    MoonShadowContext.reset();
                }
                TreeRenderer.prepare(scene);
                TreeRenderer.bakeStep();
                // Latches; once true, nothing here resets it.
                treesReady |= !WorldGeometry.forScene(scene).trees().species.isEmpty();
                if (ShadowQuality.enabled() && LightingExperiment.sun() && MoonShadowContext.active()) {
                    ShadowMap.prepare(scene);
                }
                StreamFade.update(scene);
                Telemetry.time(Telemetry.Stage.SCENE_TRANSFER, transferStart);
                Telemetry.Gpu.mark(Telemetry.Stage.SCENE_TRANSFER);
                long prepareStart = Telemetry.start();
                glBindVertexArray(worldVertexArray);
                long actorPrepareStart = Telemetry.start();
                textureWork.begin();
                for (CharacterDraw character : characters) {
                    // Only draws with an unfinished texture creator are queued, and only when
                    // textures are prepared in this draw.
                    if (prepareTextures && character.creator != null && !character.creator.isRendered()) {
                        if (!character.parts.isEmpty()) {
                            // Nearer actors first; actors behind the camera last.
                            Matrix4f world = character.parts.getFirst().world;
                            float offsetX = world.m30() - x;
                            float offsetY = world.m31() - y;
                            float offsetZ = world.m32() - z;
                            // Example: an actor 3 units along x and 4 along y in front of the
                            // camera scores 25, while the same actor behind the camera scores
                            // 1,000,025.
                            character.texturePriority = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ
                                    + (offsetX * dx + offsetY * dy + offsetZ * dz < 0f ? 1000000 : 0);
                        }
                        textureWork.add(character);
                    }
                }
                textureWork.run();
                if (prepareTextures) {
                    for (VehicleRenderer.Draw vehicle : vehicles) {
                        vehicle.prepare();
                    }
                }
                // Seat and clipping data are prepared before the characters below look up their
                // enclosure index.
                VehicleSeats.prepare(vehicles, scene, prepareTextures);
                long clipPrepareStart = Telemetry.start();
                VehicleClipping.prepare(vehicles, scene, prepareTextures);
                Telemetry.time(Telemetry.Stage.VEHICLE_CLIP_PREPARE, clipPrepareStart);
                int waitingWorld = 0;
                for (CharacterDraw character : characters) {
                    // Reset on each draw, so a character that is no longer seated gets -1.
                    character.enclosureIndex = -1;
                    if (character.seatedVehicle != null) {
                        for (VehicleRenderer.Draw vehicle : vehicles) {
                            if (vehicle.pose.key() == character.seatedVehicle) {
                                character.enclosureIndex = vehicle.enclosureIndex;
                                break;
                            }
                        }
                    }
                    if (prepareTextures) {
                        character.prepare();
                    } else if (detached) {
                        character.reusePrepared();
                    }
                    Matrix4f world = character.parts.isEmpty() ? null
                            : character.parts.getFirst().world;
                    // The player body is always environment-ready. Other characters need parts and
                    // a loaded world at their first part's x and y.
                    character.environmentReady = character.body || world != null
                            && StreamFade.actorReady(scene, world.m30(), world.m31());
                    if (!character.body && !character.environmentReady) {
                        waitingWorld++;
                    }
                }
                actorsWaitingWorld = waitingWorld;
                Telemetry.time(Telemetry.Stage.ACTOR_PREPARE, actorPrepareStart);
                long propTextureStart = Telemetry.start();
                // Each array lines up with its list, and the drawing loops skip any entry that is
                // 0.
                int[] propTextures = textureBindings.props.prepare(props);
                int[] itemTextures = textureBindings.items.prepare(itemIcons);
                int[] highlightTextures = textureBindings.highlights.prepare(objectHighlight == null
                        ? List.of() : objectHighlight.mesh().models());
                Telemetry.time(Telemetry.Stage.PROP_TEXTURES, propTextureStart);
                long groundTextureStart = Telemetry.start();
                int[] groundTextures = textureBindings.ground.prepare(scene.ground());
                RegionPreview.Frame regionPreview = author == null ? uploads.preview() : null;
                int[] regionTextures = textureBindings.regions.prepare(regionPreview == null
                        ? List.of() : regionPreview.surfaces());
                Telemetry.time(Telemetry.Stage.GROUND_TEXTURES, groundTextureStart);
                Telemetry.time(Telemetry.Stage.PREPARE, prepareStart);
                Telemetry.Gpu.mark(Telemetry.Stage.PREPARE);
                long sunShadowStart = Telemetry.start();
                // Each shadow pass runs only when shadows are enabled, its light is on in the
                // lighting experiment, and the matching ScenarioRendering.freeze flag is off.
                boolean initialFrame = WorldFastTrack.initialFrame(scene);
                WorldFastTrack.phase(scene, "render_prepared");
                if (ShadowQuality.enabled() && LightingExperiment.sun()
                        && !ScenarioRendering.freeze(1)) {
                    ShadowMap.render(scene, lighting, x, y, z, groundTextures, props,
                            propTextures, initialFrame);
                }
                WorldFastTrack.phase(scene, "directional_shadow");
                Telemetry.time(Telemetry.Stage.SUN_SHADOW, sunShadowStart);
                Telemetry.Gpu.mark(Telemetry.Stage.SUN_SHADOW);
                long lampStart = Telemetry.start();
                StreamingLead.update(scene, motionPose, presentation.input(),
                        presentation.look().yaw(),
                        rider == null ? null : rider.pose().velocity());
                WorldFastTrack.phase(scene, "streaming_lead");
                // The lamp budget bracket is closed even when point shadows throw.
                LampBudget.lampsBegin();
                try {
                    if (ShadowQuality.enabled() && LightingExperiment.lamps()
                            && !ScenarioRendering.freeze(2)) {
                        if (initialFrame) {
                            PointShadows.renderInitial(scene, admittedLights, groundTextures, props,
                                    propTextures);
                        } else {
                            PointShadows.render(scene, admittedLights, groundTextures, props, propTextures);
                        }
                    }
                } finally {
                    LampBudget.lampsEnd();
                }
                Telemetry.time(Telemetry.Stage.LAMP_TOTAL, lampStart);
                Telemetry.Gpu.mark(Telemetry.Stage.LAMP_SHADOW);
                Telemetry.start();
                WorldFastTrack.phase(scene, "static_shadows");
                Torch.observe(torch);
                RadialLights.observe(radial);
                // The actor shadow list is built once and used for torch, sun and lamp actor
                // shadows.
                List<ActorShadows.Actor> actorShadows = ShadowQuality.enabled() ? shadowActors() : List.of();
                // Torch shadows need at least one beam or radial light.
                if (ShadowQuality.enabled() && LightingExperiment.torch()
                        && !ScenarioRendering.freeze(8)
                        && (!torch.beams().isEmpty() || !radial.isEmpty())) {
                    long torchStart = Telemetry.start();
                    try {
                        Torch.render(scene, torch, groundTextures, props, propTextures, actorShadows,
                                radial);
                    } finally {
                        Telemetry.time(Telemetry.Stage.TORCH_SHADOW, torchStart);
                    }
                }
                var illumination = LampAdmission.illumination(admittedLights);
                LightProbe.observe(illumination, torch, radial);
                Telemetry.Gpu.mark(Telemetry.Stage.TORCH_SHADOW);
                long actorShadowStart = Telemetry.start();
                long sunActorStart = Telemetry.start();
                // Sun and lamp actor shadows each get their own GPU scope and part-probe bracket,
                // both closed in finally.
                int sunScope = Telemetry.Gpu.scope(Telemetry.Stage.ACTOR_SHADOW_SUN);
                ActorShadows.beginPartProbe();
                try {
                    if (ShadowQuality.enabled() && LightingExperiment.sun()
                            && !ScenarioRendering.freeze(4)) {
                        ActorShadows.render(scene, lighting,
                                new Vector3f(x, y, z), actorShadows,
                                vehicles.stream()
                                .anyMatch(vehicle -> vehicle.pose.moving()));
                    }
                } finally {
                    ActorShadows.endPartProbe();
                    Telemetry.Gpu.scopeEnd(sunScope);
                    Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_SUN, sunActorStart);
                }
                long lampActorStart = Telemetry.start();
                int lampScope = Telemetry.Gpu.scope(Telemetry.Stage.ACTOR_SHADOW_LAMPS);
                ActorShadows.beginPartProbe();
                try {
                    if (ShadowQuality.enabled() && LightingExperiment.lamps()
                            && !ScenarioRendering.freeze(4)) {
                        LampActorShadows.render(scene, illumination, actorShadows);
                    } else {
                        // With lamp shadows off, earlier lamp actor shadows are cleared so that
                        // none stay in use.
                        LampActorShadows.clear();
                    }
                } finally {
                    ActorShadows.endPartProbe();
                    Telemetry.Gpu.scopeEnd(lampScope);
                    Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_LAMPS, lampActorStart);
                }
                var indexedLights = LampIndexedLighting.illumination(illumination);
                WorldFastTrack.lighting(scene, indexedLights.size());
                Telemetry.time(Telemetry.Stage.ACTOR_SHADOW, actorShadowStart);
                Telemetry.Gpu.mark(Telemetry.Stage.ACTOR_SHADOW);
                long worldSetupStart = Telemetry.start();
                long targetStart = Telemetry.start();
                long targetCpu = Telemetry.cpuNanos();
                // From here on, drawing goes to the world image instead of the host framebuffer.
                frameOutput.beginWorld();
                WorldAtmosphere.output(true);
                Telemetry.part(Telemetry.Stage.WORLD_TARGET, targetStart, targetCpu, -1);
                long stateStart = Telemetry.start();
                long stateCpu = Telemetry.cpuNanos();
                // The host's state is unknown, so every state the world pass depends on is set
                // here.
                glViewport(0, 0, width, height);
                glDisable(GL_SCISSOR_TEST);
                glDisable(GL_BLEND);
                GraphicsCapabilities.disableAlpha();
                glDisable(GL_CULL_FACE);
                glDisable(GL_STENCIL_TEST);
                glDisable(GL_POLYGON_OFFSET_FILL);
                glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
                glEnable(GL_DEPTH_TEST);
                glDepthFunc(GL_LEQUAL);
                glDepthMask(true);
                glDepthRange(0.0, 1.0);
                glColorMask(true, true, true, true);
                // The sky colour is converted to linear before clearing.
                glClearColor(WorldAtmosphere.linear(lighting.sky().x),
                        WorldAtmosphere.linear(lighting.sky().y),
                        WorldAtmosphere.linear(lighting.sky().z), 1f);
                glClearDepth(1.0);
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                Telemetry.part(Telemetry.Stage.WORLD_STATE, stateStart, stateCpu, -1);
                // The vertical field of view computed below keeps the screen's horizontal extent.
                // For example, a fov of 70 degrees, a 16/9 screen and a 4:3 world image give 2 *
                // atan(tan 35 * 1.778 / 1.333), about 86 degrees. Third-person, top-down and
                // author views use fov unchanged.
                long viewStart = Telemetry.start();
                long viewCpu = Telemetry.cpuNanos();
                // The first-person field of view keeps the screen's aspect when the world image differs.
                float verticalFov = author == null && !third && !topDown
                        ? 2f * (float) Math.atan(Math.tan(fov / 2f)
                        * fovAspect / ((float) width / height))
                        : fov;
                // StreamView receives the horizontal field of view, computed as 2 * atan(tan(v /
                // 2) * width / height).
                if (author == null) {
                    StreamView.update(x + scene.ox(), y + scene.oy(),
                            z + scene.oz(), dx, dy, dz,
                            2f * (float) Math.atan(Math.tan(verticalFov / 2f)
                            * width / height), scene.boxes(),
                            illumination, environment, FarWorldBridge.ready(),
                            !orthographic);
                }
                Telemetry.part(Telemetry.Stage.WORLD_VIEW, viewStart, viewCpu, -1);
                long cameraStart = Telemetry.start();
                long cameraCpu = Telemetry.cpuNanos();
                // Top-down orthographic frames use TopDown's projection. All other frames use the
                // perspective projection built from the camera position and direction.
                Matrix4f projection = orthographic
                        ? TopDown.projection((float) width / height,
                        new Camera.View(new Vector3f(x, y, z),
                        new Vector3f(dx, dy, dz), false), verticalFov, true,
                        topDownDistance)
                        : ViewMath.projection((float) width / height, x, y, z, dx, dy, dz, verticalFov);
                Telemetry.part(Telemetry.Stage.WORLD_CAMERA, cameraStart, cameraCpu, -1);
                Telemetry.time(Telemetry.Stage.WORLD_SETUP, worldSetupStart);
                Telemetry.Gpu.mark(Telemetry.Stage.WORLD_SETUP);
                WorldWarp.begin(scene, x, y, authorRender == null && !topDown);
                // The lights chosen for this projection feed the fog, the material uploads and the
                // rain.
                var selectedLights = lightView.select(indexedLights, projection, scene.ox(),
                        scene.oy(), scene.oz());
                long fogStart = Telemetry.start();
                WorldAtmosphere.volume(projection, width, height, scene, enclosure, lighting, x, y,
                        z, selectedLights, torch, radial);
                Telemetry.time(Telemetry.Stage.FOG, fogStart);
                Telemetry.Gpu.mark(Telemetry.Stage.FOG);
                long skyStart = Telemetry.start();
                Sky.draw(lighting, projection, new Vector3f(x, y, z));
                Telemetry.time(Telemetry.Stage.SKY, skyStart);
                Telemetry.Gpu.mark(Telemetry.Stage.SKY);
                // The far world can be drawn here before the near geometry, after the surfaces
                // (compositeFar), or after the actors through its depth (depthFar). When neither
                // flag holds, it is drawn here.
                boolean compositeFar = ScenarioRendering.visibleFar() && !orthographic
                        && authorRender == null
                        && ScenarioRendering.compositeFog()
                        && WorldAtmosphere.hasVolume() && frameOutput.hdr();
                boolean depthFar = ScenarioRendering.depthFar() && !orthographic
                        && authorRender == null && frameOutput.hdr();
                boolean farVisible = false;
                if (!compositeFar && !depthFar) {
                    long farStart = Telemetry.start();
                    farVisible = FarWorldBridge.render(scene, lighting, x + scene.ox(),
                            y + scene.oy(), z + scene.oz(), dx, dy, dz, verticalFov,
                            !orthographic, authorRender != null);
                    // After a visible far world, depth is either cleared (legacy mode) or kept as
                    // background depth.
                    if (farVisible) {
                        if (ScenarioRendering.backgroundDepthLegacy()) {
                            glClear(GL_DEPTH_BUFFER_BIT);
                        } else {
                            farVisibility.retainBackgroundDepth(frameOutput, width, height);
                        }
                    }
                    Telemetry.time(Telemetry.Stage.FAR_WORLD, farStart);
                    Telemetry.Gpu.mark(Telemetry.Stage.FAR_WORLD);
                    WorldFastTrack.phase(scene, "far_drawn");
                }
                if (ScenarioRendering.earlySubmission()) {
                    glFlush();
                }
                long uploadStart = Telemetry.start();
                long uniformStart = Telemetry.start();
                int uniformScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_UNIFORMS);
                if (LightingExperiment.active()) {
                    LightingExperiment.prepare();
                    Telemetry.Gpu.mark(Telemetry.Stage.NATIVE_LIGHT_UPLOAD);
                }
                RoadSurface.uploadMask();
                // Shared per-material uploads. Ids of 0 are programs not in use this frame and are
                // skipped. StreamFade applies fade to every program except skin.
                for (int materialProgram : new int[] {sceneProgram, skinProgram, staticProgram, groundProgram,
                        nativeSurfaceProgram, groundPrepassProgram, RoadSurface.program(), treeProgram,
                        impostorProgram, vehicleProgramSet[0], vehicleProgramSet[1], vehicleProgramSet[2]}) {
                    if (materialProgram == 0) continue;
                    StreamFade.upload(materialProgram, scene, materialProgram != skinProgram);
                    AuthorScene.upload(materialProgram, authorRender, scene, x, y, z);
                    TopDownVisibility.upload(materialProgram, topDown, scene,
                            bodyX + motionPrediction.x, bodyY + motionPrediction.y,
                            bodyZ, x, y, z);
                    // The lighting experiment replaces the light, point-shadow and enclosure
                    // uploads with its own. Sun shadows are uploaded only when its sun is on.
                    if (LightingExperiment.active()) {
                        Lighting.upload(materialProgram, lighting);
                        if (LightingExperiment.sun()) {
                            ShadowMap.upload(materialProgram);
                            ActorShadows.upload(materialProgram);
                        }
                        LightingExperiment.upload(materialProgram, scene);
                    } else {
                        Lights.upload(materialProgram, selectedLights, scene);
                        Lighting.upload(materialProgram, lighting);
                        ShadowMap.upload(materialProgram);
                        PointShadows.upload(materialProgram);
                        Enclosure.upload(materialProgram, enclosure, scene);
                        ActorShadows.upload(materialProgram);
                    }
                    Torch.upload(materialProgram, torch, scene);
                    RadialLights.upload(materialProgram, radial, scene);
                    ScenarioRendering.upload(materialProgram,
                            materialProgram == treeProgram || materialProgram == impostorProgram);
                    WorldAtmosphere.upload(materialProgram, lighting, x, y, z,
                            WorldAtmosphere.enabled());
                    WorldWarp.upload(materialProgram);
                }
                // The tree depth program gets only the warp, fade, author and top-down uniforms.
                if (treeDepthProgram != 0) {
                    WorldWarp.upload(treeDepthProgram);
                    StreamFade.upload(treeDepthProgram, scene, true);
                    AuthorScene.upload(treeDepthProgram, authorRender, scene, x, y, z);
                    TopDownVisibility.upload(treeDepthProgram, topDown, scene,
                            bodyX + motionPrediction.x, bodyY + motionPrediction.y, bodyZ, x, y, z);
                }
                long clipUploadStart = Telemetry.start();
                int clipScope = Telemetry.Gpu.scope(Telemetry.Stage.VEHICLE_CLIP_UPLOAD);
                VehicleClipping.bind();
                // The depth-only and tree depth programs get the clipping uniforms just as the
                // colour programs do.
                for (int clippedProgram : new int[] {sceneProgram, groundProgram, nativeSurfaceProgram,
                        groundPrepassProgram, sceneDepthProgram, groundDepthProgram, skinProgram, staticProgram,
                        treeProgram, treeDepthProgram, impostorProgram, RoadSurface.program()}) {
                    if (clippedProgram != 0) {
                        VehicleClipping.upload(clippedProgram);
                    }
                }
                Telemetry.Gpu.scopeEnd(clipScope);
                Telemetry.time(Telemetry.Stage.VEHICLE_CLIP_UPLOAD, clipUploadStart);
                Telemetry.Gpu.scopeEnd(uniformScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_UNIFORMS, uniformStart);
                long worldBufferStart = Telemetry.start();
                int worldBufferScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_WORLD_BUFFERS);
                // At this point the world buffers re-sync only when the scene version changes.
                if (sceneVersion != scene.version()) {
                    worldBuffers.syncFrame(WorldGeometry.forScene(scene));
                    sceneVersion = scene.version();
                }
                Telemetry.Gpu.scopeEnd(worldBufferScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_WORLD_BUFFERS, worldBufferStart);
                long groundBindingStart = Telemetry.start();
                int groundBindingScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_GROUND_BINDINGS);
                SurfaceRenderer.Batch[] groundBatches = groundBindings.ground(scene, groundTextures, authorRender);
                Telemetry.Gpu.scopeEnd(groundBindingScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_GROUND_BINDINGS, groundBindingStart);
                long cameraGroupStart = Telemetry.start();
                int cameraGroupScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_CAMERA_GROUPS);
                // The furniture probe draws are set first. When camera groups are on, the draws
                // are then set again from cameraGroups.
                surfaceRenderer.cameraDraws(furnitureCameraProbe.prepare(scene.geometry(), worldBuffers,
                        authorRender == null && ScenarioRendering.furnitureProbe(),
                        ScenarioRendering.omitFurniture()));
                var cameraGroups = cameraVisibility.prepare(scene.geometry(), worldBuffers, projection,
                        scene.ox(), scene.oy(), scene.oz(), scene.version(), width, height,
                        authorRender == null && ScenarioRendering.cameraGroups(),
                        !topDown && ScenarioRendering.cameraOcclusion());
                if (ScenarioRendering.cameraGroups()) {
                    surfaceRenderer.cameraDraws(cameraGroups, false);
                }
                surfaceRenderer.modelVisibility(cameraVisibility,
                        authorRender == null && ScenarioRendering.furnitureProbe()
                        && ScenarioRendering.omitFurniture());
                Telemetry.Gpu.scopeEnd(cameraGroupScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_CAMERA_GROUPS, cameraGroupStart);
                long regionBindingStart = Telemetry.start();
                int regionBindingScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_REGION_BINDINGS);
                SurfaceRenderer.Batch[] regionBatches = regionBindings.regions(regionPreview == null
                        ? List.of() : regionPreview.surfaces(), regionTextures);
                Telemetry.Gpu.scopeEnd(regionBindingScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_REGION_BINDINGS, regionBindingStart);
                long surfaceUniformStart = Telemetry.start();
                int surfaceUniformScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_UNIFORMS);
                AuthorScene.protectOpaque(sceneProgram, authorRender);
                AuthorScene.protectOpaque(sceneDepthProgram, authorRender);
                // The mesh origin is the scene origin when geometry uses world coordinates, and
                // zero otherwise.
                boolean worldCoordinates = scene.geometry() != null
                        && scene.geometry().worldCoordinates();
                for (int surfaceProgram : new int[] {sceneProgram, groundProgram, nativeSurfaceProgram,
                        groundPrepassProgram, sceneDepthProgram, groundDepthProgram}) {
                    if (surfaceProgram == 0) continue;
                    // Depth-only programs are not bound here. Instead they get the WorldWarp
                    // upload plus the fade, author and top-down uniforms that the colour programs
                    // received in the earlier loop.
                    boolean depthOnly = surfaceProgram == sceneDepthProgram || surfaceProgram == groundDepthProgram;
                    if (depthOnly) {
                        WorldWarp.upload(surfaceProgram);
                    } else {
                        glUseProgram(surfaceProgram);
                    }
                    DrawUniforms uniforms = DrawUniforms.shared(surfaceProgram);
                    RoadSurface.bindCoverage(surfaceProgram, authorRender == null);
                    glUniform3f(uniforms.at(DrawUniforms.Slot.ROAD_ORIGIN),
                            scene.ox(), scene.oy(), scene.oz());
                    if (depthOnly) {
                        StreamFade.upload(surfaceProgram, scene, true);
                        AuthorScene.upload(surfaceProgram, authorRender, scene, x, y, z);
                        TopDownVisibility.upload(surfaceProgram, topDown, scene,
                                bodyX + motionPrediction.x, bodyY + motionPrediction.y, bodyZ, x, y, z);
                    } else {
                        StreamFade.bind(surfaceProgram);
                    }
                    glUniform2f(uniforms.at(DrawUniforms.Slot.VIEWPORT), width, height);
                    glUniform3f(uniforms.at(DrawUniforms.Slot.MESH_ORIGIN),
                            worldCoordinates ? scene.ox() : 0f,
                            worldCoordinates ? scene.oy() : 0f,
                            worldCoordinates ? scene.oz() : 0f);
                }
                Telemetry.Gpu.scopeEnd(surfaceUniformScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_UNIFORMS, surfaceUniformStart);
                long modelPrepareStart = Telemetry.start();
                int modelPrepareScope = Telemetry.Gpu.scope(Telemetry.Stage.UPLOAD_MODEL_PREPARE);
                surfaceRenderer.programs(sceneProgram, groundProgram, sceneDepthProgram, groundDepthProgram,
                        vao, auxVertexArray);
                surfaceRenderer.nativeProgram(ScenarioRendering.nativeSurfaceShader()
                        && !LightingExperiment.active() ? nativeSurfaceProgram : 0);
                opaqueFog.groundCompanion(nativeSurfaceProgram);
                surfaceRenderer.prepassedProgram(groundPrepassProgram);
                opaqueFog.prepassedCompanion(groundPrepassProgram);
                surfaceRenderer.begin(projection, x, y, z, scene.ox(), scene.oy(), scene.oz(), worldCoordinates);
                Telemetry.Gpu.scopeEnd(modelPrepareScope);
                Telemetry.time(Telemetry.Stage.UPLOAD_MODEL_PREPARE, modelPrepareStart);
                Telemetry.time(Telemetry.Stage.UPLOAD, uploadStart);
                Telemetry.Gpu.mark(Telemetry.Stage.UPLOAD);
                long prepassStart = Telemetry.start();
                WorldFastTrack.phase(scene, "material_setup");
                // DepthPrepass decides on each frame, using triangle counts, the light count, the
                // size, the projection and the scene version. The last argument says whether model
                // triangles exceed 150,000.
                boolean prepassed = DepthPrepass.begin(depthPrepassEnabled, worldBuffers.triangles,
                        indexedLights.size(), width, height, projection, System.nanoTime(),
                        scene.version(), worldBuffers.modelTriangles > 150000);
                if (prepassed) {
                    try {
                        // Colour writes are off, so only depth is written. finally restores colour
                        // writes and resets the surface counters even if a draw throws.
                        glColorMask(false, false, false, false);
                        surfaceRenderer.opaque(true);
                        if (ScenarioRendering.cameraModelOccluders()) {
                            surfaceRenderer.earlyModelDepth();
                        }
                        surfaceRenderer.queryAfterOpaque(cameraVisibility, true);
                        if (ScenarioRendering.cameraModelOccluders()) {
                            surfaceRenderer.remainingDepth(groundBatches);
                        } else {
                            surfaceRenderer.ground(groundBatches, false, true);
                        }
                        if (authorRender == null) {
                            RoadSurface.draw(projection, scene, x, y, z, true, false);
                        }
                    } finally {
                        surfaceRenderer.resetCounters();
                        glColorMask(true, true, true, true);
                    }
                }
                Telemetry.time(Telemetry.Stage.DEPTH_PREPASS, prepassStart);
                Telemetry.Gpu.mark(Telemetry.Stage.DEPTH_PREPASS);
                long opaqueStart = Telemetry.start();
                surfaceRenderer.prepassedColor(prepassed);
                boolean fogComposite = opaqueFog.begin(frameOutput, width, height,
                        ScenarioRendering.compositeFog() && WorldAtmosphere.hasVolume()
                        && authorRender == null, sceneProgram, groundProgram);
                cameraVisibility.resolveCurrent();
                surfaceRenderer.opaque(false);
                // Without a prepass, the camera visibility queries run after the colour opaque
                // pass instead.
                if (!prepassed) {
                    surfaceRenderer.queryAfterOpaque(cameraVisibility, false);
                }
                Telemetry.time(Telemetry.Stage.WORLD_OPAQUE, opaqueStart);
                Telemetry.Gpu.mark(Telemetry.Stage.WORLD_OPAQUE);
                long surfacesStart = Telemetry.start();
                cameraVisibility.resolveCurrent();
                long groundStart = Telemetry.start();
                int groundScope = Telemetry.Gpu.scope(Telemetry.Stage.SURFACE_GROUND);
                try {
                    surfaceRenderer.ground(groundBatches, false, false);
                } finally {
                    Telemetry.Gpu.scopeEnd(groundScope);
                    Telemetry.time(Telemetry.Stage.SURFACE_GROUND, groundStart);
                }
                if (authorRender == null) {
                    RoadSurface.draw(projection, scene, x, y, z, false, fogComposite);
                }
                long regionStart = Telemetry.start();
                int regionScope = Telemetry.Gpu.scope(Telemetry.Stage.SURFACE_REGIONS);
                try {
                    drawRegions(regionPreview, regionBatches, false, scene);
                } finally {
                    Telemetry.Gpu.scopeEnd(regionScope);
                    Telemetry.time(Telemetry.Stage.SURFACE_REGIONS, regionStart);
                }
                if (compositeFar) {
                    Telemetry.time(Telemetry.Stage.WORLD_SURFACES, surfacesStart);
                    Telemetry.Gpu.mark(Telemetry.Stage.WORLD_SURFACES);
                    long farStart = Telemetry.start();
                    // Surface timing stops here and restarts after the far world, so the far draw
                    // is not counted as surfaces.
                    farVisible = renderFarWorld(scene, lighting, x + scene.ox(),
                            y + scene.oy(), z + scene.oz(), dx, dy, dz, verticalFov);
                    Telemetry.time(Telemetry.Stage.FAR_WORLD, farStart);
                    Telemetry.Gpu.mark(Telemetry.Stage.FAR_WORLD);
                    WorldFastTrack.phase(scene, "far_drawn");
                    surfacesStart = Telemetry.start();
                }
                long fogCompositeStart = Telemetry.start();
                int fogCompositeScope = Telemetry.Gpu.scope(Telemetry.Stage.SURFACE_FOG_COMPOSITE);
                try {
                    if (fogComposite) {
                        WorldAtmosphere.uploadView(opaqueFog.program());
                        opaqueFog.finish(sceneProgram, groundProgram);
                    }
                } finally {
                    Telemetry.Gpu.scopeEnd(fogCompositeScope);
                    Telemetry.time(Telemetry.Stage.SURFACE_FOG_COMPOSITE, fogCompositeStart);
                }
                long decalStart = Telemetry.start();
                int decalScope = Telemetry.Gpu.scope(Telemetry.Stage.SURFACE_DECALS);
                try {
                    surfaceRenderer.decals(groundBatches, false);
                    if (regionPreview != null) {
                        surfaceRenderer.decals(regionBatches, true);
                    }
                    // Decals may change StreamFade state, so the ground and native surface
                    // programs receive it again.
                    StreamFade.upload(groundProgram, scene, true);
                    StreamFade.upload(nativeSurfaceProgram, scene, true);
                } finally {
                    Telemetry.Gpu.scopeEnd(decalScope);
                    Telemetry.time(Telemetry.Stage.SURFACE_DECALS, decalStart);
                }
                long itemStart = Telemetry.start();
                int itemScope = Telemetry.Gpu.scope(Telemetry.Stage.SURFACE_ITEMS);
                try {
                    // Author frames draw item icons only when their furniture layer is on.
                    if (authorRender == null || authorRender.layers().furniture()) {
                        drawItemIcons(itemIcons, itemTextures, projection, scene, x, y, z);
                    }
                } finally {
                    Telemetry.Gpu.scopeEnd(itemScope);
                    Telemetry.time(Telemetry.Stage.SURFACE_ITEMS, itemStart);
                }
                Telemetry.Stage surfaceStage = compositeFar
                        ? Telemetry.Stage.SURFACE_FINISH
                        : Telemetry.Stage.WORLD_SURFACES;
                Telemetry.time(surfaceStage, surfacesStart);
                Telemetry.Gpu.mark(surfaceStage);
                Telemetry.start();
                TreeRenderer.viewSize(width, height, indexedLights.size());
                TreeRenderer.highlight(objectHighlight == null
                        ? null : objectHighlight.mesh().tree());
                TreeRenderer.draw(scene, projection, x, y, z);
                Telemetry.Gpu.mark(Telemetry.Stage.TREES);
                long propStart = Telemetry.start();
                // Props draw with texture unit 0 active. When culling is off, every prop is
                // counted as submitted.
                glBindVertexArray(propVertexArray);
                glActiveTexture(GL_TEXTURE0);
                propVisibility.begin(projection, scene.ox(), scene.oy(), scene.oz());
                if (authorRender == null || authorRender.layers().furniture()) {
                    for (int i = 0; i < props.size(); i++) {
                        WorldProps.Prop prop = props.get(i);
                        ModelMesh mesh = prop.model().mesh;
                        if (!ScenarioRendering.cullNativeProps()) {
                            propVisibility.submitted++;
                            drawProp(prop, propTextures[i], projection, scene, x, y, z);
                        } else if (propVisibility.visible(mesh.minXyz, mesh.maxXyz, prop.world())) {
                            drawProp(prop, propTextures[i], projection, scene, x, y, z);
                        }
                    }
                }
                // VehicleRenderer may bind its own vertex arrays, so the prop array is bound again
                // afterwards.
                VehicleRenderer.draw(vehicles, projection, x, y, z, third);
                glBindVertexArray(propVertexArray);
                Telemetry.time(Telemetry.Stage.PROPS, propStart);
                Telemetry.Gpu.mark(Telemetry.Stage.PROPS);
                long actorStart = Telemetry.start();
                int drawnActors = 0;
                // Author frames reset the author uniforms on the model programs by uploading with
                // no author render.
                if (authorRender != null) {
                    AuthorScene.upload(skinProgram, null, scene, x, y, z);
                    AuthorScene.upload(staticProgram, null, scene, x, y, z);
                }
                // Weapons, and fallback copies whose corpse is visible, are skipped. Body fade
                // applies only to the player's body, and view-model scaling applies only outside
                // top-down and third person.
                for (CharacterDraw character : characters) {
                    if (authorRender != null && !authorRender.layers().character()) continue;
                    if (!character.visible() || character.weapon
                        || character.fallbackFor != null
                        && character.fallbackFor.visible()) continue;
                    for (Part part : character.parts) {
                        drawPart(part, projection, x, y, z,
                            character.body ? bodyFade : 0f, character,
                                !topDown && !third ? viewModelScale : 0f);
                        // Under controlled diagnostics, drawing the body's textured primary hand
                        // model records a HeldFrame for heldVisible and heldPoseReady.
                        if (ScenarioDiagnostics.controlled() && character.body
                                && part.textureId != 0
                                && part.data.modelInstance
                                == character.character.primaryHandModel) {
                            heldFrame = new HeldFrame(part.data.modelInstance,
                                    now, capturedAt, vehicleAiming,
                                    vehicleAds);
                        }
                    }
                    if (character.character instanceof IsoAnimal animal
                            && !character.parts.isEmpty()
                            && character.parts.stream().allMatch(part -> part.textureId != 0)) {
                        AnimalModels.rendered(animal);
                    }
                    // Marking the corpse as drawn releases its retained death image at the next
                    // capture.
                    if (character.corpse != null) character.corpse.rendered = true;
                    drawnActors++;
                }
                modelCount = drawnActors;
                AnimalDeathProbe probe = animalDeathProbe;
                // The probe counts characters on each frame, after the actors are drawn.
                if (probe != null) probe.frame(characters);
                Telemetry.time(Telemetry.Stage.ACTORS, actorStart);
                Telemetry.Gpu.mark(Telemetry.Stage.ACTORS);
                long effectsStart = Telemetry.start();
                if (depthFar) {
                    long farStart = Telemetry.start();
                    farVisible = farVisibility.renderDepth(frameOutput, width, height,
                            () -> FarWorldBridge.render(scene, lighting, x + scene.ox(), y + scene.oy(),
                                    z + scene.oz(), dx, dy, dz, verticalFov, true, false));
                    Telemetry.time(Telemetry.Stage.FAR_WORLD, farStart);
                    Telemetry.Gpu.mark(Telemetry.Stage.FAR_WORLD);
                    WorldFastTrack.phase(scene, "far_drawn");
                    effectsStart = Telemetry.start();
                }
                // The blobs were captured against the captured origin, so they are offset by the
                // captured origin minus the current origin.
                if (ShadowQuality.enabled()
                        && (authorRender == null || authorRender.layers().furniture()))
                    ContactShadows.draw(itemContactShadows, projection, scene,
                            capturedScene.ox() - scene.ox(),
                            capturedScene.oy() - scene.oy(),
                            capturedScene.oz() - scene.oz(), 0f, 0f);
                if (authorRender == null) CampfireContact.draw(
                    projection, scene, indexedLights, props);
                surfaceRenderer.cables();
                if (authorRender == null) {
                    long rainStart = Telemetry.start();
                    Telemetry.Gpu.mark(Telemetry.Stage.EFFECTS);
                    RainRenderer.draw(projection, width, height, scene, enclosure,
                            lighting, x, y, z, topDown
                                    ? bodyX + motionPrediction.x - scene.ox() : x,
                            topDown
                                    ? bodyY + motionPrediction.y - scene.oy() : y,
                            topDown ? bodyZ - scene.oz() : z, topDown,
                            orthographic, new Vector3f(dx, dy, dz), rain, selectedLights, torch, radial);
                    Telemetry.time(Telemetry.Stage.RAIN, rainStart);
                    Telemetry.Gpu.mark(Telemetry.Stage.RAIN);
                    LightningRenderer.draw(projection, width, height, scene,
                            lighting, x, y, z, lightning);
                    long campfireStart = Telemetry.start();
                    Telemetry.Gpu.mark(Telemetry.Stage.EFFECTS);
                    Campfire.draw(projection, scene, indexedLights, x, y, z);
                    Telemetry.time(Telemetry.Stage.CAMPFIRE, campfireStart);
                    Telemetry.Gpu.mark(Telemetry.Stage.CAMPFIRE);
                }
                // A second, blended pass of ground and regions, after the effects.
                surfaceRenderer.ground(groundBatches, true, false);
                drawRegions(regionPreview, regionBatches, true, scene);
                VehicleRenderer.glass(vehicles, projection, x, y, z, third);
                if (author == null) drawShotTraces(projection, presentation.traces(), scene, presentation.at());
                Telemetry.time(Telemetry.Stage.EFFECTS, effectsStart);
                Telemetry.Gpu.mark(Telemetry.Stage.EFFECTS);
                long imageStart = Telemetry.start();
                // Resolves the world image with the image settings. The outlines and overlays
                // below draw into outputFramebuffer.
                frameOutput.resolve(presentation.image());
                WorldAtmosphere.endOutput();
                Telemetry.time(Telemetry.Stage.IMAGE_OUTPUT, imageStart);
                Telemetry.Gpu.mark(Telemetry.Stage.IMAGE_OUTPUT);
                long outlineStart = Telemetry.start();
                // sRGB writes are off for outlines and overlays, and finally restores the host's
                // setting.
                glDisable(GL_FRAMEBUFFER_SRGB);
                // Each outlined, visible character draws its parts as a mask inside TargetOutline.
                // targetMaskActive is reset in finally even if a part draw throws.
                for (CharacterDraw character : characters) {
                    if (character.outline == null || !character.visible()) continue;
                    NativeOutline outline = character.outline;
                    TargetOutline.draw(outputFramebuffer, width, height,
                            outline.red(), outline.green(),
                            outline.blue(), 0f, outline.alpha(), () -> {
                        targetMaskActive = true;
                        try {
                            for (Part part : character.parts) {
                                drawPart(part, projection, x, y, z, 0f, character,
                                        !topDown && !third ? viewModelScale : 0f);
                            }
                        } finally {
                            targetMaskActive = false;
                        }
                    });
                }
                if (objectHighlight != null) {
                    ObjectHighlightRenderer.draw(objectHighlight, outputFramebuffer,
                            width, height, projection, scene, () -> {
                        glBindVertexArray(propVertexArray);
                        targetMaskActive = true;
                        try {
                            for (int i = 0; i < highlightTextures.length; i++) {
                                if (highlightTextures[i] == 0) continue;
                                drawProp(objectHighlight.mesh().models().get(i),
                                        highlightTextures[i], projection, scene, x, y, z);
                            }
                            // The clicked object is matched against live actors and corpse bodies.
                            for (CharacterDraw actor : characters) {
                                if (!actor.visible() || actor.character != clickedObject
                                        && (actor.corpse == null
                                        || actor.corpse.body() != clickedObject)) continue;
                                for (Part part : actor.parts) {
                                    drawPart(part, projection, x, y, z, 0f, actor,
                                            !topDown && !third ? viewModelScale : 0f);
                                }
                            }
                            for (var vehicle : vehicles) {
                                if (vehicle.pose.key() == clickedObject) {
                                    VehicleRenderer.outline(vehicle, projection, x, y, z, third);
                                }
                            }
                            if (objectHighlight.mesh().tree() != null) {
                                TreeRenderer.outline(scene, objectHighlight.mesh().tree(),
                                        projection, x, y, z);
                            }
                        } finally {
                            targetMaskActive = false;
                        }
                    });
                }
                TopDownCursor.draw(nativeCursor, projection, scene, dx, dy);
                CursorPlacement.draw(placement, projection, scene, outputFramebuffer,
                        width, height, () -> {
                    glBindVertexArray(propVertexArray);
                    targetMaskActive = true;
                    try {
                        // The placement models are the last entries of props, so this loop starts
                        // at props.size() minus their count. With 12 props and 2 placement models,
                        // it draws indices 10 and 11.
                        for (int i = props.size() - placement.models().size(); i < props.size(); i++) {
                            if (propTextures[i] != 0)
                                drawProp(props.get(i), propTextures[i], projection, scene, x, y, z);
                        }
                    } finally {
                        targetMaskActive = false;
                    }
                });
                if (author == null) EmitterDebugRenderer.draw(projection, scene);
                if (author == null) VehicleSeatHighlight.draw(seatTarget, vehicles, scene,
                        projection, outputFramebuffer, width, height);
                if (author == null) VehicleSeatDebug.draw(vehicles, projection, scene);
                if (author == null && presentation.visibleUi()) {
                    drawSearchHints(projection, searchHints,
                            bodyX + motionPrediction.x,
                            bodyY + motionPrediction.y, bodyZ, scene);
                }
                glBindVertexArray(propVertexArray);
                Telemetry.time(Telemetry.Stage.EFFECTS, outlineStart);
                Telemetry.Gpu.mark(Telemetry.Stage.EFFECTS);
                long blitStart = Telemetry.start();
                // The world image is the read source for the blit, and ChunkDebug draws before it.
                glBindFramebuffer(GL_READ_FRAMEBUFFER, outputFramebuffer);
                if (author == null) ChunkDebug.draw(scene, projection,
                    scene.ox(), scene.oy(), scene.oz(), width, height);
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawTarget);
                // Loading frames do not blit. Copies of the same size use nearest filtering, and
                // copies of different sizes use linear filtering.
                if (!loading) {
                    glBlitFramebuffer(0, 0, width, height,
                            0, 0, visibleWidth, visibleHeight, GL_COLOR_BUFFER_BIT,
                            width == visibleWidth && height == visibleHeight
                                    ? GL_NEAREST : GL_LINEAR);
                }
                // Overlays drawn after the blit use the window size.
                glViewport(0, 0, visibleWidth, visibleHeight);
                if (!loading && author == null && presentation.visibleUi() && (crosshair || interactionDot)) {
                    drawReticle(spread, feedback,
                        !interactionDot && target, verticalFov,
                        interactionDot, visibleWidth, visibleHeight);
                }
                if (!loading && author == null) {
                    DeviceCaptionLayer.draw(captions, projection, scene.ox(),
                            scene.oy(), scene.oz(), visibleWidth, visibleHeight);
                }
                if (!loading) presented = true;
                InteractionScenario.rendered(scene, visibleLights);
                if (authorRender == null && !loading) {
                    openingFrames.rendered(System.nanoTime());
                }
                AssetReloadScenario.rendered(scene);
                ChunkBenchmark.rendered(scene);
                // Logged once per window size change, along with the host framebuffer and the
                // inherited viewport.
                if (outputWidth != visibleWidth || outputHeight != visibleHeight) {
                    outputWidth = visibleWidth;
                    outputHeight = visibleHeight;
                    System.out.println("[pz3d] Output " + visibleWidth + "x" + visibleHeight
                            + ", framebuffer=" + drawTarget
                            + "; inherited viewport="
                            + viewportBuffer.get(0) + ","
                            + viewportBuffer.get(1) + ","
                            + viewportBuffer.get(2) + ","
                            + viewportBuffer.get(3));
                }
                Telemetry.time(Telemetry.Stage.BLIT, blitStart);
                Telemetry.Gpu.mark(Telemetry.Stage.BLIT);
                frameMs = (int) ((System.nanoTime() - now) / 1_000_000L);
                long nowNs = System.nanoTime();
                // The window restarts on the first frame or when it is older than 2 s. Once it
                // spans at least 0.5 s, fps is the frame count divided by the elapsed time; for
                // example, 31 frames over 0.52 s give round(59.6) = 60.
                if (fpsWindowStart == 0L || nowNs - fpsWindowStart > 2_000_000_000L) {
                    fpsWindowStart = nowNs;
                    fpsFrameCount = 0;
                }
                fpsFrameCount++;
                if (nowNs - fpsWindowStart >= 500_000_000L) {
                    fps = (int) Math.round(fpsFrameCount * 1_000_000_000.0
                        / (nowNs - fpsWindowStart));
                    fpsFrameCount = 0;
                    fpsWindowStart = nowNs;
                }
                // Lights count as resident only outside the lighting experiment, with freezes 1
                // and 2 off, and, when shadows are on, with no pending point or index shadows and
                // no pinned sun.
                boolean lightsResident = !LightingExperiment.active()
                        && !ScenarioRendering.freeze(1)
                        && !ScenarioRendering.freeze(2)
                        && (!ShadowQuality.enabled()
                        || PointShadows.pending == 0
                        && PointShadows.indexPending == 0
                        && ShadowMap.pinnedSun() == null);
                if (loading) {
                    if (loadingDependenciesReady) {
                        WorldFastTrack.loadingDrawn(scene, worldLoad,
                                farVisible, lightsResident);
                    }
                } else {
                    WorldFastTrack.drawn(scene, worldLoad,
                            farVisible, lightsResident);
                }
            } catch (Throwable e) {
                Main.fail("OpenGL", e);
            } finally {
                // The frame helpers are ended in finally even after a failure, and then the saved
                // bindings are restored.
                opaqueFog.cancel(sceneProgram, groundProgram);
                WorldAtmosphere.endOutput();
                WorldWarp.end();
                TopDownVisibility.end();
                TreeRenderer.endFrame();
                Telemetry.Gpu.end();
                LampBudget.end();
                long restoreStart = Telemetry.start();
                glBindFramebuffer(GL_READ_FRAMEBUFFER, readTarget);
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawTarget);
                glBindRenderbuffer(GL_RENDERBUFFER, renderbuffer);
                glBindVertexArray(vertexArray);
                glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer);
                glUseProgram(program);
                glActiveTexture(activeTexture);
                // The pop restores attribute state, and then the sRGB setting and texture bindings
                // are set back explicitly.
                GraphicsState.pop();
                if (srgbEnabled) glEnable(GL_FRAMEBUFFER_SRGB);
                else glDisable(GL_FRAMEBUFFER_SRGB);
                for (int i = 0; i < textures.length; i++) {
                    glActiveTexture(GL_TEXTURE1 + i);
                    glBindTexture(GL_TEXTURE_2D, textures[i]);
                }
                glActiveTexture(activeTexture);
                glActiveTexture(GL_TEXTURE2);
                glBindTexture(GL_TEXTURE_2D_ARRAY, activeArray);
                glActiveTexture(GL_TEXTURE6);
                glBindTexture(GL_TEXTURE_BUFFER, shadowArray);
                glActiveTexture(GL_TEXTURE9);
                glBindTexture(GL_TEXTURE_BUFFER, spotArray);
                glActiveTexture(activeTexture);
                // Uniform buffer binding point 7 and the general uniform buffer binding are
                // restored last.
                glBindBufferBase(GL_UNIFORM_BUFFER, 7, nativeUniformBinding);
                glBindBuffer(GL_UNIFORM_BUFFER, sharedUniformBinding);
                Telemetry.time(Telemetry.Stage.RENDER_RESTORE, restoreStart);
                Telemetry.time(Telemetry.Stage.RENDER_CPU, now);
                DepthPrepass.frameEnd(now);
                textureWork.frameTime(System.nanoTime() - now);
                FrameTrace.end(Telemetry.start(), Telemetry.cpuNanos());
            }
        }

        /**
         * Gathers up to 24 shadow casters: visible, non-weapon actors within 20 units of the
         * camera with their textured parts, plus the vehicles, sorted nearest first. With 30
         * candidates, only the nearest 24 are returned, as a subList view of the list.
         */
        private List<ActorShadows.Actor> shadowActors() {
            ArrayList<ActorShadows.Actor> actors = new ArrayList<>();
            for (CharacterDraw character : characters) {
                if (authorRender != null && !authorRender.layers().character()) continue;
                if (!character.visible() || character.weapon
                    || character.parts.isEmpty()
                        || character.fallbackFor != null
                        && character.fallbackFor.visible()) continue;
                Vector3f position = character.parts.getFirst().world
                    .getTranslation(new Vector3f());
                // Comparing against 20 * 20 works on squared distances, so no square root is
                // needed.
                if (position.distanceSquared(new Vector3f(x, y, z))
                    > 20f * 20f) {
                    continue;
                }
                ArrayList<ActorShadows.Part> parts = new ArrayList<>();
                for (Part part : character.parts) {
                    if (part.textureId != 0) {
                        // When nativeWorld is set it is used in place of world, so the body's
                        // shadow follows upperWorld rather than the first-person matrix.
                        parts.add(new ActorShadows.Part(
                            part.data.nativeData(),
                            part.nativeWorld == null
                                ? part.world : part.nativeWorld,
                            part.textureId));
                    }
                }
                actors.add(new ActorShadows.Actor(position, parts));
            }
            VehicleRenderer.shadows(vehicles, actors);
            actors.sort(Comparator.comparingDouble(actor ->
                    actor.position().distanceSquared(new Vector3f(x, y, z))));
            return actors.subList(0, Math.min(24, actors.size()));
        }

        /**
         * Finishes each part's texture initializer and marks the frame as detached, so later draws
         * only reuse cached texture ids.
         */
        void detach() {
            detached = true;
            for (CharacterDraw actor : characters) {
                for (Part part : actor.parts) {
                    part.finishNative();
                }
            }
        }

        /**
         * Runs only once. It finishes the texture initializers, releases the lease and drains
         * pending leases.
         */
        @Override
        public void postRender() {
            if (postRendered) {
                return;
            }
            postRendered = true;
            for (CharacterDraw actor : characters) {
                for (Part part : actor.parts) {
                    part.finishNative();
                }
            }
            lease.release();
            FrameLease.drain();
        }

        /**
         * The lease callback. It releases the author cache entries, the vehicle draws and every
         * character draw, then empties the list.
         */
        private void releaseCharacters() {
            if (author != null) {
                ModelCache.release(this);
            }
            for (VehicleRenderer.Draw vehicle : vehicles) {
                vehicle.release();
            }
            for (CharacterDraw actor : characters) {
                actor.release();
            }
            characters.clear();
        }

        /**
         * Recomputes the camera and part matrices for the current scene and draw time. There are
         * five cases: loading, author, free camera, rider and on foot. Each sets x, y and z
         * relative to the current scene origin, and every case except loading rewrites part.world
         * from capturedWorld.
         */
        private void updateView(FramePresentation presentation) {
            // Loading frames keep the captured camera, re-expressed against the current origin.
            if (loading) {
                x = pivot.x + viewOffset.x - scene.ox();
                y = pivot.y + viewOffset.y - scene.oy();
                z = pivot.z + viewOffset.z - scene.oz();
                bodyFade = 0f;
                return;
            }
            if (authorRender != null) {
                Camera.View view = authorRender.view();
                x = view.origin().x - scene.ox();
                y = view.origin().y - scene.oy();
                z = view.origin().z - scene.oz();
                dx = view.direction().x;
                dy = view.direction().y;
                dz = view.direction().z;
                bodyFade = 0f;
                // Translating by the captured origin minus the current origin keeps captured parts
                // in place. For example, a captured ox of 100 and a current ox of 110 give -10
                // along x.
                Matrix4f world = new Matrix4f().translation(
                    capturedScene.ox() - scene.ox(),
                    capturedScene.oy() - scene.oy(),
                    capturedScene.oz() - scene.oz());
                for (CharacterDraw actor : characters) {
                    for (Part part : actor.parts) {
                        part.world.set(rebasePassenger(actor, world))
                            .mul(part.capturedWorld);
                    }
                }
                return;
            }
            if (freeCamera != null) {
                var runtimePose = presentation.freeCamera();
                // A fresh free-camera pose from presentation takes priority over the captured one.
                var pose = runtimePose == null ? freeCamera : runtimePose;
                var view = pose.view();
                x = view.origin().x - scene.ox();
                y = view.origin().y - scene.oy();
                z = view.origin().z - scene.oz();
                dx = view.direction().x;
                dy = view.direction().y;
                dz = view.direction().z;
                bodyFade = 0f;
                VehicleRenderer.update(vehicles, scene,
                        presentation.at(), generation);
                Matrix4f world = new Matrix4f().translation(
                    capturedScene.ox() - scene.ox(),
                    capturedScene.oy() - scene.oy(),
                    capturedScene.oz() - scene.oz());
                for (CharacterDraw actor : characters) {
                    for (Part part : actor.parts) {
                        part.world.set(rebasePassenger(actor, world))
                            .mul(part.capturedWorld);
                    }
                }
                // VehicleRenderer.lights rebuilds the torch state from the captured torch and the
                // free-camera origin.
                torch = VehicleRenderer.lights(vehicles, capturedTorch,
                        view.origin());
                return;
            }
            long frameAt = presentation.at();
            long motionStart = Telemetry.start();
            LookState.View look = presentation.look();
            // The prediction is updated from the captured pose, the input and the look at draw
            // time.
            motionPrediction.update(
                motionPose, presentation.input(), look.yaw(), frameAt);
            Matrix4f rigidVehicle = VehicleRenderer.update(
                vehicles, scene, frameAt, generation);
            // The rider's body fade targets 0 while aiming from a vehicle, and otherwise follows
            // VehicleLook.
            if (rider != null) {
                bodyFade = cameraBodyFade.update(generation, frameAt,
                        vehicleAiming ? 0f
                                : VehicleLook.bodyFade(third, look.yaw()));
                // The change in the first occupied vehicle's chassis since the rider pose is
                // folded into rigidVehicle.
                for (var vehicle : vehicles) {
                    if (!vehicle.occupied) continue;
                    rigidVehicle.mul(VehicleMotion.chassis(vehicle.pose))
                            .mul(VehicleMotion.chassis(rider.pose()).invert());
                    break;
                }
                Vector3f seat = rigidVehicle.transformPosition(
                        new Vector3f(bodyX, bodyY, bodyZ));
                Camera.View riderView = topDown
                        ? TopDown.view(seat.x, seat.y, seat.z, look.yaw(),
                                look.pitch(), topDownDistance)
                        : VehicleMotion.view(rider.pose(), rigidVehicle,
                                rider.eye(), rider.length(), third,
                                look.yaw(), look.pitch(),
                                InteractionIndex.forScene(scene),
                    Camera.distance() / Camera.MAX_DISTANCE, rider.hull());
                // In third person, pitch is limited in the chassis frame. The y component is
                // clamped to [-1, 1] before asin so that rounding cannot produce NaN.
                if (third && !topDown) {
                    var chassis = new Matrix4f(rigidVehicle)
                            .mul(VehicleMotion.chassis(rider.pose()));
                    float localPitch = (float) Math.asin(Math.clamp(chassis
                            .invert().transformDirection(new Vector3f(riderView.direction()))
                            .normalize().y, -1f, 1f));
                    LookState.limitPitch(look, localPitch);
                }
                x = riderView.origin().x - scene.ox();
                y = riderView.origin().y - scene.oy();
                z = riderView.origin().z - scene.oz();
                dx = riderView.direction().x;
                dy = riderView.direction().y;
                dz = riderView.direction().z;
                Matrix4f stationary =
                    new Matrix4f().translation(
                        capturedScene.ox() - scene.ox(),
                        capturedScene.oy() - scene.oy(),
                        capturedScene.oz() - scene.oz());
                Matrix4f vehicleWorld = VehicleMotion.rebase(
                    rigidVehicle,
                    new Vector3f(capturedScene.ox(), capturedScene.oy(),
                            capturedScene.oz()),
                    new Vector3f(scene.ox(), scene.oy(), scene.oz()));
                // The player's body follows the vehicle when a rider body exists. Other characters
                // stay put or follow their own vehicle.
                for (CharacterDraw actor : characters) {
                    for (Part part : actor.parts) {
                        part.world.set(actor.body && rider.body() != null
                                ? vehicleWorld : rebasePassenger(actor, stationary))
                                .mul(part.capturedWorld);
                    }
                }
                // The rider path starts from an empty beam list with the captured owner, so hand
                // torch beams are not carried over.
                torch = VehicleRenderer.lights(vehicles,
                        new Torch.State(List.of(), capturedTorch.owner()),
                        riderView.origin());
                return;
            }
            // Only the on-foot path reaches this timing call.
            Telemetry.time(Telemetry.Stage.MOTION_PREDICT, motionStart);
            // Third person orbits the captured pivot, while first person predicts the eye from the
            // body position and the change in look. The predicted horizontal motion is then added.
            Vector3f eye = third
                    ? new Vector3f(pivot)
                    : FirstPersonBody.predictEye(
                    pivot, new Vector3f(bodyX, bodyY, bodyZ),
                    capturedYaw, capturedPitch, capturedCameraFov,
                    look.yaw(), look.pitch(), capturedCameraFov);
            eye.add(motionPrediction.x, motionPrediction.y, 0f);
            // The rotation from the captured look to the current one. It turns the first-person
            // offset, the torch beams and the radial lights.
            Quaternionf lookDelta =
                new Quaternionf().rotationZ(look.yaw())
                    .rotateY(-look.pitch())
                    .mul(new Quaternionf().rotationZ(capturedYaw)
                    .rotateY(-capturedPitch).invert());
            // The direction comes from yaw and pitch. Yaw 0 and pitch 0 give (1, 0, 0), and a
            // pitch of 90 degrees gives (0, 0, 1).
            float pitchCos = (float) Math.cos(look.pitch());
            dx = (float) Math.cos(look.yaw()) * pitchCos;
            dy = (float) Math.sin(look.yaw()) * pitchCos;
            dz = (float) Math.sin(look.pitch());
            // Third person places the camera orbitDistance behind the eye, along the view.
            Vector3f localOffset = third
                ? new Vector3f(dx, dy, dz).mul(-orbitDistance)
                : lookDelta.transform(new Vector3f(viewOffset));
            Vector3f origin = third && !topDown
                ? Camera.thirdOrigin(eye,
                    new Vector3f(dx, dy, dz), look.yaw(), orbitDistance,
                    InteractionIndex.forScene(scene), shoulder)
                : new Vector3f(eye).add(localOffset);
            if (topDown) {
                var topView = topDownRenderView != null ? topDownRenderView
                        : TopDown.view(bodyX + motionPrediction.x,
                                bodyY + motionPrediction.y, bodyZ,
                                look.yaw(), look.pitch(), topDownDistance);
                origin = topView.origin();
                dx = topView.direction().x;
                dy = topView.direction().y;
                dz = topView.direction().z;
            }
            // The body fade target comes from the camera's horizontal and vertical distance to the
            // predicted body. First-person and top-down views use 0.
            float targetFade = third && !topDown
                    ? CameraBodyFade.target(
                    (float) Math.hypot(origin.x - bodyX - motionPrediction.x,
                            origin.y - bodyY - motionPrediction.y),
                    origin.z - bodyZ, bodyHeight)
                    : 0f;
            bodyFade = cameraBodyFade.update(generation, frameAt, targetFade);
            x = origin.x - scene.ox();
            y = origin.y - scene.oy();
            z = origin.z - scene.oz();
            // staticWorld rebases still actors, and upperWorld adds predicted motion for the body.
            // firstPersonWorld also rotates the body about its predicted position by the change in
            // yaw.
            Matrix4f staticWorld = new Matrix4f().translation(
                capturedScene.ox() - scene.ox(),
                capturedScene.oy() - scene.oy(),
                capturedScene.oz() - scene.oz());
            Matrix4f upperWorld = new Matrix4f(staticWorld).translateLocal(
                motionPrediction.x, motionPrediction.y, 0f);
            Matrix4f firstPersonWorld = new Matrix4f().translation(
                    bodyX + motionPrediction.x - scene.ox(),
                    bodyY + motionPrediction.y - scene.oy(), bodyZ - scene.oz())
                    .rotateZ(look.yaw() - capturedYaw).translate(
                    -bodyX + capturedScene.ox(),
                    -bodyY + capturedScene.oy(),
                    -bodyZ + capturedScene.oz());
            // Recoil pushes the first-person body back along the view and up by 0.3 times the
            // recoil.
            float recoil = ShotEffects.recoil(capturedAt, presentation.at());
            firstPersonWorld.translateLocal(-dx * recoil, -dy * recoil,
                    .3f * recoil);
            for (CharacterDraw actor : characters) {
                for (Part part : actor.parts) {
                    part.world.set(actor.body
                            ? actor.firstPerson
                            ? firstPersonWorld : upperWorld
                            : rebasePassenger(actor, staticWorld))
                        .mul(part.capturedWorld);
                }
            }
            // The native world matrices follow the predicted motion but not the yaw rotation.
            for (CharacterDraw actor : characters) {
                for (Part part : actor.parts) {
                    if (part.nativeWorld != null) {
                        part.nativeWorld.set(upperWorld)
                            .mul(part.capturedNativeWorld);
                    }
                }
            }
            // Captured torch beams are predicted forward. When there are none, the captured state
            // is kept.
            if (!capturedTorch.beams().isEmpty()) {
                ArrayList<Torch.Beam> beams = new ArrayList<>();
                for (Torch.Beam beam : capturedTorch.beams()) {
                    beams.add(Torch.predict(beam, third, lookDelta, pivot, eye));
                }
                torch = new Torch.State(List.copyOf(beams), capturedTorch.owner());
            } else {
                torch = capturedTorch;
            }
            torch = VehicleRenderer.lights(vehicles, torch, origin);
            radial = RadialLights.predict(capturedRadial,
                    third, lookDelta, pivot, eye);
        }
    }

    /**
     * A scene layout of 9 floats per vertex, matching appendVertex.
     */
    static void bindSceneLayout(int vao, int buffer) {
        bindVertexLayout(vao, buffer, 9);
    }

    static void bindSceneLayout(int vao, ShadowBuffers.Arena arena) {
        bindVertexLayout(vao, arena.buffer(), arena.storageStride());
    }

    private static void bindVertexLayout(int vao, int buffer, int stride) {
        VertexLayouts.scene(vao, buffer, stride);
    }

    /**
     * Writes nine floats per vertex: the position, three zeros, and the colour.
     */
    private static void appendVertex(List<Float> data, float x, float y, float z, float red, float green, float blue) {
        for (float value : new float[] {x, y, z, 0f, 0f, 0f, red, green, blue}) {
            data.add(value);
        }
    }
    /**
     * Unboxes the floats, uploads them as a stream buffer and draws data.length / 9 vertices. With
     * warp, WorldWarp.upload sets the warp; otherwise the effects program is bound and warpShape
     * is zeroed.
     */
    private static void drawLineStrip(Matrix4f viewProjection, List<Float> vertices, int mode, boolean warp) {
        if (vertices.isEmpty()) {
            return;
        }
        float[] data = new float[vertices.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = vertices.get(i);
        }
        bindSceneLayout(lineVertexArray, lineBuffer);
        glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
        if (warp) WorldWarp.upload(effectsProgram);
        else {
            glUseProgram(effectsProgram);
            glUniform4f(glGetUniformLocation(effectsProgram, "warpShape"), 0f, 0f, 0f, 0f);
        }
        uploadNamedMatrix(effectsProgram, "viewProjection", viewProjection, false);
        glDisable(GL_POLYGON_OFFSET_FILL);
        glDrawArrays(mode, 0, data.length / 9);
    }

    /**
     * Outside ShaderVariants.mac410(), or when the width falls within the driver's aliased range,
     * lines draw with glLineWidth. Otherwise each line becomes triangles drawn by the wide
     * program, which copies effectsMedium from the effects program and receives the viewport size
     * and the width in pixels.
     */
    private static void drawWideLines(Matrix4f viewProjection,
            List<Float> vertices, boolean warp, float width) {
        if (!ShaderVariants.mac410()) {
            glLineWidth(width);
            drawLineStrip(viewProjection, vertices, GL_LINES, warp);
            return;
        }
        float[] range = new float[2];
        glGetFloatv(GL_ALIASED_LINE_WIDTH_RANGE, range);
        if (width >= range[0] && width <= range[1]) {
            glLineWidth(width);
            drawLineStrip(viewProjection, vertices, GL_LINES, warp);
            return;
        }
        // Widths the driver does not support are expanded into triangles.
        if (vertices.isEmpty()) return;
        int medium = glGetUniformi(effectsProgram,
                glGetUniformLocation(effectsProgram, "effectsMedium"));
        WorldAtmosphere.uploadView(wideEffectsProgram);
        glUseProgram(wideEffectsProgram);
        glUniform1i(glGetUniformLocation(wideEffectsProgram,
                "effectsMedium"), medium);
        if (warp) WorldWarp.upload(wideEffectsProgram);
        else glUniform4f(glGetUniformLocation(wideEffectsProgram,
                "warpShape"), 0f, 0f, 0f, 0f);
        uploadNamedMatrix(wideEffectsProgram, "viewProjection",
                viewProjection, false);
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        glUniform3f(glGetUniformLocation(wideEffectsProgram, "linePixels"),
                viewport[2], viewport[3], width);
        float[] data = WideLines.vertices(vertices);
        glBindVertexArray(lineVertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, lineBuffer);
        glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
        // Each vertex is 10 floats (40 bytes): three vec3 at byte offsets 0, 12 and 24, and one
        // float at 36.
        for (int i = 0; i < 4; i++) {
            glEnableVertexAttribArray(i);
            glVertexAttribPointer(i, i == 3 ? 1 : 3, GL_FLOAT, false,
                    40, i * 3L * Float.BYTES);
        }
        glDisable(GL_POLYGON_OFFSET_FILL);
        glDrawArrays(GL_TRIANGLES, 0,
                data.length / 10);
        // The effects program is bound again, so callers continue in the same state as after the
        // plain path.
        glUseProgram(effectsProgram);
    }

    /**
     * Traces fade over 130 ms; an age of 0.5 (65 ms) gives alpha 1 - 0.35 = 0.65. Traces shorter
     * than 0.12 are skipped, and their ends are pulled back 0.015 along the shot. Depth writes
     * stay off while drawing, and effectsMedium is set back to 0.
     */
    private static void drawShotTraces(Matrix4f viewProjection, List<ShotEffects.Trace> traces, WorldMirror.Scene rebase, long now) {
        if (traces.isEmpty()) {
            return;
        }
        WorldAtmosphere.uploadView(effectsProgram);
        glUseProgram(effectsProgram);
        glUniform1i(glGetUniformLocation(effectsProgram, "effectsMedium"), 1);
        ArrayList<Float> streaks = new ArrayList<>();
        ArrayList<Float> tips = new ArrayList<>();
        for (ShotEffects.Trace trace : traces) {
            float age = (now - trace.at()) / 130_000_000f;
            if (age < 0 || age >= 1) {
                continue;
            }
            float alpha = 1f - age * .7f;
            Vector3f start = new Vector3f(trace.x(), trace.y(), trace.z());
            Vector3f end = new Vector3f(trace.ex(), trace.ey(), trace.ez());
            Vector3f direction = new Vector3f(end).sub(start);
            float length = direction.length();
            if (length < .12f) {
                continue;
            }
            direction.div(length);
            end.fma(-.015f, direction);
            appendVertex(streaks, start.x - rebase.ox(), start.y - rebase.oy(),
                    start.z - rebase.oz(), alpha, alpha * .85f, .3f);
            appendVertex(streaks, end.x - rebase.ox(), end.y - rebase.oy(),
                    end.z - rebase.oz(), alpha, alpha * .85f, .3f);
            // For hits, tip points use half alpha in the green slot.
            appendVertex(tips, end.x - rebase.ox(), end.y - rebase.oy(),
                    end.z - rebase.oz(), alpha, trace.hit() ? alpha * .5f : alpha, .3f);
        }
        glDepthMask(false);
        drawWideLines(viewProjection, streaks, true, 1.5f);
        glPointSize(4f);
        drawLineStrip(viewProjection, tips, GL_POINTS, true);
        glDepthMask(true);
        glUniform1i(glGetUniformLocation(effectsProgram, "effectsMedium"), 0);
    }

    /**
     * The shorter overloads fill in no timed marker, ViewMath.FOV, not point-only, and the world
     * image size.
     */
    private static void drawReticle(float spread, int feedback) {
        drawReticle(spread, feedback, false, ViewMath.FOV);
    }

    private static void drawReticle(float spread, int feedback,
                                    boolean timedHitMarker, float fovVertical) {
        drawReticle(spread, feedback, timedHitMarker, fovVertical, false);
    }

    private static void drawReticle(float spread, int feedback,
                                    boolean timedHitMarker, float fovVertical,
                                    boolean pointOnly) {
        drawReticle(spread, feedback, timedHitMarker, fovVertical,
                pointOnly, width, height);
    }

    /**
     * Draws a screen-space reticle: four ticks at 0, 90, 180 and 270 degrees running from the
     * spread radius 7 pixels outward, an optional diagonal hit marker from 7 to 12 pixels, and a
     * centre point. With a radius of 10, the ticks run from 10 to 17. The alpha values are passed
     * in the green and blue colour slots.
     */
    private static void drawReticle(float spread, int feedback,
                                    boolean timedHitMarker, float fovVertical,
                                    boolean pointOnly, int viewWidth, int viewHeight) {
        glDisable(GL_VERTEX_PROGRAM_POINT_SIZE);
        float centerX = viewWidth * .5f;
        float centerY = viewHeight * .5f;
        // The radius never falls below 2 pixels.
        float pixelRadius = Math.max(2f,
            Ballistics.pixelRadius(
                spread, viewHeight, fovVertical));
        float alpha = timedHitMarker ? .22f : 1f;
        float pointAlpha = timedHitMarker ? .18f : 1f;
        ArrayList<Float> lines = new ArrayList<>();
        for (int i = 0; !pointOnly && i < 4; i++) {
            float angle = i * (float) Math.PI / 2f;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            appendVertex(lines, centerX + cos * pixelRadius,
                centerY + sin * pixelRadius, 0f, 1f, alpha, pointAlpha);
            appendVertex(lines, centerX + cos * (pixelRadius + 7f),
                centerY + sin * (pixelRadius + 7f), 0f, 1f, alpha,
                pointAlpha);
        }
        // Diagonal hit marker.
        if (!pointOnly && feedback > 0) {
            // A feedback value of 2 dims the marker to 0.35 in its green slot.
            for (int part = 0; part < 4; part++) {
                float angle = (part + .5f) * (float) Math.PI / 2f;
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                appendVertex(lines, centerX + cos * 7f, centerY + sin * 7f,
                    0f, 1f, feedback == 2 ? .35f : 1f, .35f);
                appendVertex(lines, centerX + cos * 12f, centerY + sin * 12f,
                    0f, 1f, feedback == 2 ? .35f : 1f, .35f);
            }
        }
        glDisable(GL_DEPTH_TEST);
        // An orthographic matrix in pixels with its origin at the bottom left, drawn with the
        // depth test off.
        Matrix4f screen = new Matrix4f().ortho(0f, viewWidth, 0f, viewHeight,
                -1f, 1f);
        drawWideLines(screen, lines, false, 2f);

        ArrayList<Float> point = new ArrayList<>();
        appendVertex(point, centerX, centerY, 0f, 1f, alpha, pointAlpha);
        glPointSize(timedHitMarker ? 4 : 2);
        drawLineStrip(screen, point, GL_POINTS, false);
    }

    /**
     * Draws the far world through far visibility into the world image.
     */
    private static boolean renderFarWorld(WorldMirror.Scene scene,
            Lighting.State lighting, float cameraX, float cameraY,
            float cameraZ, float directionX, float directionY,
            float directionZ, float verticalFov) throws Exception {
        return farVisibility.render(frameOutput, width, height,
                () -> FarWorldBridge.render(scene, lighting, cameraX, cameraY,
                        cameraZ, directionX, directionY, directionZ,
                        verticalFov, true, false));
    }

    /**
     * Draws textured item icons with the ground program and alpha blending. Icons with texture 0
     * are skipped. The attributes are 3, 2, 4 and 1 floats, giving 40 bytes per vertex, and
     * attribute 4 is fixed at zero.
     */
    private static void drawItemIcons(List<WorldItems.Icon> icons,
                                      int[] textures,
                                      Matrix4f viewProjection,
                                      WorldMirror.Scene scene,
                                      float eyeX,
                                      float eyeY,
                                      float eyeZ) {
        if (icons.isEmpty()) return;
        if (iconVertexArray == 0) {
            iconVertexArray = glGenVertexArrays();
            iconBuffer = glGenBuffers();
        }
        glBindVertexArray(iconVertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, iconBuffer);
        // Uploads only when the list differs; an equal list keeps the existing buffer.
        if (!icons.equals(iconList)) {
            // Six vertices of ten floats per icon.
            float[] data = new float[icons.size() * 60];
            int offset = 0;
            for (var icon : icons) {
                float[] vertex = WorldItems.vertices(icon);
                System.arraycopy(vertex, 0, data, offset, vertex.length);
                offset += vertex.length;
            }
            glBufferData(GL_ARRAY_BUFFER, data, GL_DYNAMIC_DRAW);
            iconList = icons;
        }
        int stride = 40;
        int[] sizes = {3, 2, 4, 1};
        long offset = 0;
        for (int i = 0; i < sizes.length; i++) {
            glEnableVertexAttribArray(i);
            glVertexAttribPointer(i, sizes[i], GL_FLOAT, false, stride, offset);
            offset += sizes[i] * Float.BYTES;
        }
        glDisableVertexAttribArray(4);
        glVertexAttrib4f(4, 0f, 0f, 0f, 0f);
        glUseProgram(groundProgram);
        uploadNamedMatrix(groundProgram, "viewProjection", viewProjection, false);
        glUniform3f(glGetUniformLocation(groundProgram, "meshOrigin"),
                scene.ox(), scene.oy(), scene.oz());
        glUniform3f(glGetUniformLocation(groundProgram, "eye"), eyeX, eyeY, eyeZ);
        glUniform1i(glGetUniformLocation(groundProgram, "textured"), 1);
        glUniform1i(glGetUniformLocation(groundProgram, "tex"), 0);
        glActiveTexture(GL_TEXTURE0);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < icons.size(); i++) {
            if (textures[i] == 0) continue;
            var icon = icons.get(i);
            glBindTexture(GL_TEXTURE_2D, textures[i]);
            glUniform3f(glGetUniformLocation(groundProgram, "objectTint"),
                    icon.r(), icon.g(), icon.b());
            glDrawArrays(GL_TRIANGLES, i * 6, 6);
        }
        glDisable(GL_BLEND);

        // The mesh origin and tint are set back to what the surface draws expect.
        boolean world = scene.geometry() != null
            && scene.geometry().worldCoordinates();
        glUniform3f(glGetUniformLocation(groundProgram, "meshOrigin"),
            world ? scene.ox() : 0f,
            world ? scene.oy() : 0f,
            world ? scene.oz() : 0f);
        glUniform3f(glGetUniformLocation(groundProgram, "objectTint"),
                1f, 1f, 1f);
    }

    /**
     * Hints draw twice, as a 5-pixel halo and a 2.5-pixel contour, without depth test or depth
     * writes. The state is pushed before and popped after.
     */
    private static void drawSearchHints(Matrix4f viewProjection,
                                        List<SearchPresentation.Hint> hints,
                                        float cameraX,
                                        float cameraY,
                                        float cameraZ,
                                        WorldMirror.Scene rebase) {
        if (hints.isEmpty()) return;
        GraphicsState.push(GL_ENABLE_BIT | GL_DEPTH_BUFFER_BIT | GL_LINE_BIT);
        try {
            glDisable(GL_DEPTH_TEST);
            glDepthMask(false);
            glDisable(GL_BLEND);
            var halo = SearchPresentation.hintVertices(hints, cameraX,
                cameraY, cameraZ, rebase.ox(), rebase.oy(), rebase.oz(), .12f);
            drawWideLines(viewProjection, halo, true, 5f);
            var contour = SearchPresentation.hintVertices(hints, cameraX,
                cameraY, cameraZ, rebase.ox(), rebase.oy(), rebase.oz(), .8f);
            drawWideLines(viewProjection, contour, true, 2.5f);
        } finally {
            GraphicsState.pop();
        }
    }

    /**
     * Region walls draw only when there is a preview. The fade uniforms on the scene and ground
     * programs are then refreshed.
     */
    private static void drawRegions(RegionPreview.Frame preview,
                                    SurfaceRenderer.Batch[] batches,
                                    boolean blend,
                                    WorldMirror.Scene scene) {
        if (preview == null) return;
        surfaceRenderer.regions(preview.walls(), batches, blend);
        for (int program : new int[] {sceneProgram, groundProgram}) {
            StreamFade.upload(program, scene, true);
        }
    }

    /**
     * Draws one part with the skin or static program. It skips first-person head parts, parts
     * without a vertex buffer, skinned parts without a palette, and untextured parts. Uniforms set
     * only for this draw are reset afterwards.
     */
    private static void drawPart(Part part,
                                 Matrix4f viewProjection,
                                 float eyeX,
                                 float eyeY,
                                 float eyeZ,
                                 float alpha,
                                 CharacterDraw character,
                                 float viewModelScale) {
        PoseData data = part.data;
        boolean animated = !data.model.isStatic;
        if (data.firstPersonHead) return;
        if (data.model.mesh.vb == null
                || animated && data.matrixPalette == null
            || part.textureId == 0) {
            return;
        }
        // Palettes above 60 bone matrices are not drawn.
        if (animated && data.matrixPalette.remaining() > 960) {
            return;
        }
        int program = animated ? skinProgram : staticProgram;
        DrawUniforms uniforms = animated
            ? (skinUniforms = DrawUniforms.prepare(skinUniforms, program))
            : (staticUniforms = DrawUniforms.prepare(staticUniforms, program));
        for (int i = 0; i < 8; i++) {
            glDisableVertexAttribArray(i);
        }
        glUseProgram(program);
        // View-model scaling is used only on the first-person body, with a scale other than 0 or
        // 1, and only when the part has weights.
        boolean viewModelPart = character.body
            && character.firstPerson
            && viewModelScale > 0f
            && viewModelScale != 1f
            && (animated
            ? part.viewModelBones != null
            : part.viewModelWeight > 0f);
        if (viewModelPart) {
            glUniform1f(uniforms.at(DrawUniforms.Slot.VIEW_MODEL_SCALE), viewModelScale);
            if (animated) {
                glUniform1fv(uniforms.at(DrawUniforms.Slot.VIEW_MODEL_BONES), part.viewModelBones);
            } else {
                glUniform1f(uniforms.at(DrawUniforms.Slot.VIEW_MODEL_WEIGHT), part.viewModelWeight);
            }
        }
        glUniform1i(uniforms.at(DrawUniforms.Slot.TARGET_MASK), targetMaskActive ? 1 : 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TOP_DOWN_PLAYER), part.playerBody ? 1 : 0);
        VehicleClipping.exempt(program, true);
        VehicleClipping.character(program, character.enclosureIndex,
            character.clipAnchor, character.firstPerson);
        VehicleClipping.upward(program, false);
        glUniform1f(uniforms.at(DrawUniforms.Slot.BODY_FADE), alpha);
        glUniform1i(uniforms.at(DrawUniforms.Slot.STREAM_FADE), 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.FIRST_PERSON_BODY), part.firstPerson ? 1 : 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.FIRST_PERSON_BACKFACES),
                part.playerBody && FirstPersonBody.backfaces ? 1 : 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.ARMS_ONLY), part.arms == null ? 0 : 1);
        if (part.arms != null) {
            glUniform1fv(uniforms.at(DrawUniforms.Slot.ARM_BONES), part.arms);
        }
        if (part.heads != null) {
            glUniform1fv(uniforms.at(DrawUniforms.Slot.HEAD_BONES), part.heads);
        }
        uploadMatrix(uniforms.at(DrawUniforms.Slot.WORLD), part.world, false);
        uploadMatrix(uniforms.at(DrawUniforms.Slot.VIEW_PROJECTION), viewProjection, false);
        // The attachment and the palette are uploaded transposed; the world and projection
        // matrices are not.
        uploadMatrix(uniforms.at(DrawUniforms.Slot.ATTACHMENT), data.xfrm, true);
        if (animated) {
            glUniformMatrix4fv(uniforms.at(DrawUniforms.Slot.PALETTE), true, data.matrixPalette);
        }
        glUniform1i(uniforms.at(DrawUniforms.Slot.TEXTURED), 1);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TEX), 0);
        glBindTexture(GL_TEXTURE_2D, part.textureId);
        glUniform3f(uniforms.at(DrawUniforms.Slot.TINT), part.r, part.g, part.b);
        glUniform3f(uniforms.at(DrawUniforms.Slot.EYE), eyeX, eyeY, eyeZ);
        // Nested attachments are pulled toward the camera; for example, layer 2 uses polygon
        // offset (-0.25, -2).
        if (part.layer > 0) {
            glEnable(GL_POLYGON_OFFSET_FILL);
            glPolygonOffset(-.25f, -part.layer);
        } else {
            glDisable(GL_POLYGON_OFFSET_FILL);
        }
        // With backfaces on, front faces are flipped to clockwise for the draw and restored in
        // finally.
        if (part.playerBody && FirstPersonBody.backfaces) {
            int front = glGetInteger(GL_FRONT_FACE);
            glFrontFace(GL_CW);
            try {
                data.model.mesh.vb.Draw(null);
            } finally {
                glFrontFace(front);
            }
        } else {
            data.model.mesh.vb.Draw(null);
        }
        if (viewModelPart) glUniform1f(uniforms.at(DrawUniforms.Slot.VIEW_MODEL_SCALE), 0f);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TARGET_MASK), 0);
        glUniform1f(uniforms.at(DrawUniforms.Slot.BODY_FADE), 0f);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TOP_DOWN_PLAYER), 0);
        VehicleClipping.occupant(program, -1);
        glUniform1i(uniforms.at(DrawUniforms.Slot.WINDOW_ARMS), 0);
    }

    /**
     * Draws one textured static prop. Props with texture 0 or without a vertex buffer are skipped.
     */
    private static void drawProp(WorldProps.Prop prop,
                                 int textureId,
                                 Matrix4f viewProjection,
                                 WorldMirror.Scene scene,
                                 float eyeX,
                                 float eyeY,
                                 float eyeZ) {
        if (textureId == 0 || prop.model().mesh.vb == null) return;
        DrawUniforms uniforms = staticUniforms = DrawUniforms.prepare(staticUniforms, staticProgram);
        for (int i = 0; i < 8; i++) glDisableVertexAttribArray(i);
        glUseProgram(staticProgram);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TARGET_MASK),
            targetMaskActive ? 1 : 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.STREAM_FADE), 1);
        VehicleClipping.exempt(staticProgram, true);
        VehicleClipping.upward(staticProgram, true);
        // The prop's world transform is absolute, so the scene origin is subtracted. For example,
        // a prop at x 105 with origin 100 draws at 5.
        uploadMatrix(uniforms.at(DrawUniforms.Slot.WORLD), propWorldMatrix
                .translation(-scene.ox(), -scene.oy(), -scene.oz())
                .mul(prop.world()), false);
        uploadMatrix(uniforms.at(DrawUniforms.Slot.ATTACHMENT), propAttachmentMatrix, false);
        uploadMatrix(uniforms.at(DrawUniforms.Slot.VIEW_PROJECTION), viewProjection, false);
        glUniform1i(uniforms.at(DrawUniforms.Slot.FIRST_PERSON_BODY), 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.ARMS_ONLY), 0);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TEXTURED), 1);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TEX), 0);
        glUniform3f(uniforms.at(DrawUniforms.Slot.TINT), prop.r(), prop.g(), prop.b());
        glUniform3f(uniforms.at(DrawUniforms.Slot.EYE), eyeX, eyeY, eyeZ);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glDisable(GL_POLYGON_OFFSET_FILL);
        prop.model().mesh.vb.Draw(null);
        glUniform1i(uniforms.at(DrawUniforms.Slot.TARGET_MASK), 0);
    }

    /**
     * Looks up the uniform by name on every call.
     */
    private static void uploadNamedMatrix(int program, String name, Matrix4f matrix, boolean transpose) {
        matrixBuffer.clear();
        matrix.get(matrixBuffer);
        glUniformMatrix4fv(glGetUniformLocation(program, name), transpose, matrixBuffer);
    }

    private static void uploadMatrix(int location, Matrix4f matrix, boolean transpose) {
        matrixBuffer.clear();
        matrix.get(matrixBuffer);
        glUniformMatrix4fv(location, transpose, matrixBuffer);
    }

    /**
     * Builds the shared programs and resources before the first frame. The variant branches choose
     * which draws CommonDrawPreparation prepares.
     */
    static void prepareCommon(
            int requestedWidth,
            int requestedHeight,
            RenderQuality quality,
            boolean hdrImages
    ) throws Exception {
        initialize();
        SpotFrames.prepareCommon();
        resize(quality.dimension(requestedWidth), quality.dimension(requestedHeight), hdrImages);
        frameOutput.prepare();
        TreeRenderer.prepareCommon();
        VehicleRenderer.initialize();
        ShadowQuality.frame(quality.shadows());
        ShadowMap.prepareCommon();
        ActorShadows.prepareCommon();
        LampActorShadows.prepareCommon();
        if (quality.scenery()) DistantWorld.prepareCommonGL();
        int[] vehicle = VehicleRenderer.initialize();
        if (ShaderVariants.mac410()) {
            CommonDrawPreparation.prepare(hdrImages,
                    new CommonDrawPreparation.Draw("static", staticProgram),
                    new CommonDrawPreparation.Draw("skin", skinProgram),
                    new CommonDrawPreparation.Draw("vehicle", vehicle[0]),
                    new CommonDrawPreparation.Draw("vehicle_skin", vehicle[1]),
                    new CommonDrawPreparation.Draw("scene", sceneProgram),
                    new CommonDrawPreparation.Draw(
                            "ground", groundProgram),
                    new CommonDrawPreparation.Draw(
                            "tree", TreeRenderer.initialize(), 4, 3, true),
                    new CommonDrawPreparation.Draw(
                            "tree_impostor", TreeImpostors.initialize(), 4, 6, true));
        }
        else if (GraphicsCapabilities.current().images()) {
            if (prepassedGroundProgram == 0) {
                prepassedGroundProgram = ShaderPrograms.material(
                        "ground.vert", "ground.frag",
                        "PZ3D_PREPASSED_COLOR");
            }
            CommonDrawPreparation.prepare(hdrImages,
                    new CommonDrawPreparation.Draw("static", staticProgram),
                    new CommonDrawPreparation.Draw("skin", skinProgram),
                    new CommonDrawPreparation.Draw("vehicle", vehicle[0]),
                    new CommonDrawPreparation.Draw("vehicle_skin", vehicle[1]),
                    new CommonDrawPreparation.Draw(
                            "model_prepassed", prepassedGroundProgram));
        } else {
            CommonDrawPreparation.prepare(hdrImages,
                    new CommonDrawPreparation.Draw("static", staticProgram),
                    new CommonDrawPreparation.Draw("skin", skinProgram),
                    new CommonDrawPreparation.Draw("vehicle", vehicle[0]),
                    new CommonDrawPreparation.Draw("vehicle_skin", vehicle[1]));
        }
        Sky.prepareCommon(hdrImages);
        if (quality.scenery()) DistantWorld.prepareCommonDraws(hdrImages);
    }

    /**
     * Runs only once; a non-zero sceneProgram means the work is already done.
     */
    private static void initialize() throws Exception {
        if (sceneProgram != 0) return;
        sceneProgram = program("scene.vert", "scene.frag");
        skinProgram = program("skin.vert", "model.frag");
        staticProgram = program("static.vert", "model.frag");
        groundProgram = program("ground.vert", "ground.frag");
        nativeSurfaceProgram = ShaderPrograms.material(
            "ground.vert", "ground.frag", "PZ3D_NATIVE_SURFACE");
        RoadSurface.initialize();
        sceneDepthProgram = program("scene.vert", "scene.frag", true);
        groundDepthProgram = program("ground.vert", "ground.frag", true);
        effectsProgram = program("effects.vert", "effects.frag");
        wideEffectsProgram = ShaderVariants.mac410() ? ShaderPrograms.material(
                "effects_wide.vert", "effects.frag", "") : 0;
        lineVertexArray = glGenVertexArrays();
        lineBuffer = glGenBuffers();
        vao = glGenVertexArrays();
        propVertexArray = glGenVertexArrays();
        worldVertexArray = glGenVertexArrays();
        auxVertexArray = glGenVertexArrays();
    }

    /**
     * Sets the world image size and its framebuffer.
     */
    private static void resize(int desiredWidth, int desiredHeight, boolean hdrImages) {
        frameOutput.resize(desiredWidth, desiredHeight, hdrImages);
        width = desiredWidth;
        height = desiredHeight;
        outputFramebuffer = frameOutput.display();
    }

    static String source(String name) throws Exception {
        return ShaderSource.read(name);
    }

    static int program(String vertexName, String fragmentName) throws Exception {
        return program(vertexName, fragmentName, false);
    }

    static int program(String vertexName, String fragmentName, boolean depthOnly) throws Exception {
        return ShaderPrograms.material(vertexName, fragmentName, depthOnly);
    }

}
