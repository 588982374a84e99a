// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.scripting.objects;

public class AmmoType {
    public String itemKey;
    public String getItemKey() { return itemKey; }
}
