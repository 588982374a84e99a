// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.worldgen;

/** The world generator's parameters. */
public enum WorldGenParams {
    INSTANCE;

    public long seed;

    public long getSeed() { return seed; }
}
