// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.audio.parameters;

public class ParameterMeleeHitSurface {
    public enum Material { Body }
}
