// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.debug;

public class BooleanDebugOption {
    public boolean value;
    public boolean getValue() { return value; }
    public void setValue(boolean value) { this.value = value; }
}
