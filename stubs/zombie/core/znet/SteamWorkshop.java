// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.znet;

public class SteamWorkshop {
    public SteamWorkshop() {}
    public static final zombie.core.znet.SteamWorkshop instance = new zombie.core.znet.SteamWorkshop();
    public java.net.URI workshopFolder = java.nio.file.Path.of(System.getProperty("user.home"), "Zomboid", "Workshop").toUri();
    public java.net.URI getWorkshopFolder() { return workshopFolder; }
    public final java.util.ArrayList<java.lang.String> stageFolders = new java.util.ArrayList<>();
    public java.util.ArrayList<java.lang.String> getStageFolders() { return stageFolders; }
}
