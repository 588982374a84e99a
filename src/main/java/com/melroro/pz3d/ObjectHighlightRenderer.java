/*
 * Draws a highlight snapshot by packing its mesh into one vertex buffer and issuing one draw per
 * piece inside the shared outline pass. draw skips snapshots that are no longer visible, creates
 * the program, vertex array and buffer on first use, re-uploads only when the snapshot carries a
 * different Mesh instance, and restores culling, blending and both bindings afterward. upload
 * writes the opaque arrays first and then the textured batches, recording each non-empty slice as
 * a Piece.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.core.textures.Texture;

/** Owns the GPU buffers for the object highlight. */
final class ObjectHighlightRenderer {
	private static int program;
	private static int vao;
	private static int vbo;
	/**
	 * Compared by identity, so an unchanged Mesh instance reuses the buffer contents without
	 * another upload.
	 */
	private static ObjectHighlight.Mesh uploadedMesh;

	/**
	 * offset is in bytes into vbo, count is in vertices, stride is in floats (9 opaque, 10
	 * textured), and texture is null for opaque pieces.
	 */
	private record Piece(long offset, int count, int stride, Texture texture) {}

	private static List<Piece> pieces = List.of();

	/** Uploads when needed, then draws through the shared outline pass. */
	static void draw(
			ObjectHighlight.Snapshot snapshot,
			int x,
			int y,
			int size,
			Matrix4f viewProjection,
			WorldMirror.Scene scene,
			Runnable blit
	) throws Exception {
		// visible also fails once the selection revision has moved past the snapshot's, so stale
		// snapshots draw nothing.
		if (snapshot == null || !snapshot.visible(System.nanoTime())) {
			return;
		}
		// A program id of 0 means the shared objects were never created; vao and vbo are created
		// together with it.
		if (program == 0) {
			program = Renderer.program("object_highlight.vert", "object_highlight.frag");
			vao = GL30.glGenVertexArrays();
			vbo = GL15.glGenBuffers();
		}
		// Saved so the finally block can restore the caller's state even when drawing throws.
		var previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		var previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		var culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		var blending = GL11.glIsEnabled(GL11.GL_BLEND);
		try {
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			// upload writes to whatever ARRAY_BUFFER is bound, so vbo must already be bound here.
			if (uploadedMesh != snapshot.mesh()) {
				upload(snapshot.mesh());
			}
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_BLEND);
			TargetOutline.draw(
					x, y, size,
					snapshot.red(), snapshot.green(), snapshot.blue(), 0.0f,
					() -> {
						// The callback may run after TargetOutline has changed GL state, so the
						// vertex array and buffer are bound again.
						WorldWarp.upload(program);
						GL30.glBindVertexArray(vao);
						GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
						GL20.glUniformMatrix4fv(
								GL20.glGetUniformLocation(program, "viewProjection"),
								false,
								viewProjection.get(new float[16])
						);
						GL20.glUniform3f(
								GL20.glGetUniformLocation(program, "origin"),
								scene.ox(),
								scene.oy(),
								scene.oz()
						);
						GL20.glUniform1i(GL20.glGetUniformLocation(program, "tex"), 0);
						GL13.glActiveTexture(GL13.GL_TEXTURE0);
						GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
						for (var piece : pieces) {
							var textured = piece.texture() != null;
							// Textures that are not ready or already destroyed are skipped for
							// this frame.
							if (textured && (!piece.texture().isReady() || piece.texture().isDestroyed())) {
								continue;
							}
							GL20.glUniform1i(GL20.glGetUniformLocation(program, "textured"), textured ? 1 : 0);
							GL20.glEnableVertexAttribArray(0);
							GL20.glVertexAttribPointer(
									0, 3, GL11.GL_FLOAT, false, piece.stride() * 4, piece.offset()
							);
							if (textured) {
								GL11.glBindTexture(GL11.GL_TEXTURE_2D, piece.texture().getID());
								GL20.glEnableVertexAttribArray(1);
								// Each textured vertex is 40 bytes: position at byte 0, texture
								// coordinate at byte 12 and four color floats at byte 20.
								GL20.glVertexAttribPointer(
										1, 2, GL11.GL_FLOAT, false, 40, piece.offset() + 12L
								);
								GL20.glEnableVertexAttribArray(2);
								GL20.glVertexAttribPointer(
										2, 4, GL11.GL_FLOAT, false, 40, piece.offset() + 20L
								);
							} else {
								GL20.glDisableVertexAttribArray(1);
								GL20.glDisableVertexAttribArray(2);
							}
							GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, piece.count());
						}
						blit.run();
					}
			);
		} finally {
			if (culling) {
				GL11.glEnable(GL11.GL_CULL_FACE);
			} else {
				GL11.glDisable(GL11.GL_CULL_FACE);
			}
			if (blending) {
				GL11.glEnable(GL11.GL_BLEND);
			} else {
				GL11.glDisable(GL11.GL_BLEND);
			}
			GL30.glBindVertexArray(previousVao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
		}
	}

	private static void upload(ObjectHighlight.Mesh mesh) {
		var bytes = 0L;
		for (var vertices : mesh.opaque()) {
			bytes += vertices.length * 4L;
		}
		for (var batch : mesh.textured()) {
			bytes += batch.vertices().length * 4L;
		}
		// At least 4 bytes are allocated, so an empty mesh still gets a valid buffer store.
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, Math.max(4L, bytes), GL15.GL_STATIC_DRAW);

		var result = new ArrayList<Piece>();
		var offset = 0L;
		for (var vertices : mesh.opaque()) {
			if (vertices.length > 0) {
				GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, offset, vertices);
				// Integer division sets the vertex count, e.g. 90 floats give 10 vertices;
				// leftover floats are never drawn.
				result.add(new Piece(offset, vertices.length / 9, 9, null));
			}
			offset += vertices.length * 4L;
		}
		for (var batch : mesh.textured()) {
			var vertices = batch.vertices();
			if (vertices.length > 0) {
				GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, offset, vertices);
				result.add(new Piece(offset, vertices.length / 10, 10, batch.texture()));
			}
			offset += vertices.length * 4L;
		}
		pieces = List.copyOf(result);
		uploadedMesh = mesh;
	}

	private ObjectHighlightRenderer() {}
}
