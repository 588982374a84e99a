/*
 * Packs model meshes, surfaces and RGBA images into one file and reads them back. The file is a
 * 24-byte header, then a CRC-protected index, then a contiguous payload. Writer turns
 * ModelAsset.Data into deduplicated, optionally deflated blobs in a temporary payload file, either
 * directly through accept or through prepare on worker threads followed by accept on the
 * publishing thread; publish then assembles the final file and moves it over the target. load
 * parses and validates the index, optionally reusing a DirectoryCache entry, and data decodes
 * blobs lazily, once each, with checksum checks.
 */
package com.melroro.pz3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntUnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * Read side of a pack: holds an open channel, the parsed blob table and model map, and memoizes
 * decoded resources per blob; closing it closes the channel.
 */
final class ModelResourcePack implements AutoCloseable {
	/**
	 * Header magic, checked by load and ensureCurrent before any other field is trusted.
	 */
	private static final int FORMAT_MAGIC = 1348096592;
	/**
	 * load accepts versions 1 through this value and reads fields added in later versions only
	 * when present; ensureCurrent rewrites a pack whose version differs.
	 */
	private static final int FORMAT_VERSION = 5;
	/**
	 * Header is six big-endian ints: magic, version, payload offset, blob count, model count, and
	 * a CRC32 over the first 20 header bytes plus the whole index.
	 */
	private static final int HEADER_BYTES = 24;
	private static final int PART_BYTES = 36;
	/**
	 * Blob type codes stored in each index row; load rejects any other value, and accepts
	 * KIND_SURFACE only from version 2.
	 */
	private static final int KIND_MESH = 1;
	private static final int KIND_IMAGE = 2;
	private static final int KIND_SURFACE = 3;

	/**
	 * Writes directly into the final prepared pack.
	 *
	 * <p>The writer appends each unique resource to a temporary payload file,
	 * stores only compact blob metadata in memory, and publishes the final file
	 * atomically once header, index, and payload are written.</p>
	 */
	static final class Writer implements AutoCloseable {
		private final Path target;
		private final Path sourceRoot;
		/**
		 * Holds the payload while building; blob offsets recorded in blobList are relative to its
		 * start and become absolute only when publish patches the index.
		 */
		private final Path tempPayload;
		private final FileChannel payloadChannel;
		/**
		 * Blob table in payload order; a blob's position here is the index parts store and the row
		 * order publish writes.
		 */
		private final List<Blob> blobList = new ArrayList<>();
		/**
		 * Digest of the stored, possibly compressed form to blob index, so identical stored bytes
		 * are written once whether they come from add, accept or reuse.
		 */
		private final Map<String, Integer> blobIndexByDigest = new HashMap<>();
		/**
		 * Digest of the raw, uncompressed resource to blob index; concurrent because prepare
		 * workers read it while the publishing thread fills it, and entries are never removed.
		 */
		private final Map<String, Integer> blockIndexByKey = new ConcurrentHashMap<>();
		/**
		 * Old blob index in the previous pack to blob index here, kept across reuse calls so blobs
		 * shared by several reused models are copied once.
		 */
		private final Map<Integer, Integer> resolvedIndex = new HashMap<>();
		/**
		 * Alpha mask bytes per image blob index; publish writes these and load requires exactly
		 * one per image blob.
		 */
		private final Map<Integer, byte[]> maskByBlob = new HashMap<>();
		/**
		 * Sorted by key, so publish writes models in a stable order regardless of insertion order.
		 */
		private final Map<String, Model> models = new TreeMap<>();
		/**
		 * Used by the single-threaded paths, add and publish; prepare workers borrow pooled
		 * deflaters instead.
		 */
		private final Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
		/**
		 * Length of the temporary payload so far, which is also the relative offset of the next
		 * blob.
		 */
		private long payloadBytes;
		private long encodeNanos;
		private long reusedBytes;
		private int encodedBlobs;
		private int reusedBlobs;
		private final AtomicLong workerNanos = new AtomicLong();
		private final AtomicInteger workerEncoded = new AtomicInteger();
		/**
		 * Deflaters returned by prepare for reuse; its lock also guards closed, so no deflater is
		 * pooled after close has ended the pool.
		 */
		private final ArrayDeque<Deflater> deflaterPool = new ArrayDeque<>();
		/**
		 * Raw digest to the shared encoding in progress, so concurrent prepare calls meeting the
		 * same resource compress it once; an entry leaves when its last lease is released.
		 */
		private final ConcurrentHashMap<String, Encoding> inFlight = new ConcurrentHashMap<>();
		private volatile boolean closed;

		/** Refers to a compressed-resource computation shared by identical producers. */
		private record Lease(String raw, Encoding encoding) {}

		/**
		 * Outcome of encoding one raw resource: stored is null when the raw digest was already
		 * mapped to a blob, and accept then resolves it through blockIndexByKey; mask is null for
		 * non-image resources.
		 */
		private record Encoded(String raw, Pending stored, byte[] mask) {}

		/**
		 * Pairs a one-shot compression task with the number of leases sharing it; users changes
		 * only inside compute and computeIfPresent calls on inFlight.
		 */
		private static final class Encoding {
			final FutureTask<Encoded> task;
			int users;
			Encoding(Callable<Encoded> callable) { task = new FutureTask<>(callable); }
		}

		/** Encoded result of a resource producer, still unwritten to the pack payload. */
		static final class Prepared {
			private final Writer writer;
			private final Model model;
			/**
			 * Encoded resources in the order the draft model numbers them: part indices in the
			 * draft are positions in this list, not blob indices.
			 */
			private final List<Encoded> encoded;
			private final List<Lease> leases;
			/**
			 * Guards against appending one prepared result twice; accept flips it with
			 * compareAndSet.
			 */
			private final AtomicBoolean consumed = new AtomicBoolean();
			private Prepared(Writer writer, Model model, List<Encoded> encoded, List<Lease> leases) {
				this.writer = writer;
				this.model = model;
				this.encoded = encoded;
				this.leases = leases;
			}
			/** Relative source files the prepared model depends on. */
			List<String> dependencies() { return model.dependencies; }
		}


		/**
		 * Creates the payload temp file beside target so publish's final move stays in one
		 * directory; if the channel cannot open, the deflater and temp file are released before
		 * rethrowing.
		 */
		Writer(Path target, Path sourceRoot) throws IOException {
			this.target = target.toAbsolutePath().normalize();
			this.sourceRoot = sourceRoot.toAbsolutePath().normalize();
			Files.createDirectories(this.target.getParent());
			tempPayload = Files.createTempFile(this.target.getParent(), "model-payload-", ".tmp");
			try {
				payloadChannel = FileChannel.open(tempPayload,
					StandardOpenOption.READ,
					StandardOpenOption.WRITE);
			} catch (IOException e) {
				deflater.end();
				Files.deleteIfExists(tempPayload);
				throw e;
			}
		}

		/**
		 * Copies one model from previous without decoding or recompressing: each referenced old
		 * blob is read in stored form, CRC-checked, appended through writeBlob, and the part
		 * references are rewritten to new indices. Example: parts using old blobs 7 and 3, where 3
		 * was already copied as 0 for an earlier key, write blob 7 anew and map 3 to 0. Image
		 * blobs also carry over their alpha mask from previous.coverage.
		 */
		void reuse(String key, ModelResourcePack previous) throws IOException {
			PreparationTasks.cancelled();
			Model source = previous.models.get(key);
			List<Part> parts = new ArrayList<>();
			for (Part part : source.parts) {
				for (int old : partRefs(part)) {
					// Negative entries are absent slots; already resolved old indices are skipped
					// so they are neither copied nor counted twice.
					if (old < 0 || resolvedIndex.containsKey(old)) continue;
					Pending pending = previous.readPending(old);
					int added = writeBlob(pending);
					resolvedIndex.put(old, added);
					reusedBlobs++;
					reusedBytes += pending.bytes.length;
					if (pending.type == KIND_IMAGE) {
						SurfacePixels.Page page = previous.coverage.get(old);
						// A reused image without its mask would leave publish with fewer masks
						// than image blobs, which load rejects.
						if (page == null) throw new IOException("Missing prepared alpha mask");
						maskByBlob.put(added, page.solid().toByteArray());
					}
				}
				// Absent slots stay -1; every non-negative reference was resolved by the loop
				// above.
				parts.add(remap(part, index -> index < 0 ? -1 : resolvedIndex.get(index)));
			}
			put(key, new Model(source.dependencies, List.copyOf(parts)));
		}

		/**
		 * Synchronous path: describe hands each resource to add, which compresses with the
		 * writer's own deflater and writes at once; elapsed time is added to encodeNanos even on
		 * failure.
		 */
		void accept(String key, ModelAsset.Data data) throws IOException {
			PreparationTasks.cancelled();
			long started = System.nanoTime();
			try {
				put(key, describe(data, this::add));
			} finally {
				encodeNanos += System.nanoTime() - started;
				PreparationTimings.end("modelBlockEncode", started);
			}
		}

		/**
		 * Encodes resources into heap and leaves writing to the final pack to one
		 * publisher.
		 */
		Prepared prepare(ModelAsset.Data data) throws IOException {
			PreparationTasks.cancelled();
			long started = System.nanoTime();
			Deflater deflater;
			// Borrows a pooled deflater under the lock so a concurrent close cannot end it while
			// it is handed out; a new one is made when the pool is empty.
			synchronized (deflaterPool) {
				if (closed) throw new IOException("Prepared model writer closed");
				deflater = deflaterPool.isEmpty()
					? new Deflater(Deflater.BEST_SPEED, true)
					: deflaterPool.removeFirst();
			}
			List<Lease> leases = new ArrayList<>();
			boolean complete = false;
			try {
				List<Encoded> encoded = new ArrayList<>();
				Map<String, Integer> local = new HashMap<>();
				// The sink returns positions in the local encoded list rather than blob indices,
				// and accept later maps them to real blobs; within one model, equal raw resources
				// share a position through local.
				Model draft = describe(data, pending -> {
					PreparationTasks.cancelled();
					String key = digestOf(pending);
					Integer existing = local.get(key);
					if (existing != null) return existing;
					// If an earlier accept already wrote this raw resource, only its key is
					// recorded and compression is skipped.
					Encoded item = blockIndexByKey.containsKey(key)
						? new Encoded(key, null, null)
						: encodeOnce(key, pending, deflater, leases);
					int index = encoded.size();
					encoded.add(item);
					local.put(key, index);
					return index;
				});
				Prepared prepared = new Prepared(
					this, draft, List.copyOf(encoded), List.copyOf(leases));
				complete = true;
				return prepared;
			} finally {
				// On failure the leases taken so far are dropped at once; on success they travel
				// in Prepared and accept releases them.
				if (!complete) release(leases);
				synchronized (deflaterPool) {
					// A deflater coming back after close is ended instead of pooled, since close
					// has already drained the pool.
					if (closed) deflater.end();
					else deflaterPool.addLast(deflater);
				}
				long elapsed = System.nanoTime() - started;
				workerNanos.addAndGet(elapsed);
				PreparationTimings.end("modelBlockEncodeWorker", started);
			}
		}

		/**
		 * Lets concurrent prepare calls share one compression per raw digest: compute either
		 * installs this call's candidate or joins the existing Encoding, counting a user either
		 * way, and only the installing thread runs the task while others block in get. Each call
		 * records a Lease so its user count can be decremented later.
		 */
		private Encoded encodeOnce(String key, Pending pending,
				Deflater deflater, List<Lease> leases) throws IOException {
			Encoding candidate = new Encoding(() -> {
				// Checked again when the task runs, since accept may have written the resource
				// between the caller's check and now.
				if (blockIndexByKey.containsKey(key)) return new Encoded(key, null, null);
				workerEncoded.incrementAndGet();
				// Uses the installing caller's deflater; only that caller runs the task, on its
				// own thread.
				return new Encoded(key, compress(pending, deflater),
					alphaMask(pending));
			});
			Encoding encoding = inFlight.compute(key, (ignored, existing) -> {
				Encoding selected = existing == null ? candidate : existing;
				selected.users++;
				return selected;
			});
			leases.add(new Lease(key, encoding));
			if (encoding == candidate) encoding.task.run();
			try {
				// A failed task stays in inFlight until its leases are released, so joiners get
				// the same failure, unwrapped below to its original type.
				return encoding.task.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Model encoding cancelled");
			} catch (ExecutionException e) {
				if (e.getCause() instanceof IOException io) throw io;
				if (e.getCause() instanceof RuntimeException runtime) throw runtime;
				if (e.getCause() instanceof Error error) throw error;
				throw new IOException("Model encoding failed", e.getCause());
			}
		}

		/**
		 * Decrements each lease's user count and removes the entry at zero; an entry already
		 * replaced by another Encoding for the same key is left alone.
		 */
		private void release(List<Lease> leases) {
			for (Lease lease : leases) {
				inFlight.computeIfPresent(lease.raw, (ignored, value) ->
					value != lease.encoding ? value : --value.users == 0 ? null : value);
			}
		}

		/** Appends the already-encoded resources and remaps its compact local blocks. */
		void accept(String key, Prepared prepared) throws IOException {
			PreparationTasks.cancelled();
			if (closed) throw new IOException("Prepared model writer closed");
			// Prepared indices refer to this writer's blockIndexByKey and blob table, so results
			// from another writer are refused.
			if (prepared.writer != this) throw new IOException("Foreign prepared model owner");
			long started = System.nanoTime();
			// Flipped before any writing, so a second call fails even if the first one throws
			// partway.
			if (!prepared.consumed.compareAndSet(false, true))
				throw new IOException("Prepared model already consumed");
			try {
				int[] resolved = new int[prepared.encoded.size()];
				int next = 0;
				for (Encoded resource : prepared.encoded) {
					// Resources written since prepare ran, by this or another prepared model, are
					// reused by raw digest instead of written again.
					Integer existing = blockIndexByKey.get(resource.raw);
					if (existing == null) {
						// Placeholders are created only for keys already mapped at prepare time,
						// and blockIndexByKey entries are never removed, so such keys resolve
						// above.
						if (resource.stored == null)
							throw new IOException("Missing prepared model block");
						existing = writeBlob(resource.stored);
						blockIndexByKey.put(resource.raw, existing);
						encodedBlobs++;
						if (resource.mask != null) maskByBlob.put(existing, resource.mask);
					}
					// resolved is indexed by position in prepared.encoded. Example: encoded [A, B]
					// with A already blob 5 and B newly written as blob 9 gives {5, 9}, so a draft
					// part with mesh 1 and image 0 becomes mesh 9 and image 5.
					resolved[next++] = existing;
				}
				List<Part> parts = new ArrayList<>();
				for (Part part : prepared.model.parts) {
					parts.add(remap(part, index -> index < 0 ? -1 : resolved[index]));
				}
				put(key, new Model(prepared.model.dependencies, List.copyOf(parts)));
			} finally {
				// Leases are released even on failure, so inFlight does not keep this model's
				// encodings alive.
				release(prepared.leases);
				long elapsed = System.nanoTime() - started;
				encodeNanos += elapsed;
				PreparationTimings.end("modelBlockEncode", started);
			}
		}

		/**
		 * Validates one source model and turns each mesh, surface and raster into a Pending handed
		 * to sink, building Parts whose slots hold the returned indices or -1 when absent.
		 * Arguments evaluate left to right, so per part the surface goes first, then the mesh,
		 * then rasters in slot order. Dependencies become relative to sourceRoot, normalized and
		 * sorted.
		 */
		private Model describe(ModelAsset.Data data, BlockSink sink) throws IOException {
			List<Part> parts = new ArrayList<>();
			// Keyed by object identity: one Raster used in several slots or parts is submitted
			// once, while equal but distinct Raster objects are merged later by digest.
			IdentityHashMap<ModelAsset.Raster, Integer> rasters = new IdentityHashMap<>();
			for (ModelAsset.Part part : data.parts()) {
				ModelAsset.Material material = part.material();
				ModelAsset.Pbr surface = material.surface();
				float[] vertices = part.vertices();
				// Geometry must come in whole groups of 24 floats, 96 bytes each, which load
				// checks again; the upper bound keeps vertices.length * 4 within int range.
				if (vertices.length == 0 || vertices.length % 24 != 0
					|| vertices.length > Integer.MAX_VALUE / 4)
					throw new IOException("Invalid model triangle layout");
				for (float value : vertices) if (!Float.isFinite(value))
					throw new IOException("Nonfinite source geometry");
				// Floats are stored little-endian, matching the byte order decode reads with.
				ByteBuffer buffer = ByteBuffer.allocate(vertices.length * 4)
					.order(ByteOrder.LITTLE_ENDIAN);
				buffer.asFloatBuffer().put(vertices);
				int surfaceIndex = -1;
				if (part.surface() != null) {
					float[] surfaceVertices = part.surface().vertices();
					// Surface data comes in groups of 30 floats, 120 bytes each; validatePart
					// later requires as many surface groups as mesh groups.
					if (surfaceVertices.length == 0 || surfaceVertices.length % 30 != 0
						|| surfaceVertices.length > Integer.MAX_VALUE / 4)
						throw new IOException("Invalid source surface layout");
					for (float value : surfaceVertices) if (!Float.isFinite(value))
						throw new IOException("Nonfinite source surface");
					ByteBuffer surfaceBuffer = ByteBuffer.allocate(surfaceVertices.length * 4)
						.order(ByteOrder.LITTLE_ENDIAN);
					surfaceBuffer.asFloatBuffer().put(surfaceVertices);
					surfaceIndex = sink.add(new Pending(KIND_SURFACE, 0, 0, surfaceBuffer.array()));
				}
				parts.add(new Part(
					sink.add(new Pending(KIND_MESH, 0, 0, buffer.array())),
					rasterRef(rasters, part.pixels(), sink),
					rasterRef(rasters, material.image(), sink),
					rasterRef(rasters, material.emission(), sink),
					material.r(), material.g(), material.b(), material.alpha(),
					material.er(), material.eg(), material.eb(), surface != null,
					surface == null ? 0F : surface.roughness(),
					surface == null ? 0F : surface.metallic(),
					rasterRef(rasters, surface == null ? null : surface.roughnessMap(), sink),
					rasterRef(rasters, surface == null ? null : surface.metallicMap(), sink),
					rasterRef(rasters, surface == null ? null : surface.depthMap(), sink),
					surface == null ? 0F : surface.depthScale(),
					surfaceIndex,
					part.surface() == null ? 0 : part.surface().kind(),
					part.surface() == null ? 0 : part.surface().layer()));
			}
			if (parts.isEmpty()) throw new IOException("Prepared model has no parts");
			Set<String> dependencies = new TreeSet<>();
			for (Path dependency : data.sourceFiles()) {
				// A file outside sourceRoot relativizes to a path starting with .., which
				// normalizeRelative rejects. Example: root /src with /src/tex/a.png gives
				// tex/a.png.
				dependencies.add(normalizeRelative(sourceRoot
					.relativize(dependency.toAbsolutePath().normalize()).toString()));
			}
			return new Model(List.copyOf(dependencies), List.copyOf(parts));
		}

		/**
		 * Keys are normalized as load normalizes them; a second model under the same normalized
		 * key fails, including a key passed to both reuse and accept.
		 */
		private void put(String key, Model model) throws IOException {
			if (models.put(normalizeRelative(key), model) != null)
				throw new IOException("Duplicate prepared model key");
		}

		/**
		 * Returns a raster slot's index, -1 for null, after checking the RGBA buffer matches its
		 * size. Example: a 2 by 3 raster needs exactly 24 bytes.
		 */
		private int rasterRef(IdentityHashMap<ModelAsset.Raster, Integer> rasters,
				ModelAsset.Raster raster, BlockSink sink) throws IOException {
			if (raster == null) return -1;
			Integer existing = rasters.get(raster);
			if (existing != null) return existing;
			byte[] rgba = raster.rgba();
			if (raster.width() <= 0 || raster.height() <= 0
				|| (long) raster.width() * raster.height() != rgba.length / 4L
				|| rgba.length % 4 != 0)
				throw new IOException("Invalid model pixels");
			int index = sink.add(
				new Pending(KIND_IMAGE, raster.width(), raster.height(), rgba));
			rasters.put(raster, index);
			return index;
		}
		/**
		 * Direct path for accept: raw digest lookup first, then compress, write and record both
		 * the raw key and the mask; the mask is taken from raw pixels before compression replaces
		 * the bytes.
		 */
		private int add(Pending pending) throws IOException {
			String key = digestOf(pending);
			Integer existingBlock = blockIndexByKey.get(key);
			if (existingBlock != null) return existingBlock;
			byte[] mask = alphaMask(pending);
			int resource = writeBlob(compress(pending, deflater));
			blockIndexByKey.put(key, resource);
			encodedBlobs++;
			if (mask != null) maskByBlob.put(resource, mask);
			return resource;
		}

		@FunctionalInterface
		private interface BlockSink { int add(Pending pending) throws IOException; }

		/**
		 * One bit per pixel, in RGBA buffer order, set when alpha is at least 128. Example: alphas
		 * 255, 0, 200, 127 set bits 0 and 2, the single byte 0x05. toByteArray drops trailing zero
		 * bytes, so a fully transparent image yields an empty array, which load's length bound
		 * accepts.
		 */
		private static byte[] alphaMask(Pending pending) {
			if (pending.type != KIND_IMAGE) return null;
			BitSet page = new BitSet(pending.width * pending.height);
			for (int pixel = 0; pixel < pending.width * pending.height; pixel++)
				if ((pending.bytes[pixel * 4 + 3] & 255) >= 128) page.set(pixel);
			return page.toByteArray();
		}

		/**
		 * Appends one stored-form resource and returns its blob index, or an existing index when
		 * the same digest was written before. On a digest match the earlier bytes are read back
		 * from the payload file in chunks of up to 64 KiB and compared byte by byte, so a digest
		 * collision fails instead of aliasing different data.
		 */
		private int writeBlob(Pending payload) throws IOException {
			PreparationTasks.cancelled();
			String key = digestOf(payload);
			Integer reusable = blobIndexByDigest.get(key);
			if (reusable != null) {
				Blob existing = blobList.get(reusable);
				ByteBuffer stored = ByteBuffer.allocate(Math.min(65536, existing.stored));
				for (int done = 0; done < existing.stored; done += stored.limit()) {
					stored.clear().limit(Math.min(stored.capacity(), existing.stored - done));
					readFully(payloadChannel, stored, existing.offset + done);
					for (int index = 0; index < stored.limit(); index++) {
						if (stored.get(index) != payload.bytes[done + index])
							throw new IOException("Prepared resource digest collision");
					}
				}
				return reusable;
			}
			CRC32 crc = new CRC32();
			crc.update(payload.bytes);
			int index = blobList.size();
			// Positional write at the current end; the offset is recorded relative to the payload
			// start, and the CRC covers the stored bytes that decode and checkStored verify.
			writeFully(payloadChannel, ByteBuffer.wrap(payload.bytes), payloadBytes);
			blobList.add(new Blob(payload.type, payload.width, payload.height,
				payload.decoded, payloadBytes, (int) crc.getValue(),
				payload.bytes.length, payload.codec));
			payloadBytes += payload.bytes.length;
			blobIndexByDigest.put(key, index);
			return index;
		}

		/**
		 * Serializes everything gathered into the final file. Rows are written with zero offsets
		 * first because absolute offsets depend on the index length; they are then patched in
		 * place, the header CRC is computed over the patched index, and header, index and copied
		 * payload go to a temp file that replaces target by an atomic move.
		 */
		WriteMetrics publish(String recipe) throws IOException {
			// An empty recipe could not be read back, since readString rejects zero-length
			// strings.
			if (recipe == null || recipe.isEmpty())
				throw new IOException("Prepared resources require a recipe");
			PreparationTasks.cancelled();
			long started = System.nanoTime();
			Blob[] resolved = blobList.toArray(Blob[]::new);
			// Applies the checks load applies, so no pack is published with references or
			// materials load would reject.
			for (Model model : models.values())
				for (Part part : model.parts) validatePart(part, resolved);
			ByteArrayOutputStream maskBytes = new ByteArrayOutputStream();
			DataOutputStream maskOut = new DataOutputStream(maskBytes);
			// Mask section: the count, then for each image blob in ascending index order its
			// index, byte length and bytes; the whole block is deflated as one stream.
			maskOut.writeInt(maskByBlob.size());
			for (int zone = 0; zone < blobList.size(); zone++)
				if (maskByBlob.containsKey(zone)) {
					byte[] page = maskByBlob.get(zone);
					maskOut.writeInt(zone);
					maskOut.writeInt(page.length);
					maskOut.write(page);
				}
			ByteArrayOutputStream storedMasks = new ByteArrayOutputStream();
			// reset clears state left by add; a DeflaterOutputStream given its deflater does not
			// end it on close, so the writer's deflater survives.
			deflater.reset();
			try (DeflaterOutputStream compressed =
				new DeflaterOutputStream(storedMasks, deflater)) {
				maskBytes.writeTo(compressed);
			}
			ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
			DataOutputStream index = new DataOutputStream(indexBytes);
			// Index layout: recipe, one 36-byte row per blob, each model with its dependencies and
			// parts, then the stored and decoded mask lengths and the compressed masks.
			writeString(index, recipe);
			for (Blob blob : blobList) {
				index.writeInt(blob.type);
				index.writeInt(blob.width);
				index.writeInt(blob.height);
				index.writeInt(blob.bytes);
				index.writeLong(0L); // offset placeholder, patched once the index length is known.
				index.writeInt(blob.crc);
				index.writeInt(blob.stored);
				index.writeInt(blob.codec);
			}
			for (Map.Entry<String, Model> entry : models.entrySet()) {
				writeString(index, entry.getKey());
				Model model = entry.getValue();
				index.writeInt(model.dependencies.size());
				for (String dependency : model.dependencies) writeString(index, dependency);
				index.writeInt(model.parts.size());
				for (Part part : model.parts) {
					index.writeInt(part.mesh);
					index.writeInt(part.pixels);
					index.writeInt(part.image);
					index.writeInt(part.emission);
					for (float material : new float[] { part.r, part.g, part.b, part.alpha,
						part.er, part.eg, part.eb }) index.writeFloat(material);
					index.writeInt(part.pbr ? 1 : 0);
					index.writeFloat(part.rough);
					index.writeFloat(part.metal);
					index.writeInt(part.roughMap);
					index.writeInt(part.metalMap);
					index.writeInt(part.depthMap);
					index.writeFloat(part.depthScale);
					index.writeInt(part.surface);
					index.writeInt(part.kind);
					index.writeInt(part.layer);
				}
			}
			index.writeInt(storedMasks.size());
			index.writeInt(maskBytes.size());
			storedMasks.writeTo(index);
			byte[] metadata = indexBytes.toByteArray();
			// addExact throws rather than wrap if the index pushes the payload start past int
			// range, which the header field could not hold.
			int payloadOffset = Math.addExact(HEADER_BYTES, metadata.length);

			ByteBuffer rewrittenMetadata = ByteBuffer.wrap(metadata);
			// Skips the recipe's 4-byte length and UTF-8 bytes to reach the first row, then per
			// row skips 16 bytes, writes the offset and skips the last 12. Example: recipe abc
			// puts the first offset at index byte 23 and the next at byte 59.
			rewrittenMetadata.position(4 + recipe.getBytes(StandardCharsets.UTF_8).length);
			for (Blob blob : blobList) {
				rewrittenMetadata.position(rewrittenMetadata.position() + 16);
				rewrittenMetadata.putLong(payloadOffset + blob.offset);
				rewrittenMetadata.position(rewrittenMetadata.position() + 12);
			}

			ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES)
				.putInt(FORMAT_MAGIC).putInt(FORMAT_VERSION)
				.putInt(payloadOffset).putInt(blobList.size()).putInt(models.size());
			CRC32 metadataCrc = new CRC32();
			// Covers the 20 header bytes before the CRC slot, then the index; load recomputes the
			// same sum.
			metadataCrc.update(header.array(), 0, 20);
			metadataCrc.update(metadata);
			header.putInt((int) metadataCrc.getValue()).flip();

			// Created in target's directory so the atomic move stays on one file store.
			Path output = Files.createTempFile(target.getParent(),
				"model-resources-", ".tmp");
			try {
				long requested = payloadOffset + payloadBytes;
				long usable = Files.getFileStore(output).getUsableSpace();
				if (requested > usable)
					throw new IOException("Insufficient storage for prepared resource package " + target
					+ ": bytes=" + requested + ", available=" + usable);
				// Only packs over 16 MiB print a breakdown of decoded bytes per blob type.
				if (requested > 16L * 1024L * 1024L) {
					long imageBytes = 0L, meshBytes = 0L, surfaceBytes = 0L;
					for (Blob blob : blobList) {
						if (blob.type == KIND_IMAGE) imageBytes += blob.bytes;
						else if (blob.type == KIND_MESH) meshBytes += blob.bytes;
						else if (blob.type == KIND_SURFACE) surfaceBytes += blob.bytes;
					}
					System.out.println("[pz3d] Prepared resource package file="
						+ target.getFileName()
						+ " models=" + models.size() + " bytes=" + requested
						+ " pixel_bytes=" + imageBytes
						+ " mesh_bytes=" + meshBytes
						+ " surface_bytes=" + surfaceBytes);
				}
				try (FileChannel channel = FileChannel.open(output,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
					writeFully(channel, header, 0L);
					writeFully(channel, ByteBuffer.wrap(metadata), HEADER_BYTES);
					ByteBuffer copy = ByteBuffer.allocate(65536);
					for (long offset = 0L; offset < payloadBytes;) {
						PreparationTasks.cancelled();
						// Copies the payload in 64 KiB chunks to offsets shifted by payloadOffset,
						// checking for cancellation between chunks.
						copy.clear().limit((int) Math.min(copy.capacity(), payloadBytes - offset));
						readFully(payloadChannel, copy, offset);
						copy.flip();
						int remaining = copy.remaining();
						writeFully(channel, copy, payloadOffset + offset);
						offset += remaining;
					}
					// Forces contents and metadata to disk before the move, so the renamed file is
					// complete.
					channel.force(true);
				}
				PreparationTasks.cancelled();
				// A cancellation at this point still leaves target untouched; the finally deletes
				// the temp file, a no-op after a successful move.
				Files.move(output, target, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(output);
			}
			return new WriteMetrics(encodedBlobs, reusedBlobs, reusedBytes,
				encodeNanos, System.nanoTime() - started, workerNanos.get(),
				workerEncoded.get());
		}

		@Override
		public void close() throws IOException {
			synchronized (deflaterPool) {
				closed = true;
				while (!deflaterPool.isEmpty()) deflaterPool.removeFirst().end();
			}
			inFlight.clear();
			deflater.end();
			try {
				payloadChannel.close();
			} finally {
				Files.deleteIfExists(tempPayload);
			}
		}
	}

	/**
	 * Counters from one write: blobs compressed here versus copied from a previous pack, time on
	 * the publishing thread, publication time, and time and count on prepare workers.
	 */
	record WriteMetrics(int encodedBlobs, int reusedBlobs, long reusedBytes,
			long encodeNanos, long publicationNanos, long workerEncodeNanos,
			int workerEncodedBlobs) {}

	/**
	 * SHA-256 over type, width, height, decoded length and codec, then the bytes, as lowercase
	 * hex. The prefix keeps equal bytes of different type, size or codec apart, so a resource's
	 * raw form and its compressed form get different keys.
	 */
	private static String digestOf(Pending pending) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new AssertionError(e);
		}
		digest.update(ByteBuffer.allocate(20)
			.putInt(pending.type).putInt(pending.width).putInt(pending.height)
			.putInt(pending.decoded).putInt(pending.codec).array());
		digest.update(pending.bytes);
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Raw deflate, with no zlib header or trailer to match Inflater(true) in inflate, at best
	 * speed. Inputs under 256 bytes, and inputs whose output would reach their own length, return
	 * unchanged with codec 0; otherwise codec 1 with the original length as decoded. Example: 1000
	 * bytes deflating to 300 come back as 300 stored bytes, decoded 1000.
	 */
	private static Pending compress(Pending pending, Deflater deflater) {
		if (pending.bytes.length < 256) return pending;
		deflater.reset();
		deflater.setInput(pending.bytes);
		deflater.finish();
		java.io.ByteArrayOutputStream stored = new java.io.ByteArrayOutputStream(
			Math.min(pending.bytes.length, 65536));
		byte[] buffer = new byte[Math.min(pending.bytes.length, 65536)];
		while (!deflater.finished()) {
			int produced = deflater.deflate(buffer);
			// Giving up as soon as output would not be smaller keeps load's rule that codec 1 data
			// is strictly shorter than its decoded length.
			if (produced == 0 || stored.size() + produced >= pending.bytes.length)
				return pending;
			stored.write(buffer, 0, produced);
		}
		return new Pending(pending.type, pending.width, pending.height,
			stored.toByteArray(), pending.decoded, 1);
	}

	/**
	 * Decodes raw deflate data into exactly length bytes, rejecting streams that end early, would
	 * produce more than length, or leave input unread.
	 */
	static byte[] inflate(byte[] compressed, int length) throws IOException {
		Inflater inflater = new Inflater(true);
		byte[] result = new byte[length];
		try {
			inflater.setInput(compressed);
			int produced = 0;
			while (produced < length && !inflater.finished()) {
				int count = inflater.inflate(result, produced, length - produced);
				// A zero count means the inflater needs more input or a dictionary; the length
				// check below turns that into an error.
				if (count == 0) break;
				produced += count;
			}
			if (produced != length || !inflater.finished()
				|| inflater.getRemaining() != 0)
				throw new IOException("Invalid prepared resource decoded length");
			return result;
		} catch (DataFormatException e) {
			throw new IOException("Invalid compressed prepared resource", e);
		} finally {
			inflater.end();
		}
	}

	/**
	 * One resource in transit: bytes are raw (codec 0, decoded equal to their length) or deflated
	 * (codec 1, decoded the raw length); width and height are 0 except for images.
	 */
	private record Pending(int type, int width, int height, byte[] bytes,
		int decoded, int codec) {
		Pending(int type, int width, int height, byte[] bytes) {
			this(type, width, height, bytes, bytes.length, 0);
		}
	}
	/**
	 * Part as stored in the index: resource slots hold blob indices or -1 for absent optional
	 * slots, and material values are copied through unchanged.
	 */
	private record Part(
		int mesh, int pixels, int image, int emission,
		float r, float g, float b, float alpha,
		float er, float eg, float eb, boolean pbr,
		float rough, float metal,
		int roughMap, int metalMap, int depthMap, float depthScale,
		int surface, int kind, int layer) {}

	private record Model(List<String> dependencies, List<Part> parts) {}

	/**
	 * Sizes of a loaded pack: indexBytes is the payload offset, header included, and geometry and
	 * texture totals count decoded bytes.
	 */
	record Inventory(long fileBytes, long indexBytes, long geometryBytes, long textureBytes,
			int blobs, int models) {}

	/**
	 * Index row: bytes is the decoded length, stored the on-disk length, crc over the stored
	 * bytes; offset is relative to the payload while writing and absolute in a loaded pack.
	 */
	private record Blob(int type, int width, int height, int bytes,
		long offset, int crc, int stored, int codec) {}

	/**
	 * All resource slots of a part, for visiting every referenced blob; absent slots come back as
	 * -1.
	 */
	private static int[] partRefs(Part part) {
		return new int[] { part.mesh, part.pixels, part.image, part.emission,
			part.roughMap, part.metalMap, part.depthMap, part.surface };
	}

	/**
	 * Copies a part with every resource slot passed through map and all material values kept.
	 */
	private static Part remap(Part part, IntUnaryOperator map) {
		return new Part(map.applyAsInt(part.mesh), map.applyAsInt(part.pixels),
			map.applyAsInt(part.image), map.applyAsInt(part.emission),
			part.r, part.g, part.b, part.alpha,
			part.er, part.eg, part.eb, part.pbr, part.rough, part.metal,
			map.applyAsInt(part.roughMap), map.applyAsInt(part.metalMap),
			map.applyAsInt(part.depthMap), part.depthScale,
			map.applyAsInt(part.surface), part.kind, part.layer);
	}


	/**
	 * Remembers the parsed index of one pack so a later open of the same file and root can skip
	 * parsing. lookup trusts the entry when AssetArchive reports the file packed and the root
	 * prepared, while matchPrefix compares header and index body byte for byte with the file.
	 * Callers here hold the cache's monitor, which also serializes use of scratch.
	 */
	static final class DirectoryCache {
		private record Directory(Path file, Path root,
			byte[] prefix, byte[] body, Blob[] blobs, Map<String, Model> models,
			Inventory inventory, String recipe, Map<Integer, SurfacePixels.Page> coverage) {}
		private Directory directory;
		private final byte[] scratch = new byte[65536];
		/**
		 * How often an index was parsed, how often the entry was served, and how many index bytes
		 * were compared.
		 */
		volatile long builds;
		volatile long reuses;
		volatile long validatedBytes;

		/**
		 * Root, file size and the 24 header bytes are cheap filters; the index is then read in 64
		 * KiB chunks and compared, any difference returning null so load parses normally. A match
		 * wraps the caller's channel around the cached tables.
		 */
		private ModelResourcePack matchPrefix(FileChannel channel, byte[] prefix,
				long fileBytes, Path resourceRoot) throws IOException {
			Directory cached = directory;
			if (cached == null || !cached.root.equals(resourceRoot.toAbsolutePath().normalize())
				|| cached.inventory.fileBytes() != fileBytes
				|| !Arrays.equals(prefix, cached.prefix)) return null;
			ByteBuffer read = ByteBuffer.wrap(scratch);
			for (int offset = 0; offset < cached.body.length;) {
				int length = Math.min(scratch.length, cached.body.length - offset);
				read.clear().limit(length);
				readFully(channel, read, HEADER_BYTES + (long) offset);
				validatedBytes += length;
				if (Arrays.mismatch(scratch, 0, length, cached.body, offset, offset + length) >= 0) return null;
				offset += length;
			}
			ModelResourcePack pack = new ModelResourcePack(channel,
				cached.blobs, cached.models, cached.inventory, resourceRoot, cached.recipe);
			pack.coverage = cached.coverage;
			reuses++;
			return pack;
		}

		private ModelResourcePack lookup(Path file, Path resourceRoot)
				throws IOException {
			// Serves the entry without reading the file, only for the same path and root and only
			// while AssetArchive reports both as ready.
			Directory cached = directory;
			if (cached == null || !cached.file.equals(file)
				|| !cached.root.equals(resourceRoot.toAbsolutePath().normalize())
				|| !AssetArchive.packed(file) || AssetArchive.prepared(resourceRoot) == null) return null;
			FileChannel channel = AssetArchive.channel(file);
			ModelResourcePack pack = new ModelResourcePack(channel,
				cached.blobs, cached.models, cached.inventory, resourceRoot, cached.recipe);
			pack.coverage = cached.coverage;
			reuses++;
			return pack;
		}

		/**
		 * Keeps indexes up to 32 MiB; a larger one replaces any earlier entry with null.
		 */
		private void remember(Path file, ModelResourcePack pack,
				byte[] prefix, byte[] body) {
			builds++;
			directory = body.length <= 32 * 1024 * 1024
				? new Directory(file, pack.root, prefix, body, pack.blobs, pack.models,
					pack.inventory, pack.recipe, pack.coverage) : null;
		}
	}

	private final LongAdder readBytesCounter = new LongAdder();
	private final LongAdder readCountCounter = new LongAdder();
	private final FileChannel channel;
	private final Blob[] blobs;
	private final Map<String, Model> models;
	private final Inventory inventory;
	private final Path root;
	private final String recipe;
	/**
	 * One slot per blob holding its memoized decode, filled lazily by resource and cleared by
	 * close.
	 */
	private final AtomicReferenceArray<FutureTask<Object>> tasks;
	/**
	 * Set only by openCompact; makes decode hand out deflated images without inflating them.
	 */
	private boolean compactRaster;
	/**
	 * Alpha mask pages per image blob index, from the index on load or shared from a cached
	 * directory.
	 */
	private Map<Integer, SurfacePixels.Page> coverage = Map.of();
	private volatile boolean closed;

	/**
	 * The model map is copied to an immutable map; the blob table is used as given and may be
	 * shared with a DirectoryCache entry.
	 */
	private ModelResourcePack(FileChannel channel, Blob[] blobs,
			Map<String, Model> models, Inventory inventory, Path root, String recipe) {
		this.channel = channel;
		this.blobs = blobs;
		this.models = Map.copyOf(models);
		this.inventory = inventory;
		this.recipe = recipe;
		this.root = root.toAbsolutePath().normalize();
		tasks = new AtomicReferenceArray<>(blobs.length);
	}

	Inventory inventory() { return inventory; }
	Set<String> keys() { return models.keySet(); }

	String recipe() { return recipe; }

	/**
	 * Union of every model's dependencies, sorted.
	 */
	Set<String> dependencies() {
		Set<String> result = new TreeSet<>();
		for (Model model : models.values()) result.addAll(model.dependencies);
		return Collections.unmodifiableSet(result);
	}

	/** Dependencies recorded for one model, without loading its resources. */
	List<String> dependencies(String key) { return models.get(key).dependencies; }

	long readBytes() { return readBytesCounter.sum(); }
	long readCount() { return readCountCounter.sum(); }

	/**
	 * Rebuilds the ModelAsset view of one model: PBR settings only when the pbr marker is set, a
	 * surface only when its slot is non-negative, and dependency paths resolved against root.
	 * Resources come from resource, so parts sharing a blob, and repeated calls, get the same
	 * decoded object.
	 */
	ModelAsset.Data data(String key) throws IOException {
		if (closed) throw new IOException("Prepared model resources are closed");
		Model model = models.get(key);
		if (model == null) throw new IOException("Missing prepared model: " + key);
		List<ModelAsset.Part> parts = new ArrayList<>(model.parts.size());
		for (Part part : model.parts) {
			ModelAsset.Pbr surface = part.pbr
				? new ModelAsset.Pbr(part.rough, part.metal, raster(part.roughMap),
				raster(part.metalMap), raster(part.depthMap), part.depthScale)
				: null;
			ModelAsset.Material material = new ModelAsset.Material(
				part.r, part.g, part.b, part.alpha, raster(part.image),
				part.er, part.eg, part.eb, raster(part.emission), surface);
			parts.add(new ModelAsset.Part((float[]) resource(part.mesh), material,
				raster(part.pixels), part.surface < 0 ? null : new ModelAsset.Surface(
				(float[]) resource(part.surface), part.kind, part.layer)));
		}
		Set<Path> dependencies = new LinkedHashSet<>();
		for (String dependency : model.dependencies) dependencies.add(
			CardFiles.resolve(root, dependency));
		return new ModelAsset.Data(parts, dependencies);
	}

	private ModelAsset.Raster raster(int index) throws IOException {
		return index < 0 ? null : (ModelAsset.Raster) resource(index);
	}

	/**
	 * Decodes each blob at most once: the thread whose compareAndSet installs its FutureTask runs
	 * it, others wait on that task. A failed decode stays in its slot, so later calls see the same
	 * failure until close clears the slots.
	 */
	private Object resource(int index) throws IOException {
		if (closed) throw new IOException("Prepared model resources are closed");
		FutureTask<Object> task = tasks.get(index);
		if (task == null) {
			FutureTask<Object> candidate = new FutureTask<>(() -> decode(blobs[index], index));
			if (tasks.compareAndSet(index, null, candidate)) {
				task = candidate;
				candidate.run();
			} else task = tasks.get(index);
		}
		// close clears slots, so a slot lost to a racing thread can read as null here.
		if (task == null) throw new IOException("Prepared model resources closed during read");
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Prepared resource read interrupted", e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException io) throw io;
			throw new IOException("Prepared resource read failed", e.getCause());
		}
	}

	/**
	 * Reads the stored bytes, verifies their CRC, inflates codec 1 data to the decoded length, and
	 * returns images as Raster with their alpha mask and everything else as little-endian floats
	 * checked for finiteness. With compactRaster set, deflated images skip inflation and are
	 * passed on in stored form with a true flag.
	 */
	private Object decode(Blob blob, int index) throws IOException {
		ByteBuffer stored = ByteBuffer.allocate(blob.stored).order(ByteOrder.LITTLE_ENDIAN);
		readFully(channel, stored, blob.offset);
		stored.flip();
		readBytesCounter.add(blob.stored);
		readCountCounter.increment();
		CRC32 crc = new CRC32();
		crc.update(stored.duplicate());
		if ((int) crc.getValue() != blob.crc)
			throw new IOException("Prepared model payload checksum mismatch");
		if (blob.type == KIND_IMAGE && blob.codec == 1 && compactRaster) {
			ModelAsset.Raster pixels = new ModelAsset.Raster(blob.width, blob.height,
				stored.array(), true);
			pixels.coverage(coverage.get(index));
			return pixels;
		}
		if (blob.codec == 1) {
			stored = ByteBuffer.wrap(
				inflate(stored.array(), blob.bytes)).order(ByteOrder.LITTLE_ENDIAN);
		}
		if (blob.type == KIND_IMAGE) {
			ModelAsset.Raster pixels = new ModelAsset.Raster(blob.width, blob.height,
				stored.array());
			pixels.coverage(coverage.get(index));
			return pixels;
		}
		// load required mesh and surface lengths in multiples of 96 and 120 bytes, so this
		// division leaves no remainder.
		float[] values = new float[blob.bytes / Float.BYTES];
		stored.asFloatBuffer().get(values);
		for (float value : values) if (!Float.isFinite(value))
			throw new IOException("Nonfinite prepared geometry");
		return values;
	}

	/**
	 * Verifies the checksum of every blob one model references, each once and in index order,
	 * reading windows of up to 64 KiB without decoding or caching; the window shrinks to the
	 * largest stored blob when that is smaller.
	 */
	void checkStored(String key) throws IOException {
		if (closed) throw new IOException("Prepared model resources are closed");
		BitSet separate = new BitSet();
		int maximumStored = 0;
		for (Part part : models.get(key).parts) for (int index : partRefs(part)) {
			if (index >= 0) {
				separate.set(index);
				maximumStored = Math.max(maximumStored, blobs[index].stored);
			}
		}
		ByteBuffer window = ByteBuffer.allocate(Math.min(65536, maximumStored));
		CRC32 crc = new CRC32();
		for (int index = separate.nextSetBit(0); index >= 0;
			index = separate.nextSetBit(index + 1)) {
			Blob blob = blobs[index];
			crc.reset();
			for (int done = 0; done < blob.stored;) {
				PreparationTasks.cancelled();
				window.clear().limit(Math.min(window.capacity(), blob.stored - done));
				readFully(channel, window, blob.offset + done);
				// readFully fills the window to its limit, so position is the count just read.
				int position = window.position();
				crc.update(window.array(), 0, position);
				done += position;
			}
			if ((int) crc.getValue() != blob.crc)
				throw new IOException("Prepared model payload checksum mismatch");
		}
	}

	/**
	 * Returns a blob in stored form with type, size, decoded length and codec, after a CRC check,
	 * so the Writer can copy it without recompressing.
	 */
	private Pending readPending(int index) throws IOException {
		if (closed) throw new IOException("Prepared model resources are closed");
		Blob blob = blobs[index];
		ByteBuffer stored = ByteBuffer.allocate(blob.stored);
		readFully(channel, stored, blob.offset);
		CRC32 crc = new CRC32();
		crc.update(stored.array());
		if ((int) crc.getValue() != blob.crc)
			throw new IOException("Prepared model payload checksum mismatch");
		return new Pending(blob.type, blob.width, blob.height, stored.array(),
			blob.bytes, blob.codec);
	}

	/**
	 * Requires a recipe; load or the cache path rejects a pack stored under a different one.
	 */
	static ModelResourcePack open(Path file, String recipe, Path resourceRoot) throws IOException {
		return openCached(file, Objects.requireNonNull(recipe), resourceRoot);
	}

	/**
	 * compactRaster is set on the fresh instance before any of its resources are decoded.
	 */
	static ModelResourcePack openCompact(Path file, String recipe, Path resourceRoot) throws IOException {
		ModelResourcePack pack = open(file, recipe, resourceRoot);
		pack.compactRaster = true;
		return pack;
	}

	/**
	 * A null recipe skips the recipe comparison, for reading a pack whose recipe is not known in
	 * advance.
	 */
	static ModelResourcePack inspect(Path file, Path resourceRoot) throws IOException {
		return openCached(file, null, resourceRoot);
	}

	static ModelResourcePack inspect(Path file, Path resourceRoot, DirectoryCache cache)
			throws IOException {
		if (cache == null) return inspect(file, resourceRoot);
		synchronized (cache) {
			ModelResourcePack cached = cache.lookup(file, resourceRoot);
			return cached == null ? load(file, null, resourceRoot, cache) : cached;
		}
	}

	/**
	 * Uses the DirectoryCache that AssetArchive keeps for the file, if any. A lookup hit has not
	 * been compared with the recipe yet, so it is checked here and the pack closed on mismatch.
	 */
	private static ModelResourcePack openCached(Path file, String recipe, Path resourceRoot)
			throws IOException {
		DirectoryCache cache = AssetArchive.directory(file);
		if (cache == null) return load(file, recipe, resourceRoot, null);
		synchronized (cache) {
			ModelResourcePack pack = cache.lookup(file, resourceRoot);
			if (pack == null) return load(file, recipe, resourceRoot, cache);
			if (recipe != null && !recipe.equals(pack.recipe())) {
				pack.close();
				throw new IOException("Prepared model recipe mismatch");
			}
			return pack;
		}
	}

	/** Reads and validates the header and index; on failure the channel is closed. */
	private static ModelResourcePack load(Path file, String recipe, Path resourceRoot,
			DirectoryCache cache) throws IOException {
		FileChannel channel = AssetArchive.channel(file);
		try {
			long size = channel.size();
			ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
			readFully(channel, header, 0L);
			header.flip();
			if (header.getInt() != FORMAT_MAGIC)
				throw new IOException("Unsupported prepared model format");
			int version = header.getInt();
			if (version < 1 || version > FORMAT_VERSION)
				throw new IOException("Unsupported prepared model format");
			int payloadOffset = header.getInt();
			int blobCount = header.getInt();
			int modelCount = header.getInt();
			int checksum = header.getInt();
			// Bounds are checked before allocating the index: the payload must start inside the
			// file and under a fixed cap, and the index must hold the recipe length and one row
			// per blob, 36 bytes from version 3 and 28 before. Example: 10 blobs in version 5 need
			// a payloadOffset of at least 24 + 364 = 388.
			if (payloadOffset < HEADER_BYTES || payloadOffset > size || payloadOffset > 268435456
				|| blobCount < 0 || modelCount < 0
				|| (long) blobCount * (version >= 3 ? 36 : 28) + 4L > payloadOffset - HEADER_BYTES)
				throw new IOException("Invalid prepared resource index");
			// A cached index identical to the file's is reused without parsing or checksumming.
			if (cache != null) {
				ModelResourcePack cached = cache.matchPrefix(channel, header.array(), size, resourceRoot);
				if (cached != null) {
					if (recipe != null && !recipe.equals(cached.recipe()))
						throw new IOException("Prepared model recipe mismatch");
					return cached;
				}
			}
			ByteBuffer body = ByteBuffer.allocate(payloadOffset - HEADER_BYTES);
			readFully(channel, body, HEADER_BYTES);
			CRC32 crc = new CRC32();
			// Same coverage as publish: header bytes before the CRC slot, then the index.
			crc.update(header.array(), 0, 20);
			crc.update(body.array());
			if ((int) crc.getValue() != checksum)
				throw new IOException("Prepared model index checksum mismatch");
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(body.array()));
			String storedRecipe = readString(input);
			if (recipe != null && !recipe.equals(storedRecipe))
				throw new IOException("Prepared model recipe mismatch");
			Blob[] blobs = new Blob[blobCount];
			long expectedOffset = payloadOffset;
			long geometryBytes = 0L;
			long textureBytes = 0L;
			for (int index = 0; index < blobs.length; index++) {
				int type = input.readInt();
				int width = input.readInt();
				int height = input.readInt();
				int bytes = input.readInt();
				long offset = input.readLong();
				int blobCrc = input.readInt();
				int stored = version >= 3 ? input.readInt() : bytes;
				int codec = version >= 3 ? input.readInt() : 0;
				// Blobs must be contiguous from payloadOffset in index order and inside the file,
				// with codec 0 and equal sizes or codec 1 and strictly fewer stored bytes. Rows
				// before version 3 lack stored and codec and are read as uncompressed.
				if (bytes <= 0 || stored <= 0 || offset != expectedOffset || offset > size
					|| stored > size - offset || codec < 0 || codec > 1
					|| codec == 0 && stored != bytes || codec == 1 && stored >= bytes)
					throw new IOException("Invalid prepared resource range");
				if (type == KIND_MESH) {
					if (width != 0 || height != 0 || bytes % 96 != 0)
						throw new IOException("Invalid prepared triangle layout");
					geometryBytes += bytes;
				} else if (type == KIND_SURFACE && version >= 2) {
					if (width != 0 || height != 0 || bytes % 120 != 0)
						throw new IOException("Invalid prepared native surface layout");
					geometryBytes += bytes;
				} else {
					if (type != KIND_IMAGE) throw new IOException("Invalid prepared resource type");
					if (width <= 0 || height <= 0 || (long) width * height != bytes / 4L
						|| bytes % 4 != 0)
						throw new IOException("Invalid prepared image layout");
					textureBytes += bytes;
				}
				blobs[index] = new Blob(type, width, height, bytes, offset, blobCrc, stored, codec);
				expectedOffset += stored;
			}
			// The last blob must end exactly at the file end. Each model needs at least 12 index
			// bytes of lengths and counts, so a larger model count cannot be real.
			if (expectedOffset != size || modelCount > input.available() / 12)
				throw new IOException("Invalid prepared model directory");
			Map<String, Model> models = new LinkedHashMap<>();
			for (int modelIndex = 0; modelIndex < modelCount; modelIndex++) {
				String key = normalizeRelative(readString(input));
				// Each dependency costs at least its 4-byte length, bounding the count before the
				// list is sized.
				int dependencyCount = readBoundedCount(input, 4);
				List<String> dependencies = new ArrayList<>(dependencyCount);
				Set<String> seen = new HashSet<>();
				for (int dependencyIndex = 0; dependencyIndex < dependencyCount; dependencyIndex++) {
					String dependency = normalizeRelative(readString(input));
					if (!seen.add(dependency))
						throw new IOException("Duplicate resource dependency");
					dependencies.add(dependency);
				}
				// Minimum bytes per part: 64 in version 1, 76 from version 2 with surface, kind
				// and layer, 84 from version 5 with depth map and scale.
				int partCount = readBoundedCount(input, version == 1 ? 64 : version >= 5 ? 84 : 76);
				if (partCount == 0) throw new IOException("Prepared model has no parts");
				List<Part> parts = new ArrayList<>(partCount);
				for (int partIndex = 0; partIndex < partCount; partIndex++) {
					int mesh = input.readInt();
					int pixels = input.readInt();
					int image = input.readInt();
					int emission = input.readInt();
					float r = input.readFloat();
					float g = input.readFloat();
					float b = input.readFloat();
					float alpha = input.readFloat();
					float er = input.readFloat();
					float eg = input.readFloat();
					float eb = input.readFloat();
					int pbrMarker = input.readInt();
					float rough = input.readFloat();
					float metal = input.readFloat();
					int roughMap = input.readInt();
					int metalMap = input.readInt();
					// Fields missing from older versions take the values validatePart expects of
					// absent data: -1 references and zero scalars.
					int depthMap = version >= 5 ? input.readInt() : -1;
					float depthScale = version >= 5 ? input.readFloat() : 0F;
					int surface = version == 1 ? -1 : input.readInt();
					int kind = version == 1 ? 0 : input.readInt();
					int layer = version == 1 ? 0 : input.readInt();
					Part part = new Part(mesh, pixels, image, emission, r, g, b, alpha,
						er, eg, eb, pbrMarker != 0, rough, metal, roughMap, metalMap,
						depthMap, depthScale, surface, kind, layer);
					if (pbrMarker < 0 || pbrMarker > 1)
						throw new IOException("Invalid prepared PBR marker");
					validatePart(part, blobs);
					parts.add(part);
				}
				if (models.put(key, new Model(List.copyOf(dependencies), List.copyOf(parts))) != null)
					throw new IOException("Duplicate prepared model key");
			}
			Map<Integer, SurfacePixels.Page> masks = new HashMap<>();
			// Mask section exists from version 4; the decoded length must at least hold the count
			// and stay under a fixed cap.
			if (version >= 4) {
				int storedLength = input.readInt();
				int decodedLength = input.readInt();
				if (storedLength < 0 || storedLength > input.available()
					|| decodedLength < 4 || decodedLength > 67108864)
					throw new IOException("Invalid prepared alpha masks");
				DataInputStream maskInput = new DataInputStream(new ByteArrayInputStream(
					inflate(input.readNBytes(storedLength), decodedLength)));
				int maskCount = maskInput.readInt();
				if (maskCount < 0 || maskCount > blobs.length)
					throw new IOException("Invalid prepared alpha mask count");
				for (int maskIndex = 0; maskIndex < maskCount; maskIndex++) {
					int blobIndex = maskInput.readInt();
					int length = maskInput.readInt();
					// Each mask must belong to an image blob and fit one bit per pixel: a 10 by 10
					// image allows at most (100 + 7) / 8 = 13 bytes.
					if (blobIndex < 0 || blobIndex >= blobs.length || blobs[blobIndex].type != KIND_IMAGE
						|| length < 0 || length > maskInput.available()
						|| length > ((long) blobs[blobIndex].width * blobs[blobIndex].height + 7L) / 8L)
						throw new IOException("Invalid prepared alpha mask layout");
					BitSet solid = BitSet.valueOf(maskInput.readNBytes(length));
					Blob blob = blobs[blobIndex];
					// solid.length is the highest set bit plus one, so no set bit may lie past the
					// last pixel; a second mask for one blob is rejected too.
					if (solid.length() > (long) blob.width * blob.height
						|| masks.put(blobIndex, new SurfacePixels.Page(blob.width, blob.height, solid)) != null)
						throw new IOException("Invalid prepared alpha mask identity");
				}
				// Exactly one mask per image blob and no leftover bytes; packs before version 4
				// end up with no masks at all.
				if (maskInput.available() != 0 || masks.size()
					!= Arrays.stream(blobs).filter(blob -> blob.type == KIND_IMAGE).count())
					throw new IOException("Incomplete prepared alpha masks");
			}
			// The index must be consumed exactly, so trailing bytes mean a layout mismatch.
			if (input.available() != 0) throw new IOException("Unexpected prepared index tail");
			ModelResourcePack pack = new ModelResourcePack(channel, blobs, models,
				new Inventory(size, payloadOffset, geometryBytes, textureBytes, blobs.length, models.size()),
				resourceRoot, storedRecipe);
			pack.coverage = Map.copyOf(masks);
			if (cache != null) cache.remember(file, pack, header.array(), body.array());
			return pack;
		} catch (IOException | RuntimeException e) {
			channel.close();
			if (e instanceof IOException io) throw io;
			throw new IOException("Invalid prepared model resources", e);
		}
	}

	/**
	 * Leaves a missing file or a current-version pack alone; otherwise decodes every model of the
	 * older pack into memory and writes a fresh pack with the same recipe, after closing the old
	 * pack.
	 */
	static void ensureCurrent(Path file, Path resourceRoot) throws IOException {
		if (!Files.isRegularFile(file)) return;
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
			ByteBuffer header = ByteBuffer.allocate(8);
			readFully(channel, header, 0L);
			header.flip();
			if (header.getInt() != FORMAT_MAGIC)
				throw new IOException("Unsupported prepared model format");
			if (header.getInt() == FORMAT_VERSION) return;
		}
		TreeMap<String, ModelAsset.Data> data = new TreeMap<>();
		String recipe;
		try (ModelResourcePack obsolete = inspect(file, resourceRoot)) {
			recipe = obsolete.recipe();
			for (String key : obsolete.keys()) data.put(key, obsolete.data(key));
		}
		write(file, recipe, resourceRoot, data);
	}

	static void write(Path file, String recipe, Path sourceRoot,
			Map<String, ModelAsset.Data> data) throws IOException {
		write(file, recipe, sourceRoot, data, null, Set.of());
	}

	/** Reuses exact compressed resources before writing the replacement keys. */
	static WriteMetrics write(Path file, String recipe, Path sourceRoot,
			Map<String, ModelAsset.Data> data, ModelResourcePack previous,
			Set<String> reusableKeys) throws IOException {
		try (Writer writer = new Writer(file, sourceRoot)) {
			// Reused keys are copied first, in sorted order, then new data is encoded in sorted
			// order, so blob numbering does not depend on map iteration order.
			for (String key : new TreeSet<>(reusableKeys)) writer.reuse(key, previous);
			for (Map.Entry<String, ModelAsset.Data> entry : new TreeMap<>(data).entrySet())
				writer.accept(entry.getKey(), entry.getValue());
			// previous is read only by reuse; it is closed before publish moves the new file over
			// target, which may be the file previous has open.
			if (previous != null) previous.close();
			return writer.publish(recipe);
		}
	}

	/**
	 * Checks a part against the blob table: the mesh is required, image and surface slots may be
	 * -1, and a surface needs kind 0 to 8, a non-negative layer, a pixels image and one 120-byte
	 * surface group per 96-byte mesh group (mesh 960 bytes and surface 1200 bytes both give 10).
	 * Material values must be finite and in range, and a non-PBR part must carry only zero or -1
	 * PBR fields.
	 */
	private static void validatePart(Part part, Blob[] blobs) throws IOException {
		checkRef(part.mesh, KIND_MESH, false, blobs);
		for (int index : new int[] { part.pixels, part.image, part.emission,
			part.roughMap, part.metalMap, part.depthMap }) checkRef(index, KIND_IMAGE, true, blobs);
		checkRef(part.surface, KIND_SURFACE, true, blobs);
		if (part.surface < 0 ? part.kind != 0 || part.layer != 0
			: part.kind < 0 || part.kind > 8 || part.layer < 0
			|| blobs[part.surface].bytes / 120 != blobs[part.mesh].bytes / 96
			|| part.pixels < 0) throw new IOException("Invalid prepared surface contract");
		for (float value : new float[] { part.r, part.g, part.b, part.alpha,
			part.er, part.eg, part.eb, part.rough, part.metal, part.depthScale })
			if (!Float.isFinite(value))
				throw new IOException("Nonfinite prepared material");
		if (part.alpha < 0F || part.alpha > 1F
			|| part.er < 0F || part.eg < 0F || part.eb < 0F
			|| Math.max(part.er, Math.max(part.eg, part.eb)) > 64F
			|| part.rough < 0F || part.rough > 1F
			|| part.metal < 0F || part.metal > 1F
			|| part.depthScale < 0F || part.depthScale > 16F
			|| !part.pbr && (part.roughMap != -1 || part.metalMap != -1
				|| part.depthMap != -1 || part.depthScale != 0F
				|| part.rough != 0F || part.metal != 0F))
			throw new IOException("Invalid prepared material");
	}

	/**
	 * -1 is accepted only for optional slots; any other negative or out-of-range index, or a blob
	 * of another type, fails.
	 */
	private static void checkRef(int index, int kind, boolean optional,
			Blob[] blobs) throws IOException {
		if (index != -1 || !optional) {
			if (index < 0 || index >= blobs.length || blobs[index].type != kind)
				throw new IOException("Invalid prepared resource reference");
		}
	}

	/**
	 * Rejects counts the remaining bytes could not hold at entryBytes each, so corrupt data cannot
	 * force a huge allocation.
	 */
	private static int readBoundedCount(DataInputStream input, int entryBytes)
			throws IOException {
		int count = input.readInt();
		if (count < 0 || count > input.available() / entryBytes)
			throw new IOException("Invalid prepared index count");
		return count;
	}

	/**
	 * Turns backslashes into slashes and accepts only plain relative paths: no leading slash,
	 * colon, NUL, empty, . or .. segment. Example: models\tree.obj becomes models/tree.obj, while
	 * a/../b and a//b are rejected.
	 */
	private static String normalizeRelative(String value) throws IOException {
		String normalized = value.replace('\\', '/');
		if (normalized.isEmpty() || normalized.startsWith("/")
			|| normalized.indexOf(':') >= 0 || normalized.indexOf('\0') >= 0)
			throw new IOException("Invalid prepared relative path");
		for (String segment : normalized.split("/", -1))
			if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
				throw new IOException("Invalid prepared relative path");
		return normalized;
	}

	/**
	 * Length-prefixed strict UTF-8: zero or over-long lengths and malformed bytes raise errors
	 * instead of yielding a string.
	 */
	private static String readString(DataInputStream input) throws IOException {
		int length = input.readInt();
		if (length <= 0 || length > input.available())
			throw new IOException("Invalid prepared resource string");
		return StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.decode(ByteBuffer.wrap(input.readNBytes(length))).toString();
	}

	/**
	 * Counterpart of readString: a big-endian byte length, then the UTF-8 bytes.
	 */
	private static void writeString(DataOutputStream output, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	/**
	 * Positional reads loop until target is full without moving the channel position; end of file
	 * fails with EOFException.
	 */
	private static void readFully(FileChannel channel, ByteBuffer target, long offset)
			throws IOException {
		while (target.hasRemaining()) {
			int read = channel.read(target, offset);
			if (read <= 0) throw new EOFException("Incomplete prepared resource read");
			offset += read;
		}
	}

	/**
	 * Positional writes loop until source is drained; a call writing nothing fails.
	 */
	private static void writeFully(FileChannel channel, ByteBuffer source, long offset)
			throws IOException {
		while (source.hasRemaining()) {
			int written = channel.write(source, offset);
			if (written <= 0) throw new IOException("Incomplete prepared resource write");
			offset += written;
		}
	}


	@Override
	public void close() throws IOException {
		closed = true;
		channel.close();
		for (int index = 0; index < tasks.length(); index++) tasks.set(index, null);
	}
}
