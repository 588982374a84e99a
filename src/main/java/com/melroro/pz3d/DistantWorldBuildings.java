/*
 * Emits a building footprint as an axis-aligned box made of six quads, each with an outward
 * normal. The base height is the bottom floor clamped at zero; the eave is one floor above the top
 * floor. Walls and the underside use the wall colour, and the flat top uses the roof colour.
 */
package com.melroro.pz3d;

import java.io.IOException;

final class DistantWorldBuildings {
    static void house(DistantWorld.FloatBuilder vertices, DistantWorld.Footprint footprint, float[] wall, float[] roof)
            throws IOException {
        house(vertices, footprint, wall, roof, -1);
    }

    static void house(DistantWorld.FloatBuilder vertices, DistantWorld.Footprint footprint, float[] wall, float[] roof,
            int mask) throws IOException {
        float minX=footprint.x0(), minY=footprint.y0(), maxX=footprint.x1(), maxY=footprint.y1();
        // Each floor is 2.44949 units tall. With bottomFloor 0 and topFloor 2, the base is 0 and
        // the eave is 3 × 2.44949 ≈ 7.348.
        float baseZ=Math.max(0, footprint.bottomFloor())*2.44949f, eaveZ=(footprint.topFloor()+1)*2.44949f;
        float[] wallColor=wall;
        vertices.quad(new float[]{minX,minY,baseZ},new float[]{maxX,minY,baseZ},new float[]{maxX,minY,eaveZ},new float[]{minX,minY,eaveZ},new float[]{0,-1,0},wallColor);
        vertices.quad(new float[]{maxX,maxY,baseZ},new float[]{minX,maxY,baseZ},new float[]{minX,maxY,eaveZ},new float[]{maxX,maxY,eaveZ},new float[]{0,1,0},wallColor);
        vertices.quad(new float[]{minX,maxY,baseZ},new float[]{minX,minY,baseZ},new float[]{minX,minY,eaveZ},new float[]{minX,maxY,eaveZ},new float[]{-1,0,0},wallColor);
        vertices.quad(new float[]{maxX,minY,baseZ},new float[]{maxX,maxY,baseZ},new float[]{maxX,maxY,eaveZ},new float[]{maxX,minY,eaveZ},new float[]{1,0,0},wallColor);
        // The downward-facing underside uses the wall colour rather than the roof colour.
        vertices.quad(new float[]{minX,maxY,baseZ},new float[]{maxX,maxY,baseZ},new float[]{maxX,minY,baseZ},new float[]{minX,minY,baseZ},new float[]{0,0,-1},wall);
        vertices.quad(new float[]{minX,minY,eaveZ},new float[]{maxX,minY,eaveZ},new float[]{maxX,maxY,eaveZ},new float[]{minX,maxY,eaveZ},new float[]{0,0,1},roof);
    }

    private DistantWorldBuildings() {}
}
