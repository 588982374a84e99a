/*
 * Reads a gzip facade atlas resource of six RGBA8 mip levels and a float metadata table, checks
 * every size, and streams the result into GL textures across several calls. prepare decodes into a
 * volatile Payload and makes no GL calls. upload spends a byte budget per call, resuming from the
 * shared level and row counters, and builds the metadata texture once the last mip is in.
 * parameters binds both textures, plus a fade that rises over 350 ms once uploading is complete.
 * reset frees the GL objects but keeps the decoded payload.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.GL_RGBA16F;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryUtil;

final class DistantWorldFacades {
    private static volatile Payload payload; private static volatile long decodeNanos,uploadNanos,uploadedBytes;
    private static int texture,infoTexture,program,level,row; private static long readyNanos;
    record Payload(List<Mip> levels,long bytes,float[] metadata,int paletteRow) {} record Mip(int width,int height,byte[] bytes) {}
    static void prepare() throws IOException {
        if (payload!=null) return; long s=System.nanoTime();
        try(InputStream raw=DistantWorld.class.getResourceAsStream("/distant-world/map-facades.bin")){
            if(raw==null)throw new FileNotFoundException("map-facades.bin");
            try(DataInputStream in=new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))){
            if(in.readInt()!=0x44574632||in.readInt()!=32||in.readInt()!=96)throw new IOException("Invalid facade atlas");
            int height=in.readInt(),levels=in.readInt(); if(height<1||height>8192||levels!=6)throw new IOException("Invalid facade atlas size");
            ArrayList<Mip> mips=new ArrayList<>(); long bytes=0;
            for(int i=0;i<levels;i++){int w=in.readInt(),h=in.readInt(),n=in.readInt();
                // Each level halves the 4096 width and has 96>>i rows per started block of 128
                // source rows. Height 1000 gives 8 blocks: level 0 is 4096x768 (12,582,912 bytes)
                // and level 5 is 128x24. The running total is added only after the earlier checks
                // pass and must stay within 128 MiB.
                if(w!=4096>>i||h!=(height+127)/128*(96>>i)||n!=(long)w*h*4||(bytes+=n)>128L*1024*1024)throw new IOException("Invalid facade mip");
                byte[] b=in.readNBytes(n); if(b.length!=n)throw new EOFException("Truncated facade mip"); mips.add(new Mip(w,h,b));}
            int paletteRows=in.readInt(); if(paletteRows!=(height+255)/256)throw new IOException("Invalid facade metadata");
            // One palette row per started 256 of height; the table holds 256 RGBA texels for each
            // of those rows plus eight more.
            float[] metadata=new float[256*(paletteRows+8)*4];
            for(int i=0;i<metadata.length;i++){metadata[i]=in.readFloat();if(!Float.isFinite(metadata[i]))throw new IOException("Non-finite facade metadata");}
            if(in.read()!=-1)throw new IOException("Trailing facade data");
            // payload is assigned last, so ready() and upload only ever see a fully checked
            // record.
            decodeNanos=System.nanoTime()-s; payload=new Payload(List.copyOf(mips),bytes+metadata.length*4L,metadata,paletteRows);}}
    }
    static void upload() { upload(512*1024); }
    /**
     * readyNanos is set 350 ms back so that parameters reports a full fade at once.
     */
    static void prepareGL() {upload(Integer.MAX_VALUE);if(ready())readyNanos=System.nanoTime()-350_000_000L;}
    // uploads whole mip rows until the byte budget is spent, one staging buffer of at most 1 MiB
    private static void upload(int budget) {
        // Once every level is in, later calls return here, so the metadata texture is created only
        // once.
        Payload data=payload;if(data==null||ready())return;long s=System.nanoTime();glActiveTexture(GL_TEXTURE5);
        if(texture==0){texture=glGenTextures();glBindTexture(GL_TEXTURE_2D,texture);
            // All levels are allocated empty up front so that later calls can fill rows with
            // glTexSubImage2D.
            for(int i=0;i<data.levels.size();i++){Mip m=data.levels.get(i);glTexImage2D(GL_TEXTURE_2D,i,GL_RGBA8,m.width,m.height,0,GL_RGBA,GL_UNSIGNED_BYTE,(ByteBuffer)null);}
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR_MIPMAP_NEAREST);glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAX_LEVEL,5);glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);
        }else glBindTexture(GL_TEXTURE_2D,texture);
        int chunk=Math.min(budget,1024*1024);
        // A budget smaller than one row of the current level uploads nothing. At the 512 KiB
        // default, level 0 rows of 16,384 bytes go 32 per call.
        if(chunk>=data.levels.get(level).width*4){ByteBuffer buffer=MemoryUtil.memAlloc(chunk);
        // Rows are capped by both the budget left and the staging size, so the unbounded budget
        // from prepareGL still copies at most 1 MiB per pass.
        try{while(level<data.levels.size()){Mip m=data.levels.get(level);int rows=Math.min(m.height-row,Math.min(budget,chunk)/(m.width*4));if(rows==0)break;
            int bytes=rows*m.width*4;buffer.clear();buffer.put(m.bytes,row*m.width*4,bytes).flip();
            glTexSubImage2D(GL_TEXTURE_2D,level,0,row,m.width,rows,GL_RGBA,GL_UNSIGNED_BYTE,buffer);row+=rows;budget-=bytes;uploadedBytes+=bytes;
            // Finishing a level moves to row 0 of the next one; level reaching the list size is
            // what ready() tests.
            if(row==m.height){row=0;level++;}}}finally{MemoryUtil.memFree(buffer);}}
        if(ready()){glActiveTexture(GL_TEXTURE2);infoTexture=glGenTextures();glBindTexture(GL_TEXTURE_2D,infoTexture);
            FloatBuffer metadata=BufferUtils.createFloatBuffer(data.metadata.length);metadata.put(data.metadata).flip();
            glTexImage2D(GL_TEXTURE_2D,0,GL_RGBA16F,256,data.paletteRow+8,0,GL_RGBA,GL_FLOAT,metadata);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_NEAREST);glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
            uploadedBytes+=data.metadata.length*4L;readyNanos=System.nanoTime();}
        uploadNanos+=System.nanoTime()-s;glActiveTexture(GL_TEXTURE0);
    }
    static boolean ready() { Payload p=payload;return p!=null&&level==p.levels.size(); }
    static int program() throws IOException {
        if(program==0)program=DistantWorld.link(DistantWorld.shader("distant_facades.vert"),DistantWorld.shader("distant_facades.frag"));
        return program;
    }
    static int programId(){return program;}
    static void parameters(int shader) {
        glActiveTexture(GL_TEXTURE5);glBindTexture(GL_TEXTURE_2D,texture);
        glUniform1i(glGetUniformLocation(shader,"nativeFacadeAtlas"),5);
        // Fades from 0 to 1 over the 350 ms after the metadata texture was made.
        glUniform1f(glGetUniformLocation(shader,"facadeReady"),ready()?Math.min(1f,(System.nanoTime()-readyNanos)/350_000_000f):0f);
        glActiveTexture(GL_TEXTURE2);glBindTexture(GL_TEXTURE_2D,infoTexture);
        glUniform1i(glGetUniformLocation(shader,"nativeFacadeInfo"),2);
        glUniform1i(glGetUniformLocation(shader,"facadeInfoReady"),infoTexture!=0?1:0);
        glUniform1i(glGetUniformLocation(shader,"paletteRow"),payload==null?0:payload.paletteRow);
        glActiveTexture(GL_TEXTURE0);
    }
    static String diagnostics() { return " farTextureDecodeUs="+decodeNanos/1000+" farTextureUploadUs="+uploadNanos/1000+" farTextureBytes="+(payload==null?0:payload.bytes)+" farTextureUploadedBytes="+uploadedBytes+" farTexturesReady="+ready(); }
    /**
     * The counters go back to level 0, so a later upload rebuilds both textures from the kept
     * payload.
     */
    static void reset() { if(texture!=0)glDeleteTextures(texture);if(infoTexture!=0)glDeleteTextures(infoTexture);if(program!=0)glDeleteProgram(program);program=infoTexture=texture=0;level=row=0;readyNanos=uploadNanos=uploadedBytes=0; }
    private DistantWorldFacades(){}
}
