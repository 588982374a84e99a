package com.melroro.pz3d;

/** Street lights whose simple poles are hidden and whose light comes from a separate light source. */
final class PoleFixtures {
    /** Light position in world coordinates. */
    record Lamp(float x, float y, float z) {
    }

    /** Returns the street-light tile index, or -1 if this sprite is not a supported pole. */
    private static int id(String sprite) {
        if (sprite == null || !sprite.startsWith("appliances_com_01_")) return -1;
        int id = StreetFixtures.id(sprite, "appliances_com_01");
        // A lit "_on_" sprite that has no id of its own falls back to the id of its unlit name.
        if (id < 0 && sprite.startsWith("appliances_com_01_on_"))
            id = StreetFixtures.id(sprite.replace("appliances_com_01_on_", "appliances_com_01_"), "appliances_com_01");
        return id;
    }

    /** Returns the measured light placement for ids 136-141, otherwise null. */
    static Lamp lamp(String sprite, float x, float y, float z) {
        int id = id(sprite);
        if (id < 136 || id > 141) return null;
        // Each of ids 136-141 moves the lamp 0.66 along one axis from the tile centre. For
        // example, id 137 at (10, 20, 0) gives (11.16, 20.5, 2.06).
        float dx = id == 137 || id == 141 ? 1 : id == 138 ? -1 : 0;
        float dy = id == 136 || id == 140 ? 1 : id == 139 ? -1 : 0;
        return new Lamp(x + 0.5f + dx * 0.660f, y + 0.5f + dy * 0.660f, z + 2.060f);
    }

    /** Returns true for sprites that belong to a pole fixture. */
    static boolean matches(String sprite) {
        int id = id(sprite);
        // Ids 142-147, 166 and 167 are hidden as poles but get no lamp.
        return id >= 136 && id <= 147 || id == 166 || id == 167;
    }

    private PoleFixtures() {
    }
}
