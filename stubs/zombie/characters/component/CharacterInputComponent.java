// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.component;

/** The input state of a character (the host sets the flags). */
public class CharacterInputComponent {
    public Object owner;
    public int joypadBind = -1;
    public boolean forward, backward, left, right, aim, crouch, run, sprint, attack, melee, manualFloorAttack, buildReleased, allowRun = true;
    public final zombie.iso.Vector2 inputMoveVector = new zombie.iso.Vector2();
    public <T> T tryGetECSOwnerEntityAs(Class<T> type) { return type.isInstance(owner) ? type.cast(owner) : null; }
    public int getJoypadBind() { return joypadBind; }
    public boolean isAllowRun() { return allowRun; }
    /** Per-frame input step; the mod hooks it. */
    public void frameStep() {}
    public boolean isForwardKeyDown() { return forward; }
    public boolean isBackwardKeyDown() { return backward; }
    public boolean isLeftKeyDown() { return left; }
    public boolean isRightKeyDown() { return right; }
    public boolean isAimKeyDownInternal() { return aim; }
    public boolean isCrouchButtonDown() { return crouch; }
    public boolean isRunButtonDown() { return run; }
    public boolean isSprintButtonDown() { return sprint; }
    public boolean isAttackButtonDown() { return attack; }
    public boolean isMeleeButtonDown() { return melee; }
    public boolean isManualFloorAtkButtonDown() { return manualFloorAttack; }
    public boolean isBuildButtonReleased() { return buildReleased; }
    public zombie.iso.Vector2 getInputMoveVector() { return inputMoveVector; }
}
