// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.scripting.objects;

public enum CharacterTrait { DEAF, NIGHT_VISION }
