/*
 * Reads vehicle model vertex, index and texture data back from the GPU in stages and turns each
 * source into a triangle mesh for its seat. The steps are `begin`, then repeated `poll` calls,
 * then `snapshots`. `begin` checks each source, records GPU-side copies into staging buffers, and
 * ends with a fence. Each `poll` checks that fence without waiting, then maps a few pages of the
 * staging buffers. When every byte has been read, `poll` builds the snapshots and frees the GL
 * objects. `Snapshot.decode` makes no GL calls.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL21.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;
import static org.lwjgl.opengl.GL32.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.core.skinnedmodel.model.VertexBufferObject;

final class VehicleSeatReadback implements AutoCloseable {
	/**
	 * Each mapped read is at most 1 MiB, and one poll maps at most two pages. For example, a 1.5
	 * MiB vertex copy and a 0.3 MiB index copy take two polls: the first reads both vertex pages
	 * and the second reads the indices.
	 */
	private static final int PAGE_BYTES = 1048576, COPY_PAGES_PER_POLL = 2;

	/**
	 * These are byte offsets within one interleaved vertex. `uv` is -1 when the format has no
	 * texture coordinates.
	 */
	private record Layout(int stride, int position, int uv) {}
	private record Part(int seat, Matrix4f transform, Layout layout, Transfer vertices,
		Transfer indices, Transfer mask, int width, int height) {}

	/**
	 * If either private field is missing, class initialisation fails with
	 * `ExceptionInInitializerError`, so the class cannot be used at all.
	 */
	private static final Field handleField = readField("handle"), vertexFormatField = readField("vertexFormat");

	private static Field readField(String name) {
		try {
			Field field = VertexBufferObject.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Holds one staging buffer of `size` bytes. `copied` counts the bytes already read into
	 * `pages`, and `poll` only calls `copyPage` while `copied` is below `size`.
	 */
	private static final class Transfer {
		final int buffer, size;
		final ArrayList<byte[]> pages = new ArrayList<>();
		int copied;

		Transfer(int buffer, int size) {
			this.buffer = buffer;
			this.size = size;
		}

		void copyPage() {
			int amount = Math.min(PAGE_BYTES, size - copied);
			byte[] data = new byte[amount];
			glBindBuffer(GL_COPY_READ_BUFFER, buffer);
			ByteBuffer mapped = glMapBufferRange(
				GL_COPY_READ_BUFFER,
				copied,
				amount,
				GL_MAP_READ_BIT);
			if (mapped == null) throw new IllegalStateException("Vehicle seat staging map failed");
			try {
				mapped.get(data);
			} finally {
				// A false return means the mapped contents were lost. Throwing here discards the
				// page and leaves `copied` unchanged.
				if (!glUnmapBuffer(GL_COPY_READ_BUFFER))
					throw new IllegalStateException("Vehicle seat staging data became invalid");
			}
			pages.add(data);
			copied += amount;
		}
	}

	/**
	 * Immutable copy of one part's staged data.
	 */
	static final class Snapshot {
		private final int seat;
		private final Matrix4f local;
		private final Layout layout;
		private final int mapWidth, mapHeight;
		private final List<byte[]> vertexPages, indexPages, maskPages;

		/**
		 * Copies the transform and the page lists, so later changes to the `Part` do not show
		 * through. The page arrays are shared, but nothing writes to them after `copyPage`.
		 */
		Snapshot(Part part) {
			seat = part.seat;
			local = new Matrix4f(part.transform);
			layout = part.layout;
			mapWidth = part.width;
			mapHeight = part.height;
			vertexPages = List.copyOf(part.vertices.pages);
			indexPages = List.copyOf(part.indices.pages);
			maskPages = part.mask == null ? null : List.copyOf(part.mask.pages);
		}

		private static byte[] join(List<byte[]> pages) {
			int size = 0;
			// `addExact` throws if the pages total more than `int` range, instead of wrapping to a
			// short array.
			for (byte[] page : pages) size = Math.addExact(size, page.length);
			byte[] result = new byte[size];
			int offset = 0;
			for (byte[] page : pages) {
				System.arraycopy(page, 0, result, offset, page.length);
				offset += page.length;
			}
			return result;
		}

		/**
		 * Builds a non-indexed triangle list: three positions, and two UVs when present, per kept
		 * corner. Positions are moved by the local matrix. When a mask exists, a triangle is
		 * dropped if `exterior` returns true for its three UV pairs.
		 */
		VehicleSeats.Mesh decode() {
			ByteBuffer vertex = ByteBuffer.wrap(join(vertexPages)).order(ByteOrder.nativeOrder());
			IntBuffer index = ByteBuffer.wrap(join(indexPages)).order(ByteOrder.nativeOrder()).asIntBuffer();
			VehicleSeatMaterial.Mask mask = maskPages == null
				? null
				: new VehicleSeatMaterial.Mask(mapWidth, mapHeight, join(maskPages));
			// This count is the index bytes divided by 4. `begin` guarantees it is a multiple of
			// 3.
			int indices = index.remaining();
			float[] positions = new float[indices * 3];
			float[] texture = layout.uv < 0 ? null : new float[indices * 2];
			int position = 0, coordinate = 0;
			Vector3f point = new Vector3f();
			// Checks every position read before any output is written. For example, with stride
			// 32, position 0 and index 10, the offset is 320, so the capacity must be at least
			// 332.
			for (int i = 0; i < indices; i++) {
				long offset = (long) index.get(i) * layout.stride + layout.position;
				if (offset < 0 || offset + Float.BYTES * 3L > vertex.capacity())
					throw new IllegalStateException("Invalid model index");
			}
			for (int i = 0; i < indices; i += 3) {
				// The mask is only applied when the vertices carry UVs. A skipped triangle adds
				// neither positions nor UVs.
				if (mask != null && layout.uv >= 0) {
					int a = index.get(i) * layout.stride + layout.uv;
					int b = index.get(i + 1) * layout.stride + layout.uv;
					int c = index.get(i + 2) * layout.stride + layout.uv;
					if (mask.exterior(
						vertex.getFloat(a), vertex.getFloat(a + Float.BYTES),
						vertex.getFloat(b), vertex.getFloat(b + Float.BYTES),
						vertex.getFloat(c), vertex.getFloat(c + Float.BYTES)))
						continue;
				}
				for (int j = 0; j < 3; j++) {
					int element = index.get(i + j) * layout.stride;
					if (texture != null) {
						texture[coordinate++] = vertex.getFloat(element + layout.uv);
						texture[coordinate++] = vertex.getFloat(element + layout.uv + Float.BYTES);
					}
					int offset = element + layout.position;
					point.set(
						vertex.getFloat(offset),
						vertex.getFloat(offset + Float.BYTES),
						vertex.getFloat(offset + Float.BYTES * 2));
					// Transforms the point in place. That is why a single reused `Vector3f` is
					// enough.
					local.transformPosition(point);
					positions[position++] = point.x;
					positions[position++] = point.y;
					positions[position++] = point.z;
				}
			}
			// Trims the arrays when triangles were skipped. For example, four triangles with one
			// dropped fill 27 of 36 position floats, so the array is copied down to 27.
			return new VehicleSeats.Mesh(
				seat,
				position == positions.length ? positions : Arrays.copyOf(positions, position),
				texture == null ? null : coordinate == texture.length ? texture : Arrays.copyOf(texture, coordinate));
		}
	}

	/**
	 * Lists every staging buffer in allocation order. `next` is the `poll` cursor into this list.
	 */
	private final ArrayList<Transfer> copied = new ArrayList<>();
	private final ArrayList<Part> parts = new ArrayList<>();
	private long fence;
	private int next;
	/**
	 * `ready` is set once the fence has signalled, so later polls skip the wait check.
	 */
	private boolean ready, closed;
	private List<Snapshot> snapshots;

	/**
	 * Reports read-back progress as the total bytes mapped so far.
	 */
	long copiedBytes() {
		long bytes = 0;
		for (Transfer transfer : copied) bytes += transfer.copied;
		return bytes;
	}

	/**
	 * Registers the buffer in `copied` before it is sized, so `close` deletes it even if a later
	 * step throws. The buffer is left bound to `GL_COPY_WRITE_BUFFER`, and `copyBuffer` relies on
	 * that binding.
	 */
	private Transfer allocate(int size) {
		int buffer = glGenBuffers();
		Transfer transfer = new Transfer(buffer, size);
		copied.add(transfer);
		glBindBuffer(GL_COPY_WRITE_BUFFER, buffer);
		glBufferData(GL_COPY_WRITE_BUFFER, size, GL_STREAM_READ);
		return transfer;
	}

	private Transfer copyBuffer(int source, int size) {
		Transfer transfer = allocate(size);
		glBindBuffer(GL_COPY_READ_BUFFER, source);
		// Only queues a GPU-side copy. The data is not readable until the fence signals.
		glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, 0, 0, size);
		return transfer;
	}

	/**
	 * Writes the width and height into `size[0]` and `size[1]`. It returns null for texture 0 or
	 * for sizes outside 1 to 4096, leaving the sizes at zero, and the snapshot then has no mask.
	 */
	private Transfer copyTexture(int texture, int[] size) {
		if (texture == 0) return null;
		glBindTexture(GL_TEXTURE_2D, texture);
		int width = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
		int height = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
		if (width <= 0 || height <= 0 || width > 4096 || height > 4096) return null;
		size[0] = width;
		size[1] = height;
		// RGBA with unsigned bytes takes 4 bytes per pixel, so 4096 by 4096 needs 64 MiB.
		Transfer transfer = allocate(Math.multiplyExact(Math.multiplyExact(width, height), 4));
		glBindBuffer(GL_PIXEL_PACK_BUFFER, transfer.buffer);
		// Resets pack state so rows are written tightly, matching `width * height * 4`.
		glPixelStorei(GL_PACK_ALIGNMENT, 1);
		glPixelStorei(GL_PACK_ROW_LENGTH, 0);
		glPixelStorei(GL_PACK_SKIP_ROWS, 0);
		glPixelStorei(GL_PACK_SKIP_PIXELS, 0);
		glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
		return transfer;
	}

	/**
	 * Saves the current bindings and pack settings and restores them in `finally`, whether staging
	 * succeeds or fails. On any throw, the staging buffers and fence already made are released
	 * before the exception is rethrown.
	 */
	static VehicleSeatReadback begin(List<VehicleSeats.Source> sources) throws IllegalAccessException {
		VehicleSeatReadback readback = new VehicleSeatReadback();
		int copyReadBuffer = glGetInteger(GL_COPY_READ_BUFFER);
		int copyWriteBuffer = glGetInteger(GL_COPY_WRITE_BUFFER);
		int pixelBuffer = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);
		int texture = glGetInteger(GL_TEXTURE_BINDING_2D);
		int alignment = glGetInteger(GL_PACK_ALIGNMENT), rowLength = glGetInteger(GL_PACK_ROW_LENGTH),
			skipRows = glGetInteger(GL_PACK_SKIP_ROWS), skipPixels = glGetInteger(GL_PACK_SKIP_PIXELS);
		try {
			for (VehicleSeats.Source source : sources) {
				if (source.buffer() == null) throw new IllegalStateException("Model buffers unavailable");
				Object object = handleField.get(source.buffer());
				Object descriptor = vertexFormatField.get(source.buffer());
				VertexBufferObject.Vbo data = (VertexBufferObject.Vbo) object;
				VertexBufferObject.VertexFormat format = (VertexBufferObject.VertexFormat) descriptor;
				// The element count must be a positive multiple of 3, which means whole triangles,
				// and no more than 3,000,000.
				if (data == null || data.numElements <= 0 || data.numElements > 3_000_000
					|| data.numElements % 3 != 0)
					throw new IllegalStateException("Invalid model triangle count");
				glBindBuffer(GL_COPY_READ_BUFFER, data.vboId);
				int vertexSize = glGetBufferParameteri(GL_COPY_READ_BUFFER, GL_BUFFER_SIZE);
				// Caps the vertex buffer at 128 MiB.
				if (vertexSize <= 0 || vertexSize > 134_217_728)
					throw new IllegalStateException("Invalid model vertex size");
				int position = format.indexOf(VertexBufferObject.VertexType.VertexArray);
				int uv = format.indexOf(VertexBufferObject.VertexType.TextureCoordArray);
				if (position < 0)
					throw new IllegalStateException("Model positions unavailable");
				Layout layout = new Layout(
					format.getStride(),
					format.getElement(position).byteOffset,
					uv < 0 ? -1 : format.getElement(uv).byteOffset);
				// Ensures three position floats and two UV floats fit inside one vertex stride.
				if (layout.stride <= 0 || layout.position < 0
					|| layout.position + Float.BYTES * 3 > layout.stride
					|| layout.uv >= 0 && layout.uv + Float.BYTES * 2 > layout.stride)
					throw new IllegalStateException("Invalid model vertex layout");
				int indexSize = Math.multiplyExact(data.numElements, Integer.BYTES);
				glBindBuffer(GL_COPY_READ_BUFFER, data.eboId);
				// The index buffer must hold at least `numElements` 32-bit indices. Only that
				// prefix is copied.
				if (glGetBufferParameteri(GL_COPY_READ_BUFFER, GL_BUFFER_SIZE) < indexSize)
					throw new IllegalStateException("Invalid model index buffer size");
				Transfer vertices = readback.copyBuffer(data.vboId, vertexSize);
				Transfer indices = readback.copyBuffer(data.eboId, indexSize);
				int[] mask = new int[2];
				Transfer alpha = readback.copyTexture(source.texture(), mask);
				readback.parts.add(new Part(
					source.seat(),
					new Matrix4f(source.local()),
					layout,
					vertices,
					indices,
					alpha,
					mask[0],
					mask[1]));
			}
			readback.fence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
			if (readback.fence == 0) throw new IllegalStateException("Vehicle seat staging fence unavailable");
			// Flushes so the fence and the queued copies are submitted. A zero-timeout client wait
			// on an unflushed fence may never see it signal.
			glFlush();
			return readback;
		} catch (Throwable e) {
			readback.close();
			throw e;
		} finally {
			glBindBuffer(GL_COPY_READ_BUFFER, copyReadBuffer);
			glBindBuffer(GL_COPY_WRITE_BUFFER, copyWriteBuffer);
			glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffer);
			glBindTexture(GL_TEXTURE_2D, texture);
			glPixelStorei(GL_PACK_ALIGNMENT, alignment);
			glPixelStorei(GL_PACK_ROW_LENGTH, rowLength);
			glPixelStorei(GL_PACK_SKIP_ROWS, skipRows);
			glPixelStorei(GL_PACK_SKIP_PIXELS, skipPixels);
		}
	}

	/**
	 * Returns true once snapshots exist, even after the `close` that completion performs. It
	 * throws if the object was closed before completing.
	 */
	boolean poll() {
		if (snapshots != null) return true;
		if (closed) throw new IllegalStateException("Closed vehicle seat staging");
		if (!ready) {
			// A zero timeout makes this a non-blocking check. Any status other than timeout or
			// failure means the copies are done.
			int status = glClientWaitSync(fence, 0, 0);
			if (status == GL_TIMEOUT_EXPIRED) return false;
			if (status == GL_WAIT_FAILED) throw new IllegalStateException("Vehicle seat staging fence failed");
			ready = true;
		}
		int copyReadBuffer = glGetInteger(GL_COPY_READ_BUFFER);
		try {
			for (int pages = 0; pages < COPY_PAGES_PER_POLL && next < copied.size(); pages++) {
				Transfer transfer = copied.get(next);
				transfer.copyPage();
				if (transfer.copied == transfer.size) next++;
			}
		} finally {
			// Restores the copy-read binding that `copyPage` changed.
			glBindBuffer(GL_COPY_READ_BUFFER, copyReadBuffer);
		}
		if (next != copied.size()) return false;
		// Snapshots are built from the pages held on the heap, so the GPU buffers can then be
		// freed.
		snapshots = parts.stream().map(Snapshot::new).toList();
		close();
		return true;
	}

	List<Snapshot> snapshots() {
		if (snapshots == null) throw new IllegalStateException("Vehicle seat staging is not complete");
		return snapshots;
	}

	@Override
	public void close() {
		// This method can be called more than once. `begin` calls it on failure and `poll` calls
		// it on completion, and it deletes the fence and every staging buffer.
		if (closed) return;
		closed = true;
		if (fence != 0) {
			glDeleteSync(fence);
			fence = 0;
		}
		for (Transfer transfer : copied) glDeleteBuffers(transfer.buffer);
	}
}
