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
    public void update() {}
    public boolean readyToRender;
    public boolean isReadyToRender() { return readyToRender; }
    public boolean animate;
    public void setAnimate(boolean value) { this.animate = value; }
    public java.lang.Object animSetName;
    public void setAnimSetName(java.lang.Object value) { this.animSetName = value; }
    public java.lang.String state;
    public void setState(java.lang.String value) { this.state = value; }
    public void setVariable(java.lang.String a0, java.lang.Object a1) {}
    public zombie.characters.AttachedItems.AttachedModelNames attachedModelNames;
    public void setAttachedModelNames(zombie.characters.AttachedItems.AttachedModelNames value) { this.attachedModelNames = value; }
    public void setModelData(java.lang.Object a0, zombie.core.skinnedmodel.visual.ItemVisuals a1) {}
    public java.lang.Object angle;
    public void setAngle(java.lang.Object value) { this.angle = value; }
    public java.lang.Object visual;
    public java.lang.Object getVisual() { return visual; }
    public void releaseAnimationPlayer() {}
    public static class AnimatedModelInstanceRenderData {
        public AnimatedModelInstanceRenderData() {}
        public zombie.core.skinnedmodel.model.Model model;
        public java.nio.FloatBuffer matrixPalette;
        public org.joml.Matrix4f xfrm = new org.joml.Matrix4f();
        public void initModel(zombie.core.skinnedmodel.model.ModelInstance a0, zombie.core.skinnedmodel.advancedanimation.AnimatedModel.AnimatedModelInstanceRenderData a1) {}
        public void transformToParent(zombie.core.skinnedmodel.advancedanimation.AnimatedModel.AnimatedModelInstanceRenderData a0) {}
        public zombie.core.skinnedmodel.model.ModelInstance modelInstance;
        public java.lang.Object tex;
        public java.lang.Object parent;
    }
}
