// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.audio.parameters;

public class ParameterCharacterMovementSpeed {
    public String parameterDescription = "CharacterMovementSpeed";
    public float value;
    public String getParameterDescription() { return parameterDescription; }
    public float calculateCurrentValue() { return value; }
}
