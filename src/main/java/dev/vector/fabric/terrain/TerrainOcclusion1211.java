/*
 * Hides render sections, entities and block positions that sit far below the local terrain surface
 * or behind a high ridge. It is enabled only by a system property, only in one dimension and only
 * without shader mods. Heights come from getColumnMinH, which caches the lowest of five surface
 * samples per chunk column in a direct-mapped table of 8192 slots. frame(epoch) empties that table
 * whenever the epoch changes, so it has to run before each frame's queries or heights go stale.
 * The three underground tests share the same two depth rules. All state is in static arrays and
 * counters, with no locking.
 */
package dev.vector.fabric.terrain;

import dev.vector.fabric.platform.PortPlatform;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Heightmap-based occlusion: a fixed-size per-frame cache of column heights used to cull
 * sections, entities and positions buried under terrain or hidden behind high ridges.
 */
public final class TerrainOcclusion1211 {

    /**
     * 2^13 - 1: indices are the low 13 bits of the mixed key, giving 8192 slots.
     */
    private static final int MASK = 8191;
    /**
     * Each slot holds the packed column key it caches, with Long.MIN_VALUE meaning empty; MIN_H[i]
     * is valid only while KEYS[i] matches.
     */
    private static final long[] KEYS = new long[MASK + 1];
    private static final short[] MIN_H = new short[MASK + 1];
    /**
     * -1 makes the first frame() call clear the table.
     */
    private static long lastEpoch = -1;

    /**
     * Incremented on each culled section and never reset in this class; the entity and position
     * tests don't touch them.
     */
    public static long culledSections = 0;
    public static long mountainCulledSections = 0;

    /**
     * Read once at class initialisation; setting the property later has no effect.
     */
    private static final boolean OPT_IN = Boolean.getBoolean("vectors.experimentalDemCulling");

    static {
        Arrays.fill(KEYS, Long.MIN_VALUE);
    }

    private TerrainOcclusion1211() {
    }

    static boolean active(final ClientLevel l) {
        if (!OPT_IN) return false;
        if (l == null) return false;

        // Only active in the Overworld
        if (l.m_46472_() != Level.f_46428_) return false;

        // Do not engage when shader mods (Iris/Oculus) are loaded.
        if (PortPlatform.isLoaded("iris") || PortPlatform.isLoaded("oculus")) return false;

        return true;
    }

    public static void frame(final long epoch) {
        // Repeated calls with the same epoch keep the cache; any different epoch, even a smaller
        // one, clears it.
        if (lastEpoch != epoch) {
            lastEpoch = epoch;
            Arrays.fill(KEYS, Long.MIN_VALUE);
        }
    }

    public static short getColumnMinH(final ClientLevel l, final int cx, final int cz) {
        final long k = SectionPos.m_123209_(cx, 0, cz);
        // Folds bits from shifts of 13 and 26 into the low 13 so nearby and distant columns spread
        // across slots. Colliding columns evict each other, and the full key compare prevents a
        // wrong hit.
        final int i = (int) (k ^ (k >>> 13) ^ (k >>> 26)) & MASK;
        if (KEYS[i] == k) {
            return MIN_H[i];
        }

        try {
            // Sample heights at the corners and center of the chunk column and keep the lowest.
            final int bx = cx << 4;
            final int bz = cz << 4;
            final int h0 = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            final int h1 = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx + 15, bz);
            final int h2 = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz + 15);
            final int h3 = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx + 15, bz + 15);
            final int h4 = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx + 8, bz + 8);
            // The column counts as low as its lowest sample; the short cast keeps the cache
            // compact.
            final short minH = (short) Math.min(Math.min(Math.min(h0, h1), Math.min(h2, h3)), h4);
            KEYS[i] = k;
            MIN_H[i] = minH;
            return minH;
        } catch (Throwable t) {
            // A failure returns -64 without caching, so the next query retries. For sections whose
            // top is at or above -64, that height makes isUndergroundOccluded return false.
            return -64;
        }
    }

    public static boolean isUndergroundOccluded(final ClientLevel l, final ChunkRenderDispatcher.RenderChunk s, final double px, final double py, final double pz) {
        if (!active(l) || s == null) return false;

        final BlockPos o = s.m_112839_();
        // Section top: origin y plus 16, e.g. origin -32 gives a top of -16.
        final int sMaxY = o.m_123342_() + 16;

        // If the camera is below this column's MOTION_BLOCKING height, never cull.
        final int sx = o.m_123341_() >> 4;
        final int sz = o.m_123343_() >> 4;
        final short h = getColumnMinH(l, sx, sz);

        // A camera below the surface, or a section reaching the surface, is never culled.
        if (py < h) return false;
        if (sMaxY >= h) return false;

        // Include neighbouring columns to avoid culling at steep cliff edges
        final short hE = getColumnMinH(l, sx + 1, sz);
        final short hW = getColumnMinH(l, sx - 1, sz);
        final short hS = getColumnMinH(l, sx, sz + 1);
        final short hN = getColumnMinH(l, sx, sz - 1);
        // Lowest of this column and its four neighbours.
        final int minH = Math.min(h, Math.min(Math.min(hE, hW), Math.min(hS, hN)));

        // Rule 1: section entirely below y=0 under high terrain (h >= 55, surroundings >= 50)
        if (sMaxY <= 0) {
            // Example: h = 70, neighbours no lower than 52, camera at 80, section origin -16 (top
            // 0): culled.
            if (h >= 55 && minH >= 50 && py >= h) {
                culledSections++;
                return true;
            }
        }
        // Rule 2: section buried at least 32 blocks under this and the neighbouring columns,
        // with the camera at least 4 blocks above the column height
        if (sMaxY <= minH - 32 && sMaxY <= h - 32) {
            if (py >= h + 4) {
                culledSections++;
                return true;
            }
        }

        return false;
    }

    public static boolean isMountainOccluded(
            final ClientLevel l,
            final ChunkRenderDispatcher.RenderChunk s,
            final double px, final double py, final double pz) {

        if (!active(l) || s == null) return false;

        final BlockPos o = s.m_112839_();
        final int secMaxY = o.m_123342_() + 16;

        // Target section center position
        final double cx = o.m_123341_() + 8.0;
        final double cz = o.m_123343_() + 8.0;

        // Distance to target
        final double dx = cx - px;
        final double dz = cz - pz;
        final double distSq = dx * dx + dz * dz;

        // Don't occlude near chunks
        if (distSq < 64.0 * 64.0) return false;

        // Sample column height at midpoint of Camera -> Target XZ
        final double mx = px + dx * 0.5;
        final double mz = pz + dz * 0.5;

        // The middle of the straight-line Y-slice from camera to the section
        final double midRayY = py + (secMaxY - py) * 0.5;

        // floor before the cast: truncating -0.5 would give 0 and column 0, where floor gives -1
        // and column -1.
        final int midCx = (int) Math.floor(mx) >> 4;
        final int midCz = (int) Math.floor(mz) >> 4;
        final short hMid = getColumnMinH(l, midCx, midCz);

        // Low sections are only occluded by a major ridge (midpoint height of at least 80).
        if (secMaxY <= 64 && hMid < 80) return false;

        // Does the ray intersect terrain?
        if (hMid <= midRayY + 8.0) {
            return false;
        }

        // Check the neighbouring columns of the midpoint too, to avoid gaps between columns on ridges
        final short hE = getColumnMinH(l, midCx + 1, midCz);
        final short hW = getColumnMinH(l, midCx - 1, midCz);
        final short hS = getColumnMinH(l, midCx, midCz + 1);
        final short hN = getColumnMinH(l, midCx, midCz - 1);

        final int minHMid = Math.min(hMid, Math.min(Math.min(hE, hW), Math.min(hS, hN)));

        // If the entire slice is blocked up to +8 blocks above the ray
        if (minHMid > midRayY + 8.0) {
            mountainCulledSections++;
            return true;
        }

        return false;
    }

    public static boolean isEntityUndergroundOccluded(final ClientLevel l, final Entity e, final double px, final double py, final double pz) {
        // Players, and entities for which m_142038_ or m_8077_ returns true, are never hidden.
        if (!active(l) || e == null || e.m_142038_() || e instanceof Player || e.m_8077_()) return false;

        final double ey = e.m_20186_();

        // Find column height at entity center
        final int sx = (int) Math.floor(e.m_20185_()) >> 4;
        final int sz = (int) Math.floor(e.m_20189_()) >> 4;
        final short h = getColumnMinH(l, sx, sz);

        // Never hide entities at or above the column's MOTION_BLOCKING height.
        if (py < h) return false;
        // Same two depth rules as sections, with the entity's y in place of the section top.
        if (ey >= h) return false;

        // Include neighbouring columns
        final short hE = getColumnMinH(l, sx + 1, sz);
        final short hW = getColumnMinH(l, sx - 1, sz);
        final short hS = getColumnMinH(l, sx, sz + 1);
        final short hN = getColumnMinH(l, sx, sz - 1);
        final int minH = Math.min(h, Math.min(Math.min(hE, hW), Math.min(hS, hN)));

        // Rule 1: entity below y=0 under high terrain
        if (ey <= 0) {
            if (h >= 55 && minH >= 50 && py >= h) {
                return true;
            }
        }
        // Rule 2: deeply buried under the terrain, camera well above the column height
        if (ey <= minH - 32 && ey <= h - 32) {
            if (py >= h + 4) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPosUndergroundOccluded(final ClientLevel l, final net.minecraft.core.BlockPos pos, final double px, final double py, final double pz) {
        if (!active(l) || pos == null) return false;

        // The block's own y is compared directly against the column heights, with the same
        // thresholds as the entity test.
        final int posY = pos.m_123342_();

        final int sx = pos.m_123341_() >> 4;
        final int sz = pos.m_123343_() >> 4;
        final short h = getColumnMinH(l, sx, sz);

        if (py < h) return false;
        if (posY >= h) return false;

        final short hE = getColumnMinH(l, sx + 1, sz);
        final short hW = getColumnMinH(l, sx - 1, sz);
        final short hS = getColumnMinH(l, sx, sz + 1);
        final short hN = getColumnMinH(l, sx, sz - 1);
        final int minH = Math.min(h, Math.min(Math.min(hE, hW), Math.min(hS, hN)));

        if (posY <= 0) {
            if (h >= 55 && minH >= 50 && py >= h) {
                return true;
            }
        }
        if (posY <= minH - 32 && posY <= h - 32) {
            if (py >= h + 4) {
                return true;
            }
        }

        return false;
    }
}
