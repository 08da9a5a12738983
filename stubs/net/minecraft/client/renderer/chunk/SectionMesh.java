/* Stand-in for the game's type (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.IndexType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public class SectionMesh {
    private final EnumMap<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);

    public SectionMesh(Map<ChunkSectionLayer, SectionDraw> draws) {
        this.draws.putAll(draws);
    }

    public SectionDraw getSectionDraw(ChunkSectionLayer layer) {
        return draws.get(layer);
    }

    /**
     * Always an empty list in this stub; the game's compiled meshes list the block entities found
     * while compiling.
     */
    public List<BlockEntity> getRenderableBlockEntities() {
        return List.of();
    }

    public boolean hasRenderableLayers() {
        return !draws.isEmpty();
    }

    public record SectionDraw(int indexCount, IndexType indexType, boolean hasCustomIndexBuffer) {
    }
}
