// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.config;

public class ConfigOption {
    public String value;
    public String getValueAsString() { return value; }
}
