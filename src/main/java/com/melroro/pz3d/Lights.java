/*
 * Builds the renderer's per-frame light list from a game cell. Switches reached through lamppost
 * sources and room lights are described into Light records, and only powered ones are kept.
 * Authored and imported lights are then added unless a switch already covers their position or
 * control key, and switchless native sources are added after that. The pass calls Campfire.begin
 * first and Campfire.end before the final deduplicate-and-sort, and it times each stage through
 * Telemetry. When telemetry is on, room description counts are published at most once per second
 * for diagnostics to read.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

import zombie.GameTime;
import zombie.core.math.PZMath;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoLightSource;
import zombie.iso.IsoObject;
import zombie.iso.IsoRoomLight;
import zombie.iso.areas.IsoRoom;
import zombie.iso.objects.IsoFire;
import zombie.iso.objects.IsoFireplace;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.sprite.IsoSprite;
import zombie.vehicles.BaseVehicle;

// Collects switch, room and native lamp lights and orders them by distance to the viewer.
final class Lights {
    /**
     * Volatile so that diagnostics reads a whole snapshot written by loaded. It stays null until
     * loaded first gathers stats.
     */
    private static volatile DescriptionStats descriptionStats;
    /**
     * System.nanoTime value from which loaded gathers stats again. Each gathering pass sets it one
     * second later.
     */
    private static long nextStatsTime;

    /**
     * Immutable light descriptor. Helper methods return copies with one field replaced, and every
     * copy passes through the compact constructor again. Equality is full record equality over all
     * fields, and nearest relies on it to drop duplicates.
     */
    record Light(float x, float y, float z, float radius,
                 float r, float g, float b, float dx, float dy, float dz,
                 float inner, float outer, float intensity, float edge,
                 FixtureShadow.Owner owner, MaterialEmission.Key control, Kind kind,
                 MaterialEmission.Key sourceIdentity) {
        /**
         * Shorter constructors fill the trailing fields with defaults: sourceIdentity null, kind
         * UNKNOWN, control null and owner null, in that order.
         */
        Light(float x, float y, float z, float radius, float r, float g, float b, float dx, float dy, float dz,
              float inner, float outer, float intensity, float edge, FixtureShadow.Owner owner,
              MaterialEmission.Key control, Kind kind) {
            this(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, owner, control,
                    kind, null);
        }
        Light(float x, float y, float z, float radius, float r, float g, float b, float dx, float dy, float dz,
              float inner, float outer, float intensity, float edge, FixtureShadow.Owner owner,
              MaterialEmission.Key control) {
            this(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, owner, control, Kind.UNKNOWN);
        }
        Light(float x, float y, float z, float radius, float r, float g, float b, float dx, float dy, float dz,
              float inner, float outer, float intensity, float edge, FixtureShadow.Owner owner) {
            this(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, owner, null);
        }
        Light(float x, float y, float z, float radius, float r, float g, float b, float dx, float dy, float dz,
              float inner, float outer, float intensity, float edge) {
            this(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, null);
        }
        Light owned(FixtureShadow.Owner value) {
            return new Light(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, value, control,
                    kind, sourceIdentity);
        }
        Light controlled(MaterialEmission.Key value) {
            return controlled(value, kind);
        }
        /**
         * The given kind replaces the current one. So controlled(null) in the stats pass strips
         * the switch key while keeping the kind.
         */
        Light controlled(MaterialEmission.Key value, Kind descriptorKind) {
            return new Light(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, owner, value,
                    descriptorKind, sourceIdentity);
        }
        /** Marks the light as a room light carrying the given source identity. */
        Light identified(MaterialEmission.Key value) {
            return new Light(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, intensity, edge, owner, control,
                    Kind.ROOM, value);
        }

        /**
         * Room samples shadow under their per-sample identity unless
         * ScenarioRendering.rawRoomDescriptors() is true. Every other light uses control, which
         * describe sets to the switch key.
         */
        MaterialEmission.Key shadowControl() {
            return kind == Kind.ROOM && sourceIdentity != null && !ScenarioRendering.rawRoomDescriptors()
                    ? sourceIdentity : control;
        }

        /** True for street light descriptors. */
        boolean street() {
            return kind == Kind.STREET;
        }

        /** Returns this light re-kinded as a street or point light. */
        Light street(boolean street) {
            // Returns the same instance when the kind already matches. ROOM and UNKNOWN count as
            // not street, so street(false) leaves them unchanged, while street(true) turns any of
            // them into STREET.
            return street == street() ? this : controlled(control, street ? Kind.STREET : Kind.POINT);
        }

        /** Light with a direction and cone angles, using default intensity and edge. */
        Light(float x, float y, float z, float radius, float r, float g, float b, float dx, float dy, float dz,
              float inner, float outer) {
            this(x, y, z, radius, r, g, b, dx, dy, dz, inner, outer, 1f, 0.2f);
        }
        Light(float x, float y, float z, float radius, float r, float g, float b) {
            // Point light: the direction is straight down and both cones are zero, so spot() is
            // false.
            this(x, y, z, radius, r, g, b, 0f, 0f, -1f, 0f, 0f);
        }

        /**
         * Only outer decides this, because the compact constructor zeroes both cones whenever
         * outer is not positive.
         */
        boolean spot() {
            return outer > 0f;
        }

        /** Clamps intensity, edge and cone angles and normalizes the spot direction. */
        Light {
            // Non-finite intensity becomes 1. Otherwise it is clamped to [0, 2], so 3.5 becomes 2.
            intensity = Float.isFinite(intensity) ? Math.clamp(intensity, 0f, 2f) : 1f;
            // Same pattern for edge, so 0.9 becomes 0.5 and NaN becomes 0.2.
            edge = Float.isFinite(edge) ? Math.clamp(edge, .01f, .5f) : .2f;
            // The downward default is used for non-spot lights and for spot directions that are
            // zero-length or non-finite.
            float longitudinalX = 0, longitudinalY = 0, longitudinalZ = -1f;
            if (outer > 0f) {
                // An outer of 0.5 becomes 1. inner is then kept within [0, outer], so inner 200
                // with outer 160 becomes 160.
                outer = Math.clamp(outer, 1f, 170.0f);
                inner = Math.clamp(inner, 0f, outer);
                // Normalizes the direction. For example, (0, 3, -4) has length 5 and becomes (0,
                // 0.6, -0.8).
                float longitude = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (Float.isFinite(longitude) && longitude >= 0.00001f) {
                    longitudinalX = dx / longitude;
                    longitudinalY = dy / longitude;
                    longitudinalZ = dz / longitude;
                }
            } else {
                // For non-spot lights the supplied direction is discarded, because the assignments
                // below always write the downward default.
                inner = 0f;
                outer = 0f;
            }
            dx = longitudinalX;
            dy = longitudinalY;
            dz = longitudinalZ;
        }
    }

    enum Kind { UNKNOWN, STREET, ROOM, POINT }
    /**
     * Position-and-radius key that ignores colour, kind and keys. It uses exact record float
     * equality, so lights match only at identical coordinates.
     */
    private record Key(float x, float y, float z, float radius) {
        Key(Light light) { this(light.x, light.y, light.z, light.radius); }
    }

    /**
     * rooms and roomRepeats hold -1 once a 4096 cap was passed and the count is incomplete.
     * diagnostics prints those as N/A.
     */
    private record DescriptionStats(int roomSwitches, int rooms, int roomDescriptions, int roomRepeats, long at) {}

    /**
     * Returns text that starts with a space so it can be appended to other diagnostics. The age is
     * measured in milliseconds from the snapshot's nanoTime.
     */
    static String diagnostics() {
        DescriptionStats snapshot = descriptionStats;
        return snapshot == null ? " lampRoomSwitches=N/A lampNativeRooms=N/A lampRoomDescriptions=N/A "
                + "lampRoomDescriptionRepeats=N/A lampDescriptionStatsAgeMs=N/A"
                : " lampRoomSwitches=" + snapshot.roomSwitches + " lampNativeRooms="
                + (snapshot.rooms < 0 ? "N/A" : snapshot.rooms) + " lampRoomDescriptions="
                + snapshot.roomDescriptions + " lampRoomDescriptionRepeats="
                + (snapshot.roomRepeats < 0 ? "N/A" : snapshot.roomRepeats)
                + " lampDescriptionStatsAgeMs=" + (System.nanoTime() - snapshot.at) / 1_000_000L;
    }

    /**
     * Same pass with no imported lights.
     */
    static List<Light> loaded(IsoCell cell, List<Light> authored, float x, float y, float z) {
        return loaded(cell, authored, List.of(), x, y, z);
    }

    static List<Light> loaded(IsoCell cell, List<Light> authored, List<Light> imported,
            float x, float y, float z) {
        Campfire.begin();
        long start = Telemetry.start();
        long cpuStart = Telemetry.cpuNanos();
        // Identity-based set, so a switch reached through several sources or rooms is described
        // only once.
        Set<IsoLightSwitch> switches = Collections.newSetFromMap(new IdentityHashMap<>());
        // Iterating a toArray copy with an instanceof filter skips null and foreign entries.
        for (Object value : cell.getLamppostPositions().toArray()) {
            if (value instanceof IsoLightSource source)
                addSwitchesTo(switches, source.getSwitches());
        }
        for (Object value : cell.roomLights.toArray()) if (value instanceof IsoRoomLight light && light.room != null)
            addSwitchesTo(switches, light.room.lightSwitches);
        Telemetry.part(Telemetry.Stage.LAMP_DISCOVERY, start, cpuStart, -1);
        start = Telemetry.start();
        cpuStart = Telemetry.cpuNanos();
        long now = System.nanoTime();
        // Stats are gathered only when telemetry is enabled and the one-second deadline has
        // passed.
        boolean gatherStats = Telemetry.enabled && now >= nextStatsTime;
        Set<IsoRoom> rooms = gatherStats ? Collections.newSetFromMap(new IdentityHashMap<>()) : null;
        Set<Light> roomEmissions = gatherStats ? new HashSet<>() : null;
        int roomSwitches = 0, roomDescriptions = 0;
        ArrayList<Light> modeled = new ArrayList<>();
        // Records positions of lights from every switch, powered or not. An authored or imported
        // light at an unpowered switch's spot is therefore still suppressed.
        Set<Key> described = new HashSet<>();
        Set<MaterialEmission.Key> emittingIdentities = new HashSet<>();
        // Keys of powered switches that described no lights.
        Set<MaterialEmission.Key> reviewedSwitches = new HashSet<>();
        boolean installed = LampIndexedLighting.installed();
        // Immutable empty map when indexed lighting is absent. The put below is guarded by the
        // same flag, so this map is never written.
        Map<MaterialEmission.Key, IsoLightSwitch> indexedSwitches =
                installed ? new HashMap<>() : java.util.Map.of();
        for (IsoLightSwitch built : switches) {
            if (built.getSquare() == null) continue;
            var emitted = new ArrayList<Light>();
            describe(built, emitted);
            MaterialEmission.Key identity = MaterialEmission.key(built);
            if (identity != null) {
                emittingIdentities.add(identity);
                if (installed) indexedSwitches.put(identity, built);
            }
            for (Light light : emitted) described.add(new Key(light));
            // Only powered switches contribute lights. Unpowered ones still claim their positions
            // and keys above.
            if (powered(built)) {
                modeled.addAll(emitted);
                if (emitted.isEmpty() && identity != null) reviewedSwitches.add(identity);
                if (gatherStats && built.lightRoom && built.getSquare().getRoom() != null) {
                    roomSwitches++;
                    // The 4096 caps bound memory used by the stats sets.
                    if (rooms.size() < 4096) rooms.add(built.getSquare().getRoom());
                    // Stripping the switch key lets matching room samples from different switches
                    // compare equal. For example, two switches in one room with 3 identical
                    // samples each give 6 descriptions, 3 distinct and 3 repeats.
                    for (Light light : emitted) if (light.kind() == Kind.ROOM && ++roomDescriptions <= 4096)
                        roomEmissions.add(light.controlled(null));
                }
            }
        }
        if (gatherStats) {
            // Counts that ran past a cap are published as -1.
            descriptionStats = new DescriptionStats(roomSwitches,
                    roomSwitches <= 4096 ? rooms.size() : -1, roomDescriptions,
                    roomDescriptions <= 4096 ? roomDescriptions - roomEmissions.size() : -1, now);
            nextStatsTime = now + 1_000_000_000L;
        }
        // Authored lights are kept unless a switch light sits at the same position and radius, or
        // a switch owns their control key.
        for (Light light : authored)
            if (!described.contains(new Key(light))
                    && (light.control() == null || !emittingIdentities.contains(light.control()))) modeled.add(light);
        // Authored keys are added afterwards, so an imported light sharing an authored key is
        // dropped. Imported lights without a control key are never added.
        for (Light light : authored) if (light.control() != null) emittingIdentities.add(light.control());
        for (Light light : imported)
            if (light.control() != null && !emittingIdentities.contains(light.control())
                    && !described.contains(new Key(light))) modeled.add(light);
        Telemetry.part(Telemetry.Stage.LAMP_DESCRIPTION, start, cpuStart, -1);

        // Lamps without a light switch are taken from the engine's own light sources.
        start = Telemetry.start();
        cpuStart = Telemetry.cpuNanos();
        for (Object value : cell.getLamppostPositions().toArray()) {
            if (!(value instanceof IsoLightSource source)) continue;
            // Skip switch-managed, inactive, out-of-bounds and vehicle lightbar sources.
            if (source.getSwitches() != null && !source.getSwitches().isEmpty()) continue;
            if (!source.isActive() || source.life == 0 || source.radius <= 0 || !source.isInBounds()) continue;
            if (vehicleLightbar(source, cell.getVehicles())) continue;
            IsoGridSquare square = cell.getGridSquare(source.x, source.y, source.z);
            if (square == null) continue;
            // Default height above the level. For z = 1 that is 3.24949. The loop stops at a fire
            // owning this source or at a fireplace. A matching object with properties does not
            // stop it, so a later match overrides an earlier one.
            float worldZ = source.z * 2.44949f + 0.8f;
            MaterialEmission.Key sourceIdentity = null;
            for (int index = 0; index < square.getObjects().size(); index++) {
                IsoObject object = square.getObjects().get(index);
                if (object instanceof IsoFire fire && fire.lightSource == source) {
                    worldZ = source.z * 2.44949f + 0.35f;
                    break;
                }
                if (object instanceof IsoFireplace) {
                    worldZ = source.z * 2.44949f + 0.65f;
                    break;
                }
                if (object.getLightSource() == source && object.getProperties() != null) {
                    float surface = object.getProperties().getSurface();
                    // For example, a surface of 48 adds 48 × 2.44949 / 96 ≈ 1.2247. A surface of 0
                    // adds the 0.35 floor.
                    worldZ = source.z * 2.44949f + Math.max(0.35f, surface * 2.44949f / 96.0f);
                    sourceIdentity = MaterialEmission.key(object);
                }
            }
            Vector3f sourceColor = sourceColor(source.r, source.g, source.b);
            // Campfire.add gets the first chance at the source. When it returns false, a
            // tile-centred point light with radius capped at 20 is added instead.
            if (!Campfire.add(modeled, source, square, sourceColor))
                modeled.add(new Light(source.x + 0.5f, source.y + 0.5f, worldZ,
                        Math.min(20, source.radius), sourceColor.x, sourceColor.y, sourceColor.z)
                        .controlled(sourceIdentity));
        }
        Telemetry.part(Telemetry.Stage.LAMP_NATIVE_EXTRAS, start, cpuStart, -1);
        start = Telemetry.start();
        cpuStart = Telemetry.cpuNanos();
        // Receives the switch index, the powered-but-empty switches and the unsorted modeled list,
        // before Campfire.end and ordering.
        LampIndexedLighting.observe(cell, indexedSwitches, reviewedSwitches, modeled, x, y);
        Telemetry.part(Telemetry.Stage.LAMP_INDEX_STATE, start, cpuStart, -1);
        start = Telemetry.start();
        cpuStart = Telemetry.cpuNanos();
        Campfire.end();
        // Deduplicate and sort by distance to the viewer.
        List<Light> result = nearest(modeled, x, y, z);
        Telemetry.part(Telemetry.Stage.LAMP_ORDER, start, cpuStart, -1);
        return result;
    }

    /**
     * Each vehicle writes a lightbar centre for the source into the zeroed vector. A non-zero x
     * counts as a match.
     */
    static boolean vehicleLightbar(IsoLightSource source, Iterable<BaseVehicle> vehicles) {
        var center = new Vector3f();
        for (BaseVehicle vehicle : vehicles) {
            center.zero();
            vehicle.fixLightbarModelLighting(source, center);
            if (center.x != 0f) return true;
        }
        return false;
    }

    /**
     * A null list is ignored.
     */
    private static void addSwitchesTo(Set<IsoLightSwitch> target, List<IsoLightSwitch> values) {
        if (values == null) return;
        for (Object value : values.toArray()) if (value instanceof IsoLightSwitch lightSwitch)
            target.add(lightSwitch);
    }

    /**
     * Unlike loaded, which describes every switch to claim positions, this appends lights only for
     * powered switches.
     */
    static void collect(IsoLightSwitch light, List<Light> lights) {
        if (powered(light)) describe(light, lights);
    }

    /**
     * Street lights also need getNight() of at least 0.5 and grid power, so at a night value of
     * 0.4 they stay off.
     */
    static boolean powered(IsoLightSwitch light) {
        return light.isActivated() && light.hasLightBulb() && light.canSwitchLight()
                && (!light.streetLight
                || GameTime.getInstance().getNight() >= 0.5f && light.hasGridPower());
    }

    // Describes a switch's lights, applies visual pack emitters and tags each light
    // with the switch's key and kind.
    static void describe(IsoLightSwitch light, List<Light> lights) {
        // Only entries appended by describeBase from this index onward are rewritten. Earlier
        // entries in the caller's list are untouched.
        int descriptorStart = lights.size();
        describeBase(light, lights);
        MaterialEmission.Key identity = MaterialEmission.key(light);
        IsoSprite authored = light.getSprite();
        // Visual packs are resolved only when the switch has a sprite. Otherwise pending stays
        // null and every descriptor takes the EmitterDebug.adjust path.
        var bindings = authored == null ? null : VisualPacks.resolve();
        VisualPacks.Pending pending = authored != null ? bindings.pending(authored.getName(),
                        NativeVisualState.of(light), "base", light) : null;
        for (int index = descriptorStart; index < lights.size(); index++) {
            Light descriptor = lights.get(index);
            // The emitter maps each descriptor through a local-to-world matrix: the tile corner
            // with scaled z plus render offset, times the pack transform. A self-shadowing emitter
            // clears the owner; otherwise the switch's fixture owner is set.
            if (pending != null && pending.emit() && pending.emitter() != null) {
                IsoGridSquare square = light.getSquare();
                // For example, a render offset of 48 gives 48 × 2.44949 / 96 ≈ 1.2247.
                float renderOffset = light.getRenderYOffset() * 2.44949f / 96.0f;
                Matrix4f localToWorld = new Matrix4f().translation(square.x, square.y,
                        square.z * 2.44949f + renderOffset);
                localToWorld.mul(pending.transform().matrix());
                descriptor = EmitterDebug.authored(light, pending.emitter().apply(descriptor, localToWorld).owned(
                        pending.emitter().selfShadow() ? null : FixtureShadow.owner(light)));
            } else {
                descriptor = EmitterDebug.adjust(light, descriptor);
            }
            // Every descriptor gets the switch key. ROOM samples stay ROOM, and all others become
            // STREET or POINT by the switch's streetLight flag.
            lights.set(index, descriptor.controlled(identity,
                    descriptor.kind() == Kind.ROOM ? Kind.ROOM
                    : light.streetLight ? Kind.STREET : Kind.POINT));
        }
    }

    static void describeBase(IsoLightSwitch light, List<Light> lights) {
        if (light.lightRoom && light.getSquare() != null && light.getSquare().getRoom() != null) {
            var color = roomColor();
            for (Object value : light.getSquare().getRoom().roomLights.toArray()) {
                if (!(value instanceof IsoRoomLight built)) continue;
                // Split each room light into a grid of samples roughly eight tiles wide.
                int xSegments = Math.max(1, (built.width + 7) / 8);
                int ySegments = Math.max(1, (built.height + 7) / 8);
                for (int yIndex = 0; yIndex < ySegments; yIndex++) for (int xIndex = 0; xIndex < xSegments; xIndex++) {
                    // For example, width 20 gives (20 + 7) / 8 = 3 segments about 6.67 wide,
                    // centred about 3.33, 10 and 16.67 tiles from built.x.
                    float segmentWidth = (float) built.width / xSegments;
                    float segmentHeight = (float) built.height / ySegments;
                    // Samples hang 0.35 below the top of the level, so at z = 0 they sit at
                    // 2.09949.
                    lights.add(new Light(built.x + (xIndex + 0.5f) * segmentWidth,
                            built.y + (yIndex + 0.5f) * segmentHeight,
                            built.z * 2.44949f + 2.44949f - 0.35f,
                            roomRange(segmentWidth, segmentHeight),
                            color.x, color.y, color.z)
                            .identified(nativeRoomKey(built, xIndex, yIndex)));
                }
            }
        }
        // One light per IsoLightSource. Position comes first from a pole fixture, then from a
        // StreetFixtures emitter (consulted only without a pole), else the tile centre at height
        // 2.8 for street lights or 1.8 otherwise.
        for (Object value : light.getLights().toArray()) {
            if (!(value instanceof IsoLightSource source)) continue;
            Vector3f sourceColor = sourceColor(source.r, source.g, source.b);
            IsoGridSquare square = light.getSquare();
            String sprite = light.getSprite() == null ? null : light.getSprite().getName();
            var pole = PoleFixtures.lamp(sprite,
                    square == null ? source.x : square.x,
                    square == null ? source.y : square.y,
                    (square == null ? source.z : square.z) * 2.44949f);
            var fixture = pole == null ? StreetFixtures.emitter(light) : null;
            // Radius is kept within [1, 20], so 0 becomes 1 and 35 becomes 20.
            float range = Math.max(1, Math.min(source.radius, 20));
            // Cones of 150 and 160 apply only for a pole or a spot fixture, always aiming straight
            // down. Otherwise the light is a plain point light.
            lights.add(new Light(
                    pole != null ? pole.x() : fixture != null ? fixture.x() : source.x + 0.5f,
                    pole != null ? pole.y() : fixture != null ? fixture.y() : source.y + 0.5f,
                    pole != null ? pole.z() : fixture != null ? fixture.z()
                            : source.z * 2.44949f + (light.streetLight ? 2.8f : 1.8f),
                    range, sourceColor.x, sourceColor.y, sourceColor.z,
                    0f, 0f, -1f, pole == null && (fixture == null || !fixture.spot()) ? 0f : 150f,
                    pole == null && (fixture == null || !fixture.spot()) ? 0f : 160f));
        }
    }

    /**
     * Returns null when the room or its def is missing. Otherwise the key joins room def id, size
     * and sample indices, so each sample of each room light gets a distinct key.
     */
    private static MaterialEmission.Key nativeRoomKey(IsoRoomLight light, int x, int y) {
        IsoRoom room = light.room;
        if (room == null || room.def == null) return null;
        return new MaterialEmission.Key(light.x, light.y, light.z,
                "native-room/" + room.def.id + "/" + light.width + "x" + light.height
                        + "/" + x + "/" + y);
    }

    // Range grows with the sample's diagonal and never drops below nine tiles.
    static float roomRange(float width, float height) {
        // For example, 8 × 8 gives 11.31 × 0.8 + 6 ≈ 15.05, while 1 × 1 gives about 7.13, which is
        // raised to 9.
        return Math.max(9f, (float) Math.hypot(width, height) * .8f + 6f);
    }

    static Vector3f roomColor() {
        return new Vector3f(0.8980392f, 0.84705883f, 0.81960785f);
    }

    static Vector3f sourceColor(float r, float g, float b) {
        // Each channel is doubled and clamped, so 0.3 becomes 0.6 and 0.7 becomes 1.
        return new Vector3f(PZMath.clamp(r * 2.0f, 0f, 1f),
                PZMath.clamp(g * 2.0f, 0f, 1f), PZMath.clamp(b * 2.0f, 0f, 1f));
    }

    static List<Light> nearest(List<Light> lights, float x, float y, float z) {
        // The LinkedHashSet drops record-equal duplicates and keeps first occurrences in order.
        // The stable sort then preserves that order for lights at equal distance.
        List<Light> result = new ArrayList<>(new LinkedHashSet<>(lights));
        // Squared distance orders the same as true distance without a square root. The result is
        // returned as an unmodifiable copy.
        result.sort(Comparator.comparingDouble(source ->
                (source.x - x) * (source.x - x) + (source.y - y) * (source.y - y)
                + (source.z - z) * (source.z - z)));
        return List.copyOf(result);
    }

    static void upload(int program, List<Light> lights, WorldMirror.Scene scene) {
        GL20.glUseProgram(program);
        // The program is bound first because glUniform writes to the current program. lightCount
        // is the full list size, and LightGrid.upload handles the per-light data.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightCount"), lights.size());
        LightGrid.upload(program, lights, scene);
    }
}
