// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

/** A transient render effect on an object. */
public class ObjectRenderEffects {
}
