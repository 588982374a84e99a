// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters;

public class IsoPlayer extends zombie.characters.IsoGameCharacter {
    public IsoPlayer() {}
    public static zombie.characters.IsoPlayer instance;
    public static zombie.characters.IsoPlayer getInstance() { return instance; }
    public boolean draggingCorpse;
    public boolean isDraggingCorpse() { return draggingCorpse; }
    public void setBlockMovement(boolean value) { this.blockMovement = value; }
    public boolean animatingBackwards;
    public boolean isAnimatingBackwards() { return animatingBackwards; }
    public zombie.core.skinnedmodel.BaseGrappleable wrappedGrappleable;
    public zombie.core.skinnedmodel.BaseGrappleable getWrappedGrappleable() { return wrappedGrappleable; }
    public zombie.audio.parameters.ParameterMeleeHitSurface.Material meleeHitSurface;
    public void setMeleeHitSurface(zombie.audio.parameters.ParameterMeleeHitSurface.Material value) { this.meleeHitSurface = value; }
    public zombie.characters.BaseCharacterSoundEmitter emitter = new zombie.characters.BaseCharacterSoundEmitter();
    public zombie.characters.BaseCharacterSoundEmitter getEmitter() { return emitter; }
    public fmod.fmod.BaseSoundListener soundListener;
    public final java.util.Set<zombie.scripting.objects.CharacterTrait> traits = new java.util.HashSet<>();
    public boolean hasTrait(zombie.scripting.objects.CharacterTrait trait) { return traits.contains(trait); }
    public int playerNum;
    public int getPlayerNum() { return playerNum; }
    public zombie.iso.IsoCell cell;
    public zombie.iso.IsoCell getCell() { return cell; }
    /** Adds the items this player holds that emit light to the list and returns it. */
    public java.util.ArrayList<zombie.inventory.InventoryItem> getActiveLightItems(java.util.ArrayList<zombie.inventory.InventoryItem> items) {
        if (primaryHandItem != null && primaryHandItem.isEmittingLight()) items.add(primaryHandItem);
        if (secondaryHandItem instanceof zombie.inventory.InventoryItem item && item.isEmittingLight()) items.add(item);
        return items;
    }
    public zombie.core.physics.BallisticsController ballisticsController;
    public zombie.core.physics.BallisticsController getBallisticsController() { return ballisticsController; }
    /** Local players by index; the host fills them. */
    public static final IsoPlayer[] players = new IsoPlayer[4];
    public static int numPlayers = 1;
    public boolean dirtyRecalcGridStack;
    public boolean isHandItem(zombie.inventory.InventoryItem item) { return item != null && (item == primaryHandItem || item == secondaryHandItem); }
    public boolean activeModel;
    public boolean hasActiveModel() { return activeModel; }
    public void checkUpdateModelTextures() {}
    public static int playerIndex;
    public static int getPlayerIndex() { return playerIndex; }
    public boolean grappling;
    public boolean isGrappling() { return grappling; }
    public boolean timedActions;
    public boolean hasTimedActions() { return timedActions; }
    public boolean ignoreContextKey;
    public boolean isIgnoreContextKey() { return ignoreContextKey; }
    public boolean blockMovement;
    public boolean isBlockMovement() { return blockMovement; }
    public float timePressedContext;
    public void setIgnoreContextKey(boolean value) { this.ignoreContextKey = value; }
    public void doContext() {}
    public boolean playerMoving;
    public boolean isPlayerMoving() { return playerMoving; }
    public boolean attackStarted;
    public boolean isAttackStarted() { return attackStarted; }
    public boolean doShove;
    public boolean isDoShove() { return doShove; }
    public void setTargetVerticalAimAngle(float value) { this.targetVerticalAimAngle = (double) value; }
    public boolean weaponReady;
    public boolean isWeaponReady() { return weaponReady; }
    public void setDoShove(boolean value) { this.doShove = value; }
    public boolean doGrapple;
    public void setDoGrapple(boolean value) { this.doGrapple = value; }
    public void AttemptAttack(float a0) {}
    public boolean authorizedHandToHandAction;
    public boolean isAuthorizedHandToHandAction() { return authorizedHandToHandAction; }
    public boolean lastAttackHandToHand;
    public boolean wasLastAttackHandToHand() { return lastAttackHandToHand; }
    public void setMeleeDelay(float value) { this.meleeDelay = (int) value; }
    public int meleeDelay;
    public int getMeleeDelay() { return meleeDelay; }
    public boolean bannedAttacking;
    public boolean isBannedAttacking() { return bannedAttacking; }
    public boolean authorizedHandToHand;
    public boolean isAuthorizedHandToHand() { return authorizedHandToHand; }
    public boolean performingAttackAnimation;
    public boolean isPerformingAttackAnimation() { return performingAttackAnimation; }
    public boolean canAttack;
    public boolean CanAttack() { return canAttack; }
    public boolean isCurrentState(Object state) { return state != null && state == currentState; }
    public int recoilDelay;
    public int getRecoilDelay() { return recoilDelay; }
    public java.lang.String fireMode;
    public java.lang.String getFireMode() { return fireMode; }
    public zombie.ai.State currentState;
    public zombie.ai.State getCurrentState() { return currentState; }
    public float getVariableFloat(String name, float otherwise) { return variables.get(name) instanceof Number n ? n.floatValue() : otherwise; }
    public final zombie.audio.parameters.ParameterCharacterMovementSpeed parameterCharacterMovementSpeed = new zombie.audio.parameters.ParameterCharacterMovementSpeed();
    public zombie.audio.parameters.ParameterCharacterMovementSpeed getParameterCharacterMovementSpeed() { return parameterCharacterMovementSpeed; }
    public zombie.characters.action.ActionContext actionContext;
    public zombie.characters.action.ActionContext getActionContext() { return actionContext; }
    /**
     * Closing and opening a window do nothing here, while the game puts the player into the
     * matching window state for that window.
     */
    public void closeWindow(zombie.iso.objects.IsoWindow a0) {}
    public void openWindow(zombie.iso.objects.IsoWindow a0) {}
    public boolean moving;
    public void setMoving(boolean value) { this.moving = value; }
    public void setRunning(boolean value) { this.running = value; }
    public void setSprinting(boolean value) { this.sprinting = value; }
    public void setIsAiming(boolean value) { this.aiming = value; }
    public boolean justMoved;
    public void setJustMoved(boolean value) { this.justMoved = value; }
    /**
     * Climbing through a window, frame or fence does nothing in this stub, while the game starts
     * the climb for the player.
     */
    public void climbThroughWindow(zombie.iso.IsoObject a0) {}
    public void climbThroughWindowFrame(zombie.iso.objects.IsoWindowFrame a0) {}
    public boolean ignoreAutoVault;
    public boolean isIgnoreAutoVault() { return ignoreAutoVault; }
    public void climbOverFence(zombie.iso.IsoDirections a0) {}
    /**
     * Both wall checks always return false and move nothing here, while the game tests the wall in
     * that direction and can start the climb.
     */
    public boolean canClimbOverWall(zombie.iso.IsoDirections a0) { return false; }
    public boolean climbOverWall(zombie.iso.IsoDirections a0) { return false; }
    public zombie.vehicles.BaseVehicle useableVehicle;
    public zombie.vehicles.BaseVehicle getUseableVehicle() { return useableVehicle; }
    public zombie.inventory.ItemContainer inventory = new zombie.inventory.ItemContainer();
    public zombie.inventory.ItemContainer getInventory() { return inventory; }
    public void resetEquippedHandsModels() {}
    public String getVariableString(String name) { Object value = variables.get(name); return value == null ? null : value.toString(); }
    public boolean turning;
    public boolean isTurning() { return turning; }
    public boolean turningAround;
    public boolean isTurningAround() { return turningAround; }
    public boolean turning90;
    public boolean isTurning90() { return turning90; }
    public boolean beTurning;
    public boolean shouldBeTurning() { return beTurning; }
    public boolean pathing;
    public boolean isPathing() { return pathing; }
    public boolean autoWalk;
    public boolean isAutoWalk() { return autoWalk; }
    public void Callout(boolean a0) {}
    public java.lang.Object path2;
    public java.lang.Object getPath2() { return path2; }
    public boolean localPlayer;
    public boolean isLocalPlayer() { return localPlayer; }
    public boolean npc;
    public boolean isNpc() { return npc; }
    public int getIndex() { return playerNum; }
    public final zombie.util.list.PZArrayList<zombie.network.fields.hit.HitInfo> hitInfoList = new zombie.util.list.PZArrayList<>();
    public zombie.util.list.PZArrayList<zombie.network.fields.hit.HitInfo> getHitInfoList() { return hitInfoList; }
    public boolean anyAimKeyDown;
    public boolean isAnyAimKeyDown() { return anyAimKeyDown; }
    public String collideType;
    public String getCollideType() { return collideType; }
    public boolean collidedN;
    public void setCollidedN(boolean value) { this.collidedN = value; }
    public boolean collidedS;
    public void setCollidedS(boolean value) { this.collidedS = value; }
    public boolean collidedW;
    public void setCollidedW(boolean value) { this.collidedW = value; }
    public boolean collidedE;
    public void setCollidedE(boolean value) { this.collidedE = value; }
    public void setCollideType(String value) { collideType = value; }
    public float lastCollideTime;
    public void setLastCollideTime(float value) { this.lastCollideTime = value; }
    /** State variables by key. */
    public final java.util.Map<Object, Object> stateVariables = new java.util.HashMap<>();
    public Object get(Object key) { return stateVariables.get(key); }
    public zombie.iso.areas.IsoBuilding building;
    public zombie.iso.areas.IsoBuilding getBuilding() { return building; }
    public void smashWindow(zombie.iso.objects.IsoWindow a0) {}
    public final zombie.iso.Vector2 aimVector = new zombie.iso.Vector2();
    public final zombie.iso.Vector2 inputMoveVector = new zombie.iso.Vector2();
    public zombie.iso.Vector2 getAimVector(zombie.iso.Vector2 out) { out.set(aimVector.x, aimVector.y); return out; }
    public zombie.iso.Vector2 calculateAimVector(zombie.iso.Vector2 out) { return getAimVector(out); }
    public zombie.iso.Vector2 getInputMoveVector() { return inputMoveVector; }
    public void performContextualAction(zombie.characters.ContextualAction action) {}
    /** Update steps the host calls; the mod hooks them. */
    @Override public void update() {}
    public void updateWhileInVehicle() {}
}
