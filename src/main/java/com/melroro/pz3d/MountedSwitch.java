/*
 * Handles mounted light switches whose sprite index in the indoor lighting set is 0 to 7. capture
 * first resolves the visual for the opposite on/off state. If the session holds a pending 2D
 * visual for the current state, the host face gets a thin collision plane, a layered hit and a
 * captured picture. Otherwise a resolved model is placed, and its hit box comes from bounds. pick
 * casts a ray against the placed model's triangles.
 */
package com.melroro.pz3d;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoLightSwitch;

final class MountedSwitch {
    static boolean matches(IsoObject object){
        if(!(object instanceof IsoLightSwitch)||!WorldMirror.mounted(object)||object.getSprite()==null)return false;
        int id=StreetFixtures.id(object.getSprite().getName(),"lighting_indoor_01");return id>=0&&id<=7;
    }
    static String state(IsoObject object){return ((IsoLightSwitch)object).isActivated()?"on":"off";}
    static boolean capture(WorldSession session,List<ModelAsset.Placement> placements,List<WorldHit> hits,List<Ground.Face> upwardFaces,IsoObject object,Ground.Face host){
        if(!matches(object))return false;String sprite=object.getSprite().getName();String stateName=state(object);
        // Resolves the pending visual for the opposite state, since the switch can flip at any
        // time.
        VisualPacks.Plan plan=session.plan.visuals();VisualPacks.Pending alternate=plan.pending(sprite,stateName.equals("on")?"off":"on","base",null);if(alternate!=null)alternate.resolve(true);
        VisualPacks.Pending object2d=session.pending(object,stateName);
        if(object2d!=null){
            upwardFaces.add(host);
            // A flat plane on the host face serves as the collision shape, because a 2D visual has
            // no model bounds.
            Geometry.Box collision=WorldMirror.plane(host.x(),host.y(),host.z(),host.north(),0,1,0,2.44949f,.001f,false);
            WorldHit layered=new WorldHit(collision,object,host.texture(),host.north(),host.x(),host.y(),host.z(),true,null).visual(List.of(host),List.of()).highlight(new ObjectHighlight.Visual(List.of(),List.of(host),List.of(),List.of(),List.of(),List.of(),List.of()));
            hits.add(layered);
            CapturedVisual.Picture picture=new CapturedVisual.Picture(List.of(),List.of(),List.of(),List.of(),List.of(),List.of(),List.of(),List.of(layered),List.of(),List.of(),List.of(host),List.of());
            IsoGridSquare square=object.getSquare();
            // Height is the square level times 2.44949, plus the render offset scaled by the same
            // factor over 96; without a square the host face position is used.
            ModelDependencies.visual(new CapturedVisual(object2d,square==null?host.x():square.x,square==null?host.y():square.y,(square==null?host.z():square.z*2.44949f)+object.getRenderYOffset()*2.44949f/96f,picture,List.of(),List.of(),List.of(),null,List.of(),true));
            return true;
        }
        // Returns false when nothing is resolved. A resolved plan that does not emit still returns
        // true, so the object counts as handled with nothing placed.
        VisualPacks.Resolved resolved=plan.lookup(sprite,stateName,"base",object);if(resolved==null)return false;if(!resolved.emit())return true;
        IsoGridSquare square=object.getSquare();
        ModelAsset.Placement placement=resolved.placement(square==null?host.x():square.x,square==null?host.y():square.y,(square==null?host.z():square.z*2.44949f)+object.getRenderYOffset()*2.44949f/96f,0);
        placements.add(placement);
        Geometry.Box collision=bounds(placement);
        hits.add(new WorldHit(collision,object,null,host.north(),host.x(),host.y(),host.z(),false,null).model(placement));
        return true;
    }
    static Geometry.Box bounds(ModelAsset.Placement placement){
        if(!placement.simple())return AuthorScene.bounds(placement);
        // Rotates the four local footprint corners and takes their extremes. With 90 degrees,
        // scale 1 and local x 0..1, y 0..0.5, the box becomes x -0.5..0 and y 0..1.
        Geometry.Box local=placement.asset().bounds;double angle=Math.toRadians(placement.degrees());float cos=(float)Math.cos(angle),sin=(float)Math.sin(angle),x0=Float.POSITIVE_INFINITY,y0=x0,x1=Float.NEGATIVE_INFINITY,y1=x1;
        for(float x:new float[]{local.x0(),local.x1()})for(float y:new float[]{local.y0(),local.y1()}){float world_x=placement.x()+(x*cos-y*sin)*placement.scale(),world_y=placement.y()+(x*sin+y*cos)*placement.scale();x0=Math.min(x0,world_x);x1=Math.max(x1,world_x);y0=Math.min(y0,world_y);y1=Math.max(y1,world_y);}
        return new Geometry.Box(x0,y0,placement.z()+local.z0()*placement.scale(),x1,y1,placement.z()+local.z1()*placement.scale(),0,0,0,false,false);
    }
    static float pick(ModelAsset.Placement placement,float originX,float originY,float originZ,float directionX,float directionY,float directionZ,float limit){return pick(placement,originX,originY,originZ,directionX,directionY,directionZ,limit,true);}
    static float pick(ModelAsset.Placement placement,float originX,float originY,float originZ,float directionX,float directionY,float directionZ,float limit,boolean front){
        if(!placement.simple()){
            // The ray is moved into model space by the inverse transform. With front set, only
            // rays travelling toward local +y can hit.
            Matrix4f inverse=new Matrix4f(placement.transform()).invert();Vector3f local=inverse.transformPosition(new Vector3f(originX,originY,originZ));Vector3f ray=inverse.transformDirection(new Vector3f(directionX,directionY,directionZ));if(front&&ray.y<=0)return Float.POSITIVE_INFINITY;float best=Float.POSITIVE_INFINITY;
            // Each triangle takes 24 floats; the closest hit from 0 to limit wins, and infinity
            // means a miss.
            for(ModelAsset.Part part:placement.asset().data.parts())for(int offset=0;offset<part.vertices().length;offset+=24){float hit=rayHit(part.vertices(),offset,local.x,local.y,local.z,ray.x,ray.y,ray.z);if(hit>=0&&hit<=limit)best=Math.min(best,hit);}
            return best;
        }
        double angle=Math.toRadians(placement.degrees());float cos=(float)Math.cos(angle),sin=(float)Math.sin(angle),scale=placement.scale();
        // Origin and direction are both divided by scale, so a hit parameter is the same distance
        // along the world ray and can be compared with limit.
        float ox=((originX-placement.x())*cos+(originY-placement.y())*sin)/scale,oy=(-(originX-placement.x())*sin+(originY-placement.y())*cos)/scale,oz=(originZ-placement.z())/scale;
        float dx=(directionX*cos+directionY*sin)/scale,dy=(-directionX*sin+directionY*cos)/scale,dz=directionZ/scale;if(front&&dy<=0)return Float.POSITIVE_INFINITY;float best=Float.POSITIVE_INFINITY;
        for(ModelAsset.Part part:placement.asset().data.parts()){float[] vertices=part.vertices();for(int offset=0;offset<vertices.length;offset+=24){float hit=rayHit(vertices,offset,ox,oy,oz,dx,dy,dz);if(hit>=0&&hit<=limit)best=Math.min(best,hit);}}
        return best;
    }
    // Ray/triangle intersection; each vertex takes 8 floats, the triangle starts at start
    private static float rayHit(float[] vertices,int start,float ox,float oy,float oz,float dx,float dy,float dz){
        float ex=vertices[start+8]-vertices[start],ey=vertices[start+9]-vertices[start+1],ez=vertices[start+10]-vertices[start+2],fx=vertices[start+16]-vertices[start],fy=vertices[start+17]-vertices[start+1],fz=vertices[start+18]-vertices[start+2],px=dy*fz-dz*fy,py=dz*fx-dx*fz,pz=dx*fy-dy*fx,det=ex*px+ey*py+ez*pz;
        // Returns the ray parameter, which may be negative; callers drop hits behind the origin.
        // Near-parallel rays, or rays outside the barycentric range, return infinity.
        if(Math.abs(det)<1e-10f)return Float.POSITIVE_INFINITY;float sx=ox-vertices[start],sy=oy-vertices[start+1],sz=oz-vertices[start+2],u=(sx*px+sy*py+sz*pz)/det;if(u<0||u>1)return Float.POSITIVE_INFINITY;float qx=sy*ez-sz*ey,qy=sz*ex-sx*ez,qz=sx*ey-sy*ex,v=(dx*qx+dy*qy+dz*qz)/det;if(v<0||u+v>1)return Float.POSITIVE_INFINITY;return(fx*qx+fy*qy+fz*qz)/det;
    }
    private MountedSwitch(){}
}
