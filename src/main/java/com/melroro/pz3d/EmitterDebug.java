/*
 * Lets a debug user select a lamp or a room light source and tune its emitter live, then keep the
 * result. Selection comes from select, which steps through nearby lamps, or from pick, which casts
 * a ray at lamps and at room-source markers. change stores an edited Settings under currentKey(),
 * in settingsCache or authoredSettings. adjust and authored apply those settings through transform
 * to lights the pipeline has already built. save writes the settings to ClientSettings, or exports
 * them to the model asset on a background future that refresh later polls. All state is static;
 * preview and markers are volatile and are replaced whole.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.melroro.pz3d.Lights.Light;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoLightSource;
import zombie.iso.IsoObject;
import zombie.iso.IsoRoomLight;
import zombie.iso.objects.IsoLightSwitch;

/**
 * Live tuning and read-only diagnostics for lamp emitters: per-sprite and per-room-source settings applied on top
 * of the lights the lighting pipeline already describes.
 */
final class EmitterDebug {
    /** Persisted as explicit scalar keys. */
    record Settings(int x, int y, int z, int mode, int tilt, int yaw, int inner, int outer, int intensity, int edge,
                    int selfShadow) {
        /**
         * Ten-argument form: selfShadow defaults to 1, which means the fixture casts its own
         * shadow.
         */
        Settings(int x, int y, int z, int mode, int tilt, int yaw, int inner, int outer, int intensity, int edge) {
            this(x, y, z, mode, tilt, yaw, inner, outer, intensity, edge, 1);
        }
        /**
         * Eight-argument form: intensity defaults to 100 percent and edge to 20, and selfShadow
         * then becomes 1 through the ten-argument form.
         */
        Settings(int x, int y, int z, int mode, int tilt, int yaw, int inner, int outer) {
            this(x, y, z, mode, tilt, yaw, inner, outer, 100, 20);
        }
    }
    /**
     * Pairs a room light with the switch that described it. refreshMarkers builds these and
     * pickedMarker tests them against the pick ray.
     */
    record Marker(IsoLightSwitch owner, Lights.Light light) {}
    /**
     * Per-key settings that settingsFor loads lazily from ClientSettings. change and save(true)
     * overwrite entries here, so live edits show before they are saved.
     */
    private static final Map<String, Settings> settingsCache = new ConcurrentHashMap<>();
    /**
     * Unsaved edits for lamps with an authored pack emitter, keyed by key(). They are never
     * written to ClientSettings: save(true) discards them, and refresh drops them once an export
     * has reached the asset.
     */
    private static final Map<String, Settings> authoredSettings = new HashMap<>();
    /**
     * Non-null only while an export runs. save refuses to start a second export until refresh has
     * collected this one.
     */
    private static CompletableFuture<String> exportFuture;
    /**
     * The card and key captured at export time, so refresh can tell when the reloaded card has
     * changed and which edits to drop.
     */
    private static ModelCard exportCard;
    private static String exportKey;
    /**
     * Set after a successful export and cleared once the selected lamp resolves to the same card
     * id with a different fingerprint.
     */
    private static boolean exportApplied;
    private static IsoLightSwitch selectedLamp;
    /**
     * When non-null, the room source of selectedLamp with this identity is being edited, not the
     * lamp's sprite-wide settings.
     */
    private static MaterialEmission.Key selectedSource;
    /**
     * Half-size in world units of a room-source marker, used both for the ray hit test and for the
     * occlusion box.
     */
    static final float MARKER_RADIUS = 0.18F;
    static volatile List<Marker> markers = List.of();
    private static boolean pickingEnabled;
    /**
     * Builds a key from the source's x, y, floor and sprite. The "room/" prefix keeps these keys
     * apart from the sprite keys that key() returns.
     */
    static String sourceKey(MaterialEmission.Key key) {
        return "room/" + key.x() + "/" + key.y() + "/" + key.floor() + "/" + key.sprite();
    }

    private static String currentKey() {
        return selectedSource == null ? key(selectedLamp) : sourceKey(selectedSource);
    }

    /**
     * Returns null when there is no lamp or the lamp has no sprite. Otherwise resolves the pack
     * entry for the lamp's current native state in the "base" variant.
     */
    private static VisualPacks.Pending pendingFor(IsoLightSwitch ils) {
        return ils == null || ils.getSprite() == null ? null :
            VisualPacks.resolve().pending(ils.getSprite().getName(),
                NativeVisualState.of(ils), "base", ils);
    }

    /**
     * Room sources are never authored. A lamp counts as authored only when its pack entry emits
     * light and carries an emitter preset.
     */
    private static boolean isAuthored() {
        if (selectedSource != null) return false;
        VisualPacks.Pending pending = pendingFor(selectedLamp);
        return pending != null && pending.emit() && pending.emitter() != null;
    }

    /**
     * For an authored lamp with no edits, derives the settings from the preset. The preset
     * direction is rotated by the pack transform. tilt is acos(-dz), so straight down (0,0,-1)
     * gives 0 and a horizontal direction gives 90. yaw is atan2(dy,dx) wrapped into 0..359, so
     * (0,-1,0) gives -90, which becomes 270. Intensity and fade are scaled to percent.
     */
    private static Settings currentSettings() {
        if (!isAuthored()) return settingsFor(currentKey());
        Settings saved = authoredSettings.get(key(selectedLamp));
        if (saved != null) return saved;
        var pending = pendingFor(selectedLamp);
        var preset = pending.emitter();
        selectedLamp.getSquare();
        Vector3f direction = pending.transform().matrix().transformDirection(new Vector3f(preset.direction()))
            .normalize();
        return new Settings(0, 0, 0, 0,
            (int) Math.round(Math.toDegrees(Math.acos(Math.clamp(-direction.z, -1.0F, 1.0F)))),
            Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(direction.y, direction.x))), 360),
            (int) preset.inner(), (int) preset.outer(),
            Math.round(preset.intensity() * 100), Math.round(preset.fade() * 100),
            preset.selfShadow() ? 1 : 0);
    }

    /** Applies unsaved authored emitter edits; without them the light is returned unchanged. */
    static Light authored(IsoLightSwitch ils, Light light) {
        // Looks up edits by the sprite key, so every lamp with the same sprite picks up the same
        // unsaved edits.
        Settings settings = authoredSettings.get(key(ils));
        // When selfShadow is 0, the light is tagged with the fixture's shadow owner. Otherwise no
        // owner is set.
        return settings == null ? light : transform(light, settings)
            .owned(settings.selfShadow == 0 ? FixtureShadow.owner(ils) : null);
    }
    /**
     * Text reported by state(). It is set by every selection, edit, save and export step.
     */
    private static String status = "No lamp selected";
    /**
     * Set by open. It decides whether refresh publishes the preview.
     */
    private static boolean visible;

    /**
     * Published to readers only while the panel is visible. previewLight is kept whether or not
     * the panel is visible, so state() can report on it.
     */
    static volatile Light preview;
    static volatile float previewGround;
    private static Light previewLight;

    /**
     * Removing "_on_" lets the lit and unlit sprites of a lamp share one settings key: "a_on_3"
     * becomes "a_3". Lamps with no sprite or no sprite name all share "unknown".
     */
    static String key(IsoLightSwitch ils) {
        var sprite = ils.getSprite();
        String name = sprite == null ? null : sprite.getName();
        return name == null ? "unknown" : name.replace("_on_", "_");
    }

    /**
     * On first use of a key, reads each value under "emitter.<key>." and clamps it into the range
     * that change also enforces. outer falls back to the "angle" key and then to 160. inner is not
     * limited to outer here, only to 0..170. The result is cached, so later reads skip
     * ClientSettings.
     */
    private static Settings settingsFor(String key) {
        return settingsCache.computeIfAbsent(key, ignored -> {
            String prefix = "emitter." + key + '.';
            return new Settings(ClientSettings.key(prefix + "x", 0), ClientSettings.key(prefix + "y", 0),
                    ClientSettings.key(prefix + "z", 0), Math.clamp(ClientSettings.key(prefix + "mode", 0), 0, 2),
                    Math.clamp(ClientSettings.key(prefix + "tilt", 0), 0, 180),
                    ClientSettings.key(prefix + "yaw", 0),
                    Math.clamp(ClientSettings.key(prefix + "inner", 150), 0, 170),
                    Math.clamp(ClientSettings.key(prefix + "outer", ClientSettings.key(prefix + "angle", 160)), 1, 170),
                    Math.clamp(ClientSettings.key(prefix + "intensity", 100), 0, 200),
                    Math.clamp(ClientSettings.key(prefix + "edge", 20), 1, 50),
                    Math.clamp(ClientSettings.key(prefix + "selfShadow", defaultSelfShadow(key)), 0, 1));
        });
    }

    /**
     * Fixtures with ids 0 through 7 on that sheet default to no self-shadow. Every other id,
     * negative ones included, defaults to 1.
     */
    static int defaultSelfShadow(String sprite) {
        int id = StreetFixtures.id(sprite, "lighting_outdoor_01");
        return id >= 0 && id <= 7 ? 0 : 1;
    }

    /**
     * Settings are stored in hundredths: x, y and z offsets are in 0.01 world units, and intensity
     * and edge are percentages. Mode 0 keeps the light's own direction and cone. Modes 1 and 2
     * rebuild the direction from tilt and yaw. Mode 1 zeroes both cone angles, while mode 2 uses
     * inner and outer from the settings.
     */
    static Light transform(Light light, Settings settings) {
        // With all-default settings the same instance comes back unchanged. In mode 0, tilt, yaw,
        // inner and outer are ignored.
        if (settings.mode == 0 && settings.x == 0 && settings.y == 0 && settings.z == 0
                && settings.intensity == 100 && settings.edge == 20) return light;
        if (settings.mode == 0) return new Light(light.x() + settings.x * 0.01F,
                light.y() + settings.y * 0.01F, light.z() + settings.z * 0.01F, light.radius(),
                light.r(), light.g(), light.b(), light.dx(), light.dy(), light.dz(),
                light.inner(), light.outer(), settings.intensity * 0.01F, settings.edge * 0.01F);
        // Spherical direction with tilt measured from straight down. Tilt 0 gives (0,0,-1); tilt
        // 90 with yaw 0 gives (1,0,0).
        double tilt = Math.toRadians(settings.tilt);
        double yaw = Math.toRadians(settings.yaw);
        return new Light(light.x() + settings.x * 0.01F, light.y() + settings.y * 0.01F,
                light.z() + settings.z * 0.01F, light.radius(), light.r(), light.g(), light.b(),
                (float) (Math.sin(tilt) * Math.cos(yaw)),
                (float) (Math.sin(tilt) * Math.sin(yaw)),
                (float) -Math.cos(tilt), settings.mode == 2 ? settings.inner : 0,
                settings.mode == 2 ? settings.outer : 0, settings.intensity * 0.01F,
                settings.edge * 0.01F);
    }

    /** Applies the stored per-sprite or per-room-source settings to an existing light. */
    static Light adjust(IsoLightSwitch ils, Light light) {
        // Room lights with a source identity use per-source settings. Identity and control are
        // reattached because transform can build a fresh Light from the raw components alone.
        if (ils.lightRoom && light.sourceIdentity() != null) {
            Settings authored = settingsFor(sourceKey(light.sourceIdentity()));
            return transform(light, authored).identified(light.sourceIdentity())
                .controlled(light.control(), Lights.Kind.ROOM);
        }
        // Only street lights receive the fixture shadow owner when self-shadow is off.
        Settings settings = settingsFor(key(ils));
        return transform(light, settings)
            .owned(ils.streetLight && settings.selfShadow == 0 ? FixtureShadow.owner(ils) : null);
    }

    /**
     * Picking stays off unless TreeDebug allows it. Turning picking off empties markers, so
     * nothing is drawn or hit.
     */
    static void picking(boolean enabled) {
        pickingEnabled = enabled && TreeDebug.allowed();
        if (pickingEnabled) refreshMarkers();
        else markers = List.of();
    }

    /**
     * Collects the lamp switches of every lit room in the player's cell and describes each one. It
     * keeps lights that have a source identity and lie within 128 units of the player
     * horizontally. The list is republished only when its contents differ, so readers keep the
     * same instance while nothing changes.
     */
    private static void refreshMarkers() {
        if (!pickingEnabled) return;
        IsoPlayer player = IsoPlayer.getInstance();
        IsoCell cell = player == null ? null : player.getCell();
        if (cell == null) {
            markers = List.of();
            return;
        }
        // An identity set, because several room lights can list the same switch.
        Set<IsoLightSwitch> switches = Collections.newSetFromMap(new IdentityHashMap<>());
        LinkedHashMap<MaterialEmission.Key, Marker> sourceMarkers = new LinkedHashMap<>();
        for (Object first : cell.roomLights.toArray())
            if (first instanceof IsoRoomLight room && room.room != null && room.room.lightSwitches != null)
                for (Object second : room.room.lightSwitches.toArray())
                    if (second instanceof IsoLightSwitch ils && ils.lightRoom && ils.getSquare() != null)
                        switches.add(ils);
        for (IsoLightSwitch ils : switches) {
            ArrayList<Light> lights = new ArrayList<>();
            Lights.describe(ils, lights);
            // putIfAbsent keeps the first switch that described a source, in the set's iteration
            // order.
            for (Light light : lights)
                if (light.sourceIdentity() != null
                        && Math.hypot(light.x() - player.getX(), light.y() - player.getY()) < 128)
                    sourceMarkers.putIfAbsent(light.sourceIdentity(), new Marker(ils, light));
        }
        List<Marker> next = List.copyOf(sourceMarkers.values());
        if (!next.equals(markers)) markers = next;
    }

    /**
     * Closing the panel withdraws the preview at once. Opening it runs refresh so the preview
     * reflects the current selection.
     */
    static void open(boolean enabled) {
        if (!TreeDebug.allowed()) return;
        visible = enabled;
        if (!visible) preview = null;
        else refresh();
    }

    /**
     * side 0 takes the highlighted lamp if there is one, or else the nearest candidate. side +1 or
     * -1 steps through candidates sorted by distance and wraps at both ends. When the current lamp
     * is not among the candidates, indexOf returns -1: +1 then lands on index 0, and -1 with 5
     * candidates gives floorMod(-2,5) = 3.
     */
    static void select(int side) {
        if (!TreeDebug.allowed()) return;
        selectedSource = null;
        IsoPlayer player = IsoPlayer.getInstance();
        if (player == null || player.getCell() == null) return;
        LinkedHashSet<IsoLightSwitch> switches = new LinkedHashSet<>();
        // Candidates are switches of lamppost sources that are not room lights and that stand
        // within 30 tiles of the player.
        for (Object object : player.getCell().getLamppostPositions().toArray())
            if (object instanceof IsoLightSource source && source.getSwitches() != null)
                for (Object switchObject : source.getSwitches().toArray())
                    if (switchObject instanceof IsoLightSwitch ils && !ils.lightRoom
                            && ils.getSquare() != null && Math.hypot(
                        ils.getSquare().x - player.getX(), ils.getSquare().y - player.getY()) < 30)
                        switches.add(ils);
        ArrayList<IsoLightSwitch> candidates = new ArrayList<>(switches);
        candidates.sort(Comparator.comparingDouble(ils -> Math.hypot(ils.getSquare().x - player.getX(),
            ils.getSquare().y - player.getY())));
        var highlighted = ObjectHighlight.target();
        if (side == 0 && highlighted instanceof IsoLightSwitch ils && !ils.lightRoom && ils.getSquare() != null) {
            selectedLamp = ils;
        } else if (!candidates.isEmpty()) {
            int current = candidates.indexOf(selectedLamp);
            selectedLamp = candidates.get(side == 0 ? 0 : Math.floorMod(current + (side > 0 ? 1 : -1),
                candidates.size()));
        } else {
            selectedLamp = null;
            status = "No nearby point lamps";
        }
        refresh();
    }

    /**
     * In mode 0, first seeds tilt, yaw and cone from the light as currently described, so
     * switching mode or editing an angle starts from the real direction. A light that is not a
     * spot seeds 150 and 160. Authored lamps are described with their edits applied, while others
     * use the base description. An unknown axis changes nothing beyond this seeding.
     */
    static void change(String axis, int delta) {
        if (!TreeDebug.allowed() || selectedLamp == null) return;
        String key = currentKey();
        Settings current = currentSettings();
        if (current.mode == 0) {
            ArrayList<Light> lights = new ArrayList<>();
            if (isAuthored()) Lights.describe(selectedLamp, lights);
            else Lights.describeBase(selectedLamp, lights);
            Light selected = selectLight(lights);
            if (selected != null) current = new Settings(current.x, current.y, current.z, 0,
                (int) Math.round(Math.toDegrees(Math.acos(Math.clamp(-selected.dz(), -1.0F, 1.0F)))),
                Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(selected.dy(), selected.dx()))), 360),
                selected.spot() ? (int) selected.inner() : 150, selected.spot() ? (int) selected.outer() : 160,
                current.intensity, current.edge, current.selfShadow);
        }
        // Editing tilt, yaw, inner or outer forces mode 2. inner never exceeds outer and follows
        // it down: with outer 160 and inner 150, a delta of -20 on outer gives outer 140 and inner
        // min(150,140) = 140. selfShadow toggles whatever delta is.
        Settings changed = new Settings(
            axis.equals("x") ? Math.clamp(current.x + delta, -1000, 1000) : current.x,
            axis.equals("y") ? Math.clamp(current.y + delta, -1000, 1000) : current.y,
            axis.equals("z") ? Math.clamp(current.z + delta, -1000, 1000) : current.z,
            axis.equals("mode") ? Math.floorMod(current.mode + delta, 3)
                : Set.of("tilt", "yaw", "inner", "outer").contains(axis) ? 2 : current.mode,
            axis.equals("tilt") ? Math.clamp(current.tilt + delta, 0, 180) : current.tilt,
            axis.equals("yaw") ? Math.floorMod(current.yaw + delta, 360) : current.yaw,
            axis.equals("inner") ? Math.clamp(current.inner + delta, 0, current.outer)
                : Math.min(current.inner, axis.equals("outer") ? Math.clamp(current.outer + delta, 1, 170)
                : current.outer),
            axis.equals("outer") ? Math.clamp(current.outer + delta, 1, 170) : current.outer,
            axis.equals("intensity") ? Math.clamp(current.intensity + delta, 0, 200) : current.intensity,
            axis.equals("edge") ? Math.clamp(current.edge + delta, 1, 50) : current.edge,
            axis.equals("selfShadow") ? 1 - current.selfShadow : current.selfShadow);
        (isAuthored() ? authoredSettings : settingsCache).put(key, changed);
        // The edit is only held in memory here; save makes it persistent.
        status = "Live edit - unsaved";
        refresh();
        // The world is refreshed so lights rebuilt through adjust or authored pick up the new
        // settings.
        Main.refreshWorld();
    }

    /**
     * Returns the nearest lamp switch hit by the view ray within 128 units, skipping room
     * switches, hits hidden by geometry and lamps the query reports as not visible. Each accepted
     * hit shrinks limit, so later targets must be closer.
     */
    static IsoLightSwitch picked(InteractionIndex.Query query, Camera.View view) {
        IsoLightSwitch best = null;
        float limit = 128;
        float rayX = view.origin().x, rayY = view.origin().y, rayZ = view.origin().z;
        float directionX = view.direction().x, directionY = view.direction().y, directionZ = view.direction().z;
        for (InteractionIndex.Block block : query.nearby)
            for (WorldHit target : block.targets) {
                IsoObject object = target.object();
                if (!(object instanceof IsoLightSwitch ils) || ils.lightRoom || ils.getSquare() == null)
                    continue;
                float distance = target.pick(rayX, rayY, rayZ, directionX, directionY, directionZ, limit);
                if (distance < limit && !query.hidden(target.box(), distance)
                        && query.visible(ils, distance)) {
                    limit = distance;
                    best = ils;
                }
            }
        return best;
    }

    static boolean pick(InteractionIndex.Query query, Camera.View view) {
        // The lamp's own hit distance becomes the limit for markers, so a room-source marker wins
        // only when it is strictly nearer than the lamp.
        IsoLightSwitch code = picked(query, view);
        float limit = 128;
        if (code != null) for (InteractionIndex.Block block : query.nearby)
            for (WorldHit target : block.targets)
                if (target.object() == code)
                    limit = Math.min(limit, target.pick(view.origin().x, view.origin().y,
                        view.origin().z, view.direction().x, view.direction().y, view.direction().z, limit));
        // Markers are tested before the lamp, so a nearer room source takes the selection. When
        // nothing is hit, the previous selection is kept and false is returned.
        Marker room = pickedMarker(markers, query, view, limit);
        if (room != null) {
            selectedLamp = room.owner();
            selectedSource = room.light().sourceIdentity();
            status = "Room source selected";
            refresh();
            return true;
        }
        if (code == null) {
            status = "No visible lamp at cursor";
            return false;
        }
        selectedLamp = code;
        selectedSource = null;
        status = "Lamp selected";
        refresh();
        return true;
    }

    /**
     * Treats the ray direction as unit length, so "along" is the distance to the point on the ray
     * nearest the marker centre. For example, a marker at (3,0.1,0) seen from the origin along
     * (1,0,0) gives along 3 and misses 9.01 - 9 = 0.01. That is under 0.0324, so it counts as a
     * hit.
     */
    static Marker pickedMarker(List<Marker> markers, InteractionIndex.Query query, Camera.View view,
                               float limit) {
        Marker best = null;
        float ox = view.origin().x, oy = view.origin().y, oz = view.origin().z;
        float dx = view.direction().x, dy = view.direction().y, dz = view.direction().z;
        for (Marker marker : markers) {
            if (marker.owner().getSquare() == null) continue;
            Light light = marker.light();
            float tx = light.x() - ox, ty = light.y() - oy, tz = light.z() - oz;
            float along = tx * dx + ty * dy + tz * dz;
            // Markers behind the origin, or no nearer than the current best, are skipped.
            if (along < 0 || along >= limit) continue;
            // squared distance of the marker centre from the ray
            float misses = tx * tx + ty * ty + tz * tz - along * along;
            if (misses > MARKER_RADIUS * MARKER_RADIUS) continue;
            // A cube with the marker's extent stands in for the occlusion test, and the visibility
            // check receives no object.
            Geometry.Box bounds = new Geometry.Box(light.x() - MARKER_RADIUS, light.y() - MARKER_RADIUS,
                light.z() - MARKER_RADIUS, light.x() + MARKER_RADIUS, light.y() + MARKER_RADIUS,
                light.z() + MARKER_RADIUS, 0, 0, 0, false);
            if (query.hidden(bounds, along) || !query.visible(null, along)) continue;
            limit = along;
            best = marker;
        }
        return best;
    }

    /**
     * For a lamp, the first described light is used. For a room source, the light whose identity
     * matches is used, or null if none matches.
     */
    private static Light selectLight(List<Light> lights) {
        if (selectedSource == null) return lights.isEmpty() ? null : lights.getFirst();
        for (Light light : lights)
            if (selectedSource.equals(light.sourceIdentity())) return light;
        return null;
    }

    /**
     * For an authored lamp, save either discards the edits (restore) or exports the first
     * described light, edits included, into the asset. Otherwise save writes all eleven settings
     * to ClientSettings, after resetting them to defaults when restore is set.
     */
    static void save(boolean restore) {
        if (!TreeDebug.allowed() || selectedLamp == null) return;
        String key = currentKey();
        if (isAuthored()) {
            if (restore) {
                authoredSettings.remove(key);
                status = "Authored preset restored";
                refresh();
                Main.refreshWorld();
                return;
            }
            if (exportFuture != null) {
                status = "Asset export is running";
                return;
            }
            var pending = pendingFor(selectedLamp);
            // Export requires a card whose emitter the model cards report as writable.
            if (pending.card() == null || !ModelCards.emitterWritable(pending.card())) {
                status = "Copy this model to your working pack first";
                return;
            }
            ArrayList<Light> lights = new ArrayList<>();
            Lights.describe(selectedLamp, lights);
            if (lights.isEmpty()) return;
            Light light = lights.getFirst();
            var square = selectedLamp.getSquare();
            // Maps world space back into the asset's local space by inverting the square
            // translation times the pack transform. One floor is 2.44949 units high, and the
            // render Y offset is scaled by 2.44949/96.
            Matrix4f inverse = new Matrix4f().translation(square.x, square.y,
                square.z * 2.44949F + selectedLamp.getRenderYOffset() * 2.44949F / 96).mul(pending.transform().matrix()).invert();
            Vector3f position = inverse.transformPosition(new Vector3f(light.x(), light.y(), light.z()));
            Vector3f direction = inverse.transformDirection(new Vector3f(light.dx(), light.dy(), light.dz()))
                .normalize();
            // A light that is not a spot exports the 150/160 cone defaults.
            var preset = new EmitterPreset(light.spot(), position, direction,
                light.spot() ? light.inner() : 150, light.spot() ? light.outer() : 160,
                light.intensity(), light.edge(), currentSettings().selfShadow == 1);
            status = "Saving emitter to asset...";
            exportCard = pending.card();
            exportKey = key;
            // Runs on the common pool. Failures come back as a status string rather than as an
            // exception, and refresh reads that string.
            exportFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    CardWorkspace.emitter(pending.card(), pending.binding().asset(), preset);
                    return "Emitter saved to selected asset";
                } catch (Exception exception) {
                    return "Asset export failed: " + exception.getMessage();
                }
            });
            return;
        }
        if (restore)
            settingsCache.put(key, new Settings(0, 0, 0, 0, 0, 0, 150, 160, 100, 20,
                defaultSelfShadow(key)));
        Settings settings = settingsFor(key);
        String prefix = "emitter." + key + '.';
        String[] names = {"x", "y", "z", "mode", "tilt", "yaw", "inner", "outer", "intensity", "edge",
            "selfShadow"};
        int[] values = {settings.x, settings.y, settings.z, settings.mode, settings.tilt, settings.yaw,
            settings.inner, settings.outer, settings.intensity, settings.edge, settings.selfShadow};
        // One ClientSettings key per field, using the same names that settingsFor reads back.
        for (int index = 0; index < names.length; index++) {
            ClientSettings.set(prefix + names[index], Integer.toString(values[index]));
        }
        status = restore ? "Default restored and saved" : "Saved locally for this sprite type";
        refresh();
        Main.refreshWorld();
    }

    /**
     * Order matters. Markers are rebuilt first. A finished export is then collected; a success
     * marks the card saved and refreshes the world. Once the selected lamp resolves to the
     * exported card with a new fingerprint, the asset holds the edits, so the in-memory copies are
     * dropped.
     */
    static void refresh() {
        refreshMarkers();
        if (exportFuture != null && exportFuture.isDone()) {
            status = exportFuture.join();
            exportFuture = null;
            if (status.startsWith("Emitter saved")) {
                ModelCards.emitterSaved(exportCard);
                exportApplied = true;
                Main.refreshWorld();
            }
        }
        if (exportApplied) {
            var current = pendingFor(selectedLamp);
            if (current != null && current.card() != null && current.card().id().equals(exportCard.id())
                    && !current.card().fingerprint().equals(exportCard.fingerprint())) {
                authoredSettings.remove(exportKey);
                exportApplied = false;
                Main.refreshWorld();
            }
        }
        // With no lamp on a square there is nothing to preview, and both preview references are
        // cleared.
        if (selectedLamp == null || selectedLamp.getSquare() == null) {
            preview = null;
            previewLight = null;
            return;
        }
        ArrayList<Light> lights = new ArrayList<>();
        Lights.describe(selectedLamp, lights);
        previewLight = selectLight(lights);
        previewGround = ground(previewLight, selectedLamp.getSquare().getCell());
        // The preview light is computed in any case; it is published only while the panel is open.
        preview = visible ? previewLight : null;
    }

    /**
     * Starts at the light's floor and searches its column downward for a square that has a floor
     * and counts as solid. The result is that floor's base height.
     */
    static float ground(Light light, IsoCell cell) {
        if (light == null) return 0;
        // one floor is 2.44949 world units tall
        int start = (int) Math.floor(light.z() / 2.44949F);
        return ground(start, floor -> {
            IsoGridSquare square = cell == null ? null : cell.getGridSquare((int) Math.floor(light.x()),
                (int) Math.floor(light.y()), floor);
            return square != null && square.getFloor() != null && square.TreatAsSolidFloor();
        });
    }

    /**
     * Scans from start down to min(start,0)-8 inclusive. For start 2 it checks floors 2 through -8
     * and falls back to height 0 if none is solid. For start -1 it checks -1 through -9 and falls
     * back to -2.44949.
     */
    static float ground(int start, IntPredicate solid) {
        for (int floor = start; floor >= Math.min(start, 0) - 8; floor--) {
            if (solid.test(floor)) return floor * 2.44949F;
        }
        return Math.min(start, 0) * 2.44949F;
    }

    /**
     * Calls refresh first, so the snapshot includes a finished export and the current preview.
     * With no lamp selected, it reports defaults with inner 120 and outer 160.
     */
    static Map<String, Object> state() {
        refresh();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", status);
        data.put("selected", selectedLamp != null && selectedLamp.getSquare() != null);
        data.put("name", selectedLamp == null ? "None" : selectedSource == null ? key(selectedLamp) :
            "Room source " + selectedSource.x() + ", " + selectedSource.y() + ", " + selectedSource.floor());
        Settings saved = selectedLamp == null ? new Settings(0, 0, 0, 0, 0, 0, 120, 160)
            : currentSettings();
        data.put("x", saved.x);
        data.put("y", saved.y);
        data.put("z", saved.z);
        data.put("mode", saved.mode);
        data.put("tilt", saved.tilt);
        data.put("yaw", saved.yaw);
        // In mode 0 the settings hold no cone, so the angles reported are those of the described
        // light.
        data.put("inner", saved.mode == 0 && previewLight != null ? previewLight.inner() : (float) saved.inner);
        data.put("outer", saved.mode == 0 && previewLight != null ? previewLight.outer() : (float) saved.outer);
        data.put("intensity", saved.intensity);
        data.put("edge", saved.edge);
        data.put("range", previewLight == null ? 0F : previewLight.radius());
        data.put("selfShadow", saved.selfShadow == 1);
        data.put("authored", isAuthored());
        Light light = previewLight;
        data.put("profile", light == null ? "Unavailable" : light.spot() ? "Spot" : "Point");
        IsoPlayer player = IsoPlayer.getInstance();
        data.put("player", player == null ? "Player unavailable" :
            String.format(Locale.ROOT, "Player %.2f, %.2f, floor %.0f", player.getX(), player.getY(), player.getZ()));
        // Horizontal distance only; the height difference is ignored.
        data.put("distance", light == null || player == null ? 0.0 :
            Math.hypot(player.getX() - light.x(), player.getY() - light.y()));
        var square = selectedLamp == null ? null : selectedLamp.getSquare();
        data.put("tile", square == null ? "" : String.format(Locale.ROOT, "Lamp tile %d, %d, %d",
            square.x, square.y, square.z));
        data.put("position", light == null ? "" : String.format(Locale.ROOT, "%.2f, %.2f, %.2f | Range %.1f",
            light.x(), light.y(), light.z(), light.radius()));
        return data;
    }

    private EmitterDebug() {}
}
