/*
 * Fixture that attaches one overlay sprite to each of four loaded floors beside the player and can
 * remove them again. install records each added instance with its floor in the static list; clear
 * undoes exactly those entries and empties the list, and install calls it first so fixtures never
 * stack. Both mark the touched chunk changed.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;
import zombie.iso.sprite.IsoSpriteManager;

final class GroundOverlayScenario {
    /**
     * empty notes that the floor had no attached list before, so clear can restore null.
     */
    private record Entry(IsoObject floor, IsoSpriteInstance added, boolean empty) {
    }

    private static final List<Entry> installedOverlays = new ArrayList<>();

    static void install() {
        // Refuses to run outside a controlled NoSave scenario.
        if (!ScenarioDiagnostics.controlled() || !Core.getInstance().isNoSave()) {
            throw new IllegalStateException("Floor overlay probe requires an owned NoSave scenario");
        }
        clear();
        var player = IsoPlayer.getInstance();
        int[] indexes = {0, 2, 13, 28};
        try {
            for (int i = 0; i < indexes.length; i++) {
                // Walks a 2x2 block on the player's level: i % 2 picks column x-2 or x-1, i / 2
                // picks row y-1 or y; i = 3 gives (x-1, y).
                IsoGridSquare square = player.getCell().getGridSquare((int) player.getX() - 2 + i % 2,
                        (int) player.getY() - 1 + i / 2, (int) player.getZ());
                if (square == null || square.getFloor() == null) {
                    throw new IllegalStateException("Floor overlay probe needs four loaded floors");
                }
                IsoSprite sprite = IsoSpriteManager.instance.namedMap.get("overlay_grime_floor_01_" + indexes[i]);
                if (sprite == null) {
                    throw new IllegalStateException("Native floor overlay is unavailable");
                }
                IsoObject floor = square.getFloor();
                var existing = floor.getAttachedAnimSprite();
                // The new instance is appended to a copy, which then replaces the floor's list.
                var overlays = existing == null ? new ArrayList<IsoSpriteInstance>() : new ArrayList<>(existing);
                var instance = new IsoSpriteInstance(sprite);
                overlays.add(instance);
                installedOverlays.add(new Entry(floor, instance, existing == null));
                floor.setAttachedAnimSprite(overlays);
                NativeChunkChanges.changed(square.getChunk(), 256L);
                System.out.println("[pz3d] Floor overlay fixture " + sprite.getName()
                        + " at=" + square.x + "," + square.y + "," + square.z);
            }
        } catch (RuntimeException e) {
            clear();
            throw e;
        }
    }

    static void clear() {
        for (var entry : installedOverlays) {
            var floor = entry.floor();
            var overlays = floor.getAttachedAnimSprite();
            if (overlays != null) {
                // Removes only the recorded instance; other overlays on the floor stay.
                overlays.remove(entry.added());
                if (entry.empty() && overlays.isEmpty()) {
                    floor.setAttachedAnimSprite(null);
                }
            }
            if (floor.getSquare() != null) {
                NativeChunkChanges.changed(floor.getSquare().getChunk(), 256L);
            }
        }
        installedOverlays.clear();
    }

    private GroundOverlayScenario() {
    }
}
