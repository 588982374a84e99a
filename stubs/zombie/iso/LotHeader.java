// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

/** The header of a cell's lot file. */
public class LotHeader {
    public int cellX, cellY;
    public String absoluteFilePath;
}
