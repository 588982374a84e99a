// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.animals;

/** An animal kind's definition (its shadow width). */
public class AnimalDefinitions {
    public float shadoww;
}
