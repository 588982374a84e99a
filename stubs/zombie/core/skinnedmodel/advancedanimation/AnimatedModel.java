// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.advancedanimation;

public class AnimatedModel {
    public AnimatedModel() {}
    public zombie.core.skinnedmodel.model.ModelInstance modelInstance;
    public zombie.core.skinnedmodel.model.ModelInstance getModelInstance() { return modelInstance; }
    public org.joml.Vector3fc scale;
    public org.joml.Vector3fc getScale() { return scale; }
    public zombie.core.skinnedmodel.animation.AnimationPlayer animationPlayer;
    public zombie.core.skinnedmodel.animation.AnimationPlayer getAnimationPlayer() { return animationPlayer; }
    /**
     * Empty in this stub, so the model never animates and readyToRender changes only when it is
     * set directly; the game's update advances the model.
     */
    public void update() {}
    public boolean readyToRender;
    public boolean isReadyToRender() { return readyToRender; }
    public boolean animate;
    public void setAnimate(boolean value) { this.animate = value; }
    public java.lang.Object animSetName;
    public void setAnimSetName(java.lang.Object value) { this.animSetName = value; }
    public java.lang.String state;
    public void setState(java.lang.String value) { this.state = value; }
    /**
     * The variable is dropped in this stub, so nothing can read it back.
     */
    public void setVariable(java.lang.String a0, java.lang.Object a1) {}
    public zombie.characters.AttachedItems.AttachedModelNames attachedModelNames;
    public void setAttachedModelNames(zombie.characters.AttachedItems.AttachedModelNames value) { this.attachedModelNames = value; }
    public void setModelData(java.lang.Object a0, zombie.core.skinnedmodel.visual.ItemVisuals a1) {}
    public java.lang.Object angle;
    public void setAngle(java.lang.Object value) { this.angle = value; }
    public java.lang.Object visual;
    public java.lang.Object getVisual() { return visual; }
    /**
     * Empty in this stub, so animationPlayer stays set; the game's call releases the player.
     */
    public void releaseAnimationPlayer() {}
    public static class AnimatedModelInstanceRenderData {
        public AnimatedModelInstanceRenderData() {}
        public zombie.core.skinnedmodel.model.Model model;
        public java.nio.FloatBuffer matrixPalette;
        public org.joml.Matrix4f xfrm = new org.joml.Matrix4f();
        /** The instance's pose: xfrm back to identity, the anim player's skin transforms into the palette (skinned models). */
        public void initModel(zombie.core.skinnedmodel.model.ModelInstance instance, zombie.core.skinnedmodel.advancedanimation.AnimatedModel.AnimatedModelInstanceRenderData parent) {
            xfrm.identity();
            modelInstance = instance;
            this.parent = parent;
            var player = instance.animPlayer;
            if (instance.model.isStatic || player == null || player.skinTransforms == null) return;
            if (matrixPalette == null || matrixPalette.capacity() < player.skinTransforms.length * 16)
                matrixPalette = org.lwjgl.BufferUtils.createFloatBuffer(player.skinTransforms.length * 16);
            matrixPalette.clear();
            for (var transform : player.skinTransforms) transform.store(matrixPalette);
            matrixPalette.flip();
        }
        /** Places the instance at its parent bone: xfrm (kept transposed) = parent's xfrm times the bone's model transform. */
        public void transformToParent(zombie.core.skinnedmodel.advancedanimation.AnimatedModel.AnimatedModelInstanceRenderData parent) {
            if (parent == null || parent.modelInstance == null || parent.modelInstance.animPlayer == null) return;
            var player = parent.modelInstance.animPlayer;
            int bone = player.getSkinningBoneIndex(modelInstance.parentBoneName, -1);
            if (bone < 0) return;
            var b = player.getModelTransformAt(bone);
            xfrm.set(parent.xfrm).transpose().mul(new org.joml.Matrix4f(b.m00, b.m01, b.m02, b.m03, b.m10, b.m11, b.m12, b.m13,
                    b.m20, b.m21, b.m22, b.m23, b.m30, b.m31, b.m32, b.m33).transpose()).transpose();
        }
        public zombie.core.skinnedmodel.model.ModelInstance modelInstance;
        public java.lang.Object tex;
        public java.lang.Object parent;
    }
}
