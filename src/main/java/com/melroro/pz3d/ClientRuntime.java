/*
 * Tracks the pz3d mod's common directory and whether the mod is active. On a multiplayer client
 * whose loaded mod list lacks pz3d, it restores the mod's client Lua scripts, UI translations and
 * Lua binding by itself. `configure` and `discover` set the directory and state, and `modsLoaded`
 * refreshes them outside multiplayer. `load` runs the scripts once per Lua environment, while
 * `resource` redirects lookups of PZ3D files to the local directory. Asset packs come from active
 * mods whose `media/pz3d/assets` directory `AssetPackSources` accepts.
 */
package com.melroro.pz3d;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.core.Language;
import zombie.core.Translator;
import zombie.gameStates.ChooseGameInfo;
import zombie.modding.ActiveMods;
import zombie.network.GameClient;
import zombie.network.GameServer;

/// Client-local UI support, retained on multiplayer clients and never used
/// on the server.
public final class ClientRuntime {
  /**
   * Mod id, display name, and absolute normalized asset root.
   */
  record AssetPack(String id, String name, Path root) {}
  /**
   * Null until configured; `discover` keeps trying while it is null, and `retained` is false.
   */
  private static Path commonDir;
  private static boolean modActive;
  /**
   * Guards against a nested `load` started while the scripts are running.
   */
  private static boolean loading;
  /**
   * Once set by a failed `load`, `ready` reports false until the next `configure`.
   */
  private static boolean restoreFailed;
  private static List<AssetPack> assetPacks = List.of();
  /**
   * Compared by identity, so a new `LuaManager.env` lets the scripts load again.
   */
  private static KahluaTable loadedEnv;

  private ClientRuntime() {}

  static void configure(String commonDirectory, boolean active) {
    var directory = Path.of(commonDirectory).toAbsolutePath().normalize();
    // Checked before any field changes, so a bad directory leaves the previous state in place.
    if (!Files.isDirectory(directory.resolve("media/lua/client")))
      throw new IllegalArgumentException("Missing pz3d client resources: " + directory);
    commonDir = directory;
    modActive = active;
    restoreFailed = false;
    if (!active) assetPacks = List.of();
    else if (!GameClient.client && !GameServer.server) {
      List<String> defaultMods = ActiveMods.getById("default").getMods();
      // Uses the "default" mod set when it includes pz3d, and otherwise the currently loaded mod
      // IDs.
      loadAssetPacks(defaultMods.contains("pz3d")
          ? defaultMods
          : ZomboidFileSystem.instance.getModIDs());
    }
  }

  static void discover() {
    if (commonDir != null || GameServer.server) return;
    var mod = ChooseGameInfo.getAvailableModDetails("pz3d");
    if (mod != null && mod.getCommonDir() != null)
      configure(mod.getCommonDir(), !GameClient.client);
  }

  static Path common() { return commonDir; }
  static boolean ready() { return !restoreFailed; }
  static boolean retained() { return commonDir != null && modActive && GameClient.client && !GameServer.server; }
  /**
   * Local-only means retained while the currently loaded mod IDs do not include pz3d.
   */
  static boolean localOnly() { return retained() && !ZomboidFileSystem.instance.getModIDs().contains("pz3d"); }
  static List<AssetPack> localAssets() { return retained() ? assetPacks : List.of(); }

  /// Refreshes the active state and asset packs from the loaded local mod list.
  public static void modsLoaded() {
    if (commonDir == null || GameClient.client || GameServer.server) return;
    List<String> activeMods = ZomboidFileSystem.instance.getModIDs();
    modActive = activeMods.contains("pz3d");
    loadAssetPacks(activeMods);
  }

  private static void loadAssetPacks(List<String> activeMods) {
    var mods = new ArrayList<String>();
    // `loadModsAux` fills `mods` from `activeMods`, and the packs follow that order.
    ZomboidFileSystem.instance.loadModsAux(activeMods, mods);
    var packs = new ArrayList<AssetPack>();
    for (var id : mods) {
      var mod = ChooseGameInfo.getAvailableModDetails(id);
      if (mod == null || mod.getCommonDir() == null) continue;
      var root = Path.of(mod.getCommonDir(), "media", "pz3d", "assets").toAbsolutePath().normalize();
      if (AssetPackSources.available(root)) packs.add(new AssetPack(id, mod.getName(), root));
    }
    // An unmodifiable copy, so callers of `localAssets` cannot change it.
    assetPacks = List.copyOf(packs);
  }

  public static void expose() {
    if (GameServer.server || LuaManager.env == null || LuaManager.exposer == null) return;
    LuaManager.exposer.setExposed(Main.class);
    LuaManager.exposer.exposeLikeJavaRecursively(Main.class, LuaManager.env);
    // The exposer registers the class under the global "Main"; it is moved to "PZ3D" and "Main" is
    // cleared.
    var main = LuaManager.env.rawget("Main");
    if (main != null) {
      LuaManager.env.rawset("PZ3D", main);
      LuaManager.env.rawset("Main", null);
    }
  }

  /// Retained client-local mapped resources may be shadowed only when their
  /// relative location is unambiguous and identical to the one the client probes.
  public static String resource(String location, String path) {
    // Only a null path, or a path equal to the location, can be replaced. For example, location
    // "media/ui/PZ3D/a.png" with path null can resolve locally.
    if (!localOnly() || location == null || path != null && !path.equals(location)) return path;
    var normalized = location.replace('\\', '/');
    // Any ".." segment keeps the original path.
    for (var part : normalized.split("/"))
      if (part.equals("..")) return path;
    if (!normalized.startsWith("media/ui/PZ3D/")
        && !normalized.startsWith("media/lua/client/PZ3D")
        && !normalized.startsWith("media/lua/shared/PZ3D/")) return path;
    var candidate = commonDir.resolve(normalized).normalize();
    // The result must stay under commonDir/media and be an existing regular file; it is returned
    // with forward slashes.
    return candidate.startsWith(commonDir.resolve("media"))
        && Files.isRegularFile(candidate) ? candidate.toString().replace('\\', '/') : path;
  }

  /// Runs the local PZ3D client scripts after native multiplayer Lua loading,
  /// once per Lua environment.
  public static void load(String side, boolean reused) {
    if (reused || !"client".equals(side) || !localOnly() || loading || loadedEnv == LuaManager.env) return;
    loading = true;
    try {
      expose();
      translations();
      // Only top-level PZ3D*.lua files, sorted by path so they run in a fixed alphabetical order;
      // the stream is closed by the try.
      try (var files = Files.list(commonDir.resolve("media/lua/client"))) {
        for (var file : files.filter(path -> path.getFileName().toString().startsWith("PZ3D")
            && path.toString().endsWith(".lua")).sorted().toList())
          LuaManager.RunLua(file.toString().replace('\\', '/'));
      }
      // Recorded only after every script has run; an exception skips it and sets `restoreFailed`.
      loadedEnv = LuaManager.env;
      System.out.println("[pz3d] Local client interfaces restored after native multiplayer Lua loading.");
    } catch (Exception e) {
      restoreFailed = true;
      System.err.println("[pz3d] Local multiplayer interfaces unavailable: " + e);
      e.printStackTrace(System.err);
    } finally { loading = false; }
  }

  public static void translations() {
    if (!localOnly()) return;
    try {
      // A non-public `Translator` method reached by reflection; a missing method ends in the
      // exception below.
      var fillMethod = Translator.class.getDeclaredMethod(
          "tryFillMapFromFile", String.class, String.class, Map.class, Language.class, Function.class);
      fillMethod.setAccessible(true);
      var catalogs = (Map<?, ?>) Translator.class.getField("BY_NAME").get(null);
      // Only the UI catalog is filled; if it is absent, nothing happens.
      var visibleText = catalogs.get("UI");
      if (visibleText == null) return;
      // For each language in the stack, loads UI entries from the common directory into the
      // existing UI map. Failures surface as `IllegalStateException`, which `load` catches.
      Translator.forLanguageStack(language -> {
        try {
          fillMethod.invoke(null, commonDir.toString(), "UI", visibleText, language, Function.identity());
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
      });
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Native pz3d UI catalog unavailable", e);
    }
  }

}
