package com.melroro.pz3d;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import zombie.ZomboidFileSystem;
import zombie.network.GameClient;

/** Inserts the corrections map ahead of the base map in the map list. */
public final class NativeMapCorrections {
	static final String MAP = "pz3d-corrections";
	static final String BASE = "Muldraugh, KY";

	/**
	 * Inserts the corrections map directly before the base map, e.g. [A, Muldraugh, KY] becomes
	 * [A, pz3d-corrections, Muldraugh, KY]. It does nothing if the base map is absent or the
	 * corrections map is already listed.
	 */
	static void order(List<String> maps, boolean active, boolean authority) {
		if (active && authority && !maps.contains(MAP)) {
			int base = maps.indexOf(BASE);
			if (base >= 0)
				maps.add(base, MAP);
		}
	}

	public static void include(List<String> allMaps) {
		boolean active = ZomboidFileSystem.instance.getModIDs().contains("pz3d");
		String info = ZomboidFileSystem.instance
			.getString("media/maps/pz3d-corrections/map.info");
		// Multiplayer clients never add the corrections map.
		order(allMaps, active && info != null && Files.isRegularFile(Path.of(info)),
			!GameClient.client);
	}

	private NativeMapCorrections() {}
}
