/*
 * Drives the in-game authoring workflow for model asset packs: public entry points check state,
 * capture inputs on the calling thread, then hand slow file work to one background worker through
 * runAsync. Each worker task returns a Runnable, and poll runs that Runnable later on the thread
 * that calls poll, so the static fields here are assigned only from those Runnables or from the
 * calling thread. Only one operation can be outstanding, and an open placement edit blocks most
 * operations until it is saved or cancelled. snapshot runs poll and then converts the current
 * state into Kahlua tables for the Lua UI.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameWindow;
import zombie.Lua.LuaManager;
import zombie.core.znet.SteamWorkshop;
import zombie.gameStates.ChooseGameInfo;
import zombie.iso.IsoObject;

final class AuthorTools {
    /**
     * True while a task is outstanding, including one that has finished but whose result poll has
     * not applied yet.
     */
    static boolean preparing() {
        return running != null;
    }

    /**
     * A placement edit in progress; facing holds the binding name given to beginBindingEdit and is
     * passed back unchanged when the edit is saved.
     */
    record Edit(ModelCard card, CardWorkspace.Project project, ModelCard.Placement placement, String facing) {}

    /**
     * One daemon thread with a queue of two and AbortPolicy. Because runAsync refuses to submit
     * while running is non-null, at most one task is ever in the executor, and the daemon flag
     * keeps the thread from holding the JVM open.
     */
    private static final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2), runnable -> {
        var thread = new Thread(runnable, "PZ3D-authoring");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Future for the current task; null means idle. Its value is the Runnable that applies the
     * task's result.
     */
    private static Future<Runnable> running;
    private static String status = "", error = "";
    private static List<CardWorkspace.Project> projects = List.of();
    private static CardWorkspace.Project workingProject;
    private static CardWorkspace.Profile profile;
    private static Path profilePath;
    private static Map<String, String> packDetails = Map.of();
    private static Set<String> authoredIds = Set.of();
    /**
     * Compared by identity with the working pack's metadata map, so credits are rebuilt only when
     * that map object is replaced.
     */
    private static Map<String, ModelCard> metadataSnapshot;
    private static String credits = "";
    private static String focusId = "";
    private static Edit placementEdit;
    /**
     * Set when the working pack must be reloaded; poll performs the reload once the pack has no
     * load pending.
     */
    private static boolean reloadPending;

    /**
     * Must run before any profile-dependent call; if the profile file is absent, profile stays
     * null and requireProfile rejects later operations.
     */
    static void init(Path workshop) throws IOException {
        ModelCards.init(workshop.resolve("PZ3D-authoring.properties"));
        profilePath = workshop.resolve("PZ3D-author.json");
        if (Files.isRegularFile(profilePath)) profile = CardWorkspace.profile(profilePath);
    }

    private static void requireIdle() {
        if (running != null) throw new IllegalStateException("Authoring operation is still running");
    }

    private static void requireNoEdit() {
        if (placementEdit != null) throw new IllegalStateException("Save or cancel the placement edit first");
    }

    private static void requireReady() {
        if (!ready()) throw new IllegalStateException(
                "Complete the profile and select a working asset pack in Creative mode");
    }

    static boolean ready() {
        return ModelCards.authorMode && profile != null && workingProject != null && ModelCards.working != null;
    }

    private static CardWorkspace.Project requireWorkingProject() {
        if (workingProject == null || ModelCards.working == null)
            throw new IllegalStateException("Select a Working Mod first");
        if (ModelCards.working.pending != null)
            throw new IllegalStateException("Working mod is loading");
        return workingProject;
    }

    private static CardWorkspace.Profile requireProfile() {
        if (profile == null) throw new IllegalStateException("Set your author name first");
        return profile;
    }

    /**
     * Clears the previous error and shows the label as status. The Callable runs on the worker;
     * the Runnable it returns runs later in poll.
     */
    private static void runAsync(String label, Callable<Runnable> task) {
        requireIdle();
        error = "";
        status = label;
        running = worker.submit(task);
    }

    static void watchError(String value) {
        error = value;
    }

    /**
     * Applies a finished task's result, refreshes credits, runs a deferred reload, and watches the
     * working pack's files, in that order.
     */
    static void poll() {
        if (running != null && running.isDone()) {
            // running is cleared before the result runs because several results call runAsync
            // again, for example scan's result calling selectProject. Those calls would throw in
            // requireIdle if running were still set.
            var future = running;
            running = null;
            try {
                future.get().run();
            } catch (Exception exception) {
                error = String.valueOf(exception.getCause() == null
                        ? exception.getMessage() : exception.getCause().getMessage());
                status = "Operation failed; see error";
                AuthorScene.saveFailed();
            }
        }
        // The map reference changes when the working pack's metadata is reloaded; credits text is
        // rebuilt from a copy of its values.
        if (ModelCards.working != null && metadataSnapshot != ModelCards.working.metadata) {
            metadataSnapshot = ModelCards.working.metadata;
            credits = CardCredits.text(List.copyOf(metadataSnapshot.values()));
        }
        // Waiting for pending to be null keeps a reload from starting while the pack is still
        // loading.
        if (reloadPending && ModelCards.working != null && ModelCards.working.pending == null) {
            reloadPending = false;
            AuthorPreview.clear();
            ModelCards.reload(ModelCards.working, "");
        }
        // File watching pauses while any task runs or a placement edit is open. Outside author
        // mode, or with no working pack, poll is called with null.
        if (running == null && placementEdit == null) {
            var pack = ModelCards.working;
            if (ModelCards.authorMode && pack != null) {
                if (pack.pending == null) {
                    var changes = AuthorFiles.poll(pack);
                    if (changes.metadata()) ModelCards.reloadExternal(pack, "");
                    if (!changes.models().isEmpty()) {
                        ModelCards.exports(pack.root, changes.models());
                        AuthorPreview.exports(changes.models());
                    }
                }
            } else {
                AuthorFiles.poll(null);
            }
        }
    }

    /**
     * Stage folders are resolved against the Workshop folder, and only paths inside it are
     * scanned. For example, a relative "MyMod" becomes <workshop>/MyMod, while an absolute path
     * elsewhere is dropped. Roots and game version are computed here before the worker is
     * submitted.
     */
    static void scan() {
        requireIdle();
        ModelCards.enabledMods();
        var roots = new ArrayList<Path>();
        var workshop = Path.of(SteamWorkshop.instance.getWorkshopFolder()).toAbsolutePath().normalize();
        for (var value : SteamWorkshop.instance.getStageFolders()) {
            var path = Path.of(value);
            if (!path.isAbsolute()) path = workshop.resolve(path);
            path = path.toAbsolutePath().normalize();
            if (path.startsWith(workshop)) roots.add(path);
        }
        var gameVersion = gameVersion();
        runAsync("Scanning local Workshop projects...", () -> {
            var next = CardWorkspace.projects(List.copyOf(roots), gameVersion);
            return () -> {
                projects = next;
                ModelCards.development(next);
                status = "Asset packs refreshed";
                // A saved selection is restored only when both the stored path and the stored id
                // match a scanned project.
                if (workingProject == null) {
                    var savedPath = ModelCards.settings.getProperty("workingPath", "");
                    var savedId = ModelCards.settings.getProperty("workingId", "");
                    for (var project : projects) {
                        if (project.mod().toString().equals(savedPath) && project.id().equals(savedId)) {
                            selectProject(project);
                            break;
                        }
                    }
                    if (workingProject == null && !savedPath.isEmpty())
                        status = "Working mod moved or missing; select it again";
                }
            };
        });
    }

    static void start() {
        ModelCards.start();
        // Scanning only when idle avoids the exception scan's requireIdle would throw.
        if (running == null) scan();
    }

    private static String gameVersion() {
        var core = ChooseGameInfo.getAvailableModDetails("pz3d");
        // Without mod details this falls back to a fixed string; otherwise the version is the last
        // folder name of the mod's version directory.
        return core == null ? "42.20.4" : Path.of(core.getVersionDir()).getFileName().toString();
    }

    static void select(int index) {
        requireIdle();
        requireNoEdit();
        // The index is zero-based into the projects list as last published in snapshot.
        if (index < 0 || index >= projects.size())
            throw new IllegalArgumentException("Unknown project");
        selectProject(projects.get(index));
    }

    /**
     * Persists the choice so scan can restore it, mounts the cards synchronously, then reads the
     * Workshop details and authored ids on the worker. It reaches runAsync, so it needs an idle
     * worker.
     */
    private static void selectProject(CardWorkspace.Project selected) {
        workingProject = selected;
        ModelCards.settings.setProperty("workingPath", selected.mod().toString());
        ModelCards.settings.setProperty("workingId", selected.id());
        ModelCards.mount(selected.id(), selected.title(), selected.cards());
        ModelCards.changed();
        status = "Working mod: " + selected.title();
        credits = "";
        runAsync("Reading Workshop credits...", () -> {
            var nextDetails = CardWorkspace.details(selected);
            var nextAuthored = CardWorkspace.authored(selected);
            return () -> {
                authoredIds = nextAuthored;
                packDetails = nextDetails;
                status = "Working pack: " + selected.title();
            };
        });
    }

    static void newProject(String name, String description, String url) {
        requireNoEdit();
        requireProfile();
        var workshop = Path.of(SteamWorkshop.instance.getWorkshopFolder());
        var gameVersion = gameVersion();
        runAsync("Creating asset pack...", () -> {
            var project = CardWorkspace.createProject(workshop, name, description, url, gameVersion);
            return () -> {
                // projects is kept as an immutable list, so the new project is appended to a copy.
                var updated = new ArrayList<>(projects);
                updated.add(project);
                projects = List.copyOf(updated);
                ModelCards.development(projects);
                selectProject(project);
            };
        });
    }

    static void setProfile(String name, String url, boolean repack) {
        requireNoEdit();
        // The working project is captured at submit time, so attribution is rewritten for the pack
        // that was active when the profile was saved. A reload is queued only if there was one.
        var active = workingProject;
        runAsync("Saving profile...", () -> {
            var next = CardWorkspace.profile(profilePath, name, url, repack);
            if (active != null) CardWorkspace.attribution(active, next);
            return () -> {
                profile = next;
                reloadPending = active != null;
                status = "Profile saved";
            };
        });
    }

    static void packDetails(String title, String description, String url) {
        requireIdle();
        requireNoEdit();
        var active = requireWorkingProject();
        runAsync("Saving pack details...", () -> {
            var updated = CardWorkspace.details(active, title, description, url);
            var next = CardWorkspace.details(updated);
            return () -> {
                workingProject = updated;
                packDetails = next;
                // Replaces the matching project by id so the list and workingProject refer to the
                // same updated record.
                projects = projects.stream().map(project ->
                        project.id().equals(updated.id()) ? updated : project).toList();
                ModelCards.mount(updated.id(), updated.title(), updated.cards());
                status = "Pack details saved";
            };
        });
    }

    static void mode(boolean enabled) {
        // Returns before any check when nothing changes, so repeating the current mode never
        // throws.
        if (enabled == ModelCards.authorMode) return;
        requireIdle();
        requireNoEdit();
        if (enabled) requireProfile();
        ModelCards.mode(enabled);
    }

    /**
     * Failures are reported inside the table with supported set to false instead of being thrown.
     * Tile names are sorted through the TreeSet.
     */
    static KahluaTable inspect(IsoObject object) {
        var value = new LinkedHashMap<String, Object>();
        try {
            var slot = FurnitureExport.family(object);
            value.put("name", slot.name());
            value.put("tiles", new TreeSet<>(slot.members().keySet()));
            value.put("supported", true);
            var card = existing(object);
            value.put("existing", card == null ? "" : card.id());
        } catch (Exception exception) {
            value.put("supported", false);
            value.put("error", exception.getMessage());
        }
        return table(value);
    }

    /**
     * Matches the object's sprite name against every binding cell in the working pack. Sorting by
     * id makes the choice deterministic when several cards use the same tile. Returns null when
     * there is no pack, object or sprite.
     */
    static ModelCard existing(IsoObject object) {
        if (ModelCards.working == null || object == null || object.getSprite() == null) return null;
        var tile = object.getSprite().getName();
        return ModelCards.working.metadata.values().stream()
                .filter(card -> card.bindings().stream().anyMatch(binding ->
                        binding.cells().stream().anyMatch(cell -> cell.tile().equals(tile))))
                .sorted(Comparator.comparing(ModelCard::id))
                .findFirst().orElse(null);
    }

    static void create(IsoObject object, boolean fromSelection) throws IOException {
        requireIdle();
        requireNoEdit();
        requireReady();
        var active = requireWorkingProject();
        var author = requireProfile();
        var existing = existing(object);
        // A tile already covered by a card opens that card instead of creating a second one.
        if (existing != null) {
            focusId = existing.id();
            status = "Opened existing asset";
            return;
        }
        var attribute = author.allowRepack();
        // The object is captured on the calling thread, so the worker only handles the captured
        // source.
        var source = FurnitureExport.capture(object);
        runAsync("Preparing model workspace...", () -> {
            var created = CardWorkspace.create(active, author, source, attribute);
            return finishWithCredits(active, () -> {
                var ids = new HashSet<>(authoredIds);
                ids.add(created.id());
                authoredIds = Set.copyOf(ids);
                activateCreated(active, List.of(created));
                status = "Ready. Open Blender and use Export All Collections. Exports reload automatically.";
            });
        });
    }

    /**
     * A single created card gets focus. A reload is queued only when the target still has the
     * working project's mod path. With several cards, the conflict prompt replaces the status.
     */
    private static void activateCreated(CardWorkspace.Project active, List<CardWorkspace.Created> created) {
        ModelCards.activateCreated(active.id(), created);
        if (created.size() == 1) focusId = created.getFirst().id();
        if (workingProject != null && workingProject.mod().equals(active.mod())) reloadPending = true;
        ModelCards.changed();
        if (created.size() > 1)
            status = "Copied models. Choose which model to use for overlapping tiles.";
    }

    static void choose(String conflictId, String modelId, boolean local) {
        requireIdle();
        requireNoEdit();
        ModelCards.choose(conflictId, modelId, local);
    }

    static void automatic(String conflictId, String modelId) {
        requireIdle();
        requireNoEdit();
        ModelCards.automatic(conflictId, modelId);
    }

    /**
     * Prefers the blend file under the local project's pz3d/<guid> folder when a project's cards
     * folder is this pack's root, then falls back to the card's own directory. I/O or argument
     * errors yield null, and the caller turns null into "unavailable".
     */
    static Path blenderFile(ModelCards.Pack pack, ModelCard card) {
        try {
            for (var project : projects)
                if (project.cards().equals(pack.root)) {
                    var authoredBlend = CardWorkspace.blendFile(CardFiles.within(project.project(),
                            "pz3d/" + ModelCard.guid(card.id())), card);
                    if (authoredBlend != null) return authoredBlend;
                }
            return CardWorkspace.blendFile(card.directory(), card);
        } catch (IOException | IllegalArgumentException exception) {
            return null;
        }
    }

    static void blender(String id) {
        blender(requireWorkingProject().id(), id, true);
    }

    static void blender(String packId, String id, boolean local) {
        requireIdle();
        requireNoEdit();
        var pack = ModelCards.supplying(packId, local);
        var blend = blenderFile(pack, ModelCards.card(packId, id, local));
        if (blend == null) throw new IllegalStateException("Blender file unavailable");
        runAsync("Opening Blender file...", () -> {
            // Opens the file with the platform's default handler: explorer.exe on Windows, open on
            // macOS, xdg-open otherwise. Output is discarded and the process is not waited for.
            var system = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            var command = system.startsWith("win") ? "explorer.exe"
                    : system.contains("mac") ? "open" : "xdg-open";
            new ProcessBuilder(command, blend.toString()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            return () -> status = "Requested opening " + blend.getFileName();
        });
    }

    static void refresh(String packId, String modelId, boolean local) {
        requireIdle();
        requireNoEdit();
        var pack = ModelCards.supplying(packId, local);
        if (pack == null) throw new IllegalArgumentException("Pack unavailable");
        // Local packs reload after credits are recomputed on the worker. Other packs reload at
        // once without using the worker.
        if (local) {
            var change = requireWorkingProject();
            runAsync("Loading export and updating credits...",
                    () -> finishWithCredits(change, () -> {
                        ModelCards.reload(pack, modelId);
                        status = GameWindow.isIngameState()
                                ? "Export reloaded. Use Place model to check it in the scene."
                                : "Export reloaded. Load a saved game to check placement.";
                    }));
        } else {
            ModelCards.reload(pack, modelId);
            status = "Loading model files...";
        }
    }

    static void copy(KahluaTable selected) {
        requireIdle();
        requireNoEdit();
        requireReady();
        requireProfile();
        var target = requireWorkingProject();
        var selections = new ArrayList<ModelCard>();
        for (var iterator = selected.iterator(); iterator.advance();) {
            if (!(iterator.getValue() instanceof KahluaTable data))
                throw new IllegalArgumentException("Expected selected cards");
            selections.add(ModelCards.card((String)
                    data.rawget("mod"), (String) data.rawget("id"),
                    Boolean.TRUE.equals(data.rawget("local"))));
            // The check runs after each add, so 64 selections pass and the 65th throws. A
            // selection counts as local only when its local value is exactly Boolean true.
            if (selections.size() > 64) throw new IllegalArgumentException("Copy at most 64 cards at once");
        }
        if (selections.isEmpty()) throw new IllegalArgumentException("Choose a card to copy");
        runAsync("Copying selected model cards...", () -> {
            var copies = CardWorkspace.copy(target, List.copyOf(selections));
            return finishWithCredits(target, () -> {
                // This status is set before activateCreated, so for several copies the conflict
                // prompt replaces it.
                status = copies.isEmpty() ? "This model is already in your pack"
                        : "Model added to your pack";
                activateCreated(target, copies);
            });
        });
    }

    /**
     * Opens the edit synchronously. While placementEdit is set, poll stops watching files and
     * requireNoEdit rejects other operations.
     */
    static void beginBindingEdit(String id, String bindingName) {
        requireIdle();
        requireNoEdit();
        requireReady();
        var active = requireWorkingProject();
        var entry = ModelCards.entry(active.id(), id, true);
        var card = entry.card();
        if (!ModelCards.active(card))
            throw new IllegalArgumentException("Choose this model for the working pack before placing it");
        var binding = card.binding(bindingName);
        error = "";
        // The edit starts from the binding's stored placement; scenePlacement replaces it as the
        // scene changes.
        placementEdit = new Edit(card, active, binding.placement(), bindingName);
    }

    static String lastError() {
        return error;
    }

    static void abandonScene() {
        placementEdit = null;
    }

    static void scenePlacement(ModelCard.Placement next) {
        if (placementEdit == null) throw new IllegalStateException("No placement edit");
        // Edit is an immutable record, so each scene change creates a new one that keeps the card,
        // project and facing.
        placementEdit = new Edit(placementEdit.card, placementEdit.project,
                next, placementEdit.facing);
    }

    static void cancelEdit() {
        // saveEdit's result calls this after poll has cleared running, so requireIdle passes
        // there.
        requireIdle();
        AuthorScene.close();
        placementEdit = null;
    }

    static void saveEdit() {
        requireIdle();
        if (placementEdit == null) throw new IllegalStateException("No placement edit");
        // The edit is captured at submit time. If saving fails, poll calls AuthorScene.saveFailed
        // and placementEdit stays open for another try.
        var edit = placementEdit;
        runAsync("Saving placement...", () -> {
            CardWorkspace.placement(edit.card, edit.project, edit.placement, edit.facing);
            return finishWithCredits(edit.project, () -> {
                cancelEdit();
                reloadPending = true;
                status = "Placement saved for all matching instances";
            });
        });
    }

    /**
     * Runs on the worker. A credits failure does not fail the operation: the model change stands,
     * and the message becomes the error after the outcome runs. New credits are shown only if the
     * project still has the working project's mod path.
     */
    private static Runnable finishWithCredits(CardWorkspace.Project project,
            Runnable outcome) {
        String nextCredits = "";
        String creditError = "";
        try {
            nextCredits = CardCredits.update(project);
        } catch (IOException exception) {
            creditError = "Model files saved. Workshop credits need attention: "
                    + exception.getMessage();
        }
        var finalCredits = nextCredits;
        var finalCreditError = creditError;
        return () -> {
            outcome.run();
            if (workingProject != null && workingProject.mod().equals(project.mod())) credits = finalCredits;
            if (!finalCreditError.isEmpty()) error = finalCreditError;
        };
    }

    static void metadata(String id, String name, String description) {
        requireIdle();
        requireNoEdit();
        requireReady();
        var active = requireWorkingProject();
        var card = ModelCards.card(active.id(), id, true);
        runAsync("Saving model details...", () -> {
            CardWorkspace.metadata(card, active, name, description);
            return finishWithCredits(active, () -> {
                reloadPending = true;
                status = "Model details saved";
            });
        });
    }

    /**
     * Unlike remove(id), this accepts any scanned local project by id, not only the working one,
     * and reloads that pack directly in the result.
     */
    static void remove(String packId, String id) {
        requireIdle();
        requireNoEdit();
        requireProfile();
        if (!ModelCards.authorMode) throw new IllegalStateException("Creative mode is disabled");
        var active = projects.stream().filter(project -> project.id().equals(packId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Local project unavailable"));
        var pack = ModelCards.supplying(packId, true);
        var card = ModelCards.card(packId, id, true);
        runAsync("Removing model from pack...", () -> {
            CardWorkspace.remove(card, active);
            return finishWithCredits(active, () -> {
                ModelCards.reload(pack, "");
                status = "Removed from pack";
            });
        });
    }

    static void remove(String id) {
        requireIdle();
        requireNoEdit();
        requireReady();
        var active = requireWorkingProject();
        var card = ModelCards.card(active.id(), id, true);
        // The working pack is reloaded through reloadPending so the reload waits until the pack is
        // not loading.
        runAsync("Removing model from pack...", () -> {
            CardWorkspace.remove(card, active);
            return finishWithCredits(active, () -> {
                reloadPending = true;
                status = "Removed from pack";
            });
        });
    }

    static void prepare() {
        requireIdle();
        requireNoEdit();
        var active = requireWorkingProject();
        runAsync("Checking all model exports and Workshop credits...", () -> {
            // Fails when the pack has no cards or when validation counts zero exports in total.
            // The thrown IOException reaches poll as the displayed error.
            var assets = ModelCards.readPack(active.cards());
            if (assets.isEmpty()) throw new IOException("Add a model to this pack first");
            var exports = 0;
            for (var asset : assets) exports += CardWorkspace.validateExports(asset);
            if (exports == 0) throw new IOException("Export at least one model before publishing");
            var value = CardCredits.update(active);
            return () -> {
                var inGame = GameWindow.isIngameState();
                credits = value;
                reloadPending = true;
                status = inGame
                        ? "Pack checked. Open the game's Workshop uploader when you are ready to publish."
                        : "Exports checked. Load a saved game to check target objects and placement.";
            };
        });
    }

    static void credits() {
        requireIdle();
        requireNoEdit();
        var active = requireWorkingProject();
        runAsync("Updating Workshop credits...", () -> {
            var value = CardCredits.update(active);
            return () -> {
                credits = value;
                status = "Workshop credits updated";
            };
        });
    }

    static KahluaTable snapshot() {
        // Polling first makes the table reflect any task that has just finished. busy also covers
        // a working pack that is still loading.
        poll();
        ModelCards.poll();
        var value = new LinkedHashMap<String, Object>();
        value.put("busy", running != null || ModelCards.working != null && ModelCards.working.pending != null);
        value.put("focusId", focusId);
        value.put("status", status);
        value.put("error", error);
        value.put("authorMode", ModelCards.authorMode);
        value.put("editing", placementEdit != null);
        value.put("profile", profile == null ? "" : profile.name());
        value.put("profileUrl", profile == null ? "" : profile.url());
        // Repacking is shown as allowed when no profile exists.
        value.put("profileAllowRepack", profile == null || profile.allowRepack());
        value.put("creativeReady", ready());
        value.put("packDescription", packDetails.getOrDefault("description", ""));
        value.put("packUrl", packDetails.getOrDefault("url", ""));
        value.put("credits", credits);
        value.put("working", workingProject == null ? "" : workingProject.title());
        value.put("workingId", workingProject == null ? "" : workingProject.id());
        value.put("workingPath", workingProject == null ? "" : workingProject.project().toString());
        var available = new ArrayList<Map<String, String>>();
        for (var project : projects) {
            available.add(Map.of(
                    "title", project.title(),
                    "id", project.id(),
                    "path", project.mod().toString()));
        }
        value.put("projects", available);
        AssetCatalog.appendCached(value, profile, workingProject, authoredIds);
        return table(value);
    }

    static KahluaTable table(Map<String, ?> source) {
        var table = LuaManager.platform.newTable();
        for (var entry : source.entrySet()) table.rawset(entry.getKey(), lua(entry.getValue()));
        return table;
    }

    /**
     * Maps become tables with converted values but unconverted keys. Collections become arrays
     * keyed 1.0, 2.0 and so on, and numbers become doubles to match Lua's number type. Other
     * values pass through unchanged.
     */
    private static Object lua(Object value) {
        if (value instanceof Map<?, ?> nested) {
            var table = LuaManager.platform.newTable();
            for (var entry : nested.entrySet()) table.rawset(entry.getKey(), lua(entry.getValue()));
            return table;
        }
        if (value instanceof Collection<?> nested) {
            var table = LuaManager.platform.newTable();
            var index = 0;
            for (var entry : nested) table.rawset((double) ++index, lua(entry));
            return table;
        }
        if (value instanceof Number number) return number.doubleValue();
        return value;
    }

    private AuthorTools() {}
}
