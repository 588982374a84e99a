/*
 * Decides on each update whether moon shadows should fade out. When the light direction is nearer
 * the moon than the sun, it finds the distance from the eye to the closest active point light,
 * torch beam or radial source and passes it to the shared Policy, which applies hysteresis and a
 * timed fade. The result is then published as an immutable Snapshot through a volatile field.
 * active, weight and diagnostics read the Policy directly instead.
 */
package com.melroro.pz3d;

import java.util.List;

final class MoonShadowContext {
    record Snapshot(boolean lunar, boolean suppressed, float weight, float nearest) {}
    /**
     * Holds the fade state across updates; its previous timestamp sets how far weight moves on
     * each call.
     */
    static final class Policy {
        boolean lunar, suppressed, initialized; float weight = 1f,nearest = Float.POSITIVE_INFINITY; long previous;
        void update(boolean lunar,float nearest,long time) { this.lunar=lunar;this.nearest=nearest;
            // Hysteresis: suppression starts at 20 or closer but only lifts beyond 22, so a
            // nearest light at 21 keeps whichever state is current.
            boolean suppress=lunar&&(suppressed?nearest<22f:nearest<=20f);
            // Each call moves weight by elapsed seconds divided by 0.35, with elapsed capped at
            // 0.1 s. A 0.05 s step moves it by about 0.143. The first call, and any non-lunar
            // call, snaps weight straight to 0 or 1.
            if(initialized&&lunar){ float t=Math.min(.10f,Math.max(0f,(time-previous)/1e9f))/.35f; weight=suppress?Math.max(0f,weight-t):Math.min(1f,weight+t); } else weight=suppress?0:1;
            suppressed=suppress; initialized=true; previous=time; }
    }
    private static final Policy policy=new Policy();
    private static volatile Snapshot published=new Snapshot(false,false,1f,Float.POSITIVE_INFINITY);
    static Snapshot snapshot(){return published;}
    static void update(Lighting.State state,List<Lights.Light> lights,Torch.State torch,List<RadialLights.Source> radial,float eyeX,float eyeY,float eyeZ,long at){
        boolean lunar=state.direction().distanceSquared(state.moon())<state.direction().distanceSquared(state.sun()); float nearest=Float.POSITIVE_INFINITY;
        // A light counts only with positive radius, positive intensity and at least one positive
        // colour channel; with no lights nearest stays infinite, so nothing is suppressed.
        if(lunar){ for(Lights.Light l:lights) if(l.radius()>0&&l.intensity()>0&&Math.max(l.r(),Math.max(l.g(),l.b()))>0) nearest=Math.min(nearest,distance(l.x(),l.y(),l.z(),eyeX,eyeY,eyeZ));
            for(Torch.Beam b:torch.beams()) if(b.range()>0&&b.strength()>0) nearest=Math.min(nearest,distance(b.origin().x,b.origin().y,b.origin().z,eyeX,eyeY,eyeZ));
            for(RadialLights.Source s:radial) if(s.range()>0&&s.strength()>0) nearest=Math.min(nearest,distance(s.origin().x,s.origin().y,s.origin().z,eyeX,eyeY,eyeZ)); }
        policy.update(lunar,nearest,at); published=new Snapshot(policy.lunar,policy.suppressed,policy.weight,policy.nearest);
    }
    private static float distance(float ax,float ay,float az,float bx,float by,float bz){float x=ax-bx,y=ay-by,z=az-bz;return (float)Math.sqrt(x*x+y*y+z*z);}
    static boolean active(){return policy.weight>0f;} static float weight(){return policy.weight;}
    static String diagnostics(){return " moonShadowContext="+policy.lunar+" moonShadowSuppressed="+policy.suppressed+" moonShadowWeight="+Diagnostics.fmt(policy.weight)+" moonShadowNearest="+(Float.isFinite(policy.nearest)?Diagnostics.fmt(policy.nearest):"N/A");}
    /**
     * Clears initialized so the next update snaps instead of fading from stale timing.
     */
    static void reset(){policy.lunar=policy.suppressed=false;policy.initialized=false;policy.weight=1f;policy.nearest=Float.POSITIVE_INFINITY;policy.previous=0;published=new Snapshot(false,false,1f,Float.POSITIVE_INFINITY);}
    private MoonShadowContext(){}
}
