/*
 * Keeps one parsed snapshot per pack root's assets.json in a static cache keyed by the absolute,
 * normalized root, tagged with the file's size and modification time. load reads and parses the
 * manifest on a cache miss. parse checks the schema, the entry count and the directory layout, and
 * fingerprints the raw text. The synchronized writers (create, save, update) turn cards back into
 * text and write it. They then re-cache the result with freshly read attributes, so the next load
 * hits the cache. save only writes when handed the very snapshot object that load currently
 * returns.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads, caches and writes a pack's assets.json manifest.
 *
 * <p>A folder-backed pack and a .pz3dpack archive share the same JSON schema. Each asset entry
 * adds an explicit {@code directory} relative to the pack root.
 */
final class AssetManifest {
  static final String FILE = "assets.json";
  static final String SCHEMA = "pz3d:assets/1";
  /** Metadata-only version; file reads are counted separately. */
  record Version(long bytes, FileTime time) {}
  /** One parsed canonical pack snapshot. */
  record Snapshot(Path root, String fingerprint, List<ModelCard> cards, Version version) {}
  /**
   * load and forget use absolute, normalized roots as keys; current and retain use the paths they
   * are given as they are.
   */
  private static final Map<Path, Snapshot> cache = new ConcurrentHashMap<>();
  /**
   * readCount and loadNanos are only changed inside the synchronized load; volatile lets
   * unsynchronized readers see recent values.
   */
  private static volatile long readCount;
  private static volatile long loadNanos;
  static long reads() { return readCount; }
  static long loadMillis() { return loadNanos / 1_000_000; }

  static boolean current(Path root, long bytes, FileTime time) {
    var snapshot = cache.get(root);
    // A snapshot from a root without a manifest has a null version, so it never matches here.
    return snapshot != null && Objects.equals(snapshot.version(), new Version(bytes, time));
  }

  /**
   * Drops cached snapshots for every root not in roots.
   */
  static void retain(Set<Path> roots) { cache.keySet().retainAll(roots); }

  static Path file(Path root) {
    return root.toAbsolutePath().normalize().resolve(FILE);
  }

  static void forget(Path root) {
    cache.remove(root.toAbsolutePath().normalize());
  }

  /** Returns the cached snapshot or reads and parses the pack's manifest, if it has one. */
  static synchronized Snapshot load(Path root) throws IOException {
    // Normalizing makes different spellings of one root share a single cache entry.
    root = root.toAbsolutePath().normalize();
    var snapshot = cache.get(root);
    if (snapshot != null) return snapshot;
    long started = System.nanoTime();
    var path = CardFiles.within(root, FILE);
    // A missing manifest yields an empty snapshot with a null version that is not cached, so every
    // call checks the disk again.
    if (!Files.isRegularFile(path)) return new Snapshot(root, "", List.of(), null);
    // Attributes are read before and after the text; a size or time change between them means
    // another writer touched the file mid-read.
    var before = Files.readAttributes(path, BasicFileAttributes.class);
    // The limit is 64 * 1024 * 1024 = 67,108,864 bytes, checked before the text is read.
    if (before.size() > 64 * 1024 * 1024L)
      throw new IOException("Asset manifest exceeds 64 MiB");
    String text = Files.readString(path);
    readCount++;
    var after = Files.readAttributes(path, BasicFileAttributes.class);
    if (before.size() != after.size()
        || !before.lastModifiedTime().equals(after.lastModifiedTime()))
      throw new IOException("Asset manifest changed while reading");
    var parsed = parse(root, text);
    snapshot = new Snapshot(root, parsed.fingerprint(), parsed.cards(),
        new Version(after.size(), after.lastModifiedTime()));
    cache.put(root, snapshot);
    // Only misses that actually read a file add to loadNanos.
    loadNanos += System.nanoTime() - started;
    return snapshot;
  }

  /**
   * Leaves the cache alone and returns a null version; load and rememberVersion add the version.
   */
  static Snapshot parse(Path root, String text) throws IOException {
    root = root.toAbsolutePath().normalize();
    var json = CardJson.parsePack(text);
    CardJson.keys(json, "schema", "assets");
    if (!SCHEMA.equals(CardJson.string(json, "schema")))
      throw new IOException("Unsupported asset pack schema");
    if (!(json.get("assets") instanceof List<?> listed) || listed.size() > 65536)
      throw new IOException("Expected up to 65536 assets");
    // Key by parsed GUID; a later entry with the same id replaces an earlier one.
    var unique = new LinkedHashMap<UUID, Map<String, Object>>();
    for (var entry : listed) {
      var model = CardJson.object(entry);
      UUID id = UUID.fromString(ModelCard.guid(CardJson.string(model, "id")));
      // A replacing entry keeps the earlier entry's position in the map. For ids A, B, A, the
      // cards come out as A(second), B.
      unique.put(id, model);
    }
    var cards = new ArrayList<ModelCard>();
    var directories = new HashSet<Path>();
    for (var model : unique.values()) {
      // Copies the entry so that removing "directory" leaves the parsed JSON untouched;
      // ModelCard.parse sees the entry without that key.
      model = new LinkedHashMap<>(model);
      String directory = CardJson.string(model, "directory");
      model.remove("directory");
      var cardRoot = CardFiles.resolve(root, directory);
      // An asset may not use the pack root, the manifest file, or another asset's directory.
      if (cardRoot.equals(root) || cardRoot.equals(file(root)) || !directories.add(cardRoot))
        throw new IOException("Each asset needs its own directory");
      cards.add(ModelCard.parse(model, cardRoot, root));
    }
    // No asset directory may lie inside another.
    for (var directory : directories) {
      // Walks each directory's ancestors up to, but not including, root. With a and a/b both
      // listed, a/b's parent a is found and parsing fails.
      for (var parent = directory.getParent(); parent != null && !parent.equals(root);
          parent = parent.getParent()) {
        if (directories.contains(parent))
          throw new IOException("Asset directories must not overlap");
      }
    }
    // The fingerprint comes from the raw text, not from the cards, which is what save and verify
    // compare against.
    return new Snapshot(root, CardFiles.hash(text), List.copyOf(cards), null);
  }

  /** Serializes cards; every card must currently live below root. */
  static String serialize(Path root, Collection<ModelCard> cards) throws IOException {
    // Each entry gets its directory relative to root first, with backslashes turned into slashes.
    // Root /p with card /p/a/b gives "a/b", and Windows paths come out the same way.
    var normalizedRoot = root.toAbsolutePath().normalize();
    var out = new ArrayList<Map<String, Object>>();
    for (var card : cards) {
      // Path.startsWith compares whole name elements, so /p2 does not count as being below /p.
      if (!card.directory().startsWith(normalizedRoot))
        throw new IOException("Asset directory outside pack");
      var json = new LinkedHashMap<String, Object>();
      json.put("directory", normalizedRoot.relativize(card.directory()).toString().replace('\\', '/'));
      json.putAll(CardJson.parse(card.json()));
      out.add(json);
    }
    return CardJson.write(Map.of("schema", SCHEMA, "assets", out));
  }

  /**
   * Writes a manifest with an empty asset list and caches its parsed form with the new file's
   * attributes.
   */
  static synchronized void create(Path root) throws IOException {
    String text = serialize(root, List.of());
    CardFiles.writeNew(file(root), text);
    rememberVersion(parse(root, text));
  }

  static synchronized void save(Snapshot snapshot, Collection<ModelCard> cards) throws IOException {
    // Identity comparison: if the cache entry was forgotten or reloaded since the caller got its
    // snapshot, load returns a new object and the save is refused.
    if (load(snapshot.root()) != snapshot)
      throw new IOException("Asset pack changed; reload before saving");
    String text = serialize(snapshot.root(), cards);
    var parsed = parse(snapshot.root(), text);
    // Unchanged text means nothing is written and the cached snapshot stays as it is.
    if (parsed.fingerprint().equals(snapshot.fingerprint())) return;
    CardFiles.replace(CardFiles.within(snapshot.root(), FILE),
        snapshot.fingerprint(), text);
    // Re-caching with the new attributes lets the next load return this snapshot without reading
    // the file again.
    rememberVersion(parsed);
  }

  private static void rememberVersion(Snapshot snapshot) throws IOException {
    var attrs = Files.readAttributes(file(snapshot.root()), BasicFileAttributes.class);
    cache.put(snapshot.root(), new Snapshot(snapshot.root(), snapshot.fingerprint(),
        snapshot.cards(), new Version(attrs.size(), attrs.lastModifiedTime())));
  }

  /** Rejects drift before copying assets or references for an old snapshot. */
  static void verify(Snapshot snapshot) throws IOException {
    // Compares the stored fingerprint with a digest of the file on disk, without using the cache.
    if (!snapshot.fingerprint().equals(CardFiles.digest(file(snapshot.root()))))
      throw new IOException("Asset manifest changed; reload before copying");
  }

  static synchronized void update(ModelCard old, Map<String, Object> values)
      throws IOException {
    // Replaces the card whose id matches old with one parsed from values in old's directory. The
    // new card goes to the end of the list, so the asset's order in the manifest changes.
    var snapshot = load(old.packRoot());
    check(snapshot, old);
    var cards = new ArrayList<>(snapshot.cards());
    cards.removeIf(card -> card.id().equals(old.id()));
    cards.add(ModelCard.parse(values, old.directory(), old.packRoot()));
    save(snapshot, cards);
  }

  /**
   * Finds the card by id in the snapshot and requires both its fingerprint and its directory to
   * equal old's.
   */
  static void check(Snapshot snapshot, ModelCard old) throws IOException {
    var current = snapshot.cards().stream().filter(card -> card.id().equals(old.id()))
        .findFirst().orElseThrow(() -> new IOException("Asset was removed"));
    if (!current.fingerprint().equals(old.fingerprint())
        || !current.directory().equals(old.directory()))
      throw new IOException("Asset changed; reload before saving");
  }

  private AssetManifest() {}
}
