// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core;

public class Language {
    public static final Language EN = new Language("EN");
    public final String name;
    public Language(String name) { this.name = name; }
}
