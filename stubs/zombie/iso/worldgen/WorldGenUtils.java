// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.worldgen;

import java.util.List;

public class WorldGenUtils {
    /** Whether a generated feature may be placed: here, when one of the names equals the rule. */
    public static boolean canPlace(List<String> names, String rule) { return names.contains(rule); }
}
