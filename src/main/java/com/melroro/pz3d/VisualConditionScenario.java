/*
 * Runs a Mod Studio test scenario for conditional tile visuals. start installs a disposable
 * model-card pack, and for the single-object case it also places a crate tile beside the player
 * whose mod data decides which variant should show; later steps then change that object. status
 * polls the author world and reports "waiting …" or "ready …", and clear undoes everything. All
 * state is static and shared by these entry points, so an "install" must come before the
 * per-object steps, and clear restores any visual-choice settings that install overwrote.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.util.list.PZArrayList;

final class VisualConditionScenario {

	private static final String packId = "pz3d-scenario-conditions";
	private static final String probeKey = "pz3dVisualConditionProbe";
	private static final String cardId = "f0e3532c-51dc-4f3a-9342-7da2a71f89f9";
	private static IsoObject object;
	private static Path root;
	/**
	 * Target checked by status: either a comma-joined, sorted list of card variant names or one of
	 * the markers "native", "removed" or "workload"; clear resets it to empty.
	 */
	private static String expected = "";
	private static String scenario = "";
	private static long startNanos;
	/**
	 * Author-world version recorded at the latest start, so the reload step can require that the
	 * scene was rebuilt since.
	 */
	private static long startVersion;
	private static boolean workload;
	/**
	 * Original values of the settings keys overwritten on install, where null means the key was
	 * absent; clear writes them back.
	 */
	private static final Map<String, String> savedSettings = new HashMap<>();

	/**
	 * Accepts exactly the step names that start handles; any other name is rejected there.
	 */
	static boolean known(String selected) {
		return Set.of("install", "a", "b", "missing", "layers", "unmatched", "reload", "unload",
				"workload", "clear").contains(selected);
	}

	static void start(String selected, String gameDirectory) throws IOException {
		if (!ScenarioDiagnostics.controlled() || !known(selected))
			throw new IllegalStateException("Visual condition fixture requires Mod Studio controls");
		scenario = selected;
		startNanos = System.nanoTime();
		startVersion = Main.authorWorld().version();
		if (selected.equals("clear")) {
			clear();
			return;
		}
		// Both install paths clear any previous fixture first, so a second install restores the
		// saved settings and unregisters the old pack before writing a fresh directory under a
		// random UUID.
		if (selected.equals("install") || selected.equals("workload")) {
			clear();
			scenario = selected;
			startNanos = System.nanoTime();
			workload = selected.equals("workload");
			root = Path.of(gameDirectory).resolve("visual-conditions")
					.resolve(UUID.randomUUID().toString());
			var variants = new ArrayList<Map<String, Object>>();
			if (!workload) {
				var player = IsoPlayer.getInstance();
				// The crate goes on the square two tiles east of the player on the player's level,
				// with coordinates truncated to int.
				var square = player.getCell().getGridSquare((int) player.getX() + 2,
						(int) player.getY(), (int) player.getZ());
				if (square == null || square.getFloor() == null)
					throw new IOException("Fixture needs a loaded square with native floor");
				var sprite = IsoSpriteManager.instance.namedMap.get("carpentry_01_16");
				if (sprite == null)
					throw new IOException("Vanilla crate tile unavailable");
				object = new IsoObject();
				object.setSprite(sprite);
				object.setSquare(square);
				square.AddTileObject(object);
				setProbeState("a");
				// The three base bindings differ only in the modData state term, which equals
				// their variant name, so the probe state picks the variant; overlay and attached
				// bindings instead require the layers flag that the layers step sets.
				for (var state : List.of("a", "b", "missing"))
					variants.add(variantEntry(sprite.getName(), "base", state,
							Map.of("modData." + probeKey + ".state", state, "renderYOffset", 0)));
				variants.add(variantEntry(sprite.getName(), "overlay", "overlay",
						Map.of("modData." + probeKey + ".layers", true)));
				variants.add(variantEntry(sprite.getName(), "attached", "attached",
						Map.of("modData." + probeKey + ".layers", true)));
				expected = "a";
			} else {
				var player = IsoPlayer.getInstance();
				var cell = player.getCell();
				var names = new TreeSet<String>();
				// Scans a 128 by 128 tile window around the player on levels 0 to 2 and collects
				// distinct sprite names; the TreeSet keeps them sorted, so the same area always
				// yields the same first names.
				for (int y = (int) player.getY() - 64; y < player.getY() + 64f; y++)
					for (int x = (int) player.getX() - 64; x < player.getX() + 64f; x++)
						for (int z = 0; z <= 2; z++) {
							var square = cell.getGridSquare(x, y, z);
							if (square == null)
								continue;
							var objects = square.getObjects();
							for (int index = 0; index < objects.size(); index++) {
								var sprite = objects.get(index).getSprite();
								if (sprite != null && sprite.getName() != null)
									names.add(sprite.getName());
							}
						}
				int count = 0;
				for (var name : names) {
					// count is tested before it is incremented, so at most 512 names are bound;
					// each binding demands state "never", which no step in this class sets.
					if (count++ >= 512)
						break;
					variants.add(variantEntry(name, "base", "a", Map.of(
							"modData." + probeKey + ".state", "never", "renderYOffset", 0)));
				}
				variants.add(variantEntry("pz3d_probe_nonexistent", "attached", "a",
						Map.of("modData." + probeKey + ".state", "never")));
				// Checked before any fixture file is written or the pack is registered.
				if (names.isEmpty())
					throw new IOException("No native tiles available for condition workload");
				expected = "workload";
			}
			writeFixture(variants);
			ModelCards.register(packId, "Scenario conditional visuals", root);
			if (!workload) {
				// Every choice key for the crate sprite is set to packId|cardId: three layers,
				// each with the wildcard and the default variant, plus the working card's active
				// keys in author mode. The previous value of each key is saved first.
				var choiceKeys = new ArrayList<>(List.of("visual.choice."));
				if (ModelCards.authorMode && ModelCards.working != null)
					choiceKeys.add("visual.active." + ModelCards.working.id + ".");
				for (var prefix : choiceKeys)
					for (var layer : List.of("base", "overlay", "attached"))
						for (var variant : List.of("*", "default")) {
							var key = prefix + object.getSprite().getName() + "@" + layer + "@" + variant;
							savedSettings.put(key, ModelCards.settings.getProperty(key));
							ModelCards.settings.setProperty(key, packId + "|" + cardId);
						}
				WorldExtensions.visualsChanged();
			}
			return;
		}
		// The remaining steps act on the installed crate, so they need a non-workload install
		// first; workload leaves object null.
		if (object == null)
			throw new IllegalStateException("Install the visual fixture first");
		if (selected.equals("reload")) {
			Main.scenarioReloadVisualChunk(object);
			return;
		}
		if (selected.equals("unload")) {
			// After removal, status waits until the card variants and the object's scene target
			// have both disappeared.
			object.getSquare().RemoveTileObject(object);
			expected = "removed";
			return;
		}
		if (selected.equals("layers")) {
			// Gives the crate an overlay and one attached sprite, both the crate sprite itself,
			// and sets the layers flag in the existing probe table. The cast relies on install
			// having stored a table under probeKey, and the expected list is alphabetical because
			// status joins a TreeSet.
			object.overlaySprite = object.getSprite();
			object.attachedAnimSprite = new ArrayList<>();
			object.attachedAnimSprite.add(new IsoSpriteInstance(object.getSprite()));
			((KahluaTable) object.getModData().rawget(probeKey)).rawset("layers", true);
			expected = "a,attached,overlay";
			return;
		}
		setProbeState(selected);
		// unmatched has no binding, and missing has a binding whose mesh is never written, so both
		// should fall back to native rendering; a and b expect their own variant.
		expected = selected.equals("unmatched") || selected.equals("missing") ? "native" : selected;
	}

	/**
	 * Replaces the whole probe table, so a layers flag set earlier is dropped whenever the state
	 * changes.
	 */
	private static void setProbeState(String state) {
		KahluaTable probe = LuaManager.platform.newTable();
		probe.rawset("state", state);
		object.getModData().rawset(probeKey, probe);
	}

	/**
	 * Builds a binding row with the condition terms first, then tile, layer and variant in
	 * insertion order; writeFixture removes variant again once the rows are grouped.
	 */
	private static Map<String, Object> variantEntry(String tile, String layer, String variant,
			Map<String, Object> terms) {
		var entry = new LinkedHashMap<>(terms);
		entry.put("tile", tile);
		entry.put("layer", layer);
		entry.put("variant", variant);
		return entry;
	}

	private static void writeFixture(List<Map<String, Object>> variants)
			throws IOException {
		var source = root.resolve("card");
		Files.createDirectories(source);
		var json = new LinkedHashMap<String, Object>();
		json.put("id", cardId);
		json.put("name", "Scenario visual conditions");
		json.put("description", "Disposable Mod Studio fixture");
		json.put("author", "pz3d tests");
		json.put("allowRepack", true);
		// TreeMap keeps the variant keys sorted whatever order Map.of iterates in; overlay reuses
		// a.obj and attached reuses b.obj.
		var bindings = new TreeMap<String, Object>();
		for (var variant : Map.of("a", "a.obj", "b", "b.obj", "missing", "missing.obj",
				"overlay", "a.obj", "attached", "b.obj").entrySet()) {
			var rows = new ArrayList<Object>();
			for (var source2 : variants)
				if (variant.getKey().equals(source2.get("variant"))) {
					var row = new LinkedHashMap<>(source2);
					row.remove("variant");
					// Per-variant placement numbers: b gets 0.4 as the first argument, overlay 1.3
					// and attached 1.8 as the third, and overlay and attached take 0.3 instead of
					// 1 as the last argument.
					row.put("placement", new ModelCard.Placement(
							variant.getKey().equals("b") ? 0.4f : 0, 0,
							variant.getKey().equals("overlay") ? 1.3f
									: variant.getKey().equals("attached") ? 1.8f : 0,
							0, variant.getKey().equals("overlay") || variant.getKey().equals("attached")
									? 0.3f : 1f).json());
					rows.add(row);
				}
			// Variants without rows are omitted, so a workload card carries only variant a.
			if (!rows.isEmpty())
				bindings.put(variant.getKey(), Map.of("file", variant.getValue(), "bindings", rows));
		}
		json.put("variants", bindings);
		AssetManifest.create(root);
		var manifest = AssetManifest.load(root);
		AssetManifest.save(manifest, List.of(ModelCard.parse(json, source, root)));
		// A box of 0.8 by 0.8 in the first two axes and 1 in the third, built from 12 triangles
		// with OBJ's 1-based vertex indices; b.obj swaps every 0.8 for 0.4, halving the first two
		// sides.
		var mesh = """
				v 0 0 0
				v 0.8 0 0
				v 0.8 0.8 0
				v 0 0.8 0
				v 0 0 1
				v 0.8 0 1
				v 0.8 0.8 1
				v 0 0.8 1
				f 1 4 3
				f 1 3 2
				f 5 6 7
				f 5 7 8
				f 1 2 6
				f 1 6 5
				f 2 3 7
				f 2 7 6
				f 3 4 8
				f 3 8 7
				f 4 1 5
				f 4 5 8
				""";
		Files.writeString(source.resolve("a.obj"), mesh);
		Files.writeString(source.resolve("b.obj"), mesh.replace("0.8", "0.4"));
	}

	/**
	 * Returns "waiting …" until the pack has loaded and the scene matches expected, throws on a
	 * pack error or any asset error other than missing.obj, and reports elapsed milliseconds once
	 * ready.
	 */
	static String status() {
		if (root == null)
			return "ready clear";
		var pack = ModelCards.packs().stream().filter(item -> item.id.equals(packId)).findFirst()
				.orElse(null);
		if (pack == null || pack.pending != null || pack.needsBinding)
			return "waiting metadata";
		if (!pack.error.isEmpty())
			throw new IllegalStateException(pack.error);
		// The "missing" variant points at a file that is never written, so its error is expected
		for (var card : pack.cards.values())
			for (var asset : card.assets().values())
				if (!asset.error.isEmpty() && !asset.file.getFileName().toString().equals("missing.obj"))
					throw new IllegalStateException(asset.error);
		// Workload counts as ready once more than 100 visual watches exist; the per-object checks
		// below are skipped because no crate is installed.
		if (workload)
			return Main.scenarioVisualWatchCount() > 100
					? "ready workload watches=" + Main.scenarioVisualWatchCount()
					: "waiting watches=" + Main.scenarioVisualWatchCount();
		var scene = Main.authorWorld();
		var variants = new TreeSet<String>();
		// Card-produced geometry carries grid ids of the form visual/<cardId>/<variant>:rest, so
		// for example visual/<cardId>/overlay:rest yields the variant overlay.
		var prefix = "visual/" + cardId + "/";
		for (var furniture : scene.geometry().furniture().keySet())
			if (furniture.grid().startsWith(prefix))
				variants.add(furniture.grid().substring(prefix.length()).split(":")[0]);
		for (var group : scene.geometry().models().groups())
			for (var placement : group.placements()) {
				var author = placement.author();
				if (author != null && author.grid().startsWith(prefix))
					variants.add(author.grid().substring(prefix.length()).split(":")[0]);
			}
		boolean nativeHighlight = false;
		// Native rendering is detected when the crate's own scene target has any highlight
		// geometry.
		for (var target : scene.targets())
			if (target.object() == object && target.highlight() != null) {
				var highlight = target.highlight();
				nativeHighlight |= !highlight.boxes().isEmpty() || !highlight.faces().isEmpty()
						|| !highlight.quads().isEmpty() || !highlight.furniture().isEmpty()
						|| !highlight.models().isEmpty();
			}
		// After the layers step, the set {a, attached, overlay} joins to "a,attached,overlay" and
		// matches; for "native", the card must render nothing while the crate still has highlight
		// geometry.
		boolean ready = expected.equals("native") ? variants.isEmpty() && nativeHighlight
				: expected.equals("removed") ? variants.isEmpty() && scene.targets().stream()
						.noneMatch(target -> target.object() == object)
				: String.join(",", variants).equals(expected);
		// A reload only counts once the author world has produced a new version since start.
		if (scenario.equals("reload"))
			ready &= scene.version() != startVersion;
		if (!ready) {
			// Diagnostic for the base-layer lookup: "none" without a sprite, "unmatched" when not
			// claimed, "loading" while the visual is absent, and otherwise the bound asset.
			var lookup = object.getSprite() == null ? null : ModelCards.plan().lookup(
					object.getSprite().getName(), NativeVisualState.of(object), "base", object);
			var errors = pack.cards.values().stream().flatMap(card -> card.assets().values().stream())
					.filter(asset -> !asset.error.isEmpty()).map(asset -> asset.error).distinct()
					.toList();
			return "waiting " + scenario + " variants=" + variants + " expected=" + expected + " native="
					+ nativeHighlight + " lookup=" + (lookup == null ? "none"
					: lookup.claimed() ? (lookup.visual() == null ? "loading" : lookup.visual().binding().asset())
					: "unmatched") + " errors=" + errors;
		}
		return "ready " + scenario + " variants=" + variants + " native=" + nativeHighlight
				+ " milliseconds=" + (System.nanoTime() - startNanos) / 1e6;
	}

	/**
	 * Can run repeatedly: it removes the crate only while it is still on its square, restores
	 * saved settings (removing keys that were absent) and signals a visuals change only when
	 * settings were touched; scenario and startNanos keep their values.
	 */
	static void clear() {
		if (object != null && object.getSquare() != null && object.getSquare().getObjects().contains(object))
			object.getSquare().RemoveTileObject(object);
		object = null;
		root = null;
		expected = "";
		workload = false;
		ModelCards.unregister(packId);
		for (var saved : savedSettings.entrySet()) {
			if (saved.getValue() == null)
				ModelCards.settings.remove(saved.getKey());
			else
				ModelCards.settings.setProperty(saved.getKey(), saved.getValue());
		}
		if (!savedSettings.isEmpty()) {
			savedSettings.clear();
			WorldExtensions.visualsChanged();
		}
	}

	private VisualConditionScenario() {
	}
}
