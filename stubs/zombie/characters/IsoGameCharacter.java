// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters;

public class IsoGameCharacter extends zombie.iso.IsoMovingObject {
    public IsoGameCharacter() {}
    public zombie.vehicles.BaseVehicle vehicle;
    public zombie.vehicles.BaseVehicle getVehicle() { return vehicle; }
    public boolean seatedInVehicle;
    public boolean isSeatedInVehicle() { return seatedInVehicle; }
    public boolean dead;
    public boolean isDead() { return dead; }
    public zombie.core.skinnedmodel.model.ModelInstanceTextureCreator textureCreator;
    public zombie.core.skinnedmodel.model.ModelInstanceTextureCreator getTextureCreator() { return textureCreator; }
    public void setTextureCreator(zombie.core.skinnedmodel.model.ModelInstanceTextureCreator creator) { textureCreator = creator; }
    public zombie.core.skinnedmodel.model.ModelInstance primaryHandModel;
    public zombie.core.skinnedmodel.model.ModelInstance secondaryHandModel;
    public zombie.core.skinnedmodel.model.ModelInstance model;
    public zombie.core.skinnedmodel.model.ModelInstance getModel() { return model; }
    public boolean falling;
    public boolean isbFalling() { return falling; }
    public boolean sneaking;
    public boolean isSneaking() { return sneaking; }
    /** Animation variables by name. */
    public final java.util.Map<String, Object> variables = new java.util.HashMap<>();
    public boolean getVariableBoolean(String name) { return Boolean.TRUE.equals(variables.get(name)) || "true".equals(variables.get(name)); }
    public void setVariable(String name, boolean value) { variables.put(name, value); }
    public void clearVariable(String name) { variables.remove(name); }
    public float getForwardDirectionX() { return forwardDirection.x; }
    public float getForwardDirectionY() { return forwardDirection.y; }
    public boolean onFloor;
    public boolean isOnFloor() { return onFloor; }
    public java.lang.String actionStateName;
    public java.lang.String getActionStateName() { return actionStateName; }
    public boolean aiming;
    public boolean isAiming() { return aiming; }
    public double targetVerticalAimAngle;
    public double getTargetVerticalAimAngle() { return targetVerticalAimAngle; }
    public final zombie.iso.Vector2 forwardDirection = new zombie.iso.Vector2();
    public zombie.iso.Vector2 getForwardDirection() { return forwardDirection; }
    /**
     * Always false in this stub whatever the argument, while the game's character checks for trees
     * around it.
     */
    public boolean isInTrees2(boolean a0) { return false; }
    public final java.util.ArrayList<zombie.characters.CharacterTimedActions.BaseAction> characterActions = new java.util.ArrayList<>();
    public java.util.ArrayList<zombie.characters.CharacterTimedActions.BaseAction> getCharacterActions() { return characterActions; }
    public boolean vehicleCollision;
    public boolean isVehicleCollision() { return vehicleCollision; }
    public boolean knockedDown;
    public boolean isKnockedDown() { return knockedDown; }
    public boolean gettingUp;
    public boolean isGettingUp() { return gettingUp; }
    public boolean ragdollSimulationActive;
    public boolean isRagdollSimulationActive() { return ragdollSimulationActive; }
    public zombie.inventory.InventoryItem primaryHandItem;
    public zombie.inventory.InventoryItem getPrimaryHandItem() { return primaryHandItem; }
    public zombie.inventory.InventoryItem secondaryHandItem;
    public zombie.inventory.InventoryItem getSecondaryHandItem() { return secondaryHandItem; }
    public boolean running;
    public boolean isRunning() { return running; }
    public boolean sprinting;
    public boolean isSprinting() { return sprinting; }
    public boolean ignoreMovement;
    public boolean getIgnoreMovement() { return ignoreMovement; }
    public void setTargetAndCurrentDirection(float x, float y) { forwardDirection.set(x, y); }
    private zombie.ui.TextDrawObject userName = new zombie.ui.TextDrawObject();
    private zombie.ui.TextDrawObject haloNote = new zombie.ui.TextDrawObject();
    public boolean sceneCulled;
    public void setSceneCulled(boolean culled) { sceneCulled = culled; }
    public boolean isSceneCulled() { return sceneCulled; }
    public void faceLocation(float x, float y) { forwardDirection.set(x - getX(), y - getY()); }
    public void triggerContextualAction(String action, Object... params) {}
    /** Update and render steps the host calls; the mod hooks them. */
    public void update() {}
    /** Draws last over the world; the character's name is drawn inside it. */
    @Override public void renderlast() { userName.AddBatchedDraw(0, 0, true); }
    public void postUpdateAnimating() {}
    public boolean allowsInvisibleAnimationSkips() { return false; }
    public static class TorchInfo {
        public TorchInfo() {}
        /**
         * Makes a fresh TorchInfo on each call and release below does nothing, while the game's
         * TorchInfo is taken from and returned to a pool.
         */
        public static TorchInfo alloc() { return new TorchInfo(); }
        public void set(zombie.characters.IsoPlayer player, zombie.inventory.InventoryItem item) {
            x = player.getX();
            y = player.getY();
            z = player.getZ();
            dist = item.getLightDistance();
            strength = item.getLightStrength();
            dot = item.getTorchDot();
            r = item.getColorRed();
            g = item.getColorGreen();
            b = item.getColorBlue();
        }
        public float angleX;
        public float angleY;
        public float dist;
        public float strength;
        public float r;
        public float g;
        public float b;
        public static void release(zombie.characters.IsoGameCharacter.TorchInfo a0) {}
        public float x;
        public float y;
        public float z;
        public float dot;
    }
}
