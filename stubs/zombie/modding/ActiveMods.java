// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.modding;

public class ActiveMods {
    public static final java.util.Map<String, ActiveMods> byId = new java.util.HashMap<>();
    public final java.util.List<String> mods = new java.util.ArrayList<>();
    public static ActiveMods getById(String id) { return byId.computeIfAbsent(id, _ -> new ActiveMods()); }
    public java.util.List<String> getMods() { return mods; }
}
