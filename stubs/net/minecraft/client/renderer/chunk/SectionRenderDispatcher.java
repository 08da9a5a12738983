/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.TracingExecutor;
import net.minecraft.client.renderer.SectionBufferBuilderPool;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class SectionRenderDispatcher {
    protected TracingExecutor executor;
    protected final SectionBufferBuilderPool bufferPool;
    private final ReentrantLock lock = new ReentrantLock();
    private final Queue<Runnable> compileQueue = new ArrayDeque<>();
    /** The uploaded buffer slice of each mesh layer. */
    public final Map<SectionMesh, EnumMap<ChunkSectionLayer, RenderSectionBufferSlice>> renderSectionSlices = new IdentityHashMap<>();

    public SectionRenderDispatcher(TracingExecutor executor, SectionBufferBuilderPool bufferPool) {
        this.executor = executor;
        this.bufferPool = bufferPool;
    }

    public SectionRenderDispatcher() {
        this(new TracingExecutor(java.util.concurrent.ForkJoinPool.commonPool()), new SectionBufferBuilderPool(4));
    }

    /** The executor compile tasks go to. */
    public TracingExecutor executor() {
        return executor;
    }

    /**
     * Does nothing in this stub, unlike the game's dispose, which clears pending compile work and
     * releases the dispatcher's buffers.
     */
    public void dispose() {
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        EnumMap<ChunkSectionLayer, RenderSectionBufferSlice> slices = renderSectionSlices.get(mesh);
        return slices == null ? null : slices.get(layer);
    }

    /**
     * Always zero in this stub, because nothing here adds to the compile queue; the game's count
     * grows with pending compile tasks.
     */
    public int getCompileQueueSize() {
        return compileQueue.size();
    }

    public int getFreeBufferCount() {
        return bufferPool.getFreeBufferCount();
    }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset,
            GpuBuffer indexBuffer, long indexBufferOffset) {
    }

    /** One 16x16x16 section, identified by its SectionPos-packed node. */
    public static class RenderSection {
        private final long sectionNode;
        private final BlockPos renderOrigin;
        public SectionMesh sectionMesh = new SectionMesh(Map.of());
        /** Fade-in alpha; 1.0 once the section is fully shown. */
        public float visibility = 1.0F;

        public RenderSection(long sectionNode) {
            this.sectionNode = sectionNode;
            this.renderOrigin = new BlockPos(SectionPos.sectionToBlockCoord(SectionPos.x(sectionNode)),
                    SectionPos.sectionToBlockCoord(SectionPos.y(sectionNode)),
                    SectionPos.sectionToBlockCoord(SectionPos.z(sectionNode)));
        }

        /** A compile or resort task of the section: its origin and whether it recompiles. */
        public static class SectionTask {
            protected final AtomicBoolean isCancelled = new AtomicBoolean();
            public BlockPos origin = new BlockPos(0, 0, 0);
            public boolean recompile;

            public boolean isRecompile() {
                return recompile;
            }

            public BlockPos getRenderOrigin() {
                return origin;
            }

            public void cancel() {
                isCancelled.set(true);
            }
        }

        public SectionMesh getSectionMesh() {
            return sectionMesh;
        }

        public float getVisibility(long time) {
            return visibility;
        }

        public long getSectionNode() {
            return sectionNode;
        }

        public BlockPos getRenderOrigin() {
            return renderOrigin;
        }
    }
}
