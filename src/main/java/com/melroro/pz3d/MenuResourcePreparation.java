/*
 * Collects the mod asset roots, metadata files and texture pages that the menu's prepared
 * resources depend on, and then builds those resources. `capture` takes a snapshot of those inputs
 * as an `Inputs` value whose equality ignores the page stream openers, so two snapshots can be
 * compared to detect changes. `metadataFiles` and `context` describe that snapshot for change
 * detection. `prepare` first groups the model variants bound to the requested tiles by pack and
 * compiles one resource file per pack through `prepareModels`. It then prepares the native surface
 * pack when `NativeSurfaceReplay` yields a snapshot. Failures are logged and deferred, except
 * interruption, which always propagates.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.fileSystem.DeviceList;
import zombie.gameStates.ChooseGameInfo;
import zombie.modding.ActiveMods;

/** Prepares the model packages and native surface resources used by the menu. */
final class MenuResourcePreparation {
	/**
	 * Counts reported after preparation; `prepareModels` alone always reports zero native
	 * resources and no replay.
	 */
	record Result(int modelPackages, int modelKeys, int nativeResources, boolean nativeReplay) {
	}

	/**
	 * `source` opens the page stream only when called; `container` is the normalized `.pack` file
	 * path, or null when the file system has no path for the pack.
	 */
	record Page(SurfacePixels.Source source, Path container) {
	}

	record Inputs(
			List<Path> assets, List<Path> metadata, Map<String, Page> pages, boolean complete, Object owner) {
		/**
		 * The empty snapshot is marked incomplete and has no owner.
		 */
		static final Inputs EMPTY = new Inputs(List.of(), List.of(), Map.of(), false);

		Inputs(List<Path> assets, List<Path> metadata, Map<String, Page> pages, boolean complete) {
			this(assets, metadata, pages, complete, null);
		}

		/**
		 * Normalizing to absolute paths makes equal locations compare equal whatever form the
		 * caller used; `pages` becomes an immutable copy.
		 */
		Inputs {
			assets = assets.stream().map(path -> path.toAbsolutePath().normalize()).toList();
			metadata = metadata.stream().map(path -> path.toAbsolutePath().normalize()).toList();
			pages = Map.copyOf(pages);
		}

		/**
		 * Page keys map to container paths in sorted key order, so equality never depends on the
		 * stream-opening lambdas.
		 */
		private Map<String, Path> addresses() {
			var result = new TreeMap<String, Path>();
			pages.forEach((key, page) -> result.put(key, page.container));
			return result;
		}

		/**
		 * Sources are left out of the comparison, so snapshots match when assets, metadata,
		 * completeness, owner and page containers agree.
		 */
		@Override
		public boolean equals(Object other) {
			return other instanceof Inputs input && assets.equals(input.assets)
					&& metadata.equals(input.metadata)
					&& complete == input.complete && Objects.equals(owner, input.owner)
					&& addresses().equals(input.addresses());
		}

		@Override
		public int hashCode() {
			return Objects.hash(assets, metadata, complete, owner, addresses());
		}
	}

	/** Samples asset roots, metadata files and texture pages without reading asset contents. */
	static Inputs capture(ActiveMods mods) {
		var zomboid = ZomboidFileSystem.instance;
		var assets = new TreeSet<Path>();
		var metadata = new TreeSet<Path>();
		var media = new TreeSet<Path>();
		// The base game's media directory is always scanned for `.tiles` files, even without mods.
		media.add(zomboid.getMediaFile("").toPath());
		// With no active mod set, the mod IDs known to the file system are used instead.
		var modIds = mods == null ? new ArrayList<>(zomboid.getModIDs()) : new ArrayList<>(mods.getMods());
		for (var id : modIds) {
			var details = ChooseGameInfo.getAvailableModDetails(id);
			if (details == null)
				continue;
			for (var directory : new String[] { details.getCommonDir(), details.getVersionDir() }) {
				if (directory == null)
					continue;
				var base = Path.of(directory);
				media.add(base.resolve("media"));
				if (Files.isRegularFile(base.resolve("mod.info")))
					metadata.add(base.resolve("mod.info"));
			}
			// Asset roots come only from a mod's common directory, while metadata is gathered from
			// both directories.
			if (details.getCommonDir() != null)
				assets.add(Path.of(details.getCommonDir(), "media/pz3d/assets"));
			for (var tileDef : details.getTileDefs())
				for (var directory : new String[] { details.getCommonDir(), details.getVersionDir() }) {
					if (directory == null)
						continue;
					var file = Path.of(directory, "media", tileDef.name + ".tiles");
					if (Files.isRegularFile(file))
						metadata.add(file);
				}
		}
		for (var pack : ClientRuntime.localAssets())
			assets.add(pack.root());
		if (ClientRuntime.localOnly())
			assets.add(ClientRuntime.common().resolve("media/pz3d/assets"));
		if (ModelCards.authorMode && ModelCards.working != null)
			assets.add(ModelCards.working.root);
		// Completeness starts from whether the base tile definition file exists.
		var complete = Files.isRegularFile(zomboid.getMediaFile("newtiledefinitions.tiles").toPath());
		for (var directory : media) {
			try (var stream = Files.newDirectoryStream(directory, "*.tiles")) {
				for (var file : stream)
					metadata.add(file);
			} catch (IOException exception) {
				// A media directory that exists but cannot be listed clears the flag; a missing
				// one throws too but leaves the flag as it is.
				if (Files.isDirectory(directory))
					complete = false;
			}
		}
		var local = Path.of(zomboid.getCacheDir(), "Lua/PZ3D-authoring.properties");
		if (Files.isRegularFile(local))
			metadata.add(local);

		var pages = new HashMap<String, Page>();
		var fileSystem = GameWindow.fileSystem;
		var devices = new TreeMap<String, DeviceList>();
		for (var texture : GameWindow.texturePackTextures.values()) {
			var pack = texture.packName;
			var page = texture.pageName;
			var key = pack + "/" + page;
			// Many textures share one page, so only the first texture seen per `pack/page` key
			// records a device and opener.
			if (pages.containsKey(key))
				continue;
			var device = fileSystem.getTexturePackDevice(pack);
			devices.put(pack, device);
			var source = zomboid.getString("media/texturepacks/" + pack + ".pack");
			var container = source == null ? null : Path.of(source).toAbsolutePath().normalize();
			// The lambda captures the device and page name and opens nothing until a caller reads
			// the page.
			pages.put(key, new Page(() -> fileSystem.openStream(device, page), container));
		}
		// The owner list ties snapshot equality to the file system object and the recorded pack
		// devices.
		return new Inputs(List.copyOf(assets), List.copyOf(metadata), pages, complete,
				List.of(fileSystem, Map.copyOf(devices)));
	}

	/**
	 * Only direct children of each asset directory are checked, not subdirectories; the `TreeSet`
	 * sorts and removes duplicates, and a listing failure propagates.
	 */
	static List<Path> metadataFiles(Inputs inputs) throws IOException {
		var metadata = new TreeSet<>(inputs.metadata);
		for (var path : inputs.assets) {
			if (!Files.isDirectory(path))
				continue;
			try (var children = Files.newDirectoryStream(path)) {
				for (var child : children) {
					var name = child.getFileName().toString();
					if (Files.isRegularFile(child) && (name.equals("assets.json")
							|| name.toLowerCase(Locale.ROOT).endsWith(".pz3dpack")))
						metadata.add(child.toAbsolutePath().normalize());
				}
			}
		}
		return List.copyOf(metadata);
	}

	/**
	 * The context changes whenever the revision, the asset root list or the metadata list changes.
	 */
	static String context(Inputs inputs, List<Path> metadata) {
		return "menu-native-snapshot-1/" + Architecture.REVISION + "/2.44949\n"
				+ inputs.assets + "\n" + metadata;
	}

	static Result prepare(Set<String> tiles, Inputs inputs, Path nativeDirectory,
			Consumer<PreparationProgress> progress) throws IOException {
		var models = prepareModels(tiles, inputs, nativeDirectory, progress);
		var snapshot = NativeSurfaceReplay.read(nativeDirectory, inputs, tiles);
		int nativeResources = 0;
		if (snapshot != null)
			try {
				var packPath = nativeDirectory.resolve("native-surfaces.pzr");
				var prepared = PreparedNativeSurfaces.preparePack(
						packPath, snapshot, PreparationTasks.parallelism(), progress);
				nativeResources = prepared.keys().size();
				MenuResourceData.prepare(packPath, prepared.recipe(), nativeDirectory);
			} catch (InterruptedIOException exception) {
				throw exception;
			} catch (IOException | IllegalArgumentException exception) {
				System.err.println("[pz3d] Menu native preparation deferred: " + exception.getMessage());
				// Clearing the snapshot makes the result and the log report `nativeReplay=false`.
				snapshot = null;
			}
		System.out.println("[pz3d] Menu CPU packages models=" + models.modelPackages()
				+ " keys=" + models.modelKeys() + " nativeReplay=" + (snapshot != null)
				+ " nativeResources=" + nativeResources);
		return new Result(models.modelPackages(), models.modelKeys(), nativeResources, snapshot != null);
	}

	static Result prepareModels(Set<String> tiles, Inputs inputs, Path nativeDirectory,
			Consumer<PreparationProgress> progress) throws IOException {
		// Roots are ordered by `AssetArchive.identity`, so two real paths with the same identity
		// share one group.
		var grouped = new TreeMap<Path, Set<String>>(
				Comparator.comparing(AssetArchive::identity));
		for (var path : inputs.assets) {
			if (!AssetPackSources.available(path))
				continue;
			try {
				for (var card : collectCards(path))
					for (var binding : card.bindings())
						if (binding.cells().stream().anyMatch(cell -> tiles.contains(cell.tile()))) {
							var variant = card.variants().get(binding.variant());
							if (variant == null)
								continue;
							var root = card.packRoot().toRealPath();
							// The entry is the variant path relative to the pack root, with
							// forward slashes; root `/p`, directory `/p/cards/lamp` and variant
							// `lamp.glb` give `cards/lamp/lamp.glb`.
							var entry = card.packRoot().relativize(card.directory().resolve(variant)).toString()
									.replace('\\', '/');
							grouped.computeIfAbsent(root, ignored -> new TreeSet<>()).add(entry);
						}
			} catch (IOException | IllegalArgumentException exception) {
				System.err.println("[pz3d] Menu asset source unavailable: " + path + ": "
						+ exception.getMessage());
			}
		}
		int packages = 0;
		int keys = 0;
		for (var group : grouped.entrySet()) {
			// Interruption is checked once per group, before each package compile.
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedIOException("Menu model preparation interrupted");
			var root = group.getKey();
			// The file name is derived from the pack identity, so the same pack maps to the same
			// resource file each time.
			var resourceFile = nativeDirectory.resolve(
					"models-" + CardFiles.hash(AssetArchive.identity(root)) + ".pzr");
			try {
				var result = ModelResourceCompiler.prepare(
						resourceFile, root, group.getValue(), "menu", progress);
				MenuResourceData.prepare(result.file(), result.recipe(), root);
				packages++;
				keys += group.getValue().size();
				System.out.println("[pz3d] Menu model package keys=" + group.getValue().size()
						+ " cached=" + result.cached() + " root=" + root);
			} catch (InterruptedIOException exception) {
				throw exception;
			} catch (IOException | IllegalArgumentException exception) {
				System.err.println("[pz3d] Menu model preparation deferred: " + exception.getMessage());
			}
		}
		return new Result(packages, keys, 0, false);
	}

	private static Collection<ModelCard> collectCards(Path path) throws IOException {
		var result = new LinkedHashMap<String, ModelCard>();
		// A later root's card replaces an earlier one with the same id but keeps the earlier
		// card's position in iteration order.
		for (var root : AssetPackSources.roots(path)) {
			var manifest = AssetManifest.file(root);
			// `64 << 20` is 67,108,864 bytes.
			if (Files.size(manifest) > (64 << 20))
				throw new IOException("Asset manifest exceeds 64 MiB");
			for (var card : AssetManifest.parse(
					root, Files.readString(manifest)).cards())
				result.put(card.id(), card);
		}
		return result.values();
	}

	private MenuResourcePreparation() {
	}
}
