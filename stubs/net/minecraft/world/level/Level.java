/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls, over a small in-memory world. */
package net.minecraft.world.level;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class Level {
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Chunks holding at least one placed block count as loaded; keys pack chunk x and z. */
    private final Set<Long> loadedChunks = new HashSet<>();
    /** Motion-blocking height of each column that has blocks; keys pack block x and z. */
    private final Map<Long, Integer> heights = new HashMap<>();
    private long gameTime;

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionType, Supplier<ProfilerFiller> profiler, boolean isClientSide,
            boolean isDebug, long biomeZoomSeed, int maxNeighborUpdates) {
        this(dimension);
    }

    protected final RandomSource f_46441_ = new RandomSource();
    /** The biome at every position. */
    public Biome biome = new Biome();
    /** Particles added so far. */
    public int particles;

    public void m_7106_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles++;
    }

    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return new Holder<>(biome);
    }

    public long m_46468_() {
        return gameTime;
    }

    /** Whether the sky is visible and whether it rains, the same at every position. */
    public boolean skyVisible = true, raining;

    public boolean canSeeSky(BlockPos pos) {
        return skyVisible;
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining;
    }

    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public int getMinY() {
        return -64;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return loadedChunks.contains(column(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public boolean m_46805_(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos);
    }

    public long m_46467_() {
        return getGameTime();
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockPos at = pos.immutable();
        if (state.isAir()) blocks.remove(at); else blocks.put(at, state);
        loadedChunks.add(column(at.getX() >> 4, at.getZ() >> 4));
        long key = column(at.getX(), at.getZ());
        int top = getMinY();
        for (BlockPos p : blocks.keySet()) {
            if (p.getX() == at.getX() && p.getZ() == at.getZ()) top = Math.max(top, p.getY() + 1);
        }
        heights.put(key, top);
        return true;
    }

    /** One above the highest non-air block of the column, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heights.getOrDefault(column(x, z), getMinY());
    }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        return getHeight(type, x, z);
    }

    private static long column(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
