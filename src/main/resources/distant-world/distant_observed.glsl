// Light switches seen in the near world (DistantWorldObserved): a 256 x 128 open-addressed table,
// slot (x * 73856093 ^ y * 19349663 ^ z * 83492791) & 0x7fff at texel (slot % 256, slot / 256),
// probed linearly over 32 slots; rgb = tile, a = state (bits 0-1 switch, bits 2-3 room; 2 = on).
uniform sampler2D observedLights;
uniform int observedEnabled;

/** 1 when the tile's lights were seen on, 0 when seen off, -1 when never seen. */
int observedLamp(ivec3 tile) {
    if (observedEnabled == 0) return -1;
    int home = (tile.x * 73856093 ^ tile.y * 19349663 ^ tile.z * 83492791) & 0x7fff;
    for (int probe = 0; probe < 32; probe++) {
        int slot = (home + probe) & 0x7fff;
        vec4 entry = texelFetch(observedLights, ivec2(slot % 256, slot / 256), 0);
        if (entry.a == 0.0) return -1;
        if (ivec3(entry.rgb) == tile) {
            int state = int(entry.a);
            return (state & 3) == 2 || ((state >> 2) & 3) == 2 ? 1 : 0;
        }
    }
    return -1;
}
