/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.atomic.AtomicReference;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ChunkRenderDispatcher {
    /** One 16x16x16 section: its origin, compiled state and a buffer per layer. */
    public static class RenderChunk {
        private final BlockPos origin;
        public CompiledChunk compiled = new CompiledChunk();
        public final AtomicReference<CompiledChunk> f_112784_ = new AtomicReference<>(CompiledChunk.f_112748_);
        public final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        public boolean dirty;

        public RenderChunk(BlockPos origin) { this.origin = origin; }

        public BlockPos m_112839_() { return origin; }
        public CompiledChunk m_112835_() { return compiled; }
        public VertexBuffer m_112807_(RenderType type) { return buffers.computeIfAbsent(type, t -> new VertexBuffer()); }
        public boolean m_112841_() { return dirty; }
    }

    /** What a compile produced: the layers that got geometry and the block entities to render. */
    public static class CompiledChunk {
        /** The state of a section not compiled yet. */
        public static final CompiledChunk f_112748_ = new CompiledChunk();
        public final Set<RenderType> hasBlocks = new HashSet<>();
        public List<BlockEntity> blockEntities = List.of();

        /** Whether nothing in the section is renderable. */
        public boolean m_112757_() { return hasBlocks.isEmpty() && blockEntities.isEmpty(); }
        /** Whether the layer is empty. */
        public boolean m_112758_(RenderType type) { return !hasBlocks.contains(type); }
        public List<BlockEntity> m_112773_() { return blockEntities; }
    }
}
