/*
 * Plays weapon impact sounds on the player's emitter and keeps the FMOD 3D listener aligned with
 * the controller's view. meleeImpact chooses its sound through impactSound. update builds the
 * listener orientation from forward and up.
 */
package com.melroro.pz3d;

import fmod.fmod.BaseSoundListener;
import fmod.javafmod;

import org.joml.Vector3f;

import zombie.audio.parameters.ParameterMeleeHitSurface;
import zombie.characters.BaseCharacterSoundEmitter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.Core;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameServer;
import zombie.scripting.objects.CharacterTrait;

final class Audio {
  /**
   * Floor hits use the weapon's floor sound when it is non-blank; every other case falls back to
   * the zombie hit sound.
   */
  static String impactSound(HandWeapon weapon, boolean floor) {
    String floorSound = floor ? weapon.getHitFloorSound() : null;
    return floorSound == null || floorSound.isBlank() ? weapon.getZombieHitSound() : floorSound;
  }

  static void meleeImpact(IsoPlayer player, IsoZombie zombie, HandWeapon weapon, boolean floor) {
    String sound = impactSound(weapon, floor);
    if (sound == null || sound.isBlank()) return;
    player.setMeleeHitSurface(ParameterMeleeHitSurface.Material.Body);
    BaseCharacterSoundEmitter emitter = player.getEmitter();
    // Stop the swing sound so the impact plays on its own.
    if (weapon.getSwingSound() != null) emitter.stopSoundByName(weapon.getSwingSound());
    long event = emitter.playSoundImpl(sound, null);
    // The event parameter is 2 for a dead zombie, 1 for a knocked-down one and 0 otherwise.
    emitter.setParameterValueByName(event, "CharacterHitResult",
        zombie.isDead() ? 2 : zombie.isKnockedDown() ? 1 : 0);
    System.out.println("[pz3d] Melee sound=" + sound + " event=" + event + " floor=" + floor);
  }

  static Vector3f forward(float yaw, float pitch) {
    // Yaw turns within the XY plane and pitch lifts along Z. The Z component is scaled by
    // 3/2.44949 before normalizing.
    return new Vector3f((float) (Math.cos(yaw) * Math.cos(pitch)), (float) (Math.sin(yaw) * Math.cos(pitch)),
        (float) Math.sin(pitch) * 3f / 2.44949f).normalize();
  }

  static Vector3f up(float yaw, Vector3f forward) {
    // Crosses forward with the horizontal vector perpendicular to yaw. At pitch 0 this yields (0,
    // 0, 1).
    return new Vector3f(forward).cross(new Vector3f(-(float) Math.sin(yaw), (float) Math.cos(yaw), 0f)).normalize();
  }

  static void update(BaseSoundListener listener, IsoPlayer selectedMachine, Controller input) {
    // Skips servers, disabled sound, a listener that is not the selected player's, and deaf
    // players.
    if (GameServer.server || Core.soundDisabled || listener != selectedMachine.soundListener ||
        selectedMachine.hasTrait(CharacterTrait.DEAF)) return;
    Vector3f front = forward(input.yaw, input.pitch), top = up(input.yaw, front);
    // Listener 0 is placed at the controller's x and y and the player's level times 3, with zero
    // velocity.
    javafmod.FMOD_Studio_Listener3D(0, input.x, input.y, selectedMachine.getZ() * 3f, 0f, 0f, 0f,
        front.x, front.y, front.z, top.x, top.y, top.z);
  }

  private Audio() {
  }
}
