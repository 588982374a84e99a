package com.melroro.pz3d;

import java.nio.FloatBuffer;

/** Writes 16-float light records into buffers. */
final class LightRecords {
    private LightRecords() { }

    /** Returns true when any record carries a spot cone value (slot 11 at least -1). */
    static boolean hasSpotFrames(FloatBuffer buffer, int count) {
        for (int i = 0; i < count; i++)
            if (buffer.get(i * 16 + 11) >= -1f) return true;
        return false;
    }

    /** Copies the records and appends four zero floats per light when any spot record exists. */
    static boolean appendSpotFrames(FloatBuffer pack, int count,
                                    FloatBuffer output) {
        // duplicate copies from pack's position to its limit without moving pack's own position.
        output.put(pack.duplicate());
        if (!hasSpotFrames(pack, count)) return false;
        // Four zero floats per light are appended after all records, not interleaved.
        for (int i = 0; i < count * 4; i++) output.put(0f);
        return true;
    }

    /** Writes one light record relative to the origin using the light's color. */
    static void put(FloatBuffer buffer, Lights.Light light, float originX,
                    float originY, float originZ, boolean renderable,
                    int shadowSlot, int size) {
        put(buffer, light, originX, originY, originZ, renderable, shadowSlot, size,
                light.r(), light.g(), light.b());
    }

    /** Writes the same record after converting only its color to linear. */
    static void putLinear(FloatBuffer buffer, Lights.Light light, float originX,
                          float originY, float originZ, boolean renderable,
                          int shadowSlot, int size) {
        put(buffer, light, originX, originY, originZ, renderable, shadowSlot, size,
                WorldAtmosphere.linear(light.r()), WorldAtmosphere.linear(light.g()),
                WorldAtmosphere.linear(light.b()));
    }

    /** Writes one light record with the given color. */
    static void put(FloatBuffer buffer, Lights.Light light, float originX,
                    float originY, float originZ, boolean renderable,
                    int shadowSlot, int size, float red, float green,
                    float blue) {
        // Floats 0..3: position relative to the origin, then radius.
        buffer.put(light.x() - originX).put(light.y() - originY)
                .put(light.z() - originZ).put(light.radius());
        // Floats 4..7: color and shadow slot; a non-renderable light gets zero color and slot -1.
        buffer.put(renderable ? red : 0f).put(renderable ? green : 0f)
                .put(renderable ? blue : 0f).put(renderable ? shadowSlot : -1);
        boolean radial = !light.spot();
        // Floats 8..11: radial lights get PointShadows x, y and layer (0 without a slot) and -2;
        // spot lights get direction and cos(outer / 2), e.g. outer 90 gives about 0.707.
        buffer.put(radial ? shadowSlot >= 0 ? PointShadows.x(shadowSlot) : 0
                : light.dx()).put(radial ? shadowSlot >= 0 ? PointShadows.y(shadowSlot) : 0
                : light.dy())
                .put(radial ? shadowSlot >= 0 ? PointShadows.layer(shadowSlot) : 0
                : light.dz())
                .put(radial ? -2f : (float) Math.cos(Math.toRadians(light.outer() * 0.5f)));
        // Floats 12..15: radial profile or cos(inner / 2), shadow size or the given size, weighted
        // intensity, edge.
        buffer.put(radial ? Campfire.profile(light)
                : (float) Math.cos(Math.toRadians(light.inner() * 0.5f)))
                .put(radial ? shadowSlot >= 0 ? PointShadows.size(shadowSlot) : 0 : size)
                .put(light.intensity() * Campfire.weight(light))
                .put(light.edge());
    }
}
