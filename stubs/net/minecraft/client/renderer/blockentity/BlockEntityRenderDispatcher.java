/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    /** The renderer of each block entity type; a type no mod gave one gets the game's own. */
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    public <E extends BlockEntity> BlockEntityRenderer<E, ?> getRenderer(E blockEntity) {
        return m_112265_(blockEntity);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E, ?> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E, ?>) renderers.computeIfAbsent(blockEntity.m_58903_(), type -> new BlockEntityRenderer<BlockEntity, Object>() {});
    }
}
