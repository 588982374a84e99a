// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.sprite;

/** The sprites of a multi-tile object, by position x, y and level z. */
public class IsoSpriteGrid {
    public int width, height, levels;
    public IsoSprite[] sprites;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getLevels() { return levels; }
    public int getSpriteCount() { return sprites.length; }
    public IsoSprite getSprite(int x, int y) { return getSprite(x, y, 0); }

    public IsoSprite getSprite(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= levels) return null;
        return sprites[x + y * width + z * width * height];
    }

    public IsoSprite getAnchorSprite() { return sprites[0]; }
    public int getSpriteGridPosX(IsoSprite sprite) { int i = index(sprite); return i < 0 ? -1 : i % width; }
    public int getSpriteGridPosY(IsoSprite sprite) { int i = index(sprite); return i < 0 ? -1 : i / width % height; }
    public int getSpriteGridPosZ(IsoSprite sprite) { int i = index(sprite); return i < 0 ? -1 : i / (width * height); }

    private int index(IsoSprite sprite) {
        for (int i = 0; i < sprites.length; i++) if (sprites[i] == sprite) return i;
        return -1;
    }
}
