// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class TextManager {
    public static final TextManager instance = new TextManager();
    /** Font to its line height in pixels. */
    public final java.util.Map<UIFont, Integer> fontHeights = new java.util.EnumMap<>(UIFont.class);
    public int getFontHeight(UIFont font) { return fontHeights.getOrDefault(font, 16); }
    public void DrawStringCentre(UIFont font, double x, double y, String text, double r, double g, double b, int a) {}
}
