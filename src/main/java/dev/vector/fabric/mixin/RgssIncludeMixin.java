/*
 * Passes each shader include's source text through RgssShader.transform before ShaderManager
 * caches it. Every include loaded through loadInclude is compiled from the transformed text.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.RgssShader;

import net.minecraft.client.renderer.ShaderManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ShaderManager.class)
public abstract class RgssIncludeMixin {

    /**
     * Argument index 1 is the String source, not the Identifier, of CachedIncludeSource.create.
     * The returned string replaces it.
     */
    @ModifyArg(
            method = "loadInclude",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lcom/mojang/blaze3d/shaders/ShaderSource$CachedIncludeSource;create(Lnet/minecraft/resources/Identifier;Ljava/lang/String;)Lcom/mojang/blaze3d/shaders/ShaderSource$CachedIncludeSource;"),
            index = 1)
    private static String vector$transformRgssInclude(String source) {
        return RgssShader.transform(source);
    }
}
