/*
 * Keeps the client's replacement-card packs and turns them, together with the stored player
 * choices, into the lookup plan the world uses to replace tiles. Registered mod, local and bundled
 * packs, development packs and one mounted working pack are read on a single background thread.
 * poll applies finished reads to every pack that shares the same root, binds each card's variants
 * to cached asset references, and then refreshes exported or re-saved files. Choices, exclusions,
 * pack order, enablement and author mode live in one Properties object that changed() writes back
 * to disk. plan() merges the enabled packs' bindings with those settings into an immutable Plan,
 * which resolves objects in priority order and checks multi-cell assemblies against neighbouring
 * squares.
 */
package com.melroro.pz3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.gameStates.ChooseGameInfo;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.util.list.PZArrayList;

/**
 * Client ownership, precedence, and loading of replacement-card packs.
 *
 * <p>Pack files are read on a single background thread; results are applied in {@link #poll(boolean)}.
 */
final class ModelCards {
    /** A tile@layer@state replacement target. */
    record Source(String tile, String layer, String state) {
        /**
         * The three parts are joined with '@', and read splits on the last two '@'. A tile name
         * may therefore contain '@' and still round-trip, but a layer or state may not:
         * "a@b@base@on" reads back as tile "a@b", layer "base", state "on".
         */
        String key() { return tile + "@" + layer + "@" + state; }

        static Source read(String value) {
            int last = value.lastIndexOf('@');
            int first = last < 0 ? -1 : value.lastIndexOf('@', last - 1);
            if (first < 1) throw new IllegalArgumentException("Invalid visual source");
            return new Source(value.substring(0, first), value.substring(first + 1, last), value.substring(last + 1));
        }

        /**
         * Placeholder binding with key and variant "unavailable" and the tile as its single anchor
         * cell. plan stores it with a null entry when no card survives for a source, so lookup
         * still claims the tile but returns no visual.
         */
        ModelBinding rule() {
            return new ModelBinding("unavailable", "unavailable", state, layer,
                    List.of(new ModelBinding.Cell(tile, 0, 0, 0)));
        }
    }

    /** A bound card with its variant asset references. */
    record Entry(ModelCard card, FurnitureSlot family, Map<String, ModelCache.Ref> assets) {
        /**
         * Native furniture entries are served through furnitureRequest. pending() yields nothing
         * for them, and candidate accepts them without checking assembly completeness or
         * conditions.
         */
        boolean nativeFurniture() { return family.id().startsWith("furniture/"); }
    }

    /**
     * The "mod|id" key is the value stored for choices and the candidate part of exclusion
     * property names.
     */
    record Candidate(String mod, String id) { String key() { return mod + "|" + id; } }
    /**
     * Pairs a bound cell with its pack while plan collects offers; candidate() is the
     * pack-qualified card key that settings compare against.
     */
    private record Offered(Pack pack, Bound bound) { String candidate() { return new Candidate(pack.id, bound.entry.card.id()).key(); } }
    /** Priority 2 is an active working selection, 1 an explicit choice, 0 automatic. */
    record Bound(Entry entry, ModelBinding binding, ModelBinding.Cell member, int priority) {
        Bound(Entry entry, ModelBinding binding, ModelBinding.Cell member) { this(entry, binding, member, 0); }
    }

    /** A card pack with its read metadata and bound entries. */
    static final class Pack {
        final String id;
        final String name;
        final Path root;
        /**
         * True for development packs and the mounted working pack. plan offers working packs even
         * when their enabled flag is false.
         */
        final boolean working;
        /**
         * Card id to card from the last applied read. poll gives every pack with the same root the
         * same map.
         */
        Map<String, ModelCard> metadata = Map.of();
        /**
         * The list from the last applied read, compared by identity so that poll does not reset an
         * alias again for the same result.
         */
        List<ModelCard> loadedMetadata;
        /**
         * Set after a read is applied and by start; poll clears it after binding, whether or not
         * binding succeeded.
         */
        boolean needsBinding;
        /** Drops cached reads of the root before the next background read. */
        boolean forceRead;
        /** The last read failed; binding keeps its error. */
        boolean readFailed;
        /**
         * Driver files whose references must be replaced once the pack is read and bound.
         */
        Set<Path> pendingExports = new HashSet<>();
        /**
         * Bound entries keyed by card id, always replaced as a whole immutable map rather than
         * edited in place.
         */
        Map<String, Entry> cards = Map.of();
        String error = "";
        /**
         * Id of the card whose asset references are replaced and requested again once the pack is
         * idle and bound.
         */
        String refreshCard = "";
        /**
         * Set by reload and cleared by poll after the read completes; reload and reloadExternal
         * refuse to start while it is set.
         */
        Future<List<ModelCard>> pending;

        Pack(String id, String name, Path root, boolean working) {
            this.id = id;
            this.name = name;
            this.root = root;
            this.working = working;
        }
    }

    /**
     * bindings maps "tile@layer" to its Bound list in precedence order. The shorter constructor
     * filters and sorts the input through indexBindings and builds the condition index from the
     * same input map.
     */
    record Plan(Map<String, List<Bound>> bindings, VisualConditionWatch.Index conditions) {
        /**
         * Grid coordinate used to find preview sources by cell.
         */
        private record PreviewCell(int x, int y, int z) {}

        Plan(Map<String, List<Bound>> bindings) {
            this(indexBindings(bindings), VisualConditionWatch.Index.of(bindings));
        }

        /**
         * A plan with no bindings: claims returns false and every lookup returns Match.NONE.
         */
        static final Plan EMPTY = new Plan(Map.of());

        /**
         * Only the base layer is checked. Placeholder bindings count as well, so a tile stays
         * claimed even when no card remains for it.
         */
        boolean claims(String tile) {
            return bindings.containsKey(tile + "@base");
        }

        /**
         * Cards are compared by directory rather than id; placeholders have no entry and never
         * match.
         */
        boolean selected(ModelCard card) {
            return bindings.values().stream().flatMap(List::stream)
                    .anyMatch(bound -> bound.entry != null && bound.entry.card.directory().equals(card.directory()));
        }

        /**
         * With active true only priority-2 working selections count; with false only priorities 0
         * and 1 count.
         */
        boolean selected(ModelCard card, boolean active) {
            return bindings.values().stream().flatMap(List::stream)
                    .anyMatch(bound -> (bound.priority == 2) == active && bound.entry != null
                            && bound.entry.card.directory().equals(card.directory()));
        }

        /**
         * Uses state "default" and no object. Without an object, complete() fails, so only native
         * furniture passes the eligibility test here.
         */
        ModelAsset.Placement furniture(String sprite, float x, float y, float z) {
            return furniture(sprite, "default", null, x, y, z);
        }

        ModelAsset.Placement furniture(IsoObject object, float x, float y, float z) {
            return furniture(object.getSprite().getName(), NativeVisualState.of(object), object, x, y, z);
        }

        /**
         * Returns null when no native furniture is bound for the sprite; otherwise the request is
         * resolved at once.
         */
        private ModelAsset.Placement furniture(String sprite, String state, IsoObject exact,
                                               float x, float y, float z) {
            ModelRequest request = furnitureRequest(sprite, state, exact, x, y, z);
            return request == null ? null : request.resolve(null);
        }

        ModelRequest furnitureRequest(IsoObject object, float x, float y, float z) {
            return furnitureRequest(object.getSprite().getName(), NativeVisualState.of(object), object, x, y, z);
        }

        /**
         * Only native furniture entries produce a request. Placeholders, other card kinds and
         * unbound sprites give null. The asset is the entry's reference for the binding's variant
         * name.
         */
        private ModelRequest furnitureRequest(String sprite, String state, IsoObject exact,
                                              float x, float y, float z) {
            Bound bound = select(sprite, state, "base", exact);
            return bound == null || bound.entry == null || !bound.entry.nativeFurniture()
                    ? null : new ModelRequest(bound.entry.assets.get(bound.binding.variant()),
                    bound.binding.placement(), x, y, z);
        }

        /**
         * For an assembly, each other cell is found by moving the object's square by (cell -
         * member). For example, with member (1,0,0) at square (10,5,0), cell (0,0,0) is read at
         * (9,5,0). If any cell selects another entry or binding, or none at all, the result keeps
         * the binding and priority but drops the entry, so the tile stays claimed without a card.
         */
        private Bound select(String sprite, String state, String layer, IsoObject exact) {
            Bound selected = candidate(sprite, state, layer, exact);
            if (selected == null || selected.entry == null || !selected.binding.assembly()) return selected;
            IsoGridSquare square = exact == null ? null : exact.getSquare();
            for (ModelBinding.Cell cell : selected.binding.cells()) {
                IsoObject object = null;
                if (square != null && square.getCell() != null) {
                    IsoGridSquare other = NativeCaptureReads.square(square.getCell(),
                            square.x - selected.member.x() + cell.x(),
                            square.y - selected.member.y() + cell.y(),
                            square.getZ() - selected.member.z() + cell.z());
                    if (other != null) {
                        // The first object on the square whose sprite name equals the cell's tile
                        // stands for that cell.
                        PZArrayList<IsoObject> objects = other.getObjects();
                        for (int i = 0; i < objects.size(); ++i) {
                            IsoObject candidate = objects.get(i);
                            if (candidate.getSprite() != null
                                    && cell.tile().equals(candidate.getSprite().getName())) {
                                object = candidate;
                                break;
                            }
                        }
                    }
                }
                // When no matching object is found, the cell is checked with this object's state
                // and a null object.
                Bound member = candidate(cell.tile(), object == null ? state : NativeVisualState.of(object), layer, object);
                if (member == null || member.entry != selected.entry
                        || !member.binding.equals(selected.binding)) {
                    return new Bound(null, selected.binding, selected.member, selected.priority);
                }
            }
            return selected;
        }

        /** Returns the first matching binding in precedence order. */
        private Bound candidate(String sprite, String state, String layer, IsoObject exact) {
            // Native furniture always passes. An assembly must be complete around the object, and
            // a single-cell binding must satisfy its conditions against the object.
            return candidate(sprite, state, layer, exact, bound -> bound.entry.nativeFurniture()
                    || (bound.binding.assembly() ? complete(bound.binding, bound.member, exact) : bound.binding.when().matches(exact)));
        }

        private Bound candidate(String sprite, String state, String layer, IsoObject exact, Predicate<Bound> eligible) {
            // Lists come from indexBindings already sorted, so the first passing binding is the
            // highest-precedence one.
            List<Bound> tile = bindings.get(sprite + "@" + layer);
            if (tile == null) return null;
            // Once an active working binding matches, lower priorities are ignored.
            boolean translated = tile.stream().anyMatch(bound -> bound.priority == 2 && bound.binding.matches(state, layer));
            for (Bound bound : tile) {
                ModelBinding binding = bound.binding;
                if ((!translated || bound.priority == 2) && binding.matches(state, layer)) {
                    // A placeholder is returned without the eligibility test, so it shadows every
                    // later card in the list.
                    if (bound.entry == null) return bound;
                    if (eligible.test(bound)) return bound;
                }
            }
            return null;
        }

        /**
         * Works like complete, but uses the given sources instead of world squares and tests
         * conditions against a null object. For example, an anchor source at (4,7,1) with member
         * (1,0,0) gives origin (3,7,1), and cell (1,0,0) must then have a source at (4,7,1) whose
         * sprite is the cell's tile and whose state matches the binding on the base layer.
         */
        private static boolean previewComplete(Bound bound, WorldSource anchor,
                                               Map<PreviewCell, List<WorldSource>> occupied) {
            ModelBinding binding = bound.binding;
            if (!binding.when().matches(null)) return false;
            int dx = anchor.x() - bound.member.x();
            int dy = anchor.y() - bound.member.y();
            int dz = anchor.level() - bound.member.z();
            for (ModelBinding.Cell cell : binding.cells()) {
                if (occupied.getOrDefault(new PreviewCell(dx + cell.x(), dy + cell.y(),
                        dz + cell.z()), List.of()).stream().noneMatch(source -> cell.tile().equals(source.sprite())
                        && binding.matches(source.state(), "base"))) return false;
            }
            return true;
        }

        /** Placements for anchor sources whose bindings are complete within the given sources. */
        Map<WorldSource, ModelAsset.Placement> previews(List<WorldSource> sources) {
            // Several sources may share a cell, so each cell keeps a list and any of them can
            // satisfy a binding.
            Map<PreviewCell, List<WorldSource>> occupied = new HashMap<>();
            for (WorldSource source : sources) {
                occupied.computeIfAbsent(new PreviewCell(source.x(), source.y(), source.level()),
                        ignored -> new ArrayList<>()).add(source);
            }
            // Select a binding for every source before choosing anchors.
            Map<WorldSource, Bound> selected = new LinkedHashMap<>();
            for (WorldSource source : sources) {
                selected.put(source, candidate(source.sprite(), source.state(), "base", null,
                        bound -> previewComplete(bound, source, occupied)));
            }
            // An assembly is placed only when every member selected the same binding.
            Map<WorldSource, ModelAsset.Placement> placements = new LinkedHashMap<>();
            for (Map.Entry<WorldSource, Bound> entry : selected.entrySet()) {
                WorldSource source = entry.getKey();
                Bound bound = entry.getValue();
                // Only the anchor member at offset 0,0,0 yields a placement; the other members are
                // drawn by the anchor's model.
                if (bound == null || bound.entry == null
                        || bound.member.x() != 0 || bound.member.y() != 0 || bound.member.z() != 0) continue;
                if (bound.binding.assembly()) {
                    if (!previewComplete(bound, source, occupied)) continue;
                    // Beyond completeness, every cell needs a source with the tile that itself
                    // selected the same entry, compared by identity, and an equal binding. This
                    // stops two overlapping assemblies from sharing cells.
                    boolean contiguous = bound.binding.cells().stream().allMatch(cell -> occupied.getOrDefault(
                            new PreviewCell(source.x() + cell.x(), source.y() + cell.y(), source.level() + cell.z()),
                            List.of()).stream().anyMatch(other -> cell.tile().equals(other.sprite())
                            && selected.get(other) != null && selected.get(other).entry == bound.entry
                            && selected.get(other).binding.equals(bound.binding)));
                    if (!contiguous) continue;
                }
                // A null request result skips the source, so sources whose model is not yet
                // available get no placement in this call.
                ModelAsset preview = ModelCache.request(bound.entry.assets.get(bound.binding.variant()));
                if (preview == null) continue;
                // Each level is 2.44949 world units high.
                placements.put(source, ModelAsset.Placement.compose(preview, ModelCard.Placement.IDENTITY,
                        bound.binding.placement(), source.x(), source.y(),
                        source.level() * 2.44949F));
            }
            return placements;
        }

        /** Resolves the visual for one scene object/source. */
        Match lookup(String sprite, String state, String layer, IsoObject object) {
            Bound bound = select(sprite, state, layer, object);
            if (bound == null) return Match.NONE;
            VisualPacks.Pending pending = pending(bound);
            return new Match(true, pending == null ? null : pending.resolve(false));
        }

        VisualPacks.Pending pending(String sprite, String state, String layer, IsoObject object) {
            return pending(select(sprite, state, layer, object));
        }

        private VisualPacks.Pending pending(Bound bound) {
            // Placeholders, unmatched tiles and native furniture produce no pending visual.
            if (bound == null || bound.entry == null || bound.entry.nativeFurniture()) return null;
            ModelBinding binding = bound.binding;
            ModelCard card = bound.entry.card;
            ModelBinding.Cell cell = bound.member;
            // The anchor flag is true only for the member at offset 0,0,0; the card's id and the
            // binding key identify the binding.
            return new VisualPacks.Pending(bound.entry.assets.get(binding.variant()),
                    new VisualPacks.Binding(card.id(), binding.key()), binding.placement(),
                    cell.x() == 0 && cell.y() == 0 && cell.z() == 0, binding.emitter(), card);
        }
    }

    record Match(boolean claimed, VisualPacks.Resolved visual) {
        /**
         * The result for tiles that no binding claims.
         */
        static final Match NONE = new Match(false, null);
    }

    /**
     * Drops any binding that has a cell on an imported building tile, and leaves keys whose
     * bindings were all dropped out of the result. Sorting is by priority descending, then exact
     * states before "*" (false sorts before true), then more condition terms first. The list is
     * reversed first and the sort is stable, so among equal bindings the one added later comes
     * first. Both the lists and the map are immutable copies.
     */
    private static Map<String, List<Bound>> indexBindings(Map<String, List<Bound>> baked) {
        Map<String, List<Bound>> result = new HashMap<>();
        baked.forEach((key, bindings) -> {
            List<Bound> visible = new ArrayList<>();
            for (Bound bound : bindings) {
                // Skip bindings that touch imported building tiles.
                if (bound.binding.cells().stream()
                        .noneMatch(cell -> Architecture.importedBuilding(cell.tile()))) {
                    visible.add(bound);
                }
            }
            if (visible.isEmpty()) return;
            // Reverse first so later bindings win ties in the stable sort: higher
            // priority first, then exact states, then more conditions.
            Collections.reverse(visible);
            visible.sort(Comparator.<Bound>comparingInt(Bound::priority).reversed()
                    .thenComparing(bound -> bound.binding.state().equals("*"))
                    .thenComparing(Comparator.<Bound>comparingInt(bound -> bound.binding.when().terms().size()).reversed()));
            result.put(key, List.copyOf(visible));
        });
        return Map.copyOf(result);
    }

    /**
     * False without an object, a square or a cell. The origin is the object's square minus the
     * member offset, and every cell square must exist and hold an object with the cell's tile
     * whose state matches the binding on the base layer.
     */
    static boolean complete(ModelBinding binding, ModelBinding.Cell member, IsoObject exact) {
        if (exact == null || exact.getSquare() == null) return false;
        IsoGridSquare square = exact.getSquare();
        if (square.getCell() == null) return false;
        int originX = square.x - member.x();
        int originY = square.y - member.y();
        int originZ = square.getZ() - member.z();
        for (ModelBinding.Cell cell : binding.cells()) {
            IsoGridSquare source = NativeCaptureReads.square(square.getCell(), originX + cell.x(),
                    originY + cell.y(), originZ + cell.z());
            if (source == null) return false;
            boolean found = false;
            PZArrayList<IsoObject> objects = source.getObjects();
            for (int i = 0; i < objects.size(); ++i) {
                IsoObject object = objects.get(i);
                if (object.getSprite() != null && cell.tile().equals(object.getSprite().getName())
                        && binding.matches(NativeVisualState.of(object), "base")
                        // Only the anchor cell must satisfy the binding's conditions.
                        && (cell.x() != 0 || cell.y() != 0 || cell.z() != 0
                        || binding.when().matches(object))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * One daemon worker with a queue of 16. When the queue is full, AbortPolicy throws
     * RejectedExecutionException; pump catches it and keeps the pack waiting in pendingPacks.
     */
    private static final ExecutorService assetLoader = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), runnable -> {
        Thread thread = new Thread(runnable, "PZ3D-card-files");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * TreeMaps keyed by id, so iteration runs in id order.
     */
    private static final Map<String, Pack> registeredPacks = new TreeMap<>();
    private static final Map<String, Pack> developmentPacks = new TreeMap<>();
    /**
     * Ids that enabledMods registered itself. Only these are dropped when they stop being offered.
     */
    private static final Set<String> availableIds = new HashSet<>();
    /** Packs waiting for a free slot in the loader queue. */
    private static final ArrayDeque<Pack> pendingPacks = new ArrayDeque<>();
    /**
     * Holds visual.choice.<source>, visual.active.<pack>.<source>,
     * visual.exclude.<candidate>#<source>, enabled.<pack>, order.<pack> and authorMode entries.
     */
    static final Properties settings = new Properties();
    /**
     * Null until init runs; until then changed() only notifies the world and saves nothing.
     */
    private static Path settingsFile;
    static Pack working;
    static boolean authorMode;

    /**
     * Clears the settings before loading, so a second call replaces rather than merges them. A
     * missing file leaves them empty, and author mode then defaults to false. Read errors
     * propagate.
     */
    static void init(Path file) throws IOException {
        settingsFile = file;
        settings.clear();
        if (Files.isRegularFile(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file)) {
                settings.load(reader);
            }
        }
        remapLegacyIds();
        authorMode = Boolean.parseBoolean(settings.getProperty("authorMode", "false"));
    }

    /** Replaces stored choices of retired card ids with their replacement. */
    private static void remapLegacyIds() {
        // Three stored candidate keys are rewritten to one other candidate key, matched by exact
        // property value only.
        Set<String> oversized = Set.of(
                "pz3d|77c1f240-a8d5-5399-84de-f0e759cccbe4",
                "pz3d|0fb44a42-be18-5917-94b9-b67c741223bd",
                "pz3d|f1b09e04-4a9b-5220-a902-4829521da4da");
        // Remap only choices, not exclusions.
        for (String property : settings.stringPropertyNames()) {
            if ((property.startsWith("visual.choice.") || property.startsWith("visual.active."))
                    && oversized.contains(settings.getProperty(property))) {
                settings.setProperty(property, "pz3d|91730b59-3669-50af-a7bf-7d2065abe1ae");
            }
        }
    }

    /**
     * The world is notified before saving. An existing file is replaced using its current digest,
     * otherwise a new file is written. A write failure surfaces as IllegalStateException while the
     * in-memory settings keep their new values.
     */
    static void changed() {
        WorldExtensions.visualsChanged();
        if (settingsFile != null) {
            try {
                Files.createDirectories(settingsFile.getParent());
                if (Files.exists(settingsFile)) {
                    CardFiles.replace(settingsFile, CardFiles.digest(settingsFile), settingsText());
                } else {
                    CardFiles.writeNew(settingsFile, settingsText());
                }
            } catch (IOException exception) { throw new IllegalStateException("Cannot save authoring preferences", exception); }
        }
    }

    /**
     * Properties.store writes the header comment, a timestamp line and escaped key=value lines.
     */
    private static String settingsText() throws IOException {
        StringWriter writer = new StringWriter();
        settings.store(writer, "pz3d card choices and working project");
        return writer.toString();
    }

    /** Switches author mode and saves it. */
    static void mode(boolean enabled) {
        authorMode = enabled;
        settings.setProperty("authorMode", Boolean.toString(enabled));
        changed();
    }

    /**
     * An immutable snapshot of the registered packs in id order.
     */
    static List<Pack> packs() {
        return List.copyOf(registeredPacks.values());
    }

    /** All packs; development and working packs replace packs with the same root. */
    static List<Pack> catalog() {
        List<Pack> result = new ArrayList<>(registeredPacks.values());
        for (Pack live : developmentPacks.values()) {
            result.removeIf(pack -> pack.root.equals(live.root));
            result.add(live);
        }
        if (working != null) {
            result.removeIf(pack -> pack.root.equals(working.root));
            result.add(working);
        }
        return result;
    }

    /**
     * A project whose id and root are unchanged keeps its pack and any read in progress. A changed
     * root forgets the old pack's assets and queues a read of a new working pack. Packs of
     * projects that are no longer listed are forgotten and removed, and then the asset manifest
     * keeps only the roots still in use.
     */
    static void development(List<CardWorkspace.Project> projects) {
        Set<String> active = new HashSet<>();
        for (CardWorkspace.Project project : projects) {
            active.add(project.id());
            Pack current = developmentPacks.get(project.id());
            if (current != null && current.root.equals(project.cards())) continue;
            if (current != null) forgetPackAssets(current);
            Pack pack = new Pack(project.id(), project.title(), project.cards(), true);
            developmentPacks.put(project.id(), pack);
            reload(pack, "");
        }
        for (var iterator = developmentPacks.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (!active.contains(entry.getKey())) {
                forgetPackAssets(entry.getValue());
                iterator.remove();
            }
        }
        retainCachedAssets();
    }

    /**
     * Re-registering the same id and root does nothing. Otherwise the new non-working pack
     * replaces the old one and a read is queued. Cache retention and world notification are left
     * to the caller.
     */
    static void register(String id, String name, Path packRoot) {
        Pack current = registeredPacks.get(id);
        if (current != null && current.root.equals(packRoot)) return;
        if (current != null) forgetPackAssets(current);
        Pack pack = new Pack(id, name, packRoot, false);
        registeredPacks.put(id, pack);
        reload(pack, "");
    }

    /**
     * Card roots come from metadata as well, because a card's packRoot can differ from the root of
     * the pack that listed it.
     */
    private static void retainCachedAssets() {
        Set<Path> roots = new HashSet<>();
        for (Pack pack : registeredPacks.values()) roots.add(pack.root);
        for (Pack pack : developmentPacks.values()) roots.add(pack.root);
        if (working != null) roots.add(working.root);
        for (Pack pack : catalog()) {
            for (ModelCard card : pack.metadata.values()) roots.add(card.packRoot());
        }
        AssetManifest.retain(roots);
    }

    /**
     * Taking the pack out of the queue stops a read from being submitted; a read that is already
     * running is never polled, because the pack is no longer listed.
     */
    static void unregister(String id) {
        Pack pack = registeredPacks.remove(id);
        if (pack != null) {
            pendingPacks.remove(pack);
            forgetPackAssets(pack);
            retainCachedAssets();
            WorldExtensions.visualsChanged();
        }
    }

    /** Registers asset packs of enabled mods, local packs and, when local-only, the bundled pack. */
    static void enabledMods() {
        Set<String> seen = new HashSet<>();
        // An id is marked seen before the checks, so an enabled mod whose pack is missing now is
        // still not dropped by the loop below.
        for (String id : (List<String>) ZomboidFileSystem.instance.getModIDs()) {
            seen.add(id);
            ChooseGameInfo.Mod mod = ChooseGameInfo.getAvailableModDetails(id);
            if (mod == null || mod.getCommonDir() == null) continue;
            // A mod's pack lives under its common directory at media/pz3d/assets.
            Path root = Path.of(mod.getCommonDir(), "media", "pz3d", "assets");
            if (!AssetPackSources.available(root)) continue;
            availableIds.add(id);
            register(id, mod.getName(), root);
        }
        // Local packs are marked seen only when their root is available.
        for (ClientRuntime.AssetPack pack : ClientRuntime.localAssets()) {
            if (!AssetPackSources.available(pack.root())) continue;
            seen.add(pack.id());
            availableIds.add(pack.id());
            register(pack.id(), pack.name(), pack.root());
        }
        // The bundled "pz3d" pack is registered only in local-only mode.
        if (ClientRuntime.localOnly()) {
            Path root = ClientRuntime.common().resolve("media/pz3d/assets");
            if (AssetPackSources.available(root)) { seen.add("pz3d"); availableIds.add("pz3d"); register("pz3d", "pz3d", root); }
        }
        // Drop only packs registered here that are no longer offered.
        for (var iterator = registeredPacks.entrySet().iterator(); iterator.hasNext();) {
            var pack = iterator.next();
            // Packs registered by other callers of register are not in availableIds and stay
            // registered.
            if (availableIds.contains(pack.getKey()) && !seen.contains(pack.getKey())) {
                availableIds.remove(pack.getKey());
                forgetPackAssets(pack.getValue()); iterator.remove();
            }
        }
        retainCachedAssets();
    }

    /**
     * The previous working pack's assets are forgotten. The working pack is kept apart from
     * registeredPacks and is only added to the lists that name it.
     */
    static void mount(String id, String name, Path root) {
        if (working != null) forgetPackAssets(working);
        working = new Pack(id, name, root, true);
        reload(working, "");
        retainCachedAssets();
        WorldExtensions.visualsChanged();
    }

    /**
     * forceRead makes the background task call AssetPackSources.forget on the root before reading,
     * so the read does not reuse earlier results.
     */
    static void reloadExternal(Pack pack, String cardId) {
        if (pack.pending != null) throw new IllegalStateException("Pack is loading");
        pack.forceRead = true;
        reload(pack, cardId);
    }

    /** Queues a background read of the pack. */
    static void reload(Pack pack, String refreshCard) {
        // Callers must wait until poll clears pending. The future exists before the task is
        // submitted, so the pack counts as loading even while it waits in the queue.
        if (pack.pending != null) throw new IllegalStateException("Pack is loading; retry after it finishes");
        pack.error = "";
        pack.refreshCard = refreshCard;
        var owned = new CompletableFuture<List<ModelCard>>();
        pack.pending = owned;
        pendingPacks.add(pack);
        pump();
    }

    /**
     * Submits waiting packs first in, first out. A rejection leaves the head queued and stops; the
     * next reload or poll tries again.
     */
    private static void pump() {
        while (!pendingPacks.isEmpty()) {
            Pack pack = pendingPacks.peek();
            var owned = (CompletableFuture<List<ModelCard>>) pack.pending;
            try {
                assetLoader.execute(() -> {
                    try {
                        // Cached reads are dropped only when the forced read runs.
                        if (pack.forceRead) { AssetPackSources.forget(pack.root); pack.forceRead = false; }
                        owned.complete(readPack(pack.root));
                    }
                    catch (Exception exception) { owned.completeExceptionally(exception); }
                });
                pendingPacks.remove();
            } catch (RejectedExecutionException exception) { return; }
        }
    }

    /** Registers enabled packs and marks them for rebinding. */
    static void start() {
        FurnitureSlot.reset();
        enabledMods();
        for (Pack pack : registeredPacks.values()) {
            pack.needsBinding = true;
        }
        if (working != null) working.needsBinding = true;
    }

    /** Runs on the card file thread. */
    static List<ModelCard> readPack(Path root) throws IOException {
        return AssetPackSources.read(root);
    }

    /** Refreshes asset references of the packs at the root whose files were exported. */
    static void exports(Path packRoot, Set<Path> drivers) {
        boolean changed = false;
        List<Pack> packs = new ArrayList<>(registeredPacks.values());
        packs.addAll(developmentPacks.values());
        if (working != null) packs.add(working);
        // Every pack at the root is handled, including development and working aliases. A pack
        // still loading or not yet bound saves the files for poll instead.
        for (Pack pack : packs) if (pack.root.equals(packRoot)) {
            if (pack.pending == null && !pack.needsBinding) {
                changed |= refreshExports(pack, drivers);
            } else {
                // Applied once the pack is read and bound.
                pack.pendingExports.addAll(drivers);
            }
        }
        if (changed) WorldExtensions.visualsChanged();
    }

    /**
     * For each entry that uses a driver file, the old reference is forgotten and replaced by a new
     * one with the same id, file and root. The IdentityHashMap makes variants that shared one old
     * reference share its replacement. Other entries are kept as they are, and pack.cards is
     * swapped only if something changed.
     */
    private static boolean refreshExports(Pack pack, Set<Path> drivers) {
        boolean changed = false;
        Map<String, Entry> previous = new LinkedHashMap<>(pack.cards);
        for (Map.Entry<String, Entry> element : pack.cards.entrySet()) {
            Entry entry = element.getValue();
            if (entry.assets.values().stream().noneMatch(reference -> drivers.contains(reference.file))) continue;
            Map<String, ModelCache.Ref> retired = new HashMap<>(entry.assets);
            Map<ModelCache.Ref, ModelCache.Ref> replacements = new IdentityHashMap<>();
            for (Map.Entry<String, ModelCache.Ref> ref : entry.assets.entrySet()) {
                if (drivers.contains(ref.getValue().file)) {
                    retired.put(ref.getKey(), replacements.computeIfAbsent(ref.getValue(), old -> {
                        ModelCache.forget(List.of(old));
                        return ModelCache.ref(old.id, old.file, old.root);
                    }));
                }
            }
            previous.put(element.getKey(), new Entry(entry.card, entry.family, Map.copyOf(retired)));
            changed = true;
        }
        if (changed) pack.cards = Map.copyOf(previous);
        return changed;
    }

    /** Applies completed reads, rebinds packs and refreshes exported assets. */
    static void poll() { poll(GameWindow.isIngameState()); }

    /**
     * Runs in order: pump the queue, apply finished reads, bind idle packs when canResolve is
     * true, then handle pending exports and the refresh card. A pack read and bound in the same
     * call gets its exports on that call.
     */
    static void poll(boolean canResolve) {
        pump();
        List<Pack> packs = new ArrayList<>(registeredPacks.values());
        packs.addAll(developmentPacks.values());
        if (working != null) packs.add(working);
        boolean changed = false;
        boolean capturedNativeTypes = false;
        for (Pack pack : packs) {
            if (pack.pending != null && pack.pending.isDone()) {
                try {
                    List<ModelCard> complete = pack.pending.get();
                    Map<String, ModelCard> loaded = new LinkedHashMap<>();
                    for (ModelCard card : complete) loaded.put(card.id(), card);
                    Map<String, ModelCard> current = Map.copyOf(loaded);
                    // Every pack at the same root, including this one, gets the same metadata map
                    // and is marked for binding. The identity test stops an alias from being reset
                    // again for this same result.
                    for (Pack alias : packs) if (alias.root.equals(pack.root) && alias.loadedMetadata != complete) {
                        alias.loadedMetadata = complete;
                        alias.metadata = current;
                        alias.needsBinding = true;
                        alias.error = "";
                        alias.readFailed = false;
                    }
                    pack.error = ""; pack.readFailed = false;
                } catch (Exception exception) {
                    pack.readFailed = true;
                    pack.error = String.valueOf(exception.getCause() == null
                            ? exception.getMessage() : exception.getCause().getMessage());
                    changed = true;
                } finally {
                    pack.pending = null;
                    changed = true;
                }
            }
            // Binding waits for a game state and for no read in progress. Native types are
            // captured at most once per poll.
            if (canResolve && pack.pending == null && pack.needsBinding) {
                try {
                    if (!capturedNativeTypes) { Architecture.captureNativeTypes(); capturedNativeTypes = true; }
                    // Assign a family to every card before binding any of them.
                    Map<String, FurnitureSlot> cardFamilies = new HashMap<>();
                    for (ModelCard card : pack.metadata.values()) {
                        FurnitureSlot family = VisualAuthoring.family(card);
                        cardFamilies.put(card.id(), family);
                    }
                    Map<String, Entry> next = new LinkedHashMap<>();
                    for (ModelCard card : pack.metadata.values()) {
                        // The previous entry for the card id lets a file keep its existing
                        // reference when that reference is not retired.
                        Entry retaining = pack.cards.get(card.id());
                        Map<String, ModelCache.Ref> assets = new HashMap<>();
                        // Variants that use the same file share one reference.
                        Map<Path, ModelCache.Ref> byDriver = new HashMap<>();
                        for (Map.Entry<String, String> variant : card.variants().entrySet()) {
                            Path driver = card.directory().resolve(variant.getValue()).normalize();
                            // Two variants that name the same normalized file share one reference,
                            // whose id is built from the first such variant's file string.
                            assets.put(variant.getKey(), byDriver.computeIfAbsent(driver, ignored -> retaining != null
                                    ? retaining.assets.values().stream()
                                    .filter(ref -> !ref.retired && ref.file.equals(driver)).findFirst()
                                    .orElseGet(() -> ModelCache.ref(pack.id + "|" + card.id() + "|"
                                            + variant.getValue(), driver, card.packRoot()))
                                    : ModelCache.ref(pack.id + "|" + card.id() + "|" + variant.getValue(),
                                            driver, card.packRoot())));
                        }
                        next.put(card.id(), new Entry(card, cardFamilies.get(card.id()), Map.copyOf(assets)));
                    }
                    // Forget old references that the new binding no longer uses.
                    Set<ModelCache.Ref> kept = Collections.newSetFromMap(new IdentityHashMap<>());
                    for (Entry entry : next.values()) kept.addAll(entry.assets.values());
                    for (Entry old : pack.cards.values()) {
                        for (ModelCache.Ref reference : old.assets.values()) {
                            if (!kept.contains(reference)) ModelCache.forget(List.of(reference));
                        }
                    }
                    pack.cards = Map.copyOf(next);
                    // A read failure keeps its error.
                    if (!pack.readFailed) pack.error = "";
                } catch (Exception exception) { pack.error = String.valueOf(exception.getMessage()); changed = true; }
                finally { pack.needsBinding = false; changed = true; }
            }
            if (pack.pending == null && !pack.needsBinding) {
                // The refresh card's current files are added to the pending exports, so its
                // references are replaced and the new ones are requested below.
                Entry reloadedOwner = pack.cards.get(pack.refreshCard);
                if (reloadedOwner != null) for (ModelCache.Ref reference : reloadedOwner.assets.values())
                    pack.pendingExports.add(reference.file);
                if (!pack.pendingExports.isEmpty()) {
                    changed |= refreshExports(pack, pack.pendingExports);
                    pack.pendingExports.clear();
                }
                // Request the refreshed card's assets again.
                Entry reloaded = pack.cards.get(pack.refreshCard);
                if (reloaded != null) for (ModelCache.Ref reference : pack.cards.get(pack.refreshCard).assets.values()) ModelCache.request(reference);
                pack.refreshCard = "";
            }
        }
        if (changed) WorldExtensions.visualsChanged();
    }

    /**
     * Only the cache is told to forget the references; pack.cards itself stays unchanged.
     */
    private static void forgetPackAssets(Pack pack) {
        for (Entry card : pack.cards.values()) ModelCache.forget(card.assets.values());
    }

    /** Source keys of every cell the card binds. */
    static Set<String> sources(ModelCard card) {
        // A TreeSet keeps the keys sorted and removes duplicates; each cell is keyed with its
        // binding's layer and state.
        Set<String> result = new TreeSet<>();
        for (ModelBinding binding : card.bindings()) {
            for (ModelBinding.Cell cell : binding.cells()) {
                result.add(new Source(cell.tile(), binding.layer(), binding.state()).key());
            }
        }
        return result;
    }

    /** Active keys are qualified by pack id. */
    private static String prefixFor(String mod, boolean active) {
        // For example, pack "proj" active gives "visual.active.proj.", while a non-active call
        // gives "visual.choice." whatever the mod is.
        return active ? "visual.active." + mod + "." : "visual.choice.";
    }

    private static String exclusionKey(String mod, String key) {
        // For example, candidate "m|card" and source "crate@base@*" give
        // "visual.exclude.m|card#crate@base@*".
        return "visual.exclude." + mod + "#" + key;
    }

    /**
     * An exact-state entry wins even when it holds "false", which lets one state escape an
     * excluded wildcard. Otherwise the tile's wildcard entry decides, and a malformed key throws.
     */
    static boolean excluded(String mod, String key) {
        Source source = Source.read(key);
        String exact = settings.getProperty(exclusionKey(mod, key));
        if (exact != null) return Boolean.parseBoolean(exact);
        String wildcard = new Source(source.tile(), source.layer(), "*").key();
        return Boolean.parseBoolean(settings.getProperty(exclusionKey(mod, wildcard), "false"));
    }

    private static void setExcluded(String mod, String key, boolean value) {
        Source source = Source.read(key);
        // A wildcard replaces all exact-state exclusions of the same tile and layer.
        String prefix = "visual.exclude." + mod + "#";
        // Other properties with the prefix are parsed as sources and dropped when the tile and
        // layer match.
        if (source.state().equals("*")) for (String property : new ArrayList<>(settings.stringPropertyNames())) {
            if (!property.startsWith(prefix)) continue;
            Source exact = Source.read(property.substring(prefix.length()));
            if (exact.tile().equals(source.tile()) && exact.layer().equals(source.layer())) settings.remove(property);
        }
        String property = exclusionKey(mod, key);
        if (value) settings.setProperty(property, "true");
        else if (!source.state().equals("*") && Boolean.parseBoolean(settings.getProperty(
                exclusionKey(mod, new Source(source.tile(), source.layer(), "*").key()), "false"))) {
            // An excluded wildcard needs an explicit exception for this exact state.
            settings.setProperty(property, "false");
        } else {
            settings.remove(property);
        }
    }

    /**
     * Collects the source part after the first '#' for every candidate, so the set does not say
     * which candidate excluded it.
     */
    private static Set<String> excludedSources() {
        Set<String> result = new TreeSet<>();
        for (String property : settings.stringPropertyNames()) {
            if (property.startsWith("visual.exclude.") && property.indexOf('#') >= 0) {
                result.add(property.substring(property.indexOf('#') + 1));
            }
        }
        return result;
    }

    /** Excludes the card from its sources and drops its stored choices. */
    static void deselect(String mod, String id, boolean active, String sourceKey) {
        ModelCard card = card(mod, id, active);
        String candidate = new Candidate(mod, id).key();
        Set<String> targets = sourceKey.isBlank() ? sources(card)
                : relatedSources(card, sourceKey);
        for (String source : preferenceTargets(targets)) {
            setExcluded(candidate, source, true);
            settings.remove("visual.choice." + source, candidate);
            if (working != null) settings.remove(prefixFor(working.id, true) + source, candidate);
        }
        changed();
    }

    /** Stores the chosen winner for one source. */
    static void prefer(String source, String winner, boolean active) {
        if (!winner.equals("none")) setExcluded(winner, source, false);
        settings.setProperty(prefixFor(active ? working.id : "", active) + source, winner);
        // In author mode an ordinary choice is also stored for the working pack.
        if (!active && authorMode && working != null) {
            settings.setProperty(prefixFor(working.id, true) + source, winner);
        }
    }

    /** Adds every stored state whose wildcard key is among the anchors. */
    static Set<String> preferenceTargets(Collection<String> anchors) {
        Set<String> targets = new TreeSet<>(anchors);
        String activePrefix = working == null ? "" : prefixFor(working.id, true);
        for (String property : settings.stringPropertyNames()) {
            String suffix = property.startsWith("visual.choice.") ? property.substring("visual.choice.".length())
                    : authorMode && working != null && property.startsWith(activePrefix)
                    ? property.substring(activePrefix.length()) : null;
            if (suffix == null) continue;
            Source source = Source.read(suffix);
            if (anchors.contains(new Source(source.tile(), source.layer(), "*").key())) targets.add(suffix);
        }
        for (String source : excludedSources()) {
            Source exclusion = Source.read(source);
            if (anchors.contains(new Source(exclusion.tile(), exclusion.layer(), "*").key())) targets.add(source);
        }
        return targets;
    }

    /** True when every source of the card is actively chosen for the working pack. */
    static boolean active(ModelCard card) {
        if (working == null) return false;
        String candidate = new Candidate(working.id, card.id()).key();
        // allMatch is true on an empty stream, so a card that binds no cells counts as active
        // whenever a working pack exists.
        return sources(card).stream().allMatch(source -> candidate.equals(
                settings.getProperty(prefixFor(working.id, true) + source)));
    }

    /** Chooses the card for all its sources. */
    static void choose(String mod, String id, boolean active) {
        // An active choice requires author mode and a mounted working pack with the same id as
        // mod.
        if (active && (working == null || !working.id.equals(mod) || !authorMode)) {
            throw new IllegalStateException("Select this working asset pack in Creative mode first");
        }
        ModelCard card = card(mod, id, active);
        String candidate = new Candidate(mod, id).key();
        // prefer clears this candidate's exclusion for each target before storing it.
        for (String source : preferenceTargets(sources(card))) prefer(source, candidate, active);
        // An ordinary choice also enables its pack.
        if (!active) settings.setProperty("enabled." + mod, "true");
        changed();
    }

    /** Removes the ordinary choices for the card's sources. */
    static void automatic(String mod, String id) {
        // Removes the ordinary choice for each of the card's own sources, whoever won it. Active
        // choices, exclusions and wildcard-expanded states stay. The card must be available in a
        // registered pack.
        for (String source : sources(card(mod, id, false))) settings.remove(prefixFor(mod, false) + source);
        changed();
    }

    /** Whole created instances selected in the palette by author mode. */
    static void activateCreated(String id, List<CardWorkspace.Created> selected) {
        // Maps each exact source key to the ids of the selected instances that cover it.
        Map<String, Set<String>> byExact = new HashMap<>();
        for (CardWorkspace.Created instance : selected) {
            for (ModelBinding binding : instance.bindings()) {
                for (ModelBinding.Cell cell : binding.cells()) {
                    byExact.computeIfAbsent(new Source(cell.tile(), binding.layer(), binding.state()).key(),
                            ignored -> new HashSet<>()).add(instance.id());
                }
            }
        }
        byExact.forEach((span,ids)->{
            String property=prefixFor(id,true)+span;
            // Only a span claimed by exactly one instance gets an active choice.
            if (ids.size()==1) settings.setProperty(property,new Candidate(id,ids.iterator().next()).key());
            else settings.remove(property);
        });
    }

    /**
     * Packs are enabled by default; a missing or unparsable order reads as 0.
     */
    static boolean enabled(Pack pack) { return Boolean.parseBoolean(settings.getProperty("enabled." + pack.id, "true")); }
    static int order(Pack pack) { try { return Integer.parseInt(settings.getProperty("order." + pack.id, "0")); } catch (NumberFormatException ignored) { return 0; } }

    /** Moves a pack by the given offset and renumbers all packs. */
    static void order(String mod, int direction) {
        List<Pack> packs = orderedPacks();
        int index = -1;
        for (int i = 0; i < packs.size(); ++i) if (packs.get(i).id.equals(mod)) index = i;
        if (index < 0 || index + direction < 0 || index + direction >= packs.size()) return;
        Collections.swap(packs, index, index + direction);
        for (int i = 0; i < packs.size(); ++i) settings.setProperty("order." + packs.get(i).id, Integer.toString(i));
        changed();
    }
    static void enabled(String mod, boolean value) { settings.setProperty("enabled." + mod, Boolean.toString(value)); changed(); }

    /**
     * Registered packs only. "pz3d" comes first, then by stored order, then by id. The list is
     * mutable so callers can append the working pack.
     */
    private static ArrayList<Pack> orderedPacks() {
        ArrayList<Pack> packs = new ArrayList<>(registeredPacks.values());
        packs.sort(Comparator.<Pack>comparingInt(pack -> pack.id.equals("pz3d") ? 0 : 1)
                .thenComparingInt(ModelCards::order).thenComparing(pack -> pack.id));
        return packs;
    }

    /** Builds the binding plan from enabled packs and stored choices. */
    static Plan plan() {
        Map<String, List<Offered>> available = new TreeMap<>();
        List<Pack> packs = orderedPacks();
        // In author mode the working pack also offers its cards.
        if (authorMode && working != null) packs.add(working);
        for (Pack pack : packs) {
            if (!pack.working && !enabled(pack)) continue;
            // Card ids are visited in sorted order so offers within a pack are deterministic.
            for (String id : new TreeSet<>(pack.cards.keySet())) {
                Entry card = pack.cards.get(id);
                for (ModelBinding binding : card.card.bindings()) {
                    for (ModelBinding.Cell cell : binding.cells()) {
                        available.computeIfAbsent(new Source(cell.tile(), binding.layer(), binding.state()).key(),
                                ignored -> new ArrayList<>()).add(new Offered(pack, new Bound(card, binding, cell)));
                    }
                }
            }
        }
        TreeSet<String> sources = new TreeSet<>(available.keySet());
        String activePrefix = working == null ? "" : prefixFor(working.id, true);
        for (String property : settings.stringPropertyNames()) {
            String source = property.startsWith("visual.choice.") ? property.substring("visual.choice.".length())
                    : authorMode && working != null && property.startsWith(activePrefix)
                    ? property.substring(activePrefix.length()) : null;
            // Malformed stored keys are ignored instead of failing the plan.
            if (source != null) try { Source.read(source); sources.add(source); }
                catch (IllegalArgumentException ignored) {}
        }
        Set<String> exclusions = excludedSources();
        sources.addAll(exclusions);
        Map<String, List<Bound>> bindings = new HashMap<>();
        for (String key : sources) {
            Source source = Source.read(key);
            List<Offered> candidates = available.getOrDefault(key, List.of());
            // A source is active in author mode when an active choice is stored for it or the
            // working pack offers it.
            boolean active = authorMode && working != null
                    && (settings.containsKey(activePrefix + key)
                    || candidates.stream().anyMatch(candidate -> candidate.pack.working));
            String explicit = settings.getProperty((active ? activePrefix : "visual.choice.") + key, "");
            // 0 automatic, 1 explicit choice or exact-state exclusion, 2 active working selection.
            int priority = active ? 2 : explicit.isEmpty() ? 0 : 1;
            // An exact-state exclusion raises the source to at least priority 1, so its result
            // outranks automatic bindings of the same tile and layer.
            if (!source.state.equals("*") && exclusions.contains(key)) priority = Math.max(priority, 1);
            List<Offered> live;
            if (explicit.isEmpty()) {
                List<Offered> eligible = candidates.stream().filter(offered -> !excluded(offered.candidate(), key)).toList();
                // Wildcard offers are copied with the exact state so they match only that state.
                if (eligible.isEmpty() && !source.state.equals("*")) eligible = available.getOrDefault(
                        new Source(source.tile, source.layer, "*").key(), List.of()).stream()
                        .filter(offered -> !excluded(offered.candidate(), key)).map(offered -> {
                            Bound bound = offered.bound;
                            ModelBinding exact = bound.binding;
                            return new Offered(offered.pack, new Bound(bound.entry,
                                    new ModelBinding(exact.key(), exact.variant(), source.state,
                                    exact.layer(), exact.cells(), exact.when(), exact.placement()), bound.member));
                        }).toList();
                // An active working pack outranks ordinary packs.
                boolean workingAvailable = active && eligible.stream()
                        .anyMatch(offered -> offered.pack.working);
                // The last eligible pack wins, and only its lowest candidate key is used.
                Pack available_pack = null;
                // For example, eligible offers [A|x, B|z, B|y] make B the winning pack, and "B|y"
                // is its lowest key; all of that card's offers for this source are kept.
                for (Offered candidate : eligible) if (!workingAvailable || candidate.pack.working)
                    available_pack = candidate.pack;
                final Pack winning_pack = available_pack;
                List<Offered> broad = eligible.stream()
                        .filter(candidate -> candidate.pack == winning_pack).toList();
                String winning_variant = broad.stream().map(Offered::candidate)
                        .min(String::compareTo).orElse("");
                live = broad.stream()
                        .filter(candidate -> candidate.candidate().equals(winning_variant)).toList();
            } else {
                // An explicit choice matches only offers whose pack working flag equals whether it
                // is an active working-pack choice, and only when that candidate is not excluded
                // for the source.
                boolean workingWinner = active && explicit.startsWith(working.id + "|");
                live = candidates.stream()
                        .filter(candidate -> candidate.pack.working == workingWinner
                                && candidate.candidate().equals(explicit)
                                && !excluded(candidate.candidate(), key)).toList();
                if (live.isEmpty() && !source.state.equals("*")) {
                    live = available.getOrDefault(new Source(source.tile, source.layer, "*").key(), List.of())
                            .stream().filter(candidate -> candidate.pack.working == workingWinner
                                    && candidate.candidate().equals(explicit)
                                    && !excluded(candidate.candidate(), key))
                            .map(candidate -> {
                                Bound bound = candidate.bound;
                                ModelBinding binding = new ModelBinding(bound.binding.key(), bound.binding.variant(),
                                        source.state, bound.binding.layer(), bound.binding.cells(),
                                        bound.binding.when(), bound.binding.placement());
                                return new Offered(candidate.pack, new Bound(bound.entry, binding, bound.member));
                            }).toList();
                }
            }
            // All sources of a tile and layer share one list, which indexBindings later sorts by
            // precedence.
            List<Bound> projections = bindings.computeIfAbsent(source.tile + "@" + source.layer, ignored -> new ArrayList<>());
            if (live.isEmpty()) {
                ModelBinding rule = source.rule();
                projections.add(new Bound(null, rule, rule.anchor(), priority));
                continue;
            }
            for (Offered offered : live) {
                Bound bound = offered.bound;
                projections.add(new Bound(bound.entry, bound.binding, bound.member, priority));
            }
        }
        return new Plan(bindings);
    }

    /** The chosen candidate key per source, explicit or automatic. */
    static Map<String, String> selectedSources() {
        Map<String, List<Candidate>> available = new TreeMap<>();
        List<Pack> packs = orderedPacks();
        if (authorMode && working != null) packs.add(working);
        for (Pack pack : packs) {
            if (!pack.working && !enabled(pack)) continue;
            TreeSet<String> ids = new TreeSet<>(pack.metadata.keySet());
            for (String id : ids) {
                for (String key : sources(pack.metadata.get(id))) {
                    available.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Candidate(pack.id, id));
                }
            }
        }
        for (String property : settings.stringPropertyNames()) {
            String prefix = property.startsWith("visual.choice.") ? "visual.choice."
                    : authorMode && working != null && property.startsWith(prefixFor(working.id, true))
                    ? prefixFor(working.id, true) : null;
            // Stored choices are listed even when no enabled pack offers their source.
            if (prefix != null) available.putIfAbsent(property.substring(prefix.length()), new ArrayList<>());
        }
        // Excluded sources are listed as well.
        Set<String> drafted = new HashSet<>();
        if (working != null) for (ModelCard card : working.metadata.values()) drafted.addAll(sources(card));
        for (String source : excludedSources()) available.putIfAbsent(source, new ArrayList<>());
        // Snapshots each source's list, so the fallback lookups below read the collected offers
        // unchanged.
        record Selection(String source, List<Candidate> candidates) {}
        Map<String, String> selected = new TreeMap<>();
        for (Selection entry : available.entrySet().stream()
                .map(entry -> new Selection(entry.getKey(), List.copyOf(entry.getValue()))).toList()) {
            List<Candidate> candidates=entry.candidates.stream()
                    .filter(candidate -> !excluded(candidate.key(), entry.source)).toList();
            if (candidates.isEmpty()) {
                Source source = Source.read(entry.source);
                // When every offer is excluded, the tile's wildcard candidates are tried under the
                // exact state's exclusions.
                if (!source.state.equals("*")) candidates = available.getOrDefault(
                        new Source(source.tile, source.layer, "*").key(), List.of()).stream()
                        .filter(candidate -> !excluded(candidate.key(), entry.source)).toList();
            }
            boolean active = authorMode && working != null && (drafted.contains(entry.source)
                    || settings.containsKey(prefixFor(working.id, true) + entry.source));
            String chosen = settings.getProperty(prefixFor(active ? working.id : "", active) + entry.source, "");
            if (chosen.isEmpty()) {
                // Without a stored choice the last pack wins with its lowest card id.
                if (!candidates.isEmpty()) {
                    // For example, candidates [a|2, b|9, b|3] give owner b and the choice "b|3".
                    String owner = candidates.getLast().mod();
                    candidates.stream().filter(candidate -> candidate.mod().equals(owner))
                            .min(Comparator.comparing(Candidate::id))
                            .ifPresent(candidate -> selected.put(entry.source, candidate.key()));
                }
            } else {
                selected.put(entry.source, chosen);
            }
        }
        return selected;
    }

    /**
     * Sources of the card's bindings on the same layer, with the same or a wildcard
     * state, that cover the given tile; all keyed with the given state.
     */
    static Set<String> relatedSources(ModelCard card, String exact) {
        Source start = Source.read(exact);
        Set<String> result = new TreeSet<>();
        for (ModelBinding binding : card.bindings()) {
            if (!binding.layer().equals(start.layer())) continue;
            boolean wildcard = binding.state().equals("*");
            if (!wildcard && !binding.state().equals(start.state())) continue;
            if (binding.cells().stream().anyMatch(cell -> cell.tile().equals(start.tile()))) {
                binding.cells().forEach(cell -> result.add(new Source(cell.tile(), binding.layer(), start.state()).key()));
            }
        }
        return result;
    }

    /** Chooses the card for the sources related to one target. */
    static void chooseSource(String mod, String id, boolean active, String sourceKey) {
        // Same preconditions as choose. The card must also bind the target, or the call throws
        // before any setting changes.
        if (active && (working == null || !working.id.equals(mod) || !authorMode)) {
            throw new IllegalStateException("Select this working asset pack in Creative mode first");
        }
        Set<String> targets = relatedSources(card(mod, id, active), sourceKey);
        if (targets.isEmpty()) throw new IllegalArgumentException("Asset does not replace this target");
        for (String source : preferenceTargets(targets)) prefer(source, new Candidate(mod, id).key(), active);
        changed();
    }
    /** Removes the stored choices for a source and its states. */
    static void defaultSource(String sourceKey) {
        // Parsing first rejects a malformed key. Choice and active entries for the key, and for
        // stored states under its wildcard, are removed; exclusions stay.
        Source.read(sourceKey);
        for (String source : preferenceTargets(List.of(sourceKey))) {
            settings.remove("visual.choice." + source);
            if (working != null) settings.remove(prefixFor(working.id, true) + source);
        }
        changed();
    }

    /** The pack supplying the id; active ids come from the working or a development pack. */
    static Pack supplying(String mod, boolean active) {
        // An active id comes from the working pack when the ids match, otherwise from a
        // development pack; an ordinary id comes from registered packs only.
        return active ? working != null && working.id.equals(mod) ? working : developmentPacks.get(mod)
                : registeredPacks.get(mod);
    }

    /** Reloads the first idle pack holding the saved card. */
    static void emitterSaved(ModelCard card) {
        // Roots are compared after toAbsolutePath().normalize(). Development packs are not
        // searched, and a pack still loading is skipped. The match reloads with a forced read and
        // refreshes the saved card's assets.
        List<Pack> packs = new ArrayList<>(registeredPacks.values());
        if (working != null) packs.add(working);
        for (Pack pack : packs) if (pack.root.toAbsolutePath().normalize().equals(card.packRoot())
                && pack.pending == null) {
            reloadExternal(pack, card.id());
            return;
        }
    }

    /** Only the working pack, the bundled pack and working packs accept saves. */
    static boolean emitterWritable(ModelCard card) {
        // Roots are compared after toAbsolutePath().normalize(), the same way emitterSaved
        // compares them.
        if (working != null && working.root.toAbsolutePath().normalize().equals(card.packRoot())) return true;
        for (Pack pack : registeredPacks.values()) if ((pack.id.equals("pz3d") || pack.working)
                && pack.root.toAbsolutePath().normalize().equals(card.packRoot())) return true;
        return false;
    }

    static ModelCard card(String mod, String id, boolean active) {
        Pack pack = supplying(mod, active);
        // Reads metadata, so a card is found as soon as its read is applied, before binding.
        if (pack != null && pack.id.equals(mod) && pack.metadata.containsKey(id)) return pack.metadata.get(id);
        throw new IllegalArgumentException("Card unavailable");
    }

    static Entry entry(String mod, String id, boolean active) {
        Pack pack = supplying(mod, active);
        // Needs a bound entry, so this throws until poll has bound the pack.
        if (pack != null && pack.id.equals(mod) && pack.cards.containsKey(id)) return pack.cards.get(id);
        throw new IllegalArgumentException("Card unavailable");
    }

    /** Load status text for the card's assets. */
    static String status(Entry entry) {
        // Any reference error is reported before loading, and the first error in the map's
        // iteration order is returned.
        for (ModelCache.Ref reference : entry.assets.values()) if (!reference.error.isEmpty()) return reference.error;
        for (ModelCache.Ref reference : entry.assets.values()) if (reference.loading != null) return "Loading model...";
        return "Available (assets load on demand)";
    }

}
