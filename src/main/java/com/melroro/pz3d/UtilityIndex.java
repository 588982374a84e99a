/*
 * Keeps the latest utility tiles seen in loaded chunks and, when the player enters a new 32-tile
 * cell or tiles change, hands a snapshot to one background thread, at most once per half second.
 * That thread loads stored map records for 256-tile cells within 384 tiles, lets live chunks
 * replace their footprint, and builds network edges, which poll returns once. Only the newest
 * pending request is kept, and a result is published only if no newer request is waiting.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Resolves the utility graph from independent map records on the single reader thread. */
final class UtilityIndex implements AutoCloseable {
	private static final long QUIET_NANOS = 500_000_000L;
	/**
	 * Cap on remembered chunks; the least recently accessed are evicted first.
	 */
	private static final int MAX_CHUNKS = 4096;

	private record Request(int x, int y, Map<WorldStream.Key, List<UtilityMap.Tile>> live) {}

	private final UtilityMap utilityMap;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "PZ3D-utility-index");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	});
	/**
	 * Access order means put also refreshes a key, so the first key iterated is the least recently
	 * touched.
	 */
	private final LinkedHashMap<WorldStream.Key, List<UtilityMap.Tile>> tilesByChunk =
		new LinkedHashMap<>(256, 0.75f, true);

	private int cellX = Integer.MIN_VALUE;
	private int cellY = Integer.MIN_VALUE;
	private boolean changed = true;
	private boolean running;
	private boolean closed;
	private long lastUpdateNanos;
	private Request pendingRequest;
	private volatile List<UtilityNetwork.Edge> edges;
	private final Set<UtilityMap.Cell> failedCells = new HashSet<>();
	private boolean reported;

	UtilityIndex(UtilityMap.Catalog catalog, Path zomboidRoot) {
		utilityMap = new UtilityMap(catalog, zomboidRoot);
	}

	void observe(WorldStream.Chunk chunk) {
		// Chunks without squares are ignored, so they never overwrite tiles recorded earlier.
		if (chunk.squares() == 0) return;

		// Deduplicated and sorted so equal contents give equal lists and only real changes set
		// changed.
		List<UtilityMap.Tile> found = chunk.wires().stream()
			.map(UtilityWires::tile)
			.filter(Objects::nonNull)
			.distinct()
			.sorted(Comparator.<UtilityMap.Tile>comparingLong(UtilityMap.Tile::key)
				.thenComparingInt(UtilityMap.Tile::id))
			.toList();
		// put returns the previous list or null, so a newly seen chunk also marks a change.
		if (!found.equals(tilesByChunk.put(chunk.key(), found))) changed = true;
		while (tilesByChunk.size() > MAX_CHUNKS) {
			tilesByChunk.remove(tilesByChunk.keySet().iterator().next());
			changed = true;
		}
	}

	synchronized void update(float playerX, float playerY) {
		if (closed) return;
		// Floor before floorDiv keeps negatives right: x = -0.5 becomes -1, cell -1.
		int currentCellX = Math.floorDiv((int) Math.floor(playerX), 32);
		int currentCellY = Math.floorDiv((int) Math.floor(playerY), 32);
		long now = System.nanoTime();
		// Rate limit holds even when the cell changed.
		if ((currentCellX == cellX && currentCellY == cellY && !changed) || now - lastUpdateNanos < QUIET_NANOS) return;

		cellX = currentCellX;
		cellY = currentCellY;
		changed = false;
		lastUpdateNanos = now;
		// Centered in the 32-tile cell (cell 3 gives 112); Map.copyOf gives the worker an
		// immutable snapshot independent of later observe calls.
		pendingRequest = new Request(
			currentCellX * 32 + 16,
			currentCellY * 32 + 16,
			Map.copyOf(tilesByChunk)
		);
		// running keeps at most one drain task; later requests just replace pendingRequest.
		if (!running) {
			running = true;
			executor.execute(this::drain);
		}
	}

	private void drain() {
		while (true) {
			Request request;
			synchronized (this) {
				// running is cleared under the same lock update uses, so a new request is either
				// taken here or starts a new task.
				if (closed || pendingRequest == null) {
					running = false;
					return;
				}
				request = pendingRequest;
				pendingRequest = null;
			}

			List<UtilityMap.Tile> items = new ArrayList<>();
			// For x = 112: floorDiv(-272, 256) = -2 and floorDiv(496, 256) = 1, so four cell
			// columns are read.
			int radius = 384;
			int minCellX = Math.floorDiv(request.x - radius, 256);
			int maxCellX = Math.floorDiv(request.x + radius, 256);
			int minCellY = Math.floorDiv(request.y - radius, 256);
			int maxCellY = Math.floorDiv(request.y + radius, 256);
			for (int y = minCellY; y <= maxCellY; y++)
				for (int x = minCellX; x <= maxCellX; x++) {
					if (Thread.currentThread().isInterrupted()) return;
					UtilityMap.Cell cell = new UtilityMap.Cell(x, y);
					try {
						items.addAll(utilityMap.cell(cell));
					} catch (IOException exception) {
						// Each failing cell is logged only on its first failure.
						if (failedCells.add(cell))
							System.err.println("[pz3d] Utility map " + cell + ": " + exception.getMessage());
					}
				}

			List<UtilityNetwork.Edge> resolved = UtilityNetwork.build(overlay(items, request.live()));
			if (!reported) {
				reported = true;
				System.out.println("[pz3d] Utility index: " + items.size() + " map records, "
					+ resolved.size() + " complete spans, " + utilityMap.residentCells()
					+ " resident cells; independent of visual chunks");
			}
			synchronized (this) {
				// A result is dropped when a newer request is already queued, since that one
				// supersedes it.
				if (!closed && pendingRequest == null) edges = resolved;
			}
		}
	}

	/** Loaded Java chunks are authoritative for their exact 8x8 footprint, including their empty state. */
	static List<UtilityMap.Tile> overlay(
		List<UtilityMap.Tile> base,
		Map<WorldStream.Key, List<UtilityMap.Tile>> live
	) {
		// A tile at (-3, 17) maps to chunk (-1, 2) and is dropped if that chunk is live, even when
		// its live list is empty; live tiles are then appended.
		List<UtilityMap.Tile> merged = new ArrayList<>();
		for (UtilityMap.Tile item : base) {
			WorldStream.Key chunk = new WorldStream.Key(
				Math.floorDiv(item.x(), 8),
				Math.floorDiv(item.y(), 8)
			);
			if (!live.containsKey(chunk)) merged.add(item);
		}
		for (List<UtilityMap.Tile> chunk : live.values()) merged.addAll(chunk);
		return merged;
	}

	/**
	 * Hands out each result once; null means nothing new since the last call.
	 */
	synchronized List<UtilityNetwork.Edge> poll() {
		List<UtilityNetwork.Edge> done = edges;
		edges = null;
		return done;
	}

	@Override
	public synchronized void close() {
		closed = true;
		pendingRequest = null;
		edges = null;
		// shutdownNow interrupts the worker, which checks for interruption before each cell and
		// checks closed under the lock.
		executor.shutdownNow();
	}
}
