/*
 * Turns the live ground items on given squares into static model props and flat icons for the 3D
 * renderer. For each item on its square, capture asks the Preparation for props and falls back to
 * an icon when the result is neither Ready nor Loading. It also records a Span of indices into the
 * snapshot lists and a pick box for that item. The selected and animated methods reuse those spans
 * to offset transforms by the live drop height, so spans and snapshot must come from the same
 * capture. The default preparation reads private renderer fields that are resolved in static
 * initializers, which throw if any field is missing.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.core.skinnedmodel.model.ItemModelRenderer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.textures.Texture;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.sprite.IsoSprite;

/** Projects live B42 ground items into world-space props and icons. */
final class WorldItems {
    /** Prepares the model props of a world item. */
    interface Preparation {
        ItemModelRenderer.RenderStatus prepare(
            IsoWorldInventoryObject object, List<WorldProps.Prop> output) throws Exception;
    }

    /** Exact world item and bounds. Rays use the live object altitude. */
    record Pick(IsoWorldInventoryObject object, Geometry.Box bounds) {
        /**
         * Returns infinity once the item has left its square. Lowering the ray source by the drop
         * offset is equivalent to raising the stored box to the item's current height.
         */
        float ray(Vector3f source, Vector3f direction, float maximum) {
            if (!present(object, object.getSquare()))
                return Float.POSITIVE_INFINITY;
            return bounds.ray(source.x, source.y, source.z - WorldDrops.offset(object),
                    direction.x, direction.y, direction.z, maximum);
        }
    }

    /** A rectangular ground icon. */
    record Icon(Texture texture, Matrix4f world, float r, float g, float b) {}

    /**
     * Defaults to prepareObject, and the other constructor lets a different preparation be
     * supplied.
     */
    private final WorldItems.Preparation preparation;
    /**
     * Created on first use and reused for every item that prepareObject handles.
     */
    private ItemModelRenderer renderer;
    /**
     * Shared by every preload call and reset after each one, so it carries no state between items.
     */
    private static ItemModelRenderer preloadRenderer;

    /**
     * Covers models from start inclusive to end exclusive in the snapshot's model list, plus an
     * index into its icon list, or -1 when the item has no icon.
     */
    private record Span(
            IsoWorldInventoryObject object,
            int start,
            int end,
            int icon
    ) {}

    private List<Pick> picks = List.of();

    record Snapshot(List<WorldProps.Prop> models, List<Icon> icons) {
        static final Snapshot EMPTY = new Snapshot(List.of(), List.of());
    }

    WorldItems() { preparation = this::prepareObject; }

    WorldItems(WorldItems.Preparation preparation) {
        this.preparation = preparation;
    }

    private Snapshot snapshot = Snapshot.EMPTY;

    /**
     * Returns only the chosen item's props and icon, raised by its current drop offset. The result
     * is empty if the item left its square or was not in the last capture. The search compares by
     * identity.
     */
    Snapshot selected(IsoWorldInventoryObject selected) {
        if (!present(selected, selected.getSquare())) return Snapshot.EMPTY;
        Span entry = null;
        for (Span span : spans) {
            if (span.object == selected) { entry = span; break; }
        }
        if (entry == null) return Snapshot.EMPTY;
        float elevation = WorldDrops.offset(selected);
        List<WorldProps.Prop> models = new ArrayList<>();
        // These indices stay valid even when capture kept the older equal snapshot, because equal
        // lists hold the same entries at the same positions.
        for (int i = entry.start; i < entry.end; i++) {
            WorldProps.Prop source = snapshot.models().get(i);
            models.add(new WorldProps.Prop(source.model(), source.texture(),
                    new Matrix4f(source.world()).translateLocal(0f, 0f, elevation),
                    source.r(), source.g(), source.b()));
        }
        List<Icon> icons = new ArrayList<>();
        if (entry.icon >= 0) {
            Icon source = snapshot.icons().get(entry.icon);
            icons.add(new Icon(source.texture(),
                    new Matrix4f(source.world()).translateLocal(0f, 0f, elevation),
                    source.r(), source.g(), source.b()));
        }
        return new Snapshot(List.copyOf(models), List.copyOf(icons));
    }

    /** Pick targets from the last capture. */
    List<Pick> picks() { return picks; }

    /**
     * Item full types that have already been logged, so each failing type is printed once.
     */
    private final Set<String> reported = new HashSet<>();
    /**
     * Items that were falling at capture time. This is a subset of spans, with the same indices.
     */
    private List<Span> animatedSpans = List.of();
    private List<Span> spans = List.of();
    // Private renderer fields read through reflection.
    private static final Field M = field(ItemModelRenderer.class, "model");
    private static final Field T = field(ItemModelRenderer.class, "transform");
    private static final Field WEAPON_PARTS = field(ItemModelRenderer.class, "weaponParts");
    private static final Field TINT_R = field(ItemModelRenderer.class, "tintR");
    private static final Field TINT_G = field(ItemModelRenderer.class, "tintG");
    private static final Field TINT_B = field(ItemModelRenderer.class, "tintB");

    /**
     * The nested parameter class is looked up by name, and if it is absent, class initialization
     * fails.
     */
    private static final Class<?> WEAPON_PART = weaponClass();
    private static final Field PART_MODEL = field(WEAPON_PART, "model");
    private static final Field PART_TRANSFORM = field(WEAPON_PART, "transform");

    private static Class<?> weaponClass() {
        try { return Class.forName(ItemModelRenderer.class.getName() + "$WeaponPartParams"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field result = type.getDeclaredField(name);
            result.setAccessible(true);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("B42 item renderer: " + name, e);
        }
    }

    /** Captures the items on the given squares and rebuilds spans and picks. */
    Snapshot capture(Iterable<IsoGridSquare> squares) {
        List<WorldProps.Prop> models = new ArrayList<>();
        List<Icon> icons = new ArrayList<>();
        List<Span> animated = new ArrayList<>();
        List<Span> owned = new ArrayList<>();
        List<Pick> picks = new ArrayList<>();
        // Uses identity rather than equals, so an object listed on several squares is captured
        // only once.
        Set<IsoWorldInventoryObject> visited =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (IsoGridSquare square : squares) {
            ArrayList<IsoWorldInventoryObject> objects = square.getWorldObjects();
            for (IsoWorldInventoryObject object : objects) {
            // Skip objects not on this square and objects already captured.
            if (!present(object, square) || !visited.add(object)) continue;
            int modelStart = models.size(), iconStart = icons.size();
            // Stays Failed when the preparation throws, which sends the item to the icon fallback.
            ItemModelRenderer.RenderStatus status = ItemModelRenderer.RenderStatus.Failed;
            try {
                status = preparation.prepare(object, models);
            } catch (Exception e) {
                String type = object.getItem().getFullType();
                if (reported.add(type))
                    System.err.println("[pz3d] World item fallback " + type + ": " + e);
            }
            // An item that is Loading gets no fallback icon. With prepareObject it also gets no
            // model, so it stays invisible until a later capture finds it Ready.
            if (status != ItemModelRenderer.RenderStatus.Ready
                    && status != ItemModelRenderer.RenderStatus.Loading) {
                Icon icon = icon(object);
                if (icon != null) icons.add(icon);
            }
            // The drop is marked visible once it produced any model or icon.
            if (models.size() > modelStart || icons.size() > iconStart)
                WorldDrops.visualReady(object);
            // Bounds are null when the item produced nothing, and then no pick target exists for
            // it.
            Geometry.Box bounds = bounds(models.subList(modelStart, models.size()),
                    icons.subList(iconStart, icons.size()));
            if (bounds != null) picks.add(new Pick(object, bounds));
            owned.add(new Span(object, modelStart, models.size(),
                    icons.size() > iconStart ? iconStart : -1));
            // Falling items are listed separately so that animated can move them every frame
            // without a new capture.
            if (WorldDrops.falling(object))
                animated.add(new Span(object, modelStart, models.size(),
                        icons.size() > iconStart ? iconStart : -1));
            }
        }
        animatedSpans = List.copyOf(animated);
        spans = List.copyOf(owned);
        this.picks = List.copyOf(picks);
        Snapshot next = new Snapshot(List.copyOf(models), List.copyOf(icons));
        // An unchanged capture returns the same Snapshot instance as before.
        if (!next.equals(snapshot)) snapshot = next;
        return snapshot;
    }

    /** Replaces only falling item transforms. Picks are rebuilt in {@link #capture}. */
    Snapshot animated() {
        // Each call offsets the captured transforms afresh instead of adding to earlier offsets,
        // because snapshot itself is never updated here.
        if (animatedSpans.isEmpty()) return snapshot;
        List<WorldProps.Prop> models = new ArrayList<>(snapshot.models());
        List<Icon> icons = new ArrayList<>(snapshot.icons());
        boolean changed = false;
        for (Span span : animatedSpans) {
            if (!present(span.object, span.object.getSquare())) {
                changed = true;
                // Removed items are nulled rather than deleted, so the indices of later spans stay
                // correct until the final filter. For example, if the span for items 2 to 4 is
                // nulled, a later span starting at 5 still finds its props.
                for (int i = span.start; i < span.end; i++) models.set(i, null);
                if (span.icon >= 0) icons.set(span.icon, null);
                continue;
            }
            float animation = WorldDrops.offset(span.object);
            // Items with no remaining offset keep their captured transforms.
            if (animation <= 0f) continue;
            changed = true;
            for (int i = span.start; i < span.end; i++) {
                WorldProps.Prop source = models.get(i);
                models.set(i, new WorldProps.Prop(source.model(), source.texture(),
                        new Matrix4f(source.world()).translateLocal(0f, 0f, animation),
                        source.r(), source.g(), source.b()));
            }
            if (span.icon >= 0) {
                Icon source = icons.get(span.icon);
                icons.set(span.icon, new Icon(source.texture(),
                        new Matrix4f(source.world()).translateLocal(0f, 0f, animation),
                        source.r(), source.g(), source.b()));
            }
        }
        return changed ? new Snapshot(models.stream().filter(Objects::nonNull).toList(),
                icons.stream().filter(Objects::nonNull).toList()) : snapshot;
    }

    /** Current world membership matches the vanilla square and inventory-item bindings. */
    static boolean present(IsoWorldInventoryObject object, IsoGridSquare square) {
        // An object counts as present only if it is not being removed, sits on the given square,
        // and is still its item's world item.
        return object != null && square != null && !object.removeProcess
                && object.getSquare() == square && object.getItem() != null
                && object.getItem().getWorldItem() == object;
    }

    /** Conservative visual and interaction envelope in world space. */
    static Geometry.Box bounds(List<WorldProps.Prop> models, List<Icon> icons) {
        // Starting from infinite extremes means empty input stays non-finite and returns null.
        Vector3f lower = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f upper = new Vector3f(Float.NEGATIVE_INFINITY);
        for (WorldProps.Prop prop : models) {
            if (prop.model().mesh != null) {
                expandBounds(prop.world(), prop.model().mesh.minXyz,
                        prop.model().mesh.maxXyz, lower, upper);
            }
        }
        // Icons are unit quads centred on their origin, the same corners that vertices uses.
        Vector3f lowerIcon = new Vector3f(-0.5f, -0.5f, 0f);
        Vector3f upperIcon = new Vector3f(0.5f, 0.5f, 0f);
        for (Icon icon : icons)
            expandBounds(icon.world(), lowerIcon, upperIcon, lower, upper);
        if (!lower.isFinite() || !upper.isFinite()) return null;
        // Pads 0.045 on each horizontal side, 0.025 below and 0.065 above. For example, an
        // untransformed icon gives x from -0.545 to 0.545 and z from -0.025 to 0.065.
        return new Geometry.Box(lower.x - .045f, lower.y - .045f, lower.z - .025f,
                upper.x + .045f, upper.y + .045f, upper.z + .065f, 0f, 0f, 0f, false);
    }

    private static void expandBounds(Matrix4f transform, Vector3f lower, Vector3f upper,
                                     Vector3f outputLower, Vector3f outputUpper) {
        // Bits 0, 1 and 2 of the corner number choose x, y and z respectively. Transforming all
        // eight corners yields an axis-aligned box that encloses the rotated box.
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = transform.transformPosition(new Vector3f(
                    (corner & 1) == 0 ? lower.x : upper.x,
                    (corner & 2) == 0 ? lower.y : upper.y,
                    (corner & 4) == 0 ? lower.z : upper.z));
            outputLower.min(point);
            outputUpper.max(point);
        }
    }

    /** Warms the item's model through a separate renderer whose state is reset afterwards. */
    static void preload(InventoryItem item, IsoGridSquare square) {
        // Renders once at the square's centre with the same trailing arguments that prepareObject
        // uses.
        if (square == null || !ItemModelRenderer.itemHasModel(item)) return;
        if (preloadRenderer == null) preloadRenderer = new ItemModelRenderer();
        try {
            preloadRenderer.renderMain(item, square, square, square.x + 0.5f,
                    square.y + 0.5f, square.z, 0f, -1f, false);
        } finally {
            preloadRenderer.reset();
        }
    }

    private ItemModelRenderer.RenderStatus prepareObject(
            IsoWorldInventoryObject object, List<WorldProps.Prop> output)
            throws IllegalAccessException {
        // Returns NoModel when the item has no model, or when the loaded model is not static or
        // lacks a texture. Returns Loading when the renderer is ready but appendPrepared finds an
        // unready texture.
        if (!ItemModelRenderer.itemHasModel(object.getItem()))
            return ItemModelRenderer.RenderStatus.NoModel;
        if (renderer == null) renderer = new ItemModelRenderer();
        IsoGridSquare square = object.getSquare();
        InventoryItem item = object.getItem();
        ItemModelRenderer.RenderStatus status = renderer.renderMain(item, square, square,
                object.getWorldPosX(), object.getWorldPosY(), object.getWorldPosZ(),
                0f, -1f, false);
        if (status != ItemModelRenderer.RenderStatus.Ready) return status;
        Model model = (Model) M.get(renderer);
        if (model == null || !model.isStatic || model.tex == null)
            return ItemModelRenderer.RenderStatus.NoModel;
        // Uses the angle that renderMain has just left on the renderer.
        return appendPrepared(renderer, placement(object.getWorldPosX(), object.getWorldPosY(),
                object.getWorldPosZ(), renderer.angle), output)
                ? ItemModelRenderer.RenderStatus.Ready : ItemModelRenderer.RenderStatus.Loading;
    }

    /** Appends the prepared main model and its ready weapon parts. */
    static boolean appendPrepared(
            ItemModelRenderer renderer, Matrix4f groundTransform, List<WorldProps.Prop> props)
            throws IllegalAccessException {
        // Appends nothing and returns false when the main model is not usable yet. Weapon parts
        // are checked one by one, and parts that are not ready are skipped while the rest are
        // still appended.
        Model model = (Model) M.get(renderer);
        if (model == null || !model.isStatic || model.tex == null) return false;
        if (!model.tex.isReady()) return false;
        props.add(new WorldProps.Prop(model, model.tex,
                new Matrix4f(groundTransform).mul((Matrix4f) T.get(renderer)),
                TINT_R.getFloat(renderer), TINT_G.getFloat(renderer),
                TINT_B.getFloat(renderer)));
        @SuppressWarnings("unchecked")
        List<Object> parts = (List<Object>) WEAPON_PARTS.get(renderer);
        if (parts == null) return true;
        for (Object part : parts) {
            Model partModel = (Model) PART_MODEL.get(part);
            if (partModel != null && partModel.isStatic && partModel.tex != null
                    && partModel.tex.isReady()) {
                // Parts are built with the Prop constructor that takes no tint values.
                props.add(new WorldProps.Prop(partModel, partModel.tex,
                        new Matrix4f(groundTransform).mul((Matrix4f) PART_TRANSFORM.get(part))));
            }
        }
        return true;
    }

    static Matrix4f placement(float x, float y, float z, Vector3f angle) {
        float toRad = (float) (Math.PI / 180.0);
        // Height is scaled by the same factor used for icons, and the angles are converted from
        // degrees and applied in X, Y, Z order.
        return ViewMath.model(x, y, z * 2.44949f, 3.1415927f)
                .rotateXYZ(angle.x * toRad, angle.y * toRad, angle.z * toRad);
    }

    static Icon icon(IsoWorldInventoryObject object) {
        InventoryItem item = object.getItem();
        IsoSprite sprite = object.getSprite();
        Texture texture = sprite == null ? null
                : sprite.getTextureForCurrentFrame(object.getDir(), object);
        // Prefers the sprite's current frame and falls back to the item's own texture. If neither
        // is ready, no icon is made.
        if (texture == null || !texture.isReady()) texture = item.getTex();
        if (texture == null || !texture.isReady()) return null;
        float worldScale = item.getScriptItem() == null
                ? 1f : item.getScriptItem().scaleWorldIcon;
        // Converts texture pixels to world units at 96 per unit. For example, a 48-pixel-wide
        // texture at scale 1 gives a width of 0.5.
        float width = texture.getWidth() * worldScale / 96f;
        float height = texture.getHeight() * worldScale / 96f;
        Matrix4f matrix = new Matrix4f()
                .translation(object.getWorldPosX(), object.getWorldPosY(),
                        object.getWorldPosZ() * 2.44949f + 0.012f)
                .rotateZ((float) Math.toRadians(item.worldZRotation))
                .scale(width, height, 1f);
        return new Icon(texture, matrix, item.getColorRed(), item.getColorGreen(),
                item.getColorBlue());
    }

    /**
     * Builds two triangles from corners 0, 1, 2 and 0, 2, 3, where corner 0 is top-left and the
     * order runs clockwise. Each vertex holds 10 floats: position, texture coordinates, the
     * material's texture rectangle as xStart, yStart, xEnd, yEnd, and a constant 1.
     */
    static float[] vertices(Icon icon) {
        Ground.Material material = Ground.Material.capture(icon.texture());
        float[] vertices = new float[6 * 10];
        int offset = 0;
        for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
            boolean right = corner == 1 || corner == 2;
            boolean bottom = corner >= 2;
            Vector3f point = icon.world().transformPosition(new Vector3f(
                    right ? .5f : -.5f, bottom ? -.5f : .5f, 0f));
            vertices[offset++] = point.x;
            vertices[offset++] = point.y;
            vertices[offset++] = point.z;
            vertices[offset++] = right ? material.getXEnd() : material.getXStart();
            // The bottom edge takes yStart and the top takes yEnd.
            vertices[offset++] = bottom ? material.getYStart() : material.getYEnd();
            vertices[offset++] = material.getXStart();
            vertices[offset++] = material.getYStart();
            vertices[offset++] = material.getXEnd();
            vertices[offset++] = material.getYEnd();
            vertices[offset++] = 1f;
        }
        return vertices;
    }
}
