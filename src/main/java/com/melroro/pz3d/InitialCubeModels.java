/*
 * Builds two shader programs that render point-light shadow depth into all six cube faces in one
 * pass: one from the scene shadow shaders and one from the ground shadow shaders with textured
 * inputs. program reuses the existing vertex and fragment sources and generates a geometry shader
 * that copies each triangle into six viewports, one per invocation. prepare creates both programs
 * once and retire deletes them. draw calls prepare, lays the six faces out side by side, sets
 * shared uniforms on both programs and hands the instance groups to ModelInstanceDraws. Every
 * method that issues OpenGL calls needs a current context.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_CCW;
import static org.lwjgl.opengl.GL11.GL_FALSE;
import static org.lwjgl.opengl.GL11.GL_FRONT_FACE;
import static org.lwjgl.opengl.GL11.glFrontFace;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL20.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL20.glAttachShader;
import static org.lwjgl.opengl.GL20.glCompileShader;
import static org.lwjgl.opengl.GL20.glCreateProgram;
import static org.lwjgl.opengl.GL20.glCreateShader;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glGetProgramInfoLog;
import static org.lwjgl.opengl.GL20.glGetProgrami;
import static org.lwjgl.opengl.GL20.glGetShaderInfoLog;
import static org.lwjgl.opengl.GL20.glGetShaderi;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glLinkProgram;
import static org.lwjgl.opengl.GL20.glShaderSource;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUniformMatrix4fv;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;
import static org.lwjgl.opengl.GL41.glScissorIndexed;
import static org.lwjgl.opengl.GL41.glViewportIndexedf;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;

/** Single-pass cube shadow programs for model instances, using a geometry shader with six invocations. */
final class InitialCubeModels {
    /**
     * Zero means not built; prepare checks only opaqueProgram, because both programs are built
     * together and retired together.
     */
    private static int opaqueProgram;
    private static int texturedProgram;

    static boolean supported() {
        // Disabled when the system property is anything other than "true" (case-insensitive); also
        // requires OpenGL 4.1 for indexed viewports and scissors.
        return Boolean.parseBoolean(System.getProperty("pz3d.initialCubeModels", "true"))
                && GL.getCapabilities().OpenGL41;
    }

    static void prepare() throws Exception {
        if (supported() && opaqueProgram == 0) try {
            opaqueProgram = program(false);
            texturedProgram = program(true);
            CommonDrawPreparation.prepare(true,
                    new CommonDrawPreparation.Draw("initial_cube_opaque", opaqueProgram),
                    new CommonDrawPreparation.Draw("initial_cube_textured", texturedProgram));
        } catch (Exception exception) {
            // If the second program or the preparation step fails, the programs built so far are
            // deleted and both fields reset, so a later prepare starts from scratch.
            retire();
            throw exception;
        }
    }

    static void retire() {
        if (opaqueProgram != 0) glDeleteProgram(opaqueProgram);
        if (texturedProgram != 0) glDeleteProgram(texturedProgram);
        opaqueProgram = texturedProgram = 0;
    }

    private static int program(boolean texturedMode) throws Exception {
        // Names and types are parallel arrays; each name is a vertex output read by the geometry
        // stage and re-emitted as the fragment input of the same name.
        var inputNames = texturedMode ? new String[]{"worldPosition", "uv", "bounds", "isOverlay", "authored"}
                : new String[]{"worldPosition", "worldNormal", "material"};
        var inputTypes = texturedMode ? new String[]{"vec3", "vec2", "vec4", "float", "int"}
                : new String[]{"vec3", "vec3", "vec3"};
        var vertexSource = ShaderSource.read(texturedMode ? "shadow_ground.vert" : "shadow_scene.vert");
        // Renames each input as a whole word in the vertex source, e.g. uv becomes vuv, so vertex
        // outputs match the geometry inputs while the generated geometry outputs keep the names
        // the fragment shader reads.
        for (var name : inputNames) vertexSource = vertexSource.replaceAll("\\b" + name + "\\b", "v" + name);
        var geometry = new StringBuilder("#version 460 core\nlayout(triangles, invocations=6) in;\n"
                + "layout(triangle_strip, max_vertices=3) out;\n"
                + "uniform mat4 cubeProjection[6];\n");
        for (int index = 0; index < inputNames.length; ++index) {
            // In textured mode, inputs after position and uv are passed through without interpolation.
            var qualifier = texturedMode && index >= 2 ? "flat " : "";
            geometry.append(qualifier).append("in ").append(inputTypes[index]).append(" v").append(inputNames[index]).append("[];\n")
                    .append(qualifier).append("out ").append(inputTypes[index]).append(' ').append(inputNames[index]).append(";\n");
        }
        // Each of the six invocations routes its copy of the triangle to viewport gl_InvocationID
        // and projects it with that face's matrix.
        geometry.append("void main(){for(int i=0;i<3;i++){gl_ViewportIndex=gl_InvocationID;"
                + "gl_Position=cubeProjection[gl_InvocationID]*vec4(vworldPosition[i],1);\n");
        for (var name : inputNames) geometry.append(name).append("=v").append(name).append("[i];\n");
        geometry.append("EmitVertex();}EndPrimitive();}");
        int program = glCreateProgram();
        // Shader ids are collected so the finally deletes them after linking or failure; an
        // attached shader is actually freed only once its program is deleted.
        var shaders = new ArrayList<Integer>();
        try {
            String[] sources = {vertexSource, geometry.toString(),
                    ShaderSource.read(texturedMode ? "shadow_ground.frag" : "shadow_scene.frag")};
            int[] stages = {GL_VERTEX_SHADER, GL_GEOMETRY_SHADER, GL_FRAGMENT_SHADER};
            for (int index = 0; index < sources.length; ++index) {
                int shader = glCreateShader(stages[index]);
                shaders.add(shader);
                glShaderSource(shader, GraphicsCapabilities.shader(sources[index]));
                glCompileShader(shader);
                if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE)
                    throw new IllegalStateException(glGetShaderInfoLog(shader));
                glAttachShader(program, shader);
            }
            glLinkProgram(program);
            if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE)
                throw new IllegalStateException(glGetProgramInfoLog(program));
            return program;
        } catch (Exception exception) {
            glDeleteProgram(program);
            throw exception;
        } finally {
            shaders.forEach(GL20::glDeleteShader);
        }
    }

    /** Draws model instance shadows into six side-by-side cube-face viewports in one pass. */
    static int draw(WorldMirror.Scene scene, List<ModelInstances.Group> groups, Vector3f origin,
            Lights.Light light, int centerLike) throws Exception {
        // After the first successful call, prepare only checks the support flag and opaqueProgram.
        prepare();
        // Six 4x4 matrices packed column-major, face N starting at float N*16, e.g. face 2 at 32.
        var matrices = new float[96];
        for (int face = 0; face < 6; ++face) {
            PointShadows.projection(origin, light, face).get(matrices, face * 16);
            // Faces sit in a row of square tiles: with centerLike 512, face 3 covers x 1536 to
            // 2048 and the row is 3072 wide. The matching scissor keeps each face inside its tile.
            glViewportIndexedf(face, face * centerLike, 0, centerLike, centerLike);
            glScissorIndexed(face, face * centerLike, 0, centerLike, centerLike);
        }
        for (var program : new int[]{opaqueProgram, texturedProgram}) {
            glUseProgram(program);
            // Both programs get the same uniforms; a name a program lacks yields location -1,
            // which glUniform calls ignore.
            glUniformMatrix4fv(glGetUniformLocation(program, "cubeProjection"), false, matrices);
            glUniform3f(glGetUniformLocation(program, "geometryOffset"), -scene.ox(), -scene.oy(), -scene.oz());
            glUniform1i(glGetUniformLocation(program, "radialDepth"), 1);
            glUniform3f(glGetUniformLocation(program, "lightOrigin"), origin.x, origin.y, origin.z);
            glUniform1f(glGetUniformLocation(program, "lightRange"), light.radius());
        }
        // The previous winding is restored in the finally, even when drawing throws.
        int oldFrontFace = glGetInteger(GL_FRONT_FACE);
        glFrontFace(GL_CCW);
        try {
            // The geometry shader emits each draw into six faces, so the count is multiplied by
            // six.
            return 6 * ModelInstanceDraws.shadowAll(groups, WorldBuffers.shared.models, new ModelInstanceDraws.Cursor(),
                    opaqueProgram, texturedProgram, null, light.owner(), light.control());
        } finally {
            glFrontFace(oldFrontFace);
        }
    }
}
