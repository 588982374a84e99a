/*
 * Turns lamp records into quads: a pole or wall light in the scene builder, and a glow, a ground
 * patch and lit strips on nearby ground-level surface runs in the visual builder. Wall lights go
 * on the nearest building footprint face, or on a mount from shells when shells is given; a lamp
 * with no placement is dropped whole. Every quad carries a tag from tag.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DistantWorldFixtures {
    record Lamp(String name,int x,int y,int z,int kind,int facing,float[] color) {}
    /**
     * The face number is folded into the third value: a lamp at z 0 gives -132 for face 1 and -164
     * for face 2.
     */
    static float[] tag(Lamp lamp, int face) { return new float[]{lamp.x,lamp.y,-100-lamp.z-32*face}; }
    static void build(DistantWorld.FloatBuilder scene,DistantWorld.FloatBuilder visual,List<Lamp> lamps,List<DistantWorld.Footprint> prisms,List<DistantWorld.SurfaceRun> runs) throws IOException { build(scene,visual,lamps,prisms,runs,null); }
    static void build(DistantWorld.FloatBuilder scene,DistantWorld.FloatBuilder visual,List<Lamp> lamps,List<DistantWorld.Footprint> prisms,List<DistantWorld.SurfaceRun> runs,DistantWorldShells shells) throws IOException {
        Map<Integer,List<DistantWorld.SurfaceRun>> frontRows=new HashMap<>();
        // Only runs at z 0 are kept, grouped by row y, so the strip loop can look up one row at a
        // time.
        for(DistantWorld.SurfaceRun run:runs) if(run.z()==0) frontRows.computeIfAbsent(run.y(),ignored->new ArrayList<>()).add(run);
        for(Lamp lamp:lamps){float x=lamp.x+.5f,y=lamp.y+.5f,base=lamp.z*2.44949f,light=base+1.8f;
            int axis=(lamp.facing&1)==0?1:0;float side=lamp.facing==0||lamp.facing==3?-1:1;
            if(lamp.kind==1||lamp.kind==2||lamp.kind==5){
                // Kind 1 is 3.8 tall unless z is above 0, then 1; kind 2 may take its head
                // position and height from PoleFixtures.
                float top=base+(lamp.kind==1?lamp.z>0?1:3.8f:lamp.kind==5?2.2f:2.06f);PoleFixtures.Lamp poleLamp=lamp.kind==2?PoleFixtures.lamp(lamp.name,lamp.x,lamp.y,base):null;
                if(poleLamp!=null){x=poleLamp.x();y=poleLamp.y();top=poleLamp.z();}
                float poleBottom=lamp.kind==1?Math.max(0,base-2.44949f):base;
                scene.box(lamp.x+.46f,lamp.y+.46f,poleBottom,lamp.x+.54f,lamp.y+.54f,top,new float[]{.19f,.19f,.17f});
                axisQuad(scene,x,y,top,.16f,.12f,0,tag(lamp,1),lamp.color);axisQuad(scene,x,y,top,.16f,.12f,1,tag(lamp,1),lamp.color);}
            else{float depth=4.01f;
                if(shells==null){
                    // wall lamps snap to the nearest footprint face closer than 4 tiles
                    for(DistantWorld.Footprint p:prisms)if(lamp.z<=p.topFloor()&&x>=p.x0()-4&&x<=p.x1()+4&&y>=p.y0()-4&&y<=p.y1()+4){
                        float[] faceDistances={Math.abs(lamp.x+.5f-p.x0()),Math.abs(lamp.x+.5f-p.x1()),Math.abs(lamp.y+.5f-p.y0()),Math.abs(lamp.y+.5f-p.y1())};
                        // A face counts only when the lamp lies within that face's span on the
                        // other axis. The nearest face under the current depth wins, and the light
                        // sits 0.035 outside it.
                        for(int i=0;i<4;i++)if(faceDistances[i]<depth&&(i<2?lamp.y+.5f>=p.y0()&&lamp.y+.5f<=p.y1():lamp.x+.5f>=p.x0()&&lamp.x+.5f<=p.x1())){depth=faceDistances[i];axis=i<2?0:1;float outward=(i&1)==0?-1:1;x=lamp.x+.5f;y=lamp.y+.5f;if(axis==0)x=(i==0?p.x0():p.x1())+outward*.035f;else y=(i==2?p.y0():p.y1())+outward*.035f;}}
                }else{DistantWorldShells.Mount mount=shells.mount(lamp.x,lamp.y,lamp.z);if(mount==null)continue;x=mount.x();y=mount.y();axis=mount.axis();depth=0;}
                // A depth still at 4.01 means no face was found, so the lamp is skipped, including
                // its glow and ground patch.
                if(depth>4)continue;
                float span=lamp.kind==4?.65f:.12f,height=lamp.kind==4?.14f:.1f;
                axisQuad(scene,x,y,base+(lamp.kind==4?2.05f:1.8f),span,height,axis,tag(lamp,1),lamp.color);axisQuad(visual,x,y,base+1.05f,1.3f,1.0f,axis,tag(lamp,axis==0?3:4),lamp.color);
            }
            // A 5x5 tile patch just above height 0, on whatever floor the lamp is.
            rect(visual,lamp.x-2,lamp.y-2,lamp.x+3,lamp.y+3,0+.045f,tag(lamp,2),lamp.color);
            for(int rowY=lamp.y-5;rowY<=lamp.y+5;rowY++)for(DistantWorld.SurfaceRun run:frontRows.getOrDefault(rowY,List.of())){
                // Strips span lamp.x-5 to lamp.x+6; for a lamp at x 10 and a run from 3 to 12, the
                // strip covers 5 to 12.
                int segment0=Math.max(lamp.x-5,run.x0()),segment1=Math.min(lamp.x+6,run.x1());if(segment0<segment1)rect(visual,segment0,rowY,segment1,rowY+1,.05f,tag(lamp,5),lamp.color);}
        }
    }
    private static void axisQuad(DistantWorld.FloatBuilder b,float x,float y,float z,float width,float height,int axis,float[] tag,float[] color) throws IOException {
        // width is a half-width laid along x for axis 1 and along y for axis 0; height is a
        // half-height around z.
        float wx=axis==1?width:0,wy=axis==0?width:0;
        b.quad(new float[]{x-wx,y-wy,z-height},new float[]{x+wx,y+wy,z-height},new float[]{x+wx,y+wy,z+height},new float[]{x-wx,y-wy,z+height},tag,color);
    }
    private static void rect(DistantWorld.FloatBuilder b,float x0,float y0,float x1,float y1,float z,float[] tag,float[] color) throws IOException {
        b.quad(new float[]{x0,y0,z},new float[]{x1,y0,z},new float[]{x1,y1,z},new float[]{x0,y1,z},tag,color);
    }
    private DistantWorldFixtures(){}
}
