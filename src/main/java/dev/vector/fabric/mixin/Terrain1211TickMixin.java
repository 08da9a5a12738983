/*
 * Takes over ClientLevel's per-block ambient animation step and memoises two lookups. At the head
 * of every animateTick, the keys of a 64-slot direct-mapped cache are reset. That cache holds
 * biome ambient particle settings per quart cell, four blocks on each axis. Each doAnimateTick
 * then picks a random block near the given position and runs that block's and fluid's animation,
 * drip and marker particles, reading biome settings through the cache. getSkyColor has a HEAD
 * check and a RETURN record that share six fields. A repeat call with equal position, partial tick
 * and game time gets the last result without running the body.
 */
package dev.vector.fabric.mixin;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.AmbientParticleSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class Terrain1211TickMixin extends Level {

    /**
     * Masks a hash to slots 0..63, so both arrays hold 64 entries; it must stay one less than a
     * power of two for the mask to reach every slot.
     */
    @Unique
    private static final int CACHE_MASK = 63;

    // Small direct-mapped cache of the ambient particle settings per quart cell.

    @Unique
    private final long[] vector$quartKeys = new long[CACHE_MASK + 1];

    /**
     * Parallel to vector$quartKeys: slot i holds the settings for the key in slot i, and a stored
     * null is a valid hit meaning the biome has none.
     */
    @Unique
    private final AmbientParticleSettings[] vector$quartParticles =
            new AmbientParticleSettings[CACHE_MASK + 1];

    protected Terrain1211TickMixin(
            WritableLevelData levelData,
            ResourceKey<Level> dimension,
            RegistryAccess registryAccess,
            Holder<DimensionType> dimensionType,
            Supplier<ProfilerFiller> profiler,
            boolean isClientSide,
            boolean isDebug,
            long biomeZoomSeed,
            int maxNeighborUpdates) {
        super(levelData, dimension, registryAccess, dimensionType, profiler,
                isClientSide, isDebug, biomeZoomSeed, maxNeighborUpdates);
    }

    @Inject(method = "animateTick", at = @At("HEAD"))
    private void vector$beginAnimateTick(int posX, int posY, int posZ,
                                         CallbackInfo ci) {
        // The quart cell cache lives for one animateTick call.
        Arrays.fill(this.vector$quartKeys, Long.MIN_VALUE);
    }

    // Replaces doAnimateTick, resolving the ambient particle settings through the quart cell cache.
    @Inject(method = "doAnimateTick", at = @At("HEAD"), cancellable = true)
    private void vector$fastDoAnimateTick(int posX, int posY, int posZ, int range,
                                          RandomSource random, Block marker,
                                          BlockPos.MutableBlockPos blockPos,
                                          CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        // Each axis is offset by the difference of two m_188503_(range) results from the level's
        // own random field, drawn in x, y, z order; the random parameter is used only by the block
        // and fluid animation calls below.
        int px = posX + this.f_46441_.m_188503_(range) - this.f_46441_.m_188503_(range);
        int py = posY + this.f_46441_.m_188503_(range) - this.f_46441_.m_188503_(range);
        int pz = posZ + this.f_46441_.m_188503_(range) - this.f_46441_.m_188503_(range);
        blockPos.m_122178_(px, py, pz);
        BlockState state = this.m_8055_(blockPos);
        // When m_60795_ holds, the block, fluid and marker steps are skipped and only the biome
        // ambient roll runs.
        if (state.m_60795_()) {
            AmbientParticleSettings settings = this.vector$getAmbientParticle(px, py, pz);
            if (settings != null && settings.m_220527_(this.f_46441_)) {
                this.m_7106_(settings.m_47419_(),
                        px + this.f_46441_.m_188500_(),
                        py + this.f_46441_.m_188500_(),
                        pz + this.f_46441_.m_188500_(),
                        0.0, 0.0, 0.0);
            }
            // Cancelling here and at the end keeps the target body from running, so this hook is
            // the whole of doAnimateTick.
            ci.cancel();
            return;
        }
        state.m_60734_().m_214162_(state, level, blockPos, random);
        FluidState fluidState = state.m_60819_();
        if (!fluidState.m_76178_()) {
            fluidState.m_230558_(level, blockPos, random);
            BlockState liquidBlockState = fluidState.m_76188_();
            if (liquidBlockState.m_60823_() && this.f_46441_.m_188503_(10) == 0) {
                BlockPos below = blockPos.m_7495_();
                BlockState belowState = this.m_8055_(below);
                // The particle from fluidState.m_76189_ is passed to m_104689_ only when
                // Block.m_49918_ fails for the below block's shape on its UP face.
                if (!Block.m_49918_(belowState.m_60812_(this, below), Direction.UP)) {
                    this.m_104689_(below, belowState, fluidState.m_76189_(),
                            belowState.m_247087_());
                }
            }
        }
        // marker comes from the caller; when it matches this block, one BlockParticleOption
        // particle is spawned at the block centre, px + 0.5 and so on.
        if (marker == state.m_60734_()) {
            this.m_7106_(new BlockParticleOption(ParticleTypes.f_194652_, state),
                    px + 0.5,
                    py + 0.5,
                    pz + 0.5,
                    0.0, 0.0, 0.0);
        }
        // Non-air blocks for which m_60838_ is false get the same ambient roll as the air branch,
        // and read from the same cache.
        if (!state.m_60838_(this, blockPos)) {
            AmbientParticleSettings settings = this.vector$getAmbientParticle(px, py, pz);
            if (settings != null && settings.m_220527_(this.f_46441_)) {
                this.m_7106_(settings.m_47419_(),
                        px + this.f_46441_.m_188500_(),
                        py + this.f_46441_.m_188500_(),
                        pz + this.f_46441_.m_188500_(),
                        0.0, 0.0, 0.0);
            }
        }
        ci.cancel();
    }

    @Shadow
    protected abstract void m_104689_(BlockPos pos, BlockState state,
                                      ParticleOptions particle,
                                      boolean spawnParticles);

    @Unique
    private AmbientParticleSettings vector$getAmbientParticle(int blockX, int blockY, int blockZ) {
        // Arithmetic shift floors toward negative infinity: block -1 gives quart -1, block 5 gives
        // 1, block -5 gives -2.
        int qx = blockX >> 2;
        int qy = blockY >> 2;
        int qz = blockZ >> 2;
        // Packs the quart coordinates into one key.
        long key = ((qx & 0x3FFFFFFL) << 38)
                | ((qz & 0x3FFFFFFL) << 12)
                | (qy & 0xFFFL);
        // Key layout: qx's low 26 bits sit at bits 38..63, qz's low 26 bits at 12..37 and qy's low
        // 12 bits at 0..11. HashCommon.mix spreads them before the mask picks a slot, and two
        // cells landing on one slot simply evict each other.
        int slot = (int) HashCommon.mix(key) & CACHE_MASK;
        if (this.vector$quartKeys[slot] == key) {
            return this.vector$quartParticles[slot];
        }
        // On a miss the biome at the quart cell is queried, and its optional settings are stored
        // even when absent, so the next lookup for that cell hits.
        AmbientParticleSettings settings = this.m_203495_(qx, qy, qz).m_203334_()
                .m_47562_().orElse(null);
        this.vector$quartKeys[slot] = key;
        this.vector$quartParticles[slot] = settings;
        return settings;
    }

    // Memoises the last getSkyColor query, keyed by position, partial tick and game time.
    @Unique
    private double vector$lastSkyX = Double.NaN;

    @Unique
    private double vector$lastSkyY = Double.NaN;

    @Unique
    private double vector$lastSkyZ = Double.NaN;

    @Unique
    private float vector$lastSkyPartial = Float.NaN;

    @Unique
    private long vector$lastSkyTime = -1L;

    /**
     * While null, the HEAD check never hits, so the first call with a non-null pos always runs the
     * body.
     */
    @Unique
    private Vec3 vector$cachedSkyColor = null;

    @Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true)
    private void vector$cacheSkyColor(Vec3 pos, float partialTick,
                                      CallbackInfoReturnable<Vec3> cir) {
        // Partial tick is compared by bits, so NaN matches NaN while 0.0f and -0.0f differ;
        // coordinates use ==, so a NaN coordinate never hits.
        if (pos != null
                && this.vector$cachedSkyColor != null
                && this.m_46468_() == this.vector$lastSkyTime
                && Float.floatToIntBits(partialTick) == Float.floatToIntBits(this.vector$lastSkyPartial)
                && pos.f_82479_ == this.vector$lastSkyX
                && pos.f_82480_ == this.vector$lastSkyY
                && pos.f_82481_ == this.vector$lastSkyZ) {
            cir.setReturnValue(this.vector$cachedSkyColor);
        }
    }

    @Inject(method = "getSkyColor", at = @At("RETURN"))
    private void vector$recordSkyColor(Vec3 pos, float partialTick,
                                       CallbackInfoReturnable<Vec3> cir) {
        // A null pos is neither served nor recorded, so the previous entry survives a null call.
        if (pos != null) {
            this.vector$lastSkyX = pos.f_82479_;
            this.vector$lastSkyY = pos.f_82480_;
            this.vector$lastSkyZ = pos.f_82481_;
            this.vector$lastSkyPartial = partialTick;
            this.vector$lastSkyTime = this.m_46468_();
            this.vector$cachedSkyColor = cir.getReturnValue();
        }
    }
}
