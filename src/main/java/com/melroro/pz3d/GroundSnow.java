/*
 * Turns the engine's own snow grid into ground decal tiles for the current cell. amount and
 * revision read global weather, calendar and debug state, and revision folds all of it into one
 * number so a caller can tell when a decal set built earlier is stale. Capture fixes the snow
 * amount and a grid origin when it is constructed. It builds the engine's private grid through
 * Native on the first append, and again whenever the square's level differs from the last one. Dry
 * eligible squares copy the grid's two tiles; water squares instead get shoreline tiles that
 * shoreTile picks from a mask of land neighbours.
 */
package com.melroro.pz3d;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import zombie.GameTime;
import zombie.core.Core;
import zombie.core.textures.Texture;
import zombie.debug.DebugOptions;
import zombie.erosion.season.ErosionIceQueen;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.fboRenderChunk.FBORenderSnow;
import zombie.iso.weather.ClimateManager;

/**
 * Snow ground decals, read from the engine's own snow grid.
 */
final class GroundSnow {

    private GroundSnow() {
    }

    /**
     * Snow amount of the current cell, or 0 without a cell or with snow
     * turned off in the debug options.
     */
    static int amount() {
        IsoCell cell = IsoWorld.instance.currentCell;
        return cell == null || !DebugOptions.instance.weather.snow.getValue()
                ? 0 : cell.getSnowTarget();
    }

    /**
     * Key over every input of the decal set: calendar day, season, forced snow,
     * erosion snow and the snow amount.
     */
    static long revision() {
        GameTime time = GameTime.getInstance();
        ClimateManager climate = ClimateManager.getInstance();
        // Calendar date is packed as (year*12 + month)*32 + day; without a GameTime the day is 0.
        long day = time == null ? 0 : (time.getYear() * 12L + time.getMonth()) * 32 + time.getDay();
        int season = climate != null && climate.getSeason() != null
                ? climate.getSeason().getSeason() : 0;
        boolean areaMelt = ErosionIceQueen.instance != null && ErosionIceQueen.instance.isSnow();
        // Mixed-radix packing: season takes 8 slots, each flag 2 and the amount 128, so any input
        // change within those ranges changes the key. Example: day 10, season 2, no forced snow,
        // erosion snow on, amount 50 gives ((82*2+0)*2+1)*128+50 = 42162.
        return (((day * 8 + season) * 2 + (Core.getInstance().isForceSnow() ? 1 : 0))
                * 2 + (areaMelt ? 1 : 0)) * 128 + amount();
    }

    /**
     * Reads the engine's snow grid for one level at a time and turns its tiles
     * into ground decals; the grid is rebuilt when the level changes.
     */
    static final class Capture {
        private final int originX;
        private final int originY;
        private final int snowAmount;
        /**
         * MIN_VALUE matches no real level, so the first eligible square always builds the grid.
         */
        private int level = Integer.MIN_VALUE;
        private Texture[][][] tiles;
        private byte[][][] types;

        Capture(int originX, int originY) {
            // The origin is stored one square lower, so the origin square gets index 1 and its
            // neighbour at -1 gets index 0 for openGround; origin 100 and square 100 give index 1,
            // square 99 gives 0.
            this.originX = originX - 1;
            this.originY = originY - 1;
            // Fixed for the life of this capture; a later snow change needs a new Capture.
            this.snowAmount = amount();
        }

        /**
         * Appends this square's snow tiles at the given depth offset; water
         * squares get shoreline tiles instead.
         */
        void append(List<Ground.Tile> out, IsoGridSquare square, float lift, int offset) {
            if (snowAmount <= 0 || !eligible(square)) {
                return;
            }

            if (level != square.z) {
                // Called only for its side effect; the returned instance is not kept.
                FBORenderSnow.getInstance();
                try {
                    // The first use of Native runs its reflective lookup, and a failure there
                    // surfaces as an initializer error, not as the checked exception caught below.
                    Object grid = Native.GRID.newInstance(originX, originY, square.z, snowAmount);
                    tiles = (Texture[][][]) Native.TILES.get(grid);
                    types = (byte[][][]) Native.TYPES.get(grid);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("B42 snow grid capture", error);
                }
                level = square.z;
            }
            int x = square.x - originX;
            int y = square.y - originY;

            if (hasWater(square)) {
                // A water square with no snow in its own grid slot gets no shoreline.
                if (tiles[x][y][0] == null) {
                    return;
                }
                // Bit 0 is the neighbour at y-1, bit 1 at x+1, bit 2 at y+1 and bit 3 at x-1. A
                // bit is set when that neighbour exists, is not water, and either this cell or
                // that cell is open ground.
                int mask = 0;
                for (int direction = 0; direction < 4; direction++) {
                    int dx = direction == 1 ? 1 : direction == 3 ? -1 : 0;
                    int dy = direction == 2 ? 1 : direction == 0 ? -1 : 0;
                    IsoGridSquare neighbour = NativeCaptureReads.square(IsoWorld.instance.currentCell,
                            square.x + dx, square.y + dy, square.z);
                    if (neighbour != null && !hasWater(neighbour)
                            && (openGround(x, y) || openGround(x + dx, y + dy))) {
                        mask |= 1 << direction;
                    }
                }
                // Slots 0 and 1 each ask shoreTile for a variant; most masks fill only slot 0,
                // while land on opposite sides fills both.
                for (int tile = 0; tile < 2; tile++) {
                    int variant = shoreTile(mask, square.x + square.y, tile);
                    if (variant >= 0) {
                        addTile(out, square, lift, offset + tile,
                                Texture.getSharedTexture("e_newsnow_ground_1_" + variant));
                    }
                }
                return;
            }
            // Dry squares take both grid slots as they are; addTile drops null slots.
            for (int tile = 0; tile < 2; tile++) {
                addTile(out, square, lift, offset + tile, tiles[x][y][tile]);
            }
        }

        private boolean openGround(int x, int y) {
            // Open ground means grid type 0 with a tile present.
            return types[x][y][0] == 0 && tiles[x][y][0] != null;
        }
    }

    private static void addTile(List<Ground.Tile> out, IsoGridSquare square,
                                float lift, int offset, Texture texture) {
        // Textures not yet loaded are skipped, not queued, so they can only appear in a later
        // build.
        if (texture == null || !texture.isReady()) {
            return;
        }
        out.add(new Ground.Tile(square.x, square.y, lift, texture, true,
                Math.max(1, offset), false, solid(texture.getName())));
    }

    static boolean solid(String name) {
        return "e_newsnow_ground_1_40".equals(name) || "e_newsnow_ground_1_41".equals(name)
                || "e_newsnow_ground_1_42".equals(name) || "e_newsnow_ground_1_43".equals(name);
    }

    /** Shoreline tile index for a mask of land neighbours, or -1 for none. */
    static int shoreTile(int mask, int seed, int tile) {
        // Example: mask 3 (land at y-1 and x+1), seed 7, slot 0 gives 19 + floorMod(7,3)*4 = 23.
        // floorMod keeps negative seeds in 0..2, so the variants spread over three rows of four.
        if (mask == 0) {
            return -1;
        }
        // Masks 5 and 10 are land on two opposite sides, and they are the only masks that yield a
        // tile for slot 1.
        if (mask == 5 || mask == 10) {
            int base = mask == 5
                    ? (tile == 0 ? 28 : 31)
                    : (tile == 0 ? 29 : 30);
            return base + Math.floorMod(seed, 3) * 4;
        }
        if (tile != 0) {
            return -1;
        }
        if (mask == 15) {
            // With land on all four sides, the seed picks one of four variants.
            return Math.floorMod(seed, 4);
        }
        int base = switch (mask) {
            case 1 -> 28;
            case 2 -> 30;
            case 3 -> 19;
            case 4 -> 31;
            case 6 -> 17;
            case 7 -> 6;
            case 8 -> 29;
            case 9 -> 16;
            case 11 -> 7;
            case 12 -> 18;
            case 13 -> 4;
            case 14 -> 5;
            // Every mask from 1 to 14 other than 5 and 10 has a case, so this only fires for
            // values outside 0..15.
            default -> throw new IllegalArgumentException("Snow shoreline mask: " + mask);
        };
        return base + Math.floorMod(seed, 3) * 4;
    }

    static boolean eligible(IsoGridSquare square) {
        // Squares inside a room, or without both the exterior and solid-floor flags, take no snow.
        return square.getRoom() == null
                && square.getProperties().has(IsoFlagType.exterior)
                && square.getProperties().has(IsoFlagType.solidfloor);
    }

    /** Water by the square's flag, or by a valid water layer. */
    private static boolean hasWater(IsoGridSquare square) {
        return square.getProperties().has(IsoFlagType.water)
                || (square.getWater() != null && square.getWater().isValid());
    }

    /** Reflective access to the engine's private snow grid. */
    private static final class Native {
        static final Constructor<?> GRID;
        static final Field TILES;
        static final Field TYPES;

        static {
            // Any lookup failure aborts class initialisation, and later uses of Native then fail
            // with NoClassDefFoundError.
            try {
                Class<?> grid = Class.forName("zombie.iso.fboRenderChunk.FBORenderSnow$SnowGrid");
                GRID = grid.getDeclaredConstructor(int.class, int.class, int.class, int.class);
                GRID.setAccessible(true);
                TILES = grid.getDeclaredField("grid");
                TILES.setAccessible(true);
                TYPES = grid.getDeclaredField("gridType");
                TYPES.setAccessible(true);
            } catch (ReflectiveOperationException error) {
                throw new ExceptionInInitializerError(error);
            }
        }
    }
}
