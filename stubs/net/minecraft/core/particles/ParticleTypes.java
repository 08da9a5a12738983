/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The built-in types the mod names, registered under the minecraft namespace by their field names. */
public final class ParticleTypes {
    public static final ParticleType<?> f_123762_ = register("f_123762_"), f_123755_ = register("f_123755_"),
        f_123796_ = register("f_123796_"), f_123783_ = register("f_123783_"), f_123790_ = register("f_123790_"),
        f_175833_ = register("f_175833_"), f_175832_ = register("f_175832_"), f_123803_ = register("f_123803_"),
        f_123804_ = register("f_123804_"), f_123802_ = register("f_123802_"), f_123800_ = register("f_123800_"),
        f_123801_ = register("f_123801_"), f_123761_ = register("f_123761_"), f_175821_ = register("f_175821_"),
        f_123777_ = register("f_123777_"), f_123778_ = register("f_123778_");

    private ParticleTypes() {
    }

    private static ParticleType<?> register(String name) {
        return Registry.register(BuiltInRegistries.f_257034_, new ResourceLocation("minecraft", name), new ParticleType<>());
    }
}
