/*
 * Resolves a world object to the fixture that owns its shadow, identified by tile x and y, a floor
 * and a family number, and lets callers tag captured geometry boxes with that owner. The object
 * form reduces the object to sprite name and square coordinates, and the name form matches that
 * name against fixed id ranges. remember and the box lookup store and fetch the result per box,
 * and casts compares a ceiling's owner with a fixture's.
 */
package com.melroro.pz3d;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

final class FixtureShadow {
    record Owner(int x, int y, int floor, int family) {}

    /**
     * Array keys compare by identity, so only the same box instance finds its owner, and weak keys
     * let a box drop out once nothing else references it.
     */
    private static final Map<float[], Owner> ownerCache =
            Collections.synchronizedMap(new WeakHashMap<>());

    static Owner owner(IsoObject object) {
        IsoGridSquare square = object.getSquare();
        IsoSprite sprite = object.getSprite();
        return square == null || sprite == null
                ? null
                : owner(sprite.getName(), square.x, square.y, square.z);
    }

    static Owner owner(String name, int x, int y, int floor) {
        if ("camping_01_4".equals(name)
                || "camping_01_5".equals(name)
                || "camping_01_6".equals(name)) {
            return new Owner(x, y, floor, 2);
        }
        int lighting = StreetFixtures.id(name, "lighting_outdoor_01");
        // Example: id 16 lies in 0..23 but outside 5..15 and below 18, so its owner keeps the
        // square's floor, while id 7 gets floor minus one.
        if (lighting >= 0 && lighting <= 23) {
            boolean aboveRoof = (lighting >= 5 && lighting <= 15)
                    || lighting >= 18;
            return new Owner(x, y, floor - (aboveRoof ? 1 : 0), 0);
        }
        int appliance = StreetFixtures.id(name, "appliances_com_01");
        if (appliance >= 88 && appliance <= 95) {
            boolean aboveRoof = appliance >= 90 && appliance <= 93;
            return new Owner(x, y, floor - (aboveRoof ? 1 : 0), 1);
        }
        if ((appliance >= 136 && appliance <= 147)
                || appliance == 166
                || appliance == 167) {
            return new Owner(x, y, floor - 1, 1);
        }
        return null;
    }

    static boolean casts(Owner ceiling, Owner fixture) {
        return fixture == null || !fixture.equals(ceiling);
    }

    static void remember(float[] box, Owner owner) {
        if (owner != null && box.length > 0) {
            ownerCache.put(box, owner);
        }
    }

    static Owner owner(float[] box) {
        return ownerCache.get(box);
    }

    private FixtureShadow() {}
}
