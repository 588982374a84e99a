// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class VertexBufferObject {
    private Vbo handle = new Vbo();
    private VertexFormat vertexFormat = new VertexFormat();
    /** Draws the mesh with the bound program (host rendering is not rebuilt). */
    public void Draw(Object shader) {}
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
    public enum VertexType { VertexArray, TangentArray, TextureCoordArray, BlendWeightArray, BlendIndexArray }
}
