/*
 * Watches exported model files, the asset manifest and the source files the models were built
 * from, by stamping size and modification time on a background thread. poll is called repeatedly.
 * It resets state when the pack root changes and rebuilds the tracked set when the pack's metadata
 * map changes. It then walks loaded assets 64 at a time to learn their sources and collects a
 * finished stamp job to report confirmed changes. Finally it schedules the next job, no sooner
 * than 1.5 seconds after the last.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Off-thread timestamp poller for exported models, the asset manifest and their source dependencies. */
final class AuthorFiles {
  /**
   * A single daemon thread: stamp jobs run one at a time and never keep the JVM running.
   */
  private static final ExecutorService watchExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "PZ3D-export-watch"); thread.setDaemon(true); return thread;
  });
  /**
   * Maps each tracked model file to its source files. Entries for models no longer tracked are
   * dropped when metadata changes.
   */
  private static final Map<Path, Set<Path>> dependencyMap = new ConcurrentHashMap<>();
  /**
   * Replaced as a whole by an immutable set, so readers see either the old set or the new one.
   */
  private static volatile Set<Path> trackedFiles = Set.of();
  private static Future<Map<Path, Stamp>> pending;
  private static Path root, lastRoot;
  /**
   * stamps holds the accepted stamps. previousStamps holds the raw result of the last job, which
   * confirms a change on the next one.
   */
  private static Map<Path, Stamp> stamps, previousStamps;
  /**
   * revision rises when the first stamps arrive and whenever a batch of confirmed changes lands.
   */
  private static long nextPollNanos, revision;
  private static Map<String, ModelCard> metadata;
  private static Iterator<ModelCards.Entry> cardIterator;
  private static Iterator<ModelCache.Ref> assetIterator;

  /**
   * A missing file gets bytes -1 and a null time.
   */
  record Stamp(long bytes, FileTime time) {}

  record Changes(boolean metadata, Set<Path> models) {
    static final Changes NONE = new Changes(false, Set.of());
    boolean empty() { return !metadata && models.isEmpty(); }
  }

  static long revision() { return revision; }

  /**
   * True if any variant file of the card existed when stamps were last accepted.
   */
  static boolean exported(ModelCard card) {
    if (stamps == null) return false;
    for (String variant : card.variants().values()) {
      var stamp = stamps.get(card.directory().resolve(variant));
      if (stamp != null && stamp.bytes() >= 0) return true;
    }
    return false;
  }

  static boolean current(Collection<Path> paths) {
    // An empty collection counts as current once any stamps exist.
    return stamps != null && paths.stream()
        .allMatch(path -> stamps.containsKey(path) && stamps.get(path).bytes() >= 0);
  }

  /** Records the source files of a tracked model file. */
  static void dependencies(Path model, Collection<Path> sources) {
    // Ignored for models outside the tracked set; the sources are copied.
    if (trackedFiles.contains(model)) dependencyMap.put(model, Set.copyOf(sources));
  }

  static Map<Path, Stamp> stamp(Collection<Path> paths) throws IOException {
    Map<Path, Stamp> result = new HashMap<>();
    for (Path path : paths)
      try {
        // Links are stamped themselves, not their targets. A missing file gets a negative stamp,
        // but any other IOException fails the whole batch.
        var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        result.put(path, new Stamp(attributes.size(), attributes.lastModifiedTime()));
      } catch (NoSuchFileException absent) {
        result.put(path, new Stamp(-1, null));
      }
    return result;
  }

  static Changes poll(ModelCards.Pack pack) {
    Path packRoot = pack == null ? null : pack.root;
    // A new root discards all state. A job still running for the old root is ignored later,
    // because lastRoot no longer matches root.
    if (!Objects.equals(root, packRoot)) {
      root = packRoot; metadata = null; stamps = previousStamps = null; nextPollNanos = 0;
      dependencyMap.clear(); trackedFiles = Set.of(); cardIterator = null; assetIterator = null;
    }
    // Track every model variant file named by the pack's metadata.
    if (pack != null && metadata != pack.metadata) {
      // The metadata map is compared by identity, so any new instance rebuilds the set even if its
      // content is equal.
      metadata = pack.metadata;
      Set<Path> files = new HashSet<>();
      for (ModelCard card : metadata.values())
        for (String variant : card.variants().values()) files.add(card.directory().resolve(variant).normalize());
      trackedFiles = Set.copyOf(files);
      // Keeps dependencies only for models still tracked and restarts the asset walk from the
      // first card.
      dependencyMap.keySet().retainAll(files);
      cardIterator = pack.cards.values().iterator(); assetIterator = null;
    }
    // Collect source dependencies of loaded assets, visiting at most 64 per poll.
    if (pack != null && cardIterator != null)
      for (int visited = 0; visited < 64; visited++) {
        // When the current card's assets run out, the walk moves to the next card. Finishing all
        // cards stops the walk until metadata changes again. A card with no assets uses up one
        // visit.
        if (assetIterator == null || !assetIterator.hasNext()) {
          if (!cardIterator.hasNext()) { cardIterator = null; assetIterator = null; break; }
          assetIterator = cardIterator.next().assets().values().iterator();
        }
        if (!assetIterator.hasNext()) continue;
        var ref = assetIterator.next();
        if (ref.asset != null && trackedFiles.contains(ref.file)
            && !ref.asset.data.sourceFiles().isEmpty())
          dependencyMap.put(ref.file, ref.asset.data.sourceFiles());
      }
    Changes result = Changes.NONE;
    if (pending != null && pending.isDone()) {
      var done = pending; pending = null;
      try {
        var next = done.get();
        if (Objects.equals(root, lastRoot) && root != null) {
          // The first result after a root change is accepted wholesale.
          if (stamps == null) { stamps = next; revision++; }
          else {
            // A file counts as changed once its new stamp has held for two polls.
            var changed = new HashSet<Path>();
            // With A accepted, a job that sees B reports nothing, and the next job that sees B
            // again reports the change. Right after the first result previousStamps is still null,
            // so the following job reports nothing either.
            for (var entry : next.entrySet())
              if (stamps.containsKey(entry.getKey())
                  && !Objects.equals(stamps.get(entry.getKey()), entry.getValue())
                  && previousStamps != null
                  && Objects.equals(previousStamps.get(entry.getKey()), entry.getValue()))
                changed.add(entry.getKey());
            var latest = new HashMap<>(stamps);
            // New paths are accepted at once and confirmed changes replace the old stamp.
            // Unconfirmed differences keep the old stamp, so a later job can still confirm them.
            // Paths absent from the new job are dropped.
            for (var entry : next.entrySet())
              if (!latest.containsKey(entry.getKey()) || changed.contains(entry.getKey()))
                latest.put(entry.getKey(), entry.getValue());
            latest.keySet().retainAll(next.keySet());
            stamps = latest;
            previousStamps = next;
            if (!changed.isEmpty()) {
              revision++;
              // Models whose own file or any source dependency changed.
              Set<Path> changedModels = new HashSet<>();
              for (Path tracked : trackedFiles)
                if (changed.contains(tracked) || dependencyMap.getOrDefault(tracked, Set.of())
                    .stream().anyMatch(changed::contains))
                  changedModels.add(tracked);
              // metadata is true only when the manifest file changed and AssetManifest.current
              // rejects its new size and time.
              result = new Changes(changed.contains(AssetManifest.file(root)) &&
                  !AssetManifest.current(root, next.get(AssetManifest.file(root)).bytes(),
                      next.get(AssetManifest.file(root)).time()), Set.copyOf(changedModels));
            }
          }
        }
      } catch (Exception error) {
        // Reports the cause of a failed job when there is one; the next job is still scheduled.
        AuthorTools.watchError("Cannot check model exports: " +
            (error.getCause() == null ? error : error.getCause()).getMessage());
      }
    }
    if (root != null && pending == null && System.nanoTime() >= nextPollNanos) {
      lastRoot = root;
      Set<Path> snapshot = new HashSet<>(trackedFiles);
      // Each job stamps the tracked models, the manifest and every known source file.
      snapshot.add(AssetManifest.file(root));
      dependencyMap.values().forEach(snapshot::addAll);
      // The interval counts from submission, so jobs start at least 1.5 seconds apart.
      nextPollNanos = System.nanoTime() + 1_500_000_000L;
      pending = watchExecutor.submit(() -> stamp(snapshot));
    }
    return result;
  }

  private AuthorFiles() {}
}
