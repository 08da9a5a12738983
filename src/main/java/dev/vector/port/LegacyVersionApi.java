/*
 * Tests the block state at pos with m_60804_; sealed chest culling needs this to hold on every
 * side of the chest.
 */
package dev.vector.port;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LegacyVersionApi {
    public static boolean solid(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60804_(level, pos);
    }
}
