/*
 * Maps a game object to the card binding and cell that describe it, and builds tile families
 * (FurnitureSlot) either from a card or from a live object's native sprites. target ranks a card's
 * bindings from most to least specific. It returns the first binding whose state, layer,
 * conditions and shown tiles fit the object. Both family methods produce slots with layouts keyed
 * by variant or visual state and members keyed by sprite name, where the first layout to claim a
 * sprite keeps it. bindings turns such a slot back into one ModelBinding per facing.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import zombie.iso.IsoObject;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.iso.sprite.IsoSpriteInstance;
import zombie.iso.sprite.IsoSpriteManager;

/** Resolves visual card targets and builds tile families. */
final class VisualAuthoring {
    private VisualAuthoring() {}

    /**
     * Pairs the chosen binding with the cell whose tile the object currently shows.
     */
    record Target(ModelBinding binding, ModelBinding.Cell member) {}

    /** Tries the most specific binding before falling back to its wildcard. */
    static Target target(ModelCard card, IsoObject object) {
        // Without a square the object is not resolved, and null is returned.
        if (object == null || object.getSquare() == null) return null;
        String state = NativeVisualState.of(object);
        // Reversing before the stable sort makes later-declared bindings win ties. The sort then
        // puts concrete states ahead of the "*" wildcard, because false sorts before true, and
        // within each group puts bindings with more condition terms first. Example: an "open"
        // binding with 2 terms, an "open" binding with 0 terms and a "*" binding are tried in that
        // order.
        var bindings = new ArrayList<>(card.bindings());
        Collections.reverse(bindings);
        bindings.sort(Comparator.comparing((ModelBinding b) -> b.state().equals("*"))
                .thenComparing(Comparator.comparingInt((ModelBinding b) -> b.when().terms().size()).reversed()));
        for (ModelBinding binding : bindings) {
            if (!binding.matches(state, binding.layer())) continue;
            // Assembly bindings skip the condition check here; for them, ModelCards.complete
            // decides per cell below.
            if (!binding.assembly() && !binding.when().matches(object)) continue;
            // Collects the sprite names the object shows on the binding's layer: the base sprite,
            // the overlay sprite, or the parent sprites of attached animations. Any other layer
            // leaves the set empty, so no cell can match.
            Set<String> tiles = new HashSet<>();
            if (binding.layer().equals("base") && object.getSprite() != null) tiles.add(object.getSprite().getName());
            if (binding.layer().equals("overlay") && object.getOverlaySprite() != null) tiles.add(object.getOverlaySprite().getName());
            if (binding.layer().equals("attached")) {
                var attached = object.getAttachedAnimSprite();
                if (attached != null) {
                    for (IsoSpriteInstance sprite : attached) {
                        if (sprite.parentSprite != null) tiles.add(sprite.parentSprite.getName());
                    }
                }
            }
            // Cells are tried in declaration order and the first visible tile wins. An assembly
            // cell must also pass the completeness check; otherwise the next cell, then the next
            // binding, is tried.
            for (var member : binding.cells()) {
                if (!tiles.contains(member.tile())) continue;
                if (binding.assembly() && !ModelCards.complete(binding, member, object)) continue;
                return new Target(binding, member);
            }
        }
        // Null means no binding had a cell matching the object's shown tiles.
        return null;
    }

    /**
     * Uses the native sprite family when it validates against the card and none
     * of its tiles has a spriteModel; otherwise builds the family from the card's bindings.
     */
    static FurnitureSlot family(ModelCard card) {
        try {
            // Needs at least one binding, since getFirst throws on an empty list and that
            // exception is not caught below.
            var family = FurnitureSlot.sprite(card.bindings().getFirst().anchor().tile());
            // validate may throw IOException. That exception falls through to building the family
            // from the card's bindings.
            family.validate(card);
            boolean hasSpriteModel = false;
            for (String name : family.members().keySet()) {
                // The |= operator keeps scanning every member, and a single sprite with a
                // spriteModel rules out the native family.
                hasSpriteModel |= ((IsoSprite) IsoSpriteManager.instance.namedMap.get(name)).spriteModel != null;
            }
            if (!hasSpriteModel) return family;
        } catch (IOException ignored) {
        }
        // The TreeMap orders layouts by variant. When several bindings share a variant, only the
        // first binding's layout and cells are kept.
        Map<String, FurnitureSlot.Layout> layouts = new TreeMap<>();
        Map<String, FurnitureSlot.Member> members = new HashMap<>();
        for (ModelBinding binding : card.bindings()) {
            List<FurnitureSlot.Cell> cells = binding.cells().stream()
                    .map(cell -> new FurnitureSlot.Cell(cell.tile(), cell.x(), cell.y(), cell.z())).toList();
            layouts.putIfAbsent(binding.variant(), new FurnitureSlot.Layout(binding.variant(), binding.anchor().tile(), cells, binding.state(), binding.layer()));
            for (FurnitureSlot.Cell cell : cells) {
                // A sprite listed by several bindings stays with the first variant that lists it,
                // along with that variant's offset and part count.
                members.putIfAbsent(cell.sprite(), new FurnitureSlot.Member(binding.variant(), cell.x(), cell.y(), cells.size()));
            }
        }
        // The id comes from the card id, so rebuilding from the same card gives the same slot id.
        return new FurnitureSlot("visual/" + card.id(), card.name(), Map.copyOf(layouts), Map.copyOf(members));
    }

    /** Reduces an object's visual states or named-tile family to a canonical slot. */
    static FurnitureSlot family(IsoObject object) throws IOException {
        // A named base sprite is required because it supplies the fallback state, the display name
        // and, when there is no grid, the anchor.
        if (object == null || object.getSprite() == null || object.getSprite().getName() == null) {
            throw new IOException("This selection has no named tile visual");
        }
        // When NativeVisualFamilies returns an erosion family, it replaces the state-based
        // derivation entirely.
        FurnitureSlot nativeFamily = NativeVisualFamilies.erosion(object);
        if (nativeFamily != null) return nativeFamily;
        // The TreeMap orders states alphabetically (broken, closed, glassRemoved, open). That
        // order decides which state claims a sprite shared between states.
        Map<String, IsoSprite> visualStates = new TreeMap<>();
        if (object instanceof IsoWindow) {
            // Each state sprite is read from a private field. A missing field aborts with
            // IOException, while a null or unnamed sprite just leaves that state out.
            addSprite(visualStates, "closed", readSpriteField(object, IsoWindow.class, "closedSprite"));
            addSprite(visualStates, "open", readSpriteField(object, IsoWindow.class, "openSprite"));
            addSprite(visualStates, "broken", readSpriteField(object, IsoWindow.class, "smashedSprite"));
            addSprite(visualStates, "glassRemoved", readSpriteField(object, IsoWindow.class, "glassRemovedSprite"));
        } else if (object instanceof IsoDoor) {
            addSprite(visualStates, "closed", readSpriteField(object, IsoDoor.class, "closedSprite"));
            addSprite(visualStates, "open", readSpriteField(object, IsoDoor.class, "openSprite"));
        } else if (object instanceof IsoThumpable thumpable && thumpable.isDoor()) {
            addSprite(visualStates, "closed", readSpriteField(object, IsoThumpable.class, "closedSprite"));
            addSprite(visualStates, "open", thumpable.getOpenSprite());
        } else if (object instanceof IsoCurtain) {
            addSprite(visualStates, "closed", readSpriteField(object, IsoCurtain.class, "closedSprite"));
            addSprite(visualStates, "open", readSpriteField(object, IsoCurtain.class, "openSprite"));
        } else if (object instanceof IsoLightSwitch) {
            // Both switch states use the current sprite, so they produce identical layouts under
            // different keys.
            addSprite(visualStates, "off", object.getSprite());
            addSprite(visualStates, "on", object.getSprite());
        }
        // Other object kinds, or objects without usable state sprites, get a single "default"
        // state, which becomes the "*" wildcard state below.
        if (visualStates.isEmpty()) addSprite(visualStates, "default", object.getSprite());

        Map<String, FurnitureSlot.Layout> layouts = new TreeMap<>();
        Map<String, FurnitureSlot.Member> members = new HashMap<>();
        for (var state : visualStates.entrySet()) {
            IsoSprite root = state.getValue();
            List<FurnitureSlot.Cell> cells = new ArrayList<>();
            IsoSpriteGrid grid = root.getSpriteGrid();
            String anchor = root.getName();
            if (grid != null) {
                // With a sprite grid, the grid's anchor sprite names the layout rather than the
                // state sprite.
                anchor = grid.getAnchorSprite().getName();
                // Rejects assemblies over 256 parts before any cells are collected.
                if (grid.getSpriteCount() > 256) throw new IOException("Native assembly exceeds 256 parts");
                // Scans levels, then rows, then columns, so cells are ordered by z, y, x and empty
                // grid slots are skipped.
                for (int z = 0; z < grid.getLevels(); ++z) {
                    for (int y = 0; y < grid.getHeight(); ++y) {
                        for (int x = 0; x < grid.getWidth(); ++x) {
                            IsoSprite sprite = grid.getSprite(x, y, z);
                            if (sprite != null) cells.add(new FurnitureSlot.Cell(sprite.getName(), x, y, z));
                        }
                    }
                }
            } else {
                cells.add(new FurnitureSlot.Cell(anchor, 0, 0));
            }
            // Every layout built here sits on the base layer. The state name also serves as the
            // binding state, except "default", which maps to "*".
            layouts.put(state.getKey(), new FurnitureSlot.Layout(state.getKey(), anchor, List.copyOf(cells), state.getKey().equals("default") ? "*" : state.getKey(), "base"));
            for (FurnitureSlot.Cell cell : cells) {
                // Shared sprites keep the first state in alphabetical order. For example, a door
                // sprite in both closed and open records its closed position and part count.
                members.putIfAbsent(cell.sprite(), new FurnitureSlot.Member(state.getKey(), cell.x(), cell.y(), cells.size()));
            }
        }
        // The lexicographically smallest anchor identifies the whole family. orElseThrow cannot
        // fire, because at least one state with a named sprite always exists here.
        String anchor = layouts.values().stream().map(FurnitureSlot.Layout::anchor).min(String::compareTo).orElseThrow();
        // A name-based (version 3) UUID of the class name and anchor gives the same id each time
        // an object of that class with the same smallest anchor is selected.
        String id = "visual/" + UUID.nameUUIDFromBytes((object.getClass().getName() + ":" + anchor).getBytes(StandardCharsets.UTF_8));
        String name = object.getSprite().getProperties().get("CustomName");
        // Falls back to the anchor tile name when the sprite has no usable CustomName property.
        if (name == null || name.isBlank()) name = anchor;
        return new FurnitureSlot(id, name, Map.copyOf(layouts), Map.copyOf(members));
    }

    /** Converts the slot's layouts into bindings, one per facing. */
    static List<ModelBinding> bindings(FurnitureSlot slot) {
        // Bindings come out sorted by facing. Each gets the id facing + ":0", no conditions, and
        // the slot's placement for that facing, which is null when the slot has none.
        return slot.orientations().values().stream()
                .sorted(Comparator.comparing(FurnitureSlot.Layout::facing))
                .map(layout -> new ModelBinding(layout.facing() + ":0", layout.facing(), layout.state(), layout.layer(),
                        layout.cells().stream().map(cell -> new ModelBinding.Cell(cell.sprite(), cell.x(), cell.y(), cell.z())).toList(),
                        VisualConditions.NONE, slot.placements().get(layout.facing())))
                .toList();
    }

    private static void addSprite(Map<String, IsoSprite> out, String state, IsoSprite sprite) {
        // Null or unnamed sprites are dropped. A later call for the same state replaces the
        // earlier sprite.
        if (sprite != null && sprite.getName() != null) out.put(state, sprite);
    }

    /** Reads a private sprite field of the given game class by reflection. */
    private static IsoSprite readSpriteField(IsoObject object, Class<?> owner, String name) throws IOException {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (IsoSprite) field.get(object);
        } catch (ReflectiveOperationException e) {
            // Lookup and access failures surface as IOException naming the class and field, the
            // same checked error family(IsoObject) uses for unusable selections.
            throw new IOException("Native visual definition unavailable: " + owner.getSimpleName() + "." + name, e);
        }
    }
}
