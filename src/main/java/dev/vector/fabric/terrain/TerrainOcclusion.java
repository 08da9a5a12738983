/*
 * Estimates from heightmaps whether a section, an entity or a block position is hidden beneath the
 * ground or behind higher terrain, as seen from the camera. Every test goes through getColumnMinH,
 * which takes the lowest MOTION_BLOCKING height of five samples in a 16x16 column and caches it in
 * an 8192-slot direct-mapped table. frame clears that table whenever the epoch it is given
 * changes, so cached heights are reused only within one epoch. The underground tests cull a target
 * only when the camera is above the surface and the target lies well below it. The ridge test
 * culls when terrain at the midpoint rises above the line of sight.
 */
package dev.vector.fabric.terrain;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TerrainOcclusion {
   /**
    * Table size minus one, the mask getColumnMinH folds keys into.
    */
   private static final int MASK = 8191;
   /**
    * Long.MIN_VALUE marks an empty slot; a column hashing to an occupied slot overwrites it, with
    * no probing.
    */
   private static final long[] KEYS = new long[8192];
   private static final short[] MIN_H = new short[8192];
   /**
    * Starts at -1, so any other epoch passed to frame clears the table.
    */
   private static long lastEpoch = -1L;
   /**
    * Counts only positive section results; nothing shown here resets them.
    */
   public static long culledSections;
   public static long mountainCulledSections;

   private TerrainOcclusion() {
   }

   public static void frame(long epoch) {
      if (lastEpoch != epoch) {
         lastEpoch = epoch;
         Arrays.fill(KEYS, Long.MIN_VALUE);
      }
   }

   // Minimum surface height of a chunk column, sampled at corners and centre, kept in a direct-mapped cache
   public static short getColumnMinH(ClientLevel level, int cx, int cz) {
      long key = SectionPos.asLong(cx, 0, cz);
      // Folds the packed key into 13 bits so that nearby columns spread across the table.
      int idx = (int)(key ^ key >>> 13 ^ key >>> 26) & MASK;
      if (KEYS[idx] == key) {
         return MIN_H[idx];
      } else {
         try {
            int bx = cx << 4;
            int bz = cz << 4;
            int h0 = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            int h1 = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx + 15, bz);
            int h2 = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz + 15);
            int h3 = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx + 15, bz + 15);
            int h4 = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx + 8, bz + 8);
            // Using the minimum means a dip at any of the five sample points lowers the height and
            // makes culling less likely.
            short minH = (short)Math.min(Math.min(Math.min(h0, h1), Math.min(h2, h3)), h4);
            KEYS[idx] = key;
            return MIN_H[idx] = minH;
         } catch (Throwable t) {
            // A failed lookup returns -64 without caching it, so that column is sampled again on
            // the next call.
            return -64;
         }
      }
   }

   public static boolean isUndergroundOccluded(
      ClientLevel level, SectionRenderDispatcher.RenderSection section, double camX, double camY, double camZ
   ) {
      if (level != null && section != null) {
         BlockPos origin = section.getRenderOrigin();
         // Origin is the section's lowest corner, so its top lies 16 blocks higher.
         int secMaxY = origin.getY() + 16;
         int cx = origin.getX() >> 4;
         int cz = origin.getZ() >> 4;
         short hCenter = getColumnMinH(level, cx, cz);
         // A camera below its column's surface, as in a cave, never culls; neither does a section
         // reaching up to the surface.
         if (camY < hCenter) {
            return false;
         } else if (secMaxY >= hCenter) {
            return false;
         } else {
            short hEast = getColumnMinH(level, cx + 1, cz);
            short hWest = getColumnMinH(level, cx - 1, cz);
            short hSouth = getColumnMinH(level, cx, cz + 1);
            short hNorth = getColumnMinH(level, cx, cz - 1);
            int minSurround = Math.min(hCenter, Math.min(Math.min(hEast, hWest), Math.min(hSouth, hNorth)));
            // Deep rule: a section wholly at or below y 0 under a surface of 55 or more is culled.
            // Example: hCenter 70, all neighbours at least 50, camY 72 and origin y -16 give
            // secMaxY 0, which is culled.
            if (secMaxY <= 0 && hCenter >= 55 && minSurround >= 50 && camY >= hCenter) {
               culledSections++;
               return true;
            } else if (secMaxY <= minSurround - 32 && secMaxY <= hCenter - 32 && camY >= hCenter + 4) {
               culledSections++;
               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   public static boolean isMountainOccluded(
      ClientLevel level, SectionRenderDispatcher.RenderSection section, double camX, double camY, double camZ
   ) {
      if (level != null && section != null) {
         BlockPos origin = section.getRenderOrigin();
         int secMaxY = origin.getY() + 16;
         double targetX = origin.getX() + 8.0;
         double targetZ = origin.getZ() + 8.0;
         double dx = targetX - camX;
         double dz = targetZ - camZ;
         double distSq = dx * dx + dz * dz;
         // 4096 is 64 squared, so sections within 64 blocks horizontally are never culled by this
         // test.
         if (distSq < 4096.0) {
            return false;
         } else {
            // Test the terrain at the midpoint between camera and section against the ray height there
            double midX = camX + dx * 0.5;
            double midZ = camZ + dz * 0.5;
            // Height of the straight line from the camera to the section top at the midpoint.
            // Example: camY 100, secMaxY 48 gives 74, so the midpoint column must exceed 82.
            double rayMaxY = camY + (secMaxY - camY) * 0.5;
            int midCx = (int)Math.floor(midX) >> 4;
            int midCz = (int)Math.floor(midZ) >> 4;
            short hMid = getColumnMinH(level, midCx, midCz);
            // Sections topping out at or below 64 are kept unless the midpoint terrain reaches 80.
            if (secMaxY <= 64 && hMid < 80) {
               return false;
            } else if (hMid <= rayMaxY + 8.0) {
               return false;
            } else {
               short hEast = getColumnMinH(level, midCx + 1, midCz);
               short hWest = getColumnMinH(level, midCx - 1, midCz);
               short hSouth = getColumnMinH(level, midCx, midCz + 1);
               short hNorth = getColumnMinH(level, midCx, midCz - 1);
               // All five columns must clear the ray by 8 blocks, so a single narrow peak does not
               // cull.
               int minRidge = Math.min(hMid, Math.min(Math.min(hEast, hWest), Math.min(hSouth, hNorth)));
               if (minRidge > rayMaxY + 8.0) {
                  mountainCulledSections++;
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   public static boolean isEntityUndergroundOccluded(
      ClientLevel level, Entity e, double camX, double camY, double camZ
   ) {
      if (level != null && e != null) {
         // Uses the entity's Y where the section test uses the section top; the thresholds are the
         // same, but no counter is incremented.
         double entityY = e.getY();
         int cx = (int)Math.floor(e.getX()) >> 4;
         int cz = (int)Math.floor(e.getZ()) >> 4;
         short hCenter = getColumnMinH(level, cx, cz);
         if (camY < hCenter) {
            return false;
         } else if (entityY >= hCenter) {
            return false;
         } else {
            short hEast = getColumnMinH(level, cx + 1, cz);
            short hWest = getColumnMinH(level, cx - 1, cz);
            short hSouth = getColumnMinH(level, cx, cz + 1);
            short hNorth = getColumnMinH(level, cx, cz - 1);
            int minSurround = Math.min(hCenter, Math.min(Math.min(hEast, hWest), Math.min(hSouth, hNorth)));
            if (entityY <= 0.0 && hCenter >= 55 && minSurround >= 50 && camY >= hCenter) {
               return true;
            } else {
               return entityY <= minSurround - 32 && entityY <= hCenter - 32 && camY >= hCenter + 4;
            }
         }
      } else {
         return false;
      }
   }

   public static boolean isPosUndergroundOccluded(ClientLevel level, BlockPos pos, double camX, double camY, double camZ) {
      if (level != null && pos != null) {
         // Same rules as the entity test, applied to the block's own Y.
         int posY = pos.getY();
         int cx = pos.getX() >> 4;
         int cz = pos.getZ() >> 4;
         short hCenter = getColumnMinH(level, cx, cz);
         if (camY < hCenter) {
            return false;
         } else if (posY >= hCenter) {
            return false;
         } else {
            short hEast = getColumnMinH(level, cx + 1, cz);
            short hWest = getColumnMinH(level, cx - 1, cz);
            short hSouth = getColumnMinH(level, cx, cz + 1);
            short hNorth = getColumnMinH(level, cx, cz - 1);
            int minSurround = Math.min(hCenter, Math.min(Math.min(hEast, hWest), Math.min(hSouth, hNorth)));
            if (posY <= 0 && hCenter >= 55 && minSurround >= 50 && camY >= hCenter) {
               return true;
            } else {
               return posY <= minSurround - 32 && posY <= hCenter - 32 && camY >= hCenter + 4;
            }
         }
      } else {
         return false;
      }
   }

   static {
      Arrays.fill(KEYS, Long.MIN_VALUE);
   }
}
