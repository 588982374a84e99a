// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.fonts;

public class AngelCodeFont {
    public zombie.core.fonts.AngelCodeFont.CharDef[] chars;
    public float lineHeight;
    public float getLineHeight() { return lineHeight; }
    public static class CharDef {
        public float getKerning(char a0) { return 0; }
        public zombie.core.textures.Texture image;
        public float xoffset;
        public float yoffset;
        public float width;
        public float height;
        public float xadvance;
    }
}
