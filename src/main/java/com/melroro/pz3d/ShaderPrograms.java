/*
 * Builds GL programs from classpath shader sources and keeps linked binaries on disk. `program`
 * reads both sources and, when the define is not empty, inserts it after the first line. It then
 * creates a program id and first tries `load` from a cache file named by a digest of the renderer,
 * the GL version and both sources. If that fails, `build` compiles and links on the same id and
 * saves the binary when the driver offers binary formats. The static counters and build time are
 * shared by every call and reported by `diagnostics`. Until `initialize` sets a directory, nothing
 * is cached.
 */
package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

/**
 * Builds vertex and fragment programs from ShaderSource. Each call links a new program that the
 * caller owns (and may delete); linked binaries are kept in the shader cache directory. Every new
 * program starts a new generation, so locations cached against a reused program id are dropped.
 */
public final class ShaderPrograms {
    /**
     * Volatile so `generation()` can be read without the lock. It rises by one per program
     * returned, so a caller holding an older value knows a new program was created since then.
     */
    private static volatile long generation;
    private static Path cache;
    private static int linked, cached;
    private static long buildNanos;

    /**
     * With no directory set, `binary` returns null. Then `load` always misses and `build` never
     * stores.
     */
    static void initialize(Path directory) {
        cache = directory;
    }

    static long generation() {
        return generation;
    }

    /** A depth-only material is built with DEPTH_ONLY defined. */
    static int material(String vertexName, String fragmentName, boolean depthOnly) throws Exception {
        // An empty define makes `source` return the text unchanged, so `false` gives the plain
        // material.
        return program(vertexName, fragmentName, depthOnly ? "DEPTH_ONLY" : "");
    }

    static int material(String vertexName, String fragmentName, String define) throws Exception {
        return program(vertexName, fragmentName, define);
    }

    /** An empty define adds nothing; otherwise "#define NAME" follows the version line. */
    static synchronized int program(String vertexName, String fragmentName, String define) throws Exception {
        // The key only labels compile and link errors.
        String key = vertexName + '|' + fragmentName + '|' + define;
        long start = System.nanoTime();
        // The define is applied before digesting, so each define gets its own cache file.
        String vertex = source(vertexName, define), fragment = source(fragmentName, define);
        int program = GL20.glCreateProgram();
        Path binary = binary(vertex, fragment);
        // `build` reuses the id that `load` may have tried. If `build` throws, `program` throws
        // too and neither counts nor returns the id.
        if (!load(program, binary)) build(program, key, vertex, fragment, binary);
        generation++;
        // Includes source reads and cache loads, not only compiling.
        buildNanos += System.nanoTime() - start;
        return program;
    }

    /** Runs once per presented frame: warms the next native model shader while the game loads. */
    public static void warmStep() {
        NativeModelShaders.warmStep();
    }

    static String diagnostics() {
        return " shaderPrograms=" + generation + " shaderLinked=" + linked + " shaderCached=" + cached
                + " shaderBuildMs=" + Diagnostics.fmt(buildNanos / 1e6);
    }

    private static String source(String name, String define) throws Exception {
        String text = GraphicsCapabilities.shader(ShaderSource.read(name));
        if (define.isEmpty()) return text;
        // With "#version 330\nbody", `lineEnd` is 13 and the define lands after the version line.
        // With no newline, `indexOf` gives -1, `lineEnd` is 0, and the define goes first.
        int lineEnd = text.indexOf('\n') + 1;
        return text.substring(0, lineEnd) + "#define " + define + "\n" + text.substring(lineEnd);
    }

    private static void build(int program, String key, String vertex, String fragment, Path binary) {
        // A slot stays 0 until its compile succeeds. `compile` deletes its own failed shader, so
        // the catch deletes only a vertex shader left by a failed fragment compile, plus the
        // program.
        int[] shaders = new int[2];
        try {
            shaders[0] = compile(GL20.GL_VERTEX_SHADER, vertex, key);
            shaders[1] = compile(GL20.GL_FRAGMENT_SHADER, fragment, key);
        } catch (RuntimeException exception) {
            if (shaders[0] != 0) GL20.glDeleteShader(shaders[0]);
            GL20.glDeleteProgram(program);
            throw exception;
        }
        for (int shader : shaders) GL20.glAttachShader(program, shader);
        // The retrievable hint must be set before linking for the binary to be read back
        // afterwards.
        boolean store = binary != null && GL11.glGetInteger(GL41.GL_NUM_PROGRAM_BINARY_FORMATS) > 0;
        if (store) GL41.glProgramParameteri(program, GL41.GL_PROGRAM_BINARY_RETRIEVABLE_HINT, GL11.GL_TRUE);
        GL20.glLinkProgram(program);
        // The linked program keeps its code, so the shader objects are dropped whatever the link
        // result.
        for (int shader : shaders) {
            GL20.glDetachShader(program, shader);
            GL20.glDeleteShader(shader);
        }
        // On failure the program is deleted, so no half-built id reaches the caller.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Shader link " + key + ": " + log);
        }
        linked++;
        // A failed save is only logged and the linked program is still used.
        if (store) save(program, binary);
    }

    private static int compile(int type, String text, String key) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, text);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Shader compile " + key + ": " + log);
        }
        return shader;
    }

    /** The cache file is named by a digest of the driver and both final sources. */
    private static Path binary(String vertex, String fragment) throws Exception {
        // No cache directory means no cache path.
        if (cache == null) return null;
        MessageDigest digest = PreparationCache.digest();
        // Each part ends with a NUL byte, so text cannot shift from one part into the next. The
        // renderer and version strings keep binaries from another driver in other files.
        for (String part : new String[] {GL11.glGetString(GL11.GL_RENDERER), GL11.glGetString(GL11.GL_VERSION), vertex, fragment})
            digest.update((part + '\0').getBytes(StandardCharsets.UTF_8));
        return cache.resolve(HexFormat.of().formatHex(digest.digest()) + ".bin");
    }

    /** The file holds the binary format as 4 bytes, then the binary. A rejected binary is rebuilt. */
    private static boolean load(int program, Path binary) {
        try {
            if (binary == null || !Files.isRegularFile(binary)) return false;
            byte[] bytes = Files.readAllBytes(binary);
            // `ByteBuffer` reads big-endian, matching `save`. A file under 4 bytes throws here and
            // counts as a miss.
            int format = ByteBuffer.wrap(bytes).getInt();
            // The binary is copied into a direct buffer and flipped so the GL call reads it from
            // the start.
            GL41.glProgramBinary(program, format, BufferUtils.createByteBuffer(bytes.length - 4).put(bytes, 4, bytes.length - 4).flip());
            // A driver may reject a stale binary; the program is then unlinked and `program` falls
            // back to `build`.
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) return false;
            cached++;
            return true;
        } catch (Exception exception) {
            System.err.println("[pz3d] Shader cache read " + binary.getFileName() + ": " + exception);
            return false;
        }
    }

    private static void save(int program, Path binary) {
        try {
            int length = GL20.glGetProgrami(program, GL41.GL_PROGRAM_BINARY_LENGTH);
            // Zero length means the driver has nothing to give, so no file is written.
            if (length <= 0) return;
            IntBuffer format = BufferUtils.createIntBuffer(1);
            ByteBuffer data = BufferUtils.createByteBuffer(length);
            GL41.glGetProgramBinary(program, null, format, data);
            byte[] bytes = new byte[4 + data.remaining()];
            // Same layout that `load` reads: the format int, then the driver's bytes.
            ByteBuffer.wrap(bytes).putInt(format.get(0)).put(data);
            Files.createDirectories(binary.getParent());
            Files.write(binary, bytes);
        } catch (Exception exception) {
            // Any write failure leaves the cache missing, and the next run builds again.
            System.err.println("[pz3d] Shader cache write " + binary.getFileName() + ": " + exception);
        }
    }

    private ShaderPrograms() {}
}
