/*
 * Re-renders the straight edges of an RGBA image after an affine projection: bake builds a target
 * canvas from plan, resamples the source into it to get an opacity mask, finds near axis-aligned
 * straight edges, and rewrites the source pixels that lie on those edges. Edges come from two
 * places: outerLines traces the mask boundary with contours, splits each loop with simplify and
 * keeps straight runs via line and fit, while frameLines looks for a rectangle of strong color
 * steps inside the opaque area. Outer lines record which neighbors they meet at corners, and bake
 * uses those pairs to combine two half-planes in coverage. The result keeps the source dimensions;
 * the canvas is only where geometry is measured, and each source pixel is mapped forward to one
 * canvas cell to pick up its line, color and alpha.
 */
package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class WallSignEdges {
    static final String REVISION = "straight-edges-java-3";

    private WallSignEdges(){}

    /**
     * Plan holds a 2x3 affine map in matrix, one row per target axis (coefficient of normalized
     * source x, of normalized source y, constant), the lower corner and span of the mapped unit
     * square's bounding box, and the canvas size in cells.
     */
    record Plan(double[] matrix,double[] lower,double[] span,int width,int height){}
    record Point(double x,double y){}
    /**
     * A sample point on a color step with its RGB contrast; frameLines keeps the strongest one per
     * position along the edge.
     */
    record Candidate(Point p,double contrast){}

    /**
     * A straight edge with unit direction (dx,dy) and normal (nx,ny) rotated from it, so (1,0)
     * gets (0,1); offset is the signed distance along that normal and project the parameter along
     * the direction, both measured from center. start and end bound the edge in that parameter.
     * contour, order and count place the line in its traced loop, corners maps the list index of
     * an adjacent line to its inside flag, times holds corner parameters, and internal marks frame
     * lines.
     */
    static final class Line{
        Point center;double dx,dy,nx,ny,start,end;int contour,order,count;boolean internal,startCorner,endCorner;
        final Map<Integer,Boolean> corners=new HashMap<>();
        final List<Double> times=new ArrayList<>();
        Line(Point c,double x,double y,double a,double b){center=c;dx=x;dy=y;nx=-y;ny=x;start=a;end=b;}
        double project(Point p){return(p.x-center.x)*dx+(p.y-center.y)*dy;}
        double offset(Point p){return(p.x-center.x)*nx+(p.y-center.y)*ny;}
        Point pointAt(double t){return new Point(center.x+t*dx,center.y+t*dy);}
    }

    static double clamp(double value,double lo,double hi){return Math.max(lo,Math.min(hi,value));}

    /**
     * Divides by the larger magnitude before squaring so large components cannot overflow; a zero
     * vector returns 0 directly.
     */
    static double hypot(double x,double y){
        double ax=Math.abs(x),ay=Math.abs(y),m=Math.max(ax,ay);
        if(m==0)return 0;
        ax/=m;ay/=m;
        return Math.sqrt(ax*ax+ay*ay)*m;
    }

    /**
     * Converts an 8-bit sRGB channel to linear light with the standard sRGB curve; srgb below is
     * the inverse, clamped to [0,1] and rounded to 0..255.
     */
    static double linear(int c){
        double v=c/255.0;
        return v<=0.04045?v/12.92:Math.pow((v+0.055)/1.055,2.4);
    }

    static int srgb(double v){
        return(int)Math.round(255*clamp(v<=0.0031308?v*12.92:1.055*Math.pow(v,1/2.4)-0.055,0,1));
    }

    /**
     * Total least squares fit: 0.5*atan2(2sxy, sxx-syy) is the main axis of the scatter about the
     * mean. The list must not be empty; the direction is flipped when it points from the last
     * point back toward the first, so lines follow trace order.
     */
    static Line fit(List<Point> points){
        double mx=0,my=0;
        for(Point p:points){mx+=p.x/points.size();my+=p.y/points.size();}
        double sxx=0,sxy=0,syy=0;
        for(Point p:points){
            double dx=p.x-mx,dy=p.y-my;
            sxx+=dx*dx;sxy+=dx*dy;syy+=dy*dy;
        }
        double angle=0.5*Math.atan2(2*sxy,sxx-syy);
        double x=Math.cos(angle),y=Math.sin(angle);
        if(x*(points.getLast().x-points.getFirst().x)+y*(points.getLast().y-points.getFirst().y)<0){x=-x;y=-y;}
        return new Line(new Point(mx,my),x,y,0,0);
    }

    /**
     * Iterative Douglas-Peucker: a stack of index ranges, each split at its interior point
     * farthest from the chord (measured to the clamped segment) while that distance exceeds
     * tolerance. Kept ranges tile the list, so sorting by start and emitting 0 then each end gives
     * consecutive break indices. With tolerance 2 and points (0,0),(5,3),(10,0), the middle point
     * is 3 from the chord, so the result is 0,1,2.
     */
    static List<Integer> simplify(List<Point> points,double tolerance){
        ArrayDeque<int[]> work=new ArrayDeque<>();
        work.push(new int[]{0,points.size()-1});
        List<int[]> pieces=new ArrayList<>();
        while(!work.isEmpty()){
            int[] piece=work.pop(),best=null;
            int a=piece[0],b=piece[1];
            Point p=points.get(a),q=points.get(b);
            double dx=q.x-p.x,dy=q.y-p.y,length=dx*dx+dy*dy,distance=0;
            for(int i=a+1;i<b;i++){
                Point c=points.get(i);
                double t=length==0?0:clamp(((c.x-p.x)*dx+(c.y-p.y)*dy)/length,0,1);
                double d=hypot(c.x-p.x-t*dx,c.y-p.y-t*dy);
                // best is only set once d exceeds a positive distance, so any split has a point to
                // split at.
                if(d>distance){distance=d;best=new int[]{i};}
            }
            if(distance>tolerance){
                int mid=best[0];
                work.push(new int[]{a,mid});
                work.push(new int[]{mid,b});
            }else pieces.add(piece);
        }
        pieces.sort(Comparator.comparingInt(piece->piece[0]));
        List<Integer> result=new ArrayList<>();
        result.add(0);
        for(int[] piece:pieces)result.add(piece[1]);
        return result;
    }

    /**
     * Returns an axis-aligned edge for a polyline run, or null. Ends are trimmed before fitting,
     * so 30 points at scale 1 drop min(2,5)=2 from each end and fit the 26 in between.
     */
    static Line line(List<Point> points,double scale,double minLength){
        if(points.size()<6)return null;
        int margin=Math.min((int)Math.floor(scale*2),points.size()/6);
        List<Point> core=points.subList(margin,points.size()-margin);
        Line seed=fit(core);
        double x,y;
        // The fitted direction is snapped exactly to a horizontal or vertical unit vector when
        // within 0.08 of it; any steeper slant rejects the run.
        if(Math.abs(seed.dy)<=0.08){x=Math.signum(seed.dx);y=0;}
        else if(Math.abs(seed.dx)<=0.08){x=0;y=Math.signum(seed.dy);}
        else return null;
        Line result=new Line(seed.center,x,y,Double.POSITIVE_INFINITY,Double.NEGATIVE_INFINITY);
        double maximum=0,square=0;
        // Extent uses every point, trimmed ends included, while the straightness tests below use
        // only the core.
        for(Point p:points){
            double t=result.project(p);
            result.start=Math.min(result.start,t);
            result.end=Math.max(result.end,t);
        }
        for(Point p:core){
            double distance=result.offset(p);
            maximum=Math.max(maximum,Math.abs(distance));
            square+=distance*distance;
        }
        // Rejects runs shorter than minLength, with any core point more than 1.5*scale off the
        // line, or with RMS deviation above 0.65*scale.
        if(result.end-result.start<minLength||maximum>1.5*scale||Math.sqrt(square/core.size())>0.65*scale)return null;
        int half=core.size()/2;
        // Fits each half of the core separately; a cross product of their directions above 0.055
        // means the run bends and it is refused even after passing the tolerance tests.
        Line left=fit(core.subList(0,half)),right=fit(core.subList(half,core.size()));
        return Math.abs(left.dx*right.dy-left.dy*right.dx)>0.055?null:result;
    }

    /**
     * Traces mask boundaries on the (width+1)x(height+1) grid of pixel corners. Each exposed pixel
     * side becomes a directed edge from a corner: 0 top going right from the top-left, 1 right
     * going down from the top-right, 2 bottom going left from the bottom-right, 3 left going up
     * from the bottom-left. The filled pixel is always on the right, so Line normals fitted to
     * these loops point into the opaque side.
     */
    static List<List<Point>> contours(boolean[] mask,int width,int height){
        int stride=width+1;
        byte[] directions=new byte[(width+1)*(height+1)];
        // edges lists vertex*4+direction in discovery order and doubles when full; directions
        // holds per-vertex bits of outgoing edges not yet used.
        int[] edges=new int[Math.max(16,2*(width+height))],outgoing={1,0,3,2},delta={1,stride,-1,-stride};
        int count=0;
        for(int y=0;y<height;y++)for(int x=0;x<width;x++)if(mask[y*width+x]){
            int vertex=y*stride+x,lower=vertex+stride;
            for(int direction=0;direction<4;direction++)
                if(switch(direction){
                    case 0->y==0||!mask[(y-1)*width+x];
                    case 1->x==width-1||!mask[y*width+x+1];
                    case 2->y==height-1||!mask[(y+1)*width+x];
                    default->x==0||!mask[y*width+x-1];
                }){
                    edges=edges.length==count?Arrays.copyOf(edges,edges.length*2):edges;
                    edges[count++]=(direction==0?vertex:direction==1?vertex+1:direction==2?lower+1:lower)*4+direction;
                    directions[direction==0?vertex:direction==1?vertex+1:direction==2?lower+1:lower]|=1<<direction;
                }
        }
        List<List<Point>> result=new ArrayList<>();
        for(int edge=0;edge<count;edge++){
            int start=edges[edge]/4,vertex=start,direction=edges[edge]%4;
            // Edges already consumed by an earlier loop are skipped.
            if((directions[vertex]&(1<<direction))==0)continue;
            List<Point> traversal=new ArrayList<>();
            while((directions[vertex]&(1<<direction))!=0){
                directions[vertex]&=~(1<<direction);
                traversal.add(new Point(vertex%stride,vertex/stride));
                int next=vertex+delta[direction];
                if(next==start)break;
                int chosen=-1;
                // At the next corner, tries a right turn first, then straight, left and reverse;
                // preferring the right turn keeps two pixels that meet only at a corner in
                // separate loops.
                for(int candidate:outgoing)if((directions[next]&(1<<((direction+candidate)%4)))!=0){chosen=(direction+candidate)%4;break;}
                if(chosen<0)break;
                vertex=next;
                direction=chosen;
            }
            // Loops under 12 corners are dropped; kept loops repeat their first point at the end.
            if(traversal.size()<12)continue;
            traversal.add(traversal.getFirst());
            result.add(traversal);
        }
        return result;
    }

    /**
     * Tests the mask at a point by flooring; any point off the canvas counts as clear.
     */
    static boolean opaque(boolean[] mask,int width,int height,double x,double y){
        int ix=(int)Math.floor(x),iy=(int)Math.floor(y);
        return ix>=0&&iy>=0&&ix<width&&iy<height&&mask[iy*width+ix];
    }

    /**
     * Solves a.center + t*a.d = b.center + s*b.d for t. Directions closer than 30 degrees give a
     * cross product under 0.5 and yield null; for these axis-aligned lines that means parallel.
     */
    static Point intersection(Line a,Line b){
        double det=a.dx*b.dy-a.dy*b.dx;
        return Math.abs(det)<0.5?null:a.pointAt(((b.center.x-a.center.x)*b.dy-(b.center.y-a.center.y)*b.dx)/det);
    }

    /**
     * Decides whether a corner at parameter time is backed by the mask. Corners within 6*scale of
     * the nearer end pass, corners farther than 0.35 of the longer bounds side fail. In between,
     * samples about one point per scale unit from that end to the corner and needs 95% of them
     * opaque 2.5*scale along the normal and clear 2.5*scale against it.
     */
    static boolean supported(Line line,double time,boolean[] mask,int width,int height,double scale,int[] bounds){
        double near=Math.abs(time-line.start)<Math.abs(time-line.end)?line.start:line.end;
        double distance=Math.abs(time-near);
        if(distance<=6*scale)return true;
        if(distance>0.35*Math.max(bounds[2]-bounds[0],bounds[3]-bounds[1]))return false;
        double offset=2.5*scale;
        int steps=(int)Math.ceil(distance/scale),hit=0;
        for(int i=0;i<=steps;i++){
            Point p=line.pointAt(near+(time-near)*i/steps);
            if(opaque(mask,width,height,p.x+offset*line.nx,p.y+offset*line.ny)&&
                    !opaque(mask,width,height,p.x-offset*line.nx,p.y-offset*line.ny))hit++;
        }
        return (double)hit/(steps+1)>=0.95;
    }

    static List<Line> outerLines(boolean[] mask,int width,int height,double scale,int[] bounds){
        List<Line> lines=new ArrayList<>();
        // Scale 1 with bounds of 200x100 gives max(16, 40)=40.
        double minimum=Math.max(16*scale,0.2*Math.max(bounds[2]-bounds[0],bounds[3]-bounds[1]));
        int index=0;
        for(List<Point> contour:contours(mask,width,height)){
            int before=lines.size(),split=1;
            double furthest=0;
            // Splits each closed loop at the point farthest from its start, so the two halves are
            // open chains with distinct ends for simplify; they share the split point.
            for(int i=1;i<contour.size()-1;i++){
                Point p=contour.get(i),q=contour.getFirst();
                double distance=(p.x-q.x)*(p.x-q.x)+(p.y-q.y)*(p.y-q.y);
                if(distance>furthest){furthest=distance;split=i;}
            }
            for(List<Point> half:List.of(contour.subList(0,split+1),contour.subList(split,contour.size()))){
                List<Integer> simple=simplify(half,2*scale);
                for(int i=1;i<simple.size();i++){
                    // Each simplified segment is refitted from all its points, both break points
                    // included.
                    Line result=line(half.subList(simple.get(i-1),simple.get(i)+1),scale,minimum);
                    if(result!=null)lines.add(result);
                }
            }
            // order follows discovery along the loop, so consecutive orders, plus last to first
            // through the modulus, are neighbors on the same contour.
            for(int i=before;i<lines.size();i++){
                Line result=lines.get(i);
                result.contour=index;
                result.order=i-before;
                result.count=lines.size()-before;
            }
            index++;
        }
        // A pair becomes a corner only when the lines cross, share a contour, are neighbors in
        // order and both are supported up to the crossing.
        for(int i=0;i<lines.size();i++)for(int j=i+1;j<lines.size();j++){
            Line a=lines.get(i),b=lines.get(j);
            Point corner=intersection(a,b);
            if(corner==null||a.contour!=b.contour)continue;
            boolean firstOrder=(a.order+1)%a.count==b.order,secondOrder=(b.order+1)%b.count==a.order;
            if(!firstOrder&&!secondOrder)continue;
            double ta=a.project(corner),tb=b.project(corner);
            if(!supported(a,ta,mask,width,height,scale,bounds)||!supported(b,tb,mask,width,height,scale,bounds))continue;
            Line one=firstOrder?a:b,two=firstOrder?b:a;
            // one is the line earlier in trace order. The trace turns with positive cross product
            // toward the filled side (right then down gives 1), so inside marks turns the other
            // way; bake takes the union of the two half-planes there instead of their
            // intersection.
            boolean inside=one.dx*two.dy-one.dy*two.dx<=0;
            // Keys are indices in lines, which stay valid when bake appends frame lines after
            // these.
            a.corners.put(j,inside);
            b.corners.put(i,inside);
            a.times.add(ta);
            b.times.add(tb);
        }
        // Each line is stretched to reach its corners; a corner at the new start or end sets
        // startCorner or endCorner, which lets bake paint past that end.
        for(Line line:lines){
            for(double time:line.times){line.start=Math.min(line.start,time);line.end=Math.max(line.end,time);}
            for(double time:line.times){
                line.startCorner|=Math.abs(time-line.start)<1e-5;
                line.endCorner|=Math.abs(time-line.end)<1e-5;
            }
        }
        return lines;
    }

    /**
     * Returns the source byte offset for the canvas cell under (x,y), or -1 off the canvas or
     * where the cell maps outside the source.
     */
    static int sample(int[] indices,int width,int height,double x,double y){
        int ix=(int)Math.floor(x),iy=(int)Math.floor(y);
        return ix<0||iy<0||ix>=width||iy>=height?-1:indices[iy*width+ix];
    }

    /**
     * Euclidean RGB distance between two source pixels given by byte offset, from 0 to about 441.
     */
    static double distance(byte[] pixels,int a,int b){
        double r=(pixels[a]&255)-(pixels[b]&255),g=(pixels[a+1]&255)-(pixels[b+1]&255),blue=(pixels[a+2]&255)-(pixels[b+2]&255);
        return Math.sqrt(r*r+g*g+blue*blue);
    }

    /**
     * A pixel is solid when its alpha is at least 128; a negative offset, used for missing
     * samples, is never solid.
     */
    static boolean solid(byte[] pixels,int offset){
        return offset>=0&&(pixels[offset+3]&255)>=128;
    }

    /**
     * Searches for an inner rectangular frame of color steps. Axis 0 looks for horizontal steps
     * against the pixel above (other=width), axis 1 for vertical steps against the left neighbor
     * (other=1). Returns nothing unless at least three outer lines exist.
     */
    static List<Line> frameLines(byte[] pixels,int[] indices,boolean[] mask,int width,int height,
                                 double scale,int[] bounds,List<Line> outer){
        if(outer.size()<3)return List.of();
        List<List<Line>> candidates=List.of(new ArrayList<>(),new ArrayList<>());
        double step=2*scale;
        int sheetWidth=bounds[2]-bounds[0],sheetHeight=bounds[3]-bounds[1];
        for(int axis=0;axis<2;axis++){
            Map<String,Map<Integer,Candidate>> groups=new LinkedHashMap<>();
            int across=axis==0?height:width,other=axis==0?width:1;
            int dimension=axis==0?1:0,sheetCross=axis==0?sheetHeight:sheetWidth;
            // Skip the outer margins and the middle band of the sheet
            boolean[] allowed=new boolean[across];
            for(int i=0;i<allowed.length;i++){
                double center=(i-bounds[dimension])/(double)sheetCross;
                allowed[i]=center>=0.035&&center<=0.965&&(center<=0.34||center>=0.66);
            }
            for(int i=Math.max(1,bounds[1]);i<Math.min(height-1,bounds[3]);i++){
                if(axis==0&&!allowed[i])continue;
                for(int j=Math.max(1,bounds[0]);j<Math.min(width-1,bounds[2]);j++){
                    if(axis==1&&!allowed[j])continue;
                    int index=i*width+j;
                    // Both pixels of the step must be opaque on the canvas; mask being true means
                    // both have valid source offsets.
                    if(!mask[index]||!mask[index-other])continue;
                    int along=axis==0?j:i,crossPixel=axis==0?i:j;
                    int left=indices[index-other],right=indices[index];
                    double contrast=distance(pixels,left,right);
                    // A step needs contrast of at least 75, and each side must continue into a
                    // solid pixel within 40 of it (two cells back, one forward), so the step sits
                    // between two flat bands rather than on a thin line.
                    if(contrast<75)continue;
                    int outer1=(axis==0?i:j)<2?-1:indices[index-2*other],outer2=indices[index+other];
                    if(!solid(pixels,outer1)||!solid(pixels,outer2))continue;
                    if(distance(pixels,left,outer1)>40||distance(pixels,right,outer2)>40)continue;
                    // sign separates dark-to-light steps from light-to-dark ones so they never
                    // merge into one line.
                    int sign=((pixels[right]&255)+(pixels[right+1]&255)+(pixels[right+2]&255)>
                            (pixels[left]&255)+(pixels[left+1]&255)+(pixels[left+2]&255))?1:-1;
                    // Bins by cross position in bands of 2*scale on two grids offset by half a
                    // band, so an edge near one grid's band border still falls wholly inside a
                    // band of the other; the duplicate check below merges the copies.
                    for(double offset:new double[]{0,0.5}){
                        String key=offset+":"+(int)Math.floor(crossPixel/step+offset)+":"+sign;
                        Map<Integer,Candidate> run=groups.computeIfAbsent(key,_key->new TreeMap<>());
                        // The stored point lies on the pixel boundary, e.g. (j+0.5, i) for a step
                        // between rows i-1 and i.
                        Candidate previous=run.get(along);
                        if(previous==null||previous.contrast<contrast)
                            run.put(along,new Candidate(new Point(j+(axis==0?0.5:0),i+(axis==1?0.5:0)),contrast));
                    }
                }
            }
            for(Map<Integer,Candidate> map:groups.values()){
                List<Map.Entry<Integer,Candidate>> entries=new ArrayList<>(map.entrySet());
                int crossingSize=axis==0?sheetWidth:sheetHeight;
                // A band becomes a line only with enough samples, at least 0.88 density over its
                // span (90 keys from 10 to 109 give 90/100=0.9), no gap over 2*scale, and a pass
                // through line with the minimum length.
                if(entries.size()<Math.max(16*scale,0.35*crossingSize))continue;
                double span=entries.getLast().getKey()-entries.getFirst().getKey();
                if(entries.size()/(span+1)<0.88)continue;
                int maximumGap=0;
                for(int i=1;i<entries.size();i++)
                    maximumGap=Math.max(maximumGap,entries.get(i).getKey()-entries.get(i-1).getKey());
                if(maximumGap>2*scale)continue;
                List<Point> points=new ArrayList<>();
                for(Map.Entry<Integer,Candidate> entry:entries)points.add(entry.getValue().p);
                double length=axis==0?sheetWidth:sheetHeight;
                Line line=line(points,scale,Math.max(16*scale,0.35*length));
                if(line==null||Math.abs(axis==0?line.dy:line.dx)>0.08)continue;
                boolean duplicate=false;
                // A line within scale of an earlier line of the same axis, measured across the
                // earlier one, is a copy from the other grid.
                for(Line previous:candidates.get(axis))
                    if(Math.abs(previous.offset(line.center))<scale)duplicate=true;
                if(!duplicate)candidates.get(axis).add(line);
            }
        }
        // Pick the largest rectangle formed by two horizontal and two vertical lines
        List<Line> result=List.of();
        double best=0;
        List<Line> left=candidates.get(0),right=candidates.get(1);
        // left holds horizontal lines and right vertical ones. Corners form the cycle top-border1,
        // top-border2, bottom-border2, bottom-border1, so frame[i] runs from corners[i] to
        // corners[i+1].
        for(int a=0;a<left.size();a++)for(int b=a+1;b<left.size();b++)
            for(int c=0;c<right.size();c++)for(int d=c+1;d<right.size();d++){
                Line top=left.get(a),bottom=left.get(b),border1=right.get(c),border2=right.get(d);
                List<Point> corners=Arrays.asList(intersection(top,border1),intersection(top,border2),
                        intersection(bottom,border2),intersection(bottom,border1));
                boolean valid=true;
                double minimumX=Double.POSITIVE_INFINITY,minimumY=Double.POSITIVE_INFINITY;
                double maximumX=Double.NEGATIVE_INFINITY,maximumY=Double.NEGATIVE_INFINITY;
                for(Point corner:corners){
                    if(corner==null){valid=false;break;}
                    minimumX=Math.min(minimumX,corner.x);maximumX=Math.max(maximumX,corner.x);
                    minimumY=Math.min(minimumY,corner.y);maximumY=Math.max(maximumY,corner.y);
                    // Every corner must sit at least scale inside bounds, and the box must span
                    // 30% of the sheet each way.
                    if(corner.x<bounds[0]+scale||corner.x>bounds[2]-scale||corner.y<bounds[1]+scale||corner.y>bounds[3]-scale)valid=false;
                }
                if(!valid||maximumX-minimumX<sheetWidth*0.3||maximumY-minimumY<sheetHeight*0.3)continue;
                List<Line> frame=List.of(top,border2,bottom,border1);
                for(int i=0;i<4;i++){
                    Line line=frame.get(i);
                    // Each side's own extent must reach both its corners within 2.5*scale, so
                    // lines that stop short or run on past the frame are refused.
                    double first=line.project(corners.get(i)),second=line.project(corners.get((i+1)%4));
                    if(Math.abs(Math.min(first,second)-line.start)>2.5*scale||Math.abs(Math.max(first,second)-line.end)>2.5*scale)valid=false;
                }
                double area=(maximumX-minimumX)*(maximumY-minimumY);
                if(valid&&area>best){best=area;result=frame;}
            }
        for(Line line:result)line.internal=true;
        return result;
    }

    /**
     * Clips the unit cell [x,x+1]x[y,y+1] by each line's half-plane offset>=0, then takes the
     * shoelace area, so several lines give the area of their intersection. A horizontal line
     * through y=10.3 with normal (0,1) leaves 0.7 of cell (5,10).
     */
    static double coverage(int x,int y,Line... lines){
        List<Point> polygon=List.of(new Point(x,y),new Point(x+1,y),new Point(x+1,y+1),new Point(x,y+1));
        for(Line line:lines){
            List<Point> next=new ArrayList<>();
            for(int i=0;i<polygon.size();i++){
                Point a=polygon.get(i),b=polygon.get((i+1)%polygon.size());
                double da=line.offset(a),db=line.offset(b);
                if(da>=0)next.add(a);
                if((da>=0)!=(db>=0)){
                    double t=da/(da-db);
                    next.add(new Point(a.x+t*(b.x-a.x),a.y+t*(b.y-a.y)));
                }
            }
            polygon=next;
            if(polygon.isEmpty())return 0;
        }
        double twiceArea=0;
        for(int i=0;i<polygon.size();i++){
            Point a=polygon.get(i),b=polygon.get((i+1)%polygon.size());
            twiceArea+=a.x*b.y-b.x*a.y;
        }
        return clamp(Math.abs(twiceArea)*0.5,0,1);
    }

    /**
     * Builds the affine map from normalized source coordinates to a target plane: signal 0 and 1
     * are width and height, 2 and 3 an origin, 4 and 5 feed the projection together with a value
     * from WallSigns.metadata().
     */
    static Plan plan(float[] signal,boolean horizontal){
        // Float.toString then parseDouble widens through the float's shortest decimal form, not
        // its exact binary value.
        double width=signal[0],height=signal[1],half=signal[4]/2,point=signal[4]/4,maximum=signal[4]*1.5/Double.parseDouble(Float.toString(2.44949F));
        WallSigns.Catalog meta=WallSigns.metadata();
        double usual=Double.parseDouble(Float.toString(horizontal?meta.northMax():meta.westMax()));
        double[][] target=new double[3][],corners={{0,0},{1,1},{1,0}};
        for(int i=0;i<3;i++){
            // Three corners are projected, (tile,row) = (0,0), (1,1), (1,0), with row 1 at
            // signal[3] and row 0 one height further in y.
            double tile=corners[i][0],row=corners[i][1],x=signal[2]+tile*width,y=signal[3]+(1-row)*height;
            double difference=(x-half)/half,declared=horizontal?usual+difference:usual,other=horizontal?usual:usual-difference;
            target[i]=new double[]{horizontal?declared:other,(signal[5]-half+point*(declared+other)-y)/maximum};
        }
        double[] matrix=new double[6];
        // Solves the map so normalized source (0,1), bottom-left with y down, goes to target[0],
        // (1,0) to target[1] and (1,1) to target[2]; at (1,0) it gives
        // second+target0-(second-first)=target0+first=target1.
        for(int axis=0;axis<2;axis++){
            double first=target[1][axis]-target[0][axis],second=target[2][axis]-target[0][axis];
            matrix[axis*3]=second;
            matrix[axis*3+1]=second-first;
            matrix[axis*3+2]=target[0][axis]-(second-first);
        }
        double[] lower={Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY};
        double[] upper={Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY};
        for(double[] corner:new double[][]{{0,0},{1,0},{0,1},{1,1}})
            for(int axis=0;axis<2;axis++){
                double value=matrix[axis*3]*corner[0]+matrix[axis*3+1]*corner[1]+matrix[axis*3+2];
                lower[axis]=Math.min(lower[axis],value);
                upper[axis]=Math.max(upper[axis],value);
            }
        double[] size={upper[0]-lower[0],upper[1]-lower[1]};
        double area=width*height,det=Math.abs(matrix[0]*matrix[4]-matrix[1]*matrix[3]);
        // area/det is source pixels per squared target unit, so twice its square root keeps about
        // twice the source resolution per axis, limited so the longer span covers at most 2048
        // before the doubling below.
        double scale=Math.min(2*Math.sqrt(area/det),2048/Math.max(size[0],size[1]));
        int textureWidth=Math.max(1,(int)Math.ceil(size[0]*scale))*2,textureHeight=Math.max(1,(int)Math.ceil(size[1]*scale))*2;
        int largest=Math.max(textureWidth,textureHeight);
        // Caps the longer side at 1536 keeping the ratio, so 3000x1000 becomes 1536x512.
        if(largest>1536){
            textureWidth=Math.max(1,(int)Math.round(textureWidth*1536.0/largest));
            textureHeight=Math.max(1,(int)Math.round(textureHeight*1536.0/largest));
        }
        return new Plan(matrix,lower,size,textureWidth,textureHeight);
    }

    static byte[] bake(byte[] pixels,float[] signal,boolean horizontal){
        int sourceWidth=(int)signal[0],sourceHeight=(int)signal[1];
        // multiplyExact makes huge dimensions throw ArithmeticException instead of wrapping into a
        // false match.
        if(pixels.length!=Math.multiplyExact(Math.multiplyExact(sourceWidth,sourceHeight),4))
            throw new IllegalArgumentException("Invalid sign pixels");
        Plan plan=plan(signal,horizontal);
        int width=plan.width,height=plan.height;double[] fit=plan.matrix,size=plan.span,minimum=plan.lower;
        double determinant=fit[0]*fit[4]-fit[1]*fit[3];
        int[] indices=new int[width*height];
        Arrays.fill(indices,-1);
        boolean[] mask=new boolean[width*height];
        int[] bounds={width,height,0,0};
        // Pulls each canvas cell back to the source: the target point of its center, minus the
        // constant column, is solved against the 2x2 part by Cramer's rule, then scaled and
        // floored. Cells outside the source stay -1; solid cells form mask and grow bounds, which
        // is exclusive on the high side and stays inverted when nothing is solid.
        for(int y=0;y<height;y++)for(int x=0;x<width;x++){
            double targetX=minimum[0]+(x+0.5)/width*size[0],targetY=minimum[1]+(y+0.5)/height*size[1];
            double u=targetX-fit[2],v=targetY-fit[5];
            int tx=(int)Math.floor((fit[4]*u-fit[1]*v)/determinant*sourceWidth);
            int ty=(int)Math.floor((-fit[3]*u+fit[0]*v)/determinant*sourceHeight);
            if(tx<0||tx>=sourceWidth||ty<0||ty>=sourceHeight)continue;
            int offset=(ty*sourceWidth+tx)*4;
            indices[y*width+x]=offset;
            if(solid(pixels,offset)){
                mask[y*width+x]=true;
                bounds[0]=Math.min(bounds[0],x);bounds[1]=Math.min(bounds[1],y);
                bounds[2]=Math.max(bounds[2],x+1);bounds[3]=Math.max(bounds[3],y+1);
            }
        }
        // Canvas cells per source pixel along one axis: |det|/(span0*span1) is the share of the
        // bounding box the source covers, times cells over source pixels, square-rooted. Every
        // distance threshold below scales with it.
        double emboss=Math.sqrt(Math.abs(determinant)*width*height/(sourceWidth*sourceHeight*size[0]*size[1]));
        // A mutable list is needed because frame lines are appended to it.
        List<Line> lines=bounds[2]>bounds[0]?outerLines(mask,width,height,emboss,bounds):new ArrayList<>();
        lines.addAll(frameLines(pixels,indices,mask,width,height,emboss,bounds,lines));
        // Maps normalized source coordinates to canvas fractions; the negated second row and the
        // 1- where it is used cancel, giving (target y - lower)/span.
        double[] worldToGlyph={
            fit[0]/size[0],fit[1]/size[0],(fit[2]-minimum[0])/size[0],
            -fit[3]/size[1],-fit[4]/size[1],1-(fit[5]-minimum[1])/size[1]};
        // When few target cells are hit, store them compactly instead of per canvas cell
        boolean sparse=(long)sourceWidth*sourceHeight*16<(long)width*height*9;
        // selected gives, per source pixel, the canvas cell its center lands in, or in sparse mode
        // a slot in compact order, and -1 off the canvas. origin needs at most one slot per source
        // pixel.
        int[] selected=new int[sourceWidth*sourceHeight];
        int[] compact=sparse?new int[width*height]:null,origin=sparse?new int[selected.length]:null;boolean[] occupied=sparse?null:new boolean[width*height];
        int retained=0;Arrays.fill(selected,-1);
        if(sparse)Arrays.fill(compact,-1);
        // Only cells hit by a source pixel center are occupied, and only those can receive owners.
        for(int y=0;y<sourceHeight;y++)for(int x=0;x<sourceWidth;x++){
            double textX=(x+0.5)/sourceWidth,textY=(y+0.5)/sourceHeight;
            double targetX=worldToGlyph[0]*textX+worldToGlyph[1]*textY+worldToGlyph[2];
            double targetY=1-(worldToGlyph[3]*textX+worldToGlyph[4]*textY+worldToGlyph[5]);
            if(targetX<0||targetY<0||targetX>=1||targetY>=1)continue;
            int index=(int)Math.floor(targetY*height)*width+(int)Math.floor(targetX*width);
            if(sparse){
                if(compact[index]<0){compact[index]=retained;origin[retained++]=index;}
                selected[y*sourceWidth+x]=compact[index];
            }else{selected[y*sourceWidth+x]=index;occupied[index]=true;}
        }
        int tiles=sparse?retained:width*height;
        // first and second hold up to two outer owners per cell, solidOwner the last frame line to
        // claim it.
        int[] first=new int[tiles],second=new int[tiles],solidOwner=new int[tiles];Arrays.fill(first,-1);Arrays.fill(second,-1);Arrays.fill(solidOwner,-1);
        for(int ownerIndex=0;ownerIndex<lines.size();ownerIndex++){
            Line owner=lines.get(ownerIndex);
            // Frame lines claim cells within 1.05*emboss of the line, outer lines within
            // 2.5*emboss.
            double range=(owner.internal?1.05:2.5)*emboss;
            Point first0=owner.pointAt(owner.start),first1=owner.pointAt(owner.end);
            int left=Math.max(0,(int)Math.floor(Math.min(first0.x,first1.x)-range));
            int right=Math.min(width,(int)Math.ceil(Math.max(first0.x,first1.x)+range));
            int top=Math.max(0,(int)Math.floor(Math.min(first0.y,first1.y)-range));
            int bottom=Math.min(height,(int)Math.ceil(Math.max(first0.y,first1.y)+range));
            for(int y=top;y<bottom;y++)for(int x=left;x<right;x++){
                int index=sparse?compact[y*width+x]:y*width+x;
                if(index<0||(!sparse&&!occupied[index]))continue;
                Point center=new Point(x+0.5,y+0.5);
                double time=owner.project(center),signed=owner.offset(center);
                if(Math.abs(signed)>range)continue;
                // A cell may lie beyond an end only when that end is a corner or the line is a
                // frame line, and then by at most range.
                double margin=owner.internal||owner.startCorner?range:0;
                double far=owner.internal||owner.endCorner?range:0;
                if(time<owner.start-margin||time>owner.end+far)continue;
                // Outer lines check the edge profile at the nearest point on the line, pulled in
                // from a passed end by up to 2.5*emboss but never past the middle, at three normal
                // distances; one match of opaque ahead and clear behind suffices.
                if(!owner.internal){
                    double relative=Math.min(2.5*emboss,(owner.end-owner.start)/2);
                    Point source=owner.pointAt(time<owner.start?owner.start+relative:time>owner.end?owner.end-relative:time);
                    boolean valid=false;
                    for(double distance:new double[]{1.0,1.5,2.5}){
                        if(opaque(mask,width,height,source.x+distance*emboss*owner.nx,source.y+distance*emboss*owner.ny)&&
                                !opaque(mask,width,height,source.x-distance*emboss*owner.nx,source.y-distance*emboss*owner.ny)){valid=true;break;}
                    }
                    if(!valid)continue;
                }
                // A free cell takes the first outer line; a later line becomes second only when it
                // is a corner partner of first, otherwise, while no second is set, the nearer line
                // replaces first.
                if(owner.internal){
                    solidOwner[index]=ownerIndex;
                }else if(first[index]<0){
                    first[index]=ownerIndex;
                }else if(first[index]!=ownerIndex){
                    if(lines.get(first[index]).corners.containsKey(ownerIndex))second[index]=ownerIndex;
                    else if(second[index]<0&&Math.abs(signed)<Math.abs(lines.get(first[index]).offset(center)))first[index]=ownerIndex;
                }
            }
        }
        // Only source pixels whose cell has an owner are changed, at byte offset tile*4.
        byte[] pixelsOut=pixels.clone();
        for(int tile=0;tile<selected.length;tile++){
            int index=selected[tile];
            if(index<0)continue;
            int globalIndex=sparse?origin[index]:index;
            int x=globalIndex%width,y=globalIndex/width;
            int ownerIndex=first[index]>=0?first[index]:solidOwner[index];
            if(ownerIndex<0)continue;
            Line owner=lines.get(ownerIndex);
            Point center=new Point(x+0.5,y+0.5);
            double passengerDistance=owner.offset(center);
            // passenger is the foot of the perpendicular from the cell center onto the owner line.
            Point passenger=new Point(center.x-passengerDistance*owner.nx,center.y-passengerDistance*owner.ny);
            int offset=tile*4;
            double coverage;
            int exact=sample(indices,width,height,center.x,center.y);
            // Frame line case: the color is blended in linear light from solid samples on each
            // side of the foot, weighted by the share of the cell on the normal side, and alpha
            // becomes full.
            if(first[index]<0){
                if(!solid(pixels,exact))continue;
                int passengerPixel=side(pixels,indices,width,height,passenger.x,passenger.y,owner,emboss,1);
                int faceTone=side(pixels,indices,width,height,passenger.x,passenger.y,owner,emboss,-1);
                if(passengerPixel<0||faceTone<0)continue;
                double blend=coverage(x,y,owner);
                for(int color=0;color<3;color++){
                    float light=(float)(linear(pixels[passengerPixel+color]&255)*blend+
                            linear(pixels[faceTone+color]&255)*(1-blend));
                    pixelsOut[offset+color]=(byte)srgb(light);
                }
                coverage=1;
            }else{
                // Outer case: coverage is the cell share on the owner's opaque side, or its
                // intersection with the corner partner; at a corner flagged inside it becomes the
                // union, cov(a)+cov(b)-cov(a and b).
                Line passengerOwner=second[index]>=0?lines.get(second[index]):null;
                coverage=passengerOwner==null?coverage(x,y,owner):coverage(x,y,owner,passengerOwner);
                if(passengerOwner!=null&&Boolean.TRUE.equals(owner.corners.get(second[index])))
                    coverage=coverage(x,y,owner)+coverage(x,y,passengerOwner)-coverage;
                // Color comes from the source pixel under the cell center if solid, else from the
                // opaque side of the foot; with no color found, a cell with coverage keeps its
                // original pixel and a zero-coverage cell gets black.
                int copy=solid(pixels,exact)?exact:side(pixels,indices,width,height,passenger.x,passenger.y,owner,emboss,1);
                if(coverage>0&&copy<0)continue;
                for(int color=0;color<3;color++)
                    pixelsOut[offset+color]=(byte)(copy<0?0:srgb((float)linear(pixels[copy+color]&255)));
            }
            // Alpha is quantized to 254 steps then rescaled to 255, so coverage 0.5 gives 127 and
            // then round(127.5)=128, and 1 gives 255.
            int safeCoverage=(int)Math.round(clamp((float)coverage,0,1)*254);
            pixelsOut[offset+3]=(byte)Math.min(255,Math.round(safeCoverage*255.0/254));
        }
        return pixelsOut;
    }

    /**
     * Steps from (x,y) along direction times the normal at 0.65, 1 and 1.4 emboss and returns the
     * first solid source offset, or -1.
     */
    static int side(byte[] pixels,int[] indices,int width,int height,double x,double y,Line owner,double emboss,int direction){
        for(double distance:new double[]{0.65,1,1.4}){
            int index=sample(indices,width,height,x+direction*distance*emboss*owner.nx,y+direction*distance*emboss*owner.ny);
            if(solid(pixels,index))return index;
        }
        return -1;
    }
}
