// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.chat;

/** Chat lines above an owner, per player. */
public class ChatElement {
    public static boolean doBackDrop;
    public static zombie.core.textures.Texture backdropTexture;
    private final PlayerLines[] playerLines = { new PlayerLines() };
    private final Object owner;
    private float historyVal = 1;
    public boolean hasChatToDisplay;
    public ChatElement(Object owner) { this.owner = owner; }
    public boolean getHasChatToDisplay() { return hasChatToDisplay; }
    public void renderBatched(int x, int y, int layer, boolean applyTransforms) {}

    static class PlayerLines {
        float lineDisplayTime = 5;
        final zombie.ui.TextDrawObject[] chatLines = new zombie.ui.TextDrawObject[0];
    }
}
