/*
 * Replaces the set of type references passed to DataFixers.createFixerUpper with an empty set when
 * the vectors.fastLaunch property is true, the default. The fixer is then built with no requested
 * types. With the property false, the original set passes through unchanged.
 */
package dev.vector.fabric.mixin;

import com.mojang.datafixers.DSL;

import java.util.Set;

import net.minecraft.util.datafix.DataFixers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(DataFixers.class)
public abstract class Terrain1211LazyDfuMixin {
    private static final boolean FAST_LAUNCH =
            Boolean.parseBoolean(System.getProperty("vectors.fastLaunch", "true"));

    @ModifyVariable(
            method = "createFixerUpper",
            at = @At("HEAD"),
            argsOnly = true
    )
    private static Set<DSL.TypeReference> vectors$lazyDfuBootstrap(
            Set<DSL.TypeReference> types
    ) {
        return FAST_LAUNCH ? Set.of() : types;
    }
}
