/*
 * Predicts how far the local view should lead the last received actor pose, so movement looks
 * smooth between pose updates. update turns input and speed into travel that starts 25 ms after
 * the pose time and stops 125 ms after it. That travel is stepped through vehicle and box
 * collision, blended with a decaying carry so a new pose does not snap the view, and clamped to
 * LIMIT tiles. Discontinuities, collisions and backsteps go through report into counters and
 * rate-limited telemetry, which diagnostics prints.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Map;

final class MotionPrediction {
    static final float LIMIT = 0.35f;
    static final long GRACE = 25_000_000L;
    static final long HORIZON = 5 * GRACE;
    private Pose lastPose; private long lastUpdate,predictedUntil; private float travelX,travelY,carryX,carryY,lastDirX,lastDirY;
    float x,y; private long continuedCount,limitedCount,heldCount,resetCount,correctionCount,actorBacksteps,horizonStops,lastEventAt; private float peakCorrection,peakPoseAge; private boolean horizonReached;
    record Pose(long generation,long at,float x,float y,float z,float height,float speed,boolean allowed,List<Geometry.Box> boxes,List<VehicleCollision.Hull> vehicles,float heading){
        Pose(long generation,long at,float x,float y,float z,float height,float speed,boolean allowed,List<Geometry.Box> boxes,List<VehicleCollision.Hull> vehicles){this(generation,at,x,y,z,height,speed,allowed,boxes,vehicles,Float.NaN);}Pose(long generation,long at,float x,float y,float z,float height,float speed,boolean allowed,List<Geometry.Box> boxes){this(generation,at,x,y,z,height,speed,allowed,boxes,List.of());}}
    record View(long generation,long at,float x,float y,float z){}
    void update(Pose pose,Input.Sample input,float fallbackHeading,long time){
        float forward=input.forward(), strafe=input.strafe(); float heading=fallbackHeading;
        // A finite pose heading overrides the fallback: input folds into one forward magnitude of
        // at most 1 along that heading.
        if(Float.isFinite(pose.heading)){forward=Math.min(1f,(float)Math.hypot(forward,strafe));strafe=0f;heading=pose.heading;}
        boolean moving=input.focused()&&!input.toggle()&&!input.ui()&&!input.escape()&&!input.jump();
        // A disallowed pose reports reason 1 and stopped input reports reason 2; both clear the
        // prediction.
        if(!pose.allowed||!moving){reset(pose,time,pose.allowed?2:1);return;}
        // Start is where the view was drawn last call, as the previous pose plus offset; it is
        // used to measure carry and backsteps.
        float startX=lastPose==null?pose.x:lastPose.x+x,startY=lastPose==null?pose.y:lastPose.y+y;
        // dt is 0 on the first call and capped at 50 ms, so a stall cannot decay the carry in one
        // jump.
        float dt=lastUpdate==0?0f:Math.clamp((time-lastUpdate)*1e-9f,0f,.05f); lastUpdate=time;
        boolean samePose=lastPose==pose; boolean continuous=true;
        if(!samePose){float cosPose=(float)Math.cos(heading),sinPose=(float)Math.sin(heading),inputLength=Math.max(1f,(float)Math.hypot(forward,strafe)),dx=(cosPose*forward-sinPose*strafe)/inputLength,dy=(sinPose*forward+cosPose*strafe)/inputLength;
            if(lastPose!=null&&lastPose.generation==pose.generation&&pose.at>=lastPose.at&&dx*lastDirX+dy*lastDirY>.95f){float back=-((pose.x-lastPose.x)*dx+(pose.y-lastPose.y)*dy);if(back>.02f){actorBacksteps++;report(pose,time,7,back);}}
            lastDirX=dx;lastDirY=dy;
            // Continuity needs the same generation, a non-decreasing time under 0.5 s later, under
            // 0.75 horizontal movement and under 0.05 height change.
            continuous=lastPose!=null&&lastPose.generation==pose.generation&&pose.at>=lastPose.at&&pose.at-lastPose.at<500_000_000L&&Math.hypot(pose.x-lastPose.x,pose.y-lastPose.y)<.75&&Math.abs(pose.z-lastPose.z)<.05f;
            // Carry keeps the view at its old spot and then decays. It is dropped if it points
            // against the pose's own motion, so the view is not pulled backward.
            if(!continuous){report(pose,time,3,(float)Math.hypot(x,y));carryX=carryY=travelX=travelY=0f;}else if(x==0&&y==0){carryX=carryY=0f;}else{carryX=startX-pose.x;carryY=startY-pose.y;if(carryX*(pose.x-lastPose.x)+carryY*(pose.y-lastPose.y)<0f)carryX=carryY=0f;}
            // Prediction restarts for each new pose, GRACE after its timestamp.
            lastPose=pose;travelX=travelY=0f;predictedUntil=pose.at+GRACE;horizonReached=false;}
        // At the 50 ms dt cap, decay is exp(-0.833), about 0.43 of the carry kept.
        float decay=(float)Math.exp(-dt/.06f);carryX*=decay;carryY*=decay;
        long targetTime=Math.min(time,pose.at+HORIZON);
        // Only time not yet predicted is added. With pose.at 0, a call at 60 ms covers 35 ms and a
        // call at 80 ms adds 20 ms; past 125 ms nothing more is added.
        float elapsed=Math.max(0L,targetTime-predictedUntil)*1e-9f;predictedUntil=Math.max(predictedUntil,targetTime);
        float inputLength=Math.max(1f,(float)Math.hypot(forward,strafe)),step=elapsed*Math.clamp(pose.speed,0f,5.4f)/inputLength,cosHeading=(float)Math.cos(heading),sinHeading=(float)Math.sin(heading);
        float deltaX=(cosHeading*forward-sinHeading*strafe)*step,deltaY=(sinHeading*forward+cosHeading*strafe)*step;
        // Sub-steps of at most 0.035 are tried one axis at a time, so blocked motion slides along
        // the free axis.
        int collisionSteps=Math.max(1,(int)Math.ceil(Math.hypot(deltaX,deltaY)/.035));float collisionX=deltaX/collisionSteps,collisionY=deltaY/collisionSteps,travelledX=pose.x+travelX,travelledY=pose.y+travelY;
        for(int i=0;i<collisionSteps;i++){if(isStepClear(pose,travelledX,travelledY,travelledX+collisionX,travelledY))travelledX+=collisionX;if(isStepClear(pose,travelledX,travelledY,travelledX,travelledY+collisionY))travelledY+=collisionY;}
        travelX=travelledX-pose.x;travelY=travelledY-pose.y;x=travelX+carryX;y=travelY+carryY;
        float length=(float)Math.hypot(x,y);if(length>LIMIT){x*=LIMIT/length;y*=LIMIT/length;limitedCount++;}
        float inputDx=(cosHeading*forward-sinHeading*strafe)/inputLength,inputDy=(sinHeading*forward+cosHeading*strafe)/inputLength;
        float alongIntent=(pose.x+x-startX)*inputDx+(pose.y+y-startY)*inputDy;
        // Keep the view from stepping back against the input direction
        if(continuous&&(forward!=0||strafe!=0)&&alongIntent<0f){float heldX=x-alongIntent*inputDx,heldY=y-alongIntent*inputDy;if(Math.hypot(heldX,heldY)<=LIMIT+1e-5&&isPathClear(pose,heldX,heldY)){x=heldX;y=heldY;carryX=x-travelX;carryY=y-travelY;heldCount++;}}
        // A blocked straight path from the pose clears all offsets rather than show the view
        // inside geometry.
        if(!isPathClear(pose,x,y)){report(pose,time,4,(float)Math.hypot(x,y));x=y=travelX=travelY=carryX=carryY=0f;}
        if(continuous){float back=-((pose.x+x-startX)*inputDx+(pose.y+y-startY)*inputDy);if(back>.02f)report(pose,time,5,back);}
        peakPoseAge=Math.max(peakPoseAge,Math.max(0L,time-pose.at)/1e6f);
        // Counted once per pose, when time passes the horizon while input is still held.
        if(!horizonReached&&time>=pose.at+HORIZON&&(forward!=0||strafe!=0)){horizonReached=true;horizonStops++;report(pose,time,6,0f);}
        if(elapsed>0&&step>0&&(forward!=0||strafe!=0))continuedCount++;
    }
    private void report(Pose pose,long time,int reason,float distance){
        // Only reasons 1 to 4 with a non-zero offset count as resets; any move over 0.02 counts as
        // a correction.
        if(reason<=4&&distance>0)resetCount++;if(distance>.02){correctionCount++;peakCorrection=Math.max(peakCorrection,distance);}
        // Telemetry fires for corrections over 0.02 or for horizon stops, at most once per 250 ms.
        if(Telemetry.enabled&&(distance>.02||reason==6)&&time-lastEventAt>=250_000_000L){lastEventAt=time;String name=switch(reason){case 1->"mode reset";case 2->"input reset";case 3->"pose discontinuity";case 4->"collision rejection";case 5->"view backstep";case 6->"prediction exhausted";default->"actor backstep";};Diagnostics.event(time,"Movement "+name,0,Double.NaN,Map.of("reason",(double)reason,"distance_tiles",(double)distance,"pose_age_ms",Math.max(0L,time-pose.at)/1e6,"speed",(double)pose.speed));}
    }
    /**
     * Sets lastPose to this pose so the next update with it skips the new-pose branch, and
     * prediction resumes from now.
     */
    private void reset(Pose pose,long time,int reason){report(pose,time,reason,(float)Math.hypot(x,y));lastPose=pose;lastUpdate=predictedUntil=time;horizonReached=false;x=y=carryX=carryY=travelX=travelY=lastDirX=lastDirY=0f;}
    private static boolean isStepClear(Pose pose,float fromX,float fromY,float toX,float toY){
        // Both collision checks use a 0.23 radius and the pose height.
        if(VehicleCollision.blockedMove(pose.vehicles,fromX,fromY,toX,toY,pose.z,0.23f,pose.height))return false;
        if(Geometry.blockedMove(pose.boxes,fromX,fromY,toX,toY,pose.z,0.23f,pose.height))return false;
        // The target must stand on a solid surface at the pose's height
        for(var box:pose.boxes)if(box.solid()&&Math.abs(box.z1()-pose.z)<.04f&&toX>=box.x0()&&toX<=box.x1()&&toY>=box.y0()&&toY<=box.y1())return true;
        return false;
    }
    private static boolean isPathClear(Pose pose,float dx,float dy){
        // Always walks from the pose origin in sub-steps of at most 0.035, so the whole offset is
        // checked and not just its end.
        if(dx==0&&dy==0)return true;int steps=Math.max(1,(int)Math.ceil(Math.hypot(dx,dy)/.035));float fromX=pose.x,fromY=pose.y;
        for(int i=1;i<=steps;i++){float toX=pose.x+dx*i/steps,toY=pose.y+dy*i/steps;if(!isStepClear(pose,fromX,fromY,toX,toY))return false;fromX=toX;fromY=toY;}
        return true;
    }
    String diagnostics(){return "motionLeadMM="+Math.round(Math.hypot(x,y)*1000)+" motionContinued="+continuedCount+" motionLimited="+limitedCount+" motionHeld="+heldCount+" motionResets="+resetCount+" motionCorrections="+correctionCount+" motionActorBacksteps="+actorBacksteps+" motionCorrectionPeakMM="+Math.round(peakCorrection*1000)+" motionHorizonStops="+horizonStops+" motionPoseAgePeakMs="+Math.round(peakPoseAge);}
}
