/*
 * Renders distant geometry into an offscreen half-float image at reduced size with a widened field
 * of view, then composites that image with one three-vertex draw. invalidation names the first
 * reason the image is out of date, or returns an empty string to allow reuse. draw re-renders
 * through the caller's geometry callback only when a reason exists, restoring framebuffer bindings
 * and viewport. It then blends the cached image onto the current target using the current inverse
 * view and the cached projection. diagnostics reports the counters kept along the way.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

final class DistantWorldCachedView {
    /**
     * matrix looks from the origin along (dx, −dy, dz) with Z up, then flips Y; the position is
     * ignored, and height is clamped to 1 for the aspect ratio.
     */
    record View(int width, int height, float x, float y, float z, float dx, float dy, float dz, float fov) {
        Matrix4f matrix(float matrixFov) {
            return new Matrix4f().perspective(matrixFov,(float)width/Math.max(1,height),2f,200_000f)
                    .lookAt(0,0,0,dx,-dy,dz,0,0,1).scale(1f,-1f,1f);
        }
    }
    private static int program, vao, texture, depth, framebuffer, cacheWidth, cacheHeight;
    private static View cachedView; private static Lighting.State cachedLighting;
    /**
     * Coverage, warp revision and time are recorded at the last refresh, for comparison in
     * invalidation.
     */
    private static Matrix4f cachedMatrix; private static long coverage, warpRevision, refreshNanos;
    private static volatile long refreshCount,reuses,ageMillis,bytes;

    /**
     * Forces the next draw to report "empty" and re-render.
     */
    static void invalidate(){ cachedView=null; }
    private static volatile String reason="inactive";
    /**
     * Checks run in a fixed order and the first match is returned. Moving more than 0.5 units
     * (squared distance 0.25), a direction dot product below .9961947, or any lighting vector
     * moving beyond squared distance .0001 all invalidate.
     */
    static String invalidation(View view, Lighting.State lighting, long coveredCells, long now) {
        if(cachedView==null) return "empty";
        if(cachedView.width!=view.width||cachedView.height!=view.height||Math.abs(cachedView.fov-view.fov)>.0001f) return "projection";
        if(coverage!=coveredCells) return "coverage";
        if(warpRevision!=WorldWarp.revision()) return "distortion";
        float distance2=(view.x-cachedView.x)*(view.x-cachedView.x)+(view.y-cachedView.y)*(view.y-cachedView.y)+(view.z-cachedView.z)*(view.z-cachedView.z);
        if(distance2>.25f) return "translation";
        if(view.dx*cachedView.dx+view.dy*cachedView.dy+view.dz*cachedView.dz<.9961947f) return "rotation";
        // cachedLighting is set alongside cachedView, so it is non-null whenever the earlier
        // checks are reached.
        if(cachedLighting.ambient().distanceSquared(lighting.ambient())>.0001f
            ||cachedLighting.direct().distanceSquared(lighting.direct())>.0001f
            ||cachedLighting.sky().distanceSquared(lighting.sky())>.0001f
            ||cachedLighting.direction().distanceSquared(lighting.direction())>.0001f) return "lighting";
        // Even an unchanged view refreshes after 2 seconds. An image refreshed 2.5 s ago reports
        // "age".
        return now-refreshNanos>=2_000_000_000L?"age":"";
    }

    static void draw(View view, Lighting.State lighting, long coveredCells, Consumer<Matrix4f> geometry) throws IOException {
        long now=System.nanoTime();
        String invalid=invalidation(view,lighting,coveredCells,now);
        if(!invalid.isEmpty()){
            ensureTargets(view);
            int oldFramebuffer=glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING),oldRead=glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            IntBuffer viewport=BufferUtils.createIntBuffer(4); glGetIntegerv(GL_VIEWPORT,viewport);
            // Widens the field of view by 16°, capped at 150°, so the image extends beyond the
            // current view: 70° becomes 86°, and 140° becomes 150°.
            Matrix4f cachedProjection=view.matrix(Math.min((float)Math.toRadians(150),view.fov()+(float)Math.toRadians(16)));
            try{
                // Binding GL_FRAMEBUFFER replaces both the draw and read bindings, which is why
                // both were saved above.
                glBindFramebuffer(GL_FRAMEBUFFER,framebuffer); glViewport(0,0,cacheWidth,cacheHeight);
                // Scissor, colour and depth masks are forced so the clear covers the whole target;
                // they are not restored afterwards.
                glDisable(GL_SCISSOR_TEST); glColorMask(true,true,true,true); glDepthMask(true);
                // Clearing to transparent black leaves uncovered areas with zero alpha, so they
                // add nothing in the final blend.
                glClearColor(0,0,0,0); glClear(GL_COLOR_BUFFER_BIT|GL_DEPTH_BUFFER_BIT);
                geometry.accept(cachedProjection);
            } finally { glBindFramebuffer(GL_DRAW_FRAMEBUFFER,oldFramebuffer); glBindFramebuffer(GL_READ_FRAMEBUFFER,oldRead);
                glViewport(viewport.get(0),viewport.get(1),viewport.get(2),viewport.get(3)); }
            // Reached only if geometry returns normally; on an exception, the recorded state is
            // not updated and the exception propagates.
            cachedMatrix=cachedProjection; cachedView=view; cachedLighting=lighting; coverage=coveredCells;
            warpRevision=WorldWarp.revision(); refreshNanos=now; refreshCount++; reason=invalid;
        } else { reuses++; reason="reuse"; }
        ageMillis=(now-refreshNanos)/1_000_000L;

        glUseProgram(program); glBindVertexArray(vao);
        uploadMatrix(program,"inverseCurrentView",view.matrix(view.fov()).invert());
        uploadMatrix(program,"cachedView",cachedMatrix);
        glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D,texture);
        glUniform1i(glGetUniformLocation(program,"cachedImage"),0);
        // Blending ONE, ONE_MINUS_SRC_ALPHA composites the image onto the current target without
        // depth testing or writing; this state is left set.
        glDisable(GL_DEPTH_TEST); glDepthMask(false); glEnable(GL_BLEND); glBlendFunc(GL_ONE,GL_ONE_MINUS_SRC_ALPHA);
        glDrawArrays(GL_TRIANGLES,0,3);
    }

    private static void uploadMatrix(int shader,String uniform,Matrix4f matrix) {
        FloatBuffer values=BufferUtils.createFloatBuffer(16); matrix.get(values);
        glUniformMatrix4fv(glGetUniformLocation(shader,uniform),false,values);
    }

    private static void ensureTargets(View view) throws IOException {
        if(program==0) { program=DistantWorld.link(DistantWorld.resource("distant_cached.vert"),DistantWorld.resource("distant_cached.frag")); vao=glGenVertexArrays(); }
        // Cache at no more than half the view size, capped at 1024x512.
        float scale=Math.min(.5f,Math.min(1024f/view.width,512f/view.height));
        int width=Math.max(1,(int)(view.width*scale)), height=Math.max(1,(int)(view.height*scale));
        // Existing targets are kept while the computed size is unchanged.
        if(framebuffer!=0&&width==cacheWidth&&height==cacheHeight) return;
        releaseTargets(); cacheWidth=width; cacheHeight=height;
        int oldFramebuffer=glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING),oldRead=glGetInteger(GL_READ_FRAMEBUFFER_BINDING),oldDepth=glGetInteger(GL_RENDERBUFFER_BINDING);
        try{
            texture=glGenTextures(); glBindTexture(GL_TEXTURE_2D,texture);
            glTexImage2D(GL_TEXTURE_2D,0,GL_RGBA16F,width,height,0,GL_RGBA,GL_FLOAT,(ByteBuffer)null);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR); glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE); glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);
            depth=glGenRenderbuffers(); glBindRenderbuffer(GL_RENDERBUFFER,depth); glRenderbufferStorage(GL_RENDERBUFFER,GL_DEPTH_COMPONENT24,width,height);
            framebuffer=glGenFramebuffers(); glBindFramebuffer(GL_FRAMEBUFFER,framebuffer);
            glFramebufferTexture2D(GL_FRAMEBUFFER,GL_COLOR_ATTACHMENT0,GL_TEXTURE_2D,texture,0);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER,GL_DEPTH_ATTACHMENT,GL_RENDERBUFFER,depth);
            // An incomplete framebuffer is thrown as an IOException, and the catch below releases
            // the partly built targets.
            glDrawBuffer(GL_COLOR_ATTACHMENT0); if(glCheckFramebufferStatus(GL_FRAMEBUFFER)!=GL_FRAMEBUFFER_COMPLETE) throw new IOException("Incomplete distant cached-view framebuffer");
            // Estimated at 8 bytes per texel for the RGBA16F colour plus 4 for the 24-bit depth.
            bytes=(long)width*height*(8+4);
        } catch(IOException|RuntimeException failure){ releaseTargets(); throw failure; }
        finally { glBindFramebuffer(GL_DRAW_FRAMEBUFFER,oldFramebuffer); glBindFramebuffer(GL_READ_FRAMEBUFFER,oldRead); glBindRenderbuffer(GL_RENDERBUFFER,oldDepth); }
    }

    static String diagnostics(){ return " farCacheRefreshes="+refreshCount+" farCacheReuses="+reuses+" farCacheAgeMs="+ageMillis+" farCacheBytes="+bytes+" farCacheReason="+reason; }
    /**
     * Clearing cachedView here makes the next draw refresh after any target release.
     */
    private static void releaseTargets(){ if(framebuffer!=0)glDeleteFramebuffers(framebuffer); if(depth!=0)glDeleteRenderbuffers(depth); if(texture!=0)glDeleteTextures(texture); framebuffer=depth=texture=0; bytes=0; cachedView=null; }
    /**
     * Deletes the program and vertex array as well as the targets, and zeroes every counter.
     */
    static void reset(){ releaseTargets(); if(program!=0)glDeleteProgram(program); if(vao!=0)glDeleteVertexArrays(vao); program=vao=0; cachedLighting=null; cachedMatrix=null; ageMillis=reuses=refreshCount=0; reason="inactive"; }
    private DistantWorldCachedView() {}
}
