// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core;

public class Translator {
    /** Catalog name (e.g. "UI") to its key/text map. */
    public static final java.util.Map<String, java.util.Map<String, String>> BY_NAME = new java.util.HashMap<>();
    public static final java.util.List<Language> languageStack = new java.util.ArrayList<>(java.util.List.of(Language.EN));

    /** Loads the translation files; the mod hooks its exit. */
    public static void loadFiles() {}
    private static void tryFillMapFromFile(String dir, String name, java.util.Map<String, String> map, Language language, java.util.function.Function<String, String> fix) {}
    public static void forLanguageStack(java.util.function.Consumer<Language> action) { languageStack.forEach(action); }
    public static String getText(String key) {
        var ui = BY_NAME.get("UI");
        return ui != null && ui.containsKey(key) ? ui.get(key) : key;
    }
    public static String getText(String key, String a1, long a2) { return getText(key).replace("%1", a1).replace("%2", String.valueOf(a2)); }
    public static String getText(String key, String a1, long a2, long a3) { return getText(key, a1, a2).replace("%3", String.valueOf(a3)); }
}
