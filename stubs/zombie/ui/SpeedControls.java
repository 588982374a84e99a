// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class SpeedControls {
    public int currentGameSpeed = 1;
    public void ButtonClicked(String name) {}
    public int getCurrentGameSpeed() { return currentGameSpeed; }
    public void SetCurrentGameSpeed(int speed) { currentGameSpeed = speed; }
}
