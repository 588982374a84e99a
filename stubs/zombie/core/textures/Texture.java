// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** A named image region of a TextureID. */
public class Texture {
    public static int lastTextureID;
    public static int lastlastTextureID;
    /** Shared textures by name; a missing name gets a blank placeholder. */
    public static final java.util.Map<String, Texture> sharedTextures = new java.util.concurrent.ConcurrentHashMap<>();
    public static int placeholderWidth = 64;
    public static int placeholderHeight = 128;

    public TextureID dataid;
    public String name;
    public int width;
    public int height;
    public float offsetX;
    public float offsetY;
    public float xStart = 0;
    public float yStart = 0;
    public float xEnd = 1;
    public float yEnd = 1;
    public Mask mask;
    public boolean destroyed;

    public Texture() {}
    public Texture(TextureID data, String name) {
        this.dataid = data;
        this.name = name;
        this.width = data.width;
        this.height = data.height;
    }
    /** A blank (transparent) texture of the given size. */
    public static Texture blank(String name, int width, int height) {
        return new Texture(new TextureID(width, height, java.nio.ByteBuffer.allocateDirect(width * height * 4)), name);
    }
    /** The named texture, read from the game directory (name or media/textures/name.png) on first use. */
    public static Texture getSharedTexture(String name) {
        if (name == null) return null;
        return sharedTextures.computeIfAbsent(name, n -> {
            var root = zombie.ZomboidFileSystem.instance.mediaDir.getAbsoluteFile().getParentFile();
            for (String path : new String[] { n, "media/textures/" + n + ".png" }) {
                var file = new java.io.File(root, path);
                if (!file.isFile()) continue;
                try {
                    if (new zombie.asset.FileTask_LoadImageData(file.getPath()).call() instanceof ImageData image)
                        return new Texture(new TextureID(image.width, image.height, image.getData().getBuffer()), n);
                } catch (Exception e) {
                    System.err.println("[pz3d] texture " + file + ": " + e);
                }
            }
            // A missing or unreadable file gives a blank placeholder in this stub, where the
            // game's getSharedTexture gives null.
            return blank(n, placeholderWidth, placeholderHeight);
        });
    }
    public boolean isReady() { return dataid != null && !destroyed; }
    public boolean isDestroyed() { return destroyed; }
    public String getName() { return name; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Both are simply the width and height in this stub, while the game's Texture keeps a separate
     * original size that can differ for trimmed images.
     */
    public int getWidthOrig() { return width; }
    public int getHeightOrig() { return height; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public Mask getMask() { return mask; }
    public int getID() { return dataid == null ? 0 : dataid.getID(); }
    public TextureID getTextureId() { return dataid; }
    public float getXStart() { return xStart; }
    public float getYStart() { return yStart; }
    public float getXEnd() { return xEnd; }
    public float getYEnd() { return yEnd; }
    public void destroy() {
        if (dataid != null) dataid.destroy();
        destroyed = true;
    }
}
