/*
 * Builds grouped terrain draws for the visible sections and reuses them while nothing has changed.
 * prepare checks the section list, each mesh, node, per-layer draw and buffer slice, the
 * TerrainEpoch upload count, the dispatcher and the GPU device against snapshots taken at the last
 * build. Only a full match reuses the groups; otherwise they are rebuilt. Unsupported cases (too
 * many or no sections, a section still fading, missing or closed buffers) call close, count a
 * fallback and return null. Section uniforms are rewritten on every successful call.
 */
package dev.vector.fabric.terrain;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPass.Draw;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.DynamicUniforms.ChunkSectionInfo;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSectionBufferSlice;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Retained grouped terrain draws; returns null and resets the cached state on any mismatch. */
public final class RetainedTerrainRenderer implements AutoCloseable {
    private static final ChunkSectionLayer[] LAYERS = ChunkSectionLayer.values();
    /**
     * Counters shared by all instances: reuses, rebuilds and fallbacks.
     */
    public static long hits, builds, fallbacks;
    public static long uploadBytes, activeBytes;
    private RenderSection[] sections = new RenderSection[0];
    private SectionMesh[] meshes = new SectionMesh[0];
    private long[] nodes = new long[0];
    /**
     * Flattened per section and layer: with L layers, section 2, layer 3 sits at slot 2L + 3.
     */
    private SectionMesh.SectionDraw[] drawSnapshots = new SectionMesh.SectionDraw[0];
    private RenderSectionBufferSlice[] sliceSnapshots = new RenderSectionBufferSlice[0];
    /**
     * Together with groups being null, -1 marks that no valid build exists.
     */
    private long epoch = -1;
    private SectionRenderDispatcher lastDispatcher;
    /**
     * Compared by identity with RenderSystem.getDevice(), so a device change forces a rebuild.
     */
    private Object device;
    /**
     * For each layer, draws are keyed by a hash of vertex buffer, index buffer and index type. All
     * translucent draws share a single key.
     */
    private EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<Draw<GpuBufferSlice[]>>>> groups;
    /**
     * Sections that have at least one draw, in visible order. A section's index here is its
     * uniform slot.
     */
    private final List<RenderSection> drawn = new ArrayList<>();
    private ChunkSectionInfo[] infos = new ChunkSectionInfo[0];
    /**
     * Largest index count among draws that have no custom index buffer. It is kept across reuses
     * and cleared only by close.
     */
    private int largest;

    public ChunkSectionsToRender prepare(LevelRenderer renderer, List<RenderSection> visible,
            SectionRenderDispatcher dispatcher, Matrix4fc baseModel, boolean minimalDetail) {
        // No dispatcher, no visible sections or more than 8192 sections: reset and fall back.
        if (dispatcher == null || visible.isEmpty() || visible.size() > 8192) {
            close(); fallbacks++; return null;
        }
        // Everything is read under the dispatcher's lock, and the finally block releases it on
        // every return path.
        dispatcher.lock();
        try {
            final long uploadEpoch = TerrainEpoch.uploads.get();
            // Cheap checks come first. Later mismatches only clear reusable; the loop still runs
            // so every section gets the visibility test.
            boolean reusable = groups != null && sections.length == visible.size() && epoch == uploadEpoch
                    && lastDispatcher == dispatcher && device == RenderSystem.getDevice();
            final long time = Util.getMillis();
            for (int i = 0; i < visible.size(); i++) {
                final RenderSection section = visible.get(i);
                final SectionMesh mesh = section.getSectionMesh();
                // A section with renderable layers and a visibility other than 1.0 aborts, even
                // when the cache would otherwise match.
                if (mesh.hasRenderableLayers() && section.getVisibility(time) != 1.0F) { close(); fallbacks++; return null; }
                if (reusable && (sections[i] != section || meshes[i] != mesh
                        || nodes[i] != section.getSectionNode())) reusable = false;
                // Stops comparing once reuse is ruled out. Slices are looked up only for layers
                // that have a draw, matching how they were stored.
                for (int j = 0; reusable && j < LAYERS.length; j++) {
                    final int slot = i * LAYERS.length + j;
                    final SectionMesh.SectionDraw draw = mesh.getSectionDraw(LAYERS[j]);
                    final RenderSectionBufferSlice slice = draw == null ? null
                            : dispatcher.getRenderSectionSlice(mesh, LAYERS[j]);
                    if (!Objects.equals(drawSnapshots[slot], draw) || !Objects.equals(sliceSnapshots[slot], slice)) reusable = false;
                }
            }
            final GpuTextureView blocks = Minecraft.getInstance()
                    .getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            if (!reusable) {
                // Clears the old state, including drawn and largest, before rebuilding.
                close();
                sections = visible.toArray(RenderSection[]::new);
                meshes = new SectionMesh[sections.length];
                nodes = new long[sections.length];
                drawSnapshots = new SectionMesh.SectionDraw[sections.length * LAYERS.length];
                sliceSnapshots = new RenderSectionBufferSlice[drawSnapshots.length];
                groups = new EnumMap<>(ChunkSectionLayer.class);
                for (ChunkSectionLayer layer : LAYERS) groups.put(layer, new Int2ObjectOpenHashMap<>());
                for (int i = 0; i < sections.length; i++) {
                    final RenderSection section = sections[i];
                    final SectionMesh mesh = section.getSectionMesh();
                    meshes[i] = mesh;
                    nodes[i] = section.getSectionNode();
                    int slot = -1;
                    for (int j = 0; j < LAYERS.length; j++) {
                        final ChunkSectionLayer layer = LAYERS[j];
                        final SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
                        final RenderSectionBufferSlice slice = dispatcher.getRenderSectionSlice(mesh, layer);
                        drawSnapshots[i * LAYERS.length + j] = draw;
                        // A slice is stored only alongside a draw, so the reuse check sees null
                        // for empty layers on both sides.
                        sliceSnapshots[i * LAYERS.length + j] = draw == null ? null : slice;
                        if (draw == null) continue;
                        // A draw with no slice, or a custom-index draw whose index buffer is
                        // missing, cannot be replayed.
                        if (slice == null || (draw.hasCustomIndexBuffer() && slice.indexBuffer() == null)) {
                            close(); fallbacks++; return null;
                        }
                        // The section's first drawable layer assigns its uniform slot; sections
                        // without draws get no slot.
                        if (slot < 0) { slot = drawn.size(); drawn.add(section); }
                        final GpuBuffer vertices = slice.vertexBuffer();
                        final GpuBuffer indices = draw.hasCustomIndexBuffer() ? slice.indexBuffer() : null;
                        final IndexType type = draw.hasCustomIndexBuffer() ? draw.indexType() : null;
                        // Converts the byte offset to an index count: offset 1200 with 4-byte
                        // indices gives first index 300.
                        final int firstIndex = indices == null ? 0
                                : (int) (slice.indexBufferOffset() / type.bytes);
                        if (indices == null) largest = Math.max(largest, draw.indexCount());
                        int groupKey = 173;
                        if (layer != ChunkSectionLayer.TRANSLUCENT) {
                            // Translucent draws all share one group, so their section order is kept.
                            groupKey = 31 * groupKey + vertices.hashCode();
                            if (indices != null) { groupKey = 31 * groupKey + indices.hashCode(); groupKey = 31 * groupKey + type.hashCode(); }
                        }
                        // Captures the slot, so the draw uploads this section's entry from the
                        // uniform array written below.
                        final int uniform = slot;
                        groups.get(layer).computeIfAbsent(groupKey, ignored -> new ArrayList<>())
                                .add(new Draw<>(0, vertices, indices, type, firstIndex, draw.indexCount(),
                                        (int) (slice.vertexBufferOffset()
                                                / layer.pipeline().getVertexFormatBinding(0).getVertexSize()),
                                        (values, uploader) -> uploader.upload("ChunkSection", values[uniform])));
                    }
                }
                // If every visible section is empty there is nothing to draw, which counts as a
                // fallback.
                if (drawn.isEmpty()) { close(); fallbacks++; return null; }
                // Sized once per build; the entries are refilled on every call below.
                infos = new ChunkSectionInfo[drawn.size()];
                epoch = uploadEpoch;
                lastDispatcher = dispatcher;
                device = RenderSystem.getDevice();
                builds++;
            } else hits++;
            // Any closed buffer invalidates the retained draws.
            for (var layerGroups : groups.values()) {
                for (List<Draw<GpuBufferSlice[]>> batch : layerGroups.values()) {
                    for (Draw<GpuBufferSlice[]> draw : batch) {
                        if (draw.vertexBuffer().isClosed() || draw.indexBuffer() != null && draw.indexBuffer().isClosed()) {
                            close(); fallbacks++; return null;
                        }
                    }
                }
            }
            // Rebuilt even on a reuse, because baseModel and the block atlas view are read fresh
            // on each call.
            final Matrix4f model = new Matrix4f(baseModel);
            for (int i = 0; i < infos.length; i++) {
                final BlockPos origin = drawn.get(i).getRenderOrigin();
                infos[i] = new ChunkSectionInfo(model, origin.getX(), origin.getY(), origin.getZ(), 1.0f,
                        blocks.getWidth(0), blocks.getHeight(0));
            }
            return new ChunkSectionsToRender(blocks, groups, largest,
                    RenderSystem.getDynamicUniforms().writeChunkSections(infos));
        } finally { dispatcher.unlock(); }
    }

    /**
     * Resets to the empty starting state. With groups null the next prepare must rebuild, and the
     * static counters are left untouched.
     */
    @Override public void close() { drawSnapshots = new SectionMesh.SectionDraw[0]; sliceSnapshots = new RenderSectionBufferSlice[0]; groups = null; sections = new RenderSection[0]; meshes = new SectionMesh[0]; nodes = new long[0]; drawn.clear(); infos = new ChunkSectionInfo[0]; largest = 0; epoch = -1; lastDispatcher = null; device = null; }
}
