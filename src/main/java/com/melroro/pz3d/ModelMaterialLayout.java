/*
 * Orders the surface batches of a set of model instance groups by layer and, where possible,
 * groups them into rows that can share material state. Batches are numbered in submission order
 * across all groups and then stably sorted by layer; originals maps each sorted slot back to its
 * submission number. If every textured batch uses a ModelTexture, rows collect the slots of equal
 * colour key and kind within one layer. Otherwise rows is null and only the sorted order is
 * available. Source defers building the layout until prepare().
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/** Material layout of model batches, sorted by layer and grouped by colour key. */
final class ModelMaterialLayout {
    /**
     * Original submission index for each layer-sorted slot.
     */
    private final int[] originals;
    /**
     * Slot indices grouped by colour key, layer and kind; null when colour grouping is unsupported.
     */
    private final int[][] rows;

    /**
     * Textures with equal colour key, layer and kind share a row; a null texture is a valid key.
     */
    private record Key(Object texture, int layer, int kind) {
    }

    private record Entry(int original, Ground.Batch batch) {
    }

    /**
     * Surfaces of a set of groups whose layout is built lazily.
     */
    static final class Source {
        private final List<List<Ground.Batch>> surfaceLists;
        /**
         * Stays null until prepare() builds it; volatile so other threads see the finished layout.
         */
        private volatile ModelMaterialLayout layout;

        Source(List<ModelInstances.Group> groups) {
            this.surfaceLists = groups.stream().map(ModelInstances.Group::surfaces).toList();
        }

        ModelMaterialLayout layout() {
            return layout;
        }

        /**
         * Does nothing once a layout exists.
         */
        void prepare() {
            if (layout == null) layout = new ModelMaterialLayout(surfaceLists);
        }
    }

    ModelMaterialLayout(ModelInstances instances) {
        this(instances.groups().stream().map(ModelInstances.Group::surfaces).toList());
    }

    private ModelMaterialLayout(List<List<Ground.Batch>> groups) {
        ArrayList<Entry> entries = new ArrayList<>();
        boolean compatible = true;
        for (List<Ground.Batch> group : groups)
            for (Ground.Batch batch : group) {
                entries.add(new Entry(entries.size(), batch));
                // Any textured batch that is not a ModelTexture turns colour grouping off for the
                // whole layout.
                if (batch.texture() != null && !(batch.texture() instanceof ModelTexture)) {
                    compatible = false;
                }
            }
        // List.sort is stable, so batches within one layer keep their submission order.
        entries.sort(Comparator.comparingInt(entry -> entry.batch.layer()));
        originals = new int[entries.size()];
        for (int i = 0; i < originals.length; i++) originals[i] = entries.get(i).original;
        if (!compatible) {
            rows = null;
            return;
        }
        ArrayList<List<Integer>> value = new ArrayList<>();
        LinkedHashMap<Key, List<Integer>> index = new LinkedHashMap<>();
        // Grouping restarts at each layer boundary, so a row never spans two layers.
        int layer = Integer.MIN_VALUE;
        for (int slot = 0; slot < entries.size(); slot++) {
            Ground.Batch batch = entries.get(slot).batch;
            if (layer != batch.layer()) {
                index.clear();
                layer = batch.layer();
            }
            if (batch.kind() == 1 || batch.kind() == 4 || batch.kind() == 8) {
                // These kinds always get a row of their own.
                value.add(List.of(slot));
            } else {
                Object source = batch.texture();
                // ModelTextures are grouped by colorKey, so different textures with the same key
                // share a row.
                if (source instanceof ModelTexture authored) source = authored.colorKey();
                Key key = new Key(source, batch.layer(),
                        batch.kind());
                List<Integer> row = index.get(key);
                if (row == null) {
                    row = new ArrayList<>();
                    index.put(key, row);
                    // Rows are ordered by their first slot. For example, sorted slots 0 (layer 0,
                    // texture A, kind 0), 1 (layer 0, kind 4), 2 (layer 0, A, kind 0) and 3 (layer
                    // 1, A, kind 0) give rows [0, 2], [1] and [3].
                    value.add(row);
                }
                row.add(slot);
            }
        }
        rows = new int[value.size()][];
        for (int i = 0; i < rows.length; i++) {
            List<Integer> row = value.get(i);
            int[] values = rows[i] = new int[row.size()];
            for (int slot = 0; slot < values.length; slot++) values[slot] = row.get(slot);
        }
    }

    int entries() {
        return originals.length;
    }

    private ModelMaterialLayout(int[] originals, int[][] rows) {
        this.originals = originals;
        this.rows = rows;
    }

    /**
     * Maps a layer-sorted slot to the batch's position in the groups' concatenated surface lists.
     */
    int original(int slot) {
        return originals[slot];
    }

    boolean colorSupported() {
        return rows != null;
    }

    /**
     * rows(), size() and entry() require colorSupported() to be true; entry() yields a sorted slot
     * to pass to original().
     */
    int rows() {
        return rows.length;
    }

    int size(int row) {
        return rows[row].length;
    }

    int entry(int row, int slot) {
        return rows[row][slot];
    }
}
