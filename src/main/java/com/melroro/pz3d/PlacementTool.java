/*
 * Turns a pointer ray or a requested point into a placement pose and a model matrix for a ghost
 * preview. solve intersects the ray with the working plane and hands the hit to constrain.
 * constrain projects the hit into the plane's tangent/bitangent/normal frame, snaps and masks each
 * axis, optionally locks it to the nearest Slot, then checks bounds, reach and the caller's
 * validity flag. transform builds a matrix from that frame and the resulting Pose. read builds a
 * Config from a Kahlua table, falling back field by field to a floor-plane default, and the record
 * constructors reject non-finite or out-of-range values.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Placement solver. A placement is described by {@link Constraints} (the allowed plane and
 * orientation, optional grid snapping, structural {@link Slot}s, an interaction distance cap) and
 * {@link Style} (how cells, geometry and the ghost colour render).
 */
public final class PlacementTool {
    /**
     * BUILD shares the place colour in Style.color; each other intent has its own colour.
     */
    public enum Intent { PLACE, MOVE, REMOVE, BUILD }
    public enum Cells { NONE, BASE, VOLUME }

    /**
     * vector() returns a fresh Vector3f on every call, so the code below can mutate the result in
     * place with sub and fma without touching the record.
     */
    public record Point(float x, float y, float z) {
        Vector3f vector() { return new Vector3f(x, y, z); }
        static Point of(Vector3f vector) { return new Point(vector.x, vector.y, vector.z); }
    }

    public record Axes(boolean u, boolean v, boolean normal) {}

    /**
     * A flat working plane: its origin/normal/tangent frame, which of the in-plane axes and the
     * normal steer the position, and the snap {@code step} along each. {@code normal} must be a unit
     * vector perpendicular to {@code tangent}; the bitangent is derived as {@code normal × tangent}.
     * {@code reach} caps the distance from the reach point ({@code 0} = unlimited). When {@code slots}
     * are given, the position snaps to the nearest slot within {@code slotRadius}.
     */
    public record Constraints(Point origin, Point normal, Point tangent,
                              Axes translation, Axes rotation, Point step,
                              float minU, float maxU, float minV, float maxV,
                              float reach, List<Slot> slots, float slotRadius) {
        public Constraints {
            // Rejects frames that are not unit length or not perpendicular within 0.001, because
            // constrain and transform use tangent, normal × tangent and normal as an orthonormal
            // basis.
            if (!origin.vector().isFinite() || !normal.vector().isFinite() || !tangent.vector().isFinite()
                || normal.vector().lengthSquared() < 0.99F
                || Math.abs(normal.vector().length() - 1F) > 0.001F
                || Math.abs(tangent.vector().length() - 1F) > 0.001F
                || Math.abs(normal.vector().dot(tangent.vector())) > 0.001F) {
                throw new IllegalArgumentException("Placement surface requires an orthonormal frame");
            }
            // The bounds are checked through their sum, which is non-finite whenever any one of
            // them is NaN or infinite.
            if (!step.vector().isFinite() || step.x < 0F || step.y < 0F || step.z < 0F
                || !Float.isFinite(minU + maxU + minV + maxV + reach + slotRadius) || minU > maxU || minV > maxV
                || reach < 0F || slotRadius < 0F) {
                throw new IllegalArgumentException("Invalid placement bounds");
            }
            // Slots are copied into an immutable list before they are validated, so later changes
            // to the caller's list do not reach the solver; List.copyOf also throws on a null
            // element.
            slots = List.copyOf(slots);
            if (slots.size() > 256) throw new IllegalArgumentException("Too many placement slots");
            for (Slot slot : slots) {
                if (!slot.position.vector().isFinite() || !slot.rotation.vector().isFinite()) {
                    throw new IllegalArgumentException("Invalid placement slot");
                }
            }
        }

        /**
         * A horizontal plane at height floorZ with tangent +X, which makes the bitangent +Y.
         * Position moves freely in u and v, only rotation about the vertical normal is kept, there
         * is no snapping, bounds are ±100000, reach is unlimited and there are no slots.
         */
        static Constraints floor(float floorZ) {
            return new Constraints(new Point(0F, 0F, floorZ), new Point(0F, 0F, 1F), new Point(1F, 0F, 0F),
                new Axes(true, true, false), new Axes(false, false, true), new Point(0F, 0F, 0F),
                -100_000F, 100_000F, -100_000F, 100_000F, 0F, List.of(), 0.5F);
        }
    }

    public record Slot(Point position, Point rotation) {}

    public record Color(float r, float g, float b) {
        public Color {
            if (!Float.isFinite(r + g + b) || r < 0F || g < 0F || b < 0F || r > 1F || g > 1F || b > 1F) {
                throw new IllegalArgumentException("Invalid placement color");
            }
        }
    }

    /**
     * How the ghost looks, separate from where the cursor can go: how the footprint {@link Cells}
     * are drawn, the alpha values for cells, fills, the object and the preview, and the colour used
     * for each intent and for an invalid placement.
     */
    public record Style(Cells cells, float cellAlpha, float fillAlpha, float objectAlpha,
                        float objectFill, float previewAlpha,
                        Color place, Color move, Color remove, Color invalid) {
        public Style {
            for (float alpha : new float[] {cellAlpha, fillAlpha, objectAlpha, objectFill, previewAlpha}) {
                if (!Float.isFinite(alpha) || alpha < 0F || alpha > 1F) {
                    throw new IllegalArgumentException("Invalid placement alpha");
                }
            }
        }

        /**
         * An invalid pose always takes the invalid colour, whatever the intent.
         */
        Color color(Intent intent, boolean valid) {
            return !valid ? invalid : switch (intent) {
                case PLACE, BUILD -> place;
                case MOVE -> move;
                case REMOVE -> remove;
            };
        }

        static Style defaults() {
            return new Style(Cells.BASE, 0.8F, 0F, 1F, 0F, 0.75F, new Color(0F, 1F, 0F),
                new Color(0F, 1F, 1F), new Color(1F, 0.85F, 0.1F), new Color(1F, 0F, 0.0F));
        }
    }

    public record Cell(float x, float y, float z, float width, float depth, float height) {
        public Cell {
            if (!Float.isFinite(x + y + z + width + depth + height) || width <= 0F || depth <= 0F || height <= 0F) {
                throw new IllegalArgumentException("Invalid placement cell");
            }
        }
    }

    /**
     * The footprint is copied into an immutable list the same way as slots and is capped at 256
     * cells.
     */
    public record Config(Intent intent, Constraints constraints, Style style, List<Cell> footprint) {
        public Config {
            footprint = List.copyOf(footprint);
            if (footprint.size() > 256) throw new IllegalArgumentException("Too many placement cells");
        }

        static Config defaults(float floorZ) {
            return new Config(Intent.PLACE, Constraints.floor(floorZ), Style.defaults(),
                List.of(new Cell(0F, 0F, 0F, 1F, 1F, 1F)));
        }
    }

    /**
     * slot is the index of the chosen or nearest slot, or -1 when the constraints have no slots or
     * the ray was rejected; every valid pose has an empty reason.
     */
    public record Pose(Point position, Point rotation, boolean valid, String reason, int slot) {}

    /**
     * Ray–plane intersection: distance = ((origin − rayOrigin)·normal) / (direction·normal). A
     * view at z=10 looking along (0,0,−1) at the default floor at z=0 gives −10 / −1 = 10. A
     * near-parallel ray, a plane behind the view or a distance above 300 yields a rejected pose at
     * the plane origin.
     */
    static Pose solve(Config config, Camera.View view, Point rotation, Point reachFrom, boolean finalValid) {
        Constraints plane = config.constraints;
        Vector3f normal = plane.normal.vector();
        float denominator = view.direction().dot(normal);
        if (Math.abs(denominator) < 0.00001F) return rejectedPose(plane, "parallel");
        float distance = plane.origin.vector().sub(view.origin()).dot(normal) / denominator;
        if (!Float.isFinite(distance) || distance < 0F || distance > 300F) {
            return rejectedPose(plane, "ray");
        }

        // The view origin is copied before fma adds distance × direction, so the view's own vector
        // is left unchanged.
        Vector3f hit = new Vector3f(view.origin()).fma(distance, view.direction());
        return constrain(config, Point.of(hit), rotation, reachFrom, finalValid);
    }

    /**
     * The hit becomes (u, v, n) offsets along tangent, bitangent and normal from the plane origin.
     * Disabled translation axes become 0, and enabled ones are rounded to their step. Bounds use
     * the snapped u and v, so snapping can move a point into or out of range. Rotation keeps only
     * the components whose rotation axis is enabled.
     */
    static Pose constrain(Config config, Point requestedHit, Point rotation,
                          Point reachFrom, boolean finalValid) {
        if (!requestedHit.vector().isFinite() || !rotation.vector().isFinite() || !reachFrom.vector().isFinite()) {
            throw new IllegalArgumentException("Invalid placement request");
        }
        Constraints plane = config.constraints;
        Vector3f tangent = plane.tangent.vector();
        Vector3f normal = plane.normal.vector();
        Vector3f bitangent = new Vector3f(normal).cross(tangent);
        Vector3f relative = requestedHit.vector().sub(plane.origin.vector());
        float u = plane.translation.u ? snap(relative.dot(tangent), plane.step.x) : 0F;
        float v = plane.translation.v ? snap(relative.dot(bitangent), plane.step.y) : 0F;
        float n = plane.translation.normal ? snap(relative.dot(normal), plane.step.z) : 0F;
        boolean inBounds = u >= plane.minU && u <= plane.maxU && v >= plane.minV && v <= plane.maxV;
        Vector3f hit = plane.origin.vector().fma(u, tangent).fma(v, bitangent).fma(n, normal);
        Point pose = new Point(plane.rotation.u ? rotation.x : 0F,
            plane.rotation.v ? rotation.y : 0F, plane.rotation.normal ? rotation.z : 0F);
        int slotIndex = -1;
        // Slots override the free position. The nearest slot by squared distance wins, and on ties
        // the earlier index is kept because the comparison is strict.
        if (!plane.slots.isEmpty()) {
            float best = Float.POSITIVE_INFINITY;
            for (int i = 0; i < plane.slots.size(); i++) {
                float distance = hit.distanceSquared(plane.slots.get(i).position.vector());
                if (distance < best) {
                    best = distance;
                    slotIndex = i;
                }
            }
            // If even the nearest slot is outside slotRadius, the pose comes back invalid at that
            // slot with reason slot, before reach and the caller's flag are checked.
            if (best > plane.slotRadius * plane.slotRadius) {
                Slot slot = plane.slots.get(slotIndex);
                return new Pose(slot.position, slot.rotation, false, "slot", slotIndex);
            }
            Slot slot = plane.slots.get(slotIndex);
            hit = slot.position.vector();
            pose = slot.rotation;
            Vector3f relativeSlot = new Vector3f(hit).sub(plane.origin.vector());
            // Bounds are recomputed from the slot's own u and v projection, because its position
            // replaces the snapped hit; its normal offset is not checked.
            inBounds = relativeSlot.dot(tangent) >= plane.minU
                && relativeSlot.dot(tangent) <= plane.maxU
                && relativeSlot.dot(bitangent) >= plane.minV
                && relativeSlot.dot(bitangent) <= plane.maxV;
        }
        // A reach of 0 means no limit. Otherwise squared distances are compared, so reach 3
        // accepts a hit up to 9 squared units from reachFrom.
        boolean inReach = plane.reach == 0F || hit.distanceSquared(reachFrom.vector()) <= plane.reach * plane.reach;
        boolean valid = hit.isFinite() && inBounds && inReach && finalValid;
        // Only the first failing check is named, in the order bounds, distance, native.
        return new Pose(Point.of(hit), pose, valid,
            !inBounds ? "bounds" : !inReach ? "distance" : !finalValid ? "native" : "", slotIndex);
    }

    private static Pose rejectedPose(Constraints plane, String reason) {
        return new Pose(plane.origin, new Point(0F, 0F, 0F), false, reason, -1);
    }

    /**
     * Rounds to the nearest multiple of step: 1.3 with step 0.5 gives round(2.6)·0.5 = 1.5. A zero
     * step returns the value unchanged.
     */
    private static float snap(float value, float step) {
        return step > 0F ? Math.round(value / step) * step : value;
    }

    /**
     * The upper 3×3 maps local X, Y and Z onto tangent, bitangent and normal, and the last column
     * places the origin at the pose position. rotateXYZ post-multiplies, so the pose rotation, in
     * radians, turns the object about the plane's own axes.
     */
    static Matrix4f transform(Config config, Pose pose) {
        Vector3f tangent = config.constraints.tangent.vector();
        Vector3f normal = config.constraints.normal.vector();
        Vector3f bitangent = new Vector3f(normal).cross(tangent);
        return new Matrix4f()
            .setColumn(0, new Vector4f(tangent, 0F))
            .setColumn(1, new Vector4f(bitangent, 0F))
            .setColumn(2, new Vector4f(normal, 0F))
            .setColumn(3, new Vector4f(pose.position.vector(), 1F))
            .rotateXYZ(pose.rotation.x, pose.rotation.y, pose.rotation.z);
    }

    /**
     * Every key is optional and falls back field by field to the defaults, some given here as
     * literals. Lua arrays are read from index 1 up to len(). A missing footprint keeps the single
     * default unit cell, while an empty one yields no cells. A value of the wrong Lua type fails
     * with ClassCastException, and an unknown cells or intent name fails with
     * IllegalArgumentException from valueOf.
     */
    static Config read(KahluaTable table, float floorZ) {
        if (table == null) return Config.defaults(floorZ);
        Config defaults = Config.defaults(floorZ);
        KahluaTable plane = child(table, "constraints");
        KahluaTable visual = child(table, "visual");
        Constraints dp = defaults.constraints;
        Style ds = defaults.style;
        List<Slot> slots = new ArrayList<>();
        KahluaTable slotTable = child(plane, "slots");
        if (slotTable != null) {
            for (int i = 1; i <= slotTable.len(); i++) {
                KahluaTable item = (KahluaTable) slotTable.rawget(i);
                slots.add(new Slot(point(item, "position", dp.origin), point(item, "rotation", new Point(0F, 0F, 0F))));
            }
        }
        Constraints resolvedPlane = new Constraints(
            point(plane, "origin", dp.origin), point(plane, "normal", dp.normal),
            point(plane, "tangent", dp.tangent), axes(plane, "translation", dp.translation),
            axes(plane, "rotation", dp.rotation), point(plane, "step", dp.step),
            real(plane, "minU", dp.minU), real(plane, "maxU", dp.maxU),
            real(plane, "minV", dp.minV), real(plane, "maxV", dp.maxV),
            real(plane, "reach", 0F), slots, real(plane, "slotRadius", 0.5F));
        // Names are upper-cased with Locale.ROOT, so a Lua string such as volume matches the enum
        // constant whatever the default locale.
        Style style = new Style(Cells.valueOf(string(visual, "cells", "base").toUpperCase(Locale.ROOT)),
            real(visual, "cellAlpha", ds.cellAlpha), real(visual, "fillAlpha", 0F),
            real(visual, "objectAlpha", 1F), real(visual, "objectFill", 0F),
            real(visual, "previewAlpha", 0.75F), color(visual, "place", ds.place),
            color(visual, "move", ds.move), color(visual, "remove", ds.remove), color(visual, "invalid", ds.invalid));
        List<Cell> footprint = new ArrayList<>();
        KahluaTable cells = child(table, "footprint");
        if (cells != null) {
            for (int i = 1; i <= cells.len(); i++) {
                KahluaTable item = (KahluaTable) cells.rawget(i);
                footprint.add(new Cell(real(item, "x", 0F), real(item, "y", 0F), real(item, "z", 0F),
                    real(item, "width", 1F), real(item, "depth", 1F), real(item, "height", 1F)));
            }
        }
        return new Config(Intent.valueOf(string(table, "intent", "place").toUpperCase(Locale.ROOT)),
            resolvedPlane, style, cells == null ? defaults.footprint : footprint);
    }

    /**
     * Returns null for a null table or a missing key, which lets the helpers below pass through
     * absent sub-tables.
     */
    private static KahluaTable child(KahluaTable table, String key) {
        return table == null ? null : (KahluaTable) table.rawget(key);
    }

    /**
     * Lua numbers arrive as Number, hence the cast and the conversion to float.
     */
    private static float real(KahluaTable table, String key, float fallback) {
        Object value = table == null ? null : table.rawget(key);
        return value == null ? fallback : ((Number) value).floatValue();
    }

    private static String string(KahluaTable table, String key, String fallback) {
        Object value = table == null ? null : table.rawget(key);
        return value == null ? fallback : value.toString();
    }

    /**
     * Each missing coordinate falls back to the matching component of fallback, so a table holding
     * only z overrides just that component.
     */
    private static Point point(KahluaTable table, String key, Point fallback) {
        KahluaTable child = child(table, key);
        return child == null ? fallback : new Point(real(child, "x", fallback.x),
            real(child, "y", fallback.y), real(child, "z", fallback.z));
    }

    private static Axes axes(KahluaTable table, String key, Axes fallback) {
        KahluaTable child = child(table, key);
        return child == null ? fallback : new Axes(flag(child, "u", fallback.u),
            flag(child, "v", fallback.v), flag(child, "normal", fallback.normal));
    }

    /**
     * This helper, unlike the others, needs a non-null table; axes calls it only after finding the
     * child.
     */
    private static boolean flag(KahluaTable table, String key, boolean fallback) {
        Object value = table.rawget(key);
        return value == null ? fallback : (Boolean) value;
    }

    /**
     * child may be null here; real then returns each fallback channel, so a missing colour table
     * reproduces fallback.
     */
    private static Color color(KahluaTable table, String key, Color fallback) {
        KahluaTable child = child(table, key);
        return new Color(real(child, "r", fallback.r), real(child, "g", fallback.g), real(child, "b", fallback.b));
    }

    private PlacementTool() {}
}
