/*
 * Lists the pack roots behind a source folder: the folder itself when it holds assets.json, then
 * each .pz3dpack archive opened through AssetArchive. read merges the cards of these roots loaded
 * through AssetManifest, keyed by id.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Lookup over a source folder's own assets.json and its sorted .pz3dpack archives.
 *
 * <p>Packs are read in that order, so a later pack's entry wins for the same asset id.
 */
final class AssetPackSources {
  static boolean available(Path source) {
    try {
      // Stops at the first manifest or archive found; archives are not opened here, and any
      // IOException reads as false.
      if (Files.isRegularFile(AssetManifest.file(source))) return true;
      try (var paths = Files.newDirectoryStream(source)) {
        for (var path : paths) if (isPackArchive(path)) return true;
      }
    } catch (IOException ignored) {
    }
    return false;
  }

  private static boolean isPackArchive(Path path) {
    // Locale.ROOT lowercasing makes "A.PZ3DPACK" match as well.
    return path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".pz3dpack")
        && Files.isRegularFile(path);
  }

  static List<Path> roots(Path source) throws IOException {
    var roots = new ArrayList<Path>();
    if (Files.isRegularFile(AssetManifest.file(source))) roots.add(source);
    if (Files.isDirectory(source)) {
      try (var paths = Files.list(source)) {
        for (var path : paths.filter(AssetPackSources::isPackArchive)
            .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList()) {
          var root = AssetArchive.open(path);
          // One archive without a manifest fails the whole call.
          if (!Files.isRegularFile(AssetManifest.file(root)))
            throw new IOException("Asset archive has no " + AssetManifest.FILE + ": " + path);
          roots.add(root);
        }
      }
    }
    return List.copyOf(roots);
  }

  static List<ModelCard> read(Path source) throws IOException {
    var cards = new LinkedHashMap<UUID, ModelCard>();
    for (var root : roots(source))
      for (var card : AssetManifest.load(root).cards()) cards.put(UUID.fromString(card.id()), card);
    return List.copyOf(cards.values());
  }

  static void forget(Path source) throws IOException {
    // Forgets the folder's own manifest entry, then each archive root; roots reopens the archives
    // to find them.
    AssetManifest.forget(source);
    for (var root : roots(source)) AssetManifest.forget(root);
  }

  private AssetPackSources() {}
}
