// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel;

import zombie.core.skinnedmodel.model.Model;

public class ModelManager {
    public static final ModelManager instance = new ModelManager();
    public static boolean noOpenGL;
    /** Loaded models by mesh, texture and static flag. */
    public final java.util.Map<String, Model> models = new java.util.HashMap<>();

    private static String key(String mesh, String texture, boolean isStatic) { return mesh + "|" + texture + "|" + isStatic; }
    public Model tryGetLoadedModel(zombie.scripting.objects.ModelScript script, boolean isStatic) {
        return models.get(key(script.getMeshName(), script.getTextureName(), isStatic));
    }
    /** Records a model to load; it stays not ready until the host fills it. */
    public void loadAdditionalModel(String mesh, String texture, boolean isStatic, String shader) {
        models.computeIfAbsent(key(mesh, texture, isStatic), _ -> {
            var model = new Model();
            model.isStatic = isStatic;
            return model;
        });
    }
    public Model getLoadedModel(String mesh, String texture, boolean isStatic, String shader) { return models.get(key(mesh, texture, isStatic)); }
    public void derefModelInstance(zombie.core.skinnedmodel.model.ModelInstance instance) { if (instance != null) instance.renderRefCount--; }
    public void resetModelInstanceRecurse(zombie.core.skinnedmodel.model.ModelInstance instance, zombie.core.skinnedmodel.advancedanimation.AnimatedModel owner) {}
    public void addEquippedModelInstance(zombie.characters.IsoGameCharacter character, zombie.core.skinnedmodel.model.ModelInstance parent, zombie.inventory.InventoryItem item, String location, zombie.scripting.objects.ModelScript script, boolean lit) {}
    /** Frame and render calls of the host; the mod hooks them. */
    public void update() {}
    public void RenderSkyBox(zombie.core.textures.TextureDraw draw, int shaderId, int userId, int apiId, int bufferId) {}
    public void RenderWater(zombie.core.textures.TextureDraw draw, int shaderId, int userId, int apiId, int bufferId, boolean shore) {}
    public void RenderPuddles(int shaderId, int userId, int apiId, int bufferId) {}
    public void RenderParticles(zombie.core.textures.TextureDraw draw, int userId, int variant) {}
    /** A model slot of a sprite (a vehicle's model lives in it). */
    public static class ModelSlot {
        public Object model;
    }
}
