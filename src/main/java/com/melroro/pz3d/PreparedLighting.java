package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.GameTime;
import zombie.core.properties.IsoPropertyType;
import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

/**
 * Light sources generated from light switch sprites, owned by world chunks and filtered by grid power and night.
 */
final class PreparedLighting {
    /** Light definition captured from a sprite's properties. */
    record Definition(float r, float g, float b, float radius, boolean street) {
    }

    /** Generated light owned by one world chunk. */
    record Source(WorldStream.Key chunk, Lights.Light light, boolean street) {
    }

    /** Captures light definitions for the light switch sprites among the given sprite names. */
    static Map<String, Definition> capture(Set<String> sprites) {
        var definitions = new HashMap<String, Definition>();
        for (var spriteName : sprites) {
            IsoSprite sprite = IsoSpriteManager.instance.namedMap.get(spriteName);
            if (sprite == null || sprite.getType() != IsoObjectType.lightswitch) continue;
            PropertyContainer properties = sprite.getProperties();
            // Sprites without a red light property are skipped.
            if (!properties.has(IsoPropertyType.RED_LIGHT)) continue;
            try {
                // Channels on a 0..255 scale become 0..1, e.g. 128 becomes about 0.502.
                float red = Float.parseFloat(properties.get(IsoPropertyType.RED_LIGHT)) / 255f;
                float green = Float.parseFloat(properties.get(IsoPropertyType.GREEN_LIGHT)) / 255f;
                float blue = Float.parseFloat(properties.get(IsoPropertyType.BLUE_LIGHT)) / 255f;
                float radius = properties.has(IsoPropertyType.LIGHT_RADIUS)
                        ? Float.parseFloat(properties.get(IsoPropertyType.LIGHT_RADIUS))
                        : 10f;
                // The sum is non-finite if any value is NaN or infinite, so such sprites are
                // skipped.
                if (!Float.isFinite(red + green + blue + radius)) continue;
                Vector3f raw = Lights.sourceColor(red, green, blue);
                // A radius of zero or less becomes 10, then the radius is clamped to 1..20. For
                // example, 35 becomes 20 and 0.5 becomes 1.
                definitions.put(spriteName, new Definition(raw.x, raw.y, raw.z,
                        Math.clamp(radius <= 0f ? 10f : radius, 1f, 20f),
                        properties.has("streetlight")));
            } catch (NumberFormatException ignored) {
                // Sprites with malformed light properties are skipped.
            }
        }
        return Map.copyOf(definitions);
    }

    /** Material key of a source, with the "_on_" marker removed from its sprite name. */
    static MaterialEmission.Key key(WorldSource source) {
        // Every "_on_" is replaced, e.g. "lamp_on_01" keys as "lamp_01".
        return new MaterialEmission.Key(source.x(), source.y(), source.level(),
                source.sprite().replace("_on_", "_"));
    }

    /** Places one emitter at its pole fixture lamp position or the square centre. */
    static Source place(WorldSource source, Definition definition, EmitterPreset preset, ModelAsset.Placement placement) {
        // Without a pole fixture lamp, the light sits at the square centre, 1.8 above the level's
        // base height, or 2.8 for street lights.
        var lamp = PoleFixtures.lamp(source.sprite(), source.x(), source.y(), source.level() * 2.44949f);
        var local = new Lights.Light(lamp == null ? source.x() + 0.5f : lamp.x(),
                lamp == null ? source.y() + 0.5f : lamp.y(),
                lamp == null ? source.level() * 2.44949f + (definition.street ? 2.8f : 1.8f) : lamp.z(),
                definition.radius, definition.r, definition.g, definition.b, 0f, 0f, -1f,
                lamp == null ? 0 : 150, lamp == null ? 0 : 160);
        // The preset transform applies only when both preset and placement are given. A
        // self-shadowing preset gets no shadow owner.
        if (preset != null && placement != null) {
            local = preset.apply(local, new Matrix4f(placement.transform()))
                    .owned(preset.selfShadow() ? null
                            : FixtureShadow.owner(source.sprite(), source.x(), source.y(), source.level()));
        }
        // Chunks span 8 squares. floorDiv keeps negative coordinates in the correct chunk, e.g. x
        // = -1 gives chunk -1.
        return new Source(new WorldStream.Key(Math.floorDiv(source.x(), 8), Math.floorDiv(source.y(), 8)),
                local.controlled(key(source),
                        definition.street ? Lights.Kind.STREET : Lights.Kind.POINT),
                definition.street);
    }

    /** Lights that are on for the given power and night state, excluding hidden chunks. */
    static List<Lights.Light> active(List<Source> sources, boolean powered, float night, Set<WorldStream.Key> hiddenChunks) {
        // Without power no light is active.
        if (!powered || sources.isEmpty()) return List.of();
        var active = new ArrayList<Lights.Light>();
        for (var source : sources) {
            // Street lights turn on only at night values of 0.5 or more. Lights in hidden chunks
            // are always excluded.
            if (!hiddenChunks.contains(source.chunk) && (!source.street || night >= 0.5f)) {
                active.add(source.light);
            }
        }
        return List.copyOf(active);
    }

    /**
     * Uses the world's current power state and the game's night value.
     */
    static List<Lights.Light> active(List<Source> sources, Set<WorldStream.Key> hiddenChunks) {
        return active(sources, IsoWorld.instance.isHydroPowerOn(),
                GameTime.getInstance().getNight(), hiddenChunks);
    }

    private PreparedLighting() {
    }
}
