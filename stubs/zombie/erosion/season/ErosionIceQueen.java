// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion.season;

public class ErosionIceQueen {
    public ErosionIceQueen() {}
    public static final zombie.erosion.season.ErosionIceQueen instance = new zombie.erosion.season.ErosionIceQueen();
    public boolean snow;
    public boolean isSnow() { return snow; }
}
