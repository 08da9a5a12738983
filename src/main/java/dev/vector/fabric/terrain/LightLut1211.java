/*
 * Mirrors a 16x16 lightmap image into a uniform buffer of 256 vec4 entries bound at UBO_BINDING.
 * Nothing happens unless the system property is set and the context supports GL 3.1. upload
 * converts the pixels into a native staging buffer and sends them. ensureBound fills the table
 * with white when nothing has been uploaded since creation or clear, then binds it.
 * ensureAllocated creates the staging buffer and the GL buffer lazily, and clear releases both.
 * Every call issues GL commands and so needs a current context.
 */
package dev.vector.fabric.terrain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;

/**
 * Light-map lookup table kept in a uniform buffer: 16x16 entries of four floats
 * (one vec4 per lightmap texel, 4 KiB in total).
 *
 * Requires GL 3.1. Enabled via {@code -Dvectors.lightLut=true}.
 */
public final class LightLut1211 {
   public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("vectors.lightLut", "false"));
   /** Uniform block binding the buffer is attached to. */
   public static final int UBO_BINDING = 15;
   /**
    * 256 entries of 16 bytes each, which is 4096 bytes.
    */
   private static final int BYTES = 16 * 16 * 16;

   private static int ubo;
   private static ByteBuffer staging;
   /**
    * True until a table is uploaded and again after clear; isReady reports its inverse.
    */
   private static boolean dirtyDefault = true;

   private LightLut1211() {}

   /** Whether the LUT path can be used on this context. */
   public static boolean active() { return ENABLED && GL.getCapabilities().OpenGL31; }

   /**
    * Converts the 16x16 ABGR lightmap into normalized floats and uploads them.
    */
   public static void upload(NativeImage pixels) {
      if (!ENABLED || pixels == null || !GL.getCapabilities().OpenGL31) return;
      ensureAllocated(); long address = MemoryUtil.memAddress(staging);
      for (int block = 0; block < 16; block++) for (int sky = 0; sky < 16; sky++) {
         // The entry index is block*16 + sky, and each entry is 16 bytes, so shifting by 4 gives
         // the byte offset; block 1 with sky 2 lands at byte 288.
         int abgr = pixels.m_84985_(sky, block), at = (block * 16 + sky) << 4;
         // Channels are written from the lowest byte up, each scaled by about 1/255, so 255
         // becomes 1.0 and 128 about 0.502.
         MemoryUtil.memPutFloat(address + at, (abgr & 0xff) * 0.003921569F);
         MemoryUtil.memPutFloat(address + at + 4, (abgr >>> 8 & 0xff) * 0.003921569F);
         MemoryUtil.memPutFloat(address + at + 8, (abgr >>> 16 & 0xff) * 0.003921569F);
         MemoryUtil.memPutFloat(address + at + 12, (abgr >>> 24 & 0xff) * 0.003921569F);
      }
      uploadBuffer(); dirtyDefault = false;
   }

   /** Whether the buffer holds uploaded data, either a lightmap or the default white table. */
   public static boolean isReady() { return !dirtyDefault; }

   /**
    * Fills the buffer with white if it is missing or not yet uploaded, then binds it
    * to {@link #UBO_BINDING}.
    */
   public static void ensureBound() {
      if (!ENABLED || !GL.getCapabilities().OpenGL31) return;
      if (ubo == 0 || dirtyDefault) {
         ensureAllocated(); long address = MemoryUtil.memAddress(staging);
         // All 256 entries get 1.0 in every component.
         for (int i = 0; i < 256; i++) { long at = address + ((long) i << 4); for (int c = 0; c < 4; c++) MemoryUtil.memPutFloat(at + c * 4, 1f); }
         uploadBuffer();
         dirtyDefault = false;
      }
      GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, UBO_BINDING, ubo);
   }

   private static void ensureAllocated() {
      if (staging == null) staging = MemoryUtil.memAlloc(BYTES);
      if (ubo == 0) {
         ubo = GL15C.glGenBuffers(); GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, ubo);
         // Storage is allocated without data, and uploadBuffer fills it.
         GL15C.glBufferData(GL31C.GL_UNIFORM_BUFFER, (long) BYTES, GL15C.GL_DYNAMIC_DRAW);
         GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0);
      }
   }
   private static void uploadBuffer() {
      // staging is written only with absolute puts, so its position stays 0 and all 4096 bytes are
      // sent.
      GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, ubo); GL15C.glBufferSubData(GL31C.GL_UNIFORM_BUFFER, 0, staging);
      GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0); GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, UBO_BINDING, ubo);
      GlStateManager._glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0);
   }

   /** Releases the UBO; next {@link #ensureBound} in a valid context restores the default table. */
   public static void clear() {
      if (ubo != 0) { GL15C.glDeleteBuffers(ubo); ubo = 0; }
      if (staging != null) { MemoryUtil.memFree(staging); staging = null; }
      dirtyDefault = true;
   }
}
