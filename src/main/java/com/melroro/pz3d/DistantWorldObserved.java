/*
 * Keeps a bounded ledger of on/off states for light switches and room lights near a pivot, and
 * packs it into a float table that the shader reads as a texture. capture scans the cell at most
 * once per second and records only state changes through putState. It rebuilds texelData only when
 * the shared changed flag shows a change. upload sends that array to texture unit 8 only when its
 * reference differs from the one last sent. clear drops the CPU ledger and resetGL drops the GPU
 * texture, so the next capture or upload starts over.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoLightSource;
import zombie.iso.IsoRoomLight;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoLightSwitch;

/**
 * Owns the time-sliced light-switch ledger and its open-addressed table texture.
 */
final class DistantWorldObserved {

    /**
     * Tile coordinate used as the ledger key; record equality compares all three components, so
     * the same tile seen in two scans maps to one entry.
     */
    record Key(int x, int y, int z) {
    }

    /**
     * Switch states, 1 for off and 2 for on, capped at 2048 entries; iteration runs from least to
     * most recently changed.
     */
    private static final LinkedHashMap<Key, Integer> switchStates = new LinkedHashMap<>();
    /**
     * Per-tile room-light states with the same 1/2 encoding, capped at 8192 entries.
     */
    private static final LinkedHashMap<Key, Integer> roomLightStates = new LinkedHashMap<>();
    /**
     * 32768 slots of four floats (x, y, z, state), matching the 256 by 128 RGBA texture that
     * upload sends; capture replaces the array and upload reads it, hence volatile.
     */
    private static volatile float[] texelData = new float[131072];
    private static float[] uploadedTable;
    private static long nextScanTime;
    private static int texture;
    private static int scanCursor;
    private static boolean changed;

    /**
     * Multiplies each coordinate by its own constant, XORs the products and keeps the low 15 bits,
     * giving a home slot from 0 to 32767; negative products still land in range because the mask
     * clears the sign bit.
     */
    static int slot(int x, int y, int z) {
        return (x * 73856093 ^ y * 19349663 ^ z * 83492791) & 0x7fff;
    }

    static void capture(float pivotX, float pivotY) {
        long now = System.nanoTime();
        // Scan at most once per second, and only while the distant world is selected.
        if (now < nextScanTime || !DistantWorld.selected())
            return;
        // clear resets this deadline to 0, so the first call after it scans at once.
        nextScanTime = now + 1_000_000_000L;
        IsoCell cell = IsoWorld.instance.getCell();
        if (cell == null)
            return;
        // The identity set collapses a switch reachable from several lamppost light sources into
        // one update.
        Set<IsoLightSwitch> liveSources = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object ls : cell.getLamppostPositions().toArray()) {
            if (ls instanceof IsoLightSource light && light.getSwitches() != null)
                for (Object swObj : light.getSwitches().toArray())
                    if (swObj instanceof IsoLightSwitch sw)
                        liveSources.add(sw);
        }
        for (IsoLightSwitch sw : liveSources) {
            IsoGridSquare sq = sw.getSquare();
            if (sq == null)
                continue;
            // The window is a square reaching 160 tiles along each axis from the pivot, not a
            // circle.
            if (Math.abs(sq.x - pivotX) > 160.0f
                    || Math.abs(sq.y - pivotY) > 160.0f)
                continue;
            putState(switchStates, new Key(sq.x, sq.y, sq.z), isLightActive(sw) ? 2 : 1,
                    2048);
        }
        // Re-read up to 64 known switches per scan, skipping squares whose chunk is not loaded.
        ArrayList<Key> keys = new ArrayList<>(switchStates.keySet());
        for (int i = 0; i < Math.min(64, keys.size()); i++) {
            // The cursor persists across scans, so calls walk the ledger 64 keys at a time, and
            // floorMod keeps the index valid after scanCursor wraps negative; with 100 keys, one
            // scan reads 0..63 and the next reads 64..99 then 0..27.
            Key k = keys.get(Math.floorMod(scanCursor++, keys.size()));
            IsoGridSquare sq = cell.getGridSquare(k.x, k.y, k.z);
            if (sq == null || sq.getChunk() == null || !sq.getChunk().loaded)
                continue;
            // fixtureState re-reads the square itself, so a switch no longer present there is
            // recorded as 1 rather than removed.
            putState(switchStates, k, fixtureState(sq), 2048);
        }
        // Room lights have no single coordinate: expand each nearby room light's rectangle to
        // tiles, bounded by a hard tile budget per scan.
        int tiles = 4096;
        for (Object object : cell.roomLights.toArray()) {
            if (!(object instanceof IsoRoomLight light) || light.room == null
                    || light.room.lightSwitches == null)
                continue;
            if (Math.abs(light.x + light.width * 0.5f - pivotX) > 160.0f
                    || Math.abs(light.y + light.height * 0.5f - pivotY) > 160.0f)
                continue;
            boolean hasSwitch = false;
            boolean active = false;
            for (Object swObj : light.room.lightSwitches.toArray()) {
                if (swObj instanceof IsoLightSwitch sw) {
                    hasSwitch = true;
                    // A room counts as lit if any one of its switches is active.
                    active |= isLightActive(sw);
                }
            }
            if (!hasSwitch)
                continue;
            // The far bounds are exclusive, so a rectangle of width 3 covers 3 tiles per row; the
            // 4096-tile budget is shared by all room lights in one scan.
            for (int y = light.y; y < light.y + light.height && tiles > 0; y++)
                for (int x = light.x; x < light.x + light.width && tiles > 0; x++, tiles--)
                    putState(roomLightStates, new Key(x, y, light.z), active ? 2 : 1,
                            8192);
            // Once the budget is spent, the remaining room lights are skipped for this scan.
            if (tiles <= 0)
                break;
        }
        // Without a change, the previous array stays installed, so its reference is unchanged and
        // upload sends nothing.
        if (!changed)
            return;
        texelData = table(switchStates, roomLightStates);
        changed = false;
    }

    /**
     * Returns 2 when any non-room switch on the square is active, otherwise 1, including when the
     * square holds no switch.
     */
    static int fixtureState(IsoGridSquare square) {
        for (int i = 0; i < square.getObjects().size(); i++) {
            if (square.getObjects().get(i) instanceof IsoLightSwitch sw && !sw.lightRoom
                    && isLightActive(sw))
                return 2;
        }
        return 1;
    }

    static float[] table(Map<Key, Integer> switches, Map<Key, Integer> rooms) {
        HashMap<Key, Integer> states = new HashMap<>(rooms.size() + switches.size());
        rooms.forEach((key, state) -> states.put(key, state << 2)); // room states use the upper bits
        // The merge ORs the low switch bits into the shifted room bits, so a tile with a lit room
        // (8) and an off switch (1) stores 9; every stored value lies between 1 and 10 and is
        // never 0.
        switches.forEach((key, state) -> states.merge(key, state, (a, b) -> a | b));
        float[] texels = new float[131072];
        for (Map.Entry<Key, Integer> entry : states.entrySet()) {
            Key k = entry.getKey();
            int home = slot(k.x, k.y, k.z);
            // Linear probing over at most 32 slots; an entry that finds no free slot is dropped.
            for (int probe = 0; probe < 32; probe++) {
                // Addition binds tighter than &, so probing wraps: home 32767 with probe 1 lands
                // in slot 0, at float index 0.
                int base = (home + probe & 0x7fff) * 4;
                // A non-zero state marks the slot as taken; this works because no stored value is
                // 0.
                if (texels[base + 3] != 0)
                    continue;
                texels[base] = k.x;
                texels[base + 1] = k.y;
                texels[base + 2] = k.z;
                texels[base + 3] = entry.getValue();
                break;
            }
        }
        return texels;
    }

    static int revision() {
        // Derived from the identity of the current table array, which capture and clear replace
        // rather than modify.
        return System.identityHashCode(texelData);
    }

    static void upload(int program) {
        // The sampler reads unit 8; that unit is made active before binding so the texture lands
        // there, and unit 0 is restored at the end.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "observedLights"), 8);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 8);
        if (texture == 0)
            texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        float[] data = texelData;
        // A new table from capture or clear, or uploadedTable nulled by resetGL, fails this
        // reference check and triggers a full upload.
        if (uploadedTable != data) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, 256,
                    128, 0, GL11.GL_RGBA, GL11.GL_FLOAT, data);
            // Nearest filtering returns each texel exactly, without blending the coordinates of
            // neighbouring slots.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            uploadedTable = data;
        }
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "observedEnabled"), 1);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    static void clear() {
        switchStates.clear();
        roomLightStates.clear();
        texelData = new float[131072];
        nextScanTime = 0L;
        changed = false;
    }

    static void resetGL() {
        if (texture != 0)
            GL11.glDeleteTextures(texture);
        texture = 0;
        // Forces the next upload to send the table into the newly generated texture.
        uploadedTable = null;
    }

    private static boolean isLightActive(IsoLightSwitch ils) {
        // Street lights also need grid power; every switch must be activated, have a bulb and be
        // able to switch.
        return ils.isActivated()
                && ils.hasLightBulb()
                && ils.canSwitchLight()
                && (!ils.streetLight || ils.hasGridPower());
    }

    private static void putState(
            LinkedHashMap<Key, Integer> states, Key key, int state, int capacity) {
        Integer old = states.get(key);
        // The ledger publishes only real state transitions. Re-asserting an unchanged lamp does
        // not reallocate the 512 KiB table or force a GPU upload.
        if (old != null && old == state)
            return;
        // LinkedHashMap keeps a key's original position on put, so removing it first moves it to
        // the end, leaving the least recently changed key at the front.
        states.remove(key); // re-insert so the key moves to the newest position
        states.put(key, state);
        changed = true;
        // Because unchanged states return early, a lamp seen on every scan but never changing can
        // still be the first evicted.
        while (states.size() > capacity)
            states.remove(states.keySet().iterator().next());
    }

    private DistantWorldObserved() {
    }
}
