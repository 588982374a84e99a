/*
 * Runs a scripted check that places a crate with a generated model card in the world, rewrites the
 * card's mesh or images on disk while scenes keep rendering, and verifies how the old and new GPU
 * textures are handed over. start arms a phase: "install" builds the fixture, while "mesh" and
 * "texture" arm an Observation of the baseline asset. rendered takes each rendered scene and
 * stores a Sample in that shared Observation. status is polled to move the run along: it waits,
 * writes the new files once a retained scene still holds the old material, toggles a nearby door,
 * and finally reports ready. All state is static, and clear puts back the swapped pack, author
 * mode, settings, door and crate.
 */
package com.melroro.pz3d;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDoor;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

final class AssetReloadScenario {
    private static final String scenarioId = "pz3d-scenario-reload";
    private static final String cardId = "dcb26767-6736-454d-905d-92c6b051f72a";
    private static final String probeModDataKey = "pz3dReloadProbe";
    /**
     * Placements and furniture whose author grid starts with this prefix belong to the fixture
     * card; visible uses it to find the fixture in a scene.
     */
    private static final String cardGridPrefix = "visual/" + cardId + "/";
    private static IsoObject object;
    private static IsoDoor probeDoor;
    private static boolean doorWasOpen;
    private static boolean savedAuthorMode;
    /**
     * Set only when install has replaced ModelCards.working, so clear restores the saved pack and
     * author mode just once and only after a real swap.
     */
    private static boolean workingSwapped;
    private static ModelCards.Pack savedWorking;
    private static ModelCards.Pack reloadPack;
    private static Path root;

    /**
     * Snapshot built by rendered and read by status; pending copies PointShadows.pending at the
     * moment of the sample.
     */
    record Sample(boolean oldCurrent, boolean oldHeld, boolean heldAfterWrite, boolean newWhileHeld,
            boolean published, boolean retired, int pending) {}

    /**
     * Maps each overridden setting key to its previous value, or null when it had none, so clear
     * can either restore the value or remove the key.
     */
    private static final Map<String, String> savedSettings = new HashMap<>();
    private static String lastError = "";
    private static String phase = "clear";
    /**
     * Reset to 0 when a phase is armed, so the first status poll toggles the door at once.
     */
    private static long lastPollNanos;
    private static int generation;
    /**
     * rendered writes these fields and status reads them without locking; volatile makes each
     * write visible to the other method.
     */
    private static volatile Observation observation;
    private static volatile boolean active;
    private static volatile boolean fixtureVisible;
    private static String readyStatus = "";

    /**
     * Holds the reference that was current before the rewrite and every texture the old asset
     * uses; these are compared against later scenes.
     */
    static final class Observation {
        final ModelCache.Ref before;
        final List<ModelTexture> textures;
        volatile long writtenAt;
        volatile Sample sample = new Sample(false, false, false, false, false, false, 0);
        volatile String error = "";
        /**
         * These flags only move from false to true within one Observation; rendered sets them and
         * copies them into each Sample.
         */
        boolean heldAfterWrite;
        boolean overlap;
        boolean published;

        Observation(ModelCache.Ref before) {
            this.before = before;
            ModelAsset asset = before.asset;
            var list = new ArrayList<ModelTexture>();
            asset.textures.forEach(texture -> {
                if (texture != null) list.add(texture);
            });
            asset.emissionTextures.forEach(texture -> {
                if (texture != null) list.add(texture);
            });
            for (var state : asset.surfaces) {
                if (state == null) continue;
                if (state.roughnessMap() != null) list.add(state.roughnessMap());
                if (state.metallicMap() != null) list.add(state.metallicMap());
                if (state.depthMap() != null) list.add(state.depthMap());
            }
            // The environment texture is added whenever any surface state exists, and rendered's
            // retirement test exempts it by identity.
            if (asset.surfaces.stream().anyMatch(Objects::nonNull)) {
                list.add(MaterialSurface.environment());
            }
            // rendered uses the first entry as the marker of the old material when it searches
            // scenes.
            textures = List.copyOf(list);
        }
    }

    static boolean known(String action) {
        return Set.of("install", "mesh", "texture", "clear").contains(action);
    }

    /**
     * Exceptions are not propagated; they become lastError, which status returns first, so a
     * failed start shows at the next poll.
     */
    static void start(String action, String directory) {
        try {
            run(action, directory);
        } catch (Exception exception) {
            lastError = "failed " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
            ScenarioDiagnostics.event("asset-reload-failed", lastError);
        }
    }

    private static void run(String action, String directory) throws Exception {
        if (!(ScenarioDiagnostics.controlled() && ScenarioDiagnostics.active() && known(action))) {
            throw new IllegalStateException("Export fixture requires active scenario diagnostics");
        }
        // clear resets lastError and phase itself, so it returns before those assignments.
        if (action.equals("clear")) {
            clear();
            return;
        }
        lastError = "";
        readyStatus = "";
        phase = action;
        if (action.equals("install")) {
            // clear sets phase back to "clear", which is why phase is assigned again right after.
            clear();
            phase = action;
            active = true;
            IsoGridSquare square = IsoPlayer.getInstance().getCurrentSquare();
            if (square == null || square.getFloor() == null) {
                throw new IllegalStateException("Export fixture needs the observer's loaded native floor");
            }
            IsoSprite crate = (IsoSprite) IsoSpriteManager.instance.namedMap.get("carpentry_01_16");
            if (crate == null) throw new IllegalStateException("Native crate sprite unavailable");
            // A random directory under <directory>/asset-reload gives each install its own fresh
            // card files.
            root = Path.of(directory).resolve("asset-reload").resolve(UUID.randomUUID().toString());
            // Baseline fixture: 16 divisions at scale 0.8 with image generation 0.
            write(root, 16, 0.8f, 0);
            object = new IsoObject();
            object.setSprite(crate);
            object.setSquare(square);
            // This flag mirrors the binding written by write, which names the same tile and this
            // mod-data key with the value true.
            object.getModData().rawset(probeModDataKey, true);
            square.AddTileObject(object);
            savedWorking = ModelCards.working;
            savedAuthorMode = ModelCards.authorMode;
            workingSwapped = true;
            reloadPack = new ModelCards.Pack(scenarioId, "Scenario export reload", root, true);
            ModelCards.working = reloadPack;
            ModelCards.authorMode = true;
            ModelCards.reload(reloadPack, "");
            // Overrides four keys: both prefixes combined with "*" and "default", for example
            // "visual.choice.<sprite name>@base@*", each pointing at
            // "pz3d-scenario-reload|<cardId>".
            for (String prefix : List.of("visual.choice.", "visual.active." + scenarioId + ".")) {
                for (String key : List.of("*", "default")) {
                    var settingKey = prefix + crate.getName() + "@base@" + key;
                    savedSettings.put(settingKey, ModelCards.settings.getProperty(settingKey));
                    ModelCards.settings.setProperty(settingKey, scenarioId + "|" + cardId);
                }
            }
            WorldExtensions.visualsChanged();
            return;
        }
        // mesh and texture phases need the installed baseline asset and watched card files before
        // they can be armed.
        var ref = ref();
        if (ref == null || ref.asset == null || !areCardFilesWatched()) throw new IllegalStateException("Wait for the export fixture baseline");
        probeDoor = null;
        // Only doors closer than 3 tiles qualify; the loop keeps the nearest one on the player's
        // level, skipping wide doors and doors without a square.
        float best = 3f;
        IsoPlayer player = IsoPlayer.getInstance();
        for (var target : Main.authorWorld().targets()) {
            if (!(target.object() instanceof IsoDoor door) || WorldMirror.wideDoor(door) || door.getSquare() == null || door.getZ() != player.getZ()) continue;
            // The distance is measured to the door tile's centre, hence the .5 offsets.
            float distance = (float) Math.hypot(door.getX() + .5f - player.getX(), door.getY() + .5f - player.getY());
            if (distance < best) {
                best = distance;
                probeDoor = door;
            }
        }
        if (probeDoor == null) throw new IllegalStateException("Export stress requires a reachable native door");
        // The starting state is saved so that status and clear can put the door back the way it
        // was.
        doorWasOpen = probeDoor.IsOpen();
        lastPollNanos = 0L;
        // A new Observation has writtenAt 0, which tells status that the card files still have to
        // be rewritten.
        observation = new Observation(ref);
        ScenarioDiagnostics.event("asset-reload-armed",
                action + " oldVertices=" + ref.asset.data.parts().stream().mapToInt(part -> part.vertices().length / 8).sum());
    }

    /**
     * Returns the fixture card's "default" variant from the reload pack, or null before install or
     * while the pack does not list the card.
     */
    private static ModelCache.Ref ref() {
        if (reloadPack == null) return null;
        var entry = reloadPack.cards.get(cardId);
        return entry == null ? null : entry.assets().get("default");
    }

    /**
     * Returns true only when root exists and AuthorFiles.current accepts all six card files.
     */
    private static boolean areCardFilesWatched() {
        if (root == null || !AuthorFiles.current(List.of(root.resolve("card/model.obj"), root.resolve("card/material.mtl"),
                root.resolve("card/color.png"), root.resolve("card/emission.png"),
                root.resolve("card/roughness.png"), root.resolve("card/metallic.png")))) return false;
        return true;
    }

    /**
     * The checks run in this order: a recorded error, then a cached ready string, then the absence
     * of any fixture. After ready, later polls repeat that string without touching the door.
     */
    static String status() {
        if (!lastError.isEmpty()) return lastError;
        if (!readyStatus.isEmpty()) return readyStatus;
        if (root == null) return "ready clear";
        try {
            ModelCache.Ref ref = ref();
            // A pending pack load, a pending binding or a missing reference all mean the metadata
            // is not settled yet.
            if (reloadPack.pending != null || reloadPack.needsBinding || ref == null) return "waiting metadata";
            if (!reloadPack.error.isEmpty() || !ref.error.isEmpty()) {
                throw new IllegalStateException(reloadPack.error + " " + ref.error);
            }
            // Install is ready only when the asset has loaded, its files are watched and rendered
            // has seen the fixture drawn with a ready texture.
            if (phase.equals("install")) {
                if (ref.asset == null || !areCardFilesWatched() || !AssetReloadScenario.fixtureVisible) {
                    return "waiting export baseline asset=" + (ref.asset != null)
                            + " watched=" + areCardFilesWatched() + " gpu=" + AssetReloadScenario.fixtureVisible;
                }
                aimAtProbe();
                return "ready installed triangles="
                        + ref.asset.data.parts().stream().mapToInt(part -> part.vertices().length / 24).sum();
            }
            Observation state = AssetReloadScenario.observation;
            if (state == null) throw new IllegalStateException("Export observation unavailable");
            if (!state.error.isEmpty()) throw new IllegalStateException(state.error);
            long now = System.nanoTime();
            // Toggle the nearby door regularly to keep the scene changing while the reload is observed.
            if (now - lastPollNanos >= 250_000_000L) {
                boolean wasOpen = probeDoor.IsOpen();
                Main.scenarioQuick(probeDoor);
                // A toggle that leaves the door unchanged is treated as a failure of the stress
                // step.
                if (wasOpen == probeDoor.IsOpen()) throw new IllegalStateException("Native stress door did not change");
                lastPollNanos = now;
            }
            Sample sample = state.sample;
            // The files are rewritten only after rendered has seen a retained scene still drawing
            // the old material, so the reload happens while that scene holds its lease.
            if (state.writtenAt == 0L) {
                if (!sample.oldHeld) return "waiting old scene shadow lease pending=" + sample.pending;
                generation++;
                // The mesh phase also swaps in a smaller model at scale 0.65; both phases rewrite
                // the images with the next generation.
                if (phase.equals("mesh")) Files.writeString(root.resolve("card/model.obj"), mesh(16, 0.65f));
                writeImages(root.resolve("card"), generation);
                state.writtenAt = System.nanoTime();
                ScenarioDiagnostics.event("asset-reload-written", phase + " generation=" + generation + " pending=" + sample.pending);
                return "waiting stable file polling";
            }
            // Completion needs a replaced reference with a loaded asset, plus heldAfterWrite,
            // published and retired all true in the latest sample.
            if (ref == state.before || ref.asset == null || !sample.heldAfterWrite || !sample.published || !sample.retired) {
                return "waiting " + phase + " reloaded=" + (ref != state.before && ref.asset != null)
                        + " oldCurrent=" + sample.oldCurrent + " fixture=" + AssetReloadScenario.fixtureVisible
                        + " heldAfterWrite=" + sample.heldAfterWrite + " newWhileHeld=" + sample.newWhileHeld
                        + " published=" + sample.published + " retired=" + sample.retired + " pending=" + sample.pending;
            }
            // The door is put back and then dropped, so that clear does not toggle it a second
            // time.
            if (probeDoor.IsOpen() != doorWasOpen) Main.scenarioQuick(probeDoor);
            probeDoor = null;
            aimAtProbe();
            String ready = "ready " + phase + " heldAfterWrite=" + sample.heldAfterWrite
                    + " newWhileHeld=" + sample.newWhileHeld + " published=" + sample.published
                    + " retired=" + sample.retired + " milliseconds=" + ((now - state.writtenAt) / 1_000_000d);
            readyStatus = ready;
            ScenarioDiagnostics.event("asset-reload-ready", ready);
            return ready;
        } catch (Exception exception) {
            lastError = "failed " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
            return lastError;
        }
    }

    /**
     * Aims at the fixture's interaction target when one exists; otherwise it falls back to a point
     * derived from the crate's own coordinates.
     */
    private static void aimAtProbe() {
        for (var target : Main.authorWorld().targets()) {
            if (target.object() != object) continue;
            var world = InteractionScenario.aimPoint(target);
            Main.scenarioAim(world.x, world.y, world.z);
            return;
        }
        Main.scenarioAim(object.getX() + .4f, object.getY() + .4f, object.getZ() * 2.44949f + .4f);
    }

    static void rendered(WorldMirror.Scene current) {
        if (!active) return;
        fixtureVisible = visible(current, null);
        Observation state = observation;
        if (state == null) return;
        // oldCurrent is true while the current scene still draws the fixture with storage shared
        // with the old marker texture.
        boolean oldCurrent = visible(current, state.textures.getFirst());
        boolean oldHeld = false;
        // oldHeld is true when any retained scene in the snapshot still draws the old material.
        for (var other : SceneResources.snapshot(current, current)) {
            if (other != null && SceneResources.retained(other) && visible(other, state.textures.getFirst())) {
                oldHeld = true;
                break;
            }
        }
        // While a retained scene holds the old material, every old texture must stay ready and
        // remain a live GL texture; otherwise the error is stored and status throws it.
        if (oldHeld) {
            for (ModelTexture texture : state.textures) {
                if (!texture.isReady() || !GL11.glIsTexture(texture.getID())) {
                    state.error = "Old leased material texture lost while a shadow job retains its scene";
                    break;
                }
            }
        }
        if (state.writtenAt != 0L && oldHeld) state.heldAfterWrite = true;
        // The new asset counts as published once files were written and the current scene shows
        // the fixture with a ready texture that is not the old one.
        if (state.writtenAt != 0L && !oldCurrent && visible(current, null)) state.published = true;
        if (oldHeld && state.published) state.overlap = true;
        // Retired requires publication, the old material gone from both current and retained
        // scenes, and every old texture freed to zero storage bytes, apart from the shared
        // environment texture.
        boolean retired = state.published && !oldCurrent && !oldHeld
                && state.textures.stream().allMatch(texture -> texture == MaterialSurface.environment()
                || texture.storageBytes() == 0L);
        state.sample = new Sample(oldCurrent, oldHeld, state.heldAfterWrite, state.overlap, state.published,
                retired, PointShadows.pending);
    }

    /**
     * With required null, any ready texture on the fixture counts; otherwise only a texture
     * sharing storage with required counts. Model groups are checked first, then furniture
     * pictures.
     */
    static boolean visible(WorldMirror.Scene scene, ModelTexture required) {
        for (ModelInstances.Group group : scene.geometry().models().groups()) {
            if (group.placements().stream().noneMatch(placement -> placement.author() != null
                    && placement.author().grid().startsWith(cardGridPrefix))) continue;
            for (Ground.Batch batch : group.surfaces()) {
                if (batch.texture() instanceof ModelTexture texture
                        && (required == null ? texture.isReady() : texture.sharesStorage(required))) return true;
            }
        }
        for (var furniture : scene.geometry().furniture().entrySet()) {
            if (!furniture.getKey().grid().startsWith(cardGridPrefix)) continue;
            for (Ground.Batch batch : furniture.getValue().pictures()) {
                if (batch.texture() instanceof ModelTexture texture
                        && (required == null ? texture.isReady() : texture.sharesStorage(required))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes a complete card: manifest metadata with a binding to the crate tile and the probe
     * mod-data flag, then the OBJ, the MTL and four images.
     */
    static void write(Path pack, int divisions, float scale, int textureGeneration) throws Exception {
        Path model = pack.resolve("card");
        Files.createDirectories(model);
        var metadata = new LinkedHashMap<String, Object>();
        metadata.put("id", cardId);
        metadata.put("name", "Scenario export reload");
        metadata.put("author", "pz3d tests");
        metadata.put("allowRepack", true);
        metadata.put("variants", Map.of("default", Map.of("file", "model.obj", "bindings", List.of(Map.of(
                "tile", "carpentry_01_16", "modData." + probeModDataKey, true, "renderYOffset", 0)))));
        // The manifest is created only when it is missing, and the card entry is then saved into
        // it.
        if (!Files.exists(AssetManifest.file(pack))) AssetManifest.create(pack);
        AssetManifest.save(AssetManifest.load(pack), List.of(ModelCard.parse(metadata, model, pack)));
        Files.writeString(model.resolve("model.obj"), mesh(divisions, scale));
        Files.writeString(model.resolve("material.mtl"), """
                newmtl paint
                Kd 1 1 1
                map_Kd color.png
                Ke .25 .25 .25
                map_Ke emission.png
                Pr .5
                Pm .2
                map_Pr roughness.png
                map_Pm metallic.png
                """);
        writeImages(model, textureGeneration);
    }

    /**
     * Builds divisions³ separate cubes, each shrunk to 85% of its grid cell so neighbours never
     * touch. Every cube emits 8 vertices and 12 triangles, with 1-based OBJ indices shifted by
     * base and texture coordinates 1 to 3 per corner. For 16 divisions at scale 0.8, the cell is
     * 0.05 and the span 0.0425, giving 4096 cubes, 32768 vertices and 49152 triangles.
     */
    static String mesh(int divisions, float scale) {
        if (divisions < 1 || divisions > 16 || scale <= 0f) throw new IllegalArgumentException("Invalid closed model fixture");
        var mesh = new StringBuilder("mtllib material.mtl\nusemtl paint\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n");
        int base = 1;
        int[][] faces = {{1, 4, 3}, {1, 3, 2}, {5, 6, 7}, {5, 7, 8}, {1, 2, 6}, {1, 6, 5},
            {2, 3, 7}, {2, 7, 6}, {3, 4, 8}, {3, 8, 7}, {4, 1, 5}, {4, 5, 8}};
        for (int z = 0; z < divisions; z++) for (int y = 0; y < divisions; y++) for (int x = 0; x < divisions; x++) {
            float px = x * scale / divisions, py = y * scale / divisions, pz = z * scale / divisions;
            float span = scale / divisions * .85f;
            float[][] positions = {{px,py,pz},{px+span,py,pz},{px+span,py+span,pz},{px,py+span,pz},
                    {px,py,pz+span},{px+span,py,pz+span},{px+span,py+span,pz+span},{px,py+span,pz+span}};
            for (float[] position : positions) mesh.append("v ").append(position[0]).append(' ')
                    .append(position[1]).append(' ').append(position[2]).append('\n');
            for (int[] face : faces) {
                mesh.append('f');
                for (int i = 0; i < 3; i++) mesh.append(' ').append(base + face[i] - 1).append('/').append(i + 1);
                mesh.append('\n');
            }
            base += 8;
        }
        return mesh.toString();
    }

    /**
     * The colour image cycles through the three entries by generation (generation 3 reuses the
     * first). Roughness and metallic switch between grey levels 64 and 192, with 0x010101 copying
     * the level into all three channels. The emission image stays fixed, so each rewrite changes
     * the other three images.
     */
    private static void writeImages(Path model, int generation) throws Exception {
        int[] colors = {0xFFE04020, 0xFF2080E0, 0xFF30D050};
        for (String name : List.of("color", "emission", "roughness", "metallic")) {
            var image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            int argb = name.equals("color") ? colors[generation % colors.length]
                    : name.equals("emission") ? 0xFF101010
                    : 0xFF000000 | (generation % 2 == 0 ? 64 : 192) * 0x010101;
            for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, argb);
            ImageIO.write(image, "png", model.resolve(name + ".png").toFile());
        }
    }

    /**
     * Tears down in reverse order of install and can be called when nothing was installed, since
     * every step is guarded.
     */
    static void clear() {
        active = false;
        fixtureVisible = false;
        observation = null;
        readyStatus = "";
        if (probeDoor != null && probeDoor.getSquare() != null && probeDoor.IsOpen() != doorWasOpen) {
            Main.scenarioQuick(probeDoor);
        }
        probeDoor = null;
        // The crate is removed only if it is still listed among its square's objects.
        if (object != null && object.getSquare() != null && object.getSquare().getObjects().contains(object)) {
            object.getSquare().RemoveTileObject(object);
        }
        object = null;
        if (workingSwapped) {
            ModelCards.working = savedWorking;
            ModelCards.authorMode = savedAuthorMode;
            workingSwapped = false;
        }
        savedWorking = null;
        if (reloadPack != null) {
            // Drops the pack's cached assets and its manifest entry so a later install starts from
            // a clean cache.
            for (var entry : reloadPack.cards.values()) ModelCache.forget(entry.assets().values());
            AssetManifest.forget(reloadPack.root);
        }
        reloadPack = null;
        root = null;
        phase = "clear";
        lastError = "";
        generation = 0;
        // Each saved key gets its old value back, or is removed when it had no value before
        // install.
        for (var entry : savedSettings.entrySet()) {
            if (entry.getValue() == null) ModelCards.settings.remove(entry.getKey());
            else ModelCards.settings.setProperty(entry.getKey(), entry.getValue());
        }
        savedSettings.clear();
        WorldExtensions.visualsChanged();
    }

    private AssetReloadScenario() {}
}
