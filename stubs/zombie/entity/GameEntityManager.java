// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.entity;

public class GameEntityManager {
    public static void Update() {}
}
