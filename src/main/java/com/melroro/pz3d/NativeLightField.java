/*
 * Keeps a 96 by 96 by 8 square cache around one player of each square's light colour, open sides
 * and main light direction, read from the game's native lighting, and hands out Field copies of
 * it. capture is the entry point. It reanchors the cache when the player leaves its inner half,
 * reloads torches and ambient colour, then runs a time-bounded batch of sampleSquare calls before
 * deciding whether to build a new Field. All working state is static and carries over between
 * calls. The volatile statistics are copied from the working counters at the end of each sampling
 * pass, and clear drops the cache so the next capture rebuilds it.
 */
package com.melroro.pz3d;

import java.util.ArrayList;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.opengl.RenderSettings;
import zombie.core.textures.ColorInfo;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.LightingJNI;
import zombie.iso.LosUtil;

/**
 * Samples native per-square lighting and adjacency around the player into a compact snapshot.
 */
final class NativeLightField {
    /**
     * Side length in squares of the cached area; reanchoring subtracts half of it so the player
     * sits near the middle.
     */
    static final int SIZE = 96;
    /**
     * Number of cached levels, starting two below the player's level.
     */
    static final int LEVELS = 8;
    /**
     * Flag bits in the fourth colour byte of each square, above bits 0 to 3, which hold the open
     * sides. VALID marks a sampled square, OUTDOOR one with no room and no roof, and ESTIMATED one
     * whose colour came from the ambient-plus-lights estimate.
     */
    static final int VALID = 16;
    static final int OUTDOOR = 32;
    static final int ESTIMATED = 64;

    /**
     * colors holds r, g, b and the flag byte per square; directions holds the light direction x,
     * y, z encoded around 128 plus a weight. Both are ordered as index() numbers squares, and
     * capturedAt is the System.nanoTime value at the start of the capture.
     */
    record Field(long revision, long capturedAt, int x, int y, int z,
                 byte[] colors, byte[] directions, int valid, int held) {
    }

    /**
     * Working arrays, four bytes per square in the byte arrays and one entry per square in the
     * others; null before the first capture and after clear.
     */
    private static byte[] cellColors;
    private static byte[] cellDirections;
    /**
     * True when the square's last read was taken without torch cover.
     */
    private static boolean[] cellStale;
    /**
     * nanoTime until which a torch-covered square is held while aiming; zero when not held.
     */
    private static long[] cellHoldUntil;
    /**
     * World coordinates of the field's lowest corner; x and y are multiples of 8 minus 48.
     */
    private static int originX;
    private static int originY;
    private static int originZ;
    /**
     * Position of the full-field sweep; it wraps at the square count and bumps sweepWraps.
     */
    private static int cursor;
    /**
     * Position in the neighbourhood walk; only its value modulo 2304 is used.
     */
    private static int sweepIndex;
    /**
     * Running counts of VALID and held squares, kept in step by sampleSquare and recomputed by
     * reanchor.
     */
    private static int validCount;
    private static int heldCount;
    private static long revision;
    /**
     * Start time of the last published Field; zero lets the next build skip the 150 ms spacing.
     */
    private static long lastCaptureNanos;
    private static long readCount;
    private static long changeCount;
    private static long sweepWraps;
    /**
     * Set when any cached byte changes; a new Field is built only while it is set, unless none
     * exists.
     */
    private static boolean dirty;
    /**
     * Aim state from the previous call, used to detect when aiming starts.
     */
    private static boolean lastAiming;
    /**
     * Ambient colour from the player's render settings, refreshed on every sampling pass.
     */
    private static float ambientR;
    private static float ambientG;
    private static float ambientB;
    private static Field snapshot;
    /**
     * Reused list, refilled from LightingJNI once per sampling pass.
     */
    private static final ArrayList<IsoGameCharacter.TorchInfo> torches = new ArrayList<>();
    /**
     * Copies of the working counters; volatile, so reads from other threads see the latest write.
     */
    static volatile long totalReads;
    static volatile double captureMs;
    static volatile int readyCells;
    static volatile int heldCells;
    static volatile int estimatedCells;
    /** Completed passes over the local field. */
    static volatile long sweepCount;

    /**
     * Returns the latest Field, or null when there is no cell or player. With publish set and the
     * aim state unchanged it returns the existing snapshot without sampling.
     */
    static Field capture(IsoPlayer player, boolean aiming, boolean publish) {
        // When aiming starts, every valid square whose last read had torch cover is invalidated,
        // and lastCaptureNanos is cleared so the change publishes at once.
        if (aiming && !lastAiming && cellColors != null) {
            for (int i = 0; i < cellStale.length; i++) {
                if (!cellStale[i] && (cellColors[i * 4 + 3] & VALID) != 0) {
                    cellColors[i * 4 + 3] = 0;
                    validCount--;
                }
            }
            dirty = true;
            lastCaptureNanos = 0;
        }
        boolean aimingUnchanged = lastAiming == aiming;
        lastAiming = aiming;
        // This return comes before the try block, so captureMs and telemetry keep their previous
        // values.
        if (publish && snapshot != null && aimingUnchanged) return snapshot;
        long started = System.nanoTime();
        try {
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
            if (cell == null || player == null) return null;
            int centerX = (int) Math.floor(player.getX());
            int centerY = (int) Math.floor(player.getY());
            int centerZ = (int) Math.floor(player.getZ());
            // The origin snaps to the 8-square grid: centerX 100 gives 96 - 48 = 48, covering x
            // from 48 to 143.
            int nextX = Math.floorDiv(centerX, 8) * 8 - SIZE / 2;
            int nextY = Math.floorDiv(centerY, 8) * 8 - SIZE / 2;
            // Levels start two below the player, clamped so the field stays within -32 to 31.
            int nextZ = Math.clamp(centerZ - 2, -32, 24);
            // Reanchor once the player leaves the inner half: with originX 48 the band is 72 to
            // 119, so centerX 120 triggers it, and so does any change of level.
            if (cellColors == null || centerX < originX + SIZE / 4 || centerX >= originX + SIZE - SIZE / 4
                || centerY < originY + SIZE / 4 || centerY >= originY + SIZE - SIZE / 4 || nextZ != originZ) {
                reanchor(nextX, nextY, nextZ);
            }
            torches.clear();
            LightingJNI.getTorches(torches);
            RenderSettings.PlayerRenderSettings settings = RenderSettings.getInstance().getPlayerSettings(player.getPlayerNum());
            ambientR = settings.getRmod() * settings.getAmbient();
            ambientG = settings.getGmod() * settings.getAmbient();
            ambientB = settings.getBmod() * settings.getAmbient();
            // Sampling stops after 1.5 ms or 2048 steps, whichever comes first.
            long deadline = started + 1_500_000L;
            int playerNum = player.getPlayerNum();
            // Even steps refresh the neighbourhood around the player, odd steps sweep the whole field.
            for (int i = 0, budget = 2048; i < budget; i++) {
                int linear;
                if ((i & 1) == 0) {
                    // The 2304 offsets cover x and y from -12 to +11 and levels -1 to +2 around
                    // the player.
                    int offset = sweepIndex++ % (24 * 24 * 4);
                    int dx = offset % 24;
                    int dy = offset / 24 % 24;
                    int dz = offset / (24 * 24);
                    linear = index(centerX - 12 + dx, centerY - 12 + dy, centerZ - 1 + dz);
                    // Neighbourhood squares outside the field are skipped but still use up a step.
                    if (linear < 0) continue;
                } else {
                    linear = cursor++;
                    // One wrap covers 73728 squares; with at most 1024 odd steps per pass, a full
                    // sweep takes at least 72 passes.
                    if (cursor == SIZE * SIZE * LEVELS) {
                        cursor = 0;
                        sweepWraps++;
                    }
                }
                // Inverse of index(): linear = (z * SIZE + y) * SIZE + x, relative to the origin.
                int x = originX + linear % SIZE;
                int y = originY + linear / SIZE % SIZE;
                int z = originZ + linear / (SIZE * SIZE);
                sampleSquare(cell.getGridSquare(x, y, z), playerNum, linear, x, y, z, aiming, started);
                // The deadline is read only on every sixteenth step, so a pass can run up to 15
                // samples past 1.5 ms.
                if ((i & 15) == 15 && System.nanoTime() >= deadline) break;
            }
            // While dirty, a new Field is built at most once per 150 ms, or at once when none
            // exists. The arrays are cloned so later sampling leaves a published Field unchanged.
            if (snapshot == null || (dirty && started - lastCaptureNanos >= 150_000_000L)) {
                int estimated = 0;
                for (int i = 3; i < cellColors.length; i += 4) if ((cellColors[i] & (VALID | ESTIMATED)) == (VALID | ESTIMATED)) estimated++;
                estimatedCells = estimated;
                snapshot = new Field(++revision, started, originX, originY, originZ, cellColors.clone(), cellDirections.clone(), validCount, heldCount);
                lastCaptureNanos = started;
                dirty = false;
            }
            // Statistics are copied even when no new Field was built.
            totalReads = readCount;
            readyCells = validCount;
            heldCells = heldCount;
            sweepCount = sweepWraps;
            return snapshot;
        } finally {
            // Runs on every path inside try, including the null return for a missing cell or
            // player.
            captureMs = (System.nanoTime() - started) / 1_000_000d;
            Telemetry.time(Telemetry.Stage.NATIVE_LIGHT_CAPTURE, started);
        }
    }

    /**
     * Maps world coordinates to the linear index for the current origin, or -1 outside the field.
     */
    private static int index(int x, int y, int z) {
        int dx = x - originX, dy = y - originY, dz = z - originZ;
        return dx < 0 || dy < 0 || dz < 0 || dx >= SIZE || dy >= SIZE || dz >= LEVELS ? -1
            : (dz * SIZE + dy) * SIZE + dx;
    }

    /**
     * Moves the field to a new origin, carrying over each square that lies in both the old and the
     * new area.
     */
    private static void reanchor(int nextX, int nextY, int nextZ) {
        int count = SIZE * SIZE * LEVELS;
        byte[] colors = new byte[count * 4];
        byte[] directions = new byte[count * 4];
        boolean[] stale = new boolean[count];
        long[] hold = new long[count];
        int valid = 0, held = 0;
        if (cellColors != null) {
            for (int i = 0; i < count; i++) {
                // index() still uses the old origin here, so the origin fields must only be
                // assigned after this loop.
                int old = index(nextX + i % SIZE, nextY + i / SIZE % SIZE, nextZ + i / (SIZE * SIZE));
                if (old < 0) continue;
                System.arraycopy(cellColors, old * 4, colors, i * 4, 4);
                System.arraycopy(cellDirections, old * 4, directions, i * 4, 4);
                stale[i] = cellStale[old];
                hold[i] = cellHoldUntil[old];
                if ((colors[i * 4 + 3] & VALID) != 0) valid++;
                if (hold[i] > 0) held++;
            }
        }
        cellColors = colors;
        cellDirections = directions;
        cellStale = stale;
        cellHoldUntil = hold;
        originX = nextX;
        originY = nextY;
        originZ = nextZ;
        validCount = valid;
        heldCount = held;
        // Both walks restart, and the next capture builds a Field without waiting because the
        // layout changed.
        sweepIndex = 0;
        cursor = 0;
        dirty = true;
        lastCaptureNanos = 0;
    }

    /**
     * True when the square's centre lies within the torch's dist plus 3 horizontally and within 3
     * levels. For example, a torch at (10, 10) with dist 5 covers square (17, 10), because 7.5
     * squared is 56.25, which is under 64.
     */
    static boolean covered(float x, float y, float z, IsoGameCharacter.TorchInfo t) {
        float dx = x + 0.5f - t.x, dy = y + 0.5f - t.y;
        return Math.abs(z - t.z) < 3f && dx * dx + dy * dy < (t.dist + 3f) * (t.dist + 3f);
    }

    /**
     * Reads one square's native lighting into slot linear; now is the capture's start time and
     * sets the hold deadline.
     */
    private static void sampleSquare(IsoGridSquare square, int playerIndex, int linear, int x, int y, int z, boolean aiming, long now) {
        int base = linear * 4;
        int previousFlags = cellColors[base + 3] & 0xff;
        // With no lighting for this player, the square is cleared entirely, including its stale
        // and hold state.
        if (square == null || square.lighting == null || playerIndex < 0 || playerIndex >= square.lighting.length
            || square.lighting[playerIndex] == null) {
            if ((previousFlags & VALID) != 0) {
                cellColors[base + 3] = 0;
                validCount--;
                dirty = true;
            }
            cellStale[linear] = false;
            if (cellHoldUntil[linear] > 0) { cellHoldUntil[linear] = 0; heldCount = Math.max(0, heldCount - 1); }
            return;
        }
        // Chunks whose lighting has not run yet keep whatever the square held before.
        if (square.chunk == null || square.chunk.lightingNeverDone[playerIndex]) return;
        boolean covered = false;
        for (IsoGameCharacter.TorchInfo torch : torches) {
            if (covered(x, y, z, torch)) {
                covered = true;
                break;
            }
        }
        boolean wasHeld = cellHoldUntil[linear] > 0;
        // While aiming, torch cover extends the hold to one second past this capture.
        if (aiming && covered) cellHoldUntil[linear] = now + 1_000_000_000L;
        // Held squares skip the native read; the invalidation below runs when cellStale is false,
        // meaning the last read had torch cover.
        if (aiming && now < cellHoldUntil[linear]) {
            if (!wasHeld) heldCount++;
            // While held, a square last sampled without torch cover is dropped from the field.
            if (!cellStale[linear] && (previousFlags & VALID) != 0) {
                cellColors[base + 3] = 0;
                validCount--;
                dirty = true;
            }
            return;
        }
        // A hold ends when aiming stops or the second passes; the count is released and the square
        // is read normally.
        if (wasHeld) {
            cellHoldUntil[linear] = 0;
            heldCount = Math.max(0, heldCount - 1);
        }
        IsoGridSquare.ILighting lighting = square.lighting[playerIndex];
        ColorInfo lightInfo = lighting.lightInfo();
        readCount++;
        int flags = VALID;
        if (square.getRoom() == null && !square.haveRoof) flags |= OUTDOOR;
        // Bits 0 to 3 mark the sides that vision passes through, treating open doors and windows
        // as open.
        for (int side = 0; side < 4; side++) {
            LosUtil.TestResults result = square.testVisionAdjacent(Enclosure.DX[side], Enclosure.DY[side], 0, false, false);
            if (result == LosUtil.TestResults.Clear || result == LosUtil.TestResults.ClearThroughOpenDoor
                || result == LosUtil.TestResults.ClearThroughWindow) flags |= 1 << side;
        }
        float dark = lighting.darkMulti();
        // unfog divides out the darkness multiplier: r 0.3 with dark 0.6 gives 0.5, stored as 128.
        int r = channel(unfog(lightInfo.r, dark)), g = channel(unfog(lightInfo.g, dark)), b = channel(unfog(lightInfo.b, dark));
        // Indoor squares start from a reduced ambient level.
        float fr = (flags & OUTDOOR) != 0 ? ambientR : ambientR * 0.08f;
        float fg = (flags & OUTDOOR) != 0 ? ambientG : ambientG * 0.08f;
        float fb = (flags & OUTDOOR) != 0 ? ambientB : ambientB * 0.08f;
        float ux = 0f, uy = 0f, uz = 0f, weight = 0f;
        // At most six result lights feed both the direction and the estimate.
        for (int i = 0, n = Math.min(6, lighting.resultLightCount()); i < n; i++) {
            IsoGridSquare.ResultLight light = lighting.getResultLight(i);
            float dx = light.x + 0.5f - (x + 0.5f), dy = light.y + 0.5f - (y + 0.5f);
            // Level differences are stretched by 2.44949 and offset by 1.5 before the distance is
            // taken.
            float dz = (light.z - z) * 2.44949f + 1.5f;
            float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Linear falloff reaches zero at the radius, which is at least 1: distance 5 in radius
            // 10 gives 0.5, so intensity is a quarter of the mean channel.
            float attenuation = Math.max(0f, 1f - distance / Math.max(1, light.radius));
            float intensity = (light.r + light.g + light.b) / 3f * attenuation * attenuation;
            // Unit vectors from the square toward each light are summed, weighted by intensity.
            ux += dx / Math.max(0.01f, distance) * intensity;
            uy += dy / Math.max(0.01f, distance) * intensity;
            uz += dz / Math.max(0.01f, distance) * intensity;
            weight += intensity;
            // Lights with flag bit 0 reach squares inside a room at full strength; all others are
            // scaled by the squared falloff.
            float amount = (light.flags & 1) != 0 && square.getRoom() != null ? 1f : attenuation * attenuation;
            fr += light.r * amount;
            fg += light.g * amount;
            fb += light.b * amount;
        }
        // Nearly fully darkened squares fall back to the estimated ambient and light sum.
        if (dark <= 0.05f) {
            // At this darkness unfog has already returned 0 for every channel, so the estimate
            // replaces that black.
            r = channel(fr);
            g = channel(fg);
            b = channel(fb);
            flags |= ESTIMATED;
        }
        // With no directional light the direction stays at the neutral 128 with weight 0.
        // Otherwise the unit vector maps -1..1 to 0..255, and the weight is the total intensity
        // capped at 1.
        float length = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        int dx = 128, dy = 128, dz = 128, directionWeight = 0;
        if (length > 0.001f) {
            dx = channel(ux / length * 0.5f + 0.5f);
            dy = channel(uy / length * 0.5f + 0.5f);
            dz = channel(uz / length * 0.5f + 0.5f);
            directionWeight = channel(Math.min(1f, weight));
        }
        // A square that was not valid always differs in its flag byte, so the write below also
        // runs for it.
        if ((previousFlags & VALID) == 0) validCount++;
        // Bytes are written and dirty is set only when something differs, so identical reads do
        // not trigger a new Field.
        if ((cellColors[base] & 0xff) != r || (cellColors[base + 1] & 0xff) != g || (cellColors[base + 2] & 0xff) != b || previousFlags != flags
            || (cellDirections[base] & 0xff) != dx || (cellDirections[base + 1] & 0xff) != dy || (cellDirections[base + 2] & 0xff) != dz
            || (cellDirections[base + 3] & 0xff) != directionWeight) {
            cellColors[base] = (byte) r;
            cellColors[base + 1] = (byte) g;
            cellColors[base + 2] = (byte) b;
            cellColors[base + 3] = (byte) flags;
            cellDirections[base] = (byte) dx;
            cellDirections[base + 1] = (byte) dy;
            cellDirections[base + 2] = (byte) dz;
            cellDirections[base + 3] = (byte) directionWeight;
            dirty = true;
            changeCount++;
        }
        // Feeds the hold check and the aim-start invalidation in capture.
        cellStale[linear] = !covered;
    }

    /**
     * Maps 0..1 to a byte value, rounding and then clamping: 1.2 gives 306, which clamps to 255.
     */
    static int channel(float normalized) {
        return Math.clamp(Math.round(normalized * 255f), 0, 255);
    }

    /**
     * Darkness at or below 0.05 gives 0; otherwise the result is clamped to 0..1.
     */
    static float unfog(float lighting, float darkness) {
        return darkness > 0.05f ? Math.clamp(lighting / darkness, 0f, 1f) : 0f;
    }

    /**
     * Drops the working arrays and the snapshot so the next capture reanchors from empty; revision
     * and the sweep and read counters are left unchanged.
     */
    static void clear() {
        cellColors = null;
        cellDirections = null;
        cellStale = null;
        cellHoldUntil = null;
        snapshot = null;
        lastCaptureNanos = 0;
        estimatedCells = 0;
        heldCells = 0;
        readyCells = 0;
        heldCount = 0;
        validCount = 0;
        captureMs = 0;
        lastAiming = false;
        torches.clear();
    }

    /**
     * Builds a debug string: the native torch count, then for a 9 by 9 grid at 2-square spacing
     * within 8 squares of the player, each square's coordinates, colour bytes, first light vertex,
     * darkness multiplier and result light count, separated by semicolons.
     */
    static String probe(IsoPlayer player) {
        StringBuilder output = new StringBuilder();
        IsoCell cell = IsoWorld.instance.currentCell;
        ArrayList<IsoGameCharacter.TorchInfo> torchList = new ArrayList<>();
        LightingJNI.getTorches(torchList);
        output.append("nativeTorches=").append(torchList.size());
        for (int y = -8; y <= 8; y += 2) {
            for (int x = -8; x <= 8; x += 2) {
                // Casting truncates toward zero here, unlike the floor used in capture.
                int sx = (int) player.getX() + x, sy = (int) player.getY() + y, sz = (int) player.getZ();
                IsoGridSquare square = cell.getGridSquare(sx, sy, sz);
                if (square == null || square.lighting[player.getPlayerNum()] == null) continue;
                IsoGridSquare.ILighting lighting = square.lighting[player.getPlayerNum()];
                ColorInfo color = lighting.lightInfo();
                output.append(';').append(sx).append(',').append(sy).append(',').append(sz).append(':')
                    .append(channel(color.r)).append(',').append(channel(color.g)).append(',')
                    .append(channel(color.b)).append('/').append(lighting.lightverts(0)).append('/')
                    .append(lighting.darkMulti()).append('/').append(lighting.resultLightCount());
            }
        }
        return output.toString();
    }

    private NativeLightField() {
    }
}
