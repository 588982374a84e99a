// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

/** Text laid out in lines of elements. */
public class TextDrawObject {
    private final java.util.ArrayList<DrawLine> lines = new java.util.ArrayList<>();
    private zombie.core.fonts.AngelCodeFont defaultFont;
    private float defaultR = 1, defaultG = 1, defaultB = 1, defaultA = 1;
    private float outlineR, outlineG, outlineB, outlineA = 1;
    private TextDrawHorizontal defaultHorz = TextDrawHorizontal.Center;
    public boolean enabled = true;
    public int width;
    public float height;
    public float internalClock;
    public Object customTag;
    public UIFont defaultFontEnum = UIFont.Dialogue;
    public float scrambleVal;
    public boolean getEnabled() { return enabled; }
    public int getWidth() { return width; }
    public float getHeight() { return height; }
    public float getInternalClock() { return internalClock; }
    public Object getCustomTag() { return customTag; }
    public UIFont getDefaultFontEnum() { return defaultFontEnum; }
    public float getScrambleVal() { return scrambleVal; }
    /**
     * Both AddBatchedDraw overloads have empty bodies in this stub, so nothing is queued or drawn;
     * in the game they queue this text to be drawn at x, y.
     */
    public void AddBatchedDraw(double x, double y, boolean center) {}
    public void AddBatchedDraw(double x, double y, boolean center, float maxWidth) {}

    static class DrawLine {
        float w;
        float h;
        final java.util.ArrayList<DrawElement> elements = new java.util.ArrayList<>();
    }
    static class DrawElement {
        float w, h, r = 1, g = 1, b = 1;
        Boolean useColor = false, isImage = false, isTextImage = false;
        Object tex;
        zombie.core.fonts.AngelCodeFont font;
        String text = "", scrambleText = "";
    }
}
