// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.animation.TwistableBoneTransform;
import zombie.core.skinnedmodel.visual.AnimalVisual;
import zombie.core.skinnedmodel.visual.HumanVisual;
import zombie.core.skinnedmodel.visual.ItemVisuals;

/** A corpse (human or animal) lying on a square. */
public class IsoDeadBody extends zombie.iso.IsoMovingObject {
    public double angle;
    public boolean animal, fallOnFront, killedByFall;
    public float animalSize = 1f;
    public String animalAnimSet;
    public HumanVisual humanVisual = new HumanVisual();
    public AnimalVisual animalVisual;
    /** The corpse's attached items (as the host's attached-model reader takes them). */
    public Object attachedItems;
    public TwistableBoneTransform[] diedBoneTransforms;
    public AnimationPlayer animationPlayer;

    public double getAngle() { return angle; }
    public boolean isAnimal() { return animal; }
    public float getAnimalSize() { return animalSize; }
    public AnimalVisual getAnimalVisual() { return animalVisual; }
    public HumanVisual getHumanVisual() { return humanVisual; }
    /** The visual of the body: the animal's for animals, else the human one. */
    public Object getVisual() { return animal ? animalVisual : humanVisual; }
    public boolean isFallOnFront() { return fallOnFront; }
    public boolean isKilledByFall() { return killedByFall; }
    public Object getAttachedItems() { return attachedItems; }
    public TwistableBoneTransform[] getDiedBoneTransforms() { return diedBoneTransforms; }

    /** Fills the worn item visuals (the stand-in body wears none). */
    public void getItemVisuals(ItemVisuals out) {}
}
