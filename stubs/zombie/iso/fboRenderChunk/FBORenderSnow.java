// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

import zombie.core.textures.Texture;

public class FBORenderSnow {
    private static final FBORenderSnow instance = new FBORenderSnow();

    public static FBORenderSnow getInstance() { return instance; }

    /**
     * Snow tiles of one chunk level plus a border of one square: two layers per square, textures
     * and ground types (the stand-in grid is bare).
     */
    static final class SnowGrid {
        private final Texture[][][] grid = new Texture[10][10][2];
        private final byte[][][] gridType = new byte[10][10][2];

        SnowGrid(int originX, int originY, int z, int amount) {}
    }
}
