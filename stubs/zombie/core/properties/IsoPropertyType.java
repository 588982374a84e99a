// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.properties;

public enum IsoPropertyType { LIGHT_RADIUS, RED_LIGHT, GREEN_LIGHT, BLUE_LIGHT }
