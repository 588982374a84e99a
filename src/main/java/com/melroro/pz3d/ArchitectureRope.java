/*
 * Builds and caches a hanging rope mesh for a building facade. model checks the span and looks it
 * up in a shared cache keyed by the span's midpoint, bottom, floor count, side sign, mirror flag
 * and recipe, building the asset only on a miss. buildRopeMesh reads sizes from the recipe and
 * lays control points for a knot that curves off the wall and then drops to the lowest floor. It
 * sweeps an elliptical ring along a Catmull-Rom spline through those points and emits an unindexed
 * triangle list. Every asset shares one generated grey noise texture.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.joml.Vector3d;

final class ArchitectureRope {
    /**
     * Only the midpoint of x1 and x2 is kept, so spans with equal midpoints and equal other fields
     * share one cached mesh.
     */
    private record Key(float center, float bottom, int floors, int sign, boolean mirror, Map<String, Object> recipe) {}
    private static final ConcurrentMap<Key, ModelAsset> ropeCache = new ConcurrentHashMap<>();
    private static final ModelAsset.Raster noiseTexture = createNoiseTexture();
    private ArchitectureRope() {}
    static ModelAsset model(float x1, float x2, float bottom,
                            int floors, int sign, boolean mirror,
                            Map<String, Object> recipe,
                            ConcurrentMap<ModelAsset.Raster, ModelTexture> modelTextures) {
        if (floors < 1 || floors > 32 || Math.abs(sign) != 1) throw new IllegalArgumentException("Invalid native rope span");
        // modelTextures is not part of the key, so a cached asset keeps the map passed by the call
        // that built it.
        return ropeCache.computeIfAbsent(new Key((x1+x2)/2, bottom, floors, sign, mirror, recipe), key -> {
            var material = new ModelAsset.Material(linear(196), linear(189), linear(171), 1f, noiseTexture, 0, 0, 0,
                    null, new ModelAsset.Pbr(0.97f, 0f, null, null));
            return new ModelAsset(new ModelAsset.Data(List.of(new ModelAsset.Part(buildRopeMesh(key), material,
                    ModelAsset.tintPbr(noiseTexture, material.r(), material.g(), material.b(), 1f)))), modelTextures);
        });
    }
    private static double recipeDouble(Map<String, Object> recipe, String key) { return ((Number)recipe.get(key)).doubleValue(); }
    /**
     * sRGB decoding: linear below 0.04045, a 2.4 power above it; 196 gives 0.769 and then about
     * 0.552.
     */
    private static float linear(int value) { double c=value/255.0; return (float)(c<=0.04045?c/12.92:Math.pow((c+0.055)/1.055,2.4)); }
    private static ModelAsset.Raster createNoiseTexture() {
        int size = 128; byte[] rgba = new byte[size*size*4];
        for (int y=0;y<size;y++) for (int x=0;x<size;x++) {
            double u=(double)x/size, v=(double)y/size;
            // Both cosines have integer frequencies in u and v, so the texture tiles seamlessly;
            // the sum spans about ±0.77, giving grey values of about 190 to 229.
            int value=(int)(210+(0.65*Math.cos(2*Math.PI*(3*u-2*v))+0.12*Math.cos(2*Math.PI*(21*u+7*v)))*25);
            int offset=(y*size+x)*4; rgba[offset]=rgba[offset+1]=rgba[offset+2]=(byte)value; rgba[offset+3]=(byte)255;
        }
        return new ModelAsset.Raster(size,size,rgba);
    }
    // Centripetal Catmull-Rom interpolation over the control points, t in [0, 1].
    private static Vector3d splineAt(List<Vector3d> points, double t) {
        // Points are spaced evenly in t, one segment per gap: with 5 points, t=0.6 gives scaled
        // 2.4, segment 2 and local 0.4.
        double scaled=(points.size()-1)*t; int i=(int)Math.floor(scaled); double local=scaled-i;
        // t=1 would index past the last segment, so it maps to the end of the final one.
        if(i==points.size()-1){i--;local=1;}
        // A missing end neighbour is reflected through the end point, e.g. 2*first-second.
        Vector3d before=i>0?points.get(i-1):new Vector3d(points.getFirst()).mul(2).sub(points.get(1));
        Vector3d current=points.get(i),next=points.get(i+1);
        Vector3d after=i+2<points.size()?points.get(i+2):new Vector3d(points.getLast()).mul(2).sub(points.get(points.size()-2));
        // The fourth root of the squared distance is the square root of the distance, which gives
        // centripetal knot spacing.
        double t0=Math.pow(before.distanceSquared(current),0.25);
        double t1=Math.pow(current.distanceSquared(next),0.25);
        double t2=Math.pow(next.distanceSquared(after),0.25);
        // Coincident points would give zero spacing and divide by zero, so tiny gaps fall back to
        // the middle gap or to 1.
        if(t1<1e-4)t1=1; if(t0<1e-4)t0=t1; if(t2<1e-4)t2=t1;
        Vector3d r=new Vector3d();
        for(int axis=0;axis<3;axis++){
            double p0=before.get(axis),p1=current.get(axis),p2=next.get(axis),p3=after.get(axis);
            double m1=((p1-p0)/t0-(p2-p0)/(t0+t1)+(p2-p1)/t1)*t1;
            double m2=((p2-p1)/t1-(p3-p1)/(t1+t2)+(p3-p2)/t2)*t1;
            r.setComponent(axis,p1+m1*local+(-3*p1+3*p2-2*m1-m2)*local*local+(2*p1-2*p2+m1+m2)*local*local*local);
        }
        return r;
    }
    private static float[] buildRopeMesh(Key key) {
        // bottom is negative: the rope drops floors times floorHeight below the reference level.
        double floor=recipeDouble(key.recipe,"floorHeight"), bottom=-key.floors*floor;
        double plane=recipeDouble(key.recipe,"wallThickness")/2.0+recipeDouble(key.recipe,"frameProjection");
        // x is negated here because the output negates it again, placing the rope at the midpoint;
        // the rope hangs 0.048 off the frame plane.
        double z=plane+0.048, x=-key.center, knotStart=Math.min(key.bottom+0.014,floor-0.032), step=recipeDouble(key.recipe,"step");
        int sides=((Number)key.recipe.get("sides")).intValue(); List<?> radii=(List<?>)key.recipe.get("radius");
        double majorRadius=((Number)radii.get(0)).doubleValue(), minorRadius=((Number)radii.get(1)).doubleValue();
        // Eleven Bezier points form the knot: y falls 0.07 below knotStart while z moves from just
        // off the plane out to z.
        List<Vector3d> control=new ArrayList<>(); for(int i=0;i<=10;i++){double t=i/10.0,u=1-t;
            control.add(new Vector3d(x, u*u*u*knotStart+3*u*u*t*knotStart+3*u*t*t*(knotStart-0.025)+t*t*t*(knotStart-0.07),
                    u*u*u*(plane+0.0005)+(3*u*u*t+3*u*t*t+t*t*t)*z));}
        // The hanging part gets a point every step, with a small sine wobble, until it reaches
        // bottom.
        for(double g=knotStart-0.07-step;g>bottom;g-=step){double dx=knotStart-g;control.add(new Vector3d(x+0.003*Math.sin(dx*1.8),g,z+0.002*Math.sin(dx*1.4)));}
        control.add(new Vector3d(x,bottom,z));
        // Each ring has sides+1 vertices, where the last repeats the first angle for the UV seam,
        // and two cap apexes follow the rings.
        int samples=control.size()-1, ring=sides+1, positionCount=(samples+1)*ring+2;
        Vector3d[] positions=new Vector3d[positionCount]; double[][] uvs=new double[positionCount][2];
        double arcU=0; Vector3d previous=null;
        for(int y=0;y<=samples;y++){double t=y/(double)samples; Vector3d center=splineAt(control,t);
            Vector3d tangent=splineAt(control,Math.min(1,t+0.0001)).sub(splineAt(control,Math.max(0,t-0.0001))).normalize();
            // The x axis with its tangent part removed gives a frame at right angles to the spine.
            Vector3d nx=new Vector3d(1,0,0).fma(-tangent.x,tangent).normalize(); Vector3d nz=new Vector3d(tangent).cross(nx).normalize();
            if(previous!=null)arcU+=center.distance(previous); previous=center;
            // Each ring turns a further 1.5 radians over the full length.
            for(int ix=0;ix<=sides;ix++){double angle=(double)ix/sides*Math.PI*2+1.5*t;
                Vector3d position=new Vector3d(center).fma(Math.cos(angle)*majorRadius,nx).fma(Math.sin(angle)*minorRadius,nz);
                // v grows with chord length, so the texture repeats every 0.12 units.
                position.y=Math.max(bottom,position.y); positions[y*ring+ix]=position; uvs[y*ring+ix]=new double[]{(double)ix/sides,arcU/0.12};}}
        List<Integer> indices=new ArrayList<>();
        for(int y=0;y<samples;y++)for(int ix=0;ix<sides;ix++){int i=y*ring+ix;Collections.addAll(indices,i,i+1,i+ring,i+1,i+ring+1,i+ring);}
        for(int cap=0;cap<2;cap++){int y=cap==0?0:samples,apex=(samples+1)*ring+cap;positions[apex]=splineAt(control,y/(double)samples);positions[apex].y=Math.max(bottom,positions[apex].y);uvs[apex]=new double[]{0.5,cap==0?0:arcU/0.12};
            for(int ix=0;ix<sides;ix++){int i=y*ring+ix,j=i+1;Collections.addAll(indices,apex,cap==0?j:i,cap==0?i:j);}}
        Vector3d[] normals=new Vector3d[positions.length]; for(int i=0;i<normals.length;i++)normals[i]=new Vector3d();
        // Cross products are left unnormalised, so each face counts by its area.
        for(int b=0;b<indices.size();b+=3){int m=indices.get(b),n=indices.get(b+1),o=indices.get(b+2);Vector3d nn=new Vector3d(positions[o]).sub(positions[n]).cross(new Vector3d(positions[m]).sub(positions[n]));normals[m].add(nn);normals[n].add(nn);normals[o].add(nn);}
        for(Vector3d nn:normals)if(nn.lengthSquared()>0)nn.normalize();
        // Seam vertices are separate copies, so their normals are averaged to hide the seam.
        for(int y=0;y<=samples;y++){int i=y*ring,j=i+sides;Vector3d joined=new Vector3d(normals[i]).add(normals[j]).normalize();normals[i].set(joined);normals[j].set(joined);}
        float[] result=new float[indices.size()*8];
        // Each triangle corner takes 8 floats: position and normal as (-x, sign*z, y), then u and
        // flipped v.
        for(int b=0;b<indices.size();b++){int i=indices.get(b);Vector3d p=positions[i],n=normals[i];int offset=b*8;result[offset]=(float)-p.x;result[offset+1]=(float)(key.sign*p.z);result[offset+2]=(float)p.y;result[offset+3]=(float)-n.x;result[offset+4]=(float)(key.sign*n.z);result[offset+5]=(float)n.y;result[offset+6]=(float)uvs[i][0];result[offset+7]=(float)(1-uvs[i][1]);}
        if(key.mirror)for(int b=0;b<result.length;b+=8){result[b]=2*key.center-result[b];result[b+3]=-result[b+3];}
        // A negative sign or a mirror each reverse the winding, so corners two and three of every
        // 24-float triangle are swapped; when both apply, they cancel.
        if((key.sign<0)!=key.mirror)for(int b=0;b<result.length;b+=24)for(int o=0;o<8;o++){float tmp=result[b+8+o];result[b+8+o]=result[b+16+o];result[b+16+o]=tmp;}
        return result;
    }
}
