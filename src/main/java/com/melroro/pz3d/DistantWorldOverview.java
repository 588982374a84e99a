/*
 * Draws the distant ground as a full-screen overview-map pass, or through DistantWorldWarpGround
 * while WorldWarp is active. The program, map texture and vertex array are created lazily on first
 * use and held in static handles. reset deletes them and zeroes the handles so the lazy paths
 * recreate them.
 */
package com.melroro.pz3d;

import java.io.IOException;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Owns the overview-map path and the warped-ground fallback drawn through
 * {@code DistantWorldWarpGround}.
 */
final class DistantWorldOverview {

	private static int program;
	private static int texture;
	private static int vao;

	static void prepareGL() throws IOException {
		texture();
		if (program == 0) {
			program = DistantWorld.link(DistantWorld.resource("distant_overview.vert"),
					DistantWorld.shader("distant_overview.frag"));
			vao = GL30.glGenVertexArrays();
		}
		DistantWorldWarpGround.program(texture);
	}

	static void prepareCommonDraws(boolean hdr) throws IOException {
		// Passes the current overview program handle, which prepareGL or program() sets.
		CommonDrawPreparation.prepare(hdr,
				new CommonDrawPreparation.Draw("far_overview", program),
				new CommonDrawPreparation.Draw("far_warp_ground",
						DistantWorldWarpGround.program(texture)));
	}

	static int program() throws IOException {
		if (WorldWarp.active())
			return DistantWorldWarpGround.program(texture());
		if (program == 0) {
			program = DistantWorld.link(DistantWorld.resource("distant_overview.vert"),
					DistantWorld.shader("distant_overview.frag"));
			texture = texture();
			vao = GL30.glGenVertexArrays();
		}
		GL20.glUseProgram(program);
		// The map texture goes on unit 1, and the overview sampler is pointed at that unit.
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "overview"), 1);
		return program;
	}

	private static int texture() throws IOException {
		if (texture == 0)
			texture = DistantWorldImages.texture("map-overview.png");
		return texture;
	}

	static void draw() {
		if (WorldWarp.active()) {
			DistantWorldWarpGround.draw();
			return;
		}
		// Single full-screen triangle; the vertex shader generates the positions.
		GL30.glBindVertexArray(vao);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
	}

	static void reset() {
		DistantWorldWarpGround.reset();
		if (program != 0)
			GL20.glDeleteProgram(program);
		if (texture != 0)
			GL11.glDeleteTextures(texture);
		if (vao != 0)
			GL30.glDeleteVertexArrays(vao);
		// With the handles zeroed, prepareGL, program() and texture() rebuild everything on next
		// use.
		vao = 0;
		texture = 0;
		program = 0;
	}

	private DistantWorldOverview() {
	}
}
