/*
 * Reports whether a vehicle vertex buffer's format puts tangents before texture coordinates,
 * reading the buffer's private vertexFormat field by reflection and caching the answer per buffer.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

import zombie.core.skinnedmodel.model.VertexBufferObject;

/** Detects whether a native vehicle vertex format places tangents before its texture coordinates. */
final class VehicleVertexLayout {
    /**
     * Resolved at class initialization; if the field is absent, the class fails to load.
     */
    private static final Field vertexFormatField = lookupVertexFormatField();
    /**
     * Weak keys let discarded buffers drop out of the cache.
     */
    private static final WeakHashMap<VertexBufferObject, Boolean> layoutCache = new WeakHashMap<>();

    private static Field lookupVertexFormatField() {
        try {
            Field field = VertexBufferObject.class.getDeclaredField("vertexFormat");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
    }

    static boolean txt(VertexBufferObject vertexBufferObject) {
        // Cache the result per buffer so the reflective read happens once.
        Boolean cached = layoutCache.get(vertexBufferObject);
        if (cached != null) return cached;
        try {
            boolean tangent = txt(
                    (VertexBufferObject.VertexFormat) vertexFormatField.get(vertexBufferObject));
            // A format that throws IllegalArgumentException is never cached, so it throws again on
            // every call.
            layoutCache.put(vertexBufferObject, tangent);
            return tangent;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read native vehicle vertex layout", e);
        }
    }

    /**
     * Texture coordinates at attribute index 2 give false. At index 3, with a tangent at index 2,
     * they give true. Any other layout throws.
     */
    static boolean txt(VertexBufferObject.VertexFormat format) {
        int textureIndex = format.indexOf(VertexBufferObject.VertexType.TextureCoordArray);
        if (textureIndex == 2) return false;
        if (textureIndex == 3
                && format.getElement(2).type == VertexBufferObject.VertexType.TangentArray) {
            return true;
        }
        throw new IllegalArgumentException("Unsupported native vehicle UV attribute: " + textureIndex);
    }

    private VehicleVertexLayout() {}
}
