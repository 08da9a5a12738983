/*
 * Keeps a set of packed section positions that passed the terrain occlusion tests, and answers
 * visibility queries for block positions, sections, entity boxes and single blocks. update
 * compares the incoming list, level and camera block with its previous call and rebuilds the set
 * only when one of them changed. Each rebuild asks TerrainOcclusion whether a section lies hidden
 * underground or behind a ridge. While the set is inactive or empty, every query answers visible,
 * so no culling happens. The frustum is stored separately and is used only by the single-block
 * test, and clear resets all of this state.
 */
package dev.vector.fabric.terrain;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SectionOcclusionCuller {
   /**
    * Holds SectionPos-packed keys of the sections kept by the last rebuild; the query methods read
    * it directly.
    */
   private static final LongOpenHashSet VISIBLE_SECTIONS = new LongOpenHashSet(8192);
   private static volatile Frustum activeFrustum;
   /**
    * Mirrors the set size so that queries can treat an empty result as "cull nothing" instead of
    * hiding everything.
    */
   private static volatile int activeCount;
   private static volatile boolean active;
   /**
    * Inputs of the last rebuild, used for change detection; lastVisible is compared element by
    * element by reference, not by equality.
    */
   private static Object[] lastVisible;
   private static int lastCount;
   private static Object lastLevel;
   private static long lastCamera;

   private SectionOcclusionCuller() {
   }

   public static void update(List<SectionRenderDispatcher.RenderSection> visible, Frustum frustum) {
      // A null frustum leaves the previous one in force.
      if (frustum != null && activeFrustum != frustum) {
         activeFrustum = frustum;
      }

      if (visible != null && !visible.isEmpty()) {
         int n = visible.size();
         Minecraft mc = Minecraft.getInstance();
         ClientLevel level = mc.level;
         // With no renderer or camera the coordinates fall back to zero, and the rebuild below
         // then keeps every section.
         Vec3 cam = mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null ? mc.gameRenderer.mainCamera().position() : null;
         double camX = cam != null ? cam.x : 0.0;
         double camY = cam != null ? cam.y : 0.0;
         double camZ = cam != null ? cam.z : 0.0;
         // Packing floored coordinates means moves inside one block do not force a rebuild: camera
         // x of 10.9 and 10.2 both give block 10.
         long camBlock = BlockPos.asLong((int)Math.floor(camX), (int)Math.floor(camY), (int)Math.floor(camZ));
         // Skip the rebuild when the section list, level and camera block are unchanged
         boolean same = active && n == lastCount && level == lastLevel && camBlock == lastCamera;

         // Indexing is within bounds because same is only true when n equals lastCount, and the
         // last rebuild stored exactly that many entries.
         for (int i = 0; same && i < n; i++) {
            if (visible.get(i) != lastVisible[i]) {
               same = false;
            }
         }

         if (!same) {
            if (lastVisible.length < n) {
               // Grows to double the highest power of two at or below n, at least 256: n = 300
               // gives 256 << 1 = 512. The initial empty array forces this on the first rebuild.
               lastVisible = new Object[Math.max(256, Integer.highestOneBit(n) << 1)];
            }

            for (int i = 0; i < n; i++) {
               lastVisible[i] = visible.get(i);
            }

            // Nulls the tail left by a longer previous list so old sections are not held; with
            // lastCount at -1 the range is empty.
            Arrays.fill(lastVisible, n, Math.max(n, lastCount), null);
            lastCount = n;
            lastLevel = level;
            lastCamera = camBlock;
            VISIBLE_SECTIONS.clear();

            for (int i = 0; i < n; i++) {
               SectionRenderDispatcher.RenderSection section = visible.get(i);
               if (section != null) {
                  // Without a level or camera position every section is kept; otherwise occluded ones are dropped
                  if (level == null || camX == 0.0 && camY == 0.0 && camZ == 0.0
                        || !TerrainOcclusion.isUndergroundOccluded(level, section, camX, camY, camZ)
                        && !TerrainOcclusion.isMountainOccluded(level, section, camX, camY, camZ)) {
                     // The render origin is a block position; SectionPos.asLong turns it into
                     // section coordinates, the same form the queries look up.
                     VISIBLE_SECTIONS.add(SectionPos.asLong(section.getRenderOrigin()));
                  }
               }
            }

            activeCount = VISIBLE_SECTIONS.size();
            // Active is set even when every section was culled; queries still answer visible in
            // that case because activeCount is zero.
            active = true;
         }
      } else {
         // A null or empty list turns culling off but leaves the old set and the cached inputs in
         // place.
         active = false;
      }
   }

   public static void updateFrustum(Frustum frustum) {
      if (frustum != null) {
         activeFrustum = frustum;
      }
   }

   public static boolean isPosVisible(BlockPos pos) {
      // Looks up the section containing the block, or answers true when culling is off.
      return active && activeCount != 0 ? VISIBLE_SECTIONS.contains(SectionPos.asLong(pos)) : true;
   }

   public static boolean isSectionVisible(int secX, int secY, int secZ) {
      return active && activeCount != 0 ? VISIBLE_SECTIONS.contains(SectionPos.asLong(secX, secY, secZ)) : true;
   }

   public static boolean isEntityVisible(AABB bb) {
      if (active && activeCount != 0 && bb != null) {
         // The floored block coordinate shifted right by 4 gives the section coordinate; the
         // arithmetic shift rounds down, so block -1 lands in section -1.
         int minX = (int)Math.floor(bb.minX) >> 4;
         int maxX = (int)Math.floor(bb.maxX) >> 4;
         int minY = (int)Math.floor(bb.minY) >> 4;
         int maxY = (int)Math.floor(bb.maxY) >> 4;
         int minZ = (int)Math.floor(bb.minZ) >> 4;
         int maxZ = (int)Math.floor(bb.maxZ) >> 4;
         if (minX == maxX && minY == maxY && minZ == maxZ) {
            return VISIBLE_SECTIONS.contains(SectionPos.asLong(minX, minY, minZ));
         } else {
            // A box that spans section borders counts as visible if any section it touches
            // survived.
            for (int x = minX; x <= maxX; x++) {
               for (int y = minY; y <= maxY; y++) {
                  for (int z = minZ; z <= maxZ; z++) {
                     if (VISIBLE_SECTIONS.contains(SectionPos.asLong(x, y, z))) {
                        return true;
                     }
                  }
               }
            }

            return false;
         }
      } else {
         return true;
      }
   }

   public static boolean isBlockInFrustum(BlockPos pos) {
      Frustum f = activeFrustum;
      if (f == null) {
         return true;
      } else {
         // A unit cube covering the block, tested against the last non-null frustum.
         AABB bb = new AABB(
            pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1
         );
         return f.isVisible(bb);
      }
   }

   public static void clear() {
      VISIBLE_SECTIONS.clear();
      activeFrustum = null;
      activeCount = 0;
      active = false;
      // No list has size -1, so the next update always rebuilds; the array keeps its size but
      // drops its references.
      lastCount = -1;
      lastLevel = null;
      Arrays.fill(lastVisible, null);
   }

   static {
      // Starts with an empty array and lastCount -1 so the first update allocates storage and
      // rebuilds.
      lastVisible = new Object[0];
      lastCount = -1;
   }
}
