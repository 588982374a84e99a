// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class UIManager {
    public static boolean visibleAllUi = true;
    public static boolean suspend;
    public static boolean useUiFbo;
    public static zombie.core.textures.TextureFBO uiFbo;
    public static final SpeedControls speedControls = new SpeedControls();
    public static final UIDebugConsole debugConsole = new UIDebugConsole();
    public static UIElementInterface modal;
    public static final java.util.ArrayList<UIElementInterface> ui = new java.util.ArrayList<>();
    public static zombie.iso.IsoObjectPicker.ClickObject picked;
    public static final zombie.iso.Vector2 pickedTile = new zombie.iso.Vector2();
    public static final zombie.iso.Vector2 pickedTileLocal = new zombie.iso.Vector2();
    public static boolean rendering;
    public static SpeedControls getSpeedControls() { return speedControls; }
    public static UIElementInterface getModal() { return modal; }
    public static java.util.ArrayList<UIElementInterface> getUI() { return ui; }
    public static void setPicked(zombie.iso.IsoObjectPicker.ClickObject object) { picked = object; }
    public static zombie.iso.Vector2 getPickedTile() { return pickedTile; }
    public static zombie.iso.Vector2 getPickedTileLocal() { return pickedTileLocal; }
    public static UIDebugConsole getDebugConsole() { return debugConsole; }
    public static boolean isRendering() { return rendering; }
    /** Frame call; the mod hooks it. */
    public static void update() {}
    /** The game's UI FBO (made when useUiFbo is on): a texture of the screen size. */
    public static void CreateFBO(int width, int height) {
        uiFbo = new zombie.core.textures.TextureFBO(zombie.core.textures.Texture.blank("UIFBO", width, height));
    }
    /** The UI pass (no UI art here): Lua's UI draws run in OnPostUIDraw. */
    public static void render() {
        rendering = true;
        zombie.Lua.LuaEventManager.triggerEvent("OnPostUIDraw");
        rendering = false;
    }
    /** Whether an object is picked under the mouse. */
    public static boolean checkPicked() { return picked != null; }
    public static zombie.iso.Vector2 getTileFromMouse(double mx, double my, double z) { return pickedTile; }
}
