/*
 * Stores read announcement IDs as "read.<id>=true" entries, plus an "initialized" flag, in a
 * properties file. The file is loaded once by the constructor and written back only by save. Every
 * method synchronizes on the instance, and markRead only sets a dirty flag, so marks are lost
 * unless save is called. save writes a sibling ".tmp" file and moves it over the target,
 * atomically where the file system allows. local returns one shared instance, created on first
 * use, in the game's cache directory.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import zombie.ZomboidFileSystem;

/**
 * Remembers which announcement IDs have been read, stored in a properties file.
 */
final class NewsReadState {
    private final Path path;
    private final Properties properties = new Properties();
    private boolean dirty;

    NewsReadState(Path path) {
        this.path = path;
        // A missing file leaves the properties empty, so initialized stays false until the first
        // save.
        if (!Files.exists(path)) return;
        try (InputStream input = Files.newInputStream(path)) { properties.load(input); }
        // An unreadable file counts as initialized with nothing read.
        catch (IOException | IllegalArgumentException exception) {
            properties.clear();
            properties.setProperty("initialized", "true");
            System.err.println("[pz3d] Cannot read news state: " + exception);
        }
    }

    synchronized boolean initialized() {
        return "true".equals(properties.getProperty("initialized"));
    }

    synchronized boolean read(String id) {
        return "true".equals(properties.getProperty("read." + id));
    }

    synchronized void markRead(String id) {
        // Null, empty or already-read IDs leave dirty unchanged, so save can skip writing.
        if (id == null || id.isEmpty() || read(id)) return;
        properties.setProperty("read." + id, "true");
        dirty = true;
    }

    synchronized boolean save() {
        // The first save always writes, even with no IDs, so later loads report initialized.
        if (!initialized()) {
            properties.setProperty("initialized", "true");
            dirty = true;
        }
        if (!dirty) return true;
        try {
            Files.createDirectories(path.getParent());
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "pz3d read announcement IDs");
            }
            // Falls back to a plain replacing move where an atomic move is not supported.
            try { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException exception) { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING); }
            dirty = false;
            return true;
        } catch (IOException exception) {
            System.err.println("[pz3d] Cannot save news state: " + exception);
            return false;
        }
    }

    /**
     * Holder class: the instance is created on the first local call, which needs
     * ZomboidFileSystem.instance to be ready.
     */
    private static final class Local {
        static final NewsReadState STATE = new NewsReadState(Path.of(ZomboidFileSystem.instance.getCacheDir(), "Lua",
                "PZ3D-news.properties"));
    }

    static NewsReadState local() {
        return Local.STATE;
    }
}
