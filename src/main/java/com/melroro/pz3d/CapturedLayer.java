/*
 * Hides captured prop quads, ground tiles and matching furniture pictures once a pending model
 * becomes resident, and adds the model's placement in their place. The constructor selects the
 * furniture pictures drawn with the captured texture and layer. poll picks up a newly resident
 * asset and rebuilds the placement, and apply then edits a shared CapturedVisual.Builder and
 * patches each hit's highlight.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import zombie.core.textures.Texture;

/** A texture layer that is hidden once its replacement model resolves. */
final class CapturedLayer implements CapturedModel{
    private final VisualPacks.Pending pending;
    private final float posX,posY,posZ;
    private final List<Ground.Quad>propQuads;
    private final List<Ground.Tile>groundTiles;
    /**
     * Keyed by identity, and only parts with at least one picture whose texture is the same object
     * and whose layer is equal are kept.
     */
    private final Map<FurnitureSubsystem.Part,List<FurnitureSubsystem.Picture>>partPictures=new IdentityHashMap<>();
    private final List<WorldHit>hits;
    private ModelAsset asset;
    private List<ModelAsset.Placement>placements=List.of();

    CapturedLayer(VisualPacks.Pending pending,float posX,float posY,float posZ,Texture texture,String layer,List<Ground.Quad>props,List<Ground.Tile>tiles,List<FurnitureSubsystem.Part>parts,List<WorldHit>hits){
        this.pending=pending;this.posX=posX;this.posY=posY;this.posZ=posZ;
        propQuads=List.copyOf(props);groundTiles=List.copyOf(tiles);this.hits=List.copyOf(hits);
        for(FurnitureSubsystem.Part part:parts){
            List<FurnitureSubsystem.Picture>selected=part.pictures().stream().filter(picture->picture.texture()==texture&&picture.layer().equals(layer)).toList();
            if(!selected.isEmpty())partPictures.put(part,selected);
        }
        pending.resident(true);
    }

    @Override public ModelCache.Ref request(){return pending.ref();}
    @Override public boolean ready(){return asset!=null&&asset==pending.ref().asset;}

    @Override public boolean poll(){
        ModelAsset resident=pending.resident(true);
        // A resident asset that is the same as the last one, including null before anything
        // resolves, means nothing changed and poll returns false.
        if(resident==asset)return false;
        asset=resident;
        VisualPacks.Resolved model=pending.resolved(asset);
        // With no resolved model, or one that does not emit, placements is empty, so apply still
        // hides the captured geometry but adds nothing.
        placements=model!=null&&model.emit()?List.of(model.placement(posX,posY,posZ,0)):List.of();
        return true;
    }

    @Override public void apply(CapturedVisual.Builder builder){
        if(asset==null)return;
        builder.props.remove(propQuads);
        builder.tiles.remove(groundTiles);
        builder.assets.add(placements);
        for(Map.Entry<FurnitureSubsystem.Part,List<FurnitureSubsystem.Picture>>entry:partPictures.entrySet()){
            // Pictures are keyed by the captured part; the builder maps it to the part being
            // built, and unknown parts are skipped.
            FurnitureSubsystem.Part part=builder.originalFurniture.get(entry.getKey());
            if(part==null)continue;
            builder.removedPictures.computeIfAbsent(part,ignored->Collections.newSetFromMap(new IdentityHashMap<>())).addAll(entry.getValue());
        }
        for(WorldHit hit:hits){
            // Starts from a highlight already set by an earlier model in this builder, else the
            // hit's own, then drops the hidden quads by identity and appends the placements.
            ObjectHighlight.Visual original=builder.highlights.getOrDefault(hit,hit.highlight());
            if(original==null)continue;
            var assets=new ArrayList<>(original.assets());assets.addAll(placements);
            var quads=original.quads().stream().filter(quad->propQuads.stream().noneMatch(hidden->hidden==quad)).toList();
            builder.highlights.put(hit,new ObjectHighlight.Visual(original.boxes(),original.faces(),quads,assets,original.models(),original.furniture(),original.rods()));
        }
    }
}
