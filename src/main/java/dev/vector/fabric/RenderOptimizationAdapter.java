/*
 * Decides whether entities and block entities are drawn and whether particles are created. Each
 * check returns false to skip and adds to a public skip counter. The entity and block checks back
 * off when there is no client instance or shaders are active. They render anything not from the
 * game's own registry namespace and classes, and anything exempt. They cull what
 * SectionOcclusionCuller reports hidden, then what lies beyond a config distance scaled by
 * controller quality. Particles are first thinned if they are rain, and decorative ones then go
 * through a ParticleBudget. Instance state (caches, a reused position, the rain sequence and the
 * budget) is kept between calls.
 */
package dev.vector.fabric;

import dev.vector.core.ParticleBudget;
import dev.vector.fabric.terrain.SectionOcclusionCuller;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

public final class RenderOptimizationAdapter {
    /**
     * Looks up the registry key once per type and caches the answer, false included, in
     * vanillaTypes, so later calls are a single identity-map lookup; an unregistered type (null
     * key) counts as not vanilla.
     */
    private boolean vanillaType(EntityType<?> type) {
        Boolean known = vanillaTypes.get(type);
        if (known != null) return known;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        boolean vanilla = id != null && "minecraft".equals(id.getNamespace());
        vanillaTypes.put(type, vanilla);
        return vanilla;
    }

    /**
     * Same cache as the entity overload; the map is keyed by object identity, so entity and block
     * entity types share it without clashing.
     */
    private boolean vanillaType(BlockEntityType<?> type) {
        Boolean known = vanillaTypes.get(type);
        if (known != null) return known;
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        boolean vanilla = id != null && "minecraft".equals(id.getNamespace());
        vanillaTypes.put(type, vanilla);
        return vanilla;
    }

    /**
     * The six face neighbours a chest must be enclosed by to count as sealed.
     */
    private static final Direction[] SIDES = {
        Direction.UP, Direction.NORTH, Direction.SOUTH,
        Direction.EAST, Direction.WEST, Direction.DOWN};
    /**
     * Reused for every neighbour lookup instead of allocating a new position per side, so
     * sealedChest depends on this instance field.
     */
    private final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
    public long sealedChestsSkipped;

    /**
     * True only for a plain closed single chest that is fully boxed in. The renderer and block
     * entity must be exactly the vanilla classes, and openness must be zero at both partial-tick
     * ends, so a lid that is moving still renders.
     */
    private boolean sealedChest(BlockEntity b, Object renderer) {
        if (!(b instanceof ChestBlockEntity chest)) return false;
        if (renderer.getClass() != ChestRenderer.class
                || b.getClass() != ChestBlockEntity.class
                || chest.getOpenNess(0.0F) > 0.0F || chest.getOpenNess(1.0F) > 0.0F
                || !b.getBlockState().is(Blocks.CHEST)
                || b.getBlockState().getValue(ChestBlock.TYPE) != ChestType.SINGLE) return false;
        Level level = b.getLevel();
        if (level == null) return false;
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Within 3 blocks of the camera (9 = 3²) the chest always renders.
        if (b.getBlockPos().distToCenterSqr(camera.x, camera.y, camera.z) < 9.0) return false;
        // A neighbour in an unloaded chunk, or one that is not a solid full render, means the
        // chest may be visible, so the first such side ends the check.
        for (Direction direction : SIDES) {
            neighbor.setWithOffset(b.getBlockPos(), direction);
            if (!level.hasChunkAt(neighbor) || !level.getBlockState(neighbor).isSolidRender()) return false;
        }
        sealedChestsSkipped++;
        return true;
    }

    /**
     * Asks the renderer whether it draws outside its own section; any throwable counts as yes,
     * which keeps the block entity drawn.
     */
    private static boolean offScreen(BlockEntityRenderer ber, BlockEntity b) {
        try {
            return ber.shouldRenderOffScreen();
        } catch (Throwable t) {
            return true;   // conservative: never cull on renderer error
        }
    }

    /**
     * Identity sets, since particle types are compared by instance; DECORATIVE is always budgeted,
     * EXPENSIVE only when reduceExpensive is on.
     */
    private static final Set<ParticleType<?>> DECORATIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<ParticleType<?>> EXPENSIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    static {
        Collections.addAll(DECORATIVE, ParticleTypes.SMOKE, ParticleTypes.LARGE_SMOKE,
            ParticleTypes.CLOUD, ParticleTypes.ASH, ParticleTypes.WHITE_ASH,
            ParticleTypes.SPORE_BLOSSOM_AIR, ParticleTypes.FALLING_SPORE_BLOSSOM,
            ParticleTypes.DRIPPING_WATER, ParticleTypes.FALLING_WATER,
            ParticleTypes.LANDING_LAVA, ParticleTypes.DRIPPING_LAVA, ParticleTypes.FALLING_LAVA,
            ParticleTypes.RAIN, ParticleTypes.SNOWFLAKE);
        Collections.addAll(EXPENSIVE, ParticleTypes.CAMPFIRE_COSY_SMOKE,
            ParticleTypes.CAMPFIRE_SIGNAL_SMOKE);
    }

    /**
     * Per-class cache of whether the class name lies under the net.minecraft. package; subclasses
     * declared in other packages are false even if they extend game classes.
     */
    private static final ClassValue<Boolean> VANILLA_CLASS = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            return type.getName().startsWith("net.minecraft.");
        }
    };
    private final Map<Object, Boolean> vanillaTypes = new IdentityHashMap<>();

    private final ParticleBudget budget = new ParticleBudget();
    public long entitiesSkipped;
    public long blocksSkipped;
    public long particlesSkipped;
    public long weatherSkipped;
    public long weatherParticlesSkipped;
    /**
     * Running count of rain particles seen; its value mod 100 picks which ones are kept.
     */
    private int rainSequence;

    /**
     * Returns false to skip rendering entity e, measuring distance from the point (x, y, z).
     * Exemptions come before culling: named, glowing, riding or ridden, tamed, and the local
     * player.
     */
    public boolean entity(Entity e, double x, double y, double z, Object renderer) {
        VectorClient v = VectorClient.INSTANCE;
        if (v == null || !v.config().entities || Compatibility.shaders()) return true;
        if (!vanillaType(e.getType())) return true;
        if (!VANILLA_CLASS.get(renderer.getClass()) || !VANILLA_CLASS.get(e.getClass()))
            return true; // non-vanilla renderers or entity classes are left alone
        // Named, glowing, riding, ridden and tamed entities are always rendered.
        if (e.hasCustomName() || e.isCurrentlyGlowing() || e.isPassenger() || e.isVehicle()
                || (e instanceof TamableAnimal t && t.isTame())) return true;
        Minecraft mc = Minecraft.getInstance();
        if (e == mc.player) return true;
        // The occlusion test runs before any distance test, so a hidden entity is culled even when
        // it is close.
        if (!SectionOcclusionCuller.isEntityVisible(e.getBoundingBox())) {
            entitiesSkipped++;
            return false;
        }
        int distance;
        // Only these categories are distance-culled; any other entity kind is rendered.
        if (e instanceof ItemEntity || e instanceof ExperienceOrb) distance = v.config().itemDistance;
        else if (e instanceof Enemy) distance = v.config().hostileDistance;
        else if (e instanceof Animal || e instanceof AmbientCreature) distance = v.config().passiveDistance;
        else if (e instanceof ItemFrame || e instanceof Painting || e instanceof ArmorStand)
            distance = v.config().decorativeDistance;
        else return true;
        double dx = e.getX() - x, dy = e.getY() - y, dz = e.getZ() - z;
        double d = dx * dx + dy * dy + dz * dz;
        // Squared distance, so anything within 32 blocks (1024 = 32²) always renders regardless of
        // quality.
        if (d <= 1024.0) return true;
        // The quality-scaled distance never drops below 32. For example, a hostileDistance of 64
        // at quality 0.5 gives 32, so a mob 40 blocks away (1600 > 1024) is skipped.
        distance = Math.max(32, (int) (distance * v.controller.quality()));
        if (d > (double) distance * distance) {
            entitiesSkipped++;
            return false;
        }
        return true;
    }

    /** Returns false when the block entity should not be rendered: sealed single chests
     *  (if enabled), occluded or off-frustum positions, and block entities beyond their
     *  quality-scaled distance.
     *  @param renderer the resolved renderer for the block entity */
    public boolean block(BlockEntity b, Object renderer) {
        VectorClient v = VectorClient.INSTANCE;
        // A null renderer means nothing to cull, so the block entity is rendered.
        if (v == null || Compatibility.shaders() || renderer == null) return true;
        // The sealed-chest test comes before the blockEntities flag, so hiddenChests works even
        // when general block entity culling is off.
        if (v.config().hiddenChests && sealedChest(b, renderer)) return false;
        if (!v.config().blockEntities) return true;
        if (!vanillaType(b.getType())) return true;
        if (!VANILLA_CLASS.get(renderer.getClass()) || !VANILLA_CLASS.get(b.getClass())) return true;
        BlockPos pos = b.getBlockPos();
        // Off-screen eligible block entities render even off-camera: never cull them.
        if (renderer instanceof BlockEntityRenderer<?, ?> ber && offScreen(ber, b)) return true;
        // Skip block entities in sections the occlusion culler reports as hidden.
        if (!SectionOcclusionCuller.isPosVisible(pos)) {
            blocksSkipped++;
            return false;
        }
        // Skip block entities outside the camera frustum.
        if (!SectionOcclusionCuller.isBlockInFrustum(pos)) {
            blocksSkipped++;
            return false;
        }
        int distance;
        if (b instanceof ChestBlockEntity || b instanceof AbstractFurnaceBlockEntity
                || b instanceof ShulkerBoxBlockEntity || b instanceof EnderChestBlockEntity
                || b instanceof BarrelBlockEntity || b instanceof HopperBlockEntity)
            distance = v.config().chestDistance;
        else if (b instanceof SignBlockEntity || b instanceof BannerBlockEntity
                || b instanceof BrewingStandBlockEntity || b instanceof EnchantingTableBlockEntity
                || b instanceof CampfireBlockEntity || b instanceof BellBlockEntity)
            distance = v.config().signDistance;
        else return true;
        // Distance here is measured from the camera to the block centre, not from a passed-in
        // point.
        Vec3 camPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Scaled distance has a floor of 16. For example, a chestDistance of 48 at quality 0.25
        // gives 12, raised to 16, so chests more than 16 blocks away are skipped.
        distance = Math.max(16, (int) (distance * v.controller.quality()));
        if (pos.distToCenterSqr(camPos.x, camPos.y, camPos.z)
                > (double) distance * distance) {
            blocksSkipped++;
            return false;
        }
        return true;
    }


    /** Rain density is reduced at the source, before the particle is created: a
     *  deterministic skip of the configured percentage, not a transparency effect.
     *  Decorative particles are then limited by the particle budget. */
    public boolean particle(ParticleOptions p, double x, double y, double z) {
        VectorClient v = VectorClient.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is no game time or camera to measure against, so the
        // particle is always allowed.
        if (v == null || mc.level == null) return true;
        if (v.config().weather && !Compatibility.shaders()
                && p.getType() == ParticleTypes.RAIN) {
            // The counter ticks at the full rate; the threshold scales with quality.
            int keepOutOf100 = (int) (v.config().weatherParticleDensity
                    * v.controller.quality());
            // floorMod keeps the remainder in 0..99 even after the counter wraps negative. With a
            // density of 60 at quality 0.5, keepOutOf100 is 30: remainders 0–29 are kept and 30–99
            // skipped, so 30 of every 100 rain particles survive.
            if (Math.floorMod(rainSequence++, 100) >= keepOutOf100) {
                weatherParticlesSkipped++;
                return false;
            }
        }
        if (!v.config().particles) return true;
        // Particles in neither set are never budgeted; expensive campfire smoke is only budgeted
        // while reduceExpensive is set.
        if (!DECORATIVE.contains(p.getType())
                && !(v.config().reduceExpensive && EXPENSIVE.contains(p.getType()))) return true;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        double dx = x - camera.x, dy = y - camera.y, dz = z - camera.z;
        // The budget gets the game tick, the squared distance from the camera, a per-call limit
        // scaled by quality with a floor of 10, and the configured particle distance.
        boolean allowed = budget.allow(mc.level.getGameTime(), dx * dx + dy * dy + dz * dz,
            Math.max(10, (int) (v.config().particleBudget * v.controller.quality())),
            v.config().particleDistance);
        if (!allowed) particlesSkipped++;
        return allowed;
    }

    /**
     * Clears only the particle budget; the public skip counters and rainSequence keep their
     * values.
     */
    public void reset() {
        budget.reset();
    }
}
