/*
 * Turns mouse input into translate, rotate or scale changes and draws the matching handles as
 * screen-space lines. begin picks the handle under the pointer and records a starting reference:
 * an axis parameter, a plane point or a ring direction. Each drag compares the new mouse position
 * against that state, and end clears the handle. lines rebuilds the drawing from the same plane
 * quads and circle points that picking tests, and highlights the active handle. All projection,
 * handle sizing and ray intersection go through AuthorView.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

// Interactive transform handle state; AuthorView supplies projection and
// ray-plane intersections while each method receives the mouse position.
final class TransformGizmo {
  /**
   * Axis index pairs for the three plane handles; plane handle h uses PLANES[h-3], so handle 3
   * spans axes 0 and 1.
   */
  static final int[][] PLANES={{0,1},{0,2},{1,2}};
  private final AuthorView view;
  /**
   * Set by begin and read by drag, so drag is only meaningful after a begin that returned true.
   */
  private String tool; private Vector3f origin,normal,startPoint;
  private Vector3f[] axes; private float size,startParameter,startMouseY,startAngle,accumulatedAngle;
  int handle=-1; // 0..2 axis, 3..5 plane, 6 screen-space center

  record Line(float x,float y,float endX,float endY,int color){}
  record Change(Vector3f translation,Quaternionf rotation,Vector3f scale){}

  TransformGizmo(AuthorView view){this.view=view;}
  /**
   * Unit basis vector, e.g. axis(1) is (0,1,0); an index outside 0..2 gives the zero vector.
   */
  static Vector3f axis(int axis){return new Vector3f(axis==0?1:0,axis==1?1:0,axis==2?1:0);}

  private Vector3f[] oriented(String tool,Quaternionf rotation){ // Only scale follows object orientation; translate and rotate stay world-aligned.
    Vector3f[] result={axis(0),axis(1),axis(2)}; if(tool.equals("scale")) for(Vector3f vector:result) rotation.transform(vector); return result;
  }

  boolean begin(String tool,Vector3f origin,Quaternionf orientation,float mouseX,float mouseY){
    this.tool=tool; this.origin=new Vector3f(origin); axes=oriented(tool,orientation); size=view.handleSize(origin); handle=pick(tool,origin,axes,size,mouseX,mouseY);
    // Each drag starts from zero rotation, and startMouseY is the reference for uniform scaling by
    // the center handle.
    startMouseY=mouseY; accumulatedAngle=0; if(handle<0) return false;
    if(tool.equals("rotate")){
      normal=handle==6?new Vector3f(view.eye()).sub(origin).normalize():axes[handle]; // Center rotates around the view direction.
      // Stored as a unit direction from the origin, so later angles are measured against it;
      // startAngle 0 marks that direction.
      startPoint=view.plane(origin,normal,mouseX,mouseY); if(startPoint!=null){ startPoint.sub(origin).normalize(); startAngle=0; }
    } else if(handle<3){ startParameter=view.axisParameter(origin,axes[handle],mouseX,mouseY); if(!Float.isFinite(startParameter)) handle=-1; }
    else { normal=handle==6?new Vector3f(view.eye()).sub(origin).normalize():new Vector3f(axes[PLANES[handle-3][0]]).cross(axes[PLANES[handle-3][1]]);
      startPoint=view.plane(origin,normal,mouseX,mouseY); }
    // Rotation and plane or center translation need a start point on the plane; center scaling
    // uses only mouse Y and axis handles use startParameter, so those proceed without it.
    if(startPoint==null&&(tool.equals("rotate")||handle>=3&&!(tool.equals("scale")&&handle==6))) handle=-1;
    return handle>=0;
  }

  void end(){handle=-1;}
  Change drag(float mouseX,float mouseY){
    // Each Change is the total since begin, not an increment since the previous drag; null means
    // no active handle or an unresolvable pointer.
    if(handle<0) return null; Vector3f moved=new Vector3f(); Quaternionf rotate=new Quaternionf(); Vector3f scale=new Vector3f(1);
    if(tool.equals("rotate")){ Vector3f current=view.plane(origin,normal,mouseX,mouseY); if(current==null) return null;
      // A pointer projecting onto the origin has no direction, so that move is skipped.
      current.sub(origin); if(current.lengthSquared()<1e-8f) return null; current.normalize();
      // Both vectors are unit length, so the cross product dotted with the normal is the sine and
      // the dot product is the cosine; atan2 gives the signed angle from the start direction
      // around the normal.
      float absolute=(float)Math.atan2(new Vector3f(startPoint).cross(current).dot(normal),startPoint.dot(current));
      // The rotation applies the running sum of per-move deltas rather than the single absolute
      // angle.
      accumulatedAngle+=AuthorView.angleDelta(absolute,startAngle); startAngle=absolute; rotate.rotationAxis(accumulatedAngle,normal);
    } else if(tool.equals("scale")&&handle==6) scale.set((float)Math.exp((startMouseY-mouseY)*.01f));
    else if(handle<3){ float parameter=view.axisParameter(origin,axes[handle],mouseX,mouseY); if(!Float.isFinite(parameter)) return null;
      // Dragging one gizmo length outward doubles the axis scale; with size 2 and delta 1 the
      // factor is 1.5, and it never drops below 0.01.
      float delta=parameter-startParameter; if(tool.equals("scale")) scale.setComponent(handle,Math.max(.01f,1+delta/size)); else moved.set(axes[handle]).mul(delta);
    } else { Vector3f current=view.plane(origin,normal,mouseX,mouseY); if(current==null||startPoint==null) return null; moved.set(current).sub(startPoint);
      // Plane displacement is projected onto each of the plane's two axes, and the translation is
      // cleared so scaling does not move the object.
      if(tool.equals("scale")){ for(int axis:PLANES[handle-3]) scale.setComponent(axis,Math.max(.01f,1+moved.dot(axes[axis])/size));
        moved.zero(); }
    }
    return new Change(moved,rotate,scale);
  }

  int pick(String tool,Vector3f origin,Vector3f[] axes,float size,float mouseX,float mouseY){
    Vector2f pointer=new Vector2f(mouseX,mouseY); Vector2f center=view.project(origin); if(center==null) return -1;
    if(!tool.equals("rotate")&&pointer.distance(center)<10) return 6; // Screen-space center grab for translate and scale.
    // A handle must lie within 10 px to win; the strict comparison keeps the earlier candidate on
    // equal distances.
    int best=-1; float score=10;
    if(tool.equals("rotate")) for(int axis:new int[]{6,0,1,2}){ // Center wins ties, then axes.
      List<Vector3f> ring=circlePoints(origin,axis==6?new Vector3f(view.eye()).sub(origin).normalize():axes[axis],size*(axis==6?1.2f:1)); // Center ring lies farther out than axis rings.
      for(int i=1;i<ring.size();i++){float distance=AuthorView.segment(pointer,view.project(ring.get(i-1)),view.project(ring.get(i))); if(distance<score){score=distance;best=axis;}}
    } else {
      // Plane quads are tested before axis lines, so a plane hit wins even when an axis line is
      // nearer.
      for(int plane=0;plane<3;plane++){Vector3f[] q=planeQuad(origin,axes,size,plane);Vector2f v0=view.project(q[0]),v1=view.project(q[1]),v2=view.project(q[2]),v3=view.project(q[3]); // Hit area is the projected plane quad, split into two triangles.
        if(pointInTriangle(pointer,v0,v1,v2)||pointInTriangle(pointer,v0,v2,v3)) return 3+plane;}
      for(int axis=0;axis<3;axis++){float distance=AuthorView.segment(pointer,center,view.project(new Vector3f(origin).fma(size,axes[axis]))); if(distance<score){score=distance;best=axis;}}
    }
    return best;
  }

  private static boolean pointInTriangle(Vector2f point,Vector2f a,Vector2f b,Vector2f c){ // Barycentric signs accept either winding.
    // signedArea is twice the triangle area; a projected triangle under 8 is treated as
    // degenerate, for example a plane seen edge-on.
    if(a==null||b==null||c==null) return false; float total=signedArea(a,b,c); if(Math.abs(total)<8) return false;
    float first=signedArea(point,b,c)/total,second=signedArea(a,point,c)/total,third=signedArea(a,b,point)/total;
    return first>=0&&second>=0&&third>=0;
  }
  private static float signedArea(Vector2f a,Vector2f b,Vector2f c){return (b.x-a.x)*(c.y-a.y)-(b.y-a.y)*(c.x-a.x);}

  private static Vector3f[] planeQuad(Vector3f origin,Vector3f[] axes,float size,int plane){
    // The quad covers 0.23 to 0.43 of the gizmo size along each plane axis, with corners listed in
    // order around the square.
    int[] pair=PLANES[plane]; Vector3f[] result=new Vector3f[4]; float[] first={.23f,.43f,.43f,.23f},second={.23f,.23f,.43f,.43f};
    for(int i=0;i<4;i++) result[i]=new Vector3f(origin).fma(size*first[i],axes[pair[0]]).fma(size*second[i],axes[pair[1]]); return result;
  }
  private static List<Vector3f> circlePoints(Vector3f origin,Vector3f normal,float radius){ // Shared by hit testing and drawing.
    // The helper axis is Z unless the normal is within about 26 degrees of Z, then Y, so the cross
    // product never collapses; w completes the in-plane basis.
    Vector3f u=new Vector3f(Math.abs(normal.z)<.9f?axis(2):axis(1)).cross(normal).normalize(),w=new Vector3f(normal).cross(u); List<Vector3f> points=new ArrayList<>();
    // 65 points: the first and last coincide at 0 and 2π, so 64 segments close the ring.
    for(int i=0;i<=64;i++){float angle=i*(float)Math.PI/32;points.add(new Vector3f(origin).fma((float)Math.cos(angle)*radius,u).fma((float)Math.sin(angle)*radius,w));} return points;
  }

  List<Line> lines(String tool,Vector3f origin,Quaternionf orientation){ // Colors: 0..2 axis, 3 active handle, 4 center.
    List<Line> result=new ArrayList<>(); Vector3f[] axes=oriented(tool,orientation); float size=view.handleSize(origin); Vector2f center=view.project(origin);
    // Rotate shows rings only; the view-facing ring is larger than the axis rings.
    if(tool.equals("rotate")){ for(int axis:new int[]{0,1,2,6}) addCircle(result,origin,axis==6?new Vector3f(view.eye()).sub(origin).normalize():axes[axis],size*(axis==6?1.2f:1),handle==axis?3:axis==6?4:axis);
      return result; }
    for(int axis=0;axis<3;axis++){ Vector2f tip=view.project(new Vector3f(origin).fma(size,axes[axis])); int color=handle==axis?3:axis;
      addSegment(result,origin,new Vector3f(origin).fma(size,axes[axis]),color);
      if(center==null||tip==null||center.distance(tip)<=8) continue; // No cap when the axis is off screen or nearly edge-on.
      if(tool.equals("scale")) addSquare(result,tip,6,color); else { // Arrow head: fixed 12 px length, independent of gizmo size.
        // Each barb runs 12 px back from the tip and 6 px sideways; for direction (1,0) the ends
        // are (tip.x-12, tip.y∓6).
        Vector2f direction=new Vector2f(tip).sub(center).normalize(); result.add(new Line(tip.x,tip.y,tip.x-12*direction.x+6*direction.y,tip.y-12*direction.y-6*direction.x,color)); result.add(new Line(tip.x,tip.y,tip.x-12*direction.x-6*direction.y,tip.y-12*direction.y+6*direction.x,color)); }
    }
    for(int plane=0;plane<3;plane++){ Vector3f[] quad=planeQuad(origin,axes,size,plane); // Plane handles take the color of the axis they leave out.
      int color=handle==plane+3?3:PLANES[plane][0]+PLANES[plane][1]==1?2:PLANES[plane][0]+PLANES[plane][1]==2?1:0;
      for(int i=0;i<4;i++) addSegment(result,quad[i],quad[(i+1)%4],color);
      for(int i=1;i<5;i++) addSegment(result,new Vector3f(quad[0]).lerp(quad[3],i/5f),new Vector3f(quad[1]).lerp(quad[2],i/5f),color); // Four hatch lines fill the quad.
    }
    // The center square is drawn only when the origin projects.
    if(center!=null) addSquare(result,center,7,handle==6?3:4);
    return result;
  }
  /**
   * Draws the four edges of an axis-aligned screen square whose half-width is radius.
   */
  private static void addSquare(List<Line> result,Vector2f center,float radius,int color){float[] x={-radius,radius,radius,-radius},y={-radius,-radius,radius,radius}; for(int i=0;i<4;i++) result.add(new Line(center.x+x[i],center.y+y[i],center.x+x[(i+1)%4],center.y+y[(i+1)%4],color));}
  /**
   * A segment is dropped when either end fails to project.
   */
  private void addSegment(List<Line> result,Vector3f first,Vector3f second,int color){Vector2f a=view.project(first),b=view.project(second); if(a!=null&&b!=null) result.add(new Line(a.x,a.y,b.x,b.y,color));}
  private void addCircle(List<Line> result,Vector3f origin,Vector3f normal,float radius,int color){
    List<Vector3f> points=circlePoints(origin,normal,radius); for(int i=1;i<points.size();i++) addSegment(result,points.get(i-1),points.get(i),color);
  }
}
