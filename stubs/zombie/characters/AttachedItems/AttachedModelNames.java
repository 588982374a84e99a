// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.AttachedItems;

public class AttachedModelNames {
    public AttachedModelNames() {}
    public void initFrom(java.lang.Object a0) {}
}
