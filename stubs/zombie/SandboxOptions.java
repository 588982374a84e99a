// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class SandboxOptions {
    public static final SandboxOptions instance = new SandboxOptions();
    /**
     * Empty in this stub, unlike the game's registered options, so every lookup gives null until
     * an entry is put in.
     */
    public final java.util.Map<String, SandboxOption> options = new java.util.HashMap<>();
    public final DoubleSandboxOption lightBulbLifespan = new DoubleSandboxOption();
    public SandboxOption getOptionByName(String name) { return options.get(name); }
    public static class SandboxOption {
        public final zombie.config.ConfigOption option = new zombie.config.ConfigOption();
        public zombie.config.ConfigOption asConfigOption() { return option; }
    }
    public static class DoubleSandboxOption {
        public double value;
        public double getValue() { return value; }
    }
}
