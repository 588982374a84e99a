package com.melroro.pz3d;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Remembers the native surface tiles captured in a world, so the menu can prepare them again
 * before the sprites exist. A remembered snapshot is replayed only while the menu's inputs (its
 * metadata files and the page containers) still carry the signature it was saved with.
 */
final class NativeSurfaceReplay {
    private static final int MAGIC = 0x505A4E52;
    private static final String FILE = "native-replay.pzn";

    /** Saves nothing when the inputs are incomplete or a page has no container to stamp. */
    static void remember(Path directory, MenuResourcePreparation.Inputs inputs,
                         PreparedNativeSurfaces.Snapshot snapshot) throws IOException {
        if (!inputs.complete() || !snapshot.containers().keySet().containsAll(snapshot.pages().keySet())) return;
        var metadata = MenuResourcePreparation.metadataFiles(inputs);
        var containers = new TreeMap<>(snapshot.containers());
        var paths = new ArrayList<>(metadata);
        paths.addAll(containers.values());
        var token = PreparationCache.capture(MenuResourcePreparation.context(inputs, metadata), paths);
        if (token.signature() == null) return;
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(token.signature());
            out.writeInt(containers.size());
            for (var page : containers.entrySet()) {
                out.writeUTF(page.getKey());
                out.writeUTF(page.getValue().toAbsolutePath().normalize().toString());
            }
            out.writeInt(snapshot.tiles().size());
            for (var tile : snapshot.tiles()) {
                out.writeUTF(tile.name());
                out.writeUTF(tile.page());
                out.writeInt(tile.atlasX());
                out.writeInt(tile.atlasY());
                var m = tile.material();
                for (float value : new float[] {m.getWidthOrig(), m.getHeightOrig(), m.getOffsetX(),
                        m.getOffsetY(), m.getWidth(), m.getHeight(), m.getXStart(), m.getYStart(),
                        m.getXEnd(), m.getYEnd()})
                    out.writeFloat(value);
                out.writeBoolean(tile.floor());
                out.writeBoolean(tile.overlay());
                out.writeBoolean(tile.lawn());
                out.writeInt(tile.north());
                out.writeInt(tile.west());
            }
            out.writeInt(snapshot.skipped().size());
            for (var skip : new TreeMap<>(snapshot.skipped()).entrySet()) {
                out.writeUTF(skip.getKey());
                out.writeUTF(skip.getValue());
            }
        }
        CardFiles.write(directory.resolve(FILE), bytes.toByteArray());
    }

    /**
     * The remembered tiles among the given names, with page sources taken from the inputs; null
     * when nothing is remembered, the file is damaged, or the inputs or their signature differ. A
     * cancellation is still thrown.
     */
    static PreparedNativeSurfaces.Snapshot read(Path directory, MenuResourcePreparation.Inputs inputs,
                                                Set<String> names) throws IOException {
        Path file = directory.resolve(FILE);
        if (!inputs.complete() || !Files.isRegularFile(file)) return null;
        try (var in = new DataInputStream(Files.newInputStream(file))) {
            if (in.readInt() != MAGIC) return null;
            String signature = in.readUTF();
            var containers = new HashMap<String, Path>();
            for (int count = in.readInt(); count > 0; count--) containers.put(in.readUTF(), Path.of(in.readUTF()));
            var tiles = new ArrayList<PreparedNativeSurfaces.Tile>();
            for (int count = in.readInt(); count > 0; count--) {
                String name = in.readUTF(), page = in.readUTF();
                int atlasX = in.readInt(), atlasY = in.readInt();
                float[] m = new float[10];
                for (int i = 0; i < m.length; i++) m[i] = in.readFloat();
                var tile = new PreparedNativeSurfaces.Tile(name, page, atlasX, atlasY,
                        new Ground.Material(null, m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9]),
                        in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readInt(), in.readInt());
                if (names.contains(name)) tiles.add(tile);
            }
            var skipped = new HashMap<String, String>();
            for (int count = in.readInt(); count > 0; count--) {
                String name = in.readUTF(), reason = in.readUTF();
                if (names.contains(name)) skipped.put(name, reason);
            }
            // Every remembered page must still come from the same container.
            for (var page : containers.entrySet()) {
                var current = inputs.pages().get(page.getKey());
                if (current == null || !page.getValue().equals(current.container())) return null;
            }
            var metadata = MenuResourcePreparation.metadataFiles(inputs);
            var paths = new ArrayList<>(metadata);
            paths.addAll(new TreeMap<>(containers).values());
            var token = PreparationCache.capture(MenuResourcePreparation.context(inputs, metadata), paths);
            if (!signature.equals(token.signature())) return null;
            var pages = new HashMap<String, SurfacePixels.Source>();
            var used = new HashMap<String, Path>();
            for (var tile : tiles) {
                pages.put(tile.page(), inputs.pages().get(tile.page()).source());
                used.put(tile.page(), containers.get(tile.page()));
            }
            return new PreparedNativeSurfaces.Snapshot(List.copyOf(tiles), Map.copyOf(pages),
                    Map.copyOf(skipped), Map.copyOf(used));
        } catch (java.io.InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IllegalArgumentException | IOException damaged) {
            return null;
        }
    }

    private NativeSurfaceReplay() {
    }
}
