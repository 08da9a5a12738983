/*
 * Collects culling data for the meshes built by one chunk compile and parks it, keyed by mesh
 * identity, until a consumer takes it. A compile is bracketed by begin and end on one thread. For
 * each layer, end builds either a Meta, which holds per-quad axis tags used to rewrite index
 * buffers, or a Partition, which holds a copy of the vertices grouped by tag. A Partition is built
 * only when no Meta was made and slice or GPU face culling is on. Meta sizes are reserved against
 * a shared budget, and clear bumps a generation counter so that output from compiles begun earlier
 * is dropped. Entries leaving the map are released by close, either by their taker or by restore,
 * closed or clear.
 */
package dev.vector.fabric.terrain;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.vector.fabric.mixin.LegacyCompileResultsAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.lwjgl.system.MemoryUtil;

public final class FaceCull1211 {
   /**
    * Cap on the bytes reserved by unclosed Meta objects, since 32 << 20 is 32 MiB; build refuses
    * any mesh whose reservation would cross it.
    */
   private static final long LIMIT = 32 << 20;
   /**
    * RESERVED sums the reservations of unclosed Meta objects, and GENERATION is bumped by clear so
    * that compiles begun before it are discarded.
    */
   private static final AtomicLong RESERVED = new AtomicLong(), GENERATION = new AtomicLong();
   private static final Object LOCK = new Object();
   /**
    * Culling data for one mesh layer. close returns the Meta reservation and frees the Partition's
    * native vertices, and both steps tolerate being repeated.
    */
   public record Pending(RenderType layer, Meta faces, Partition partition, TextureAtlasSprite[] sprites) {
      public void close() {
         if (faces != null) faces.close();
         if (partition != null) partition.freeVertices();
      }
   }
   /**
    * Keyed by object identity, guarded by LOCK and capped at 65536 entries; each entry holds
    * budget or native memory until it is closed.
    */
   private static final IdentityHashMap<BufferBuilder.RenderedBuffer, Pending> PENDING = new IdentityHashMap<>();
   /**
    * Copy of PENDING.size(), written under LOCK and read without it, so take can return early when
    * nothing is parked.
    */
   private static volatile int pendingCount;
   private static final boolean FILTER = Boolean.getBoolean("vectors.enableFaceFiltering");
   private static final boolean GPU_FACE_CULL = Boolean.getBoolean("vectors.gpuFaceCull");
   public static final boolean SLICE_CULL = Boolean.parseBoolean(System.getProperty("vectors.sliceCull", "false"));
   /**
    * Per-thread pair: [0] is the begin/end nesting depth and [1] is the generation seen at the
    * outermost begin.
    */
   private static final ThreadLocal<long[]> CONTEXT = ThreadLocal.withInitial(() -> new long[2]);
   public static volatile boolean accepting = true;
   private FaceCull1211() {}

   public static long metadataBytes() { return RESERVED.get(); }
   /**
    * Only the outermost begin on a thread records the generation and starts sprite collection;
    * nested calls only deepen the count.
    */
   public static void begin() { long[] ctx = CONTEXT.get(); if (ctx[0]++ == 0) { ctx[1] = GENERATION.get(); AnimatedSprite1211.beginCompile(); } }

   public static void end(Object result) {
      // Nested ends return here, so the work below runs once per outermost begin/end pair.
      long[] ctx = CONTEXT.get(); if (--ctx[0] != 0) return;
      // Sprite collection ends before any early return, so it always pairs with the beginCompile
      // in begin; every layer of this compile shares the returned array.
      TextureAtlasSprite[] sprites = AnimatedSprite1211.endCompile();
      // A generation change means clear ran during the compile, so its output is discarded.
      if (!accepting || ctx[1] != GENERATION.get() || result == null) return;
      long generation = ctx[1];
      for (var item : ((LegacyCompileResultsAccessor) result).vector$layers().entrySet()) {
         BufferBuilder.RenderedBuffer mesh = item.getValue(); RenderType layer = item.getKey();
         // Layers equal to RenderType.m_110466_() are never classified.
         Meta meta = FILTER && layer != RenderType.m_110466_() ? build(mesh) : null;
         Partition part = meta == null && (SLICE_CULL || GPU_FACE_CULL)
               && layer != RenderType.m_110466_() ? buildPartition(mesh) : null;
         // Building happens outside the lock, so the generation is checked again here in case
         // clear ran meanwhile; a rejected result (stale, duplicate mesh or full map) is released
         // at once so no budget or native memory leaks.
         synchronized (LOCK) {
            if (generation != GENERATION.get() || PENDING.containsKey(mesh) || PENDING.size() >= 65536) {
               if (meta != null) meta.close();
               if (part != null) part.freeVertices();
               continue;
            }
            PENDING.put(mesh, new Pending(layer, meta, part, sprites));
            pendingCount = PENDING.size();
         }
      }
   }

   /**
    * Removes and returns the Pending for this exact mesh object, or null; the caller then owns it
    * and must close it.
    */
   public static Pending take(BufferBuilder.RenderedBuffer mesh) {
      if (pendingCount == 0) return null;
      synchronized (LOCK) { Pending value = PENDING.remove(mesh); if (value != null) pendingCount = PENDING.size(); return value; }
   }
   /**
    * Puts a taken Pending back; if the map is full or the mesh already has an entry, the value is
    * closed instead, so the caller never keeps ownership.
    */
   public static void restore(BufferBuilder.RenderedBuffer mesh, Pending value) {
      if (value == null) return;
      synchronized (LOCK) { if (PENDING.size() >= 65536 || PENDING.containsKey(mesh)) value.close(); else { PENDING.put(mesh, value); pendingCount = PENDING.size(); } }
   }
   public static void closed(BufferBuilder.RenderedBuffer mesh) { Pending value = take(mesh); if (value != null) value.close(); }
   /**
    * The generation is bumped under the same lock that end uses for its check, so an in-flight end
    * rejects its results rather than inserting them after the map is emptied.
    */
   public static void clear() { synchronized (LOCK) { GENERATION.incrementAndGet(); for (Pending value : PENDING.values()) value.close(); PENDING.clear(); pendingCount = 0; } }

   /**
    * Vertex copy with quads grouped by axis facing (slices 0..5) followed by all
    * other quads (slice 6), plus the extremal plane of each axis slice.
    */
   public static final class Partition {
      /** First vertex of each slice in the reordered vertices. */
      public final int[] firstVertex = new int[7];
      /** Index count per slice (six per quad). */
      public final int[] indexCount = new int[7];
      /** Per-slice extremal plane: axis lower bound for {@code &1 == 0}, upper bound otherwise. */
      public final float[] planes = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
      /** Native, quad-slice-reordered vertex bytes. */
      public ByteBuffer reorderedVertices;
      /**
       * Takes ownership of the native buffer; freeVertices frees it once and nulls the field.
       */
      Partition(ByteBuffer vertices) { reorderedVertices = vertices; }
      public void freeVertices() {
         if (reorderedVertices != null) { MemoryUtil.memFree(reorderedVertices); reorderedVertices = null; }
      }
   }

   /** Per-quad axis tags of one mesh; its size is reserved against a shared budget until closed. */
   public static final class Meta {
      /**
       * tags holds one slice per quad in submission order, 0..5 for axis faces and 6 for
       * everything else; planes follows the same layout as Partition.planes.
       */
      public final byte[] tags; public final float[] planes = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
      // Quad order read from the index buffer; {@code null} means submission order.
      public int[] order; private final long bytes; private final AtomicBoolean closed = new AtomicBoolean();
      /**
       * Every tag starts at 6, so quads that build skips are kept by every mask; bytes is the
       * amount taken from RESERVED that close gives back.
       */
      Meta(int quadCount, long bytes) { tags = new byte[quadCount]; Arrays.fill(tags, (byte) 6); this.bytes = bytes; }
      /**
       * compareAndSet makes close idempotent, so the reservation is returned only once even if
       * several owners close it.
       */
      public void close() { if (closed.compareAndSet(false, true)) RESERVED.addAndGet(-bytes); }
      /**
       * Accepts only the plain quad pattern base+0,1,2,2,3,0 per quad. It reads 2-byte indices
       * when width is 2 and 4-byte indices otherwise, starting at the buffer's position. It
       * records order[i] = base/4, so 8,9,10,10,11,8 gives order[i] = 2. It returns false for a
       * short buffer, a base not divisible by four, or a base past the last quad.
       */
      public boolean indices(ByteBuffer b, int width) {
         b = b.duplicate().order(ByteOrder.nativeOrder()); int start = b.position(); if (b.remaining() < tags.length * 6 * width) return false;
         if (order == null) order = new int[tags.length];
         int[] quadPattern = {0,1,2,2,3,0};
         for (int i = 0; i < tags.length; i++) {
            int at = start + i * 6 * width, base = read(b, at, width);
            if (base < 0 || base % 4 != 0 || base / 4 >= tags.length) return false;
            for (int r = 0; r < 6; r++) if (read(b, at + r * width, width) != base + quadPattern[r]) return false;
            order[i] = base / 4;
         }
         return true;
      }
      /**
       * Returns the bitmask of axis slices whose faces may be seen from {@code (x, y, z)};
       * non-finite coordinates keep every slice.
       */
      public int mask(float x, float y, float z) {
         if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return 63;
         float magnitude = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
         // The tolerance grows with coordinate size: at magnitude 1000 the ulp is about 6.1e-5, so
         // slack is about 0.01024.
         float slack = 0.01f + 4f * Math.ulp(magnitude);
         int mask = 63;
         // A viewer below an even slice's lowest plane, or above an odd slice's highest plane, by
         // more than slack drops that slice; planes[0] = 2 with x = 1.5 clears bit 1, giving 62.
         // Empty slices keep infinite bounds, so their bits are always cleared, which removes no
         // quads.
         if (x < planes[0] - slack) mask &= ~1;   if (x > planes[1] + slack) mask &= ~2;
         if (y < planes[2] - slack) mask &= ~4;   if (y > planes[3] + slack) mask &= ~8;
         if (z < planes[4] - slack) mask &= ~16;  if (z > planes[5] + slack) mask &= ~32;
         return mask;
      }
      /**
       * Writes six indices for every non-axis quad and every quad whose slice bit is set,
       * and returns the number of indices written.
       */
      public int write(ByteBuffer b, int width, int mask) { int p = 0;
         // Indices are written from absolute index 0 of b rather than its position, and quads
         // follow order when indices filled it.
         for (int i = 0; i < tags.length; i++) { int k = order == null ? i : order[i], tag = tags[k];
            // Each kept quad emits base, base+1, base+2, base+2, base+3, base with base = quad*4,
            // which is the pattern that indices accepts.
            if (tag == 6 || (mask & 1 << tag) != 0) { int base = k * 4; put(b, p++, base, width); put(b, p++, base+1, width); put(b, p++, base+2, width); put(b, p++, base+2, width); put(b, p++, base+3, width); put(b, p++, base, width); }
         }
         return p;
      }
   }

   /**
    * Width 2 reads an unsigned short and any other width reads a 4-byte int; i is an absolute byte
    * offset.
    */
   private static int read(ByteBuffer b, int i, int w) { return w == 2 ? b.getShort(i) & 0xffff : b.getInt(i); }
   /**
    * Here i counts indices, not bytes, and is scaled by the width.
    */
   private static void put(ByteBuffer b, int i, int v, int w) { if (w == 2) b.putShort(i * 2, (short) v); else b.putInt(i * 4, v); }

   private static Meta build(BufferBuilder.RenderedBuffer mesh) {
      BufferBuilder.DrawState state = mesh.m_231198_(); ByteBuffer source;
      // Only DefaultVertexFormat.f_85811_ meshes in QUADS mode are handled, with f_85734_ a
      // positive multiple of four and f_85734_ * 32 at most 2 MiB, which means f_85734_ is at most
      // 65536.
      if (state.f_85733_() != DefaultVertexFormat.f_85811_ || state.f_85735_() != VertexFormat.Mode.QUADS
            || state.f_85734_() <= 0 || state.f_85734_() % 4 != 0
            || (long) state.f_85734_() * 32L > 2L << 20) return null;
      // The reservation is five bytes per quad plus a fixed 192, so 1000 quads reserve 5192 bytes.
      // The compare-and-set loop adds it only while the total stays within LIMIT.
      int quads = state.f_85734_() / 4; long bytes = quads * 5L + 192L, old;
      do { old = RESERVED.get(); if (old + bytes > LIMIT) return null; } while (!RESERVED.compareAndSet(old, old + bytes));
      Meta result = new Meta(quads, bytes); boolean any = false;
      // Positions are the first three floats of each 32-byte vertex, with four vertices (128
      // bytes) per quad, read in native order from the buffer's position.
      source = mesh.m_231196_().duplicate().order(ByteOrder.nativeOrder()); int start = source.position();
      // Reads are not bounds-checked up front; an out-of-range read throws, and the catch returns
      // the reservation and yields null.
      try { for (int i = 0; i < quads; i++) { int o = start + i * 32 * 4;
         float ax = source.getFloat(o), ay = source.getFloat(o+4), az = source.getFloat(o+8);
         float bx = source.getFloat(o+32), by = source.getFloat(o+36), bz = source.getFloat(o+40);
         float cx = source.getFloat(o+64), cy = source.getFloat(o+68), cz = source.getFloat(o+72);
         float dx = source.getFloat(o+96), dy = source.getFloat(o+100), dz = source.getFloat(o+104);
         if (!Float.isFinite(ax) || !Float.isFinite(ay) || !Float.isFinite(az)
               || !Float.isFinite(bx) || !Float.isFinite(by) || !Float.isFinite(bz)
               || !Float.isFinite(cx) || !Float.isFinite(cy) || !Float.isFinite(cz)
               || !Float.isFinite(dx) || !Float.isFinite(dy) || !Float.isFinite(dz)) continue;
         // The two cross products are the normals of triangles a,b,c and c,d,a, computed in
         // double. A zero-area triangle gives a zero normal, whose product with the other normal
         // is not positive, so that quad stays tag 6.
         double e1x=(double)bx-ax,e1y=(double)by-ay,e1z=(double)bz-az,e2x=(double)cx-ax,e2y=(double)cy-ay,e2z=(double)cz-az,e3x=(double)dx-cx,e3y=(double)dy-cy,e3z=(double)dz-cz,e4x=(double)ax-cx,e4y=(double)ay-cy,e4z=(double)az-cz;
         double nx=e1y*e2z-e1z*e2y, ny=e1z*e2x-e1x*e2z, nz=e1x*e2y-e1y*e2x, mx=e3y*e4z-e3z*e4y, my=e3z*e4x-e3x*e4z, mz=e3x*e4y-e3y*e4x;
         int tag = 6; float plane = 0f;
         // Axis-aligned only when all four corners share the coordinate and both triangles face the same way.
         if (ax == bx && ax == cx && ax == dx && ny == 0 && nz == 0 && my == 0 && mz == 0 && nx * mx > 0) { tag = nx > 0 ? 0 : 1; plane = ax; }
         else if (ay == by && ay == cy && ay == dy && nx == 0 && nz == 0 && mx == 0 && mz == 0 && ny * my > 0) { tag = ny > 0 ? 2 : 3; plane = ay; }
         else if (az == bz && az == cz && az == dz && nx == 0 && ny == 0 && mx == 0 && my == 0 && nz * mz > 0) { tag = nz > 0 ? 4 : 5; plane = az; }
         if (tag == 6) continue;
         // A positive normal component picks the even slice and a negative one the odd slice; even
         // slices keep their minimum plane and odd slices their maximum, which matches the
         // comparisons in mask.
         result.tags[i] = (byte) tag; result.planes[tag] = (tag & 1) == 0 ? Math.min(result.planes[tag], plane) : Math.max(result.planes[tag], plane); any = true;
      }
         // A mesh with no axis-aligned quad could never lose a slice, so it gives back its
         // reservation and yields null.
         if (!any) { result.close(); return null; }
         return result;
      } catch (RuntimeException ignored) { result.close(); return null; }
   }
   /**
    * Copies the mesh's quads grouped by axis facing tag, with the extremal plane of
    * each axis slice; null for meshes that don't fit.
    */
   private static Partition buildPartition(BufferBuilder.RenderedBuffer mesh) {
      BufferBuilder.DrawState state = mesh.m_231198_();
      if (state.f_85733_() != DefaultVertexFormat.f_85811_ || state.f_85735_() != VertexFormat.Mode.QUADS
            || state.f_85734_() <= 0 || state.f_85734_() % 4 != 0 || state.f_85734_() > 65536) return null;
      ByteBuffer source = mesh.m_231196_();
      // The copy below works on raw addresses, so the source must be direct and must hold at least
      // 128 bytes per quad.
      if (source == null || !source.isDirect()) return null;
      ByteBuffer b = source.duplicate().order(ByteOrder.nativeOrder());
      int quads = state.f_85734_() / 4, start = b.position();
      if (b.remaining() < quads * 32 * 4) return null;
      byte[] tags = new byte[quads];
      int[] counts = new int[7];
      float[] planes = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
      // First pass tags each quad by the same rule as build and counts quads per slice; quads with
      // non-finite corners land in slice 6.
      for (int i = 0; i < quads; i++) {
         int o = start + i * 128, tag = 6;
         float ax = b.getFloat(o), ay = b.getFloat(o+4), az = b.getFloat(o+8);
         float bx = b.getFloat(o+32), by = b.getFloat(o+36), bz = b.getFloat(o+40);
         float cx = b.getFloat(o+64), cy = b.getFloat(o+68), cz = b.getFloat(o+72);
         float dx = b.getFloat(o+96), dy = b.getFloat(o+100), dz = b.getFloat(o+104);
         if (Float.isFinite(ax) && Float.isFinite(ay) && Float.isFinite(az)
               && Float.isFinite(bx) && Float.isFinite(by) && Float.isFinite(bz)
               && Float.isFinite(cx) && Float.isFinite(cy) && Float.isFinite(cz)
               && Float.isFinite(dx) && Float.isFinite(dy) && Float.isFinite(dz)) {
            double e1x=(double)bx-ax,e1y=(double)by-ay,e1z=(double)bz-az,e2x=(double)cx-ax,e2y=(double)cy-ay,e2z=(double)cz-az;
            double e3x=(double)dx-cx,e3y=(double)dy-cy,e3z=(double)dz-cz,e4x=(double)ax-cx,e4y=(double)ay-cy,e4z=(double)az-cz;
            double nx=e1y*e2z-e1z*e2y, ny=e1z*e2x-e1x*e2z, nz=e1x*e2y-e1y*e2x;
            double mx=e3y*e4z-e3z*e4y, my=e3z*e4x-e3x*e4z, mz=e3x*e4y-e3y*e4x;
            float plane = 0f;
            if (ax == bx && ax == cx && ax == dx && ny == 0 && nz == 0 && my == 0 && mz == 0 && nx * mx > 0) {
               tag = nx > 0 ? 0 : 1; plane = ax;
            } else if (ay == by && ay == cy && ay == dy && nx == 0 && nz == 0 && mx == 0 && mz == 0 && ny * my > 0) {
               tag = ny > 0 ? 2 : 3; plane = ay;
            } else if (az == bz && az == cz && az == dz && nx == 0 && ny == 0 && mx == 0 && my == 0 && nz * mz > 0) {
               tag = nz > 0 ? 4 : 5; plane = az;
            }
            if (tag < 6) planes[tag] = (tag & 1) == 0 ? Math.min(planes[tag], plane) : Math.max(planes[tag], plane);
         }
         tags[i] = (byte) tag; counts[tag]++;
      }
      // This native buffer is owned by the Partition and released by freeVertices.
      ByteBuffer vertices = MemoryUtil.memAlloc(quads * 128);
      Partition partition = new Partition(vertices);
      System.arraycopy(planes, 0, partition.planes, 0, 6);
      int[] writeQ = new int[7];
      // Prefix sums over the counts: counts {2,0,1,0,0,0,3} give firstVertex {0,8,8,12,12,12,12}
      // and indexCount {12,0,6,0,0,0,18}, and writeQ starts at each slice's first quad slot.
      for (int q = 0, run = 0; q < 7; run += counts[q++]) {
         partition.firstVertex[q] = run * 4; partition.indexCount[q] = counts[q] * 6; writeQ[q] = run;
      }

      // Copy each quad into the next free spot of its slice.
      long in = org.lwjgl.system.MemoryUtil.memAddress(b), out = org.lwjgl.system.MemoryUtil.memAddress(vertices);
      // memAddress already includes b's position, so quad i starts i*128 bytes past in; quads keep
      // their submission order within each slice.
      for (int i = 0; i < quads; i++) {
         int q = tags[i], k = writeQ[q]++;
         org.lwjgl.system.MemoryUtil.memCopy(in + i * 128L, out + k * 128L, 128);
      }
      return partition;
   }
}
