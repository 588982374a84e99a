/*
 * Manages pz3d asset-pack publisher projects on disk. It finds and creates mods, edits their
 * mod.info and workshop.txt, keeps the author profile, and adds, edits, copies and removes model
 * cards in the working mod's asset folder. Most card-changing methods first call verifyWorkingMod,
 * then load an AssetManifest snapshot and save a new card list against it. New folders are built
 * in temporary staging directories and handed to CardFiles.publish for their final location. Paths
 * are checked with CardFiles.within against a project or pack root before they are read or
 * written.
 */
package com.melroro.pz3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import zombie.ZomboidFileSystem;

/**
 * Holds static helpers only; the private constructor at the end keeps it from being instantiated.
 */
final class CardWorkspace {
    /** Publisher project folder and its working mod. */
    record Project(Path project, Path mod, String id, String title) {
        /**
         * This is the manifest root for every card operation below; projects() and createProject
         * use the same relative path.
         */
        Path cards() {
            return mod.resolve("common/media/pz3d/assets");
        }
    }

    /** Author attribution written into created cards. */
    record Profile(String name, String url, boolean allowRepack) {
        /**
         * Chains through the two-argument constructor, so the url is empty and allowRepack is
         * true.
         */
        Profile(String name) {
            this(name, "");
        }

        Profile(String name, String url) {
            this(name, url, true);
        }
    }

    /** The card id, its bindings and its directory after creation or copy. */
    record Created(String id, List<ModelBinding> bindings, Path directory) {
    }

    /** Finds mods with an id and an available asset folder; listing is capped at 512 entries per root. */
    static List<Project> projects(List<Path> roots, String profileUuid) throws IOException {
        ArrayList<Project> result = new ArrayList<>();
        for (Path root : roots) {
            // Mods are looked up under Contents/mods of each root; roots without that folder are
            // skipped.
            Path modsRoot = CardFiles.within(root, "Contents/mods");
            if (!Files.isDirectory(modsRoot)) continue;
            try (Stream<Path> mods = Files.list(modsRoot)) {
                // Files.list gives no defined order, so when a root holds more than 512 entries,
                // which ones are examined is not predictable.
                for (Path mod : mods.limit(512).toList()) {
                    if (!Files.isDirectory(mod)) continue;
                    // The version directory name comes from ZomboidFileSystem for this mod. The
                    // path is then made relative to root so CardFiles.within can check it.
                    Path info = CardFiles.within(root, root.relativize(mod.resolve(
                            ZomboidFileSystem.instance.getModVersionDirName(mod) + "/mod.info")).toString());
                    if (!Files.isRegularFile(info)) continue;
                    Properties properties = new Properties();
                    try (BufferedReader reader = Files.newBufferedReader(info)) {
                        properties.load(reader);
                    }
                    // A missing or blank id drops the mod. A missing name falls back to the id as
                    // the title.
                    String id = properties.getProperty("id", "").trim();
                    if (!id.isEmpty() && AssetPackSources.available(mod.resolve("common/media/pz3d/assets"))) {
                        result.add(new Project(root, mod, id, properties.getProperty("name", id)));
                    }
                }
            }
        }
        // Ties on title are broken by the mod path string, so the order stays stable.
        result.sort(Comparator.comparing(Project::title).thenComparing(project -> project.mod().toString()));
        return List.copyOf(result);
    }

    static Project createProject(Path root, String title, String profileUuid) throws IOException {
        // Delegates with an empty description and url.
        return createProject(root, title, "", "", profileUuid);
    }

    /** Creates a publisher project with an empty assets mod, workshop.txt and a preview image. */
    static Project createProject(Path root, String title, String description, String url, String profileUuid)
            throws IOException {
        String finalTitle = title.trim();
        if (finalTitle.isBlank()) throw new IOException("Enter a pack name");
        // For example, "Chairs" becomes "Chairs [pz3d Assets Pack]"; a title already ending with
        // the marker is kept as is.
        if (!finalTitle.endsWith("[pz3d Assets Pack]")) finalTitle += " [pz3d Assets Pack]";
        requireSingleLine(url);
        if (description.length() > 16_384) throw new IOException("Description is too long");
        // The length is checked after the 19-character suffix is added, so a title without the
        // marker can be at most 141 characters. Inner line breaks are rejected here because trim
        // only removed outer ones.
        if (finalTitle.isBlank() || finalTitle.length() > 160 || finalTitle.contains("\n") || finalTitle.contains("\r")) {
            throw new IOException("Enter a mod title (1-160 characters)");
        }
        Files.createDirectories(root);
        // Continuing the example, folder() yields "chairs-pz3d-assets-pack", and the first free
        // name would be "chairs-pz3d-assets-pack-01".
        Path project = unused(root, finalTitle);
        // Staging sits inside root next to the final folder. Everything is assembled there and
        // moved with one publish.
        Path staging = Files.createTempDirectory(root, ".pz3d-project-");
        // Gives "pz3dpack_" followed by the 32 hex digits of a random UUID, so ids of different
        // projects do not collide.
        String id = "pz3dpack_" + UUID.randomUUID().toString().replace("-", "");
        Path mod = staging.resolve("Contents/mods/" + id);
        // mod.info holds one key per line, so description line breaks are stored as <LINE>;
        // details() turns them back into newlines.
        CardFiles.writeNew(mod.resolve(ZomboidFileSystem.instance.getModVersionDirName(mod) + "/mod.info"),
                "name=" + finalTitle + "\nid=" + id + "\nrequire=pz3d\ndescription="
                        + description.replace("\r", "").replace("\n", "<LINE>")
                        + "\nurl=" + url + "\nmodversion=1.0.0\n");
        // Sets up the asset folder while it is still inside staging.
        AssetManifest.create(mod.resolve("common/media/pz3d/assets"));
        Files.createDirectories(staging.resolve("pz3d"));
        // workshop.txt repeats the description= key once for each description line.
        CardFiles.writeNew(staging.resolve("workshop.txt"),
                "version=1\ntitle=" + finalTitle + "\ndescription=" + description.replace("\r", "")
                        .replace("\n", "\ndescription=") + "\ntags=Models\nvisibility=private\n");
        // The preview is a 256x256 dark square with "pz3d" and "Assets Pack" drawn in white.
        BufferedImage preview = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = preview.createGraphics();
        try {
            graphics.setColor(new Color(24, 32, 40));
            graphics.fillRect(0, 0, 256, 256);
            graphics.setColor(Color.WHITE);
            graphics.setFont(new Font("SansSerif", Font.BOLD, 32));
            graphics.drawString("pz3d", 75, 120);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 18));
            graphics.drawString("Assets Pack", 76, 153);
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            graphics.dispose();
        }
        ImageIO.write(preview, "png", staging.resolve("preview.png").toFile());
        preview.flush();
        CardFiles.publish(staging, project);
        // The staging asset path no longer exists after publishing, so it is handed to
        // AssetManifest.forget.
        AssetManifest.forget(mod.resolve("common/media/pz3d/assets"));
        // The returned paths point at the published folder, not at staging.
        return new Project(project, project.resolve("Contents/mods/" + id), id, finalTitle);
    }

    /** Turns a name into a safe lowercase directory name of at most 48 characters. */
    static String folder(String name) {
        // For example, "My Chair!" becomes "my-chair-" after replacing the runs of other
        // characters, then "my-chair" after trimming the dashes.
        String value = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-")
                .replaceAll("^-+|-+$", "");
        // The whole value must match, so "com1" or a blank result becomes "model", while "com10"
        // is kept.
        if (value.isBlank() || value.matches("con|prn|aux|nul|com[0-9]|lpt[0-9]")) value = "model";
        // Truncation happens after the dash trim, so a shortened name can end in a dash.
        return value.substring(0, Math.min(48, value.length()));
    }

    /** Finds the first numbered folder name that does not exist yet. */
    static Path unused(Path root, String name) throws IOException {
        return unused(root, name, Set.of());
    }

    /** Also skips paths already reserved by the caller. */
    static Path unused(Path root, String name, Collection<Path> reserved) throws IOException {
        String base = folder(name);
        // Tries base-01 through base-9999. %02d only sets a minimum width, so index 100 gives
        // "base-100".
        for (int index = 1; index < 10_000; ++index) {
            Path candidate = CardFiles.within(root, base + "-" + String.format(Locale.ROOT, "%02d", index));
            // reserved lets copy() hand out several targets before any of them exist on disk.
            if (!Files.exists(candidate) && !reserved.contains(candidate)) return candidate;
        }
        throw new IOException("No free directory name");
    }

    /** Loads the profile; only the name, url and allowRepack keys are accepted. */
    static Profile profile(Path file) throws IOException {
        // Only name, url and allowRepack are passed to CardJson.keys. Name and url then go through
        // the same ModelCard normalisation as the saving overload.
        Map<String, Object> json = CardJson.parse(CardFiles.read(file));
        CardJson.keys(json, "name", "url", "allowRepack");
        return new Profile(ModelCard.authorName(CardJson.string(json, "name")),
                ModelCard.link(json.containsKey("url") ? CardJson.string(json, "url") : ""),
                !Boolean.FALSE.equals(json.get("allowRepack")));
    }

    /** Saves the profile with repacking allowed. */
    static Profile profile(Path file, String name, String url) throws IOException {
        return profile(file, name, url, true);
    }

    static Profile profile(Path file, String name, String url, boolean allowRepack) throws IOException {
        Profile value = new Profile(ModelCard.authorName(name.trim()), ModelCard.link(url), allowRepack);
        LinkedHashMap<String, Object> json = new LinkedHashMap<>();
        json.put("name", value.name());
        // An empty url is left out of the file, which the reader treats as "".
        if (!value.url().isEmpty()) json.put("url", value.url());
        json.put("allowRepack", allowRepack);
        String content = CardJson.write(json);
        // An existing file is replaced with its current digest as the expected state; a missing
        // file is created with writeNew.
        if (Files.isRegularFile(file)) CardFiles.replace(file, CardFiles.digest(file), content); else CardFiles.writeNew(file, content);
        return value;
    }

    private static void requireSingleLine(String value) throws IOException {
        // Empty strings pass; any CR or LF, or more than 16,384 characters, is rejected.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.length() > 16_384)
            throw new IOException("Expected one line of text");
    }

    static Map<String, String> details(Project project) throws IOException {
        verifyWorkingMod(project);
        // This is the mod's version directory name, not the author profile.
        String profile = ZomboidFileSystem.instance.getModVersionDirName(project.mod());
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(
                project.mod().resolve(profile + "/mod.info"))) {
            properties.load(reader);
        }
        // Reverses the <LINE> encoding written by createProject and details.
        return Map.of("description", properties.getProperty("description", "").replace("<LINE>", "\n"),
                "url", properties.getProperty("url", ""));
    }

    /** Updates the title, description and url in mod.info and workshop.txt. */
    static Project details(Project project, String title, String description, String url) throws IOException {
        verifyWorkingMod(project);
        requireSingleLine(title);
        requireSingleLine(url);
        // Unlike createProject, the title here is neither trimmed nor given the pack suffix.
        if (title.isBlank() || title.length() > 160) throw new IOException("Enter a pack name (1-160 characters)");
        if (description.length() > 16_384) throw new IOException("Description is too long");
        String profile = ZomboidFileSystem.instance.getModVersionDirName(project.mod());
        mergeProperties(project.mod().resolve(profile + "/mod.info"), Map.of(
                "name", title,
                "description", description.replace("\r", "").replace("\n", "<LINE>"),
                "url", url));
        // The workshop description becomes several description= lines, which mergeProperties
        // appends as one joined value.
        mergeProperties(project.project().resolve("workshop.txt"), Map.of(
                "title", title,
                "description", description.replace("\r", "").replace("\n", "\ndescription=")));
        return new Project(project.project(), project.mod(), project.id(), title);
    }

    private static void mergeProperties(Path file, Map<String, String> values) throws IOException {
        // The digest is taken before reading and given to CardFiles.replace as the file's expected
        // state.
        String expected = CardFiles.digest(file);
        ArrayList<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            int equals = line.indexOf('=');
            // Every line whose text before the first '=' exactly equals a key is dropped,
            // including all repeated description= lines. Other lines keep their order.
            if (equals >= 0 && values.containsKey(line.substring(0, equals))) continue;
            lines.add(line);
        }
        // Replacement entries are appended at the end, in Map.of iteration order, which is
        // unspecified.
        values.forEach((key, value) -> lines.add(key + "=" + value));
        CardFiles.replace(file, expected, String.join("\n", lines) + "\n");
    }

    /** Lists the GUID-named source workspaces under the project's pz3d folder. */
    static Set<String> authored(Project project) throws IOException {
        Path root = CardFiles.within(project.project(), "pz3d");
        if (!Files.isDirectory(root)) return Set.of();
        HashSet<String> result = new HashSet<>();
        try (Stream<Path> entries = Files.list(root)) {
            // At most 4,096 entries of the pz3d folder are examined.
            for (Path entry : entries.limit(4_096).toList()) {
                String id = entry.getFileName().toString();
                try {
                    // guid serves only as a validator here; names it rejects are skipped.
                    ModelCard.guid(id);
                } catch (IOException ignored) {
                    continue;
                }
                // A regular file with a GUID name is ignored; only directories count.
                if (Files.isDirectory(CardFiles.within(root, id))) result.add(id);
            }
        }
        return Set.copyOf(result);
    }

    /** Rewrites author and url on the cards authored in this project. */
    static void attribution(Project project, Profile profile) throws IOException {
        verifyWorkingMod(project);
        // Only cards with a source workspace in this project count as owned, so copied cards keep
        // their own author.
        Set<String> owned = authored(project);
        AssetManifest.Snapshot snapshot = AssetManifest.load(project.cards());
        ArrayList<ModelCard> updated = new ArrayList<>();
        for (ModelCard card : snapshot.cards()) {
            if (owned.contains(card.id())) {
                Map<String, Object> json = CardJson.parse(card.json());
                json.put("author", profile.name());
                if (profile.url().isEmpty()) json.remove("url");
                else json.put("url", profile.url());
                // The card is re-parsed against its existing directory and pack root.
                card = ModelCard.parse(json, card.directory(), project.cards());
            }
            updated.add(card);
        }
        // The full list is saved, with unchanged cards kept in their original order.
        AssetManifest.save(snapshot, updated);
    }

    /** Updates a card's name and description. */
    static void metadata(ModelCard card, Project project, String name, String description) throws IOException {
        verifyWorkingMod(project);
        requireWritable(card, project);
        // Skips the write when nothing changed; the name is compared after trimming and the
        // description as given.
        if (card.name().equals(name.trim()) && card.description().equals(description)) return;
        Map<String, Object> json = CardJson.parse(card.json());
        json.put("name", name.trim());
        // An empty description removes the key instead of storing "".
        if (description.isEmpty()) json.remove("description");
        else json.put("description", description);
        AssetManifest.update(card, json);
    }

    private static void requireWritable(ModelCard card, Project project) throws IOException {
        // Path.startsWith compares whole name elements, so a sibling folder such as "assets2" does
        // not pass.
        if (!card.directory().startsWith(project.cards().toAbsolutePath().normalize()))
            throw new IOException("Only the working mod is writable");
        // Also runs the card directory through CardFiles.within relative to the project.
        CardFiles.within(project.project, project.project.relativize(card.directory()).toString());
    }

    /** Removes one asset directory from the manifest and disk. */
    static void remove(ModelCard card, Project project) throws IOException {
        verifyWorkingMod(project);
        requireWritable(card, project);
        AssetManifest.Snapshot snapshot = AssetManifest.load(project.cards());
        // Checks the card against a freshly loaded snapshot rather than the caller's copy.
        AssetManifest.check(snapshot, card);
        Path root = project.cards().toAbsolutePath().normalize();
        Path directory = card.directory().toAbsolutePath().normalize();
        // Refuses a card whose directory is the asset root itself, since that would delete the
        // whole pack.
        if (directory.equals(root)) throw new IOException("The asset must have its own directory");
        List<Path> entries;
        try (Stream<Path> files = Files.walk(directory)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when Files.delete reaches it.
            entries = files.sorted(Comparator.reverseOrder()).toList();
        }
        // Every entry is checked before the manifest or the disk is changed.
        for (Path entry : entries) CardFiles.within(root, root.relativize(entry).toString());
        // The manifest is saved before the files are deleted, so a failed delete leaves files that
        // the manifest no longer lists.
        AssetManifest.save(snapshot, snapshot.cards().stream().filter(current -> !current.id().equals(card.id())).toList());
        for (Path entry : entries) Files.delete(entry);
    }

    /** Publishes the runtime folder and, separately, the editable source under the working project. */
    static Created create(Project project, Profile profile, FurnitureExport.Snapshot source, boolean repack)
            throws IOException {
        verifyWorkingMod(project);
        AssetManifest.Snapshot snapshot = AssetManifest.load(project.cards());
        // The random GUID is both the card id and the name of its source workspace under pz3d.
        String id = UUID.randomUUID().toString();
        Files.createDirectories(project.cards());
        // For example, a family named "Oak Table" gets "oak-table-01" inside the asset folder.
        Path packedDirectory = unused(project.cards(), source.family().name());
        Path sourceDirectory = CardFiles.within(project.project, "pz3d/" + id);
        Path staging = CardFiles.within(project.project, "pz3d/.staging");
        Files.createDirectories(staging);
        // Each attempt gets its own temporary folder with runtime and source subfolders.
        Path attemptDirectory = Files.createTempDirectory(staging, "card-");
        Path packed = attemptDirectory.resolve("runtime");
        Path authored = attemptDirectory.resolve("source");
        Files.createDirectories(packed);
        Files.createDirectories(authored);
        List<ModelBinding> bindings = VisualAuthoring.bindings(source.family());
        // Visual families get one OBJ per orientation, such as "N.obj". Other families share
        // "model.obj" across every variant.
        boolean visualAuthoring = source.family().id().startsWith("visual/");
        TreeMap<String, Map<String, Object>> variants = new TreeMap<>();
        for (String orientation : source.family().orientations().keySet()) {
            String file = visualAuthoring ? orientation + ".obj" : "model.obj";
            // Each variant lists only the bindings whose variant equals that orientation; TreeMap
            // keeps the orientations sorted.
            variants.put(orientation, Map.of("file", file, "bindings", bindings.stream()
                    .filter(binding -> binding.variant().equals(orientation)).map(ModelBinding::json).toList()));
        }
        LinkedHashMap<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", source.family().name());
        json.put("author", profile.name());
        if (!profile.url().isEmpty()) json.put("url", profile.url());
        json.put("allowRepack", repack);
        json.put("variants", variants);
        // The card is parsed against its final directory before any files are written.
        ModelCard card = ModelCard.parse(json, packedDirectory, project.cards());
        FurnitureExport.write(source, authored);
        if (visualAuthoring) {
            for (String orientation : variants.keySet()) {
                // Visual families write one Blender workspace per orientation. Other families
                // write a single one from the source-facing orientation.
                BlenderWorkspace.write(authored, packedDirectory, sourceDirectory,
                        source.family().orientations().get(orientation), true);
            }
        } else BlenderWorkspace.write(authored, packedDirectory, sourceDirectory,
                source.family().orientations().get(source.family().sourceFacing()), false);
        Files.createDirectories(sourceDirectory.getParent());
        // The source workspace is published before the runtime folder.
        CardFiles.publish(authored, sourceDirectory);
        CardFiles.publish(packed, packedDirectory);
        // deleteIfExists succeeds only once both subfolders are gone from the attempt folder.
        Files.deleteIfExists(attemptDirectory);
        ArrayList<ModelCard> cards = new ArrayList<>(snapshot.cards());
        cards.add(card);
        // The manifest is saved last, after both folders are in place.
        AssetManifest.save(snapshot, cards);
        return new Created(id, bindings, packedDirectory);
    }

    /** Locates the Blender file in the card's original source workspace inside the project. */
    static Path blender(Project project, ModelCard card) throws IOException {
        verifyWorkingMod(project);
        requireWritable(card, project);
        // guid validates the card id before it is used as a path element.
        Path root = CardFiles.within(project.project, "pz3d/" + ModelCard.guid(card.id()));
        if (!Files.isDirectory(root)) throw new IOException("Original workspace missing. Create a model from the world object.");
        Path file = blendFile(root, card);
        if (file != null) return file;
        throw new IOException("Blender file missing from the original workspace.");
    }

    static Path blendFile(Path root, ModelCard card) throws IOException {
        // The search order is model.blend, then S.blend, then each variant in sorted order. For
        // variants {E, S} this gives model.blend, S.blend, E.blend; the set drops the repeated
        // S.blend.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("model.blend");
        if (card.variants().containsKey("S")) names.add("S.blend");
        for (String variant : new TreeSet<>(card.variants().keySet())) names.add(variant + ".blend");
        for (String name : names) {
            Path file = CardFiles.within(root, name);
            if (Files.isRegularFile(file)) return file;
        }
        // Returns null when no candidate exists; blender() turns that into an error.
        return null;
    }

    /** Maps each relative file path to its digest, with limits on path count, file count and total size. */
    static Map<String, String> contents(Path directory) throws IOException {
        TreeMap<String, String> result = new TreeMap<>();
        long bytes = 0;
        try (Stream<Path> files = Files.walk(directory)) {
            // Taking one more than the limit detects an overflow without walking the whole tree.
            // The directory itself counts as one path.
            List<Path> paths = files.limit(8_193).toList();
            if (paths.size() > 8_192) throw new IOException("Too many card paths");
            for (Path file : paths) {
                CardFiles.within(directory, directory.relativize(file).toString());
                if (!Files.isRegularFile(file)) continue;
                // The size is checked before each insert, so at most 4,096 files are recorded.
                if (result.size() >= 4_096) throw new IOException("Too many card files");
                bytes += Files.size(file);
                // 134,217,728 bytes is 128 MiB, summed over all regular files.
                if (bytes > 134_217_728L) throw new IOException("Card copy exceeds 128 MiB");
                // Keys are relative paths in the platform's separator form, sorted by the TreeMap.
                result.put(directory.relativize(file).toString(), CardFiles.digest(file));
            }
        }
        return result;
    }

    /** Revalidates every source and target before publishing the entire selection. */
    static List<Created> copy(Project project, List<ModelCard> sources) throws IOException {
        verifyWorkingMod(project);
        AssetManifest.Snapshot snapshot = AssetManifest.load(project.cards());
        ArrayList<ModelCard> cards = new ArrayList<>(snapshot.cards());
        HashMap<String, ModelCard> targets = new HashMap<>();
        for (ModelCard card : snapshot.cards()) targets.put(card.id(), card);
        LinkedHashMap<Path, Path> plan = new LinkedHashMap<>();
        ArrayList<Created> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // Each source pack root is verified only once, however many cards come from it.
        HashSet<Path> checked = new HashSet<>();
        Path staging = CardFiles.within(project.project, "pz3d/.staging");
        Files.createDirectories(staging);
        for (ModelCard source : sources) {
            if (!source.allowRepack())
                throw new IOException("Repacking is disabled by " + source.author());
            // A selection holding two cards with the same GUID is rejected outright.
            if (!seen.add(source.id())) throw new IOException("Choose only one supplying copy of each GUID");
            if (checked.add(source.packRoot())) AssetManifest.verify(AssetManifest.load(source.packRoot()));
            CardFiles.within(source.packRoot(), source.packRoot().relativize(source.directory()).toString());
            // The file digests taken here are compared again after copying, to detect changes in
            // between.
            Map<String, String> bytes = contents(source.directory());
            AssetManifest.check(AssetManifest.load(source.packRoot()), source);
            Map<String, Object> json = CardJson.parse(source.json());
            ModelCard local = targets.get(source.id());
            // If the GUID already exists locally with identical files and JSON, the card is
            // skipped and gets no Created entry; any difference aborts the whole copy.
            if (local != null) {
                if (!new TreeMap<>(bytes).equals(new TreeMap<>(contents(local.directory())))
                        || !CardJson.parse(local.json()).equals(json))
                    throw new IOException("Same-GUID conflict in " + local.name() + "; existing files preserved");
                continue;
            }
            validateExports(source);
            // Passing the planned targets as reserved keeps two sources named "Lamp" apart, as
            // lamp-01 and lamp-02.
            Path target = unused(project.cards(), source.name(), plan.values());
            Path temporary = Files.createTempDirectory(staging, "copy-");
            for (String file : bytes.keySet()) {
                Path read = CardFiles.within(source.directory(), file);
                Path write = CardFiles.within(temporary, file);
                Files.createDirectories(write.getParent());
                Files.copy(read, write);
            }
            // Both the source and the copy are hashed again; either differing from the first
            // listing aborts before anything is published.
            if (!bytes.equals(contents(source.directory())) || !bytes.equals(contents(temporary)))
                throw new IOException("Source changed during copy: " + source.name());
            cards.add(ModelCard.parse(json, target, project.cards()));
            plan.put(temporary, target);
            result.add(new Created(source.id(), source.bindings(), target));
        }
        // Targets are checked again right before publishing, in case another process created one.
        for (Path target : plan.values()) {
            if (Files.exists(target)) throw new IOException("Concurrent destination edit: " + target);
        }
        Files.createDirectories(project.cards());
        ArrayList<Map.Entry<Path, Path>> published = new ArrayList<>();
        try {
            for (var entry : plan.entrySet()) {
                // The published list records each move so it can be undone in reverse if a later
                // publish or the manifest save fails.
                CardFiles.publish(entry.getKey(), entry.getValue());
                published.add(entry);
            }
            AssetManifest.save(snapshot, cards);
        } catch (IOException exception) {
            Collections.reverse(published);
            for (var entry : published) {
                try {
                    // A rollback failure is attached to the original exception as suppressed, and
                    // the loop continues with the rest.
                    Files.move(entry.getValue(), entry.getKey());
                } catch (IOException rollback) {
                    exception.addSuppressed(rollback);
                }
            }
            throw exception;
        }
        // Holds only the newly copied cards, not the identical ones that were skipped.
        return List.copyOf(result);
    }

    /** Parses every existing model file of the card and returns how many were read. */
    static int validateExports(ModelCard card) throws IOException {
        CardFiles.within(card.packRoot(), card.packRoot().relativize(card.directory()).toString());
        int count = 0;
        // The set removes variants that share a file, so "model.obj" is parsed once.
        for (String file : new HashSet<>(card.variants().values())) {
            Path exported = CardFiles.within(card.directory(), file);
            // Missing exports are skipped and not counted.
            if (!Files.exists(exported)) continue;
            ModelAsset.read(exported, card.directory());
            ++count;
        }
        return count;
    }

    /** Stores a binding's placement in the card. */
    static void placement(ModelCard card, Project project, ModelCard.Placement placement, String binding)
            throws IOException {
        verifyWorkingMod(project);
        requireWritable(card, project);
        ModelBinding current = card.binding(binding);
        // Returns without writing when the placement JSON is unchanged.
        if (current.placement().json().equals(placement.json())) return;
        Map<String, Object> json = CardJson.parse(card.json());
        // The binding's JSON is found by its position among the bindings of the same variant. For
        // example, with bindings [a(N), b(S), c(N)], c is index 1 of variants.N.bindings.
        CardJson.object(((List<?>) CardJson.object(CardJson.object(json.get("variants")).get(current.variant()))
                .get("bindings")).get(card.bindings().stream().filter(item -> item.variant().equals(current.variant()))
                .toList().indexOf(current))).put("placement", placement.json());
        AssetManifest.update(card, json);
    }

    /** Stores an emitter preset on a binding of the card. */
    static void emitter(ModelCard card, String sourceId, EmitterPreset preset) throws IOException {
        ModelBinding current = card.binding(sourceId);
        Map<String, Object> json = CardJson.parse(card.json());
        // Uses the same per-variant index lookup as placement() to reach the binding's JSON.
        CardJson.object(((List<?>) CardJson.object(CardJson.object(json.get("variants")).get(current.variant()))
                .get("bindings")).get(card.bindings().stream().filter(item -> item.variant().equals(current.variant()))
                .toList().indexOf(current))).put("emitter", preset.json());
        AssetManifest.update(card, json);
    }

    /** Checks that the working mod still exists and still carries the same id. */
    private static void verifyWorkingMod(Project project) throws IOException {
        if (!Files.isDirectory(project.project) || !Files.isDirectory(project.mod))
            throw new IOException("Working mod moved or missing; select it again");
        // Confirms that the asset folder still resolves inside the project.
        CardFiles.within(project.project, project.project.relativize(project.cards()).toString());
        String profile = ZomboidFileSystem.instance.getModVersionDirName(project.mod);
        Path info = CardFiles.within(project.project, project.project.relativize(
                project.mod.resolve(profile + "/mod.info")).toString());
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(info)) {
            properties.load(reader);
        }
        // The id in mod.info is trimmed before comparing, matching how projects() reads it.
        if (!project.id.equals(properties.getProperty("id", "").trim()))
            throw new IOException("Working mod identity changed; select it again");
    }

    private CardWorkspace() {
    }
}
