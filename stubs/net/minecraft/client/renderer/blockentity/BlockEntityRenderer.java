/* Stand-in for the game's interface (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity, S> {
    default boolean shouldRenderOffScreen() {
        return false;
    }
}
