/*
 * Builds renderable props from the static model an object's sprite declares. capture resolves the
 * sprite's model script, requires it to be static, loads the model if it is not yet loaded, and
 * picks either the model's texture or a sprite override. It then composes a world matrix from the
 * tile position and the sprite's translate, rotate and scale. It returns null whenever any piece
 * is missing or not ready, so such an object yields no prop.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;

import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.textures.Texture;
import zombie.iso.IsoObject;
import zombie.iso.SpriteModel;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.ModelScript;

/**
 * Static models attached to object sprites.
 */
final class WorldProps {
    /**
     * Colour defaults to white (1, 1, 1) and the shadow owner defaults to null in the shorter
     * constructors.
     */
    record Prop(Model model, Texture texture,
                        Matrix4f world, float r, float g, float b,
                        FixtureShadow.Owner owner) {
        Prop(Model model, Texture texture,
             Matrix4f world, float r, float g, float b) {
            this(model, texture, world, r, g, b, null);
        }
        Prop(Model model, Texture texture,
             Matrix4f world) {
            this(model, texture, world, 1f, 1f, 1f);
        }
    }

    /** Returns null unless the object has a ready static model and texture. */
    static Prop capture(IsoObject object, float x, float y, float z) {
        SpriteModel spriteModel = object.getSpriteModel();
        if (spriteModel == null) return null;
        ModelScript script = ScriptManager.instance
                .getModelScript(spriteModel.modelScriptName);
        if (script == null || !script.isStatic) return null;
        ModelManager manager = ModelManager.instance;
        Model model = manager.tryGetLoadedModel(script, true);
        // The load request is followed by a fresh lookup, which may still return a model that is
        // not ready and is rejected below.
        if (model == null) {
            manager.loadAdditionalModel(script.getMeshName(), script.getTextureName(),
                    true, script.getShaderName());
            model = manager.getLoadedModel(script.getMeshName(), script.getTextureName(),
                    true, script.getShaderName());
        }
        if (model == null || !model.isReady() || model.mesh == null || !model.mesh.isReady()) return null;
        Texture texture = model.tex;
        // A texture name containing "media/" is used as a path; any other name is expanded, for
        // example "crate" becomes "media/textures/crate.png".
        if (spriteModel.getTextureName() != null) {
            String name = spriteModel.getTextureName();
            texture = Texture.getSharedTexture(name.contains("media/") ? name
                    : "media/textures/" + name + ".png");
        }
        if (texture == null || !texture.isReady()) return null;

        float offset = object.getRenderYOffset();
        // Objects flagged with a surface offset are raised by their surface height on top of the
        // render Y offset.
        if (object.getProperties() != null && object.getProperties().isSurfaceOffset()) {
            offset += object.getProperties().getSurface();
        }
        // Despite its name, this is the degrees-to-radians factor applied to each rotation angle.
        float degrees = (float) Math.PI / 180f;
        // The sprite translation is divided by 1.5 with x negated, and the pixel offset is
        // converted by dividing by 96 and applying a fixed factor before joining y. Rotation y is
        // negated, and the script scale is multiplied by the sprite scale.
        Matrix4f local = new Matrix4f()
                .translation(-spriteModel.translate.x / 1.5f,
                        (spriteModel.translate.y + offset / 96f * 2.44949f) / 1.5f,
                        spriteModel.translate.z / 1.5f)
                .rotateXYZ(spriteModel.rotate.x * degrees, -spriteModel.rotate.y * degrees,
                        spriteModel.rotate.z * degrees)
                .scale(script.scale * spriteModel.scale);
        // The mesh's own transform is appended after the sprite transform.
        ModelInstanceRenderData.postMultiplyMeshTransform(local, model.mesh);
        // The tile placement is applied after the local transform, so the model is positioned at
        // (x, y, z) with no extra rotation.
        return new Prop(model, texture, ViewMath.model(x, y, z, 0f).mul(local),
                1, 1, 1, FixtureShadow.owner(object));
    }
}
