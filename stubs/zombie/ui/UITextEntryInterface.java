// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class UITextEntryInterface {
    public boolean doingTextEntry;
    public boolean isDoingTextEntry() { return doingTextEntry; }
    public void setDoingTextEntry(boolean value) { this.doingTextEntry = value; }
}
