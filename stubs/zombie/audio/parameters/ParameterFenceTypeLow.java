// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.audio.parameters;

public class ParameterFenceTypeLow {
    public enum FenceType {
        WOOD, METAL, METAL_LARGE;
        /** The parameter value sent with the sound. */
        public float getValue() { return ordinal(); }
        public static FenceType fromString(String name, FenceType otherwise) {
            for (var type : values()) if (type.name().equalsIgnoreCase(name)) return type;
            return otherwise;
        }
    }
}
