/*
 * Turns Lua's table of search markers into renderable data. update reads each marker, builds or
 * reuses a cached Prepared mesh per marker key, and publishes an immutable Snapshot of models,
 * icons, contact shadows and hint positions, which snapshot() hands out. click and the project
 * methods reuse the same marker table and cache: they pick the marker nearest the screen center or
 * hit by the interaction ray, then pass it back to Lua through an event. All state is static and
 * clear() resets it whenever presentation is disabled or Lua passes no table, so click can select
 * nothing until update has stored a table.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

import zombie.Lua.LuaEventManager;
import zombie.Lua.LuaManager;
import zombie.core.Core;
import zombie.core.skinnedmodel.model.ItemModelRenderer;
import zombie.core.textures.Texture;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.ui.UIManager;

/**
 * Presents search markers in the 3D world while Lua keeps the interaction
 * state.
 */
final class SearchPresentation {
    /**
     * update builds every field with List.copyOf, and record equality of these lists decides
     * whether a new snapshot replaces the current one.
     */
    record Snapshot(List<WorldProps.Prop> models, List<WorldItems.Icon> icons,
                    List<ContactShadows.Item> contacts, List<Hint> hints) {
        /**
         * The two-argument form leaves contacts and hints empty, as prepared meshes carry neither.
         */
        Snapshot(List<WorldProps.Prop> models, List<WorldItems.Icon> icons) {
            this(models, icons, List.of(), List.of());
        }

        static final Snapshot EMPTY = new Snapshot(List.of(), List.of());
    }

    /**
     * Holds everything that shapes a prepared mesh; any differing component, compared by record
     * equality including the item reference, makes update rebuild it.
     */
    private record Key(InventoryItem item, Object art, float x, float y, float z,
                       float rotation) {
    }

    /**
     * loading marks a mesh built while a texture or model wasn't ready, so update rebuilds it on
     * its next call; bounds can be null and every reader checks that.
     */
    private record Prepared(Key key, Snapshot mesh, boolean loading,
                            Geometry.Box bounds) {
        Prepared(Key key, Snapshot mesh, boolean loading) {
            this(key, mesh, loading, WorldItems.bounds(mesh.models, mesh.icons));
        }
    }

    /**
     * Keyed by each marker's key in the Lua table; after each update it holds only keys still
     * present there.
     */
    private static final Map<Object, Prepared> preparedCache = new HashMap<>();
    private static Snapshot currentSnapshot = Snapshot.EMPTY;
    /**
     * The last table passed to update, which click iterates; clear drops it.
     */
    private static KahluaTable markerTable;
    /**
     * One shared renderer, created for the first item with a model and reset after every
     * renderMain call.
     */
    private static ItemModelRenderer itemRenderer;

    /**
     * While disabled this returns EMPTY, even though currentSnapshot may hold older data until the
     * next update clears it.
     */
    static Snapshot snapshot() {
        return enabled() ? currentSnapshot : Snapshot.EMPTY;
    }

    static <T> List<T> append(List<T> primary, List<T> extra) {
        if (extra.isEmpty()) {
            return primary;
        }
        ArrayList<T> combined = new ArrayList<>(primary.size() + extra.size());
        combined.addAll(primary);
        combined.addAll(extra);
        return List.copyOf(combined);
    }

    static boolean enabled() {
        return Main.active() && !Main.mapOpen() && !FreeCamera.active()
                && !AuthorScene.active();
    }

    static void clear() {
        preparedCache.clear();
        currentSnapshot = Snapshot.EMPTY;
        markerTable = null;
    }

    /**
     * NaN fails Float.isFinite, so a NaN, zero or negative alpha all mean no preview.
     */
    static boolean preview(boolean forage, boolean marker, float alpha) {
        return forage && marker && Float.isFinite(alpha) && alpha > 0.0f;
    }

    static void update(KahluaTable worldMarkers) {
        if (!enabled() || worldMarkers == null) {
            clear();
            return;
        }
        markerTable = worldMarkers;
        ArrayList<WorldProps.Prop> models = new ArrayList<>();
        ArrayList<WorldItems.Icon> icons = new ArrayList<>();
        ArrayList<ContactShadows.Item> contacts = new ArrayList<>();
        ArrayList<Hint> hints = new ArrayList<>();
        HashSet<Object> live = new HashSet<>();
        KahluaTableIterator it = worldMarkers.iterator();
        while (it.advance()) {
            if (!(it.getValue() instanceof KahluaTable marker)) {
                continue;
            }
            // Hints are gathered before the preview filter, so a marker can give a hint without a
            // mesh; forage icons shift half a tile to the tile center.
            if (marker.rawget("worldMarker") != null
                    && Boolean.TRUE.equals(marker.rawget("pz3dWorldHint"))) {
                boolean forage = "forageIcon".equals(marker.rawget("iconClass"));
                float offset = forage ? 0.5f : 0.0f;
                hints.add(new Hint(numberField(marker, "xCoord") + offset,
                        numberField(marker, "yCoord") + offset));
            }
            boolean forage = "forageIcon".equals(marker.rawget("iconClass"));
            boolean outline = marker.rawget("isoMarker") != null;
            float alpha = textureAlpha(marker);
            if (!preview(forage, outline, alpha)
                    || !(marker.rawget("itemObj") instanceof InventoryItem item)
                    || !(marker.rawget("square") instanceof IsoGridSquare square)) {
                continue;
            }
            // The marker's key in the table, not the marker table itself, identifies its cached
            // mesh.
            Object renderer = it.getKey();
            live.add(renderer);
            // Mesh positions always add half a tile, whereas hints shift only forage icons.
            Key key = new Key(item, marker.rawget("altWorldTexture"),
                    numberField(marker, "xCoord") + 0.5f,
                    numberField(marker, "yCoord") + 0.5f,
                    numberField(marker, "zCoord"),
                    numberField(marker, "itemRotation"));
            Prepared prepared = preparedCache.get(renderer);
            // A loading entry is rebuilt on every update until its textures or model are ready.
            if (prepared == null || !prepared.key.equals(key) || prepared.loading) {
                prepared = buildPrepared(key, square);
                preparedCache.put(renderer, prepared);
            }
            models.addAll(prepared.mesh.models);
            icons.addAll(prepared.mesh.icons);
            // Art tables get no contact shadow; the shadow height uses the same 2.44949 factor
            // that places mesh heights.
            if (!(key.art instanceof KahluaTable) && prepared.bounds != null) {
                contacts.add(new ContactShadows.Item(prepared.bounds, key.z * 2.44949f));
            }
        }
        preparedCache.keySet().retainAll(live);
        Snapshot next = new Snapshot(List.copyOf(models), List.copyOf(icons),
                List.copyOf(contacts), List.copyOf(hints));
        // The old instance stays when contents are equal, so a new object appears only after a
        // real change.
        if (!next.equals(currentSnapshot)) {
            currentSnapshot = next;
        }
    }

    /**
     * An art table yields textured billboards; otherwise the item's 3D model is used, falling back
     * to its flat inventory icon when no model results.
     */
    private static Prepared buildPrepared(Key key, IsoGridSquare square) {
        ArrayList<WorldProps.Prop> models = new ArrayList<>();
        ArrayList<WorldItems.Icon> icons = new ArrayList<>();
        if (key.art instanceof KahluaTable colors) {
            boolean loading = false;
            KahluaTableIterator it = colors.iterator();
            while (it.advance()) {
                if (!(it.getValue() instanceof Texture texture)) {
                    continue;
                }
                if (!texture.isReady()) {
                    loading = true;
                    continue;
                }
                // Pixel size over 96 gives world size: a 48×96 texture becomes 0.5 by 1.0 units.
                float width = texture.getWidth() / 96.0f;
                float height = texture.getHeight() / 96.0f;
                // Two quads at 0 and 90 degrees form a cross so the art reads from more than one
                // side; each is centered half its height above the floor height.
                for (float yaw : new float[] { 0.0f, (float) Math.PI / 2.0f }) {
                    Matrix4f icon = new Matrix4f().translation(key.x, key.y,
                            key.z * 2.44949f + height * 0.5f)
                            .rotateZ(yaw).rotateX(-(float) Math.PI / 2.0f)
                            .scale(width, height, 1.0f);
                    icons.add(new WorldItems.Icon(texture, icon, 1.0f, 1.0f, 1.0f));
                }
            }
            return new Prepared(key, new Snapshot(List.of(), List.copyOf(icons)),
                    loading);
        }
        boolean loading = false;
        if (ItemModelRenderer.itemHasModel(key.item)) {
            if (itemRenderer == null) {
                itemRenderer = new ItemModelRenderer();
            }
            try {
                ItemModelRenderer.RenderStatus status = itemRenderer.renderMain(
                        key.item, square, square, key.x, key.y, key.z, 0.0f,
                        key.rotation, false);
                // Statuses other than Loading or Ready leave loading false and add no models, so
                // the icon fallback below applies.
                loading = status == ItemModelRenderer.RenderStatus.Loading;
                if (status == ItemModelRenderer.RenderStatus.Ready) {
                    // appendPrepared reporting failure also counts as loading, so the next update
                    // retries.
                    loading = !WorldItems.appendPrepared(itemRenderer,
                            WorldItems.placement(key.x, key.y, key.z,
                                    itemRenderer.angle), models);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Native forage model", e);
            } finally {
                // Runs even after an exception, so the shared renderer carries no state from this
                // item into the next.
                itemRenderer.reset();
            }
        }
        // Also reached while the model is still loading, so a flat icon shows in the meantime and
        // the entry stays marked loading.
        if (models.isEmpty()) {
            Texture icon = key.item.getTexture();
            if (icon != null && icon.isReady()) {
                // A scaleWorldIcon of 2 on a 32-pixel icon gives 32 × 2 / 96 ≈ 0.67 units.
                float scale = key.item.getScriptItem() == null ? 1.0f
                        : key.item.getScriptItem().scaleWorldIcon;
                Matrix4f transform = new Matrix4f().translation(key.x, key.y,
                        key.z * 2.44949f + 0.015f)
                        .rotateZ((float) Math.toRadians(key.rotation))
                        .scale(icon.getWidth() * scale / 96.0f,
                                icon.getHeight() * scale / 96.0f, 1.0f);
                icons.add(new WorldItems.Icon(icon, transform,
                        key.item.getColorRed(), key.item.getColorGreen(),
                        key.item.getColorBlue()));
            } else {
                // Without a ready icon the entry stays loading and is rebuilt next update.
                loading = true;
            }
        }
        return new Prepared(key, new Snapshot(List.copyOf(models),
                List.copyOf(icons)), loading);
    }

    /**
     * A missing color gives 0, which fails preview in update and the alpha filter in click.
     */
    private static float textureAlpha(KahluaTable marker) {
        if (marker.rawget("textureColor") instanceof KahluaTable color) {
            return numberField(color, "a");
        }
        return 0.0f;
    }

    /**
     * Tile-space position of a marker flagged pz3dWorldHint, with the same forage offset click
     * uses.
     */
    record Hint(float x, float y) {
    }

    static final float HINT_RADIUS = 0.8f;
    static final float HINT_HEIGHT = 0.5f;

    // Two line segments per hint, one for each side of an arrow head pointing
    // from the viewer towards the hint.
    static List<Float> hintVertices(List<Hint> hints, float cameraX,
                                    float cameraY, float cameraZ,
                                    float shadowX, float shadowY,
                                    float shadowZ, float shadow) {
        // Each hint yields 4 vertices of 9 floats (position, three zeros, three shadow values),
        // hence 36 per hint.
        ArrayList<Float> vertices = new ArrayList<>(hints.size() * 36);
        for (Hint hint : hints) {
            float dx = hint.x - cameraX, dy = hint.y - cameraY;
            float distance = (float) Math.hypot(dx, dy);
            // Hints within 0.05 units of the camera give no stable direction and are skipped.
            if (!Float.isFinite(distance) || distance < 0.05f) {
                continue;
            }
            float nx = dx / distance, ny = dy / distance;
            // Example: camera at (0,0), hint at (3,4): distance 5, direction (0.6,0.8), tip at
            // (0.48,0.64) before the shadow offset; side -1 puts the tail at (0.426,0.368).
            float x = cameraX + nx * HINT_RADIUS - shadowX;
            float y = cameraY + ny * HINT_RADIUS - shadowY;
            float z = cameraZ + HINT_HEIGHT - shadowZ;
            for (int side : new int[] { -1, 1 }) {
                float tail = x - nx * 0.25f - ny * 0.12f * side;
                float lateral = y - ny * 0.25f + nx * 0.12f * side;
                for (float value : new float[] { tail, lateral, z,
                        0.0f, 0.0f, 0.0f, shadow, shadow, shadow,
                        x, y, z,
                        0.0f, 0.0f, 0.0f, shadow, shadow, shadow }) {
                    vertices.add(value);
                }
            }
        }
        return vertices;
    }

    /**
     * Missing or non-numeric fields read as 0, so a marker without zCoord sits at level 0.
     */
    private static float numberField(KahluaTable marker, String key) {
        Object value = marker.rawget(key);
        return value instanceof Number number ? number.floatValue() : 0.0f;
    }

    /**
     * Uses the z1 of the prepared bounds, divided by 2.44949 to return to level units; without an
     * entry or bounds it falls back to zCoord.
     */
    static float anchor(KahluaTable marker) {
        Prepared prepared = preparedCache.get(marker.rawget("iconID"));
        return prepared != null && prepared.bounds != null
                ? prepared.bounds.z1() / 2.44949f
                : numberField(marker, "zCoord");
    }

    /**
     * Scores every seen, visible marker and fires OnPZ3DSearchClick with the lowest-scoring one;
     * returns whether one was chosen.
     */
    static boolean click(Controller controller) {
        if (!enabled() || markerTable == null || !UIManager.visibleAllUi) {
            return false;
        }
        // One result table is reused; each successful project call overwrites all its keys.
        KahluaTable projection = LuaManager.platform.newTable();
        Core core = Core.getInstance();
        float best = Float.POSITIVE_INFINITY;
        KahluaTable selected = null;
        Camera.View view = Camera.interactionView(controller);
        Vector3f origin = view.origin();
        Vector3f forward = view.direction();
        KahluaTableIterator it = markerTable.iterator();
        while (it.advance()) {
            if (!(it.getValue() instanceof KahluaTable marker)
                    || !Boolean.TRUE.equals(marker.rawget("isSeen"))
                    || !(textureAlpha(marker) > 0.0f)) {
                continue;
            }
            float offset = "forageIcon".equals(marker.rawget("iconClass")) ? 0.5f : 0.0f;
            if (!project(controller, numberField(marker, "xCoord") + offset,
                    numberField(marker, "yCoord") + offset,
                    anchor(marker), projection)) {
                continue;
            }
            float dx = numberField(projection, "x") - core.getScreenWidth() * 0.5f;
            float dy = numberField(projection, "y") - core.getScreenHeight() * 0.5f;
            // Screen scoring accepts only points in a window 22 px either side of center and from
            // 5 px above to 62 px below; dx=10, dy=20 scores 500/5000 = 0.1.
            float score = Boolean.TRUE.equals(projection.rawget("visible"))
                    && Math.abs(dx) <= 22.0f && dy >= -5.0f && dy <= 62.0f
                    ? (dx * dx + dy * dy) / 5000.0f
                    : Float.POSITIVE_INFINITY;
            // A ray hit on the prepared bounds also scores, ranked by distance.
            Prepared prepared = preparedCache.get(it.getKey());
            if (prepared != null && prepared.bounds != null) {
                float hit = prepared.bounds.ray(origin.x, origin.y, origin.z,
                        forward.x, forward.y, forward.z, 30.0f);
                if (Float.isFinite(hit)) {
                    // Ray hits score hit distance plus 1, and the largest in-window screen score
                    // is (22² + 62²)/5000 ≈ 0.87, so any screen-window candidate outranks any ray
                    // hit; hits rank by distance up to 30.
                    score = Math.min(score, hit + 1.0f);
                }
            }
            if (score < best) {
                best = score;
                selected = marker;
            }
        }
        if (selected == null) {
            return false;
        }
        LuaEventManager.triggerEvent("OnPZ3DSearchClick", selected);
        return true;
    }

    /**
     * Subtracts the camera origin from the world point, with z scaled by 2.44949, and projects
     * with a view moved to the origin; the top-down or perspective matrix follows
     * TopDown.active().
     */
    static boolean project(Controller controller, double worldX, double worldY, double worldZ, KahluaTable result) {
        if (!enabled() || controller == null) {
            return false;
        }
        Core core = Core.getInstance();
        int width = core.getScreenWidth();
        int height = core.getScreenHeight();
        Camera.View view = Camera.view(controller);
        Vector3f origin = view.origin();
        Vector3f forward = view.direction();
        Camera.View projectionView = new Camera.View(new Vector3f(), forward, view.sights());
        float aspect = (float) width / (float) height;
        Matrix4f projection = TopDown.active()
                ? TopDown.projection(aspect, projectionView, Main.fieldOfView(),
                TopDown.orthographic(), TopDown.distance())
                : ViewMath.projection(aspect, 0.0f, 0.0f, 0.0f,
                forward.x, forward.y, forward.z, Main.fieldOfView());
        return project(projection, (float) (worldX - origin.x),
                (float) (worldY - origin.y), (float) (worldZ * 2.44949f - origin.z),
                width, height, result);
    }

    // Off-screen points are clamped to a border inside the screen so they
    // still give a usable direction.
    static boolean project(Matrix4f projection, float relativeX, float relativeY,
                           float relativeZ, int width, int height, KahluaTable result) {
        Vector4f clip = projection.transform(new Vector4f(relativeX, relativeY, relativeZ, 1.0f));
        if (width < 1 || height < 1 || !Float.isFinite(clip.w)
                || !Float.isFinite(clip.x) || !Float.isFinite(clip.y)) {
            return false;
        }
        // Dividing by |w| with a floor of 0.0001 avoids division by zero and keeps points behind
        // the camera from mirroring across the center.
        float w = Math.max(0.0001f, Math.abs(clip.w));
        float x = clip.x / w;
        // Negated because screen y grows downward while clip y grows upward.
        float y = -clip.y / w;
        boolean rendered = clip.w > 0.0f && clip.z >= -clip.w && clip.z <= clip.w
                && Math.abs(x) <= 1.0f && Math.abs(y) <= 1.0f;
        if (!rendered) {
            if (Math.abs(x) + Math.abs(y) < 0.001f) {
                // No stable direction on the view axis; pin it to the bottom
                // center.
                y = 1.0f;
            }
            // The larger axis is scaled to 0.85: x=3, y=-1.5 becomes x=0.85, y=-0.425.
            float scale = Math.max(Math.abs(x), Math.abs(y));
            x = x / scale * 0.85f;
            y = y / scale * 0.85f;
        }
        // Normalized -1..1 becomes pixels: x=0.85 on a 1920-wide screen gives 1.85 × 960 = 1776.
        result.rawset("x", (double) ((x + 1.0f) * width * 0.5f));
        result.rawset("y", (double) ((y + 1.0f) * height * 0.5f));
        result.rawset("visible", rendered);
        result.rawset("dx", (double) x);
        result.rawset("dy", (double) y);
        return true;
    }

    private SearchPresentation() {
    }
}
