/*
 * Before each fluid is tessellated, passes the sprites that fluid may use to
 * AnimatedSprite1211.record. Whether the fluid state matches the FluidTags f_13132_ tag selects
 * one of two sprite arrays, and up to two entries of that array are recorded. When the tag does
 * not match, the separate f_110942_ sprite is recorded too.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.vector.fabric.terrain.AnimatedSprite1211;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LiquidBlockRenderer.class)
public class Terrain1211FluidSpriteMixin {

    @Shadow
    @Final
    private TextureAtlasSprite[] f_110940_;

    @Shadow
    @Final
    private TextureAtlasSprite[] f_110941_;

    @Shadow
    private TextureAtlasSprite f_110942_;

    @Inject(method = "tesselate", at = @At("HEAD"))
    private void vector$onTesselateFluid(BlockAndTintGetter blockAndTintGetter, BlockPos blockPos, VertexConsumer vertexConsumer, BlockState blockState, FluidState fluidState, CallbackInfo ci) {
        boolean isLava = fluidState.m_205070_(FluidTags.f_13132_);
        // isLava true selects f_110940_; false selects f_110941_.
        TextureAtlasSprite[] fluidSprites = isLava ? this.f_110940_ : this.f_110941_;
        // The null and length checks let an empty or one-element array pass without an index
        // error. A two-element array records both entries, and entries past index 1 are ignored.
        if (fluidSprites != null) {
            if (fluidSprites.length > 0) {
                AnimatedSprite1211.record(fluidSprites[0]);
            }
            if (fluidSprites.length > 1) {
                AnimatedSprite1211.record(fluidSprites[1]);
            }
        }
        // f_110942_ is considered only for fluids outside the tag, and only when it is non-null.
        if (!isLava) {
            if (this.f_110942_ != null) {
                AnimatedSprite1211.record(this.f_110942_);
            }
        }
    }
}
