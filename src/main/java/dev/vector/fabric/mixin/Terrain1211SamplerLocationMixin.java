/*
 * Adds two caches, held per shader instance, to ShaderInstance.apply. One keeps uniform locations
 * looked up by name; the other keeps the last unit uploaded to each location so that identical
 * uploads are skipped. Both are on unless the vectors.disableSamplerLocationCache property is
 * true, in which case each redirect calls straight through.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ShaderInstance.class)
public class Terrain1211SamplerLocationMixin {
    @Unique
    private static final boolean ENABLED = !Boolean.getBoolean("vectors.disableSamplerLocationCache");

    @Unique
    private final Object2IntOpenHashMap<String> vectors$samplerLocations = new Object2IntOpenHashMap<>();

    @Unique
    private final Int2IntOpenHashMap vectors$samplerUnits = new Int2IntOpenHashMap();

    @Redirect(method = "apply", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/Uniform;glGetUniformLocation(ILjava/lang/CharSequence;)I"))
    private int vectors$location(int program, CharSequence name) {
        if (!ENABLED) {
            return Uniform.m_85624_(program, name);
        }
        String key = name.toString();
        int cached = vectors$samplerLocations.getOrDefault(key, Integer.MIN_VALUE);
        if (cached != Integer.MIN_VALUE) return cached;
        int location = Uniform.m_85624_(program, name);
        vectors$samplerLocations.put(key, location);
        return location;
    }

    @Redirect(method = "apply", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/Uniform;uploadInteger(II)V"))
    private void vectors$uploadSamplerUnit(int location, int unit) {
        if (!ENABLED) {
            Uniform.m_85616_(location, unit);
            return;
        }
        // Negative locations skip the upload entirely and are never recorded.
        if (location < 0) return;
        int prev = vectors$samplerUnits.getOrDefault(location, Integer.MIN_VALUE);
        // Example: uploading unit 0 to location 3 twice sends only the first call; switching to
        // unit 1 sends again and stores 1.
        if (prev == unit) return;
        vectors$samplerUnits.put(location, unit);
        Uniform.m_85616_(location, unit);
    }
}
