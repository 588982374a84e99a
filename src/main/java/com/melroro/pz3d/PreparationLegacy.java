/*
 * Deletes leftover cache files from three fixed subfolders of the root. Only known name patterns
 * are matched, so other files in those folders survive. retire prints each folder's IOException
 * and goes on, so one failing folder does not stop the others.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Removes obsolete preparation cache files from older cache folders.
 */
final class PreparationLegacy {
    static void retire(Path root) {
        for (String file : new String[]{"model-cache", "distant-world", "utility-map-v1"}) {
            try {
                clean(root.resolve(file));
            } catch (IOException exception) {
                System.out.println("[pz3d] Obsolete preparation cache cleanup failed: "
                        + exception.getMessage());
            }
        }
    }

    static void clean(Path cache) throws IOException {
        // A missing folder, a plain file or a symbolic link to a folder is skipped.
        if (!Files.isDirectory(cache, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> children = Files.list(cache)) {
            for (Path file : children.toList()) {
                String name = file.getFileName().toString();
                // Only regular files, not links or subfolders, are removed, and only with names
                // such as v2-<64 hex>.pzm or v3-<64 hex>.pzm-12.tmp.
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        && (name.matches("v[23]-[0-9a-f]{64}\\.pzm(?:-[0-9]+\\.tmp)?")
                        || name.matches("[0-9a-f]{64}\\.(?:dwc|bin)")
                        || name.matches("(?:utility|distant)-[0-9]+\\.tmp")))
                    Files.deleteIfExists(file);
            }
        }
    }

    private PreparationLegacy() {
    }
}
