// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.network;

public class GameClient {
    public GameClient() {}
    public static boolean client;
    public static final zombie.network.GameClient instance = new zombie.network.GameClient();
    public static java.lang.String gameMap;
    public final java.util.ArrayList<zombie.characters.IsoPlayer> players = new java.util.ArrayList<>();
    public java.util.ArrayList<zombie.characters.IsoPlayer> getPlayers() { return players; }
}
