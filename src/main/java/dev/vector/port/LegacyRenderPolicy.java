/*
 * Decides whether each entity, block entity or particle is drawn: every public method returns true
 * to draw or spawn and false to skip, and each skip adds to a public counter that the settings
 * screen shows. All checks read the live configuration through PortClient.INSTANCE and pass
 * everything when there is no client. Entity and block entity checks also pass everything when a
 * shader mod was detected. They filter only types whose registry namespace is "minecraft" and
 * whose object and renderer classes are under net.minecraft. Listed particle types go through a
 * ParticleBudget, which reset() clears.
 */
package dev.vector.port;

import dev.vector.core.ParticleBudget;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

/**
 * Decides which entities, block entities and particles may be skipped:
 * sealed chest culling, conservative distance filters, and decorative particle
 * budgeting.
 */
public final class LegacyRenderPolicy {
    /**
     * Caches the namespace answer per type object by identity; one map serves both overloads
     * because entity and block entity type objects are separate instances.
     */
    private final Map<Object, Boolean> vanillaTypes = new IdentityHashMap<>();
    /**
     * Looks up the registry id once per type; a type with no id counts as non-vanilla, and the
     * stored answer lets later calls skip the registry.
     */
    private boolean vanillaType(EntityType<?> type) {
        Boolean known = vanillaTypes.get(type);
        if (known != null) return known;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        boolean vanilla = id != null && id.m_135827_().equals("minecraft");
        vanillaTypes.put(type, vanilla);
        return vanilla;
    }
    private boolean vanillaType(BlockEntityType<?> type) {
        Boolean known = vanillaTypes.get(type);
        if (known != null) return known;
        ResourceLocation id = BuiltInRegistries.f_257049_.m_7981_(type);
        boolean vanilla = id != null && id.m_135827_().equals("minecraft");
        vanillaTypes.put(type, vanilla);
        return vanilla;
    }
    /**
     * Matched by identity against options.m_6012_(); DECORATIVE types are budgeted whenever
     * particle limiting is on, EXPENSIVE types only when reduceExpensive is also set.
     */
    private static final Set<ParticleType<?>> DECORATIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<ParticleType<?>> EXPENSIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Computed once per class and then cached; only classes whose name starts with net.minecraft.
     * count as vanilla, so subclasses declared in other packages are excluded.
     */
    private static final ClassValue<Boolean> VANILLA_CLASS = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            return type.getName().startsWith("net.minecraft.");
        }
    };
    static {
        Collections.addAll(DECORATIVE, ParticleTypes.f_123762_, ParticleTypes.f_123755_, ParticleTypes.f_123796_,
            ParticleTypes.f_123783_, ParticleTypes.f_123790_, ParticleTypes.f_175833_, ParticleTypes.f_175832_,
            ParticleTypes.f_123803_, ParticleTypes.f_123804_, ParticleTypes.f_123802_, ParticleTypes.f_123800_,
            ParticleTypes.f_123801_, ParticleTypes.f_123761_, ParticleTypes.f_175821_);
        Collections.addAll(EXPENSIVE, ParticleTypes.f_123777_, ParticleTypes.f_123778_);
    }
    /**
     * Running total since the policy was created; reset() does not clear it, so it keeps growing
     * across worlds.
     */
    public long sealedChestsSkipped;
    private static final Direction[] SIDES = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN};
    /**
     * Scratch position reused by each sealedChest call, so the neighbour scan does not allocate a
     * position per side.
     */
    private final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
    // A closed, single vanilla chest enclosed by solid blocks on all six sides cannot be seen.
    private boolean sealedChest(BlockEntity blockEntity, Object renderer) {
        // Only the exact ChestBlockEntity class drawn by the exact ChestRenderer class qualifies,
        // so subclasses fall through; both m_6683_ samples must be zero and the state must be the
        // f_50087_ block with ChestType.SINGLE.
        if (!(blockEntity instanceof ChestBlockEntity chest) || renderer.getClass() != ChestRenderer.class
                || blockEntity.getClass() != ChestBlockEntity.class || chest.m_6683_(0f) > 0f
                || chest.m_6683_(1f) > 0f || !blockEntity.m_58900_().m_60713_(Blocks.f_50087_)
                || blockEntity.m_58900_().m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) return false;
        Level level = blockEntity.m_58904_();
        // A block entity with no level cannot be checked against its neighbours, so it is drawn.
        if (level == null) return false;
        Vec3 camera = CameraPosition.get();
        // The method returns a squared distance, so a value under 9 means the camera is within 3
        // blocks; such chests are drawn.
        if (blockEntity.m_58899_().m_203198_(camera.f_82479_, camera.f_82480_, camera.f_82481_) < 9.0) return false;
        for (Direction direction : SIDES) {
            neighbor.m_122159_(blockEntity.m_58899_(), direction);
            // A neighbour that fails m_46805_ or is not solid keeps the chest visible; the chest
            // is skipped only after all six sides pass.
            if (!level.m_46805_(neighbor) || !LegacyVersionApi.solid(level, neighbor)) return false;
        }
        // Counted here, not in block(), so sealed chests never add to blocksSkipped.
        sealedChestsSkipped++;
        return true;
    }

    private final ParticleBudget budget = new ParticleBudget();
    public long entitiesSkipped, blocksSkipped, particlesSkipped, weatherSkipped, weatherParticlesSkipped;
    private int rainSequence;

    /**
     * x, y and z are the point the entity's distance is measured from; the method returns false
     * only when the entity lies beyond its category's limit.
     */
    public boolean entity(Entity entity, double x, double y, double z, Object renderer) {
        PortClient client = PortClient.INSTANCE;
        if (client == null || !client.config().entities || client.shaders) return true;
        // Entity types from other namespaces are never filtered.
        if (!vanillaType(entity.m_6095_())) return true;
        // An entity is drawn when its class or its renderer's class is outside net.minecraft., or
        // when any of m_8077_, m_142038_, m_20159_ or m_20160_ is true.
        if (!VANILLA_CLASS.get(renderer.getClass()) || !VANILLA_CLASS.get(entity.getClass())
                || entity.m_8077_() || entity.m_142038_() || entity.m_20159_() || entity.m_20160_()) return true;
        if (entity instanceof TamableAnimal tamable && tamable.m_21824_()) return true;
        int distance;
        // The first matching category picks the limit, so an item entity uses itemDistance even if
        // a later test would also match; kinds not listed are never culled.
        if (entity instanceof ItemEntity) distance = client.config().itemDistance;
        else if (entity instanceof Enemy) distance = client.config().hostileDistance;
        else if (entity instanceof Animal) distance = client.config().passiveDistance;
        else if (entity instanceof ItemFrame || entity.m_6095_() == EntityType.f_20506_ || entity instanceof ArmorStand) distance = client.config().decorativeDistance;
        else return true;
        double dx = entity.m_20185_() - x, dy = entity.m_20186_() - y, dz = entity.m_20189_() - z, distanceSquared = dx * dx + dy * dy + dz * dz;
        // Anything within 32 blocks (32 squared is 1024) is drawn regardless of configuration.
        if (distanceSquared <= 1024.0) return true;
        // The limit is floored at 32 to match. Example: hostileDistance 20 becomes 32, so a mob 40
        // blocks away (1600 squared, over 1024) is skipped, while a limit of 64 (4096) keeps it.
        distance = Math.max(32, distance);
        // The square is taken in double, so a large configured limit cannot overflow int.
        if (distanceSquared > (double)distance * distance) { entitiesSkipped++; return false; }
        return true;
    }

    /**
     * Distance here is measured from the camera, not from a caller-supplied point, and a null
     * renderer means the block entity is drawn.
     */
    public boolean block(BlockEntity blockEntity, Object renderer) {
        PortClient client = PortClient.INSTANCE;
        if (client == null || client.shaders || renderer == null) return true;
        // Sealed chest culling runs before the blockEntities switch and the vanilla checks, so it
        // still applies when block entity distance limits are off.
        if (client.config().hiddenChests && sealedChest(blockEntity, renderer)) return false;
        if (!client.config().blockEntities) return true;
        if (!vanillaType(blockEntity.m_58903_())) return true;
        if (!VANILLA_CLASS.get(renderer.getClass()) || !VANILLA_CLASS.get(blockEntity.getClass())) return true;
        int distance;
        if (blockEntity instanceof ChestBlockEntity) distance = client.config().chestDistance;
        else if (blockEntity instanceof SignBlockEntity) distance = client.config().signDistance;
        else if (blockEntity instanceof BannerBlockEntity) distance = client.config().bannerDistance;
        else return true;
        Vec3 position = CameraPosition.get();
        // The limit is floored at 16 blocks. Example: signDistance 8 becomes 16, so a sign 20
        // blocks away (400 squared, over 256) is skipped.
        distance = Math.max(16, distance);
        if (blockEntity.m_58899_().m_203198_(position.f_82479_, position.f_82480_, position.f_82481_) > (double)distance * distance) {
            blocksSkipped++;
            return false;
        }
        return true;
    }

    /**
     * The shader flag is not consulted here; with no loaded level every particle is allowed.
     */
    public boolean particle(ParticleOptions options, double x, double y, double z) {
        PortClient client = PortClient.INSTANCE;
        Minecraft minecraft = Minecraft.m_91087_();
        if (client == null || minecraft.f_91073_ == null) return true;
        // && binds tighter than ||, so expensive types are budgeted only when reduceExpensive is
        // on, while decorative types need only the particles switch.
        if (client.config().particles && (DECORATIVE.contains(options.m_6012_())
                || client.config().reduceExpensive && EXPENSIVE.contains(options.m_6012_()))) {
            Vec3 position = CameraPosition.get();
            double dx = x - position.f_82479_, dy = y - position.f_82480_, dz = z - position.f_82481_;
            // Passes the level's m_46467_ value, the squared distance from the camera, a budget
            // floored at 10, and particleDistance; ParticleBudget makes the decision.
            boolean allowed = budget.allow(minecraft.f_91073_.m_46467_(), dx * dx + dy * dy + dz * dz,
                Math.max(10, client.config().particleBudget), client.config().particleDistance);
            if (!allowed) particlesSkipped++;
            return allowed;
        }
        return true;
    }

    /**
     * Only the particle budget is cleared; the skip counters and the vanilla-type cache persist.
     */
    public void reset() { budget.reset(); }
}
