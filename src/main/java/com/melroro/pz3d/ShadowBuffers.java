package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.lwjgl.opengl.ARBBufferStorage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;

/// GL buffers holding shadow geometry: vertex arenas and a shared index arena.
final class ShadowBuffers {
	/// Range of elements in an arena, counted in storage strides.
	record Span(int first, int count) {}

	/// GL storage for one vertex or index stream, allocated in fixed-stride spans.
	static final class Arena {
		private final int componentCount;
		private final boolean interleaved;
		private final boolean persistent;
		/**
		 * GL buffer handle; 0 until the first growth and again after close.
		 */
		private int buffer;
		/**
		 * Capacity and end are counted in elements (storage strides), not bytes or primitives.
		 */
		private int capacity;
		private int end;
		private long generation;
		private float[] interleaveScratch;
		/**
		 * Fence for the last growth copy. Spans starting below copiedEnd held data copied from the
		 * old buffer, so writes there wait for this fence (see stage).
		 */
		private long growFence;
		private int copiedEnd;
		/// Backing words per element; interleaved streams carry four extra words.
		int storageStride() {
			return componentCount + (interleaved ? 4 : 0);
		}

		private final Map<Object, Span> spanByKey = new IdentityHashMap<>();
		private final Map<Object, Integer> stagedCounts = new IdentityHashMap<>();
		/// True when uploads go through persistent buffer storage.
		boolean persistentUploads() {
			return persistent && BufferTransfers.persistentSupported();
		}
		// Free runs keyed by start and by length; retired spans wait for a fence
		// before they rejoin the free runs.
		private final TreeMap<Integer, Integer> freeRuns = new TreeMap<>();
		private final ArrayDeque<Retired> retiredQueue = new ArrayDeque<>();
		private final TreeMap<Integer, TreeSet<Integer>> freeRunsByLength = new TreeMap<>();
		private Set<?> retainKeys;
		private Iterator<Map.Entry<Object, Span>> retainIterator;
		private Iterator<?> releaseIterator;
		private ArrayList<Span> pendingRetired = new ArrayList<>();
		/// Persistent, non-interleaved arena.
		Arena(int components) {
			this(components, true);
		}

		Arena(int components, boolean persistent) {
			this(components, persistent, false);
		}

		Arena(int components, boolean persistent, boolean interleaved) {
			this.componentCount = components;
			this.persistent = persistent;
			this.interleaved = interleaved;
		}

		/// Current GL buffer handle.
		int buffer() {
			return buffer;
		}

		/// Incremented whenever the GL buffer is replaced or closed.
		long generation() {
			return generation;
		}

		/// First element of the key's span; the key must have been staged.
		int first(Object key) {
			return spanByKey.get(key).first;
		}

		/**
		 * Every free run is kept in both maps; the two maps must always change together.
		 */
		private void addFreeRun(int first, int count) {
			freeRuns.put(first, count);
			freeRunsByLength.computeIfAbsent(count, ignored -> new TreeSet<>()).add(first);
		}

		private void removeFreeRun(int first) {
			int count = freeRuns.remove(first);
			TreeSet<Integer> starts = freeRunsByLength.get(count);
			starts.remove(first);
			if (starts.isEmpty()) freeRunsByLength.remove(count);
		}

		/**
		 * Merges the span with free runs that touch it on either side, so no two free runs are
		 * ever adjacent. For example, with free runs [0,4) and [8,12), freeing [4,8) leaves one
		 * run [0,12).
		 */
		private void freeSpan(Span span) {
			int first = span.first, count = span.count;
			Map.Entry<Integer, Integer> previous = freeRuns.lowerEntry(first);
			if (previous != null && previous.getKey() + previous.getValue() == first) {
				first = previous.getKey();
				count += previous.getValue();
				removeFreeRun(previous.getKey());
			}
			Map.Entry<Integer, Integer> next = freeRuns.ceilingEntry(first);
			if (next != null && first + count == next.getKey()) {
				count += next.getValue();
				removeFreeRun(next.getKey());
			}
			addFreeRun(first, count);
		}

		/**
		 * Returns false only when the budget runs out. Returns true when the queue is empty or
		 * when the oldest fence has not yet signaled. Entries are freed strictly in queue order,
		 * and the fence is polled with a zero timeout, so this never blocks.
		 */
		private boolean drainRetired(UploadBudget budget) {
			int steps = 0;
			while (!retiredQueue.isEmpty()) {
				if (!budget.timeAvailable()) return false;
				Retired entry = retiredQueue.peekFirst();
				if (!entry.signaled) {
					int status = GL32.glClientWaitSync(entry.fence, 0, 0);
					if (status == GL32.GL_WAIT_FAILED) {
						throw new IllegalStateException("Cannot poll shadow buffer retirement");
					}
					if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
						return true;
					}
					// Once the fence is deleted, the signaled flag keeps close from deleting it
					// again.
					entry.signaled = true;
					GL32.glDeleteSync(entry.fence);
				}
				// Resumes at the cursor if the budget ran out mid-list.
				while (entry.cursor < entry.spans.size()) {
					if ((steps++ & 63) == 0 && !budget.timeAvailable()) return false;
					freeSpan(entry.spans.get(entry.cursor++));
				}
				retiredQueue.removeFirst();
			}
			return true;
		}

		/**
		 * One fence covers every span retired since the last call. The spans rejoin the free runs
		 * only after the GPU finishes commands already issued, so draws still reading them are not
		 * overwritten.
		 */
		private void retirePending() {
			if (!pendingRetired.isEmpty()) {
				retiredQueue.addLast(new Retired(pendingRetired,
						GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)));
				// A new list, not clear(), because the Retired entry keeps the old list.
				pendingRetired = new ArrayList<>();
			}
		}

		/**
		 * Spans whose key is not in active are retired. Call retainStep until it returns true.
		 */
		void beginRetain(Set<?> active) {
			retirePending();
			releaseIterator = null;
			retainKeys = active;
			retainIterator = spanByKey.entrySet().iterator();
		}

		void beginRelease(Collection<?> released) {
			retirePending();
			retainIterator = null;
			retainKeys = null;
			releaseIterator = released.iterator();
		}

		/**
		 * Resumable: returns false when the budget runs out and picks up from the saved iterators
		 * on the next call. Retired spans are drained first so their runs can be reused.
		 */
		boolean retainStep(UploadBudget budget) {
			if (!budget.timeAvailable() || !drainRetired(budget)) return false;
			if (releaseIterator != null) {
				for (int steps = 0; releaseIterator.hasNext(); ) {
					if ((steps++ & 63) == 0 && !budget.timeAvailable()) return false;
					Object key = releaseIterator.next();
					// Unknown or repeated keys are skipped, because remove returns null for them.
					Span span = spanByKey.remove(key);
					if (span != null) {
						pendingRetired.add(span);
						stagedCounts.remove(key);
					}
				}
				releaseIterator = null;
				retirePending();
			}
			if (retainIterator == null) return true;
			for (int steps = 0; retainIterator.hasNext(); ) {
				if ((steps++ & 63) == 0 && !budget.timeAvailable()) return false;
				Map.Entry<Object, Span> entry = retainIterator.next();
				if (!retainKeys.contains(entry.getKey())) {
					pendingRetired.add(entry.getValue());
					stagedCounts.remove(entry.getKey());
					// Removes through the iterator, since it walks spanByKey itself.
					retainIterator.remove();
				}
			}
			retirePending();
			retainIterator = null;
			retainKeys = null;
			return true;
		}

		void retain(Set<?> active) {
			beginRetain(active);
			while (!retainStep(new UploadBudget(Long.MAX_VALUE >> 1, Integer.MAX_VALUE))) {
				// An unbounded budget always reaches the terminal state.
			}
		}

		/**
		 * Best fit: takes the shortest free run that is long enough, and the lowest start among
		 * runs of equal length. For example, a request for 6 with free runs of 4 and 10 takes the
		 * 10-run and returns its last 4 to the free list. When no run fits, the span is appended
		 * at end; int overflow throws ArithmeticException.
		 */
		private int allocate(int count) {
			Map.Entry<Integer, TreeSet<Integer>> entry = freeRunsByLength.ceilingEntry(count);
			if (entry != null) {
				int allocated = entry.getKey(), first = entry.getValue().first();
				removeFreeRun(first);
				// Return any remainder of the run to the free list.
				if (allocated > count) addFreeRun(first + count, allocated - count);
				return first;
			}
			int first = end;
			ensureCapacity(Math.addExact(end, count));
			end += count;
			return first;
		}

		private void ensureCapacity(int required) {
			if (required <= capacity) return;
			long started = Telemetry.start();
			// Growth starts at 4096 elements and then grows 1.5x until the request fits. From
			// 4096, a need for 20000 goes 6144, 9216, 13824, 20736.
			int nextCapacity = Math.max(4096, capacity);
			while (nextCapacity < required)
				nextCapacity = Math.max(required, Math.addExact(nextCapacity, nextCapacity / 2));
			// The binding queries share the copy targets' enum values.
			int oldReadBinding = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
			int oldWriteBinding = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
			int oldBuffer = buffer;
			buffer = GL15.glGenBuffers();
			// The handle changes here, so holders of the old handle must compare generations.
			generation++;
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, buffer);
			long bytes = (long) nextCapacity * storageStride() * Float.BYTES;
			if (persistent && BufferTransfers.persistentSupported()) {
				ARBBufferStorage.glBufferStorage(GL31.GL_COPY_WRITE_BUFFER, bytes, 0);
			} else {
				GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, bytes, GL15.GL_STATIC_DRAW);
			}
			if (oldBuffer != 0) {
				GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, oldBuffer);
				GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, 0,
						(long) end * storageStride() * Float.BYTES);
				if (growFence != 0) GL32.glDeleteSync(growFence);
				// A fence signals only after all earlier commands complete, so replacing the
				// previous fence still covers earlier copies.
				growFence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
				copiedEnd = end;
			}
			// The old buffer is deleted below, so bindings that pointed at it move to the new
			// buffer; other bindings are restored as they were.
			GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER,
					oldBuffer != 0 && oldReadBinding == oldBuffer ? buffer : oldReadBinding);
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER,
					oldBuffer != 0 && oldWriteBinding == oldBuffer ? buffer : oldWriteBinding);
			if (oldBuffer != 0) GL15.glDeleteBuffers(oldBuffer);
			capacity = nextCapacity;
			Telemetry.time(Telemetry.Stage.BUFFER_GROW, started);
		}

		/// True for an empty array or one that is fully staged.
		boolean ready(Object arrayObject) {
			// Accepts only float[] or int[]; any other type throws ClassCastException. Keys are
			// compared by identity.
			int length = arrayObject instanceof float[] floats ? floats.length : ((int[]) arrayObject).length;
			return length == 0 || stagedCounts.getOrDefault(arrayObject, 0) == length;
		}

		/// Stages as much of the array as the budget allows; returns the bytes written.
		long stage(Object arrayObject, UploadBudget budget) {
			long started = Telemetry.start();
			int length = arrayObject instanceof float[] floats ? floats.length : ((int[]) arrayObject).length;
			if (ready(arrayObject)) return 0;
			int staged = stagedCounts.getOrDefault(arrayObject, 0);
			int primitives;
			// Interleaved streams advance by whole vertices.
			if (interleaved) {
				// The portion is requested in stored bytes and rounded down to whole vertices. For
				// example, with 3 components, interleaved, the stride is 7 and a vertex is 28
				// bytes, so a 100-byte portion stages 3 vertices, which is 9 primitives.
				int vertices = budget.portion((length - staged) / componentCount * storageStride() *
						Float.BYTES) / (storageStride() * Float.BYTES);
				primitives = vertices * componentCount;
			} else {
				primitives = budget.portion((length - staged) * Float.BYTES) / Float.BYTES;
			}
			if (primitives == 0) {
				if (interleaved) budget.defer();
				return 0;
			}
			Span span = spanByKey.get(arrayObject);
			if (span == null) {
				// The span is sized for the whole array on the first chunk, so later chunks land
				// in place. Any tail shorter than componentCount gets no room.
				span = new Span(allocate(length / componentCount), length / componentCount);
				spanByKey.put(arrayObject, span);
			}
			if (growFence != 0 && span.first < copiedEnd) {
				// The flush bit sends the fence to the GPU; with a zero timeout this only polls.
				int status = GL32.glClientWaitSync(growFence, GL32.GL_SYNC_FLUSH_COMMANDS_BIT, 0);
				if (status == GL32.GL_WAIT_FAILED) {
					throw new IllegalStateException("Cannot poll world buffer growth");
				}
				if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
					budget.defer();
					return 0;
				}
				GL32.glDeleteSync(growFence);
				growFence = 0;
			}
			try {
				// Interleaved offsets advance by whole vertices, since staged stays a multiple of
				// componentCount.
				long byteOffset = ((long) span.first + staged / componentCount) * storageStride()
						* Float.BYTES;
				if (interleaved) {
					if (interleaveScratch == null) interleaveScratch = new float[1 << 16];
					int filled = BoundaryMesh.interleave((float[]) arrayObject, componentCount, staged,
							primitives, interleaveScratch);
					if (!BufferTransfers.copy(buffer, byteOffset, interleaveScratch, 0, filled,
							persistent)) {
						budget.defer();
						return 0;
					}
				} else if (!BufferTransfers.copy(buffer, ((long) span.first * componentCount
						+ staged) * Float.BYTES, arrayObject, staged, primitives, persistent)) {
					budget.defer(); return 0;
				}
			} finally {
				Telemetry.time(Telemetry.Stage.BUFFER_WRITE, started);
			}
			// Reported in stored bytes, including the four extra words per interleaved vertex.
			int bytes = interleaved
					? primitives / componentCount * storageStride() * Float.BYTES
					: primitives * Float.BYTES;
			stagedCounts.put(arrayObject, staged + primitives);
			budget.used(bytes);
			return bytes;
		}

		/// Uploads the whole array without a budget.
		long upload(float[] arrayObject) {
			return stageUntilReady(arrayObject);
		}

		long upload(int[] arrayObject) {
			return stageUntilReady(arrayObject);
		}

		private long stageUntilReady(Object arrayObject) {
			long changed = 0;
			while (!ready(arrayObject)) changed += stage(arrayObject, new UploadBudget(Long.MAX_VALUE >> 1,
					Integer.MAX_VALUE));
			return changed;
		}

		/// Currently allocated GL bytes, not requested array bytes.
		long bytes() {
			return (long) capacity * storageStride() * Float.BYTES;
		}

		/// Deletes the GL objects and resets all bookkeeping.
		void close() {
			if (growFence != 0) GL32.glDeleteSync(growFence);
			for (Retired entry : retiredQueue) {
				if (!entry.signaled) GL32.glDeleteSync(entry.fence);
			}
			if (buffer != 0) GL15.glDeleteBuffers(buffer);
			end = capacity = 0;
			buffer = 0;
			growFence = 0;
			generation++;
			spanByKey.clear();
			stagedCounts.clear();
			freeRuns.clear();
			freeRunsByLength.clear();
			retiredQueue.clear();
			pendingRetired.clear();
			retainIterator = null;
			releaseIterator = null;
			retainKeys = null;
			interleaveScratch = null;
		}
	}

	private static final class Retired {
		final List<Span> spans;
		final long fence;
		int cursor;
		boolean signaled;

		Retired(List<Span> spans, long fence) {
			this.spans = spans;
			this.fence = fence;
		}
	}

	/**
	 * The index arena holds int[] arrays in 4-byte words; Float.BYTES equals Integer.BYTES.
	 */
	final Arena opaque, ground, indices = new Arena(1);
	private final boolean sharedWithWorld;
	/// Geometry fully staged, and the geometry currently being staged.
	private LampGeometry activeGeometry, stagingGeometry;
	private final ResourceLeases<int[]> leases = new ResourceLeases<>();
	private final Set<List<int[]>> readySections = Collections.newSetFromMap(new IdentityHashMap<>());
	/// Geometry whose data is kept resident alongside the active one.
	LampGeometry pinned;
	private int phase,
			// Position inside the current section.
			part;
	private Iterator<List<int[]>> sectionIterator;
	private List<int[]> currentSection;
	/// Bytes uploaded for the last staged geometry.
	long uploadedBytes;
	/// Blocks uploaded for the last staged geometry.
	int uploadedBlocks;
	private int releaseCursor;

	/// Owns private vertex arenas.
	ShadowBuffers() {
		opaque = new Arena(9); ground = new Arena(10); sharedWithWorld = false;
	}

	/// Shares the world's vertex arenas; the index arena stays private.
	ShadowBuffers(WorldBuffers worldBuffers) {
		opaque = worldBuffers.opaque;
		ground = worldBuffers.ground;
		sharedWithWorld = true;
	}

	/// Releases index sections that are no longer leased, resumable across budgets.
	private boolean advanceRelease(UploadBudget budget) {
		if (phase == 0) {
			if (!leases.step(budget)) return false;
			indices.beginRelease(leases.released());
			releaseCursor = 0; phase = 1;
		}
		if (phase == 1) {
			if (!indices.retainStep(budget)) return false;
			phase = 2;
		}
		while (releaseCursor < leases.releasedSections().size()) {
			if ((releaseCursor & 63) == 0 && !budget.timeAvailable()) return false;
			readySections.remove(leases.releasedSections().get(releaseCursor++));
		}
		return true;
	}

	/// Stages the geometry's index sections within the budget; true once all are resident.
	boolean stage(LampGeometry geometry, UploadBudget budget) {
		if (activeGeometry == geometry) return true;
		if (!budget.timeAvailable()) return false;
		// Lease the sections of the active, new and pinned geometries.
		if (stagingGeometry != geometry) {
			if (stagingGeometry != null && !advanceRelease(budget)) return false;
			List<List<int[]>> active = new ArrayList<>();
			for (LampGeometry set : new LampGeometry[] { activeGeometry, geometry, pinned }) {
				if (set != null) active.addAll(set.indexRegions.values());
			}
			leases.begin(active);
			stagingGeometry = geometry;
			phase = part = 0;
			currentSection = null;
			sectionIterator = geometry.indexRegions.values().iterator();
			uploadedBytes = 0; uploadedBlocks = 0;
		}
		if (!advanceRelease(budget)) return false;
		// Time is checked only on some iterations; the inner loop also advances index.
		for (int index = 0; (index++ & 31) != 0 || budget.timeAvailable(); ) {
			if (currentSection == null) {
				if (!sectionIterator.hasNext()) return true;
				currentSection = sectionIterator.next();
				part = 0;
				// Sections already fully staged since their last release are skipped without
				// checking each array.
				if (readySections.contains(currentSection)) {
					currentSection = null;
					continue;
				}
			}
			while (part < currentSection.size()) {
				if ((index++ & 63) == 0 && !budget.timeAvailable()) return false;
				int[] indices = currentSection.get(part);
				if (this.indices.ready(indices)) { part++; continue; }
				if (!budget.available()) return false;
				long bytes = this.indices.stage(indices, budget);
				uploadedBytes += bytes;
				// Counts arrays that this call finished and wrote bytes to.
				if (this.indices.ready(indices)) { if (bytes > 0) uploadedBlocks++; part++; }
			}
			readySections.add(currentSection);
			currentSection = null;
		}
		return false;
	}

	/// Stages the geometry without a budget and makes it the active one.
	void sync(LampGeometry geometry) {
		if (activeGeometry == geometry) return;
		if (sharedWithWorld && activeGeometry != null
				&& activeGeometry.indexRegions == geometry.indexRegions) {
			activeGeometry = geometry;
			return;
		}
		int blocks = 0;
		// Count blocks not yet resident; only private arenas are counted.
		if (!sharedWithWorld) for (LampGeometry.Block block : geometry.blocks) {
			if (!arena(block).ready(block.packed().vertices) || !indices.ready(block.packed().indices)) blocks++;
		}
		while (!stage(geometry, new UploadBudget(Long.MAX_VALUE >> 1, Integer.MAX_VALUE))) {}
		if (!sharedWithWorld) {
			// Keep the vertex streams of both this geometry and the pinned one.
			Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
			for (LampGeometry.Block block : geometry.blocks) live.add(block.packed().vertices);
			if (pinned != null) for (LampGeometry.Block block : pinned.blocks) live.add(block.packed().vertices);
			opaque.retain(live);
			ground.retain(live);
			for (LampGeometry.Block block : geometry.blocks) {
				uploadedBytes += arena(block).upload(block.packed().vertices);
			}
			uploadedBlocks = blocks;
		}
		activeGeometry = geometry;
		stagingGeometry = null;
	}

	/// Blocks with a negative source use the opaque arena.
	Arena arena(LampGeometry.Block block) {
		return block.source() < 0 ? opaque : ground;
	}

	/// Block vertex start inside its arena, not its component start.
	int first(LampGeometry.Block block) {
		return arena(block).first(block.packed().vertices);
	}

	/// First element of the block's indices in the index arena.
	int firstIndex(LampGeometry.Block block) {
		return indices.first(block.packed().indices);
	}

	/// Allocated GL bytes of all three arenas.
	long bytes() {
		return opaque.bytes() + ground.bytes() + indices.bytes();
	}
}
