package com.melroro.pz3d;

import org.lwjgl.opengl.GL20;

/// Runtime shadow quality level: 1 off, 2 half-resolution atlases, 3 full.
final class ShadowQuality {
	/// Current level, 1 to 3.
	private static int level = 3;

	/// False only when shadows are off (level 1).
	static boolean enabled() {
		return level != 1;
	}

	/// Applies the configured atlas scale to one dimension.
	static int pixels(int nativePixels) {
		// At level 2, 2048 becomes 1024; odd sizes round down.
		return level == 2 ? nativePixels / 2 : nativePixels;
	}

	/// Shader scale for dynamic draw coordinates addressing fixed atlases.
	static float scale() {
		return level == 2 ? 0.5f : 1;
	}

	/// Applies the configured level, clamped to 1..3, retiring shadow resources
	/// when it changes.
	static void frame(int configured) {
		// Every shadow resource is retired before the new level is stored, so they are rebuilt at
		// the new size. An unchanged level retires nothing.
		int selected = Math.clamp(configured, 1, 3);
		if (selected == level) return;
		PointShadows.retire();
		ShadowMap.retire();
		LampActorShadows.retire();
		ActorShadows.retire();
		Torch.retire();
		ContactShadows.retire();
		level = selected;
	}

	/// Binds the program and uploads the quality uniforms to it.
	static void upload(int program) {
		GL20.glUseProgram(program);
		GL20.glUniform1f(GL20.glGetUniformLocation(program, "shadowAtlasScale"), scale());
		// Set to 1 only when shadows are off.
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "movingShadowDisabled"), enabled() ? 0 : 1);
	}

	/// Diagnostic suffix reporting shadow depth storage bytes.
	static String diagnostics() {
		return " shadowStorageBytes=" + (ShadowMap.depthBytes() + PointShadows.depthBytes()
				+ LampActorShadows.depthBytes() + ActorShadows.depthBytes() + Torch.depthBytes());
	}

	private ShadowQuality() {
	}
}
