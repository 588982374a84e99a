/*
 * Turns a map selection into an ordered list of absolute map directories, then indexes the lot
 * files in them. directories gathers search roots from the base media folder and each active mod,
 * then resolves the selection. For a single name it follows lots= lines in map.info, and it may
 * insert a corrections map. capture then scans each directory for lot headers and packs and builds
 * one catalog layer per directory, in the same order.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.ZomboidFileSystem;
import zombie.gameStates.ChooseGameInfo;
import zombie.modding.ActiveMods;
import zombie.network.GameClient;

/** Resolves the selected map directories and indexes their lot files. */
final class MenuMapCatalog {
    static List<Path> directories(String selected, ActiveMods activeMods) throws IOException {
        // Roots are searched in order and a later match wins, so a mod's version dir overrides its
        // common dir, which overrides earlier mods and the base maps folder.
        var roots = new ArrayList<Path>();
        roots.add(ZomboidFileSystem.instance.getMediaFile("maps").toPath());
        if (activeMods != null) {
            for (var id : activeMods.getMods()) {
                var mod = ChooseGameInfo.getAvailableModDetails(id);
                if (mod == null) continue;
                if (mod.getCommonDir() != null) roots.add(Path.of(mod.getCommonDir(), "media/maps"));
                if (mod.getVersionDir() != null) roots.add(Path.of(mod.getVersionDir(), "media/maps"));
            }
        }
        // seen holds names already handled, which drops duplicates and stops lots= cycles; result
        // keeps first-visit order.
        var seen = new LinkedHashSet<String>();
        var result = new ArrayList<Path>();
        // A semicolon-separated selection lists each map directly; their
        // lots= inheritance is not followed.
        if (selected.contains(";")) {
            for (String name : selected.split(";"))
                collectDirectory(name.trim(), roots, seen, result, false);
        } else {
            // A single name pulls in the maps its map.info lists, depth first: if A lists lots=B
            // and B lists lots=C, the result is [A, B, C].
            collectDirectory(selected.trim(), roots, seen, result, true);
        }
        // The corrections map is added only when the pz3d mod is active, the game is not a network
        // client, and the selection did not already name it.
        if (activeMods != null && activeMods.getMods().contains("pz3d")
                && !GameClient.client && !seen.contains("pz3d-corrections")) {
            Path directory = null;
            for (var root : roots) {
                var candidate = root.resolve("pz3d-corrections");
                // Needs a map.info file, not just a directory; with several roots holding one, the
                // last wins.
                if (Files.isRegularFile(candidate.resolve("map.info")))
                    directory = candidate.toAbsolutePath().normalize();
            }
            // Place the corrections map immediately before Muldraugh, KY.
            if (directory != null) {
                // Only file names are compared; if no Muldraugh, KY entry exists, the corrections
                // directory is left out.
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).getFileName().toString().equals("Muldraugh, KY")) {
                        result.add(i, directory);
                        break;
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    private static void collectDirectory(String selected, List<Path> roots, Set<String> seen,
            List<Path> result, boolean followInheritance) throws IOException {
        // A name is marked seen before it is validated or looked up, so a repeat returns here at
        // once.
        if (selected.isBlank() || !seen.add(selected))
            return;
        // Names containing / or \, or equal to .., are rejected with an IOException before any
        // lookup.
        if (selected.contains("/") || selected.contains("\\") || selected.equals("..")) {
            throw new IOException("Invalid map directory");
        }
        Path directory = null;
        for (var root : roots) {
            var candidate = root.resolve(selected);
            if (Files.isDirectory(candidate)) directory = candidate;
        }
        // A name found under no root fails the whole resolution.
        if (directory == null) throw new IOException("Map directory unavailable: " + selected);
        result.add(directory.toAbsolutePath().normalize());
        if (!followInheritance)
            return;
        // Reads only the chosen directory's map.info, and a missing file makes readAllLines throw;
        // each lots= value is resolved the same way, recursively.
        for (String line : Files.readAllLines(directory.resolve("map.info"))) {
            line = line.trim();
            if (line.startsWith("lots="))
                collectDirectory(line.substring(5).trim(), roots, seen, result, true);
        }
    }

    static UtilityMap.Catalog capture(List<Path> directories) throws IOException {
        var layers = new ArrayList<UtilityMap.Layer>();
        for (Path directory : directories) {
            var filesets = new HashMap<UtilityMap.Cell, UtilityMap.Fileset>();
            var headers = new HashSet<UtilityMap.Cell>();
            try (var files = Files.list(directory)) {
                for (Path header : files.filter(
                        file -> file.getFileName().toString()
                            .matches("-?\\d+_-?\\d+\\.lotheader")).toList()) {
                    // Names are two signed integers joined by _, e.g. 3_-2.lotheader gives cell
                    // (3, -2); a digit run too large for an int makes parseInt throw
                    // NumberFormatException.
                    var parts = header.getFileName().toString().replace(".lotheader", "").split("_");
                    var cell = new UtilityMap.Cell(Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]));
                    // Every header counts toward lot cells, but a fileset is recorded only when
                    // world_x_y.lotpack sits beside it.
                    headers.add(cell);
                    Path pack = directory.resolve("world_" + cell.x() + "_" + cell.y()
                        + ".lotpack");
                    if (Files.isRegularFile(pack))
                        filesets.put(cell, new UtilityMap.Fileset(header, pack));
                }
            }
            var lotCells = new HashSet<UtilityMap.Cell>();
            for (var header : headers) {
                // Header coordinates are scaled by 256/300 to find the target cells they touch,
                // with both ends inclusive; e.g. header x 1 gives x0 = floor(0.853) = 0 and x1 =
                // floor(1.707) = 1.
                int x0 = (int) Math.floor(header.x() * 256f / 300f);
                int x1 = (int) Math.floor((header.x() + 1) * 256f / 300f);
                int y0 = (int) Math.floor(header.y() * 256f / 300f);
                int y1 = (int) Math.floor((header.y() + 1) * 256f / 300f);
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        // Keep the cell only when the header cells at both opposite
                        // corners of its source area exist.
                        int sx = (int) Math.floor(x * 300f / 256f);
                        // Example: target x 1 maps back to sx = floor(300/256) = 1, so headers (1,
                        // sy) and (2, sy + 1) must both exist.
                        int sy = (int) Math.floor(y * 300f / 256f);
                        if (headers.contains(new UtilityMap.Cell(sx, sy))
                            && headers.contains(new UtilityMap.Cell(sx + 1, sy + 1)))
                            lotCells.add(new UtilityMap.Cell(x, y));
                    }
                }
            }
            // Each directory becomes one layer holding immutable copies of its filesets and lot
            // cells.
            layers.add(new UtilityMap.Layer(Map.copyOf(filesets), Set.copyOf(lotCells)));
        }
        return new UtilityMap.Catalog(List.copyOf(layers));
    }
}
