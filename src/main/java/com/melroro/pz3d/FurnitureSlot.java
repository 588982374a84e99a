/*
 * Builds and caches a furniture description from the game's native sprite registry. Starting at
 * one sprite, it walks grid cells and orientation offsets to collect the whole family. It checks
 * that each facing has one consistent footprint and that every member links to every other facing,
 * then records per-facing layouts and per-sprite cell positions. The result is cached under each
 * member sprite until reset clears it. validate checks a model card against the footprint, and
 * placements gives transforms rotated from the source facing.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.iso.sprite.IsoSpriteManager;

/**
 * orientations maps a facing letter to its footprint; members maps each cell sprite name to its
 * facing, grid position and the cell count of its footprint.
 */
final record FurnitureSlot(String id, String name, Map<String, Layout> orientations, Map<String, Member> members) {
    record Member(String facing, int x, int y, int count) {}

    /**
     * Keyed by member sprite name, so every sprite of a family resolves to the same slot; failed
     * builds are never stored and are retried in full on the next call.
     */
    private static final Map<String, FurnitureSlot> cache = new HashMap<>();

    static void reset() {
        cache.clear();
    }

    static FurnitureSlot object(IsoObject object) throws IOException {
        if (!FurnitureSubsystem.candidate(object) || object.getSprite() == null || object instanceof IsoLightSwitch) {
            throw new IOException("This object has no supported furniture adapter");
        }
        return sprite(object.getSprite().getName());
    }

    /**
     * Looks up the cache without building, so it returns null for sprites whose family has not
     * been built yet.
     */
    static FurnitureSlot known(String sprite) {
        return cache.get(sprite);
    }

    /**
     * Breadth-first walk over the family: each dequeued sprite adds its grid cells and its
     * orientation neighbours to the queue, and any property that cannot be verified aborts the
     * whole build.
     */
    static FurnitureSlot sprite(String sprite) throws IOException {
        var existing = cache.get(sprite);
        if (existing != null) return existing;
        var pending = new ArrayDeque<String>();
        pending.add(sprite);
        var natives = new TreeMap<String, IsoSprite>();
        var layouts = new TreeMap<String, Layout>();
        var membersBySprite = new HashMap<String, Member>();
        while (!pending.isEmpty()) {
            var name = pending.remove();
            // Grid cells and offset links can enqueue the same sprite several times, so repeats
            // are skipped.
            if (natives.containsKey(name)) continue;
            // Checked before insertion, so at most 256 sprites are accepted.
            if (natives.size() >= 256) throw new IOException("Furniture family exceeds 256 members");
            var sourceSprite = IsoSpriteManager.instance.namedMap.get(name);
            if (sourceSprite == null) throw new IOException("Native sprite unavailable: " + name);
            var properties = sourceSprite.getProperties();
            var nativeFacing = properties.get("Facing");
            // A null facing is replaced with an empty string because a Set.of set throws on
            // contains(null).
            if (!properties.has("IsMoveAble") || !Set.of("N", "E", "S", "W").contains(nativeFacing == null ? "" : nativeFacing))
                throw new IOException("No verified moveable orientation for " + name);
            if (properties.has("SmashedTileOffset") && !"0".equals(properties.get("SmashedTileOffset")))
                throw new IOException("Destructible furniture states are not supported yet");
            // && binds tighter than ||, so IsClosedState alone rejects, while LinkedOffset rejects
            // only when it is not "0".
            if (properties.has("IsClosedState") || properties.has("LinkedOffset") && !"0".equals(properties.get("LinkedOffset")))
                throw new IOException("Furniture with linked open/closed states is not supported yet");
            natives.put(name, sourceSprite);
            var grid = sourceSprite.getSpriteGrid();
            var cells = new ArrayList<Cell>();
            var gridName = name;
            if (grid != null) {
                if (grid.getLevels() != 1 || grid.getWidth() > 16 || grid.getHeight() > 16 || grid.getAnchorSprite() == null)
                    throw new IOException("Unsupported native furniture grid");
                gridName = grid.getAnchorSprite().getName();
                for (var x = 0; x < grid.getWidth(); x++)
                    for (var y = 0; y < grid.getHeight(); y++) {
                        var cellSprite = grid.getSprite(x, y);
                        if (cellSprite != null) {
                            cells.add(new Cell(cellSprite.getName(), x, y));
                            pending.add(cellSprite.getName());
                        }
                    }
                // A mismatch means some sprites of the grid were not found by the x/y scan, so the
                // footprint cannot be trusted.
                if (cells.size() != grid.getSpriteCount()) throw new IOException("Ambiguous furniture grid");
            } else {
                cells.add(new Cell(name, 0, 0));
            }
            var layout = new Layout(nativeFacing, gridName, List.copyOf(cells));
            // Every cell of one grid builds the same layout for its facing, so a repeat is
            // accepted only when it is equal; a different grid claiming the same facing fails.
            var owner = layouts.putIfAbsent(nativeFacing, layout);
            if (owner != null && !owner.equals(layout)) throw new IOException("Overlapping native orientation grids");
            for (var cell : cells) {
                var member = new Member(nativeFacing, cell.x, cell.y, cells.size());
                var owner2 = membersBySprite.putIfAbsent(cell.sprite, member);
                if (owner2 != null && !owner2.equals(member)) throw new IOException("Ambiguous native grid member");
            }
            var separator = name.lastIndexOf('_');
            if (separator < 0) throw new IOException("Native moveable offsets require a sprite index");
            int index;
            try {
                index = Integer.parseInt(name.substring(separator + 1));
            } catch (NumberFormatException ignored) {
                throw new IOException("Invalid native sprite index");
            }
            for (var other : List.of("N", "E", "S", "W")) {
                if (other.equals(nativeFacing) || !properties.has(other + "offset")) continue;
                int delta;
                try {
                    delta = Integer.parseInt(properties.get(other + "offset"));
                } catch (NumberFormatException ignored) {
                    throw new IOException("Invalid native orientation offset");
                }
                if (delta == 0) continue;
                // Replaces the trailing index with index plus delta, e.g. "set_12" with an offset
                // of "2" becomes "set_14"; a negative delta moves down.
                var nextName = name.substring(0, separator + 1) + (index + delta);
                var nextSprite = IsoSpriteManager.instance.namedMap.get(nextName);
                // The target must exist and declare the facing the offset claims, or the link is
                // rejected.
                if (nextSprite == null || !other.equals(nextSprite.getProperties().get("Facing")))
                    throw new IOException("Unverified native orientation: " + nextName);
                pending.add(nextName);
            }
        }
        // Every collected sprite must point to a known member for each other orientation of the family.
        for (var nativeSprite : natives.values()) {
            var properties = nativeSprite.getProperties();
            var facing = properties.get("Facing");
            var spriteName = nativeSprite.getName();
            var separator = spriteName.lastIndexOf('_');
            // These parseInt calls cannot fail here, because the first pass already parsed this
            // index and every offset present.
            var index = Integer.parseInt(spriteName.substring(separator + 1));
            for (var neighbor : layouts.keySet()) {
                if (neighbor.equals(facing)) continue;
                if (!properties.has(neighbor + "offset")) throw new IOException("Incomplete orientation relationships");
                var delta = Integer.parseInt(properties.get(neighbor + "offset"));
                if (delta == 0 || !membersBySprite.containsKey(spriteName.substring(0, separator + 1) + (index + delta)))
                    throw new IOException("Non-reciprocal orientation family");
            }
        }
        // The lexicographically smallest grid anchor gives a stable id and name whichever sprite
        // started the walk; at least one layout exists once the loop finishes.
        var anchor = layouts.values().stream().map(Layout::anchor).min(String::compareTo).orElseThrow();
        var first = natives.get(anchor).getProperties();
        var displayName = first.get("CustomName");
        if (displayName == null || displayName.isBlank()) displayName = anchor;
        // GroupName, when present, is prefixed to the custom name or anchor, separated by a space.
        if (first.has("GroupName")) displayName = first.get("GroupName") + " " + displayName;
        var slot = new FurnitureSlot("furniture/" + anchor, displayName, Map.copyOf(layouts), Map.copyOf(membersBySprite));
        for (var mapped : membersBySprite.keySet()) cache.put(mapped, slot);
        return slot;
    }

    /**
     * Requires exactly one binding per native facing, each with state "*", layer "base", no
     * conditions and the same cell set as the footprint; cell order does not matter.
     */
    void validate(ModelCard card) throws IOException {
        if (!orientations.keySet().equals(card.variants().keySet()) || card.bindings().size() != orientations.size())
            throw new IOException("Card must describe the complete native orientation family");
        var seen = new HashSet<String>();
        for (var binding : card.bindings()) {
            var layout = orientations.get(binding.variant());
            if (layout == null || !seen.add(binding.variant()) || !binding.state().equals("*")
                    || !binding.layer().equals("base") || !binding.when().terms().isEmpty()
                    || !new HashSet<>(binding.cells()).equals(new HashSet<>(layout.cells().stream()
                    .map(cell -> new ModelBinding.Cell(cell.sprite, cell.x, cell.y, cell.z))
                    .toList())))
                throw new IOException("Bindings differ from the native furniture footprint");
        }
    }

    /**
     * Prefers south; otherwise the alphabetically first facing, e.g. {E, W} gives E.
     */
    String sourceFacing() {
        return orientations.containsKey("S") ? "S" : new TreeSet<>(orientations.keySet()).first();
    }

    /**
     * Ids starting with "visual/" get identity placements. Otherwise the source footprint's centre
     * is rotated by the facing's angle and subtracted from the target footprint's centre.
     */
    Map<String, ModelCard.Placement> placements() {
        if (id.startsWith("visual/")) {
            var visualPlacements = new TreeMap<String, ModelCard.Placement>();
            for (var variant : orientations.keySet()) visualPlacements.put(variant, ModelCard.Placement.IDENTITY);
            return Map.copyOf(visualPlacements);
        }
        var output = new TreeMap<String, ModelCard.Placement>();
        var original = orientations.get(sourceFacing());
        var centerX = width(original) / 2f;
        var centerY = height(original) / 2f;
        for (var orientation : orientations.values()) {
            // Taken mod 360 so it stays in 0..359; rounding cos and sin keeps multiples of 90
            // exact.
            var delta = Math.floorMod(angle(orientation.facing) - angle(sourceFacing()), 360);
            var radians = Math.toRadians(delta);
            var cosine = Math.round(Math.cos(radians));
            var sine = Math.round(Math.sin(radians));
            // Worked case: a source S footprint 2 wide, 1 high has centre (1, 0.5). For E, delta
            // is 270, cos 0, sin -1, so the rotated centre is (0.5, -1). A 1x2 E footprint has
            // centre (0.5, 1), giving x 0 and y 2.
            var rotatedX = centerX * cosine - centerY * sine;
            var rotatedY = centerX * sine + centerY * cosine;
            output.put(orientation.facing, new ModelCard.Placement(
                    width(orientation) / 2f - rotatedX,
                    height(orientation) / 2f - rotatedY,
                    0f, delta, 1f));
        }
        return Map.copyOf(output);
    }

    /**
     * Degrees relative to south; any unrecognised facing maps to 270, the same as E.
     */
    private static int angle(String facing) {
        return switch (facing) {
            case "N" -> 180;
            case "E" -> 270;
            case "S" -> 0;
            case "W" -> 90;
            default -> 270;
        };
    }

    /**
     * The span is the largest cell index plus one, so an empty cell list counts as 1 wide; height
     * follows the same rule.
     */
    private static int width(Layout layout) {
        return layout.cells.stream().mapToInt(Cell::x).max().orElse(0) + 1;
    }

    private static int height(Layout layout) {
        return layout.cells.stream().mapToInt(Cell::y).max().orElse(0) + 1;
    }

    /**
     * The short constructor fills in state "*" and layer "base", the only values validate accepts.
     */
    record Layout(String facing, String anchor, List<Cell> cells, String state, String layer) {
        Layout(String facing, String anchor, List<Cell> cells) {
            this(facing, anchor, cells, "*", "base");
        }
    }

    /**
     * Native furniture grids are single-level, so the short constructor sets z to 0.
     */
    record Cell(String sprite, int x, int y, int z) {
        Cell(String sprite, int x, int y) {
            this(sprite, x, y, 0);
        }
    }
}
