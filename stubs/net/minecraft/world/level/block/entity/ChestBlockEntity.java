/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    /** Lid openness, 0 closed to 1 open, at the previous and the current tick. */
    public float oOpenness, openness;

    public ChestBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntityType.CHEST, pos, blockState);
    }

    public float m_6683_(float partialTicks) {
        return getOpenNess(partialTicks);
    }

    public float getOpenNess(float partialTicks) {
        return oOpenness + (openness - oOpenness) * partialTicks;
    }
}
