/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlockRenderer {
    protected final TextureAtlasSprite[] f_110940_ = new TextureAtlasSprite[2];
    protected final TextureAtlasSprite[] f_110941_ = new TextureAtlasSprite[2];
    protected TextureAtlasSprite f_110942_;

    public void tesselate(BlockAndTintGetter level, BlockPos pos, VertexConsumer consumer, BlockState blockState, FluidState fluidState) {
    }
}
