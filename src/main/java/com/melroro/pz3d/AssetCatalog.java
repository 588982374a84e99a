/*
 * Builds the script-facing catalog of cards, packs and source targets as row maps, and forwards
 * the catalog's choose, default and disable actions to ModelCards. appendCached gathers a key list
 * of everything the catalog depends on. It rebuilds through append and AuthorTools.table only when
 * that list differs from the previous one, then copies three entries into the caller's snapshot.
 * append makes one row per card of each local or enabled pack. A second pass expands wildcard
 * sources and works out each row's selected and disabled sources from ModelCards' current
 * selections.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameWindow;

/** Builds the script-facing catalog table of cards, packs and source targets. */
final class AssetCatalog {
    /**
     * Key list and table from the last rebuild; clear() resets both, which forces the next
     * appendCached to rebuild.
     */
    private static List<Object> cachedKeys = List.of();
    private static KahluaTable cachedTable;
    /** Rebuilds the catalog table only when its inputs change. */
    static void appendCached(Map<String, Object> snapshot,
                             CardWorkspace.Profile profile,
                             CardWorkspace.Project project,
                             Set<String> usedIds) {
        VisualPacks.poll();
        var keys = new ArrayList<Object>();
        keys.add(ModelCards.authorMode);
        keys.add(AuthorFiles.revision());
        // Settings are copied into a new map, so the stored key keeps this call's values. The
        // other key elements are compared with equals.
        keys.add(new HashMap<>(ModelCards.settings));
        keys.add(usedIds);
        keys.add(ModelCards.working);
        keys.add(GameWindow.isIngameState());
        for (var pack : ModelCards.catalog()) {
            keys.add(pack);
            keys.add(pack.metadata);
            keys.add(pack.cards);
            keys.add(pack.pending != null);
        }

        // Rebuilds on the first call or when any key element differs from the previous list.
        if (cachedTable == null || !keys.equals(cachedKeys)) {
            var catalog = new LinkedHashMap<String, Object>();
            append(catalog, profile, project, usedIds);
            cachedTable = AuthorTools.table(catalog);
            cachedKeys = keys;
        }
        // Copy only the catalog entries into the snapshot.
        for (String key : List.of("cards", "packs", "targets"))
            snapshot.put(key, cachedTable.rawget(key));
    }

    static void append(Map<String, Object> snapshot,
                       CardWorkspace.Profile profile,
                       CardWorkspace.Project project,
                       Set<String> usedIds) {
        var cardRows = new ArrayList<Map<String, Object>>();
        var packRows = new LinkedHashMap<String, Map<String, Object>>();
        var sourceRows = new TreeMap<String, Map<String, Object>>();
        // Maps a source key to the chosen candidate key, or to "none" when the source is disabled.
        Map<String, String> selections = ModelCards.selectedSources();
        for (var pack : ModelCards.catalog()) {
            boolean fromWorking = pack == ModelCards.working;
            // Local packs are never skipped; other packs must be enabled.
            if (!pack.working && !ModelCards.enabled(pack)) continue;
            // Local and loaded packs with the same id get separate rows.
            String rowKey = pack.id + (pack.working ? "|local" : "|loaded");
            // Map.of rejects nulls, so pack id and name must be non-null here. For id "pz3d" the
            // row key is "pz3d|local" or "pz3d|loaded".
            packRows.put(rowKey, new LinkedHashMap<>(Map.of("key", rowKey, "id", pack.id,
                    "name", pack.name, "local", pack.working, "working", fromWorking,
                    "count", pack.metadata.size(), "loading", pack.pending != null)));
            for (ModelCard card : pack.metadata.values()) {
                Set<String> cardSources = ModelCards.sources(card);
                var statePreferences = new TreeSet<String>();
                String candidate = new ModelCards.Candidate(
                        pack.id, card.id()).key();
                // True for every non-local pack, and for a local pack only when it is the working
                // copy in author mode.
                boolean visiblePreference = !(pack.working
                        && (!fromWorking || !ModelCards.authorMode));
                // Local packs show selections only for the working copy in author mode.
                if (visiblePreference) {
                    for (String source : cardSources)
                        if (candidate.equals(selections.get(source)))
                            statePreferences.add(source);
                }
                var row = new LinkedHashMap<String, Object>();
                row.put("mod", pack.id); row.put("pack", rowKey); row.put("packTitle", pack.name);
                row.put("id", card.id()); row.put("name", card.name());
                row.put("author", card.author()); row.put("url", card.url());
                row.put("description", card.description()); row.put("local", pack.working);
                row.put("working", fromWorking); row.put("own", fromWorking
                        && usedIds.contains(card.id()));
                row.put("inWorking", ModelCards.working != null
                        && ModelCards.working.metadata.containsKey(card.id()));
                // Only cards of the working pack can be active.
                row.put("active", fromWorking && ModelCards.active(card));
                row.put("selected", !statePreferences.isEmpty());
                row.put("selectedSources", statePreferences);
                row.put("sources", cardSources);
                row.put("files", AuthorPreview.files(card));
                // Tiles are taken from the card's sources, with duplicates removed, then sorted.
                row.put("tiles", cardSources.stream()
                        .map(source -> ModelCards.Source.read(source).tile())
                        .distinct().sorted().toList());
                row.put("allowRepack", card.allowRepack());
                ModelCards.Entry entry = pack.cards.get(card.id());
                // Only loaded working cards can be placed while in game.
                row.put("placeable", fromWorking && GameWindow.isIngameState()
                        && entry != null && pack.pending == null);
                row.put("exported", fromWorking && AuthorFiles.exported(card));
                // "Loading..." takes precedence; a card with no loaded entry shows an empty
                // status.
                row.put("status", pack.pending != null ? "Loading..."
                        : entry == null ? "" : ModelCards.status(entry));
                cardRows.add(row);
                // Sources are kept sorted by key, and the first card to name a source supplies its
                // row name.
                for (String sourceKey : cardSources) putSource(sourceRows, sourceKey, card.name());
            }
        }
        // Groups every known source by tile and layer, so a wildcard can be widened to all
        // concrete states of the same tile and layer.
        var byEntity = new HashMap<String, List<String>>();
        for (String source : sourceRows.keySet()) {
            ModelCards.Source parsed = ModelCards.Source.read(source);
            byEntity.computeIfAbsent(parsed.tile() + "@" + parsed.layer(),
                    ignored -> new ArrayList<>()).add(source);
        }
        // Second pass, after all packs are read, so wildcards expand over sources from every card.
        for (var row : cardRows) {
            @SuppressWarnings("unchecked")
            var cardSources = (Collection<String>) row.get("sources");
            var expanded = new TreeSet<>(cardSources);
            for (String source : cardSources) {
                ModelCards.Source parsed = ModelCards.Source.read(source);
                // A source whose state is "*" adds every source sharing its tile and layer, taken
                // from any card in the catalog.
                if (parsed.state().equals("*"))
                    expanded.addAll(byEntity.getOrDefault(
                            parsed.tile() + "@" + parsed.layer(), List.of()));
            }
            row.put("sources", expanded);
            var selected = new TreeSet<String>();
            String preferred = row.get("mod") + "|" + row.get("id");
            for (String source : expanded) {
                String choice = selections.get(source);
                // With no exact selection, the selection of the same tile and layer's "*" source
                // applies.
                if (choice == null) {
                    ModelCards.Source parsed = ModelCards.Source.read(source);
                    choice = selections.get(new ModelCards.Source(
                            parsed.tile(), parsed.layer(), "*").key());
                }
                // Same rule as the first pass: a local row counts as selected only for the working
                // copy in author mode.
                if (preferred.equals(choice) && (!Boolean.TRUE.equals(row.get("local"))
                        || Boolean.TRUE.equals(row.get("working")) && ModelCards.authorMode))
                    selected.add(source);
            }
            // Replaces the first-pass values, since this pass also covers expanded sources and
            // wildcard fallbacks.
            row.put("selectedSources", selected);
            row.put("selected", !selected.isEmpty());
            var disabledSources = new TreeSet<String>();
            for (String source : expanded) {
                ModelCards.Source parsed = ModelCards.Source.read(source);
                // An exact entry for the source takes precedence over the "*" entry for its tile
                // and layer.
                if ("none".equals(selections.getOrDefault(source, selections.get(
                        new ModelCards.Source(parsed.tile(), parsed.layer(), "*").key()))))
                    disabledSources.add(source);
            }
            row.put("disabledSources", disabledSources);
            // A row counts as disabled only when every expanded source is disabled. A row with no
            // sources is never disabled.
            row.put("disabled", !expanded.isEmpty()
                    && disabledSources.containsAll(expanded));
        }
        // Sorted by name then id, joined as one string: name "Box" with id "a1" sorts as "Boxa1".
        cardRows.sort(Comparator.comparing(row -> row.get("name").toString()
                + row.get("id")));
        var packRowList = new ArrayList<>(packRows.values());
        // The pack with id "pz3d" comes first, and the rest follow by name.
        packRowList.sort(Comparator
                .<Map<String, Object>>comparingInt(row -> row.get("id").equals("pz3d") ? 0 : 1)
                .thenComparing(row -> row.get("name").toString()));
        snapshot.put("cards", cardRows);
        snapshot.put("packs", packRowList);
        snapshot.put("targets", new ArrayList<>(sourceRows.values()));
    }

    private static void putSource(Map<String, Map<String, Object>> sourceRows,
                                  String source,
                                  String cardName) {
        // Keeps the first card name seen for a source; Map.of rejects a null name or key part.
        sourceRows.computeIfAbsent(source, key -> {
            ModelCards.Source parsed = ModelCards.Source.read(key);
            return Map.of("source", key, "tile", parsed.tile(), "name", cardName,
                    "layer", parsed.layer(), "state", parsed.state());
        });
    }

    static void choose(String mod, String id, boolean local, String source) {
        // A blank source selects the whole card; otherwise only that source.
        if (source.isBlank()) ModelCards.choose(mod, id, local);
        else ModelCards.chooseSource(mod, id, local, source);
    }

    /** Returns the source to its default choice. */
    static void automatic(String source) {
        ModelCards.defaultSource(source);
    }

    /** Disables the card's replacement for all of its sources or those related to one. */
    static void disable(String mod, String id, boolean local, String source) {
        ModelCard card = ModelCards.card(mod, id, local);
        // With a blank source, every source of the card is used; otherwise only those related to
        // the given one.
        Set<String> sources = source.isBlank() ? ModelCards.sources(card)
                : ModelCards.relatedSources(card, source);
        // Throws before any preference is changed.
        if (sources.isEmpty())
            throw new IllegalArgumentException("Asset has no replacement targets");
        // Each preference target is set to "none", followed by one changed() call.
        for (String preference : ModelCards.preferenceTargets(sources))
            ModelCards.prefer(preference, "none", false);
        ModelCards.changed();
    }
    static boolean cached() { return cachedTable != null; }
    static void clear() { cachedTable = null; cachedKeys = List.of(); }

    private AssetCatalog() { }
}
