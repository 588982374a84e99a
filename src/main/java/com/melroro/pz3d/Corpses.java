/*
 * Keeps posed, textured animated models for the 64 dead bodies nearest a point, in static maps
 * shared by all callers. update sorts the given list in place, closes entries that fell out of
 * range, and builds or reuses one Entry per selected body. Each Entry is keyed by an appearance
 * hash, so changed clothing or skin forces a rebuild. Entries pose once their model is ready:
 * settle retries the unposed ones, visible returns a snapshot, and clear closes everything.
 */
package com.melroro.pz3d;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zombie.characters.AttachedItems.AttachedModelNames;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.animation.TwistableBoneTransform;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.visual.AnimalVisual;
import zombie.core.skinnedmodel.visual.ItemVisuals;
import zombie.iso.Vector2;
import zombie.iso.objects.IsoDeadBody;
import zombie.util.IPooledObject;
import zombie.util.Pool;

/** Keeps posed animated models for the dead bodies nearest the player. */
final class Corpses {
    static final class Entry {
        /**
         * appearance is the hash the rig was built for; releasedPose is captured at construction
         * and released with the rig in close.
         */
        final IsoDeadBody body; final OwnedModel rig; final int appearance; boolean posed; final TwistableBoneTransform[] releasedPose;
        volatile boolean rendered;
        Entry(IsoDeadBody b, OwnedModel r, int appearance){body=b; rig=r; this.appearance=appearance; releasedPose=Corpses.releasedPose(b);}
        void close(){ rig.close(); Pool.tryRelease((IPooledObject[]) releasedPose);}
        IsoDeadBody body(){return body;}
        OwnedModel rig(){return rig;}
        /**
         * The facing is refreshed on every call, but posing stops once posed is set. Until the
         * model reports ready the method returns without setting posed, so later update or settle
         * calls retry.
         */
        void update(ItemVisuals v){AnimatedModel m=rig.animated; m.getAnimationPlayer().setTargetAndCurrentDirection((float)Math.cos(body.getAngle()),(float)Math.sin(body.getAngle())); if(posed) return; m.update(); if(!m.isReadyToRender()) return;
        // Stored death bones come before the captured pose. With neither, or with a bone-count
        // mismatch, the rig keeps its initial state but is still textured and marked posed.
        TwistableBoneTransform[] pose=body.getDiedBoneTransforms(); if(pose==null) pose=releasedPose; if(pose!=null&&pose.length>0&&!m.getAnimationPlayer().isBoneCountMismatched(pose)){AnimationPlayer p=m.getAnimationPlayer(); p.stopAll(); AnimationTrack t=p.play("DeathPose",true,true,-1); if(t!=null){t.setBlendWeight(1); t.initRagdollTransforms(pose); p.Update(0);}}
        rig.textures(v); posed=true;}
    }
    /**
     * Identity maps key bodies by reference, not by equals.
     */
    private static final IdentityHashMap<IsoDeadBody,Entry> entriesByBody=new IdentityHashMap<>();
    /**
     * Bodies whose setup threw are skipped until they leave the nearest 64. retainAll then forgets
     * them, so a later return retries them.
     */
    private static final Set<IsoDeadBody> failedBodies=Collections.newSetFromMap(new IdentityHashMap<>());
    static List<Entry> visible(){return List.copyOf(entriesByBody.values());}
    /**
     * Each unposed entry gets fresh item visuals because Entry.update textures the rig from them.
     */
    static void settle(){for(Entry e:entriesByBody.values()) if(!e.posed){ItemVisuals v=new ItemVisuals(); e.body.getItemVisuals(v); e.update(v);}}

    static void update(List<IsoDeadBody>bodies,float px,float py){
        // The caller's list is reordered by horizontal distance to (px, py).
        bodies.sort(Comparator.comparingDouble(b->Math.hypot(b.getX()-px,b.getY()-py)));
        Set<IsoDeadBody> selection=Collections.newSetFromMap(new IdentityHashMap<>());
        selection.addAll(bodies.subList(0,Math.min(64,bodies.size())));
        for(Iterator<Map.Entry<IsoDeadBody,Entry>> it=entriesByBody.entrySet().iterator();it.hasNext();){Map.Entry<IsoDeadBody,Entry> e=it.next(); if(!selection.contains(e.getKey())){e.getValue().close(); it.remove();}}
        failedBodies.retainAll(selection);
        for(IsoDeadBody b:selection){
            if(failedBodies.contains(b)) continue;
            OwnedModel rig=null;
            try{
                ItemVisuals itemVisuals=new ItemVisuals(); b.getItemVisuals(itemVisuals);
                int key;
                // Animals key on model, skin, rot stage, size and animation set; humans key on the
                // item visuals plus 31 times the skin texture hash.
                if(b.isAnimal()){AnimalVisual animalVisual=b.getAnimalVisual(); Model model=animalVisual.getModel(); key=Objects.hash(model,animalVisual.getSkinTexture(),animalVisual.animalRotStage,b.getAnimalSize(),b.animalAnimSet);}
                else key=itemVisuals.hashCode()+31*Objects.hashCode(b.getHumanVisual().getSkinTexture());
                Entry e=entriesByBody.get(b);
                // A matching key reuses the rig; a different key closes it and builds a new one
                // below.
                if(e!=null&&e.appearance==key){e.update(itemVisuals); continue;}
                if(e!=null){entriesByBody.remove(b); e.close();}
                // Animation is off so the rig holds the death pose instead of playing.
                rig=new OwnedModel(); AnimatedModel am=rig.animated; am.setAnimate(false);
                am.setAnimSetName(b.isAnimal()?b.animalAnimSet:"zombie"); am.setState(b.isAnimal()?"deadbody":"onground"); am.setVariable("FallOnFront",b.isFallOnFront()); am.setVariable("KilledByFall",b.isKilledByFall());
                AttachedModelNames attachedModelNames=new AttachedModelNames(); attachedModelNames.initFrom(b.getAttachedItems()); am.setAttachedModelNames(attachedModelNames);
                am.setModelData(b.getVisual(),itemVisuals); am.setAngle(new Vector2().setLengthAndDirection(b.getAngle(),1)); am.update();
                e=new Entry(b,rig,key); entriesByBody.put(b,e); e.update(itemVisuals);
            }catch(Throwable error){Entry e=entriesByBody.remove(b); if(e!=null) e.close(); if(rig!=null) rig.close(); failedBodies.add(b); System.err.println("[pz3d] Corpse model unavailable at "+b.getX()+","+b.getY()); error.printStackTrace();}
        }
    }
    static void clear(){for(Entry e:entriesByBody.values()) e.close(); entriesByBody.clear(); failedBodies.clear();}

    /**
     * Returns a pooled copy of the live bones only when there are no stored death bones, the
     * player is ready and its character is a zombie reanimated for grapple only; otherwise returns
     * null.
     */
    static TwistableBoneTransform[] releasedPose(IsoDeadBody body) {
        AnimationPlayer player = body.animationPlayer;
        IsoGameCharacter character;
        if (body.getDiedBoneTransforms() == null && player != null && player.isReady()
                && (character = player.getIsoGameCharacter()) instanceof IsoZombie && ((IsoZombie) character).isReanimatedForGrappleOnly()) {
            TwistableBoneTransform[] pose = TwistableBoneTransform.allocArray(player.getNumBones());
            for (int i = 0; i < pose.length; i++) player.getBoneTransformAt(i, pose[i]);
            return pose;
        }
        return null;
    }
}
