// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.network;

public class CoopMaster {
    public static final CoopMaster instance = new CoopMaster();
    /** The command of the last launch (not started here). */
    public ProcessBuilder process;
    public void launchServer(String serverName, String password, int memoryMB) {
        var command = new java.util.ArrayList<String>(java.util.List.of("java", "-Xmx" + memoryMB + "m", "zombie.network.GameServer", "-servername", serverName));
        process = new ProcessBuilder(command);
    }
}
