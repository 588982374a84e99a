// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters;

/** No sound device here: keeps the sounds played and parameter values set. */
public class BaseCharacterSoundEmitter {
    public final java.util.List<String> playing = new java.util.ArrayList<>();
    public final java.util.Map<String, Object> parameters = new java.util.HashMap<>();
    public void stopSoundByName(String name) { playing.remove(name); }
    /** Returns the sound instance handle (its 1-based index). */
    public long playSoundImpl(String name, Object source) {
        playing.add(name);
        return playing.size();
    }
    public void setParameterValueByName(long instance, String name, float value) { parameters.put(name, value); }
    public void setParameterValue(long instance, Object description, float value) { parameters.put(String.valueOf(description), value); }
}
