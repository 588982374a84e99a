// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.network;

public class GameServer {
    public static boolean server;
    public static final java.util.ArrayList<zombie.characters.IsoPlayer> Players = new java.util.ArrayList<>();
}
