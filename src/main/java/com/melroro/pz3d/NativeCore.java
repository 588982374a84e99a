/*
 * Translates legacy fixed-function OpenGL calls into Core-profile equivalents, so a caller that
 * still issues immediate-mode, alpha-test, quad and old-GLSL calls can run on a Core context. The
 * static initializer indexes every declared method whose name starts with "gl" by name plus JVM
 * descriptor, and redirect() answers whether a call site with that exact signature has a shim
 * here. Per-thread State keeps the emulated alpha test, texture flags, attribute stack, cached
 * uniform locations, error bookkeeping and fallback VAOs. Matrix, colour and vertex calls write
 * into NativeFixedFunction's thread-local state instead. glShaderSource rewrites shader text and
 * appends an alpha test, and applyAlphaUniforms feeds that test from glUseProgram, glAlphaFunc,
 * glEnable, glDisable and glPopAttrib.
 */
package com.melroro.pz3d;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.jar.asm.Type;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjglx.opengl.Display;

import zombie.core.opengl.PZGLUtil;

/**
 * Native Core compatibility shims for legacy GL calls.
 */
public final class NativeCore {
    /**
     * Keys are a method name followed by its descriptor, for example "glBindTexture(II)V", so
     * overloads with different parameter types get separate entries.
     */
    private static final Set<String> glMethodKeys = new HashSet<>();
    static {
        for (Method method : NativeCore.class.getDeclaredMethods()) {
            if (method.getName().startsWith("gl")) {
                // Type.getMethodDescriptor produces the same descriptor form that bytecode call
                // sites carry, which is what redirect() is later asked about.
                glMethodKeys.add(method.getName() + Type.getMethodDescriptor(method));
            }
        }
    }

    /**
     * Matches only on exact name and descriptor. glVertex2f with "(FF)V" returns true, but a
     * glVertex2f call with any other descriptor returns false and is not redirected.
     */
    static boolean redirect(String name, String descriptor) {
        return glMethodKeys.contains(name + descriptor);
    }

    /**
     * Each thread gets its own State on first use, so settings made on one thread are never
     * visible to another.
     */
    private static final ThreadLocal<State> states = ThreadLocal.withInitial(State::new);

    /**
     * Mutable emulation state for one thread, read and written only through states.get().
     */
    private static final class State {
        /**
         * Starts at GL_ALWAYS, so a freshly enabled alpha test passes every fragment until
         * glAlphaFunc sets a function.
         */
        int function = GL11.GL_ALWAYS;
        float reference;
        boolean alpha;
        boolean texture;
        int textureEnvironment = GL11.GL_MODULATE;
        /**
         * Stack of snapshots pushed by glPushAttrib and consumed by glPopAttrib; its size also
         * answers GL_ATTRIB_STACK_DEPTH.
         */
        final ArrayDeque<float[]> attributes = new ArrayDeque<>();
        /**
         * Caches the locations of the alpha-function and alpha-reference uniforms per program id,
         * in that order; glDeleteProgram drops the entry.
         */
        final Map<Integer, int[]> programs = new HashMap<>();
        /**
         * Holds error code plus site strings, so each distinct combination is printed at most
         * once.
         */
        final Set<String> reportedErrors = new HashSet<>();
        /**
         * Counts draw errors so that only the first ten per thread are printed with a stack trace.
         */
        int drawErrors;
        /**
         * Fallback VAO created lazily by bindNativeVao; validationVao is a separate one used only
         * by glValidateProgram.
         */
        int nativeVao;
        int validationVao;
    }

    // Width is stored in the upper 32 bits, height in the lower 32 bits.
    private static volatile long framebufferSize;
    /**
     * Packs both sizes into one volatile long so readers see width and height from the same
     * update. For example, 2560 by 1600 becomes (2560L << 32) | 1600. A zero window resets both
     * getters to 0.
     */
    static void updateFramebufferSize(long window) {
        if (window == 0L) {
            framebufferSize = 0L;
            return;
        }
        // The stack frame is popped when the try block closes, so the two IntBuffers are valid
        // only inside it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(window, width, height);
            // Masking the height with 0xFFFF_FFFFL stops sign extension from filling the upper
            // half, which would otherwise overwrite the width bits.
            framebufferSize = ((long) width.get(0) << 32) | (height.get(0) & 0xFFFF_FFFFL);
        }
    }

    /**
     * Refreshes the cached size immediately after showing, because the framebuffer size can first
     * be known once the window is visible.
     */
    public static void showWindow(long window) {
        GLFW.glfwShowWindow(window);
        updateFramebufferSize(window);
    }
    private NativeCore() {}
    /**
     * Re-reads the size after polling, so a resize handled during the poll is reflected in the
     * getters straight away.
     */
    public static void pollEvents() { GLFW.glfwPollEvents();updateFramebufferSize(Display.getWindow()); }
    /**
     * The unsigned shift moves the upper half down without sign bits; getFramebufferHeight's int
     * cast keeps only the lower 32 bits.
     */
    public static int getFramebufferWidth() { return (int) (framebufferSize >>> 32); }
    public static int getFramebufferHeight() { return (int) framebufferSize; }
    /**
     * Returns true only when translucency is requested and the context reports OpenGL 4.5; null
     * capabilities yield false.
     */
    public static boolean nativeAdvancedRendering(boolean translucencyValue) {
        GLCapabilities capabilities = Display.capabilities;
        return translucencyValue && capabilities != null && capabilities.OpenGL45;
    }
    /**
     * Dereferences Display.capabilities without a null check, so it must run after a context
     * exists. The debug callback path needs GL 4.3.
     */
    public static void initDebugging() {
        if (Display.capabilities.OpenGL43) PZGLUtil.InitGLDebugging();
        else System.out.println("[pz3d] Native GL debug callback unavailable; use macCoreDiagnostics for per-call errors");
    }
    /**
     * glGetError clears the error flag even when nothing is printed. A pair is printed only if it
     * is new and fewer than 100 pairs are already recorded.
     */
    public static void checkError(String location) {
        int code = GL11.glGetError();
        State state = states.get();
        if (code != GL11.GL_NO_ERROR && state.reportedErrors.size() < 100 && state.reportedErrors.add(code + location)) {
            System.err.println("[pz3d] Native Core GL error=" + code + ' ' + location);
        }
    }
    /** The Core profile has no display lists; always returns 0. */
    public static int glGenLists(int ignored) { return 0; }

    /**
     * Texture id -1 on GL_TEXTURE_2D is mapped to 0, the default texture. The diagnostics property
     * is read on every call.
     */
    public static void glBindTexture(int target, int texture) {
        if (target == GL11.GL_TEXTURE_2D && texture == -1) texture = 0;
        GL11.glBindTexture(target, texture);
        if (Boolean.getBoolean("pz3d.macCoreDiagnostics")) {
            int code = GL11.glGetError();
            if (code != GL11.GL_NO_ERROR) {
                String site = "bindTexture target=" + target + " texture=" + texture
                        + " allocated=" + GL11.glIsTexture(texture) + " active=" + GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                // Shares reportedErrors with checkError, but this path applies no 100-entry cap.
                if (states.get().reportedErrors.add(code + site)) {
                    System.err.println("[pz3d] Native Core GL error=" + code + ' ' + site);
                }
            }
        }
    }

    /**
     * GL_CLAMP does not exist in Core. With NEAREST min and mag filters the border colour is never
     * blended in, so GL_CLAMP_TO_EDGE samples the same texels. Any other filter combination
     * throws. The filters are read from the currently bound texture, so they must be set before
     * the wrap mode.
     */
    public static void glTexParameteri(int target, int name, int value) {
        if (value == GL11.GL_CLAMP && (name == GL11.GL_TEXTURE_WRAP_S || name == GL11.GL_TEXTURE_WRAP_T)) {
            int minFilter = GL11.glGetTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER);
            int magFilter = GL11.glGetTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER);
            if (minFilter != GL11.GL_NEAREST || magFilter != GL11.GL_NEAREST) {
                throw new UnsupportedOperationException("Native linear GL_CLAMP requires explicit border sampling");
            }
            value = GL12.GL_CLAMP_TO_EDGE;
        }
        GL11.glTexParameteri(target, name, value);
    }

    /**
     * Does nothing when no program is bound; the uniforms are then pushed the next time
     * glUseProgram runs. Locations are looked up once per program and cached. A program without
     * these uniforms yields -1, and GL ignores uniform uploads to -1. When alpha testing is
     * disabled, GL_ALWAYS is sent so the wrapped shader keeps every fragment.
     */
    private static void applyAlphaUniforms() {
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (program == 0) return;
        State state = states.get();
        int[] locations = state.programs.computeIfAbsent(program, ignored -> new int[] {
                GL20.glGetUniformLocation(program, "pz3dAlphaFunction"),
                GL20.glGetUniformLocation(program, "pz3dAlphaReference")});
        GL20.glUniform1i(locations[0], state.alpha ? state.function : GL11.GL_ALWAYS);
        GL20.glUniform1f(locations[1], state.reference);
    }

    public static void glAlphaFunc(int function, float reference) {
        State state = states.get();
        state.function = function;
        // Clamps the reference into [0, 1]; for example, 1.5 becomes 1 and -0.2 becomes 0.
        state.reference = Math.max(0f, Math.min(1f, reference));
        applyAlphaUniforms();
    }

    /**
     * Core rejects GL_ALPHA_TEST and GL_TEXTURE_2D as capabilities, so both are tracked in
     * software. All other capabilities go straight to GL.
     */
    public static void glEnable(int capability) {
        State state = states.get();
        if (capability == GL11.GL_ALPHA_TEST) {
            state.alpha = true;
            applyAlphaUniforms();
        } else if (capability == GL11.GL_TEXTURE_2D) {
            state.texture = true;
            NativeFixedFunction.local.get().texture = true;
        } else {
            GL11.glEnable(capability);
        }
    }

    public static void glDisable(int capability) {
        State state = states.get();
        if (capability == GL11.GL_ALPHA_TEST) {
            state.alpha = false;
            applyAlphaUniforms();
        } else if (capability == GL11.GL_TEXTURE_2D) {
            state.texture = false;
            NativeFixedFunction.local.get().texture = false;
        } else {
            GL11.glDisable(capability);
        }
    }

    /** Core profiles cannot use VAO 0; binds a per-thread fallback VAO when none is bound. */
    private static void bindNativeVao() {
        if (GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING) == 0) {
            State state = states.get();
            // Created once per thread on first need and reused afterwards, so the shim does not
            // generate a new VAO per call.
            if (state.nativeVao == 0) state.nativeVao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(state.nativeVao);
        }
    }

    /**
     * The order matters: a VAO is bound first, and the program must be current before
     * applyAlphaUniforms reads GL_CURRENT_PROGRAM to upload its uniforms.
     */
    public static void glUseProgram(int program) {
        bindNativeVao();
        GL20.glUseProgram(program);
        applyAlphaUniforms();
        NativeFixedFunction.matrices(program);
    }

    /** Falls back to the renamed sampler when the legacy name "texture" is not found. */
    public static int glGetUniformLocation(int program, CharSequence name) {
        int location = GL20.glGetUniformLocation(program, name);
        return location < 0 && name.toString().equals("texture")
                ? GL20.glGetUniformLocation(program, "pz3dNativeTexture") : location;
    }

    /**
     * Reverses glGetUniformLocation's rename, so callers that enumerate uniforms still see the
     * legacy name "texture".
     */
    public static String glGetActiveUniform(int program, int index, int maximum, IntBuffer length, IntBuffer size) {
        String name = GL20.glGetActiveUniform(program, index, maximum, length, size);
        return name.equals("pz3dNativeTexture") ? "texture" : name;
    }

    public static void glColor3f(float red, float green, float blue) { glColor4f(red, green, blue, 1f); }
    /**
     * Attribute index 2 is the location that glShaderSource assigns to gl_Color. The same value is
     * also kept in the fixed-function colour array.
     */
    public static void glColor4f(float red, float green, float blue, float alpha) {
        float[] color = NativeFixedFunction.local.get().color;
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
        GL20.glVertexAttrib4f(2, red, green, blue, alpha);
    }

    /**
     * Index 1 is the location glShaderSource assigns to gl_MultiTexCoord0.
     */
    public static void glTexCoord2f(float u, float v) {
        float[] uv = NativeFixedFunction.local.get().uv;
        uv[0] = u;
        uv[1] = v;
        GL20.glVertexAttrib2f(1, u, v);
    }

    /**
     * Index 3 is the location glShaderSource assigns to gl_Normal.
     */
    public static void glNormal3f(float x, float y, float z) {
        float[] normal = NativeFixedFunction.local.get().normal;
        normal[0] = x;
        normal[1] = y;
        normal[2] = z;
        GL20.glVertexAttrib3f(3, x, y, z);
    }

    /**
     * A non-negative mode marks an open begin, so a second glBegin before the mode is reset
     * throws. Vertices collected earlier are discarded.
     */
    public static void glBegin(int mode) {
        NativeFixedFunction.State state = NativeFixedFunction.local.get();
        if (state.mode >= 0) throw new IllegalStateException("Nested native begin");
        state.mode = mode;
        state.vertices.clear();
    }

    public static void glEnd() { NativeFixedFunction.end(); }
    public static void glVertex2f(float x, float y) { NativeFixedFunction.vertex(x, y, 0f); }
    public static void glVertex2d(double x, double y) { glVertex2f((float) x, (float) y); }
    public static void glVertex2i(int x, int y) { glVertex2f(x, y); }
    public static void glVertex3f(float x, float y, float z) { NativeFixedFunction.vertex(x, y, z); }
    /**
     * Only the three classic matrix modes are accepted; anything else throws instead of being
     * ignored.
     */
    public static void glMatrixMode(int mode) {
        if (mode != GL11.GL_MODELVIEW && mode != GL11.GL_PROJECTION && mode != GL11.GL_TEXTURE) {
            throw new IllegalArgumentException("Native matrix mode: " + mode);
        }
        NativeFixedFunction.local.get().matrixMode = mode;
    }
    public static void glLoadIdentity() { NativeFixedFunction.local.get().matrix().identity(); }
    public static void glLoadMatrixf(FloatBuffer values) { NativeFixedFunction.local.get().matrix().set(values); }
    public static void glMultMatrixf(FloatBuffer values) { NativeFixedFunction.local.get().matrix().mul(new Matrix4f(values)); }
    /**
     * Pushes a copy, so later edits to the current matrix leave the saved one untouched.
     */
    public static void glPushMatrix() {
        NativeFixedFunction.State state = NativeFixedFunction.local.get();
        Matrix4f copy = new Matrix4f(state.matrix());
        state.matrices.get(state.matrixMode).push(copy);
    }
    public static void glPopMatrix() {
        NativeFixedFunction.State state = NativeFixedFunction.local.get();
        state.matrix();
        ArrayDeque<Matrix4f> stack = state.matrices.get(state.matrixMode);
        // A stack of size one holds only the base entry; popping it would leave no current matrix,
        // so the call throws.
        if (stack.size() == 1) throw new IllegalStateException("Native matrix stack underflow");
        stack.pop();
    }
    public static void glTranslatef(float x, float y, float z) { NativeFixedFunction.local.get().matrix().translate(x, y, z); }
    public static void glTranslated(double x, double y, double z) { glTranslatef((float) x, (float) y, (float) z); }
    public static void glScalef(float x, float y, float z) { NativeFixedFunction.local.get().matrix().scale(x, y, z); }
    public static void glScaled(double x, double y, double z) { glScalef((float) x, (float) y, (float) z); }
    public static void glRotatef(float angle, float x, float y, float z) {
        // JOML's rotate takes radians while the legacy call takes degrees; for example, 90 becomes
        // about 1.5708.
        NativeFixedFunction.local.get().matrix().rotate((float) Math.toRadians(angle), x, y, z);
    }
    public static void glRotated(double angle, double x, double y, double z) {
        glRotatef((float) angle, (float) x, (float) y, (float) z);
    }
    public static void glOrtho(double left, double right, double bottom, double top, double near, double far) {
        NativeFixedFunction.local.get().matrix().ortho(
                (float) left, (float) right, (float) bottom, (float) top, (float) near, (float) far);
    }
    /**
     * Unbinding is immediately followed by binding the fallback VAO, because Core cannot draw or
     * set vertex state with VAO 0.
     */
    public static void glBindVertexArray(int array) {
        if (array == 0) {
            GL30.glBindVertexArray(0);
            bindNativeVao();
        } else {
            GL30.glBindVertexArray(array);
        }
    }

    /**
     * The element array binding is stored in the bound VAO, so a VAO must be bound before either
     * buffer target is bound.
     */
    public static void glBindBuffer(int target, int buffer) {
        if (target == GL15.GL_ARRAY_BUFFER || target == GL15.GL_ELEMENT_ARRAY_BUFFER) bindNativeVao();
        GL15.glBindBuffer(target, buffer);
    }

    /**
     * GL_ATTRIB_STACK_DEPTH is answered from the emulated stack, because Core has no attribute
     * stack to query.
     */
    public static int glGetInteger(int name) {
        return name == GL11.GL_ATTRIB_STACK_DEPTH ? states.get().attributes.size() : GL11.glGetInteger(name);
    }

    /**
     * Only GL_TEXTURE_ENV_MODE with MODULATE or REPLACE is accepted. The value is stored per
     * thread and read back through textureEnvironment(); nothing is sent to GL.
     */
    public static void glTexEnvi(int target, int name, int value) {
        if (target != GL11.GL_TEXTURE_ENV || name != GL11.GL_TEXTURE_ENV_MODE
                || (value != GL11.GL_MODULATE && value != GL11.GL_REPLACE)) {
            throw new UnsupportedOperationException("Unsupported native texture environment: "
                    + target + '/' + name + '/' + value);
        }
        states.get().textureEnvironment = value;
    }
    static int textureEnvironment() { return states.get().textureEnvironment; }

    /**
     * Client arrays map to the fixed attribute locations used by the shader rewrite: vertex 0,
     * texture coordinate 1, colour 2. Other arrays throw.
     */
    public static void glEnableClientState(int clientArray) {
        glEnableVertexAttribArray(attributeIndex(clientArray));
    }

    public static void glDisableClientState(int clientArray) {
        bindNativeVao();
        GL20.glDisableVertexAttribArray(attributeIndex(clientArray));
    }

    private static int attributeIndex(int clientArray) {
        return switch (clientArray) {
            case GL11.GL_VERTEX_ARRAY -> 0;
            case GL11.GL_TEXTURE_COORD_ARRAY -> 1;
            case GL11.GL_COLOR_ARRAY -> 2;
            default -> throw new UnsupportedOperationException(
                    "Unsupported native client array: " + clientArray);
        };
    }

    public static void glVertexPointer(int size, int type, int stride, long pointer) {
        glVertexAttribPointer(0, size, type, false, stride, pointer);
    }

    public static void glEnableVertexAttribArray(int index) {
        bindNativeVao();
        GL20.glEnableVertexAttribArray(index);
    }

    public static void glVertexAttribPointer(
            int index, int size, int type, boolean normalized, int stride, long pointer
    ) {
        bindNativeVao();
        GL20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
    }

    /**
     * Reports GL_TRIANGLES in place of GL_QUADS and leaves every other mode unchanged.
     */
    public static int nativeBatchMode(int mode) {
        return mode == GL11.GL_QUADS ? GL11.GL_TRIANGLES : mode;
    }

    public static void glDrawRangeElements(
            int mode, int start, int end, int count, int type, long indices
    ) {
        // Quads are delegated to glDrawElements, so start and end are not used for them.
        if (mode == GL11.GL_QUADS) glDrawElements(mode, count, type, indices);
        else GL12.glDrawRangeElements(mode, start, end, count, type, indices);
    }

    /**
     * index is the byte size of one index. Each quad becomes a four-vertex triangle fan. For
     * example, count 10 with GL_UNSIGNED_SHORT draws fans at byte offsets 0 and 8. At first = 8
     * the test 11 < 10 fails, so indices 8 and 9 are not drawn. GL_POLYGON maps to a fan.
     */
    public static void glDrawElements(int mode, int count, int type, long indices) {
        if (mode == GL11.GL_QUADS) {
            int index = switch (type) {
                case GL11.GL_UNSIGNED_BYTE -> 1;
                case GL11.GL_UNSIGNED_SHORT -> 2;
                case GL11.GL_UNSIGNED_INT -> 4;
                default -> throw new IllegalArgumentException("Native index type " + type);
            };
            for (int first = 0; first + 3 < count; first += 4) {
                GL11.glDrawElements(GL11.GL_TRIANGLE_FAN, 4, type, indices + (long) first * index);
            }
        } else {
            GL11.glDrawElements(mode == GL11.GL_POLYGON ? GL11.GL_TRIANGLE_FAN : mode, count, type, indices);
        }
        checkDrawError();
    }

    /**
     * Same quad split as glDrawElements, but with vertex offsets: first 4, count 8 draws fans
     * starting at vertices 4 and 8.
     */
    public static void glDrawArrays(int mode, int first, int count) {
        if (mode == GL11.GL_QUADS) {
            for (int index = 0; index + 3 < count; index += 4) {
                GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, first + index, 4);
            }
        } else {
            GL11.glDrawArrays(mode == GL11.GL_POLYGON ? GL11.GL_TRIANGLE_FAN : mode, first, count);
        }
        checkDrawError();
    }

    /**
     * Reads the property on every draw. The counter advances only when an error is found, and only
     * the first ten errors per thread print, each with a stack trace.
     */
    private static void checkDrawError() {
        if (!Boolean.getBoolean("pz3d.macCoreDiagnostics")) return;
        int code = GL11.glGetError();
        if (code != GL11.GL_NO_ERROR && states.get().drawErrors++ < 10) {
            System.err.println("[pz3d] Native Core draw error=" + code
                    + " vao=" + GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING)
                    + " program=" + GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
            new Exception("Native draw site").printStackTrace();
        }
    }

    /**
     * Drops cached uniform locations, so a program id that GL later reuses gets its locations
     * looked up fresh.
     */
    public static void glDeleteProgram(int program) {
        states.get().programs.remove(program);
        NativeFixedFunction.local.get().matrixUniforms.remove(Integer.valueOf(program));
        GL20.glDeleteProgram(program);
    }

    /**
     * Snapshots everything regardless of mask; the stored mask decides later what glPopAttrib
     * restores. GL enums such as 519 are far below 2^24, so storing them as floats keeps them
     * exact.
     */
    public static void glPushAttrib(int mask) {
        State state = states.get();
        // Saved as floats: mask, alpha flag, function, reference, texture flag, texture environment.
        state.attributes.push(new float[] {
                mask, state.alpha ? 1f : 0f, state.function, state.reference,
                state.texture ? 1f : 0f, state.textureEnvironment});
        GraphicsState.pushNative(mask);
    }

    /**
     * GraphicsState.pop runs first. ArrayDeque.pop throws when nothing was pushed. GL_ENABLE_BIT
     * restores the alpha and texture flags but not the function and reference. For example, a mask
     * of only GL_ENABLE_BIT restores the alpha flag and keeps the current function.
     */
    public static void glPopAttrib() {
        GraphicsState.pop();
        State state = states.get();
        float[] values = state.attributes.pop();
        int mask = (int) values[0];
        if ((mask & (GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT)) != 0) {
            state.alpha = values[1] != 0f;
            if ((mask & GL11.GL_COLOR_BUFFER_BIT) != 0) {
                state.function = (int) values[2];
                state.reference = values[3];
            }
            applyAlphaUniforms();
        }
        if ((mask & (GL11.GL_TEXTURE_BIT | GL11.GL_ENABLE_BIT)) != 0) {
            state.texture = values[4] != 0f;
            NativeFixedFunction.local.get().texture = state.texture;
        }
        // Only GL_TEXTURE_BIT restores the texture environment, matching the bits that glTexEnvi
        // state belongs to.
        if ((mask & GL11.GL_TEXTURE_BIT) != 0) state.textureEnvironment = (int) values[5];
    }

    /** Ensures a VAO is bound before saving client state. */
    public static void glPushClientAttrib(int mask) { bindNativeVao();NativeClientState.push(mask); }

    public static void glPopClientAttrib() { NativeClientState.pop(); }

    public static void glShaderSource(int shader, CharSequence source) {
        // Strips byte-order marks, which would otherwise break the version-line matches below.
        String text = source.toString().replace("\uFEFF", "");
        // The shader type is queried from GL, so the shader object must already be created with
        // its final type.
        boolean fragment = GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE) == GL20.GL_FRAGMENT_SHADER;
        // Contexts below 4.3 cannot compile version 430, so it is lowered to 410 core. Version 410
        // is not in the next pattern, so it survives.
        if (!GL.getCapabilities().OpenGL43) {
            text = text.replaceFirst("#version 430(?: core)?", "#version 410 core");
        }
        // Legacy and 330 versions all become 330 core, which requires in/out instead of
        // attribute/varying, hence the next line.
        text = text.replaceFirst("#version (?:110|120|130|140|150|330)(?: core)?", "#version 330 core");
        text = text.replaceAll("\\bvarying\\b", fragment ? "in" : "out").replaceAll("\\battribute\\b", "in");
        // A sampler named "texture" would hide the texture() builtin; rename its non-call uses.
        if (text.matches("(?s).*\\bsampler\\w+\\s+texture\\b.*")) text = text.replaceAll("\\btexture\\b(?!\\s*\\()", "pz3dNativeTexture");
        // Runs after the sampler rename, so the texture() calls produced here are not renamed. The
        // lookahead above also protects existing texture( calls.
        text = text.replaceAll("\\btexture2D\\b", "texture").replaceAll("\\btextureCube\\b", "texture");

        // Collects declarations that are inserted after the first line, which is expected to be
        // the #version line.
        StringBuilder declarations = new StringBuilder();
        if (!fragment) {
            // Fixed attribute locations match the indices used by the glVertexAttrib* shims.
            for (String[] attribute : new String[][] {{"gl_Vertex","vec4","0"},{"gl_MultiTexCoord0","vec4","1"},{"gl_Color","vec4","2"},{"gl_Normal","vec3","3"},{"gl_MultiTexCoord1","vec4","4"}}) {
                // Word boundaries keep, for example, gl_VertexID from matching gl_Vertex. Each
                // legacy built-in becomes a pz3d-prefixed input at its fixed location.
                if (Pattern.compile("\\b" + attribute[0] + "\\b").matcher(text).find()) {
                    String replacement = "pz3d" + attribute[0];
                    text = text.replaceAll("\\b" + attribute[0] + "\\b", replacement);
                    declarations.append("layout(location=").append(attribute[2]).append(") in ")
                            .append(attribute[1]).append(' ').append(replacement).append(";\n");
                }
            }
        }
        // Declared as an eight-element array, as an output in vertex shaders and an input in
        // fragment shaders, so the two stages link.
        if (text.contains("gl_TexCoord")) {
            text = text.replace("gl_TexCoord", "pz3dTexCoord");
            declarations.append(fragment ? "in" : "out").append(" vec4 pz3dTexCoord[8];\n");
        }
        // Vertex shaders write gl_FrontColor and fragment shaders read gl_Color. Both become
        // pz3dFrontColor so the varying matches across stages.
        String color = fragment ? "gl_Color" : "gl_FrontColor";
        if (text.contains(color)) {
            text = text.replace(color, "pz3dFrontColor");
            declarations.append(fragment ? "in" : "out").append(" vec4 pz3dFrontColor;\n");
        }
        for (String[] matrix : new String[][] {{"gl_ModelViewProjectionMatrix","pz3dModelViewProjectionMatrix"},{"gl_ModelViewMatrix","pz3dModelViewMatrix"},{"gl_ProjectionMatrix","pz3dProjectionMatrix"}}) {
            if (text.contains(matrix[0])) {
                text = text.replace(matrix[0], matrix[1]);
                declarations.append("uniform mat4 ").append(matrix[1]).append(";\n");
            }
        }
        // If the text has no newline, indexOf returns -1 and the declarations go at the very
        // start.
        if (!declarations.isEmpty()) {
            int lineEnd = text.indexOf('\n');
            text = text.substring(0, lineEnd + 1) + declarations + text.substring(lineEnd + 1);
        }

        // Core fragment shaders have no gl_FragColor, so an explicit output is declared after the
        // first line.
        if (fragment && text.contains("gl_FragColor")) {
            text = text.replace("gl_FragColor", "pz3dNativeColor");
            int lineEnd = text.indexOf('\n');
            text = text.substring(0, lineEnd + 1) + "out vec4 pz3dNativeColor;\n" + text.substring(lineEnd + 1);
        }
        // Vertex shaders using texture coordinates also export the first one as vUV1.
        if (!fragment && text.contains("pz3dTexCoord") && !text.contains("vUV1")
                && text.matches("(?s).*\\bvoid\\s+main\\s*\\([^)]*\\).*")) {
            // The original main is renamed and a new main calls it, then copies the first texture
            // coordinate to vUV1. The vUV1 check prevents a duplicate declaration.
            text = text.replaceFirst("\\bvoid\\s+main\\s*\\([^)]*\\)", "void pz3dNativeVertexMain()")
                    + "\nout vec2 vUV1;\nvoid main(){pz3dNativeVertexMain();vUV1=pz3dTexCoord[0].xy;}\n";
        }
        // Find the fragment colour output the emulated alpha test applies to.
        String outputName = text.contains("pz3dNativeColor") ? "pz3dNativeColor" : null;
        // Without gl_FragColor, the single declared vec4 output is used, for example "color" from
        // "layout(location=0) out vec4 color;". A second output throws because the test target
        // would be ambiguous.
        if (fragment && outputName == null) {
            Matcher output = Pattern.compile("(?m)^\\s*(?:layout\\s*\\([^\\n]*\\)\\s*)?out\\s+vec4\\s+(\\w+)\\s*;").matcher(text);
            if (output.find()) {
                outputName = output.group(1);
                if (output.find()) {
                    throw new UnsupportedOperationException("Native alpha test needs an explicit location-zero output for multiple render targets");
                }
            }
        }
        // The numbers are the GL comparison enums: 519 ALWAYS, 513 LESS through 518 GEQUAL.
        // GL_NEVER (512) is not listed, so it discards everything. For example, with function 516
        // (GREATER), reference 0.5 and alpha 0.3, pass is false and the fragment is discarded. The
        // initializer 519 keeps every fragment until the uniform is set.
        if (fragment && outputName != null && text.matches("(?s).*\\bvoid\\s+main\\s*\\([^)]*\\).*")) {
            // Wrap main() with an alpha test driven by the pz3dAlpha* uniforms.
            text = text.replaceFirst("\\bvoid\\s+main\\s*\\([^)]*\\)", "void pz3dNativeMain()")
                    + "\nuniform int pz3dAlphaFunction=519;uniform float pz3dAlphaReference=0.;\n"
                    + "void main(){pz3dNativeMain();float a=" + outputName
                    + ".a,r=pz3dAlphaReference;int f=pz3dAlphaFunction;bool pass=f==519||(f==513&&a<r)||(f==514&&a==r)||(f==515&&a<=r)||(f==516&&a>r)||(f==517&&a!=r)||(f==518&&a>=r);if(!pass)discard;}\n";
        }
        GL20.glShaderSource(shader, text);
    }

    public static void glCompileShader(int shader) {
        GL20.glCompileShader(shader);
        // Failures are only logged, not thrown, so the caller continues with an uncompiled shader.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            System.err.println("[pz3d] Native Core shader: " + GL20.glGetShaderInfoLog(shader));
        }
    }

    public static void glLinkProgram(int program) {
        GL20.glLinkProgram(program);
        // As with compilation, a link failure is logged and execution continues.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            System.err.println("[pz3d] Native Core program: " + GL20.glGetProgramInfoLog(program));
        }
    }

    /** Binds a temporary VAO for validation when none is bound. */
    public static void glValidateProgram(int program) {
        int array = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        if (array == 0) {
            State state = states.get();
            if (state.validationVao == 0) state.validationVao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(state.validationVao);
        }
        try {
            GL20.glValidateProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_VALIDATE_STATUS) == GL11.GL_FALSE) {
                System.err.println("[pz3d] Native Core validation: " + GL20.glGetProgramInfoLog(program));
            }
        } finally {
            // Restores VAO 0 only if it was bound before, and the finally block does this even
            // when validation throws.
            if (array == 0) GL30.glBindVertexArray(0);
        }
    }
}
