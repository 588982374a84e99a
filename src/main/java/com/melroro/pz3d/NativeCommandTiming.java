/*
 * Times TextureDraw commands on the current thread while NativeRenderTiming reports world
 * rendering, keeping a per-thread State. begin() pushes each command and its start time onto a
 * fixed stack eight deep, and end() pops it, samples commands taking at least 0.1 ms into
 * Telemetry (at most 32 per frame) and keeps a description of the slowest. frame() resets the
 * per-frame state, and finish() reports the slowest command as a diagnostics event at most once
 * per 250 ms.
 */
package com.melroro.pz3d;

import java.util.Arrays;

import zombie.core.textures.TextureDraw;

/** Measures TextureDraw commands while the world is rendering. */
public final class NativeCommandTiming {
	private static final long MINIMUM_NANOS = 100_000L;
	private static final long EVENT_WINDOW = 250_000_000L;
	private static final int MAX_DEPTH = 8;
	private static final int MAX_SAMPLES = 32;
	private static final ThreadLocal<State> threadState = ThreadLocal.withInitial(State::new);

	private NativeCommandTiming() {
	}

	static void frame() {
		State state = threadState.get();
		state.emitted = 0;
		state.depth = 0;
		state.worldRendered = false;
		state.worstNs = 0;
		state.worst = null;
		Arrays.fill(state.draws, null);
	}

	public static void begin(TextureDraw draw) {
		if (!Telemetry.enabled || !NativeRenderTiming.inWorld()) return;
		State state = threadState.get();
		if (draw.drawer instanceof Renderer.Frame) state.worldRendered = true;
		// Depth still grows past the array size so each end() stays paired with its begin();
		// commands nested deeper than eight are just not timed.
		if (state.depth++ >= state.starts.length) return;
		state.draws[state.depth - 1] = draw;
		// Frame drawers get no start time, so end() does not sample them.
		state.starts[state.depth - 1] = draw.drawer instanceof Renderer.Frame ? 0 : System.nanoTime();
	}

	public static void end() {
		if (!Telemetry.enabled || !NativeRenderTiming.inWorld()) return;
		State state = threadState.get();
		if (state.depth <= 0) return;
		int frame = --state.depth;
		if (frame >= state.starts.length) return;
		long start = state.starts[frame];
		TextureDraw draw = state.draws[frame];
		state.draws[frame] = null;
		// A zero start marks a Frame drawer; a null draw means frame() or finish() cleared the
		// slot after begin().
		if (start == 0 || draw == null) return;
		long end = System.nanoTime();
		long elapsed = end - start;
		// For example, a 0.05 ms command is dropped, as is a 33rd qualifying command in one frame.
		if (elapsed < MINIMUM_NANOS || state.emitted >= MAX_SAMPLES) return;
		state.emitted++;
		Telemetry.sample(stage(draw.type), elapsed, end);
		// The description is only built while finish() may report it, so no strings are built
		// inside the 250 ms quiet window.
		if (elapsed > state.worstNs && end >= state.nextEvent) {
			state.worstNs = elapsed;
			state.worst = "type=" + draw.type + " before_world=" + !state.worldRendered
					+ " ms=" + elapsed / 1e6
					+ " args=" + draw.a + "," + draw.b + "," + draw.c + "," + draw.d
					+ " drawer=" + (draw.drawer == null ? "none" : ((Object) draw.drawer).getClass().getName())
					+ " future=" + (draw.future == null ? "none" : draw.future.isDone());
		}
	}

	static void finish() {
		State state = threadState.get();
		long now = System.nanoTime();
		// An event reported at time t blocks further events until t plus 250 ms.
		if (state.worst != null && now >= state.nextEvent) {
			state.nextEvent = now + EVENT_WINDOW;
			ScenarioDiagnostics.event("native-render-command", state.worst);
		}
		state.worst = null;
		Arrays.fill(state.draws, null);
	}

	static Telemetry.Stage stage(TextureDraw.Type type) {
		switch (type) {
			case glBuffer:
			case glBindFramebuffer:
			case glBind:
			case BindActiveTexture:
				return Telemetry.Stage.HOST_RENDER_TARGET;
			case glClear:
			case glClearColor:
			case glClearDepth:
				return Telemetry.Stage.HOST_RENDER_CLEAR;
			case glDoStartFrame:
			case glDoStartFrameText:
			case glDoEndFrame:
			case glDoStartFrameFx:
			case glDoEndFrameFx:
			case glDoStartFrameNoZoom:
			case glDoStartFrameFlipY:
			case NewFrame:
				return Telemetry.Stage.HOST_RENDER_FRAME;
			case StartShader:
			case ShaderUpdate:
				return Telemetry.Stage.HOST_RENDER_SHADER;
			case DrawModel:
			case DrawQueued:
			case RenderQueued:
				return Telemetry.Stage.HOST_RENDER_CUSTOM;
			default:
				return Telemetry.Stage.HOST_RENDER_COMMAND;
		}
	}

	private static final class State {
		final long[] starts = new long[MAX_DEPTH];
		final TextureDraw[] draws = new TextureDraw[MAX_DEPTH];
		boolean worldRendered;
		int depth;
		int emitted;
		long nextEvent;
		long worstNs;
		String worst;
	}
}
