// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

public class VertexBufferObject {
    private Vbo handle = new Vbo();
    private VertexFormat vertexFormat = new VertexFormat();
    /** Uploads the vertices (laid out as the format says) and triangle indices into GL buffers, as the host does on loading a mesh. */
    public VertexBufferObject(VertexFormat format, float[] vertices, int[] indices) {
        vertexFormat = format;
        handle.vboId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, handle.vboId);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        handle.eboId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, handle.eboId);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
        handle.numElements = indices.length;
    }
    /** Draws the mesh with the bound program: element i of the format feeds attribute i (floats); nothing without uploaded buffers. */
    public void Draw(Object shader) {
        if (handle.vboId == 0) return;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, handle.vboId);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, handle.eboId);
        for (int i = 0; i < vertexFormat.elements.size(); i++) {
            var element = vertexFormat.elements.get(i);
            int size = switch (element.type) { case TextureCoordArray -> 2; case BlendWeightArray, BlendIndexArray -> 4; default -> 3; };
            GL20.glEnableVertexAttribArray(i);
            GL20.glVertexAttribPointer(i, size, GL11.GL_FLOAT, false, vertexFormat.stride, element.byteOffset);
        }
        GL11.glDrawElements(GL11.GL_TRIANGLES, handle.numElements, GL11.GL_UNSIGNED_INT, 0);
    }
    public static class Vbo {
        public int numElements;
        public int vboId;
        public int eboId;
    }
    public static class VertexFormat {
        public final java.util.ArrayList<VertexElement> elements = new java.util.ArrayList<>();
        public int stride;
        public int indexOf(VertexType type) {
            for (int i = 0; i < elements.size(); i++) if (elements.get(i).type == type) return i;
            return -1;
        }
        public VertexElement getElement(int index) { return elements.get(index); }
        public int getStride() { return stride; }
    }
    public static class VertexElement {
        public VertexType type;
        public int byteOffset;
    }
    public enum VertexType { VertexArray, TangentArray, TextureCoordArray, BlendWeightArray, BlendIndexArray, NormalArray }
}
