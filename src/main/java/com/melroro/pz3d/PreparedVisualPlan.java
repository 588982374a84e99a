/*
 * Turns model-card bindings into per-sprite rules and uses them to resolve streamed world sources
 * into chunk geometry and light sources. The constructor flattens every "@base" binding list into
 * Rule records and collects the tiles that belong to multi-cell assemblies. resolve and
 * resolveLights then index sources by cell in a shared stack, pick at most one rule per source
 * with findRule, and check that an assembly is complete before placing its model. resolve works
 * per block key covering 8x8 cells, either in sequence or on a fixed thread pool whose workers
 * only read the shared maps and each write their own array slots. Long loops poll the thread's
 * interrupt flag and stop with CancellationException.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joml.Matrix4f;

/// Generated sprite resolution for validated world records.
final class PreparedVisualPlan {
    private final Map<String, List<Rule>> rulesBySprite;
    /**
     * Every tile named by a cell of any assembly binding; sources with these sprites are indexed
     * into the cell stack so their neighbours can be checked.
     */
    private final Set<String> assemblyTiles;
    private final Map<String, ModelAsset> spriteAssets;
    private final Map<String, Tree> trees;
    /**
     * Height per sprite passed to the exterior visibility test; sprites without an entry use 0.
     */
    private final Map<String, Integer> spriteHeights;
    private final Map<String, PreparedNativeSurfaces.Models> nativeSurfaces;
    private final Map<String, PreparedLighting.Definition> lightDefinitions;

    /**
     * Tree stage is limited to 1..8; anything outside that range is rejected when the record is
     * created.
     */
    record Tree(int stage, int species) {
        Tree {
            if (stage < 1 || stage > 8) throw new IllegalArgumentException("Invalid prepared tree stage");
        }
    }

    /**
     * The shorter constructors pass empty maps for the inputs they leave out, so every instance is
     * built by the full constructor.
     */
    PreparedVisualPlan(ModelCards.Plan plan, Map<ModelCache.Ref, ModelAsset> assets) { this(plan, assets, Map.of()); }

    PreparedVisualPlan(ModelCards.Plan plan, Map<ModelCache.Ref, ModelAsset> assets, Map<String, ModelAsset> spriteAssets) {
        this(plan, assets, spriteAssets, Map.of());
    }

    PreparedVisualPlan(ModelCards.Plan plan, Map<ModelCache.Ref, ModelAsset> assets,
                       Map<String, ModelAsset> spriteAssets, Map<String, Tree> trees) {
        this(plan, assets, spriteAssets, trees, Map.of());
    }

    PreparedVisualPlan(ModelCards.Plan plan, Map<ModelCache.Ref, ModelAsset> assets,
                       Map<String, ModelAsset> spriteAssets, Map<String, Tree> trees,
                       Map<String, PreparedLighting.Definition> lightDefinitions) {
        this(plan, assets, spriteAssets, trees, lightDefinitions, Map.of());
    }

    PreparedVisualPlan(ModelCards.Plan plan, Map<ModelCache.Ref, ModelAsset> assets,
                       Map<String, ModelAsset> spriteAssets, Map<String, Tree> trees,
                       Map<String, PreparedLighting.Definition> lightDefinitions,
                       Map<String, Integer> spriteHeights) {
        this(plan, assets, spriteAssets, trees, lightDefinitions, spriteHeights, Map.of());
    }

    /**
     * All input maps are copied with Map.copyOf, so the plan is immutable after construction, and
     * any null key or value in them throws.
     */
    PreparedVisualPlan(ModelCards.Plan plan, Map<ModelCache.Ref, ModelAsset> assets,
                       Map<String, ModelAsset> spriteAssets, Map<String, Tree> trees,
                       Map<String, PreparedLighting.Definition> lightDefinitions,
                       Map<String, Integer> spriteHeights,
                       Map<String, PreparedNativeSurfaces.Models> nativeSurfaces) {
        this.nativeSurfaces = Map.copyOf(nativeSurfaces);
        this.spriteAssets = Map.copyOf(spriteAssets);
        this.trees = Map.copyOf(trees);
        this.lightDefinitions = Map.copyOf(lightDefinitions);
        this.spriteHeights = Map.copyOf(spriteHeights);
        var rules = new HashMap<String, List<Rule>>();
        var assembly = new HashSet<String>();
        for (var bindings : plan.bindings().entrySet()) {
            // Only bindings for the "base" state become rules; any other key suffix is ignored.
            if (!bindings.getKey().endsWith("@base")) continue;
            var list = new ArrayList<Rule>();
            for (var offer : bindings.getValue()) {
                var entry = offer.entry();
                // The asset is found in two steps, from the binding variant to a cache ref through
                // the card entry and then from that ref to a loaded asset. An offer without an
                // entry, or whose asset is not loaded, still becomes a rule with a null asset, and
                // is later counted as missing instead of placed.
                var ref = entry == null ? null : entry.assets().get(offer.binding().variant());
                var asset = ref == null ? null : assets.get(ref);
                list.add(new Rule(entry == null ? null : entry.card().id(), offer.binding(),
                        offer.member(), offer.priority(), entry != null && entry.nativeFurniture(), asset));
                if (offer.binding().assembly()) {
                    for (var cell : offer.binding().cells()) assembly.add(cell.tile());
                }
            }
            // Removes the five characters of "@base"; for example "lamp_01@base" becomes
            // "lamp_01".
            rules.put(bindings.getKey().substring(0, bindings.getKey().length() - 5), List.copyOf(list));
        }
        rulesBySprite = Map.copyOf(rules);
        assemblyTiles = Set.copyOf(assembly);
    }

    private Rule findRule(WorldSource source, Map<Cell, List<WorldSource>> stack,
                          Map<WorldSource, Map<String, Object>> states) {
        var candidates = rulesBySprite.get(source.sprite());
        if (candidates == null) return null;
        // once a priority-2 rule matches, only priority-2 rules are considered
        boolean anchored = false;
        for (var rule : candidates) {
            if (rule.priority == 2 &&
                    rule.binding.matches(source.state(), "base")) {
                anchored = true;
                break;
            }
        }
        for (var rule : candidates) {
            if (anchored && rule.priority != 2) continue;
            if (!rule.binding.matches(source.state(), "base")) continue;
            // A rule with no owner or a furniture rule is accepted on its state match alone. Any
            // other rule must also pass its conditions: for an assembly they are checked against
            // every member cell through assemblyMatches, and otherwise against this source's own
            // tags. Because anchoring tests only the state, a matching priority-2 rule whose
            // conditions fail still excludes every other priority, and the method can then return
            // null.
            if (rule.owner == null || rule.furniture ||
                    (rule.binding.assembly() ? assemblyMatches(source, rule, stack, states) :
                            matchesConditions(rule.binding.when(), states.getOrDefault(source, Map.of())))) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Returns the light sprite names plus every tile used by the cells of their rules, so assembly
     * members of a lamp also count as light context.
     */
    Set<String> lightContextNames() {
        var names = new HashSet<>(lightDefinitions.keySet());
        for (var name : lightDefinitions.keySet()) {
            for (var rule : rulesBySprite.getOrDefault(name, List.of())) {
                for (var cell : rule.binding.cells()) names.add(cell.tile());
            }
        }
        return Set.copyOf(names);
    }

    /**
     * Builds a hash that changes whenever light definitions or the rules chosen for light-context
     * sprites change. TreeMaps and the sorted name set make the serialized text independent of
     * hash-map iteration order.
     */
    String lampRecipe() {
        var definitions = new TreeMap<String, Object>();
        lightDefinitions.forEach((name, definition) -> definitions.put(name, List.of(
                definition.r(), definition.g(), definition.b(), definition.radius(), definition.street())));
        var selections = new TreeMap<String, Object>();
        for (var name : new TreeSet<>(lightContextNames())) {
            var selected = new ArrayList<Map<String, Object>>();
            for (var rule : rulesBySprite.getOrDefault(name, List.of())) {
                var value = new TreeMap<String, Object>();
                value.put("owner", rule.owner);
                value.put("binding", rule.binding.json());
                value.put("member", List.of(rule.member.x(), rule.member.y(), rule.member.z()));
                value.put("priority", rule.priority);
                value.put("furniture", rule.furniture);
                value.put("resident", rule.asset != null);
                if (rule.local != null) {
                    // JOML writes the 16 matrix values in column-major order. local is only set
                    // when the rule has an asset, so rules that are not resident carry no
                    // transform entry.
                    var matrix = rule.local.transform().get(new float[16]);
                    var rows = new ArrayList<Float>();
                    for (var number : matrix) rows.add(number);
                    value.put("transform", rows);
                }
                selected.add(value);
            }
            selections.put(name, selected);
        }
        // canonicalize is applied because the outer Map.of has no defined iteration order. It
        // makes every nested map sorted before CardJson serializes it.
        return CardFiles.hash("lamp-parameters-v2/" + CardJson.write(
                canonicalize(Map.of("definitions", definitions, "selections", selections))));
    }

    /**
     * Rebuilds nested maps as TreeMaps keyed by key.toString() and rebuilds lists element by
     * element, so the output has a fixed order. Keys whose strings are equal collapse into one
     * entry, and other values are returned unchanged.
     */
    private static Object canonicalize(Object value) {
        if (value instanceof Map<?, ?> map) {
            var out = new TreeMap<String, Object>();
            map.forEach((key, item) -> out.put(key.toString(), canonicalize(item)));
            return out;
        }
        if (value instanceof List<?> list) {
            var out = new ArrayList<>();
            for (var item : list) out.add(canonicalize(item));
            return out;
        }
        return value;
    }

    /**
     * Three passes over all sources. The first indexes assembly tiles by cell, the second resolves
     * rules only for light or assembly sprites, and the third emits one light per default-state
     * source with a definition. The emitter and placement are attached only when that source
     * anchors a complete, resident assembly.
     */
    List<PreparedLighting.Source> resolveLights(
            Map<WorldStream.Key, List<WorldSource>> sourcesByKey,
            Map<WorldSource, Map<String, Object>> sourceStates) {
        var stack = new HashMap<Cell, List<WorldSource>>();
        var rulesBySource = new HashMap<WorldSource, Rule>();
        // The stack must be fully built before any rule lookup, because assemblyMatches reads
        // neighbouring cells that may come later in the iteration.
        for (var sources : sourcesByKey.values()) {
            for (var source : sources) {
                cancelled();
                if (assemblyTiles.contains(source.sprite())) {
                    stack.computeIfAbsent(new Cell(source.x(), source.y(), source.level()),
                            ignored -> new ArrayList<>()).add(source);
                }
            }
        }
        for (var sources : sourcesByKey.values()) {
            for (var source : sources) {
                if (!lightDefinitions.containsKey(source.sprite()) &&
                        !assemblyTiles.contains(source.sprite())) continue;
                cancelled();
                var rule = findRule(source, stack, sourceStates);
                if (rule != null) rulesBySource.put(source, rule);
            }
        }
        var lights = new ArrayList<PreparedLighting.Source>();
        for (var sources : sourcesByKey.values()) {
            for (var source : sources) {
                var definition = source.state().equals("default") ?
                        lightDefinitions.get(source.sprite()) : null;
                if (definition == null) continue;
                cancelled();
                var rule = rulesBySource.get(source);
                // Only the anchor member at offset (0,0,0) owns the model placement; other members
                // of the same assembly still get a light, but without an emitter or placement.
                boolean complete = rule != null && rule.asset != null &&
                        rule.member.x() == 0 && rule.member.y() == 0 && rule.member.z() == 0 &&
                        assemblyComplete(source, rule, stack, rulesBySource, sourceStates);
                lights.add(PreparedLighting.place(source, definition,
                        complete ? rule.binding.emitter() : null,
                        complete ? placementOf(source, rule, true) : null));
            }
        }
        return List.copyOf(lights);
    }

    /**
     * Every term must match, so an empty condition list accepts any tags. Two numbers compare by
     * double value, so Integer 3 equals Double 3.0, and a non-finite actual value never matches. A
     * tag that is absent reads as null and matches only a null expectation.
     */
    private static boolean matchesConditions(VisualConditions conditions,
                                             Map<String, Object> tags) {
        for (var condition : conditions.terms()) {
            var actual = tags.get(condition.path());
            var expected = condition.expected();
            if (actual instanceof Number left && expected instanceof Number right) {
                if (!Double.isFinite(left.doubleValue()) ||
                        left.doubleValue() != right.doubleValue()) return false;
            } else if (!Objects.equals(actual, expected)) return false;
        }
        return true;
    }

    /**
     * The convenience overloads default to no exterior, a parallelism of 1 and every key in
     * sourcesByKey.
     */
    Result resolve(Map<WorldStream.Key, List<WorldSource>> sourcesByKey,
                   Map<WorldSource, Map<String, Object>> sourceStates) {
        return resolve(sourcesByKey, sourceStates, null);
    }

    Result resolve(Map<WorldStream.Key, List<WorldSource>> sourcesByKey,
                   Map<WorldSource, Map<String, Object>> sourceStates,
                   WorldExterior exterior) {
        return resolve(sourcesByKey, sourceStates, exterior, 1);
    }

    Result resolve(Map<WorldStream.Key, List<WorldSource>> sourcesByKey,
                   Map<WorldSource, Map<String, Object>> sourceStates,
                   WorldExterior exterior, int parallelism) {
        return resolve(sourcesByKey, sourceStates, exterior, parallelism, sourcesByKey.keySet());
    }

    /**
     * Resolves rules for the sources of every block, but builds chunks only for the requested
     * keys. Neighbouring blocks can therefore supply assembly members and architecture context
     * without being output themselves.
     */
    Result resolve(Map<WorldStream.Key, List<WorldSource>> sourcesByKey,
                   Map<WorldSource, Map<String, Object>> sourceStates,
                   WorldExterior exterior, int parallelism, Set<WorldStream.Key> keys) {
        // Every requested key must have a source list, because placeBlock and the final source
        // count read sourcesByKey.get(key) directly.
        if (!sourcesByKey.keySet().containsAll(keys)) {
            throw new IllegalArgumentException("Prepared output lacks source context");
        }
        if (parallelism < 1) throw new IllegalArgumentException("Invalid placement parallelism");
        cancelled();
        var stack = new HashMap<Cell, List<WorldSource>>();
        var rulesBySource = new HashMap<WorldSource, Rule>();
        int sources = 0;
        for (var entry : sourcesByKey.entrySet()) {
            for (var source : entry.getValue()) {
                // Polls for cancellation on the 1st, 1025th, 2049th... source, since the mask
                // 0x3ff keeps the low ten bits.
                if ((sources++ & 0x3ff) == 0) cancelled();
                // floorDiv keeps negative coordinates in the right block: x = -1 gives block -1,
                // while plain division would give 0.
                if (Math.floorDiv(source.x(), 8) != entry.getKey().x() ||
                        Math.floorDiv(source.y(), 8) != entry.getKey().y()) {
                    throw new IllegalArgumentException("Source outside its prepared block");
                }
                // Architecture context sprites are indexed too, so the cellsView in placeBlock can
                // see walls and floors next to a source.
                if (assemblyTiles.contains(source.sprite()) ||
                        Architecture.context(source.sprite())) {
                    stack.computeIfAbsent(new Cell(source.x(), source.y(), source.level()),
                            ignored -> new ArrayList<>()).add(source);
                }
            }
        }
        for (var sourceList : sourcesByKey.values()) {
            for (var source : sourceList) {
                var rule = findRule(source, stack, sourceStates);
                if (rule != null) rulesBySource.put(source, rule);
            }
        }
        // Sorting by y then x fixes the order of the output chunks, lights and the blocks array,
        // whatever the parallelism or map order.
        var blockKeys = new ArrayList<>(keys);
        blockKeys.sort(Comparator.comparingInt(WorldStream.Key::y)
                .thenComparingInt(WorldStream.Key::x));
        var blocks = new Block[blockKeys.size()];
        // With no keys this is 0 and the sequential branch runs zero times, so the result is
        // empty.
        int workers = Math.min(parallelism, blockKeys.size());
        if (workers <= 1) {
            for (int i = 0; i < blockKeys.size(); i++) {
                cancelled();
                blocks[i] = placeBlock(blockKeys.get(i), sourcesByKey.get(blockKeys.get(i)), stack, rulesBySource, sourceStates, exterior);
            }
        } else {
            try (var executor = Executors.newFixedThreadPool(workers, runnable -> {
                var thread = new Thread(runnable, "pz3d-world-placement");
                thread.setDaemon(true);
                return thread;
            })) {
                var futures = new ArrayList<Future<?>>();
                // Work is striped: with 3 workers and 7 blocks, worker 0 takes indexes 0,3,6,
                // worker 1 takes 1,4 and worker 2 takes 2,5. Each slot of blocks is written by
                // exactly one task, and the shared maps are only read.
                for (int worker = 0; worker < workers; worker++) {
                    int first = worker;
                    futures.add(executor.submit(() -> {
                        for (int i = first; i < blockKeys.size(); i += workers) {
                            cancelled();
                            blocks[i] = placeBlock(blockKeys.get(i), sourcesByKey.get(blockKeys.get(i)), stack, rulesBySource, sourceStates, exterior);
                        }
                    }));
                }
                // Waiting on every future before leaving the try block means all slots of blocks
                // are filled before they are merged. The executor's close at the end of
                // try-with-resources waits for the tasks as well.
                try {
                    for (var future : futures) future.get();
                } catch (InterruptedException error) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Prepared placement cancelled");
                } catch (ExecutionException error) {
                    executor.shutdownNow();
                    if (error.getCause() instanceof RuntimeException runtime) throw runtime;
                    throw new IllegalStateException("Prepared placement failed", error.getCause());
                }
            }
        }
        // Merges the block results in sorted key order; missing counts for the same sprite@state
        // from different blocks are added together.
        var chunks = new ArrayList<WorldStream.Chunk>();
        var lights = new ArrayList<PreparedLighting.Source>();
        var missing = new TreeMap<String, Integer>();
        int placements = 0;
        int interior = 0;
        for (var block : blocks) {
            chunks.add(block.chunk);
            lights.addAll(block.lights);
            block.missing.forEach((name, count) -> missing.merge(name, count, Integer::sum));
            placements += block.placements;
            interior += block.interior;
        }
        // Counts only the sources of the requested blocks, not the context blocks used for rule
        // lookup.
        int exactSources = 0;
        for (var key : blockKeys) exactSources += sourcesByKey.get(key).size();
        return new Result(List.copyOf(chunks), exactSources, placements,
                missing, lights, interior);
    }

    /**
     * Checks the interrupt flag without clearing it and turns it into a CancellationException, so
     * callers and pool shutdown both see the cancellation.
     */
    private static void cancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Prepared placement cancelled");
        }
    }

    /**
     * Builds one chunk from the sources of a single block. It chooses between floor slabs, native
     * surfaces, architecture, tree trunks, fallback sprite models and rule-driven model
     * placements, and records a missing sprite@state for each source it cannot resolve.
     */
    private Block placeBlock(WorldStream.Key key, List<WorldSource> sources,
                             Map<Cell, List<WorldSource>> stack,
                             Map<WorldSource, Rule> rulesBySource,
                             Map<WorldSource, Map<String, Object>> sourceStates,
                             WorldExterior exterior) {
        var sectors = new ArrayList<Geometry.Box>();
        var placements = new ArrayList<ModelAsset.Placement>();
        var trunks = new ArrayList<Vegetation.Trunk>();
        var lights = new ArrayList<PreparedLighting.Source>();
        var missing = new HashMap<String, Integer>();
        int interior = 0;
        int loops = 0;
        // Lets Architecture inspect stacked sources in any indexed cell, including cells in
        // neighbouring blocks. Inside tests go to the exterior when one is given and to the
        // interface default otherwise.
        var cellsView = new Architecture.SourceCells() {
            @Override public List<WorldSource> at(int x, int y, int z) {
                return stack.getOrDefault(new Cell(x, y, z), List.of());
            }
            @Override public boolean inside(int x, int y, int z) {
                return exterior == null ? Architecture.SourceCells.super.inside(x, y, z) :
                        exterior.inside(x, y, z);
            }
        };
        for (var source : sources) {
            // Polls for cancellation every 128 sources.
            if ((loops++ & 0x7f) == 0) cancelled();
            boolean tile = Architecture.floorTile(source.sprite()) &&
                    source.state().equals("default");
            if (tile) sectors.add(Architecture.slab(source.x(), source.y(), source.level(),
                    cellsView, placements));
            // Each light starts without an emitter or placement. Because it is the last element
            // added, lights.size() - 1 later points at this same source's light when it is
            // upgraded.
            var definition = source.state().equals("default") ? lightDefinitions.get(source.sprite()) : null;
            if (definition != null) lights.add(PreparedLighting.place(source, definition, null, null));
            var rule = rulesBySource.get(source);
            // A source the exterior does not show is counted as interior and gets no geometry. If
            // it anchors a complete lamp assembly, its light still receives the emitter and model
            // placement.
            if (exterior != null && !isVisible(source, rule, exterior)) {
                if (definition != null && rule != null && rule.asset != null &&
                        assemblyComplete(source, rule, stack, rulesBySource, sourceStates) &&
                        rule.member.x() == 0 && rule.member.y() == 0 &&
                        rule.member.z() == 0) {
                    var placement = placementOf(source, rule, true);
                    int replacement = lights.size() - 1;
                    lights.set(replacement, PreparedLighting.place(source, definition,
                            rule.binding.emitter(), placement));
                }
                interior++;
                continue;
            }
            // A default-state floor tile always gets its native surface or sprite model. It goes
            // on to a rule placement only when a complete rule with an asset exists, and is
            // reported missing only if the sprite has rules at all.
            if (tile) {
                var models = nativeSurfaces.get(source.sprite());
                if (models != null) models.place(source, placements);
                else {
                    var visual = spriteAssets.get(source.sprite());
                    if (visual != null) placements.add(new ModelAsset.Placement(visual,
                            source.x(), source.y(), source.level() * 2.44949F, 0f, 1f));
                }
                if (rule == null || rule.asset == null ||
                        !assemblyComplete(source, rule, stack, rulesBySource, sourceStates)) {
                    if (rulesBySprite.containsKey(source.sprite())) {
                        missing.merge(source.sprite() + "@" + source.state(), 1, Integer::sum);
                    }
                    continue;
                }
            }
            // Sprites with no rules at all try, in order, roof walls or architecture, trees,
            // native surfaces, and then a fallback sprite model; the first one that applies ends
            // this source.
            if (rule == null && !rulesBySprite.containsKey(source.sprite())) {
                if (WorldMirror.roofWall(source.sprite()) || Architecture.source(source, cellsView, placements)) {
                    continue;
                }
                var tree = trees.get(source.sprite());
                if (tree != null && source.state().equals("default")) {
                    // The trunk stands at the centre of the cell, hence the +.5 on both axes.
                    trunks.add(new Vegetation.Trunk(source.x() + .5f, source.y() + .5f,
                            source.level() * 2.44949F, 0f, 0f, tree.stage, tree.species));
                    continue;
                }
                var models = nativeSurfaces.get(source.sprite());
                if (models != null && source.state().equals("default")) {
                    models.place(source, placements);
                    // A non-floor sprite whose native models include a floor gets a slab only when
                    // a sprite asset also exists for it.
                    if (!tile && models.floor() != null &&
                            spriteAssets.containsKey(source.sprite())) {
                        sectors.add(Architecture.slab(source.x(), source.y(), source.level(),
                                cellsView, placements));
                    }
                    continue;
                }
                var fallback = spriteAssets.get(source.sprite());
                if (fallback != null && source.state().equals("default")) {
                    if (!tile) sectors.add(Architecture.slab(source.x(), source.y(), source.level(),
                            cellsView, placements));
                    placements.add(new ModelAsset.Placement(fallback, source.x(), source.y(),
                            source.level() * 2.44949F, 0f, 1f));
                    continue;
                }
            }
            // A sprite that has rules but no match, a match without a loaded asset, or an
            // incomplete assembly is counted under a key such as "crate_02@default".
            if (rule == null || rule.asset == null ||
                    !assemblyComplete(source, rule, stack, rulesBySource, sourceStates)) {
                missing.merge(source.sprite() + "@" + source.state(), 1, Integer::sum);
                continue;
            }
            // The anchor member alone places the whole model, so a multi-cell assembly adds
            // exactly one placement.
            if (rule.member.x() == 0 && rule.member.y() == 0 && rule.member.z() == 0) {
                var placement = placementOf(source, rule, definition != null);
                // Tree sprites use clip role 7; other sprites use the role from Vegetation.
                placement = placement.clipping(trees.containsKey(source.sprite()) ? 7 :
                        Vegetation.clipRole(source.sprite()));
                if (tile) placement = Architecture.floorOverlay(placement,
                        source.level() * 2.44949F);
                placements.add(placement);
                if (definition != null) {
                    int replacement = lights.size() - 1;
                    lights.set(replacement, PreparedLighting.place(source, definition,
                            rule.binding.emitter(), placement));
                }
            }
        }
        // Derived from the block's inputs and outputs, so identical content gives the same
        // revision.
        long revision = Objects.hash(sources, placements, trunks, sectors);
        var chunk = new WorldStream.Chunk(key, revision, List.of(), sectors,
                List.of(), List.of(), List.of(), List.of(), Map.of(), List.of(),
                List.of(), List.of(), List.of(), 64, trunks, List.of(), placements, List.of(), sources);
        // The reported placement count includes tree trunks as well as model placements.
        return new Block(chunk, lights, missing, placements.size() + trunks.size(), interior);
    }

    /**
     * Holds one block's output until the blocks are merged in key order.
     */
    private record Block(WorldStream.Chunk chunk, List<PreparedLighting.Source> lights,
                         Map<String, Integer> missing, int placements, int interior) {}

    /**
     * A source counts as visible if the exterior reports it so, or, for an assembly member, if any
     * other cell of the same assembly would be visible. A partly visible assembly is therefore
     * never hidden.
     */
    private boolean isVisible(WorldSource source, Rule rule, WorldExterior exterior) {
        if (exterior.visible(source, spriteHeights.getOrDefault(source.sprite(), 0))) return true;
        if (rule == null || !rule.binding.assembly()) return false;
        // Each cell is rebuilt as a source at the assembly origin plus the cell offset: a member
        // at offset (1,0,0) sitting at x = 10 gives origin 9, so cell (2,0,0) is tested at x = 11.
        for (var cell : rule.binding.cells()) {
            var candidate = new WorldSource(cell.tile(),
                    source.x() - rule.member.x() + cell.x(),
                    source.y() - rule.member.y() + cell.y(),
                    source.level() - rule.member.z() + cell.z(), source.state());
            if (exterior.visible(candidate, spriteHeights.getOrDefault(candidate.sprite(), 0))) return true;
        }
        return false;
    }

    /**
     * Extra constructors default the interior count to 0 and the lights to an empty list. Skipped
     * maps each sprite@state to its count.
     */
    record Result(List<WorldStream.Chunk> chunks, int sources,
                  int placements, Map<String, Integer> skipped,
                  List<PreparedLighting.Source> lights, int interiorSources) {
        Result(List<WorldStream.Chunk> chunks, int sources, int placements,
               Map<String, Integer> skipped, List<PreparedLighting.Source> lights) {
            this(chunks, sources, placements, skipped, lights, 0);
        }

        Result(List<WorldStream.Chunk> chunks, int sources, int placements,
               Map<String, Integer> skipped) {
            this(chunks, sources, placements, skipped, List.of());
        }

        Result {
            skipped = Map.copyOf(skipped);
            lights = List.copyOf(lights);
        }

        /**
         * Adds up all skipped counts, for example {a@default=2, b@open=1} gives 3.
         */
        int skippedSources() {
            return skipped.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    /**
     * Requires rule.local, and so a rule with an asset; both callers check rule.asset first. The
     * model is positioned by translating to the source cell and level height, then applying the
     * rule's local transform.
     */
    private static ModelAsset.Placement placementOf(WorldSource source, Rule rule, boolean emitter) {
        float z = source.level() * 2.44949f;
        // Furniture keeps the source level with zero vertical offset. Other models derive the
        // level from z and keep the remainder as the support offset.
        int level = rule.furniture ? source.level() : (int) Math.floor(z / 2.44949f);
        var support = new FurnitureSubsystem.Key(source.x(), source.y(), level,
                rule.authorGrid, rule.furniture ? 0f : z - level * 2.44949f);
        var local = rule.local;
        var transform = new Matrix4f()
                .translation(source.x(), source.y(), z).mul(local.transform());
        // Only emitting placements carry a fixture shadow owner and the lighting key, which ties
        // the model to its light.
        return new ModelAsset.Placement(rule.asset, transform, local.degrees(),
                local.scale(), local.simple(), null, support,
                emitter ? FixtureShadow.owner(source.sprite(), source.x(), source.y(), source.level()) :
                        null, emitter ? PreparedLighting.key(source) : null);
    }

    /**
     * Unlike assemblyMatches, this uses the rules already resolved for each occupant. Every cell
     * must hold the expected tile, claimed by a rule with the same owner, an equal binding and the
     * very same asset instance. The anchor cell of a non-furniture rule must also satisfy the
     * conditions. A bindings that is not an assembly is always complete.
     */
    private static boolean assemblyComplete(WorldSource source, Rule rule,
                                            Map<Cell, List<WorldSource>> stack,
                                            Map<WorldSource, Rule> rulesBySource,
                                            Map<WorldSource, Map<String, Object>> sourceStates) {
        if (!rule.binding.assembly()) return true;
        var origin = new Cell(source.x() - rule.member.x(), source.y() - rule.member.y(),
                source.level() - rule.member.z());
        for (var cell : rule.binding.cells()) {
            var target = new Cell(origin.x + cell.x(), origin.y + cell.y(), origin.z + cell.z());
            boolean found = false;
            for (var occupant : stack.getOrDefault(target, List.of())) {
                var occupantRule = rulesBySource.get(occupant);
                if (occupantRule != null && cell.tile().equals(occupant.sprite()) &&
                        Objects.equals(rule.owner, occupantRule.owner) &&
                        rule.binding.equals(occupantRule.binding) &&
                        rule.asset == occupantRule.asset &&
                        (cell.x() != 0 || cell.y() != 0 || cell.z() != 0 ||
                                rule.furniture || matchesConditions(rule.binding.when(),
                                sourceStates.getOrDefault(occupant, Map.of())))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Used while rules are still being chosen, so it checks raw occupants: each member cell must
     * hold the expected tile in a state the binding accepts. The conditions apply only at the
     * anchor cell (0,0,0).
     */
    private static boolean assemblyMatches(WorldSource source, Rule rule,
                                           Map<Cell, List<WorldSource>> stack,
                                           Map<WorldSource, Map<String, Object>> sourceStates) {
        var origin = new Cell(source.x() - rule.member.x(), source.y() - rule.member.y(),
                source.level() - rule.member.z());
        for (var cell : rule.binding.cells()) {
            var target = new Cell(origin.x + cell.x(), origin.y + cell.y(), origin.z + cell.z());
            boolean found = false;
            for (var occupant : stack.getOrDefault(target, List.of())) {
                if (cell.tile().equals(occupant.sprite()) &&
                        rule.binding.matches(occupant.state(), "base") &&
                        (cell.x() != 0 || cell.y() != 0 || cell.z() != 0 ||
                                matchesConditions(rule.binding.when(),
                                        sourceStates.getOrDefault(occupant, Map.of())))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * owner is the card id, or null for offers without an entry. member is this sprite's cell
     * offset within the assembly. local is the asset-relative placement, null exactly when asset
     * is null. authorGrid names the support grid handed to FurnitureSubsystem.
     */
    private record Rule(String owner, ModelBinding binding, ModelBinding.Cell member, int priority,
                        boolean furniture, ModelAsset asset,
                        ModelAsset.Placement local, String authorGrid) {
        /**
         * Furniture composes the binding placement with the identity card placement at zero offset
         * and uses the anchor tile as its grid. Other visuals take the binding's matrix directly
         * and a "visual/owner/key" grid name.
         */
        Rule(String owner, ModelBinding binding, ModelBinding.Cell member, int priority,
             boolean furniture, ModelAsset asset) {
            this(owner, binding, member, priority, furniture, asset,
                    asset == null ? null : furniture ?
                            ModelAsset.Placement.compose(asset, ModelCard.Placement.IDENTITY,
                                    binding.placement(), 0f, 0f, 0f) :
                            new ModelAsset.Placement(asset, binding.placement().matrix()),
                    furniture ? binding.anchor().tile() :
                            "visual/" + owner + "/" + binding.key());
        }
    }

    /**
     * Grid coordinate used as a key for the cell stack; record equality lets equal coordinates
     * find the same list.
     */
    private record Cell(int x, int y, int z) {}
}
