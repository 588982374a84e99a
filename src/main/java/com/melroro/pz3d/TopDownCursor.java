/*
 * Gathers the top-down cursor's placement marks for one frame. begin clears them when placement is
 * allowed, and each cursor sprite draw goes through ghost: floor cursor tiles become one-tile
 * marks coloured by style, intent and validity, while other sprites go to CursorPlacement.sprite.
 * capture prefers CursorPlacement's example cells, otherwise it returns the recorded marks
 * deduplicated by position and size. draw hands them to PlacementOverlay.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joml.Matrix4f;

import zombie.iso.IsoDirections;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.sprite.IsoSprite;

/** Collects the floor placement marks drawn by the top-down cursor. */
public final class TopDownCursor {
    record Mark(float x, float y, float z, float width, float depth, float height,
                PlacementTool.Style style, PlacementTool.Color color) {
    }

    /**
     * Shared by begin, ghost, addFloor and capture; it is only cleared when begin is called with
     * allowed true.
     */
    private static final List<Mark> marks = new ArrayList<>();

    public static void begin(boolean allowed) {
        if (allowed) {
            marks.clear();
            CursorPlacement.begin();
        }
    }

    /**
     * Returns false only when the mod is inactive or the call has neither 7 nor 9 arguments;
     * otherwise the draw counts as handled. tileIndex is 3 for 7 arguments and 5 for 9.
     */
    public static boolean ghost(IsoSprite sprite, Object[] args) {
        if (!Main.active()) return false;
        if (args.length != 7 && args.length != 9) return false;
        var texture = sprite.getTextureForCurrentFrame(IsoDirections.N);
        var name = texture == null ? null : texture.getName();
        int tileIndex = args.length - 4;
        // && binds tighter than ||: the sprite is a floor cursor either by texture name, or as a
        // solid floor drawn with args[tileIndex + 3] equal to .25.
        boolean floor = name != null && name.contains("FloorTileCursor")
                || sprite.getProperties().has(IsoFlagType.solidfloor)
                && Math.abs(number(args[tileIndex + 3]) - 0.25f) < .001f;
        if (!floor) {
            CursorPlacement.sprite(sprite, args);
            return true;
        }
        var config = CursorPlacement.config();
        // While CursorPlacement is targeting, its verdict is used; otherwise the tile is valid
        // when args[tileIndex] does not exceed args[tileIndex + 1].
        boolean valid = CursorPlacement.targeting()
                ? CursorPlacement.valid()
                : number(args[tileIndex]) <= number(args[tileIndex + 1]);
        // The level argument is multiplied by the level height 2.44949 to get world height. The
        // mark covers one tile and one full level.
        if (CursorPlacement.floor) marks.add(new Mark(number(args[0]), number(args[1]),
                number(args[2]) * 2.44949f, 1f, 1f, 2.44949f,
                config.style(), config.style().color(config.intent(), valid)));
        return true;
    }

    static void addFloor(float x, float y, float z, float width, float depth, float height) {
        var config = CursorPlacement.config();
        marks.add(new Mark(x, y, z * 2.44949f, width, depth, height,
                config.style(), CursorPlacement.color()));
    }

    private static float number(Object value) {
        return ((Number) value).floatValue();
    }

    static List<Mark> capture() {
        if (!CursorPlacement.active()) return List.of();
        var examples = CursorPlacement.exampleCells();
        if (examples != null) return examples;
        var unique = new LinkedHashMap<String, Mark>();
        // The key ignores height, style and colour. A later duplicate replaces the value but keeps
        // the first one's position in insertion order.
        for (var mark : marks) unique.put(mark.x + ":" + mark.y + ":" + mark.z
                + ":" + mark.width + ":" + mark.depth, mark);
        return List.copyOf(unique.values());
    }

    static void draw(List<Mark> source, Matrix4f projectionView,
                     WorldMirror.Scene scene, float lift, float screenX) throws Exception {
        PlacementOverlay.draw(source, projectionView, scene);
    }

    private TopDownCursor() {
    }
}
