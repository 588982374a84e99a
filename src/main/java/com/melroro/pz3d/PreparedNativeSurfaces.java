/*
 * Turns game sprites into native floor and wall surface resources and keeps them in a compact
 * resource pack. capture reads sprite flags and texture-pack locations into an immutable Snapshot
 * whose atlas pages are opened lazily. preparePack derives a recipe from a validation cache or a
 * digest of the decoded pages. It reuses the pack on disk when the recipe matches; otherwise
 * prepare decodes each page in parallel, geometry bakes one resource per tile component, and the
 * pack is rewritten. compile then marks tiles with missing components as skipped, and Models
 * places the floor and wall assets at world positions.
 */
package com.melroro.pz3d;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;

import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.fileSystem.DeviceList;
import zombie.fileSystem.FileSystem;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

final class PreparedNativeSurfaces {
    /**
     * opening uses the codes returned by wall(PropertyContainer, boolean): 0 plain wall, 1 door, 2
     * window.
     */
    record Wall(ModelAsset asset, int opening) {
    }

    /**
     * atlasX and atlasY are the tile's pixel origin on its page; north and west hold wall opening
     * codes, or -1 when that side has no wall.
     */
    record Tile(String name, String page, int atlasX, int atlasY, Ground.Material material,
                boolean floor, boolean overlay, boolean lawn, int north, int west) {
    }

    /**
     * pages maps "pack/page" ids to lazy openers, and containers maps the same ids to .pack files;
     * the compact constructor copies all four maps, so Map.copyOf rejects null keys or values.
     */
    record Snapshot(List<Tile> tiles, Map<String, SurfacePixels.Source> pages,
                    Map<String, String> skipped, Map<String, Path> containers) {
        Snapshot {
            tiles = List.copyOf(tiles);
            pages = Map.copyOf(pages);
            skipped = Map.copyOf(skipped);
            containers = Map.copyOf(containers);
        }

        /**
         * containers stays empty here, so preparePack builds no native token unless pages is also
         * empty.
         */
        Snapshot(List<Tile> tiles, Map<String, SurfacePixels.Source> pages,
                 Map<String, String> skipped) {
            this(tiles, pages, skipped, Map.of());
        }
    }

    /**
     * decodedBytes counts four bytes per decoded page pixel, and nanos is the elapsed time of
     * prepare.
     */
    record Result(Map<String, ModelAsset.Data> resources,
                  Map<String, String> skipped, long nanos, long decodedBytes) {
        Result {
            resources = Map.copyOf(resources);
            skipped = Map.copyOf(skipped);
        }
    }

    record Models(ModelAsset floor, Wall north, Wall west) {
        /**
         * Returns the prepared pixels of the first part that has any, checking the floor, then the
         * north wall, then the west wall; null when none has pixels.
         */
        SurfacePixels.Page coverage() {
            for (ModelAsset model : new ModelAsset[] {
                    floor, north == null ? null : north.asset, west == null ? null : west.asset}) {
                if (model == null) continue;
                for (ModelAsset.Part part : model.data.parts()) {
                    if (part.pixels() != null) return SurfacePixels.prepare(part.pixels());
                }
            }
            return null;
        }

        void place(WorldSource source, List<ModelAsset.Placement> out) {
            // Each level is 2.44949 units high, so level 2 gives z = 4.89898.
            float x = source.x(), y = source.y(), z = source.level() * 2.44949f;
            // The floor is dropped only when RoadSurface owns this position and the sprite is also
            // a native road name.
            if (floor != null && (!RoadSurface.owns(x, y, z)
                    || !RoadSurface.nativeRoadName(source.sprite()))) {
                out.add(new ModelAsset.Placement(floor, x, y, z, 0f, 1f));
            }
            wall(north, x, y, z, true, out);
            wall(west, x, y, z, false, out);
        }

        private static void wall(Wall wall, float x, float y, float z, boolean north,
                                 List<ModelAsset.Placement> out) {
            // A null wall means that side has no component.
            if (wall == null) return;
            // The identity transform puts the wall at the tile position, and the boundary flag is
            // true for doors and windows.
            out.add(new ModelAsset.Placement(wall.asset,
                    new Matrix4f().translation(x, y, z).rotateZ(0f).scale(1f),
                    0f, 1f, true,
                    new Geometry.Boundary(x, y, z, north, wall.opening != 0)));
        }
    }

    /**
     * cached is true when the existing pack was reused rather than rebuilt.
     */
    record Compiled(String recipe, Set<String> keys,
                    Map<String, String> skipped, boolean cached) {
    }

    private PreparedNativeSurfaces() {
    }

    static String key(String sprite) {
        // Component keys add "/0" for the floor, "/1" for the north wall and "/2" for the west
        // wall.
        return "native/" + CardFiles.hash(sprite);
    }

    static String key(String sprite, int component) {
        return key(sprite) + "/" + component;
    }

    static List<Integer> components(Tile tile) {
        // Order is floor, north, west: a tile with a floor and only a west wall gives [0, 2].
        java.util.ArrayList<Integer> result = new java.util.ArrayList<>(3);
        if (tile.floor) result.add(0);
        if (tile.north >= 0) result.add(1);
        if (tile.west >= 0) result.add(2);
        return result;
    }

    static Compiled preparePack(Path path, Snapshot snapshot, int threads) throws IOException {
        return preparePack(path, snapshot, threads, PreparationProgress.NONE);
    }

    static Compiled preparePack(Path path, Snapshot snapshot, int threads,
                                Consumer<PreparationProgress> progress) throws IOException {
        progress.accept(new PreparationProgress("Native"));
        // The pack's parent directory is passed as the device root to every pack operation.
        Path deviceRoot = path.toAbsolutePath().getParent();
        try {
            ModelResourcePack.ensureCurrent(path, deviceRoot);
        } catch (IOException invalidExistingPack) {
            // The pack is reopened or rebuilt below.
        }
        PreparationCache cache = new PreparationCache(
                path.resolveSibling(path.getFileName() + ".validation"));
        // A token exists only when every page has a container file and every container belongs to
        // a page; it combines the persistent signature with the sorted container paths.
        PreparationCache.Token nativeToken =
                snapshot.containers.keySet().equals(snapshot.pages.keySet())
                        ? PreparationCache.capture(persistentSignature(snapshot),
                                new java.util.TreeSet<>(snapshot.containers.values()))
                        : null;
        // A cached recipe avoids decoding every page; otherwise pagesDigest decodes them and
        // returns null if any page cannot be read.
        String recipe = nativeToken == null ? null : cache.get("native", nativeToken);
        if (recipe == null) recipe = pagesDigest(snapshot);
        if (recipe != null && Files.isRegularFile(path)) {
            try (ModelResourcePack old = ModelResourcePack.openCompact(path, recipe, deviceRoot)) {
                // This token covers the pack file itself, so changes to the file are tracked
                // separately from changes to the pages.
                PreparationCache.Token outputToken = PreparationCache.capture(
                        "native-output-1", List.of(path));
                // Each entry is read once before the output is recorded as matching; any
                // IOException in this block drops to the rebuild below.
                if (!recipe.equals(cache.get("output", outputToken))) {
                    for (String key : old.keys()) old.data(key);
                    cache.put("output", outputToken, recipe);
                }
                // A recipe that came from pagesDigest is stored under the native token here, so
                // later runs can skip the digest.
                if (nativeToken != null && !recipe.equals(cache.get("native", nativeToken))) {
                    cache.put("native", nativeToken, recipe);
                }
                cache.save();
                // The skipped map comes from the snapshot because no preparation ran.
                return compile(recipe, old.keys(), snapshot, snapshot.skipped, true);
            } catch (IOException ignored) {
                // Fall back to rebuilding the pack.
            }
        }
        progress.accept(new PreparationProgress("NativeBuild"));
        Result result = prepare(snapshot, threads);
        TreeMap<String, ModelAsset.Data> writable = new TreeMap<>(result.resources);
        // When the recipe was computed from page contents, it is recomputed after the build; a
        // different digest means a page changed while it was being decoded.
        if (recipe != null && (nativeToken == null || nativeToken.signature() == null)
                && !recipe.equals(pagesDigest(snapshot))) {
            throw new IOException("Native pages changed during preparation");
        }
        // With an unreadable page the pack still gets a random name, so it is never matched as a
        // reuse candidate.
        if (recipe == null) recipe = "native-unavailable-" + java.util.UUID.randomUUID();
        ModelResourcePack.write(path, recipe, deviceRoot, writable);
        // The output entry is saved to disk only in the branch below, when a native token exists.
        cache.put("output", PreparationCache.capture("native-output-1", List.of(path)), recipe);
        if (nativeToken != null) {
            cache.put("native", nativeToken, recipe);
            cache.save();
        }
        return compile(recipe, writable.keySet(), snapshot, result.skipped, false);
    }

    /**
     * Marks every tile with a component missing from the pack as skipped.
     */
    private static Compiled compile(String recipe, Set<String> keys,
                                    Snapshot snapshot, Map<String, String> skipped,
                                    boolean cached) {
        // Existing skip reasons win over the generic one because of putIfAbsent. For example, a
        // tile with a floor and a north wall whose pack holds only ".../0" is marked unavailable.
        TreeMap<String, String> status = new TreeMap<>(skipped);
        for (Tile tile : snapshot.tiles) {
            for (int component : components(tile)) {
                if (!keys.contains(key(tile.name, component))) {
                    status.putIfAbsent(tile.name, "Native surface is unavailable");
                }
            }
        }
        return new Compiled(recipe, Set.copyOf(keys), Map.copyOf(status), cached);
    }

    /**
     * Hashes the decoded contents of every page together with the tile descriptors.
     * Returns null if a page cannot be read.
     */
    private static String pagesDigest(Snapshot snapshot) throws IOException {
        // Pages are walked in sorted order, and the tree map keeps the digest independent of
        // HashMap order.
        TreeMap<String, String> pages = new TreeMap<>();
        byte[] buffer = new byte[64 * 1024];
        for (var page : new TreeMap<>(snapshot.pages).entrySet()) {
            // Interruption is checked between pages, so a long digest can be cancelled page by
            // page.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Native preparation interrupted");
            }
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new AssertionError(e);
            }
            // The digest covers the decoded raw pixel stream, not the encoded file, so re-encoding
            // with identical pixels keeps the same recipe.
            try (InputStream encoded = page.getValue().open();
                 InputStream raw = PngPage.read(encoded).open()) {
                int n;
                while ((n = raw.read(buffer)) >= 0) {
                    if (n > 0) digest.update(buffer, 0, n);
                }
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
            pages.put(page.getKey(), HexFormat.of().formatHex(digest.digest()));
        }
        // The recipe also changes with the version tag, Architecture.REVISION, any tile descriptor
        // or any skip reason.
        return CardFiles.hash("native-surfaces-v4/" + Architecture.REVISION
                + "/components/2.44949\n" + tileDescriptors(snapshot) + "\n"
                + CardJson.write(pages) + "\n"
                + CardJson.write(new TreeMap<>(snapshot.skipped)));
    }

    private static String persistentSignature(Snapshot snapshot) {
        // Unlike pagesDigest, this uses only page ids and reads no pixels; page contents are
        // covered by the container files in the cache token.
        return "native-surfaces-v5/persistent-roads/" + Architecture.REVISION
                + "/components/2.44949\n" + tileDescriptors(snapshot) + "\n"
                + CardJson.write(new java.util.TreeSet<>(snapshot.pages.keySet())) + "\n"
                + CardJson.write(new TreeMap<>(snapshot.skipped));
    }

    private static String tileDescriptors(Snapshot snapshot) {
        // Each tile becomes the string form of its placement, flags and material dimensions, keyed
        // by name, so any change to them changes both signatures.
        TreeMap<String, String> descriptors = new TreeMap<>();
        for (Tile tile : snapshot.tiles) {
            Ground.Material material = tile.material;
            descriptors.put(tile.name, List.of(tile.page, tile.atlasX, tile.atlasY,
                    tile.floor, tile.overlay, tile.lawn, tile.north, tile.west,
                    material.getWidthOrig(), material.getHeightOrig(),
                    material.getOffsetX(), material.getOffsetY(),
                    material.getWidth(), material.getHeight(), material.getXStart(),
                    material.getYStart(), material.getXEnd(), material.getYEnd()).toString());
        }
        return CardJson.write(descriptors);
    }

    static Snapshot capture(Collection<String> names, ModelCards.Plan modelPlan) {
        List<Tile> tiles = new java.util.ArrayList<>();
        Map<String, SurfacePixels.Source> pages = new HashMap<>();
        Map<String, String> skipped = new TreeMap<>();
        Map<String, Path> containers = new HashMap<>();
        // Names are sorted and de-duplicated before capture, so tile order is deterministic.
        for (String name : new TreeSet<>(names)) {
            // Sprites already bound to a base model are left out without a skip reason.
            if (modelPlan.bindings().containsKey(name + "@base")) continue;
            IsoSprite sprite = IsoSpriteManager.instance.namedMap.get(name);
            if (sprite == null) {
                skipped.put(name, "Native sprite is unavailable");
                continue;
            }
            PropertyContainer properties = sprite.getProperties();
            // Invisible sprites, eaves and roof names are ignored silently rather than reported as
            // skipped.
            if (properties.has(IsoFlagType.invisible) || properties.has(IsoFlagType.isEave)
                    || name.startsWith("roofs_") || name.startsWith("roof_")) {
                continue;
            }
            // Sprites with neither a floor nor a wall have no native surface.
            boolean floor = sprite.solidfloor || sprite.renderLayer == 1;
            int north = wall(properties, true);
            int west = wall(properties, false);
            if (!floor && north < 0 && west < 0) continue;
            // Only the north-facing frame's texture is used for the surface.
            Texture texture = sprite.getTextureForCurrentFrame(
                    zombie.iso.IsoDirections.N);
            FileSystem.SubTexture subTexture = texture == null ? null
                    : GameWindow.texturePackTextures.get(texture.getName());
            if (subTexture == null) {
                skipped.put(name, "Native image is unavailable");
                continue;
            }
            FileSystem fileSystem = GameWindow.fileSystem;
            // The device and page name are captured by the opener lambda below.
            DeviceList device = fileSystem.getTexturePackDevice(subTexture.packName);
            String packName = subTexture.pageName;
            // Pages are opened lazily; only the opener is kept.
            String pageId = subTexture.packName + "/" + packName;
            // The first tile seen on a page supplies its opener; later tiles on the same page
            // share it.
            pages.putIfAbsent(pageId, () -> fileSystem.openStream(device, packName));
            String container = ZomboidFileSystem.instance.getString(
                    "media/texturepacks/" + subTexture.packName + ".pack");
            if (container != null && Files.isRegularFile(Path.of(container))) {
                containers.put(pageId, Path.of(container));
            }
            Ground.Material full = Ground.Material.capture(texture);
            // Size and offset are kept, but the UV range becomes 0..1 because prepare crops the
            // raster to exactly this tile.
            Ground.Material atlas = new Ground.Material(null,
                    full.getWidthOrig(), full.getHeightOrig(),
                    full.getOffsetX(), full.getOffsetY(),
                    full.getWidth(), full.getHeight(), 0, 0, 1, 1);
            // overlay is true for floors that come only from render layer 1 and are not solid.
            tiles.add(new Tile(name, pageId, subTexture.info.x, subTexture.info.y, atlas,
                    floor, !sprite.solidfloor, Ground.lawn(sprite), north, west));
        }
        return new Snapshot(tiles, pages, skipped, containers);
    }

    static int wall(PropertyContainer properties, boolean north) {
        // A hoppable or transparent side, or metal wire, never counts as a wall, even if wall
        // flags are also set.
        if (properties.has(north ? IsoFlagType.HoppableN : IsoFlagType.HoppableW)
                || properties.has(north ? IsoFlagType.transparentN : IsoFlagType.transparentW)
                || "MetalWire".equals(properties.get("Material"))) return -1;
        // A side flagged as both door and plain wall yields 1, because doors are tested first,
        // then windows, then plain or cut walls.
        if (properties.has(north ? IsoFlagType.DoorWallN : IsoFlagType.DoorWallW)) return 1;
        if (properties.has(north ? IsoFlagType.WindowN : IsoFlagType.WindowW)) return 2;
        if (properties.has(north ? IsoFlagType.WallN : IsoFlagType.WallW)
                || properties.has(north ? IsoFlagType.cutN : IsoFlagType.cutW)) return 0;
        return -1;
    }

    static Result prepare(Snapshot snapshot, int threads) throws IOException {
        long start = System.nanoTime();
        // Tiles are grouped per page so each page image is decoded once and shared by its tiles.
        TreeMap<String, List<Tile>> pageTiles = new TreeMap<>();
        for (Tile tile : snapshot.tiles) {
            pageTiles.computeIfAbsent(tile.page, ignored -> new java.util.ArrayList<>()).add(tile);
        }
        ConcurrentHashMap<String, ModelAsset.Data> resources = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, String> skipped = new ConcurrentHashMap<>(snapshot.skipped);
        LongAdder decodedBytes = new LongAdder();
        try (ExecutorService executor = Executors.newFixedThreadPool(
                Math.max(1, Math.min(threads, Math.max(1, pageTiles.size()))))) {
            java.util.ArrayList<Future<?>> futures = new java.util.ArrayList<>();
            for (var entry : pageTiles.entrySet()) {
                futures.add(executor.submit(() -> {
                    BufferedImage image;
                    // A page that fails to open or decode marks every tile on it as skipped with
                    // the error message.
                    try (InputStream encoded = snapshot.pages.get(entry.getKey()).open()) {
                        image = ImageIO.read(encoded);
                        if (image == null) {
                            throw new IOException("Unsupported native image");
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        for (Tile tile : entry.getValue()) skipped.put(tile.name, String.valueOf(e.getMessage()));
                        return;
                    }
                    decodedBytes.add((long) image.getWidth() * image.getHeight() * 4L);
                    try {
                        for (Tile tile : entry.getValue()) {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                // This is not caught by the per-tile handler, so it ends the task
                                // and surfaces through future.get as a failure.
                                throw new java.util.concurrent.CancellationException("Native preparation cancelled");
                            }
                            int width = (int) tile.material.getWidth();
                            int height = (int) tile.material.getHeight();
                            // The bounds are compared by subtraction so that atlasX + width cannot
                            // overflow.
                            if (width <= 0 || height <= 0 || tile.atlasX < 0 || tile.atlasY < 0
                                    || width > image.getWidth() - tile.atlasX
                                    || height > image.getHeight() - tile.atlasY) {
                                throw new IOException("Native tile outside its image");
                            }
                            int[] argb = image.getRGB(tile.atlasX, tile.atlasY, width, height, null, 0, width);
                            // Repack ARGB pixels as RGBA bytes.
                            byte[] rgba = new byte[Math.multiplyExact(argb.length, 4)];
                            for (int i = 0; i < argb.length; i++) {
                                // Each ARGB int becomes R, G, B, A bytes: 0x80FF0000 becomes FF 00
                                // 00 80.
                                int value = argb[i], j = i * 4;
                                rgba[j] = (byte) (value >> 16);
                                rgba[j + 1] = (byte) (value >> 8);
                                rgba[j + 2] = (byte) value;
                                rgba[j + 3] = (byte) (value >> 24);
                            }
                            ModelAsset.Raster raster = new ModelAsset.Raster(width, height, rgba);
                            for (int component : components(tile)) {
                                // Each copy keeps only one component, so geometry builds exactly
                                // one part per key.
                                Tile parameters = new Tile(tile.name, tile.page, tile.atlasX, tile.atlasY,
                                        tile.material, component == 0, tile.overlay, tile.lawn,
                                        component == 1 ? tile.north : -1, component == 2 ? tile.west : -1);
                                ModelAsset.Data data = geometry(parameters, raster);
                                // A null result leaves the key absent, and compile later reports
                                // that tile as unavailable.
                                if (data != null) resources.put(key(tile.name, component), data);
                            }
                        } catch (IOException | IllegalArgumentException e) {
                            // The failure is recorded for this tile; the other tiles go on.
                            skipped.put(tile.name, String.valueOf(e.getMessage()));
                        }
                        }
                    } finally {
                        image.flush();
                    }
                }));
            }
            try {
                // Futures are awaited in submission order, and the first failure cancels the
                // remaining tasks.
                for (Future<?> future : futures) future.get();
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // The interrupt flag is restored before it is reported as an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Native resource preparation interrupted", e);
            } catch (java.util.concurrent.ExecutionException e) {
                executor.shutdownNow();
                throw new IOException("Native resource preparation failed", e.getCause());
            }
        }
        return new Result(resources, skipped,
                System.nanoTime() - start, decodedBytes.sum());
    }

    /**
     * Uses a prepared wall model when one exists for the sprite; otherwise builds the
     * floor and wall geometry from the raster.
     */
    static ModelAsset.Data geometry(Tile tile, ModelAsset.Raster raster) {
        // Component copies from prepare carry a single side; for wall-only tiles a negative north
        // means the west side is used.
        if (!tile.floor) {
            boolean north = tile.north >= 0;
            int opening = north ? tile.north : tile.west;
            // A prepared wall model from Architecture takes precedence over geometry built from
            // the raster.
            ModelAsset.Data opening_asset = Architecture.preparedWall(tile.name, north, opening);
            if (opening_asset != null) return opening_asset;
        }
        ModelTexture texture = new ModelTexture(raster);
        List<Ground.Tile> decals = new java.util.ArrayList<>();
        List<Ground.Face> faces = new java.util.ArrayList<>();
        List<Geometry.Box> triangles = new java.util.ArrayList<>();
        if (tile.floor) {
            // Overlay floors go into layer 1 and solid floors into layer 0.
            decals.add(new Ground.Tile(0, 0, 0, texture, tile.overlay,
                    tile.overlay ? 1 : 0, tile.lawn));
        }
        for (boolean north : new boolean[] {true, false}) {
            int opening = north ? tile.north : tile.west;
            if (opening < 0) continue;
            // Plain walls become a single plane, doors get a door frame, and windows go through
            // Geometry.wall with their opening code.
            if (opening == 0) {
                triangles.add(WorldMirror.plane(0, 0, 0, north, 0, 1, 0,
                        2.29949f, 0.06f, true));
            } else if (opening == 1) {
                WorldMirror.doorFrame(triangles, 0, 0, 0, north, false, false);
            } else {
                Geometry.wall(triangles, 0, 0, 0, north, opening, false);
            }
            // The wall face is textured from the same raster as the floor, prepared for the given
            // side.
            WallSurface wall = WallSurface.prepared(tile.material, raster, north);
            faces.add(new Ground.Face(0, 0, 0, north, 0.060999997f, texture, 2, 0,
                    wall, 1, 0, 1, 0, 2.44949f));
        }
        // A single texture maps to the tile's cropped material, and the baked resource uses it for
        // both batches and pixels.
        Map<Texture, Ground.Material> textures = Map.of(texture, tile.material);
        ModelAsset.Mesh mesh = new ModelAsset.Mesh(Geometry.vertices(triangles),
                Ground.batches(decals, faces, 0, 0, 0, textures));
        return PreparedSurfaceResource.bake(mesh, textures, Map.of(texture, raster), 0, 0, 0)
                .data();
    }

}
