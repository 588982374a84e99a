// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.properties;

/** Flags (IsoFlagType) and named values of a sprite or square. */
public class PropertyContainer {
    public final java.util.Set<Object> flags = new java.util.HashSet<>();
    public final java.util.Map<Object, String> values = new java.util.HashMap<>();
    public float surface;
    public boolean surfaceOffset;
    public boolean has(Object key) { return flags.contains(key) || values.containsKey(key); }
    public String get(Object key) { return values.get(key); }
    public void set(Object flag) { flags.add(flag); }
    public float getSurface() { return surface; }
    public boolean isSurfaceOffset() { return surfaceOffset; }
}
