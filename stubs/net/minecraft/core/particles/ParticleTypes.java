/* Stand-in for the game's class (Minecraft is served by no registry): the particle types the mod names, registered under their ids. */
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType ASH = register("ash");
    public static final SimpleParticleType WHITE_ASH = register("white_ash");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = register("spore_blossom_air");
    public static final SimpleParticleType FALLING_SPORE_BLOSSOM = register("falling_spore_blossom");
    public static final SimpleParticleType DRIPPING_WATER = register("dripping_water");
    public static final SimpleParticleType FALLING_WATER = register("falling_water");
    public static final SimpleParticleType LANDING_LAVA = register("landing_lava");
    public static final SimpleParticleType DRIPPING_LAVA = register("dripping_lava");
    public static final SimpleParticleType FALLING_LAVA = register("falling_lava");
    public static final SimpleParticleType RAIN = register("rain");
    public static final SimpleParticleType SNOWFLAKE = register("snowflake");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = register("campfire_signal_smoke");

    /** The same types under the older games' names. */
    public static final SimpleParticleType f_123762_ = SMOKE, f_123755_ = LARGE_SMOKE, f_123796_ = CLOUD, f_123783_ = ASH,
            f_123790_ = WHITE_ASH, f_175833_ = SPORE_BLOSSOM_AIR, f_175832_ = FALLING_SPORE_BLOSSOM, f_123803_ = DRIPPING_WATER,
            f_123804_ = FALLING_WATER, f_123802_ = LANDING_LAVA, f_123800_ = DRIPPING_LAVA, f_123801_ = FALLING_LAVA,
            f_123761_ = RAIN, f_175821_ = SNOWFLAKE, f_123777_ = CAMPFIRE_COSY_SMOKE, f_123778_ = CAMPFIRE_SIGNAL_SMOKE;

    public static final ParticleType<BlockParticleOption> f_194652_ = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            Identifier.fromNamespaceAndPath("minecraft", "block_marker"), new ParticleType<BlockParticleOption>() {});

    private ParticleTypes() {
    }

    /**
     * These types carry only their registered id; the game's particle types also carry a flag for
     * ignoring the particle limit and codecs for sending them over the network.
     */
    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("minecraft", name), new SimpleParticleType());
    }
}
