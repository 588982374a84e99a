/*
 * Runs as a separate process that renders model previews off-screen. main makes a hidden 16×16
 * GLFW window for an OpenGL 3.3 compatibility context, then reads requests from stdin, each a
 * 4-byte big-endian length followed by that many UTF-8 JSON bytes. request validates the JSON into
 * a Request, and render loads or reuses a ModelSceneRenderer, draws, reads the pixels back and
 * replies with a length-prefixed JSON header followed by the raw RGBA bytes. A failure in one
 * request becomes an error header and the loop goes on; end of input between requests stops it.
 */
package com.melroro.pz3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class BlenderPreviewWorker {
	private record Request(String source, String revision, int width, int height,
			ModelSceneRenderer.View view) {}

	/**
	 * 256 KiB per request and 4,194,304 pixels per image, for example 2048×2048.
	 */
	private static final int maxRequestBytes = 256 * 1024, maxPixels = 4_194_304;
	private final Path workspace;
	private ModelSceneRenderer renderer;
	/**
	 * Names the model path and revision the cached renderer holds; empty until the first load.
	 */
	private String loadedKey = "";

	private BlenderPreviewWorker(Path workspace) throws IOException {
		this.workspace = workspace.toRealPath();
	}

	private static float number(Object value, String field, float min, float max) throws IOException {
		// A missing field reads as null and fails the instanceof test, so every field read through
		// here is required; NaN and infinities are refused too.
		if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
				|| number.doubleValue() < min || number.doubleValue() > max)
			throw new IOException("Invalid " + field);
		return number.floatValue();
	}

	private static float number(Map<String, Object> values, String field, float min, float max)
			throws IOException { return number(values.get(field), field, min, max); }

	private static Vector3f vector(Object value, String field, float min, float max) throws IOException {
		if (!(value instanceof List<?> values) || values.size() != 3)
			throw new IOException("Invalid " + field);
		return new Vector3f(number(values.get(0), field, min, max),
				number(values.get(1), field, min, max),
				number(values.get(2), field, min, max));
	}

	private static boolean bool(Map<String, Object> values, String field) throws IOException {
		if (values.get(field) instanceof Boolean value) return value;
		throw new IOException("Invalid " + field);
	}

	private static Matrix4f matrix(Object value) throws IOException {
		if (!(value instanceof List<?> values) || values.size() != 16)
			throw new IOException("Invalid camera matrix");
		float[] result = new float[16];
		for (int i = 0; i < result.length; i++)
			result[i] = number(values.get(i), "camera matrix", -10_000_000f, 10_000_000f);
		return new Matrix4f().set(result);
	}

	private static Request request(Map<String, Object> data) throws IOException {
		CardJson.keys(data, "source", "revision", "width", "height", "projection", "eye",
				"sunDirection", "sunColor", "ambient", "sky", "lamps", "fog", "wet",
				"hdr", "filmic", "exposure", "shadows", "background", "transparent");
		int width = (int) number(data, "width", 1f, 4096f);
		int height = (int) number(data, "height", 1f, 4096f);
		// Comparing the int to the float reading rejects fractions: 640.5 becomes 640 and throws.
		// The product must also fit maxPixels, so 4096×1024 passes and 4096×2048 fails.
		if (width != number(data, "width", 1f, 4096f) || height != number(data, "height", 1f, 4096f)
				|| (long) width * height > maxPixels)
			throw new IOException("Preview resolution limit exceeded");
		Vector3f sunDirection = vector(data.get("sunDirection"), "sun direction", -1f, 1f);
		// A near-zero vector can't be normalized, so it is refused first.
		if (sunDirection.lengthSquared() < 1e-5f) throw new IOException("Empty sun direction");
		sunDirection.normalize();
		Lighting.State sun = new Lighting.State(sunDirection,
				vector(data.get("sunColor"), "sun color", 0f, 64f),
				vector(data.get("ambient"), "ambient", 0f, 4f),
				vector(data.get("sky"), "sky", 0f, 1f), sunDirection.z > 0 ? 1 : 0, 12f);
		if (!(data.get("lamps") instanceof List<?> lampValues) || lampValues.size() > 16)
			throw new IOException("Preview supports at most 16 Point/Spot lamps");
		List<Lights.Light> lamps = new ArrayList<>();
		for (Object value : lampValues) {
			Map<String, Object> lamp = CardJson.object(value);
			CardJson.keys(lamp, "position", "color", "range", "direction", "inner", "outer", "intensity", "edge");
			Vector3f position = vector(lamp.get("position"), "lamp position", -1_000_000f, 1_000_000f);
			Vector3f color = vector(lamp.get("color"), "lamp color", 0f, 1f);
			Vector3f direction = vector(lamp.get("direction"), "lamp direction", -1f, 1f);
			float outer = number(lamp, "outer", 0f, 180f);
			float inner = number(lamp, "inner", 0f, outer);
			// Only lamps with a positive outer angle need a direction; with outer 0 the direction
			// is passed on as given.
			if (outer > 0f) {
				if (direction.lengthSquared() < 1e-5f) throw new IOException("Empty Spot direction");
				direction.normalize();
			}
			lamps.add(new Lights.Light(position.x, position.y, position.z,
					number(lamp, "range", 0.01f, 1000f), color.x, color.y, color.z,
					direction.x, direction.y, direction.z, inner, outer,
					number(lamp, "intensity", 0f, 64f), number(lamp, "edge", 0f, 1f)));
		}
		float density = WorldAtmosphere.weatherDensity(number(data, "fog", 0f, 1f), 0f);
		WorldAtmosphere.Snapshot atmosphere = new WorldAtmosphere.Snapshot(
				new WorldAtmosphere.Weather(0.000125f + density, 0f, density,
						null, FogBanks.snapshot(0f)), number(data, "wet", 0f, 1f));
		FrameOutput.Settings output = new FrameOutput.Settings(bool(data, "hdr"),
				bool(data, "filmic"), number(data, "exposure", -3f, 3f));
		ModelSceneRenderer.View view = new ModelSceneRenderer.View(matrix(data.get("projection")),
				vector(data.get("eye"), "eye", -1_000_000f, 1_000_000f), sun, List.copyOf(lamps),
				atmosphere, output, bool(data, "shadows"),
				vector(data.get("background"), "background", 0f, 1f),
				bool(data, "transparent"));
		String source = CardJson.string(data, "source");
		String revision = CardJson.string(data, "revision");
		// The revision may be empty, but the source may not.
		if (source.isEmpty() || source.length() > 1024 || revision.length() > 128)
			throw new IOException("Invalid source identity");
		return new Request(source, revision, width, height, view);
	}

	private void render(Request request, DataOutputStream out) throws Exception {
		// Comparing real paths means a symlinked or dot-dot source must still resolve inside the
		// workspace.
		Path model = ModelAsset.within(workspace, request.source).toRealPath();
		if (!model.startsWith(workspace)) throw new IOException("Model escapes preview workspace");
		// A new revision of the same file forces a reload.
		String key = model + "|" + request.revision;
		if (renderer == null || !loadedKey.equals(key)) {
			ModelAsset.Data data = ModelAsset.read(model, workspace);
			if (data.bytes() > 134_217_728L)
				throw new IOException("Model exceeds 128 MiB decoded");
			ModelSceneRenderer next = new ModelSceneRenderer(data);
			boolean retained = false;
			try {
				// Stages uploads until stage reports done. The old renderer is closed only after
				// the new one is complete, and if any step throws, the retained flag closes the
				// new one, leaving the old renderer and key in place.
				while (!next.stage(new UploadBudget(1_000_000_000L, 2 << 20))) {}
				if (renderer != null) renderer.close();
				renderer = next;
				loadedKey = key;
				retained = true;
			} finally {
				if (!retained) next.close();
			}
		}
		renderer.render(request.view, request.width, request.height);
		// Four bytes per pixel, at most 16,777,216 at the pixel cap; multiplyExact throws instead
		// of wrapping.
		int payload = Math.multiplyExact(Math.multiplyExact(request.width, request.height), 4);
		ByteBuffer pixels = MemoryUtil.memAlloc(payload);
		try {
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, renderer.framebuffer());
			// Alignment 1 keeps rows tightly packed, and unbinding the pixel pack buffer makes
			// glReadPixels fill the client buffer instead of a buffer object.
			GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
			GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
			GL11.glReadPixels(0, 0, request.width, request.height,
					GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
			// Checked before the header is sent, so a GL error gives an error reply rather than an
			// ok header with bad pixels.
			int error = GL11.glGetError();
			if (error != GL11.GL_NO_ERROR)
				throw new IOException("Preview OpenGL error " + error);
			// The header tells the reader how many raw bytes follow; rows run bottom to top as
			// glReadPixels returns them.
			writeMessage(out, Map.of("status", "ok", "width", request.width,
					"height", request.height, "bytes", payload,
					"encoding", "srgb-rgba8-bottom-up",
					"gpuBytes", renderer.gpuBytes(), "cpuBytes", renderer.cpuBytes));
			// Copies the native buffer to the stream in chunks of at most 64 KiB.
			byte[] buffer = new byte[Math.min(payload, 65536)];
			while (pixels.hasRemaining()) {
				int count = Math.min(buffer.length, pixels.remaining());
				pixels.get(buffer, 0, count);
				out.write(buffer, 0, count);
			}
			out.flush();
		} finally { MemoryUtil.memFree(pixels); }
	}

	private static void writeMessage(DataOutputStream out, Map<String, Object> value)
			throws IOException {
		byte[] bytes = CardJson.write(value).getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) throw new IllegalArgumentException("Expected preview workspace root");
		// Wraps the real stdout before System.out is pointed at stderr, so stray prints can't
		// corrupt the binary replies.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(System.out));
		System.setOut(System.err);
		BlenderPreviewWorker worker = new BlenderPreviewWorker(Path.of(args[0]));
		if (!GLFW.glfwInit()) throw new IOException("OpenGL window system unavailable");
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_COMPAT_PROFILE);
		long window = GLFW.glfwCreateWindow(16, 16, "pz3d Blender preview", 0, 0);
		if (window == 0) {
			GLFW.glfwTerminate();
			throw new IOException("OpenGL 3.3 compatibility context unavailable");
		}
		try {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(System.in))) {
				GLFW.glfwMakeContextCurrent(window);
				GL.createCapabilities();
				while (true) {
					int length;
					// End of input at a length boundary is the normal way to stop.
					try { length = in.readInt(); } catch (EOFException eof) { break; }
					// Framing errors are thrown outside the per-request catch, so they end the
					// process instead of producing an error reply.
					if (length < 1 || length > maxRequestBytes)
						throw new IOException("Preview request size limit exceeded");
					byte[] input = in.readNBytes(length);
					if (input.length != length) throw new EOFException("Truncated preview request");
					try {
						worker.render(request(CardJson.parse(new String(input,
								StandardCharsets.UTF_8))), out);
					} catch (Exception e) {
						// Falls back to toString when the exception has no message.
						writeMessage(out, Map.of("status", "error", "message",
								e.getMessage() == null ? e.toString() : e.getMessage()));
						out.flush();
					}
				}
			}
		} finally {
			// Runs on normal end and on framing errors; the cached renderer is closed before the
			// window and GLFW are torn down.
			if (worker.renderer != null) worker.renderer.close();
			ModelTexture.retain(null, null);
			GLFW.glfwDestroyWindow(window);
			GLFW.glfwTerminate();
		}
	}
}
