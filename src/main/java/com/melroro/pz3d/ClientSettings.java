/*
 * Keeps the player's local settings in one Properties table, loaded from a file and saved back to
 * it, and pushes each change out to the other settings classes and to the static fields that
 * rendering and input read. Most writes go through set, which drops unknown keys, normalises
 * values, refreshes the consumers that depend on the key, rebuilds the cached Options flags and
 * then notifies Diagnostics. A preview session copies the table so a settings screen can try
 * values live, then keep them with applyPreview or roll them back with endPreview. persist does
 * nothing until load has recorded a path.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.lwjglx.input.KeyCodes;

/** Player-local settings stored in a properties file. */
final class ClientSettings {
    /**
     * Keys whose missing value reads as true in readBoolean; any other absent boolean key reads as
     * false.
     */
    private static final Set<String> booleanSettingKeys = Set.of(
            "renderHdr", "nativeTextureMips", "nativeLootCache", "skipIsoPreparation",
            "suppressIsoDraw", "deferLoot", "warmWorld", "distantScenery");
    /**
     * Cached flags, replaced as one immutable value after each change so readers of the volatile
     * field see a consistent set without taking the class lock.
     */
    private record Options(boolean loot, boolean isoPreparation, boolean isoDraw,
                           boolean deferredLoot, boolean textureMips) {}
    /**
     * Starts all true, which matches the defaults readBoolean gives these five keys before load
     * runs.
     */
    private static volatile Options options = new Options(true, true, true, true, true);
    /** GLFW key code of the 3D toggle. */
    static volatile int toggleKey = 260;
    /** GLFW key code of the perspective key; -1 when unassigned. */
    static volatile int perspectiveKey = -1;
    /** GLFW key code of the free-camera key; -1 when unassigned. */
    static volatile int freeCameraKey = -1;
    /** Free-camera speed, clamped to 1..256. */
    static volatile int freeCameraSpeed = 16;
    /**
     * File given to load; while it is null, persist returns without writing.
     */
    private static Path path;
    /**
     * Live values, read and written only from synchronized methods or private helpers they call.
     */
    private static final Properties settings = new Properties();
    /** When set, a missing numeric key yields its default without parsing. */
    static volatile boolean directMissingDefaults = true;
    /**
     * Copy of the table taken by beginPreview; it is non-null exactly while a preview is open.
     */
    private static Properties previewSettings;
    /**
     * Keys written during the current preview; endPreview and persist restore only these from the
     * copy.
     */
    private static final Set<String> previewChangedKeys = new HashSet<>();

    /**
     * Returns false and keeps the existing copy if a preview is already open, so a second call
     * cannot overwrite the rollback point.
     */
    static synchronized boolean beginPreview() {
        if (previewSettings != null) return false;
        previewSettings = new Properties();
        previewSettings.putAll(settings);
        previewChangedKeys.clear();
        return true;
    }

    /**
     * The key is recorded even if set later rejects the value, which is harmless because rollback
     * only rewrites the copied value. A viewModes write can also rewrite defaultView inside set,
     * so that key is tracked too. With no preview open this is a plain set.
     */
    static synchronized void previewSet(String key, String value) {
        if (previewSettings != null) {
            previewChangedKeys.add(key);
            if (key.equals("viewModes")) previewChangedKeys.add("defaultView");
        }
        set(key, value);
    }

    /**
     * Keeps the previewed values by making the current table the new rollback point and forgetting
     * the changed keys; the preview stays open.
     */
    static synchronized void applyPreview() {
        if (previewSettings == null) return;
        previewSettings.clear();
        previewSettings.putAll(settings);
        previewChangedKeys.clear();
        Diagnostics.settingsChanged();
    }

    /**
     * Each changed key gets its copied value back, or is removed if the copy lacked it. Consumers
     * are refreshed only when at least one key was rolled back.
     */
    static synchronized void endPreview() {
        if (previewSettings == null) return;
        boolean restore = !previewChangedKeys.isEmpty();
        for (String key : previewChangedKeys) {
            String value = previewSettings.getProperty(key);
            if (value == null) settings.remove(key);
            else settings.setProperty(key, value);
        }
        previewSettings = null;
        previewChangedKeys.clear();
        if (restore) {
            refresh();
            Diagnostics.settingsChanged();
        }
    }

    /**
     * Rollback writes the table directly and skips the per-key refreshes in set, so every derived
     * value is rebuilt here from the table.
     */
    private static void refresh() {
        options = new Options(readBoolean(settings, "nativeLootCache"),
                readBoolean(settings, "skipIsoPreparation"),
                readBoolean(settings, "suppressIsoDraw"), readBoolean(settings, "deferLoot"),
                readBoolean(settings, "nativeTextureMips"));
        // Setting the pz3d.keepIsoRender system property to true keeps NativeWorldRender off
        // whatever suppressIsoDraw says.
        NativeWorldRender.enabled = options.isoDraw()
                && !Boolean.getBoolean("pz3d.keepIsoRender");
        applyInputKeys();
        TreeLod.refresh();
        CameraSettings.refresh();
        ImageSettings.refresh();
        QualitySettings.refresh();
        WorldWarp.refresh();
        ChunkDebug.configure(readBoolean(settings, "chunkDebug"));
    }

    /** All settings, sorted by key. */
    static synchronized String benchmarkSettings() {
        // Copying into a TreeMap fixes the key order, so equal settings always produce equal
        // strings.
        return new TreeMap<>(settings).toString();
    }

    /** Sorted settings without world warp and quality keys. */
    static synchronized String benchmarkInvariantSettings() {
        // World warp and quality keys are removed, so runs that differ only in those produce the
        // same string.
        Map<Object, Object> sorted = new TreeMap<>(settings);
        sorted.keySet().removeIf(key -> WorldWarp.accepts(key.toString())
                || QualitySettings.accepts(key.toString()));
        return sorted.toString();
    }

    static synchronized Map<String, String> qualitySnapshot() {
        // A quality key absent from the table maps to null, which restoreQuality turns back into a
        // removal.
        Map<String, String> snapshot = new HashMap<>();
        for (String key : QualitySettings.KEYS) snapshot.put(key, settings.getProperty(key));
        return snapshot;
    }

    static synchronized void restoreQuality(Map<String, String> snapshot) {
        // Only QualitySettings is refreshed, because only its keys change here.
        for (String key : QualitySettings.KEYS) {
            String value = snapshot.get(key);
            if (value == null) settings.remove(key);
            else settings.setProperty(key, value);
        }
        QualitySettings.refresh();
        Diagnostics.settingsChanged();
    }

    /** Writes a render quality profile to the quality keys only. */
    static synchronized void quality(RenderQuality selected) {
        // Writes the table directly and skips set's key filter; distantScenery holds a boolean,
        // the other five keys hold integers.
        settings.setProperty("renderScale", Integer.toString(selected.scale()));
        settings.setProperty("fogQuality", Integer.toString(selected.atmosphere()));
        settings.setProperty("rainQuality", Integer.toString(selected.precipitation()));
        settings.setProperty("distantScenery", Boolean.toString(selected.scenery()));
        settings.setProperty("shadowQuality", Integer.toString(selected.shadows()));
        settings.setProperty("campfireQuality", Integer.toString(selected.campfires()));
        QualitySettings.refresh();
        Diagnostics.settingsChanged();
    }


    static synchronized void load(Path source) {
        // Any open preview is discarded without rollback, because the whole table is replaced
        // below.
        previewSettings = null;
        previewChangedKeys.clear();
        path = source;
        Properties loaded = new Properties();
        // A missing file leaves the table empty, so every read falls back to its default.
        if (Files.isRegularFile(source)) {
            try (InputStream input = Files.newInputStream(source)) {
                loaded.load(input);
            } catch (IOException | IllegalArgumentException exception) {
                // An unreadable file falls back to defaults.
                loaded.clear();
                System.err.println("[pz3d] Cannot read local client settings: "
                        + exception);
            }
        }
        settings.clear();
        settings.putAll(loaded);
        // Drop settings that are no longer used.
        settings.remove("vehicleClipping");
        settings.remove("hideInteractionHints");
        settings.remove("showDeviceCaptions");
        // The old diagnostics and diagnosticDetails pair is migrated: both true sets
        // diagnosticRecording, and diagnostics true with recording still off sets
        // diagnosticOverlay. For example diagnostics=true with diagnosticDetails=false and no
        // recording key yields diagnosticOverlay=true. The old keys are then removed, so this
        // block does not run on the next load.
        if (settings.containsKey("diagnostics")
                || settings.containsKey("diagnosticDetails")) {
            boolean visible = readBoolean(settings, "diagnostics");
            boolean details = readBoolean(settings, "diagnosticDetails");
            if (visible && details) settings.setProperty(
                    "diagnosticRecording", "true");
            if (visible && !readBoolean(settings, "diagnosticRecording")) {
                settings.setProperty("diagnosticOverlay", "true");
            }
            settings.remove("diagnostics");
            settings.remove("diagnosticDetails");
            Diagnostics.settingsChanged();
        }
        // Migrate old diagnostic hotkey bindings once.
        if (!"2".equals(settings.getProperty("diagnosticHotkeysVersion"))) {
            // Only a stored 68 or 87 is replaced by 14; other bindings are kept, and the version
            // marker written next makes later loads skip this step.
            if (key("diagnosticViewKey", 14) == 68)
                settings.setProperty("diagnosticViewKey", "14");
            if (key("diagnosticCollectKey", 14) == 87)
                settings.setProperty("diagnosticCollectKey", "14");
            settings.setProperty("diagnosticHotkeysVersion", "2");
            Diagnostics.settingsChanged();
        }
        // Flags come from the file's own contents; none of the migrations above touch these five
        // keys.
        options = new Options(readBoolean(loaded, "nativeLootCache"),
                readBoolean(loaded, "skipIsoPreparation"),
                readBoolean(loaded, "suppressIsoDraw"), readBoolean(loaded, "deferLoot"),
                readBoolean(loaded, "nativeTextureMips"));
        NativeWorldRender.enabled = options.isoDraw()
                && !Boolean.getBoolean("pz3d.keepIsoRender");
        applyInputKeys();
        TreeLod.refresh();
        CameraSettings.refresh();
        ImageSettings.refresh();
        QualitySettings.refresh();
        ChunkDebug.configure(readBoolean(settings, "chunkDebug"));
        System.out.println("[pz3d] Local client settings: " + source
                + " nativeLootCache=" + options.loot()
                + " skipIsoPreparation=" + options.isoPreparation()
                + " suppressIsoDraw=" + NativeWorldRender.enabled);
    }

    /** Missing keys default to true only when listed in booleanSettingKeys. */
    private static boolean readBoolean(Properties source, String key) {
        // Trimming tolerates surrounding spaces, and parseBoolean ignores case: " TRUE " reads as
        // true, while "yes" or "1" read as false.
        return Boolean.parseBoolean(source.getProperty(key,
                Boolean.toString(booleanSettingKeys.contains(key))).trim());
    }

    private static void applyInputKeys() {
        // Stored key numbers are converted by KeyCodes.toGlfwKey into the GLFW codes the static
        // fields hold; the speed is not a key code and is only clamped.
        toggleKey = KeyCodes.toGlfwKey(key("toggle3DKey", 210));
        perspectiveKey = KeyCodes.toGlfwKey(key("perspectiveKey", 0));
        freeCameraKey = KeyCodes.toGlfwKey(key("freeCameraKey", 0));
        freeCameraSpeed = Math.clamp(key("freeCameraSpeed", 16), 1, 256);
    }

    static boolean nativeTextureMips() { return options.textureMips(); }
    static boolean deferLoot() { return options.deferredLoot(); }


    static boolean nativeLootCache() { return options.loot(); }
    static boolean skipIsoPreparation() { return options.isoPreparation(); }

    static synchronized boolean get(String key) {
        // The retired diagnostics and diagnosticDetails keys are answered from the keys that load
        // migrates them to.
        if (key.equals("diagnostics")) {
            return readBoolean(settings, "diagnosticOverlay")
                    || readBoolean(settings, "diagnosticRecording");
        }
        if (key.equals("diagnosticDetails")) {
            return readBoolean(settings, "diagnosticRecording");
        }
        return readBoolean(settings, key);
    }

    /**
     * Reads an integer setting; a missing or malformed value yields fallback, except that a
     * missing defaultView yields 1.
     */
    static synchronized int key(String key, int fallback) {
        String value = settings.getProperty(key);
        int parsed;
        // Both branches give the same result for a missing key, because parsing the empty string
        // fails into fallback; the flag only skips that failing parse. Then, for example, if a
        // missing defaultView reads as 1 but view 1 is not allowed, 0 is returned.
        if (directMissingDefaults && value == null) {
            parsed = key.equals("defaultView") ? 1 : fallback;
        } else {
            try {
                parsed = Integer.parseInt(value == null
                        ? (key.equals("defaultView") ? "1" : "") : value);
            } catch (NumberFormatException malformed) {
                parsed = fallback;
            }
        }
        // A default view that is not permitted reads as 0.
        return key.equals("defaultView") && !ViewPermissions.allowed(parsed)
                ? 0 : parsed;
    }

    /**
     * Removing the key makes later reads fall back to their defaults; vehicleCameraOffset and keys
     * VehicleCamera does not accept are left alone.
     */
    static synchronized void removeVehicleCameraLimit(String key) {
        if (!VehicleCamera.accepts(key) || key.equals("vehicleCameraOffset")) return;
        settings.remove(key);
        VehicleCamera.refresh();
        Diagnostics.settingsChanged();
    }

    static synchronized void set(String key, String value) {
        // Retired keys are never stored; load migrates them instead.
        if (key.equals("diagnostics") || key.equals("diagnosticDetails")) {
            return;
        }
        if (key.equals("graphicsPreset")) {
            // Only presets 1 to 4 are stored.
            try {
                // For example "3" is stored as 3, while "7" or "x" is ignored and Diagnostics is
                // not notified.
                int preset = Integer.parseInt(value);
                if (preset < 1 || preset > 4) return;
                settings.setProperty(key, Integer.toString(preset));
            } catch (NumberFormatException malformed) {
                return;
            }
            Diagnostics.settingsChanged();
            return;
        }
        if (key.equals("defaultView")) {
            int saved;
            try {
                saved = Integer.parseInt(value);
            } catch (NumberFormatException malformed) {
                return;
            }
            // A view that is not allowed is stored as 0 rather than rejected.
            settings.setProperty(key, Integer.toString(
                    ViewPermissions.allowed(saved) ? saved : 0));
            Diagnostics.settingsChanged();
            return;
        }
        if (key.equals("viewModes")) {
            try {
                // Only the low three bits are kept: "13" is stored as "5".
                settings.setProperty(key, Integer.toString(Integer.parseInt(value) & 7));
            } catch (NumberFormatException malformed) {
                return;
            }
            // Αν δεν επιτρέπεται καμία λειτουργία, κρατάμε το default νόμιμο.
            if (key("defaultView", 0) == 0)
                settings.setProperty("defaultView", "0");
            Diagnostics.settingsChanged();
            return;
        }
        // Only known keys are stored.
        boolean emitterKey = key.startsWith("emitter.");
        if (!(emitterKey || CameraSettings.accepts(key) || ImageSettings.accepts(key)
                || QualitySettings.accepts(key)
                || Set.of("nativeTextureMips", "daylightPreset",
                        "topDownOrthographic", "deferLoot", "nativeLootCache",
                        "skipIsoPreparation", "suppressIsoDraw", "warmWorld",
                        "diagnostics", "chunkDebug",
                        "diagnosticOverlay", "diagnosticRecording", "diagnosticDetails",
                        "diagnosticViewKey", "diagnosticCollectKey",
                        "toggle3DKey", "perspectiveKey", "freeCameraKey",
                        "freeCameraSpeed",
                        "treeLodMode", "treeLod0", "treeLod1", "treeLod2",
                        "treeLodBand", "treeVariants").contains(key))) {
            return;
        }
        // Free camera speed is clamped to 1..256.
        if (key.equals("freeCameraSpeed")) {
            try {
                // For example 0 becomes 1 and 1000 becomes 256; a non-number is dropped without
                // storing anything.
                value = Integer.toString(Math.clamp(
                        Integer.parseInt(value), 1, 256));
            } catch (NumberFormatException malformed) { return; }
        }
        // Daylight preset is either 1 or 2.
        if (key.equals("daylightPreset")) {
            // Any value other than exactly "2", including null, is stored as "1".
            value = "2".equals(value) ? "2" : "1";
        }
        // Unparsable offsets become 0 before clamping.
        if (key.equals("vehicleCameraOffset")) {
            int offset;
            try { offset = Integer.parseInt(value); } catch (NumberFormatException e) { offset = 0; }
            value = Integer.toString(VehicleCamera.clamp(offset));
        }
        settings.setProperty(key, value);
        // A key that WorldWarp accepts does not also refresh CameraSettings; image and quality
        // refreshes are checked on their own.
        if (WorldWarp.accepts(key)) WorldWarp.refresh();
        else if (CameraSettings.accepts(key)) CameraSettings.refresh();
        if (ImageSettings.accepts(key)) ImageSettings.refresh();
        if (QualitySettings.accepts(key)) QualitySettings.refresh();
        if (key.equals("chunkDebug")) ChunkDebug.configure(readBoolean(settings, key));
        if (key.startsWith("treeLod")) TreeLod.refresh();
        // The cached flags are rebuilt after every accepted write, whatever the key.
        options = new Options(readBoolean(settings, "nativeLootCache"),
                readBoolean(settings, "skipIsoPreparation"),
                readBoolean(settings, "suppressIsoDraw"), readBoolean(settings, "deferLoot"),
                readBoolean(settings, "nativeTextureMips"));
        NativeWorldRender.enabled = options.isoDraw()
                && !Boolean.getBoolean("pz3d.keepIsoRender");
        if (key.equals("toggle3DKey") || key.equals("perspectiveKey")
                || key.equals("freeCameraKey") || key.equals("freeCameraSpeed")) applyInputKeys();
        Diagnostics.settingsChanged();
    }

    /**
     * Keys under an open preview are saved with their copied values, so unapplied preview changes
     * are not written. The data goes to a sibling .tmp file, which then replaces the target,
     * atomically where the file system allows it, so a failure before the move leaves the old file
     * in place.
     */
    static synchronized void persist() {
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Properties stored = new Properties();
            stored.putAll(settings);
            if (previewSettings != null) {
                for (String key : previewChangedKeys) {
                    String value = previewSettings.getProperty(key);
                    if (value == null) stored.remove(key);
                    else stored.setProperty(key, value);
                }
            }
            try (OutputStream output = Files.newOutputStream(temporary)) {
                stored.store(output, "pz3d local client settings");
            }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicUnavailable) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are only logged; the in-memory settings are unchanged.
            System.err.println("[pz3d] Cannot save client settings: " + exception);
        }
    }

    private ClientSettings() {}
}
