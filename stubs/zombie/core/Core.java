// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core;

public class Core {
    private static final Core instance = new Core();
    public static Core getInstance() { return instance; }
    public static int tileScale = 2;
    public static zombie.ui.UITextEntryInterface currentTextEntryBox;
    public static boolean debug;
    public static boolean soundDisabled;
    /** The game version this host reports. */
    public String version = "42.21.0";
    public int screenWidth = 1280;
    public int screenHeight = 720;
    public boolean optionVSync;
    public float optionUIRenderFPS = 60;
    public float zoom = 1;
    public int maxTextureSize = 4096;
    public boolean forceSnow;
    public boolean doingTextEntry;
    public boolean noSave;
    public boolean optionDisableLightningDuringStorms;
    public boolean optionMeleeOutline;
    public float uiRenderAccumulator;
    public boolean uiRenderThisFrame = true;
    public final java.util.Map<String, Integer> keys = new java.util.HashMap<>();
    public final zombie.core.textures.ColorInfo badHighlitedColor = new zombie.core.textures.ColorInfo();
    public static void UnfocusActiveTextEntryBox() { currentTextEntryBox = null; }
    public String getVersion() { return version; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public boolean getOptionVSync() { return optionVSync; }
    public float getOptionUIRenderFPS() { return optionUIRenderFPS; }
    public boolean isForceSnow() { return forceSnow; }
    public float getZoom(int playerIndex) { return zoom; }
    public void doZoomScroll(int playerIndex, int delta) {}
    public int getMaxTextureSizeFromFlags(int flags) { return maxTextureSize; }
    /** Key code bound to an action name; 0 when unbound. */
    public int getKey(String name) { return keys.getOrDefault(name, 0); }
    public boolean isDoingTextEntry() { return doingTextEntry; }
    public boolean isNoSave() { return noSave; }
    public boolean getOptionDisableLightningDuringStorms() { return optionDisableLightningDuringStorms; }
    public boolean getOptionMeleeOutline() { return optionMeleeOutline; }
    public zombie.core.textures.ColorInfo getBadHighlitedColor() { return badHighlitedColor; }
    /** Frame calls the host's loop makes; the mod hooks them. */
    public void RenderOffScreenBuffer() {}
    /** The UI FBO the current UI pass draws into; null when useUiFbo is off. */
    public zombie.core.textures.TextureFBO uiPassFbo;
    /** The UI pass draws into UIManager.uiFbo while useUiFbo is on (made at the screen size on first use). */
    public void StartFrameUI() {
        if (zombie.ui.UIManager.useUiFbo && zombie.ui.UIManager.uiFbo == null) zombie.ui.UIManager.CreateFBO(screenWidth, screenHeight);
        var fbo = uiPassFbo = zombie.ui.UIManager.useUiFbo ? zombie.ui.UIManager.uiFbo : null;
        if (fbo != null) SpriteRenderer.instance.drawGeneric(new zombie.core.textures.TextureDraw.GenericDrawer() {
            @Override public void render() { fbo.startDrawing(true); }
        });
    }
    public void EndFrameUI() {
        var fbo = uiPassFbo;
        uiPassFbo = null;
        if (fbo != null) SpriteRenderer.instance.drawGeneric(new zombie.core.textures.TextureDraw.GenericDrawer() {
            @Override public void render() { fbo.endDrawing(); }
        });
    }
}
