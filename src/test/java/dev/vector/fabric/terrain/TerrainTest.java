/*
 * Runs the client's terrain code on the CPU: face culling of compiled meshes, culling of sections
 * buried under a sampled surface, the layer pass driven through the renderer's mixin hooks,
 * animated sprite marking, a kernel sampler and the check for unmodified game shaders. The static
 * block turns on the opt-in features before any of those classes load. Hooks are called by name
 * with Mixins.handle on a mixin-applied instance, in a fixed order: vectors$frame once per frame,
 * then for each layer vectors$begin, vectors$sections, vectors$visible and vectors$flush. State in
 * FaceCull1211, AnimatedSprite1211 and the two batching flags that batchingSupported sets is
 * static, so it carries between tests.
 */
package dev.vector.fabric.terrain;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.vector.fabric.mixin.LegacyCompileResultsAccessor;
import dev.vector.fabric.mixin.Terrain1211DrawMixin;
import dev.vector.fabric.mixin.Terrain1211EntityOcclusionMixin;
import dev.vector.fabric.mixin.Terrain1211UploadMixin;
import dev.vector.launch.Mixins;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** CPU-side terrain logic; no GL context exists here, so no GL path is run. */
class TerrainTest {
    static {
        // Read once when the classes load: face filtering and the height-map culling are opt-in.
        System.setProperty("vectors.enableFaceFiltering", "true");
        System.setProperty("vectors.experimentalDemCulling", "true");
    }

    /** One +x quad in the plane x = 0, then one slanted quad. */
    private static BufferBuilder.RenderedBuffer mesh() {
        // Vertices 0-3 all have x = 0, so they lie in the plane x = 0; vertices 4-7 climb from y 0
        // to y 1 as x goes from 0 to 1, giving a face slanted between the axes.
        float[][] corners = {{0, 0, 0}, {0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}, {1, 1, 0}, {1, 1, 1}, {0, 0, 1}};
        // Vertices sit 32 bytes apart, with x, y and z as floats at offsets 0, 4 and 8 of each
        // one; for example vertex 5's y goes to 5 * 32 + 4 = 164.
        ByteBuffer vertices = ByteBuffer.allocateDirect(8 * 32).order(ByteOrder.nativeOrder());
        // Absolute puts leave the buffer's position at 0 and its limit at 256, the full 8 * 32
        // bytes.
        for (int v = 0; v < 8; v++) vertices.putFloat(v * 32, corners[v][0]).putFloat(v * 32 + 4, corners[v][1]).putFloat(v * 32 + 8, corners[v][2]);
        // The 8 and 12 match the two quads: eight vertices and six indices per quad. No index
        // buffer is passed.
        return new BufferBuilder.RenderedBuffer(new BufferBuilder.DrawState(DefaultVertexFormat.f_85811_, 8, 12,
                VertexFormat.Mode.QUADS, VertexFormat.IndexType.SHORT, true), vertices, null);
    }

    @Test
    void compiledMeshKeepsOnlyTheFacesTheViewerCanSee() {
        BufferBuilder.RenderedBuffer mesh = mesh();
        // The compile result maps one layer to this mesh, so end() sees exactly this buffer.
        LegacyCompileResultsAccessor result = () -> Map.of(RenderType.m_110451_(), mesh);
        // begin() and end() bracket one compile; end() builds face metadata for the buffers in the
        // result it gets and holds it until taken.
        FaceCull1211.begin();
        FaceCull1211.end(result);
        FaceCull1211.Pending pending = FaceCull1211.take(mesh);
        // take hands the pending metadata over only once: a second take for the same buffer gets
        // null.
        assertNull(FaceCull1211.take(mesh));
        FaceCull1211.Meta faces = pending.faces();
        // 24 bytes hold all 12 two-byte indices of both quads.
        ByteBuffer indices = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
        // Behind the +x face only the slanted quad (vertices 4-7) is drawn; in front both are.
        assertEquals(0, faces.mask(-5f, 0.5f, 0.5f));
        // With the camera at x = -5 the mask is 0, and only the slanted quad's six indices are
        // written, in the order 4, 5, 6, 6, 7, 4 that splits one quad into two triangles.
        assertEquals(6, faces.write(indices, 2, 0));
        assertArrayEquals(new short[] {4, 5, 6, 6, 7, 4}, shorts(indices, 6));
        assertEquals(1, faces.mask(5f, 0.5f, 0.5f));
        // At x = 5 the mask is 1 and all 12 indices are written, with the +x quad's six first.
        assertEquals(12, faces.write(indices, 2, 1));
        assertArrayEquals(new short[] {0, 1, 2, 2, 3, 0}, shorts(indices, 6));
        // Closing the pending result releases its metadata, which brings the counted bytes back to
        // zero.
        pending.close();
        assertEquals(0, FaceCull1211.metadataBytes());
    }

    @Test
    void clearDuringACompileDropsItsOutput() {
        BufferBuilder.RenderedBuffer mesh = mesh();
        FaceCull1211.begin();
        // clear() between begin() and end() drops that compile: end() records nothing, take finds
        // nothing and no metadata bytes stay counted.
        FaceCull1211.clear();
        FaceCull1211.end((LegacyCompileResultsAccessor) () -> Map.of(RenderType.m_110451_(), mesh));
        assertNull(FaceCull1211.take(mesh));
        assertEquals(0, FaceCull1211.metadataBytes());
    }

    private static short[] shorts(ByteBuffer b, int n) {
        // Reads n shorts by absolute index, so the result does not depend on where write left the
        // buffer's position.
        short[] out = new short[n];
        for (int i = 0; i < n; i++) out[i] = b.getShort(i * 2);
        return out;
    }

    @Test
    void sectionsDeepUnderTheSurfaceAreCulledOnlyWhenTheCameraIsAboveIt() {
        ClientLevel level = new ClientLevel(Level.f_46428_);
        // Surface at height 80 over the section column 0,0 and its four neighbours.
        for (int[] c : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) column(level, c[0], c[1], Blocks.STONE.defaultBlockState());
        // Starts a frame before any query; later tests show heights are cached per frame.
        TerrainOcclusion1211.frame(1);
        ChunkRenderDispatcher.RenderChunk deep = new ChunkRenderDispatcher.RenderChunk(new BlockPos(0, 32, 0));
        ChunkRenderDispatcher.RenderChunk near = new ChunkRenderDispatcher.RenderChunk(new BlockPos(0, 48, 0));
        // The section with origin y 32 lies 48 below the surface at 80, and the camera at 90 is
        // above the surface, so it is culled.
        assertTrue(TerrainOcclusion1211.isUndergroundOccluded(level, deep, 8, 90, 8));
        // The section with origin y 48 lies only 32 below the surface and stays drawn.
        assertFalse(TerrainOcclusion1211.isUndergroundOccluded(level, near, 8, 90, 8));
        // With the camera at 70, under the surface, the same deep section is not culled.
        assertFalse(TerrainOcclusion1211.isUndergroundOccluded(level, deep, 8, 70, 8));
        // A level built from null instead of Level.f_46428_ culls nothing.
        assertFalse(TerrainOcclusion1211.isUndergroundOccluded(new ClientLevel(null), deep, 8, 90, 8));
    }

    /** Sets the five blocks at height 79 that the occlusion samples in the section column cx, cz. */
    private static void column(ClientLevel level, int cx, int cz, BlockState state) {
        // Four corners and the centre of the column: for cx = 1, cz = 0 that gives x 16, 31, 16,
        // 31, 24 and z 0, 0, 15, 15, 8.
        for (int[] o : new int[][] {{0, 0}, {15, 0}, {0, 15}, {15, 15}, {8, 8}})
            level.setBlockAndUpdate(new BlockPos(cx * 16 + o[0], 79, cz * 16 + o[1]), state);
    }

    /**
     * No GL exists here: batching is taken as supported without asking the driver. The loader's
     * mod list is set, as VectorClient, which the batch asks for its config, reads it when it loads.
     */
    private static void batchingSupported() throws ReflectiveOperationException {
        LoadingModList.set(List.of());
        for (String flag : new String[] {"checked", "supported"}) {
            Field field = TerrainBatch1211.class.getDeclaredField(flag);
            field.setAccessible(true);
            // setBoolean with a null target works only because both fields are static, and the
            // values stay set for any later test in the same class loader.
            field.setBoolean(null, true);
        }
    }

    @Test
    void occlusionHeightsAreSampledAgainOnTheFrameAfterABlockChanges() throws ReflectiveOperationException {
        batchingSupported();
        // Mixins.applied yields a LevelRenderer carrying the draw mixin's handlers, which the test
        // then calls by name.
        Object renderer = Mixins.applied(Terrain1211DrawMixin.class, LevelRenderer.class);
        ClientLevel level = new ClientLevel(Level.f_46428_);
        for (int[] c : new int[][] {{10, 10}, {11, 10}, {9, 10}, {10, 11}, {10, 9}}) column(level, c[0], c[1], Blocks.STONE.defaultBlockState());
        // 168 is the middle of section column 10 (10 * 16 + 8), and y 20 is far below the surface
        // at 80.
        BlockPos buried = new BlockPos(168, 20, 168);
        // This frame samples the heights of column 10 and its four neighbours.
        Mixins.handle(renderer, "vectors$frame", new CallbackInfo("renderLevel", false));
        assertTrue(TerrainOcclusion.isPosUndergroundOccluded(level, buried, 168, 90, 168));
        assertTrue(TerrainOcclusion1211.isPosUndergroundOccluded(level, buried, 168, 90, 168));
        // The column beside it is dug out: the heights cached in this frame still hide the block.
        column(level, 10, 11, Blocks.AIR.defaultBlockState());
        assertTrue(TerrainOcclusion.isPosUndergroundOccluded(level, buried, 168, 90, 168));
        assertTrue(TerrainOcclusion1211.isPosUndergroundOccluded(level, buried, 168, 90, 168));
        Mixins.handle(renderer, "vectors$frame", new CallbackInfo("renderLevel", false));
        // Only after the next vectors$frame are heights sampled again, and both classes stop
        // hiding the block, so a neighbour column's height decides the answer.
        assertFalse(TerrainOcclusion.isPosUndergroundOccluded(level, buried, 168, 90, 168));
        assertFalse(TerrainOcclusion1211.isPosUndergroundOccluded(level, buried, 168, 90, 168));
    }

    @Test
    void theLayerPassMarksTheAnimatedSpritesOfVisibleSectionsEveryFrame() throws ReflectiveOperationException {
        batchingSupported();
        // A program never registered as stock: the pass draws the game's way, section by section.
        RenderSystem.shader = new ShaderInstance(7);
        Sprite water = new Sprite(true);
        ChunkRenderDispatcher.RenderChunk section = new ChunkRenderDispatcher.RenderChunk(new BlockPos(0, 64, 0));
        section.compiled.hasBlocks.add(RenderType.m_110451_());
        // The buffer is built with the upload mixin applied, so it can hold a batch entry with the
        // mesh and the sprites the compile used.
        VertexBuffer buffer = (VertexBuffer) Mixins.create(Terrain1211UploadMixin.class, VertexBuffer.class);
        ((Terrain1211BufferExt) buffer).vectors$setEntry(new TerrainBatch1211.Entry(mesh(), null, null, new TextureAtlasSprite[] {water}));
        section.buffers.put(RenderType.m_110451_(), buffer);
        LevelRenderer.RenderChunkInfo info = new LevelRenderer.RenderChunkInfo(section);
        ObjectArrayList<LevelRenderer.RenderChunkInfo> chunks = ObjectArrayList.of(info);
        Object renderer = Mixins.applied(Terrain1211DrawMixin.class, LevelRenderer.class);
        // Built not cancellable, so any attempt by the pass to cancel it would throw instead of
        // quietly skipping the draw.
        CallbackInfo callback = new CallbackInfo("renderChunkLayer", false);
        // Two frames show that the sprite is marked again on every frame, not only once.
        for (int frame = 0; frame < 2; frame++) {
            Mixins.handle(renderer, "vectors$frame", new CallbackInfo("renderLevel", false));
            Mixins.handle(renderer, "vectors$begin", RenderType.m_110451_(), new PoseStack(), 8.0, 70.0, 8.0, new Matrix4f(), callback);
            // vectors$sections wraps the game's list, and vectors$visible walks it; the single
            // info comes back unchanged.
            Object game = Mixins.handle(renderer, "vectors$sections", chunks, 0);
            ObjectListIterator<?> visible = (ObjectListIterator<?>) Mixins.handle(renderer, "vectors$visible", game);
            assertSame(info, visible.next());
            // By the time flush returns, the sprite is marked, so one consume gives true and the
            // next gives false.
            Mixins.handle(renderer, "vectors$flush", callback);
            // The sprite's animation ticks once on each frame's mark.
            assertTrue(AnimatedSprite1211.consumeActive(water));
            assertFalse(AnimatedSprite1211.consumeActive(water));
        }
    }

    @Test
    void theRendererWalksVisibleDirtyAndBlockEntitySectionsSkipsEmptyLayersAndHidesEntitiesOutside()
            throws ReflectiveOperationException {
        batchingSupported();
        ChunkRenderDispatcher.RenderChunk stone = new ChunkRenderDispatcher.RenderChunk(new BlockPos(0, 64, 0));
        stone.compiled.hasBlocks.add(RenderType.m_110451_());
        // A dirty section with geometry; the chest section has no layer, only a block entity.
        stone.dirty = true;
        ChunkRenderDispatcher.RenderChunk chest = new ChunkRenderDispatcher.RenderChunk(new BlockPos(16, 64, 0));
        chest.compiled.blockEntities = List.of(new BlockEntity(BlockEntityType.CHEST, new BlockPos(17, 65, 1), null));
        LevelRenderer.RenderChunkInfo stoneInfo = new LevelRenderer.RenderChunkInfo(stone);
        LevelRenderer.RenderChunkInfo chestInfo = new LevelRenderer.RenderChunkInfo(chest);
        ObjectArrayList<LevelRenderer.RenderChunkInfo> chunks = ObjectArrayList.of(stoneInfo, chestInfo);
        Object renderer = Mixins.applied(Terrain1211DrawMixin.class, LevelRenderer.class);
        Mixins.handle(renderer, "vectors$frame", new CallbackInfo("renderLevel", false));
        // Each hook filters the visible list: the dirty one keeps only the stone section, the
        // block entity one only the chest section.
        assertEquals(List.of(stoneInfo), walk(Mixins.handle(renderer, "vectors$dirty", chunks)));
        assertEquals(List.of(chestInfo), walk(Mixins.handle(renderer, "vectors$blockEntities", chunks)));
        // No visible section has cutout geometry: that pass is skipped before it begins.
        CallbackInfo cutout = new CallbackInfo("renderChunkLayer", true), solid = new CallbackInfo("renderChunkLayer", true);
        // Both callbacks are cancellable, so isCancelled can show a skipped pass; the m_110463_
        // layer has no section, while stone has the m_110451_ layer.
        Mixins.handle(renderer, "vectors$begin", RenderType.m_110463_(), new PoseStack(), 8.0, 70.0, 8.0, new Matrix4f(), cutout);
        Mixins.handle(renderer, "vectors$begin", RenderType.m_110451_(), new PoseStack(), 8.0, 70.0, 8.0, new Matrix4f(), solid);
        // Only the pass that was not cancelled is flushed.
        Mixins.handle(renderer, "vectors$flush", solid);
        assertTrue(cutout.isCancelled());
        assertFalse(solid.isCancelled());
        // A layer the batch does not cache walks the renderer's own list, on every pass.
        var made = RenderType.class.getDeclaredConstructor(String.class);
        made.setAccessible(true);
        // A layer made by reflection with a new name, so the batch has nothing cached for it.
        RenderType tripwire = made.newInstance("tripwire");
        // A second pass must again return the full list in the renderer's order, so nothing from
        // the first pass is reused.
        for (int pass = 0; pass < 2; pass++) {
            CallbackInfo wire = new CallbackInfo("renderChunkLayer", true);
            Mixins.handle(renderer, "vectors$begin", tripwire, new PoseStack(), 8.0, 70.0, 8.0, new Matrix4f(), wire);
            assertFalse(wire.isCancelled());
            Object game = Mixins.handle(renderer, "vectors$sections", chunks, 0);
            assertEquals(List.of(stoneInfo, chestInfo), walk(Mixins.handle(renderer, "vectors$visible", game)));
            Mixins.handle(renderer, "vectors$flush", wire);
        }
        // An entity is hidden only when the game would draw it and its box lies in no visible section.
        Object dispatcher = Mixins.applied(Terrain1211EntityOcclusionMixin.class, EntityRenderDispatcher.class);
        // The 0.6 by 1.8 size gives each entity a box to test against the sections.
        EntityType<Entity> type = new EntityType<>(0.6F, 1.8F);
        // Each row is x, y, z and whether the box lies in a visible section: 20, 70, 8 falls in
        // the chest section at origin 16, 64, 0, while 100, 70, 100 lies in neither section.
        for (double[] at : new double[][] {{20, 70, 8, 1}, {100, 70, 100, 0}}) {
            Entity entity = new Entity(type, null);
            entity.setPos(at[0], at[1], at[2]);
            for (boolean drawn : new boolean[] {true, false}) {
                // The callback starts with the game's answer in drawn; the hook may only turn true
                // into false.
                CallbackInfoReturnable<Boolean> answer = new CallbackInfoReturnable<>("shouldRender", true, drawn);
                Mixins.handle(dispatcher, "vectors$occlusion", entity, null, 8.0, 70.0, 8.0, answer);
                // For the outside entity a true answer becomes false; a false answer stays false
                // in both rows.
                assertEquals(drawn && at[3] == 1, answer.getReturnValueZ());
            }
        }
    }

    private static List<Object> walk(Object sections) {
        // Drains the iterator into a list, so each hook's result can be walked only once.
        List<Object> walked = new java.util.ArrayList<>();
        ((ObjectListIterator<?>) sections).forEachRemaining(walked::add);
        return walked;
    }

    /** A sprite with the interface the sprite mixin adds. */
    static final class Sprite extends TextureAtlasSprite implements AnimatedSprite1211.SpriteExt {
        final boolean animated;
        boolean active;
        Sprite(boolean animated) { this.animated = animated; }
        public boolean vector$isAnimated() { return animated; }
        /**
         * Returns true only for the first mark since the last consume, so repeated marks in one
         * frame count once.
         */
        public boolean vector$markActive() { boolean was = active; active = true; return !was; }
        /**
         * Reports the flag and clears it, so two calls in a row give true and then false.
         */
        public boolean vector$consumeActive() { boolean was = active; active = false; return was; }
    }

    @Test
    void aCompileCollectsItsAnimatedSpritesAndMarksThemForTheNextTick() {
        Sprite water = new Sprite(true), stone = new Sprite(false);
        AnimatedSprite1211.beginCompile();
        AnimatedSprite1211.record(water);
        AnimatedSprite1211.record(stone);
        // Only recorded sprites that report animated are returned, so stone is dropped.
        TextureAtlasSprite[] used = AnimatedSprite1211.endCompile();
        assertArrayEquals(new TextureAtlasSprite[] {water}, used);
        // The compile itself marked water active: one consume sees it, the next does not.
        assertTrue(AnimatedSprite1211.consumeActive(water));
        assertFalse(AnimatedSprite1211.consumeActive(water));
        // markAllActive marks the array again; stone was never marked and stays inactive.
        AnimatedSprite1211.markAllActive(used);
        assertTrue(AnimatedSprite1211.consumeActive(water));
        assertFalse(AnimatedSprite1211.consumeActive(stone));
        // An endCompile with no matching beginCompile returns the shared EMPTY array, not a new
        // one.
        assertSame(AnimatedSprite1211.EMPTY, AnimatedSprite1211.endCompile());
    }

    @Test
    void samplerGivesTheSameBlendForPlainAndDerivedTaps() {
        double[] kernel = {0, 1, 2, 3, 2, 1, 0};
        Vec3 at = new Vec3(3.25, -1.5, 7.75);
        Vec3 plain = PrimitiveSampler1211.sample(at, (x, y, z) -> new Vec3(x, y * 2, z), kernel);
        // The braces make each tap an anonymous Vec3 subclass; the blend must not change with the
        // runtime class.
        Vec3 derived = PrimitiveSampler1211.sample(at, (x, y, z) -> new Vec3(x, y * 2, z) { }, kernel);
        assertEquals(plain.x, derived.x, 1e-9);
        assertEquals(plain.y, derived.y, 1e-9);
        assertEquals(plain.z, derived.z, 1e-9);
        // A tap that ignores its position must blend back to its own value, 0.25 in y, whatever
        // the kernel weights are.
        Vec3 flat = PrimitiveSampler1211.sample(at, (x, y, z) -> new Vec3(0.5, 0.25, 1), kernel);
        assertEquals(0.25, flat.y, 1e-12);
    }

    @Test
    void onlyUnmodifiedGameShadersCountAsStock() {
        // A namespace other than minecraft, or an unknown name, is rejected before any lookup, as
        // the throwing lookup proves.
        assertFalse(TerrainResources1211.stock(l -> { throw new AssertionError(); }, "other:rendertype_solid"));
        assertFalse(TerrainResources1211.stock(l -> { throw new AssertionError(); }, "rendertype_unknown"));
        // A known name with no resource behind it is not stock.
        assertFalse(TerrainResources1211.stock(l -> Optional.empty(), "minecraft:rendertype_solid"));
        // A resource whose body is a single byte is not counted as stock either.
        assertFalse(TerrainResources1211.stock(
                l -> Optional.of(new Resource(() -> new ByteArrayInputStream(new byte[] {1}))), "rendertype_cutout"));
    }
}
