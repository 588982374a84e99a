/*
 * Keeps an ordered static registry of the built-in world subsystems and turns it into build plans.
 * The static initializer registers each subsystem under a "pz3d:"-prefixed id with its factory.
 * catalog and statuses read that registry, while retry, rebuild and visualsChanged raise per-id
 * generations and one shared revision counter. plan polls visual packs and snapshots the revision,
 * each id's generation and a factory that wraps every new subsystem in a GuardedSubsystem bound to
 * that id's Health record, which statuses then reports. Registry, generations and revision are
 * only touched inside methods synchronized on the class.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** First-party plugin registry and staged rebuild planner. */
final class WorldExtensions {
    private WorldExtensions() {
    }

    /**
     * One planned subsystem: generation is the id's bump count at plan time (0 if never bumped),
     * and each factory call yields a new guarded instance.
     */
    record Module(String id, long generation, Supplier<WorldSubsystem> factory) {
    }

    public record Info(String id, String name, String description, String sourceMod, String version,
            List<String> content, boolean configurable, boolean enabled) {
        /**
         * Copies content so an Info never shares a caller's list; List.copyOf throws on a null
         * list or null elements.
         */
        public Info {
            content = List.copyOf(content);
        }
    }

    private record Entry(Info info, Supplier<WorldSubsystem> factory) {
    }

    /**
     * Insertion order is kept, so catalog, statuses, plan and the array from Plan.create all
     * follow the registration order of the static block.
     */
    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * An id has no entry until its first retry or rebuild and is read with a default of 0.
     */
    private static final Map<String, Long> generations = new HashMap<>();
    /**
     * Records are created lazily by plan, dropped by retry and cleared by rebuild; statuses
     * reports an id without one as ready with zero timings.
     */
    private static final ConcurrentHashMap<String, Health> healths = new ConcurrentHashMap<>();

    /**
     * Mutable health shared between a plan's guarded subsystems and statuses, kept in volatile
     * fields.
     */
    static final class Health {
        volatile String state = "ready";
        volatile String error = "";
        volatile double millis;
        volatile double latency;
        volatile long bytes;

        /**
         * Only the first failure's message is kept: later calls still set state to failed but
         * leave error alone, e.g. "pz3d:roofs: " followed by the exception's toString.
         */
        synchronized void fail(String id, Throwable e) {
            if (error.isEmpty()) {
                error = id + ": " + e;
            }
            state = "failed";
        }
    }

    public record Status(String id, String state, String error, double lastBuildMillis, long resultBytes,
            double readyLatencyMillis) {
    }

    /**
     * Builds one row per registered id in registration order, filling defaults where plan has not
     * yet created a health record.
     */
    public static synchronized List<Status> statuses() {
        var rows = new ArrayList<Status>();
        for (var entry : entries.values()) {
            var health = healths.get(entry.info.id());
            rows.add(new Status(entry.info.id(), health == null ? "ready" : health.state,
                    health == null ? "" : health.error, health == null ? 0.0 : health.millis,
                    health == null ? 0L : health.bytes, health == null ? 0.0 : health.latency));
        }
        return List.copyOf(rows);
    }

    /**
     * The id must be the qualified "pz3d:..." form, because entries is keyed that way.
     */
    public static synchronized void retry(String id) {
        if (!entries.containsKey(id)) {
            throw new IllegalArgumentException("Unknown extension: " + id);
        }
        // A first retry takes the generation from absent (0) to 1; dropping the health record
        // makes the next plan start a fresh one, and the revision bump marks the change.
        generations.merge(id, 1L, Long::sum);
        healths.remove(id);
        revision++;
    }

    static {
        // This order fixes the order of every listing and of the subsystems Plan.create builds.
        register("structure", "Structure", "Walls, floors, stairs and native boundary geometry",
                List.of("walls", "floors", "stairs"), StructureSubsystem::new);
        register("buildings", "Whole buildings",
                "Complete building footprints and map geometry beyond live chunks; native saved-state overrides",
                List.of("whole buildings", "rooms", "map geometry"), BuildingSubsystem::new);
        register("fixtures", "Street fixtures",
                "Street furniture and ceiling fixtures; shares native interaction extraction",
                List.of("street fixtures", "ceiling fixtures"), FixtureSubsystem::new);
        register("utility", "Utility network", "Poles, attachments and complete cable spans; independent map index",
                List.of("poles", "cables", "map index"), UtilitySubsystem::new);
        register("fences", "Fences", "Woven panels and standalone fence posts", List.of("chain link", "fence posts"),
                FenceSubsystem::new);
        register("trees", "Trees and vegetation",
                "Native foliage layers, volumetric tree detail and building clipping",
                List.of("trees", "shrubs", "grass", "foliage layers"), TreeSubsystem::new);
        register("furniture", "Furniture placeholders",
                "Authored furniture geometry with assembled reference photographs and native per-section interaction",
                List.of("native furniture geometry", "multi-tile groups", "reference photographs"),
                FurnitureSubsystem::new);
        register("props", "World props", "Native static models, mounted objects and sprite fallback",
                List.of("native models", "mounted objects", "sprite fallback"), PropSubsystem::new);
        register("windows", "Windows", "Window frames and glass driven by native window state",
                List.of("frames", "glass"), WindowSubsystem::new);
        register("surfaces", "Surface batching",
                "Shared textured surfaces and solid primitive compilation",
                List.of("materials", "surface batches", "solid primitives"), SurfaceSubsystem::new);
        register("roofs", "Roofs", "Roof reconstruction and ceilings from native map geometry",
                List.of("roofs", "ceilings"), RoofSubsystem::new);
    }

    private static void register(String id, String name, String description, List<String> content,
            Supplier<WorldSubsystem> factory) {
        // Every built-in entry gets source "pz3d", version "0", is not configurable and starts
        // enabled.
        var qualified = "pz3d:" + id;
        entries.put(qualified, new Entry(
                new Info(qualified, name, description, "pz3d", "0", content, false, true), factory));
    }

    /**
     * Rebuilds each Info with enabled forced to true, so the catalog lists every registered
     * extension as enabled.
     */
    public static synchronized List<Info> catalog() {
        var catalog = new ArrayList<Info>(entries.size());
        for (var entry : entries.values()) {
            var info = entry.info;
            catalog.add(new Info(info.id, info.name, info.description, info.sourceMod, info.version, info.content,
                    info.configurable, true));
        }
        return List.copyOf(catalog);
    }

    /**
     * Starts at 1 and is raised by retry, rebuild and visualsChanged; plan copies the value into
     * each Plan.
     */
    private static long revision = 1;

    public static synchronized long revision() {
        return revision;
    }

    /** Bumps every extension's generation and clears all health records so everything rebuilds. */
    public static synchronized void rebuild() {
        for (var id : entries.keySet()) {
            generations.merge(id, 1L, Long::sum);
        }
        healths.clear();
        revision++;
    }

    /**
     * Raises only the revision, so a following plan carries a new revision while every module
     * keeps its generation.
     */
    static synchronized void visualsChanged() {
        revision++;
    }

    /**
     * Poll runs before resolve so the plan's visuals reflect the latest pack state.
     */
    static synchronized Plan plan() {
        VisualPacks.poll();
        var modules = new ArrayList<Module>();
        for (var entry : entries.values()) {
            // The same Health object is reused by every plan until retry or rebuild removes it;
            // factories from an older plan keep the record they captured.
            var health = healths.computeIfAbsent(entry.info.id(), ignored -> new Health());
            modules.add(new Module(entry.info.id(),
                    generations.getOrDefault(entry.info.id(), 0L),
                    () -> new GuardedSubsystem(entry.info.id(), entry.factory.get(), health)));
        }
        return new Plan(revision, List.copyOf(modules), VisualPacks.resolve());
    }

    /**
     * create calls every module factory anew, so each call returns new subsystem instances.
     */
    record Plan(long revision, List<Module> modules, VisualPacks.Plan visuals) {
        WorldSubsystem[] create() {
            return modules.stream().map(module -> module.factory().get()).toArray(WorldSubsystem[]::new);
        }
    }
}
