/*
 * Batches per-section terrain meshes of four render layers into shared GPU arenas, so each layer
 * is drawn with a few multi-draw calls instead of one draw per section. Built meshes arrive
 * through captureDirect and are recorded as Entry objects keyed by their VertexBuffer. When a
 * section is bound, its Entry is copied into an Arena's vertex and index Storage, queued as a draw
 * command, and submitted by flushQueue or flush. The batches of a layer pass are kept as a
 * Retained set and replayed on later passes while the compilation, mesh, layer and visibility
 * epochs, the shader and the camera limits still match. A layer pass runs begin, shaderApplied,
 * visible, then bind and draw for each section, and ends with flush; frame() does per-frame
 * housekeeping, including releasing freed arena ranges once GPU fences show they are no longer
 * read.
 */
package dev.vector.fabric.terrain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.vector.fabric.VectorClient;
import dev.vector.fabric.mixin.Terrain1211BufferAccessor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

public final class TerrainBatch1211 {
	/**
	 * Bytes per vertex in the block vertex format used by section buffers; Entry.size, the capture
	 * size check and the compact converter all step through source vertices in units of this.
	 */
	private static final int STRIDE = 32;
	/**
	 * Bytes per vertex in the compact layout written by stageAndCopyCompact and described by
	 * setupCompactBufferState: three position shorts and a zero short (8), the colour int (4), two
	 * UV shorts (4) and the second UV int (4).
	 */
	private static final int COMPACT_STRIDE = 20;
	/**
	 * Per-frame upload cap of 1 GiB. uploadedThisFrame is zeroed in frame(), and every copy or
	 * index upload path checks against it before writing, skipping the work rather than exceeding
	 * it. Storage.grow also stops doubling at half of this value.
	 */
	private static final int BUDGET = 1024 * 1024 * 1024;
	/**
	 * Size of faceScratch, the CPU buffer that filterIndices and sequentialIndices fill before
	 * uploading index data.
	 */
	private static final int SCRATCH_SIZE = 4 * 1024 * 1024;
	/**
	 * Cap on the summed capacity of every Storage buffer, tracked in gpuBytes; grow refuses any
	 * size that would pass it.
	 */
	private static final int GPU_LIMIT = 1536 * 1024 * 1024;
	private static ByteBuffer faceScratch;
	/**
	 * Scratch matrix, inverted from the view on each begin(); its translation column gives the eye
	 * position.
	 */
	private static final Matrix4f eyeInverse = new Matrix4f();
	/**
	 * Copies of this pass's view and projection, handed to the HiZ path in drawReplay.
	 */
	private static final Matrix4f lastView = new Matrix4f();
	private static final Matrix4f lastProj = new Matrix4f();
	/**
	 * Eye position relative to the camera origin, in the same space as the section offsets; left
	 * at zero whenever matrixSafe is false.
	 */
	private static float eyeX, eyeY, eyeZ;
	/**
	 * True only when the view is a rigid affine transform, both projection scale terms are
	 * positive, the layer is not m_110466_ and the derived eye is finite; face culling requires
	 * all of these.
	 */
	private static boolean matrixSafe;
	/**
	 * cullSafe is recomputed per layer in visible(); cullModesVerified holds the result of the
	 * one-time GL state check and is reset only by clear().
	 */
	private static boolean cullSafe, cullModesVerified;
	private static long indicesAvoided, filteredUploads;
	/**
	 * Meshes share an Arena only when all five fields match, because one VAO carries one vertex
	 * layout and one element buffer, and submit reads the index type and compact mode from the
	 * arena.
	 */
	private record Key(RenderType layer, boolean indexed, int indexType, boolean sharedIbo, boolean compact) {}
	/**
	 * One Entry per section VertexBuffer, compared by identity. Buffers implementing
	 * Terrain1211BufferExt also hold their Entry directly, so lookups can skip this map.
	 */
	private static final IdentityHashMap<VertexBuffer, Entry> ENTRIES = new IdentityHashMap<>();
	/**
	 * At most 16 arenas exist; place and placeFromMesh refuse to create more, which leaves those
	 * sections to the vanilla draw.
	 */
	private static final Map<Key, Arena> ARENAS = new HashMap<>();
	/**
	 * COMPILED advances at most once per frame, in frame(), and only when PENDING_COMPILED has
	 * moved since the previous frame, so a burst of compile notifications costs one rebuild of the
	 * visible caches.
	 */
	private static final AtomicLong COMPILED = new AtomicLong();
	/**
	 * DIRTY_EPOCH is the key for the DIRTY cache in dirtyVisible and nothing else.
	 */
	private static final AtomicLong DIRTY_EPOCH = new AtomicLong();
	private static final AtomicLong PENDING_COMPILED = new AtomicLong();
	// Monotonic stamps shared by mesh births and section-change requests.
	private static final AtomicLong MESH_ID = new AtomicLong();
	/**
	 * PENDING_COMPILED value seen by the previous frame(); clear() resets it to zero.
	 */
	private static long lastPendingCompiled;
	/**
	 * A request to retire a section's entries. stamp is taken from MESH_ID, so only entries whose
	 * birth is not later than it are removed; a mesh captured after the request survives.
	 */
	private record Cleanup(ChunkRenderDispatcher.RenderChunk section, long stamp, boolean reset) {}
	private static final Object CLEANUP_LOCK = new Object();
	/**
	 * Insertion-ordered, so retireUnused drains the oldest requests first; putting an existing key
	 * replaces the request but keeps its place in line. Guarded by CLEANUP_LOCK.
	 */
	private static final LinkedHashMap<ChunkRenderDispatcher.RenderChunk, Cleanup> CLEANUP = new LinkedHashMap<>();
	/**
	 * Render-thread buffer that retireUnused fills with up to 256 requests while holding the lock,
	 * then processes after releasing it.
	 */
	private static final ArrayList<Cleanup> CLEANUP_BATCH = new ArrayList<>(256);
	/**
	 * Volatile copy of CLEANUP.size(), so retireUnused can return without taking the lock when
	 * nothing is queued.
	 */
	private static volatile int pendingCleanup;
	public static long retiredMeshes;

	/**
	 * Cached view of the visible sections for one layer. compilation, meshes, visibilityEpoch,
	 * sourceSize and source record the inputs it was built from, with -1 meaning never built; a
	 * mismatch in any of them triggers a rebuild.
	 */
	private static final class Visible {
		long compilation = -1L, meshes = -1L, visibilityEpoch = -1L;
		int sourceSize = -1;
		ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source;
		// Visible sections that have geometry in this layer.
		final ObjectArrayList<ChunkRenderDispatcher.RenderChunk> nonempty = new ObjectArrayList<>();
		// Per-visible-section data in flat arrays for the draw loop.
		VertexBuffer[] buffers = new VertexBuffer[0];
		/**
		 * Section origins in block coordinates, parallel to buffers and entries by draw index.
		 */
		int[] ox = new int[0], oy = new int[0], oz = new int[0];
		Entry[] entries = new Entry[0];
		/**
		 * Face masks and camera-relative origins, computed by the first pass of tryBuildDirect and
		 * read back by its second pass.
		 */
		int[] masks = new int[0];
		float[] sx = new float[0], sy = new float[0], sz = new float[0];
		/**
		 * Number of valid slots in the arrays above; the arrays themselves may be longer.
		 */
		int drawCount;
		// Animated sprites of sections within the animation distance.
		final AnimatedSprite1211.SpriteSet animatedSprites = new AnimatedSprite1211.SpriteSet(16);
	}
	/**
	 * Sections for dirtyVisible; its compilation field holds DIRTY_EPOCH rather than COMPILED.
	 */
	private static final Visible DIRTY = new Visible();
	/**
	 * Visible sections that hold block entities, filled by the same pass that fills the layer
	 * caches.
	 */
	private static final Visible BLOCK_ENTITIES = new Visible();
	/**
	 * Last complete batch set per layer. It is replayed while Retained.valid holds and closed as
	 * soon as the check fails.
	 */
	private static final IdentityHashMap<RenderType, Retained> RETAINED = new IdentityHashMap<>();
	/**
	 * Batches collected while a retained build is in progress; they move into a Retained on
	 * success and are closed by abortBuild otherwise.
	 */
	private static final ArrayList<Batch> BUILDING = new ArrayList<>();
	// GPU entry epoch for retained layer batch validation.
	private static long meshEpoch;
	// Approximate CPU-side retained batch footprint for the build-time cap.
	private static long retainedBytes;
	/**
	 * Epochs, source and program captured when a build starts; Retained copies them, and the
	 * end-of-build check compares them with the current values.
	 */
	private static long buildCompilation, buildMeshes, buildLayerVer, buildVisibility;
	private static long retainedFrames;
	// Per-layer epoch bumped only when a mesh assigned to that layer changes.
	private static final long[] LAYER_EPOCH = new long[5];
	/**
	 * Maps the four batched layers to slots 0-3 of LAYER_EPOCH; every other type shares slot 4.
	 */
	private static int layerIdx(RenderType t) {
		if (t == RenderType.m_110451_()) return 0;
		if (t == RenderType.m_110457_()) return 1;
		if (t == RenderType.m_110463_()) return 2;
		if (t == RenderType.m_110466_()) return 3;
		return 4;
	}
	/**
	 * A null layer bumps all five slots; this is used when a mesh's layer is unknown and by
	 * clear().
	 */
	private static void bumpLayer(RenderType t) { if (t != null) LAYER_EPOCH[layerIdx(t)]++; else for (int i = 0; i < 5; i++) LAYER_EPOCH[i]++; }
	/**
	 * Camera position for the current pass, set in begin(); section offsets and the SSBO camera
	 * split are computed from it.
	 */
	private static double cameraX, cameraY, cameraZ;
	private static ObjectArrayList<ChunkRenderDispatcher.RenderChunk> buildSource;
	private static int buildSourceSize;
	private static int buildProgram;
	private static boolean building, directBuilt;
	/**
	 * Retained set chosen for this pass by visible() or tryBuildDirect; while it is set, flush
	 * draws it instead of submitting a queue.
	 */
	private static Retained replay;
	/**
	 * GL names last bound to the copy targets, used to skip redundant binds. They must be reset
	 * whenever those bindings change outside bindCopyRead and bindCopyWrite, which
	 * unbindCopyBuffers and Storage.close do.
	 */
	private static int boundCopyRead, boundCopyWrite;
	/**
	 * Returned instead of a section iterator when the batched path already covers the layer, so
	 * the caller's per-section loop does nothing.
	 */
	private static final ObjectListIterator<ChunkRenderDispatcher.RenderChunk> EMPTY = ObjectLists.<ChunkRenderDispatcher.RenderChunk>emptyList().listIterator();
	// Without the SSBO path, draw slots are bounded by the offset array size.
	private static int batchLimit() { return BatchShader1211.useSsbo() ? 65_536 : BatchShader1211.DRAWS; }

	private static final class Retained {
		/**
		 * Each field copies the matching static at construction. A Retained must therefore be
		 * created only after the build statics, camera, layer, cull state and eye belong to this
		 * pass and BUILDING holds the finished batches.
		 */
		final long compilation = buildCompilation, meshes = buildMeshes, layerVer = buildLayerVer, visibilityEpoch = buildVisibility;
		final double x = cameraX, y = cameraY, z = cameraZ;
		final int size = buildSourceSize, program = buildProgram;
		final RenderType retainedLayer = layer;
		final boolean cull = cullSafe;
		final float ex = eyeX, ey = eyeY, ez = eyeZ;
		final ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source = buildSource;
		final List<Batch> batches = new ArrayList<>(BUILDING);
		/**
		 * Replay requires the layer epoch, visibility counter, source list identity and size,
		 * shader program and cull state to equal their build-time values, followed by the camera
		 * and eye distance limits below.
		 */
		boolean valid(ObjectArrayList<ChunkRenderDispatcher.RenderChunk> s, int shader, double cx, double cy, double cz) {
			return layerVer == LAYER_EPOCH[layerIdx(retainedLayer)] && visibilityEpoch == visibility && s == source
					&& size == s.size() && shader == program && cull == cullSafe
					// Offset mode applies one batch-wide camera delta, so the camera
					// must stay within 16 blocks of the build position.
					&& (BatchShader1211.useSsbo() ? true : Math.abs(cx - x) < 16.0 && Math.abs(cy - y) < 16.0
							&& Math.abs(cz - z) < 16.0)
					// Culled index data is only valid while the eye stays close to
					// where the masks were computed.
					&& (!cull || (Math.abs(ex - eyeX) < 4.0F && Math.abs(ey - eyeY) < 4.0F
						&& Math.abs(ez - eyeZ) < 4.0F
						&& (!FaceCull1211.SLICE_CULL || (Math.abs(cx - x) < 4.0
							&& Math.abs(cy - y) < 4.0 && Math.abs(cz - z) < 4.0))));
		}
		/**
		 * Returns the GL buffers and command storage of every batch to their pools.
		 */
		void close() { for (Batch b : batches) b.close(); }
	}

	/**
	 * Up to 64 spare BatchBuffers, kept by Batch.close for reuse.
	 */
	private static final ArrayDeque<BatchBuffers> BATCH_BUFFERS_POOL = new ArrayDeque<>();

	/**
	 * Off-heap copies of one batch's draw commands, each sized to batchLimit() when allocated;
	 * released only through free().
	 */
	private static final class BatchBuffers {
		final IntBuffer counts = MemoryUtil.memAllocInt(batchLimit());
		final IntBuffer bases = MemoryUtil.memAllocInt(batchLimit());
		final PointerBuffer pointers = MemoryUtil.memAllocPointer(batchLimit());
		final FloatBuffer offsets = MemoryUtil.memAllocFloat(batchLimit() * 3);
		final IntBuffer baseInstances = MemoryUtil.memAllocInt(batchLimit());
		void free() {
			MemoryUtil.memFree(counts);
			MemoryUtil.memFree(bases);
			MemoryUtil.memFree(pointers);
			MemoryUtil.memFree(offsets);
			MemoryUtil.memFree(baseInstances);
		}
	}

	/**
	 * One multi-draw's worth of commands, snapshotted from the shared queue when a build flushes.
	 * The constructor reads pending, count, maximumIndices and the static command buffers, so it
	 * must run before the queue is cleared.
	 */
	private static final class Batch {
		final Arena arena;
		final int count, maximum;
		final BatchBuffers bb;
		final IntBuffer counts, bases, baseInstances;
		final PointerBuffer pointers;
		final FloatBuffer offsets;
		final int ubo, indirect, sliceSsbo;
		Batch() {
			arena = pending;
			count = TerrainBatch1211.count;
			maximum = maximumIndices;
			boolean ssbo = BatchShader1211.useSsbo();
			// Indexed SSBO batches without the compute path are drawn only from an
			// indirect buffer, so no CPU copy of the commands is kept.
			boolean indirectOnly = ssbo && arena.key.indexed
					&& (!arena.key.sharedIbo || !ComputeCull1211.supported());
			if (indirectOnly) {
				bb = null;
				counts = bases = baseInstances = null;
				pointers = null;
				offsets = null;
				ubo = 0;
				sliceSsbo = 0;
				TerrainBatch1211.counts.position(0).limit(count);
				TerrainBatch1211.bases.position(0).limit(count);
				TerrainBatch1211.pointers.position(0).limit(count);
				TerrainBatch1211.baseInstances.position(0).limit(count);
				// In this mode the commands exist only in the indirect buffer, which is built
				// straight from the shared queue, so the per-batch buffers stay null.
				indirect = acquireIndirectBuffer(TerrainBatch1211.counts, TerrainBatch1211.pointers,
						TerrainBatch1211.bases, TerrainBatch1211.baseInstances,
						count, arena.indexType == GL11C.GL_UNSIGNED_SHORT ? 2 : 4);
			} else {
				BatchBuffers pooled = BATCH_BUFFERS_POOL.pollFirst();
				bb = pooled != null ? pooled : new BatchBuffers();
				counts = bb.counts;
				bases = bb.bases;
				pointers = bb.pointers;
				offsets = bb.offsets;
				baseInstances = bb.baseInstances;
				// Pooled buffers keep their old positions and limits, so these are reset before
				// the copy.
				counts.clear();
				bases.clear();
				pointers.clear();
				offsets.clear();
				baseInstances.clear();
				// Copy only the active draws into pooled storage owned by this batch.
				TerrainBatch1211.counts.position(0).limit(count);
				// The absolute bulk put copies the first count entries without moving either
				// buffer's position; the limit is then set so readers see exactly count draws.
				counts.put(0, TerrainBatch1211.counts, 0, count);
				counts.position(0).limit(count);
				TerrainBatch1211.bases.position(0).limit(count);
				bases.put(0, TerrainBatch1211.bases, 0, count);
				bases.position(0).limit(count);
				// Pointer slots are copied as raw memory: count entries of POINTER_SIZE bytes
				// each.
				MemoryUtil.memCopy(MemoryUtil.memAddress(TerrainBatch1211.pointers),
						MemoryUtil.memAddress(pointers), (long) count * PointerBuffer.POINTER_SIZE);
				pointers.position(0).limit(count);
				if (ssbo) {
					TerrainBatch1211.baseInstances.position(0).limit(count);
					baseInstances.put(0, TerrainBatch1211.baseInstances, 0, count);
					baseInstances.position(0).limit(count);
					ubo = 0;
				} else {
					TerrainBatch1211.offsets.position(0).limit(count * 3);
					offsets.put(0, TerrainBatch1211.offsets, 0, count * 3);
					offsets.position(0).limit(count * 3);
					// With a uniform buffer, the padded offsets are uploaded once here and bound
					// at replay; otherwise drawReplay passes the CPU copy through glUniform3fv.
					ubo = BatchShader1211.UBO ? acquireOffsetsBuffer(offsets, count) : 0;
				}
				// With compute slice culling, the batch is drawn from its own section descriptors.
				if (ssbo && arena.key.sharedIbo && ComputeCull1211.supported()) {
					// batchEntries holds the Entry that emitEntry wrote at each queue slot, so
					// descriptor i matches command i.
					sliceSsbo = acquireSliceSsbo(batchEntries, bases, baseInstances, counts, count);
					indirect = 0;
				} else {
					sliceSsbo = 0;
					// An indirect buffer is made only for indexed arenas, and in offset mode only
					// when indirectSupported is true; other batches are drawn from the CPU arrays
					// with glMultiDrawElementsBaseVertex.
					indirect = (!ssbo && !indirectSupported || !arena.key.indexed) ? 0 : acquireIndirectBuffer(counts, pointers,
						bases, baseInstances, count, arena.indexType == GL11C.GL_UNSIGNED_SHORT ? 2 : 4);
				}
			}
			// Adds the same amount that close() subtracts, so retainedBytes tracks the batches
			// still alive; builds stop adding batches once the total would reach 8 MiB.
			retainedBytes += count * 28L;
		}
		/**
		 * Instance initializers run before the constructor body, so this captures queueAvoided
		 * before the flush that created the batch resets it.
		 */
		final long avoided = queueAvoided;
		void draw() {
			submit(arena, count, maximum, counts, bases, pointers, offsets, baseInstances);
			batchedSections += count;
			indicesAvoided += avoided;
		}
		/**
		 * Pooled GL names keep their storage; buffers are deleted only when a pool already holds
		 * 64 entries.
		 */
		void close() {
			if (ubo != 0) releaseOffsetsBuffer(ubo);
			if (indirect != 0) releaseIndirectBuffer(indirect);
			if (sliceSsbo != 0) releaseSliceSsbo(sliceSsbo);
			if (bb != null) {
				if (BATCH_BUFFERS_POOL.size() < 64) {
					BATCH_BUFFERS_POOL.addLast(bb);
				} else {
					bb.free();
				}
			}
			retainedBytes -= count * 28L;
		}
	}

	private static final ArrayDeque<Integer> UBO_POOL = new ArrayDeque<>();
	private static final ArrayDeque<Integer> INDIRECT_POOL = new ArrayDeque<>();
	private static final ArrayDeque<Integer> SLICE_SSBO_POOL = new ArrayDeque<>();
	/**
	 * Section descriptors for one batch at 112 bytes per draw, allocated once at batchLimit()
	 * size.
	 */
	private static ByteBuffer sliceScratch;
	/**
	 * The Entry for each queued draw slot, written by emitEntry and read by acquireSliceSsbo;
	 * allocated together with the command buffers and dropped by clear().
	 */
	private static Entry[] batchEntries;

	private static int acquireSliceSsbo(Entry[] entries, IntBuffer bases, IntBuffer baseInstances, IntBuffer counts, int draws) {
		// Writes one descriptor per draw and uploads them into a pooled storage buffer. A
		// partition is passed to writeSectionDesc only while its reorderedVertices field is null;
		// otherwise null is passed.
		if (sliceScratch == null) sliceScratch = MemoryUtil.memAlloc(batchLimit() * 112).order(ByteOrder.nativeOrder());
		sliceScratch.clear();
		for (int i = 0; i < draws; i++) {
			Entry e = entries[i];
			FaceCull1211.Partition part = e.partition != null
					&& e.partition.reorderedVertices == null ? e.partition : null;
			ComputeCull1211.writeSectionDesc(sliceScratch, e.ox, e.oy, e.oz,
					bases.get(i), baseInstances.get(i), part, counts.get(i));
		}
		sliceScratch.flip();

		Integer pooled = SLICE_SSBO_POOL.pollFirst();
		// A new buffer gets full batchLimit() storage once; pooled buffers already have it, so
		// reuse needs only the sub-data upload.
		int id = pooled != null ? pooled : GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, id);
		if (pooled == null) {
			GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER,
					batchLimit() * 112L, GL15C.GL_DYNAMIC_DRAW);
		}
		GL15C.glBufferSubData(GL43C.GL_SHADER_STORAGE_BUFFER, 0, sliceScratch);
		GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, 0);
		return id;
	}

	private static void releaseSliceSsbo(int id) {
		if (SLICE_SSBO_POOL.size() < 64) SLICE_SSBO_POOL.addLast(id);
		else GL15C.glDeleteBuffers(id);
	}

	// Free list of section-origin slots in the persistently mapped section SSBO.
	private static final int[] FREE_SLOTS = new int[65536];
	/**
	 * Number of free slot indices currently stacked in FREE_SLOTS.
	 */
	private static int freeSlotTop;
	private static boolean ssboInitialized;

	private static void ensureSectionSsbo() {
		// Runs once until clear() resets ssboInitialized. The free list is filled in descending
		// order, so the first allocSlot returns slot 0, the next returns 1, and so on.
		if (ssboInitialized) return;
		ssboInitialized = true;
		for (int i = 0; i < 65536; i++) FREE_SLOTS[i] = 65535 - i;
		freeSlotTop = 65536;
		sectionSsbo = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, sectionSsbo);
		// 65536 slots of 16 bytes each.
		long bytes = 1048576L;
		int flags = GL44C.GL_MAP_WRITE_BIT | GL44C.GL_MAP_PERSISTENT_BIT
				| GL44C.GL_MAP_COHERENT_BIT;
		GL44C.glBufferStorage(GL43C.GL_SHADER_STORAGE_BUFFER, bytes, flags);
		ByteBuffer mapped = GL30C.glMapBufferRange(GL43C.GL_SHADER_STORAGE_BUFFER, 0, bytes, flags);
		// When mapping fails the address stays 0: slots are still handed out, but writeSlotOrigin
		// writes nothing.
		sectionSsboAddr = mapped != null ? MemoryUtil.memAddress(mapped) : 0L;
		GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, 0);
	}

	private static int sectionSsbo;
	private static int streamIndirect;
	private static long sectionSsboAddr;

	/**
	 * Returns -1 once all 65536 slots are taken; callers then abort the build or fall back to the
	 * vanilla draw.
	 */
	private static int allocSlot() { ensureSectionSsbo(); return freeSlotTop > 0 ? FREE_SLOTS[--freeSlotTop] : -1; }
	/**
	 * Ignores -1, so entries that never got a slot can call this unconditionally.
	 */
	private static void freeSlot(int slot) { if (slot >= 0 && freeSlotTop < 65536) FREE_SLOTS[freeSlotTop++] = slot; }

	private static void writeSlotOrigin(int slot, int ox, int oy, int oz) {
		// Each slot is 16 bytes at slot * 16 in the coherent mapping, holding the x, y, z origin
		// and a zero int; slot 3 starts at byte 48. Nothing is written when the buffer is unmapped
		// or the slot is -1.
		if (sectionSsboAddr == 0 || slot < 0) return;
		long addr = sectionSsboAddr + slot * 16L;
		MemoryUtil.memPutInt(addr, ox);
		MemoryUtil.memPutInt(addr + 4, oy);
		MemoryUtil.memPutInt(addr + 8, oz);
		MemoryUtil.memPutInt(addr + 12, 0);
	}

	// Optional persistently mapped indirect-command ring split into fenced segments.
	private static final boolean INDIRECT_RING_ENABLED =
			Boolean.parseBoolean(System.getProperty("vectors.indirectRing", "false"));
	/**
	 * The ring is used only when the vectors.indirectRing property is true; otherwise
	 * writeIndirectRing returns -1 and submit streams its commands.
	 */
	private static final int INDIRECT_SEGMENTS = 4;
	private static final int INDIRECT_SEG_SIZE = 1024 * 1024;
	private static final int INDIRECT_RING_SIZE = INDIRECT_SEGMENTS * INDIRECT_SEG_SIZE; // 4MB
	/**
	 * Tri-state result of indRingReady; a ready or failed result sticks until clear().
	 */
	private static int indRingChecked; // 0 unchecked, 1 ready, -1 failed
	private static int indRingBuffer;
	private static int indRingWritePos;
	private static int indRingCurSeg;
	private static long indRingAddr;
	private static final long[] INDIRECT_FENCES = new long[INDIRECT_SEGMENTS];

	private static boolean indRingReady() {
		// Creates and maps the ring on first use and restores the previous indirect binding.
		// Without buffer storage support or a successful mapping, it stays failed until clear().
		if (!INDIRECT_RING_ENABLED) return false;
		if (indRingChecked == 0) {
			GLCapabilities caps = GL.getCapabilities();
			if (!caps.OpenGL44 && !caps.GL_ARB_buffer_storage) {
				indRingChecked = -1;
			} else {
				indRingBuffer = GL15C.glGenBuffers();
				int prev = GL11C.glGetInteger(GL43C.GL_DRAW_INDIRECT_BUFFER_BINDING);
				GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, indRingBuffer);
				int flags = GL44C.GL_MAP_WRITE_BIT | GL44C.GL_MAP_PERSISTENT_BIT | GL44C.GL_MAP_COHERENT_BIT;
				GL44C.glBufferStorage(GL43C.GL_DRAW_INDIRECT_BUFFER, INDIRECT_RING_SIZE, flags);
				ByteBuffer mapped = GL30C.glMapBufferRange(
						GL43C.GL_DRAW_INDIRECT_BUFFER, 0, INDIRECT_RING_SIZE, flags);
				GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, prev);
				if (mapped != null) {
					indRingAddr = MemoryUtil.memAddress(mapped);
					indRingChecked = 1;
				} else {
					GL15C.glDeleteBuffers(indRingBuffer);
					indRingBuffer = 0;
					indRingChecked = -1;
				}
			}
		}
		return indRingChecked == 1;
	}

	// Packs a whole batch into the current ring segment. Returns the byte offset
	// of the batch, or -1 when the ring is unavailable or the batch is too large.
	private static int writeIndirectRing(
			IntBuffer counts, PointerBuffer pointers, IntBuffer bases, IntBuffer baseInsts,
			int draws, int indexSize) {
		// Each command is five ints (20 bytes), so 1000 draws need 20000 bytes, and batches over
		// 512 KiB are refused. That limit is below the 1 MiB segment size, so any accepted batch
		// fits at the start of a fresh segment.
		int bytes = draws * 20;
		if (bytes <= 0 || bytes > 512 * 1024 || !indRingReady()) return -1;
		// Rounds up to 16 bytes: a write position of 2010 becomes 2016.
		int aligned = (indRingWritePos + 15) & ~15;
		int segEnd = (indRingCurSeg + 1) * INDIRECT_SEG_SIZE;
		// Fencing the segment being left lets a later rotation back to it wait until the GPU has
		// read its commands; that wait is capped at one second.
		if (aligned + bytes > segEnd) {
			// Fence the current segment, move to the next and wait until the GPU is done with it.
			if (INDIRECT_FENCES[indRingCurSeg] != 0L) GL32C.glDeleteSync(INDIRECT_FENCES[indRingCurSeg]);
			INDIRECT_FENCES[indRingCurSeg] = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
			indRingCurSeg = (indRingCurSeg + 1) % INDIRECT_SEGMENTS;
			if (INDIRECT_FENCES[indRingCurSeg] != 0L) {
				GL32C.glClientWaitSync(INDIRECT_FENCES[indRingCurSeg], GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 1_000_000_000L);
				GL32C.glDeleteSync(INDIRECT_FENCES[indRingCurSeg]);
				INDIRECT_FENCES[indRingCurSeg] = 0L;
			}
			aligned = indRingCurSeg * INDIRECT_SEG_SIZE;
		}
		long dst = indRingAddr + aligned;
		// pointers hold byte offsets into the index buffer, while firstIndex counts elements:
		// offset 1200 with 2-byte indices becomes element 600.
		int shift = indexSize == 2 ? 1 : 2;
		for (int i = 0; i < draws; i++) {
			long p = dst + i * 20L;
			MemoryUtil.memPutInt(p, counts.get(i));                      // count
			MemoryUtil.memPutInt(p + 4, 1);                              // instanceCount
			MemoryUtil.memPutInt(p + 8, (int) (pointers.get(i) >>> shift)); // firstIndex
			MemoryUtil.memPutInt(p + 12, bases.get(i));                  // baseVertex
			MemoryUtil.memPutInt(p + 16, baseInsts.get(i));              // baseInstance
		}
		// The next batch starts right after this one in the same segment.
		indRingWritePos = aligned + bytes;
		return aligned;
	}

	/**
	 * Command staging for indirect uploads, batchLimit() * 5 ints.
	 */
	private static IntBuffer indirectScratch;
	private static boolean indirectSupported;

	private static void fillIndirectScratch(
			IntBuffer counts,
			PointerBuffer pointers,
			IntBuffer bases,
			IntBuffer baseInsts,
			int draws,
			int indexSize) {
		// Same five-int command layout as writeIndirectRing, but built in scratch memory; in
		// offset mode baseInstance is 0.
		if (indirectScratch == null) indirectScratch = MemoryUtil.memAllocInt(batchLimit() * 5);
		indirectScratch.clear();
		boolean ssbo = BatchShader1211.useSsbo();
		// DrawElementsIndirectCommand byte offset to element index.
		int shift = indexSize == 2 ? 1 : 2;
		for (int i = 0; i < draws; i++) {
			indirectScratch.put(counts.get(i));
			indirectScratch.put(1);
			indirectScratch.put((int) (pointers.get(i) >>> shift));
			indirectScratch.put(bases.get(i));
			indirectScratch.put(ssbo ? baseInsts.get(i) : 0);
		}
		indirectScratch.flip();
	}

	private static int acquireIndirectBuffer(
			IntBuffer counts,
			PointerBuffer pointers,
			IntBuffer bases,
			IntBuffer baseInsts,
			int draws,
			int indexSize) {
		// glBufferData reallocates the buffer to exactly this batch's size on every call, so
		// pooled buffers need no size check.
		fillIndirectScratch(counts, pointers, bases, baseInsts, draws, indexSize);

		Integer pooled = INDIRECT_POOL.pollFirst();
		int id = pooled != null ? pooled : GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, id);
		GL15C.glBufferData(GL43C.GL_DRAW_INDIRECT_BUFFER, indirectScratch, GL15C.GL_STREAM_DRAW);
		GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, 0);
		return id;
	}

	private static void releaseIndirectBuffer(int id) {
		// At most 64 ids are kept; extra ones are deleted.
		if (INDIRECT_POOL.size() < 64) {
			INDIRECT_POOL.addLast(id);
		} else {
			GL15C.glDeleteBuffers(id);
		}
	}

	/**
	 * paddedOffsets holds four floats per draw for uniform-buffer uploads; scratchOffsets is the
	 * single streamed uniform buffer used by submit.
	 */
	private static FloatBuffer paddedOffsets;
	private static int scratchOffsets;

	private static FloatBuffer pad(FloatBuffer offsets, int draws) {
		// Expands xyz triples to four floats with a zero fourth, matching the 16 bytes per draw
		// reserved in the uniform buffers; draw i's values move from index 3i to 4i.
		if (paddedOffsets == null) paddedOffsets = MemoryUtil.memAllocFloat(BatchShader1211.DRAWS * 4);
		paddedOffsets.clear();
		for (int i = 0; i < draws; i++) {
			paddedOffsets.put(i * 4, offsets.get(i * 3));
			paddedOffsets.put(i * 4 + 1, offsets.get(i * 3 + 1));
			paddedOffsets.put(i * 4 + 2, offsets.get(i * 3 + 2));
			paddedOffsets.put(i * 4 + 3, 0.0F);
		}
		return paddedOffsets.position(0).limit(draws * 4);
	}

	private static int acquireOffsetsBuffer(FloatBuffer offsets, int draws) {
		// New buffers get storage for BatchShader1211.DRAWS entries of 16 bytes; reused ones keep
		// that storage, so only the used prefix is rewritten.
		Integer pooled = UBO_POOL.pollFirst();
		int id = pooled != null ? pooled : GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, id);
		if (pooled == null) GL15C.glBufferData(GL31C.GL_UNIFORM_BUFFER, BatchShader1211.DRAWS * 16L, GL15C.GL_DYNAMIC_DRAW);
		GL15C.glBufferSubData(GL31C.GL_UNIFORM_BUFFER, 0, pad(offsets, draws));
		GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0);
		return id;
	}

	private static void releaseOffsetsBuffer(int id) {
		if (UBO_POOL.size() < 64) UBO_POOL.addLast(id);
		else GL15C.glDeleteBuffers(id);
	}

	private static void streamOffsets(FloatBuffer offsets, int draws) {
		// Reallocates storage before each upload, then binds the buffer at uniform binding 13, the
		// same point drawReplay uses for retained offsets.
		if (scratchOffsets == 0) scratchOffsets = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, scratchOffsets);
		GL15C.glBufferData(GL31C.GL_UNIFORM_BUFFER, BatchShader1211.DRAWS * 16L, GL15C.GL_STREAM_DRAW);
		GL15C.glBufferSubData(GL31C.GL_UNIFORM_BUFFER, 0, pad(offsets, draws));
		GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0);
		GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, 13, scratchOffsets);
	}

	private static void bindCopyRead(int id) {
		// Skips the GL call when the cached binding already matches.
		if (boundCopyRead != id) {
			GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, id);
			boundCopyRead = id;
		}
	}

	private static void bindCopyWrite(int id) {
		if (boundCopyWrite != id) {
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, id);
			boundCopyWrite = id;
		}
	}

	private static void unbindCopyBuffers() {
		// Storage.grow calls this before making its own raw binds, so the cache and the real GL
		// bindings agree afterwards.
		if (boundCopyRead != 0) {
			GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, 0);
			boundCopyRead = 0;
		}
		if (boundCopyWrite != 0) {
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
			boundCopyWrite = 0;
		}
	}

	private static void clearBuildQueue() {
		// Drops queued commands without drawing them; the buffers are null until ensureCommands
		// first runs.
		if (counts != null) {
			counts.clear();
			bases.clear();
			pointers.clear();
			offsets.clear();
			baseInstances.clear();
		}
		count = maximumIndices = 0;
		queueAvoided = 0L;
		pending = null;
	}

	private static void abortBuild() {
		// Ends any retained build: the queue is emptied and collected batches are closed, so a
		// later Retained cannot hold a partial layer.
		clearBuildQueue();
		building = false;
		for (Batch b : BUILDING) b.close();
		BUILDING.clear();
	}

	private TerrainBatch1211() {}

	private record RetiredRange(Storage storage, int pos, int size) {}
	private record FenceBatch(long fence, List<RetiredRange> ranges) {}
	private static final ArrayList<RetiredRange> CURRENT_RETIRED = new ArrayList<>();
	private static final ArrayDeque<FenceBatch> FENCE_QUEUE = new ArrayDeque<>();

	/**
	 * Element buffer of quad indices, shared by arenas whose key has sharedIbo set; created on
	 * first need and deleted by clear().
	 */
	private static int sharedQuadIbo;

	private static void ensureSharedQuadIbo() {
		// 16384 quads cover 65536 vertices, whose top index of 65535 still fits an unsigned short,
		// which matches the 65536-vertex limit for using this buffer. Quad 2 yields 8, 9, 10, 10,
		// 11, 8.
		if (sharedQuadIbo != 0) return;
		int quads = 16384;
		ShortBuffer sb = MemoryUtil.memAllocShort(quads * 6);
		int[] pat = {0, 1, 2, 2, 3, 0};
		for (int q = 0; q < quads; q++) {
			int base = q * 4;
			for (int i = 0; i < 6; i++) sb.put((short) (base + pat[i]));
		}
		sb.flip();
		sharedQuadIbo = GL15C.glGenBuffers();
		// The element binding belongs to the bound VAO, so the previous one is restored to leave
		// that VAO unchanged.
		int prev = GL11C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING);
		GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, sharedQuadIbo);
		GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, sb, GL15C.GL_STATIC_DRAW);
		GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, prev);
		MemoryUtil.memFree(sb);
	}

	/**
	 * GPU-side record for one section mesh: counts taken from its draw state, optional face-cull
	 * data, and, once placed, the arena plus the byte offsets of its vertices and indices.
	 */
	public static final class Entry {
		final int vertices, indices, indexType, indexSize;
		boolean indexed, usesSharedIbo;
		final boolean nativeIndexed;
		final FaceCull1211.Meta faces;
		final FaceCull1211.Partition partition;
		final TextureAtlasSprite[] sprites;
		/**
		 * Drawn from the same counter as Cleanup stamps, so retireUnused can tell which meshes
		 * were created after a retire request.
		 */
		final long birth = MESH_ID.incrementAndGet();
		Arena arena;
		/**
		 * drawIndices starts at the full index count and shrinks after face filtering; appliedMask
		 * -1 means no filtered indices have been uploaded yet.
		 */
		int vertexOffset, indexOffset, drawIndices, appliedMask = -1;
		boolean dirtyIndices;
		boolean compact;
		RenderType meshLayer;
		int ox, oy, oz;
		/**
		 * Slot in the section SSBO and the origin last written to it; Integer.MIN_VALUE forces the
		 * first write.
		 */
		int slotId = -1, slotOx = Integer.MIN_VALUE, slotOy = Integer.MIN_VALUE, slotOz = Integer.MIN_VALUE;
		Entry(BufferBuilder.RenderedBuffer mesh, FaceCull1211.Meta faces, FaceCull1211.Partition partition,
				TextureAtlasSprite[] sprites) {
			BufferBuilder.DrawState s = mesh.m_231198_();
			vertices = s.f_85734_();
			indices = s.f_166797_();
			drawIndices = indices;
			indexType = s.f_166798_().f_166923_;
			indexSize = indexType == GL11C.GL_UNSIGNED_SHORT ? 2 : 4;
			nativeIndexed = !mesh.m_231198_().f_166800_();
			this.faces = faces;
			this.partition = partition;
			this.sprites = sprites != null ? sprites : AnimatedSprite1211.EMPTY;
			// Meshes without their own indices still count as indexed when face data exists,
			// because filtered indices are generated for them.
			indexed = nativeIndexed || faces != null;
		}
		/**
		 * compact is set only by placeFromMesh; place always uses the full stride.
		 */
		int stride() { return compact ? COMPACT_STRIDE : STRIDE; }
		int size() { return vertices * stride(); }
		// Entries using the shared quad index buffer own no index bytes.
		int indexBytes() { return indexed && !usesSharedIbo ? indices * indexSize : 0; }
		void free() {
			// Releases the SSBO slot and CPU-side metadata first, then the arena ranges.
			if (slotId >= 0) { freeSlot(slotId); slotId = -1; slotOx = Integer.MIN_VALUE; }
			if (faces != null) faces.close();
			if (partition != null) partition.freeVertices();
			if (arena != null) {
				gpuLiveBytes -= size() + indexBytes();
				Arena a = arena;
				arena = null;
				// When this was the arena's last live entry, the whole arena is closed; otherwise
				// its ranges go to CURRENT_RETIRED and are released only after a fence shows the
				// GPU has finished with them.
				if (--a.live == 0) {
					ARENAS.remove(a.key);
					a.close();
				} else {
					CURRENT_RETIRED.add(new RetiredRange(a.vertices, vertexOffset, size()));
					if (indexed && !usesSharedIbo)
						CURRENT_RETIRED.add(new RetiredRange(a.indices, indexOffset, indexBytes()));
				}
			}
		}
	}

	public static boolean opalShaderActive() {
		// Terrain batching turns off while OpalTerrainHandoff reports a claim.
		return OpalTerrainHandoff.claimed();
	}
	public static boolean layerActive() { return active; }

	public static boolean enabled() {
		// The property, the Opal claim and the config are checked on every call; only the GL
		// capability query is cached.
		if (Boolean.getBoolean("vectors.disable1211Terrain") || opalShaderActive()) return false;
		VectorClient v = VectorClient.INSTANCE;
		if (v != null && !v.config().terrainBatches) return false;
		// Query OpenGL once on the render thread.
		if (!checked) {
			RenderSystem.assertOnRenderThread();
			supported = BatchShader1211.available();
			// Indirect draws in offset mode need batch shader support, the vectors.terrainIndirect
			// property (default true), and either GL 4.3 or ARB_multi_draw_indirect.
			indirectSupported = supported
					&& Boolean.parseBoolean(System.getProperty("vectors.terrainIndirect", "true"))
					&& (GL.getCapabilities().OpenGL43 || GL.getCapabilities().GL_ARB_multi_draw_indirect);
			checked = true;
		}
		return supported;
	}
	/**
	 * active spans one begin/flush pass for a batchable layer; queued tells draw() that bind
	 * already handled the section.
	 */
	private static boolean checked, supported, active, queued;
	private static RenderType layer;
	private static Uniform uniform;
	private static BatchShader1211.Bindings bindings;
	/**
	 * The queue state: the arena of the pending draws, the draw count, and the largest per-draw
	 * index count.
	 */
	private static Arena pending;
	private static int count, maximumIndices;
	/**
	 * Bytes uploaded since the last frame(), checked against BUDGET.
	 */
	private static int uploadedThisFrame;
	/**
	 * Section offset last passed to setUniform; it becomes the draw's offset instead of being
	 * uploaded.
	 */
	private static float offsetX, offsetY, offsetZ;
	private static IntBuffer counts, bases, baseInstances;
	private static FloatBuffer offsets;
	private static PointerBuffer pointers;
	/**
	 * gpuBytes is the allocated arena capacity; gpuLiveBytes is the part held by placed entries.
	 */
	private static long gpuBytes, gpuLiveBytes, queueAvoided;
	public static long batchedSections, multiDrawCalls, nativeSections, uploadedBytes;

	public static void compiledChanged() {
		// Only counts the change; frame() turns any change into a single COMPILED step.
		PENDING_COMPILED.incrementAndGet();
	}
	public static void dirtyChanged() { DIRTY_EPOCH.incrementAndGet(); }
	public static long dirtyEpoch() { return DIRTY_EPOCH.get(); }
	public static void sectionChanged(ChunkRenderDispatcher.RenderChunk section, boolean reset) {
		// The stamp is taken before the lock, so another thread can store a later request for the
		// same section first; in that case the later request is kept.
		long stamp = MESH_ID.incrementAndGet();
		PENDING_COMPILED.incrementAndGet();
		synchronized (CLEANUP_LOCK) {
			Cleanup old = CLEANUP.get(section);
			if (old != null && old.stamp > stamp) return;
			// Keep one request per section and never grow the map without bound.
			if (old == null && CLEANUP.size() >= 65_536) return;
			// Replacing an existing request keeps its original place in the drain order.
			CLEANUP.put(section, new Cleanup(section, stamp, reset));
			pendingCleanup = CLEANUP.size();
		}
	}

	private static void retireUnused() {
		// Cheap volatile check, so frames without requests skip the lock.
		if (pendingCleanup == 0) return;
		RenderSystem.assertOnRenderThread();
		synchronized (CLEANUP_LOCK) {
			Iterator<Cleanup> it = CLEANUP.values().iterator();
			// At most 256 requests per frame; the rest stay queued for later frames.
			while (it.hasNext() && CLEANUP_BATCH.size() < 256) {
				CLEANUP_BATCH.add(it.next());
				it.remove();
			}
			pendingCleanup = CLEANUP.size();
		}

		for (Cleanup request : CLEANUP_BATCH) {
			ChunkRenderDispatcher.CompiledChunk compiled = request.section.m_112835_();
			for (RenderType type : RenderType.m_110506_()) {
				// A reset request retires every layer's buffer; otherwise only layers for which
				// the compiled chunk's m_112758_ returns true, the same test that
				// ensureVisibleSources negates to list sections with geometry.
				if (request.reset || compiled.m_112758_(type)) {
					VertexBuffer buffer = request.section.m_112807_(type);
					// Only retire entries created at or before this request.
					Entry entry = ENTRIES.get(buffer);
					if (entry != null && entry.birth <= request.stamp) {
						remove(buffer);
						retiredMeshes++;
					}
				}
			}
		}
		CLEANUP_BATCH.clear();
	}
	/**
	 * visibility advances whenever the visible set may have changed; caches and retained builds
	 * compare against it.
	 */
	private static long visibility, lastVisibleStamp = -1L;
	static long unrepresentedFallbacks, directBuilds;
	/**
	 * Forces a change; setting lastVisibleStamp to -1 also makes the next updateVisibility skip
	 * its same-list shortcut.
	 */
	public static void visibilityChanged() { visibility++; lastVisibleStamp = -1L; lastVisibleCount = -1; }
	// Copy of the last visible list; visibility only advances when its contents change.
	private static ChunkRenderDispatcher.RenderChunk[] lastVisible = new ChunkRenderDispatcher.RenderChunk[0];
	private static int lastVisibleCount = -1;
	private static Object lastVisibleLevel;
	public static void updateVisibility(ObjectArrayList<ChunkRenderDispatcher.RenderChunk> visible) {
		int n = visible.size();
		Object level = Minecraft.m_91087_().f_91073_;
		// The list counts as unchanged only when the size, the level and every element reference
		// match the stored copy.
		boolean same = n == lastVisibleCount && level == lastVisibleLevel && lastVisibleStamp != -1L;
		if (same) {
			Object[] a = visible.elements();
			for (int i = 0; i < n; i++) if (a[i] != lastVisible[i]) { same = false; break; }
		}
		if (same) return;
		// Grows to twice the highest power of two at or below n, with a minimum of 256: n = 300
		// gives 512.
		if (lastVisible.length < n) lastVisible = new ChunkRenderDispatcher.RenderChunk[Math.max(256, Integer.highestOneBit(n) << 1)];
		Object[] a = visible.elements();
		for (int i = 0; i < n; i++) lastVisible[i] = (ChunkRenderDispatcher.RenderChunk) a[i];
		// Clears references past the new end, so sections from a longer earlier list are not kept
		// alive.
		Arrays.fill(lastVisible, n, Math.max(n, lastVisibleCount), null);
		lastVisibleCount = n;
		lastVisibleLevel = level;
		lastVisibleStamp = 0L;
		visibility++;
	}
	// Lazy per-layer cache, created on first request.
	private static Visible getLayerCache(RenderType type) {
		// Each layer's cache is created once and kept until clear().
		Visible v = VISIBLE.get(type);
		if (v == null) { v = new Visible(); VISIBLE.put(type, v); }
		return v;
	}
	private static final IdentityHashMap<RenderType, Visible> VISIBLE = new IdentityHashMap<>();
	private static long cacheSourceEpoch = -1L, cacheSourceMeshes = -1L, cacheSourceVisibility = -1L;
	private static int cacheSourceSize = -1;
	private static ObjectArrayList<ChunkRenderDispatcher.RenderChunk> cacheSourceRef;
	private static final LongOpenHashSet VISIBLE_SECTIONS = new LongOpenHashSet(2048);
	/**
	 * Squared distance limit from the camera to a section centre for animated sprite tracking; a
	 * value of zero or less disables the check, so every section's sprites are tracked.
	 */
	private static final double ANIM_SPRITE_DIST_SQ;
	static {
		// The default of 64 blocks becomes (64 + 14)^2 = 6084.
		double d = Double.parseDouble(System.getProperty("vectors.animatedSpriteDistance", "64"));
		// Padded by roughly half a section diagonal since distances are measured to section centres.
		ANIM_SPRITE_DIST_SQ = d > 0.0 ? (d + 14.0) * (d + 14.0) : 0.0;
	}

	public static boolean isBoxInVisibleSections(double minX, double minY, double minZ, double maxX, double maxY,
			double maxZ) {
		// With no recorded sections nothing can be ruled out.
		if (VISIBLE_SECTIONS.isEmpty()) return true;
		// Flooring and then shifting by 4 gives section coordinates that round toward negative
		// infinity: x = -0.5 floors to -1 and lands in section -1.
		int sx0 = Mth.m_14107_(minX) >> 4, sy0 = Mth.m_14107_(minY) >> 4, sz0 = Mth.m_14107_(minZ) >> 4;
		int sx1 = Mth.m_14107_(maxX) >> 4, sy1 = Mth.m_14107_(maxY) >> 4, sz1 = Mth.m_14107_(maxZ) >> 4;
		// Boxes spanning many sections are treated as visible rather than scanned.
		if ((long) (sx1 - sx0 + 1) * (sy1 - sy0 + 1) * (sz1 - sz0 + 1) > 64L) return true;
		// The camera's own section counts as visible even when it is not in the set.
		int cx = Mth.m_14107_(cameraX) >> 4, cy = Mth.m_14107_(cameraY) >> 4, cz = Mth.m_14107_(cameraZ) >> 4;
		for (int sx = sx0; sx <= sx1; sx++) {
			for (int sy = sy0; sy <= sy1; sy++) {
				for (int sz = sz0; sz <= sz1; sz++) {
					if ((sx == cx && sy == cy && sz == cz)
							|| VISIBLE_SECTIONS.contains(SectionPos.m_123209_(sx, sy, sz))) return true;
				}
			}
		}
		return false;
	}

	private static void ensureVisibleSources(ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source, long epoch) {
		// Rebuilt only when the compilation epoch, mesh epoch, visibility counter, source size or
		// source identity has changed since the last build.
		if (cacheSourceEpoch == epoch && cacheSourceMeshes == meshEpoch
				&& cacheSourceVisibility == visibility && cacheSourceSize == source.size()
				&& cacheSourceRef == source) return;
		// All four cached layers are extracted in one pass.
		Visible solid = getLayerCache(RenderType.m_110451_());
		Visible cutoutMipped = getLayerCache(RenderType.m_110457_());
		Visible cutout = getLayerCache(RenderType.m_110463_());
		Visible translucent = getLayerCache(RenderType.m_110466_());
		solid.nonempty.clear(); cutoutMipped.nonempty.clear(); cutout.nonempty.clear(); translucent.nonempty.clear();
		BLOCK_ENTITIES.nonempty.clear();
		// Every source section is added before the occlusion tests, so occluded sections still
		// count for isBoxInVisibleSections.
		VISIBLE_SECTIONS.clear();
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		TerrainOcclusion1211.frame(epoch);
		int n = source.size();
		for (int i = 0; i < n; i++) {
			ChunkRenderDispatcher.RenderChunk section = source.get(i);
			BlockPos orig = section.m_112839_();
			VISIBLE_SECTIONS.add(SectionPos.m_123209_(orig.m_123341_() >> 4, orig.m_123342_() >> 4,
					orig.m_123343_() >> 4));
			// Sections hidden by either occlusion test are left out of every layer list, including
			// the block-entity list.
			if (TerrainOcclusion1211.isUndergroundOccluded(level, section, cameraX, cameraY, cameraZ)
				|| TerrainOcclusion1211.isMountainOccluded(level, section, cameraX, cameraY, cameraZ)) continue;
			ChunkRenderDispatcher.CompiledChunk compiled = section.m_112835_();
			if (compiled.m_112757_()) {
				// No terrain layers; the section may still hold block entities.
				if (!compiled.m_112773_().isEmpty()) BLOCK_ENTITIES.nonempty.add(section);
				continue;
			}
			// A section is listed for a layer when m_112758_ is false for that layer.
			if (!compiled.m_112758_(RenderType.m_110451_())) solid.nonempty.add(section);
			if (!compiled.m_112758_(RenderType.m_110457_())) cutoutMipped.nonempty.add(section);
			if (!compiled.m_112758_(RenderType.m_110463_())) cutout.nonempty.add(section);
			if (!compiled.m_112758_(RenderType.m_110466_())) translucent.nonempty.add(section);
			if (!compiled.m_112773_().isEmpty()) BLOCK_ENTITIES.nonempty.add(section);
		}
		// All five caches are stamped with the same inputs, so they are invalidated together.
		BLOCK_ENTITIES.compilation = translucent.compilation = cutout.compilation = cutoutMipped.compilation = solid.compilation = epoch;
		BLOCK_ENTITIES.meshes = translucent.meshes = cutout.meshes = cutoutMipped.meshes = solid.meshes = meshEpoch;
		BLOCK_ENTITIES.visibilityEpoch = translucent.visibilityEpoch = cutout.visibilityEpoch = cutoutMipped.visibilityEpoch = solid.visibilityEpoch = visibility;
		BLOCK_ENTITIES.sourceSize = translucent.sourceSize = cutout.sourceSize = cutoutMipped.sourceSize = solid.sourceSize = n;
		BLOCK_ENTITIES.source = translucent.source = cutout.source = cutoutMipped.source = solid.source = source;

		// Fill the flat per-section arrays of each cached layer.
		populateLayerData(solid, RenderType.m_110451_());
		populateLayerData(cutoutMipped, RenderType.m_110457_());
		populateLayerData(cutout, RenderType.m_110463_());
		populateLayerData(translucent, RenderType.m_110466_());

		cacheSourceEpoch = epoch;
		cacheSourceMeshes = meshEpoch;
		cacheSourceVisibility = visibility;
		cacheSourceSize = n;
		cacheSourceRef = source;
	}

	private static void populateLayerData(Visible cache, RenderType layerType) {
		// Fills slot i of each flat array for the i-th section in draw order and records each
		// entry's origin.
		int n = cache.nonempty.size();
		if (cache.buffers.length < n) {
			// Capacity rounds up as in updateVisibility; all nine arrays are replaced together, so
			// they always share one length.
			int cap = Math.max(256, Integer.highestOneBit(n) << 1);
			cache.buffers = new VertexBuffer[cap];
			cache.ox = new int[cap];
			cache.oy = new int[cap];
			cache.oz = new int[cap];
			cache.entries = new Entry[cap];
			cache.masks = new int[cap];
			cache.sx = new float[cap];
			cache.sy = new float[cap];
			cache.sz = new float[cap];
		}
		// Translucent sections are stored in reverse list order.
		boolean rev = layerType == RenderType.m_110466_();
		cache.animatedSprites.clear();
		for (int i = 0; i < n; i++) {
			// For m_110466_, slot 0 holds the last listed section.
			ChunkRenderDispatcher.RenderChunk section = cache.nonempty.get(rev ? n - 1 - i : i);
			VertexBuffer buf = section.m_112807_(layerType);
			cache.buffers[i] = buf;
			BlockPos origin = section.m_112839_();
			int ox = origin.m_123341_(), oy = origin.m_123342_(), oz = origin.m_123343_();
			cache.ox[i] = ox; cache.oy[i] = oy; cache.oz[i] = oz;
			Entry e = buf instanceof Terrain1211BufferExt ext ? ext.vectors$getEntry() : ENTRIES.get(buf);
			cache.entries[i] = e;
			if (e != null) {
				// Entries get their origin here; bind reads e.ox and its siblings when writing the
				// section SSBO slot.
				e.ox = ox; e.oy = oy; e.oz = oz;
				// Only track sprites of sections within the animation distance.
				if (e.sprites.length > 0) {
					boolean withinDist = ANIM_SPRITE_DIST_SQ <= 0.0;
					if (!withinDist) {
						// Distance is measured from the section centre, which is the origin plus 8
						// on each axis.
						double dx = ox + 8.0 - cameraX;
						double dy = oy + 8.0 - cameraY;
						double dz = oz + 8.0 - cameraZ;
						withinDist = dx * dx + dy * dy + dz * dz <= ANIM_SPRITE_DIST_SQ;
					}
					if (withinDist) {
						for (int j = 0; j < e.sprites.length; j++) cache.animatedSprites.add(e.sprites[j]);
					}
				}
			}
		}
		cache.drawCount = n;
	}
	public static boolean isLayerEmpty(RenderType type, ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source) {
		// Returns false when batching is disabled or the layer's cache does not exist yet, so the
		// caller keeps its normal path; an empty source always counts as empty.
		if (!enabled() || source == null) return false;
		if (source.isEmpty()) return true;
		Visible cache = VISIBLE.get(type);
		if (cache == null) return false;
		ensureVisibleSources(source, COMPILED.get());
		return cache.nonempty.isEmpty();
	}
	public static ObjectListIterator<ChunkRenderDispatcher.RenderChunk> blockEntitySections(
			ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source) {
		// When disabled, the caller's own iterator is returned unchanged.
		if (!enabled()) return source.iterator();
		RenderSystem.assertOnRenderThread();
		ensureVisibleSources(source, COMPILED.get());
		return BLOCK_ENTITIES.nonempty.isEmpty() ? EMPTY : BLOCK_ENTITIES.nonempty.iterator();
	}
	public static ObjectListIterator<ChunkRenderDispatcher.RenderChunk> dirtyVisible(
			ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source) {
		if (!enabled()) return source.iterator();
		RenderSystem.assertOnRenderThread();
		long epoch = DIRTY_EPOCH.get();
		// Rebuilt when the dirty epoch, visibility, source list or its size has changed; only
		// sections whose m_112841_ returns true are kept.
		if (DIRTY.compilation != epoch || DIRTY.visibilityEpoch != visibility
				|| DIRTY.sourceSize != source.size() || DIRTY.source != source) {
			DIRTY.nonempty.clear();
			int n = source.size();
			for (int i = 0; i < n; i++) {
				ChunkRenderDispatcher.RenderChunk section = source.get(i);
				if (section.m_112841_()) DIRTY.nonempty.add(section);
			}
			DIRTY.compilation = epoch;
			DIRTY.visibilityEpoch = visibility;
			DIRTY.sourceSize = source.size();
			DIRTY.source = source;
		}
		return DIRTY.nonempty.isEmpty() ? EMPTY : DIRTY.nonempty.iterator();
	}
	public static ObjectListIterator<ChunkRenderDispatcher.RenderChunk> visible(
			ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source, int index) {
		// Chooses how a layer pass proceeds: replay a valid Retained set, rebuild one directly
		// from the cache, or start an incremental build whose batches bind() and flushQueue
		// collect. In the first two cases the caller gets EMPTY and flush() draws the replay.
		// Layers other than the four cached ones keep the caller's list.
		if (!enabled() || layerIdx(layer) == 4) return source.listIterator(index);
		long epoch = COMPILED.get();
		ensureVisibleSources(source, epoch);
		Visible cache = getLayerCache(layer);
		if (active) {
			// Face culling is only safe with back-face culling, CCW front faces and
			// a lower-left clip origin; verify that state once.
			boolean canCull = layer != RenderType.m_110466_() && matrixSafe;
			// The GL state query runs once; clear() resets its result.
			if (canCull && !cullModesVerified) {
				cullModesVerified = GL11C.glIsEnabled(GL11C.GL_CULL_FACE)
					&& GL11C.glGetInteger(GL11C.GL_CULL_FACE_MODE) == GL11C.GL_BACK
					&& GL11C.glGetInteger(GL11C.GL_FRONT_FACE) == GL11C.GL_CCW
					&& (!GL.getCapabilities().GL_ARB_clip_control || GL11C.glGetInteger(GL45C.GL_CLIP_ORIGIN) == GL20C.GL_LOWER_LEFT);
			}
			cullSafe = canCull && cullModesVerified;
			ShaderInstance shader = RenderSystem.getShader();
			int program = shader == null ? -1 : shader.m_108943_();
			Retained saved = RETAINED.get(layer);
			// The shader's bindings must also be valid, because drawReplay sets uniforms through
			// them.
			if (saved != null && saved.valid(source, program, cameraX, cameraY, cameraZ)
					&& BatchShader1211.bindings(program).valid()) {
				// Animated sprites of the visible sections are marked active on every path,
				// including replay, where no per-section work follows.
				AnimatedSprite1211.markAllActive(cache.animatedSprites);
				replay = saved;
				return EMPTY;
			}
			// An invalid retained set is closed at once, returning its GL buffers to the pools.
			if (saved != null) {
				RETAINED.remove(layer);
				saved.close();
			}
			AnimatedSprite1211.markAllActive(cache.animatedSprites);
			if (shader != null && BatchShader1211.bindings(program).valid()) {
				// tryBuildDirect sets the build state itself. When it declines, building is set
				// here so that bind() queues each section and flushQueue turns each full queue
				// into a Batch.
				if (tryBuildDirect(cache, source, program)) return EMPTY;
				building = true;
				buildCompilation = COMPILED.get();
				buildMeshes = meshEpoch;
				buildLayerVer = LAYER_EPOCH[layerIdx(layer)];
				buildVisibility = visibility;
				buildSource = source;
				buildSourceSize = source.size();
				buildProgram = program;
			}
		} else {
			AnimatedSprite1211.markAllActive(cache.animatedSprites);
		}
		// For m_110466_ the iterator starts after the last element, so only previous() yields
		// sections.
		return cache.nonempty.listIterator(layer == RenderType.m_110466_() ? cache.nonempty.size() : 0);
	}
	private static void flushBuildQueue() {
		// Unlike flushQueue, this submits nothing, because direct-build batches are drawn later by
		// drawReplay. Reaching the 8 MiB retained cap aborts the build, which callers detect
		// through building.
		if (count == 0) return;
		if (retainedBytes + count * 28L < 8 * 1024 * 1024L) BUILDING.add(new Batch());
		else abortBuild();
		counts.clear();
		bases.clear();
		pointers.clear();
		offsets.clear();
		baseInstances.clear();
		count = maximumIndices = 0;
		queueAvoided = 0L;
		pending = null;
	}
	private static boolean tryBuildDirect(Visible cache, ObjectArrayList<ChunkRenderDispatcher.RenderChunk> source, int program) {
		// Builds the retained batches for a layer straight from the cached arrays,
		// without going through per-section bind calls.
		int n = cache.drawCount;
		// Returns false when there is nothing to build, or when this layer alone would push the
		// retained footprint to 8 MiB.
		if (n == 0 || retainedBytes + n * 28L >= 8 * 1024 * 1024L) return false;
		boolean ssbo = BatchShader1211.useSsbo();
		if (LightLut1211.active() && !LightLut1211.isReady()) LightLut1211.ensureBound();
		// First pass: check every section can be batched within this frame's upload budget.
		int neededUpload = 0;
		// The first pass only reads and estimates, so a refusal here changes nothing on the GPU
		// apart from removing an entry that belongs to another layer.
		for (int i = 0; i < n; i++) {
			VertexBuffer buf = cache.buffers[i];
			if (buf == null || buf.m_231230_()) {
				// Closed or missing buffers have their entry slot cleared, and the second pass
				// skips them.
				cache.entries[i] = null;
				continue;
			}
			Entry e = cache.entries[i];
			if (e == null) {
				// A drawable section without an Entry cannot be batched, so the whole layer goes
				// through the incremental path instead.
				unrepresentedFallbacks++;
				return false;
			}
			if (e.arena != null && e.arena.key.layer != layer) {
				remove(buf);
				cache.entries[i] = null;
				return false;
			}
			float sx = (float) (cache.ox[i] - cameraX);
			float sy = (float) (cache.oy[i] - cameraY);
			float sz = (float) (cache.oz[i] - cameraZ);
			// -sx + eyeX is the eye position relative to the section origin: a section 20 blocks
			// east of the camera has sx = 20, so with eyeX = 0 the eye is at x = -20 in section
			// space. 63, with all six low bits set, is used when there is no face data or cullSafe
			// is false.
			int mask = e.faces != null && cullSafe ? e.faces.mask(-sx + eyeX, -sy + eyeY, -sz + eyeZ) : 63;
			cache.sx[i] = sx;
			cache.sy[i] = sy;
			cache.sz[i] = sz;
			cache.masks[i] = mask;
			if (e.arena == null) {
				// Estimate for an unplaced entry: vertex bytes, plus index bytes when it will be
				// indexed without face data, plus index bytes for face-filtered indices.
				boolean idx = e.indexed || ssbo || layer != RenderType.m_110466_();
				neededUpload += e.size() + (idx && e.faces == null ? e.indices * e.indexSize : 0);
				if (e.faces != null) neededUpload += e.indices * e.indexSize;
			} else if ((e.faces != null && e.appliedMask != mask) || e.dirtyIndices) {
				neededUpload += e.indexBytes();
			}
			// Refuses as soon as the running estimate would exceed this frame's budget.
			if (uploadedThisFrame + neededUpload > BUDGET) return false;
		}
		building = true;
		buildCompilation = COMPILED.get();
		buildMeshes = meshEpoch;
		buildLayerVer = LAYER_EPOCH[layerIdx(layer)];
		buildVisibility = visibility;
		buildSource = source;
		buildSourceSize = source.size();
		buildProgram = program;
		try {
			int limit = batchLimit();
			for (int i = 0; i < n; i++) {
				VertexBuffer buffer = cache.buffers[i];
				Entry e = cache.entries[i];
				if (e == null || buffer == null || buffer.m_231230_()) continue;
				// Mirrors bind(): unplaced entries are forced to indexed, except in the m_110466_
				// layer in offset mode.
				if (e.arena == null && (ssbo || layer != RenderType.m_110466_())) e.indexed = true;
				float sx = cache.sx[i];
				float sy = cache.sy[i];
				float sz = cache.sz[i];
				int mask = cache.masks[i];
				// A changed view mask forces the filtered indices to be rebuilt.
				if (e.faces != null && e.appliedMask != mask) e.dirtyIndices = true;
				if (e.arena == null) place(buffer, e);
				if (e.arena != null && e.dirtyIndices) {
					if (e.faces != null) {
						filterIndices(e, mask);
					} else if (uploadedThisFrame + e.indexBytes() <= BUDGET && e.arena.indices.copy(
							((Terrain1211BufferAccessor) buffer).vectors$indexBufferId(), e.indexOffset, e.indexBytes())) {
						e.dirtyIndices = false;
						uploadedThisFrame += e.indexBytes();
						uploadedBytes += e.indexBytes();
					}
				}
				// Any section that could not be placed, or whose indices are still stale, aborts
				// the whole direct build; bind() would instead draw only that section natively.
				if (e.arena == null || e.dirtyIndices) {
					abortBuild();
					return false;
				}
				if (e.drawIndices <= 0) {
					// A section with every face culled adds no command but still counts toward the
					// avoided totals.
					queueAvoided += e.indices;
					indicesAvoided += e.indices;
					continue;
				}
				if (ssbo) {
					// Slots persist across frames; the origin is rewritten only when it has moved.
					if (e.slotId < 0) {
						e.slotId = allocSlot();
						if (e.slotId < 0) { abortBuild(); return false; }
					}
					if (e.slotOx != cache.ox[i] || e.slotOy != cache.oy[i]
							|| e.slotOz != cache.oz[i]) {
						writeSlotOrigin(e.slotId, cache.ox[i], cache.oy[i], cache.oz[i]);
						e.slotOx = cache.ox[i];
						e.slotOy = cache.oy[i];
						e.slotOz = cache.oz[i];
					}
				}
				// A slice-culled entry can emit up to seven draws.
				int need = ssbo && cullSafe && e.usesSharedIbo && e.partition != null
						&& FaceCull1211.SLICE_CULL ? 7 : 1;
				// A queue holds draws from one arena only, and flushing when the next entry might
				// overflow keeps count within batchLimit().
				if (pending != e.arena || count + need > limit) {
					flushBuildQueue();
					// flushBuildQueue clears building when the retained cap is reached.
					if (!building) return false;
				}
				ensureCommands();
				pending = e.arena;
				emitEntry(e, ssbo, -sx + eyeX, -sy + eyeY, -sz + eyeZ, sx, sy, sz);
			}
			flushBuildQueue();
			// The epochs are compared again, so a build that overlapped a compile, a mesh change
			// in this layer or a visibility change is discarded rather than retained.
			if (building && !BUILDING.isEmpty() && buildCompilation == COMPILED.get()
					&& buildLayerVer == LAYER_EPOCH[layerIdx(layer)] && buildVisibility == visibility) {
				Retained built = new Retained();
				RETAINED.put(layer, built);
				BUILDING.clear();
				building = false;
				replay = built;
				directBuilt = true;
				directBuilds++;
				return true;
			}
			abortBuild();
			return false;
		} finally {
			// Copy bindings left by placement and index uploads are released however the build
			// ends.
			unbindCopyBuffers();
		}
	}

	/** Records a freshly built section mesh. Returns true when the mesh was placed directly and released. */
	public static boolean captureDirect(VertexBuffer buffer,
			BufferBuilder.RenderedBuffer mesh) {
		// Meshes without pending face-cull ownership are not tracked; any older entry for the
		// buffer is dropped, so the section draws natively.
		FaceCull1211.Pending ownership = FaceCull1211.take(mesh);
		FaceCull1211.Meta faces = ownership != null ? ownership.faces() : null;
		if (ownership == null) {
			if (ENTRIES.containsKey(buffer)) remove(buffer);
			return false;
		}
		// The taken ownership is closed on every early exit, so its metadata is not leaked.
		if (!enabled() || buffer.m_231230_()) {
			ownership.close();
			return false;
		}
		// Any previous mesh of this buffer is retired before the new one is recorded.
		remove(buffer);
		BufferBuilder.DrawState s = mesh.m_231198_();
		// Only complete block-format quad meshes are taken over.
		if (s.f_85733_() != DefaultVertexFormat.f_85811_
				|| s.f_85735_() != VertexFormat.Mode.QUADS
				|| s.f_85734_() <= 0 || s.f_85734_() % 4 != 0
				|| s.f_166797_() != s.f_85734_() / 4 * 6
				|| s.f_85734_() * (long) STRIDE > BUDGET || ENTRIES.size() >= 65_536) {
			ownership.close();
			return false;
		}
		// For a mesh whose f_166800_ flag is false, which Entry records as nativeIndexed, face
		// culling is dropped when the face data cannot read its indices, but the mesh is still
		// tracked.
		if (faces != null && !mesh.m_231198_().f_166800_()
				&& !faces.indices(mesh.m_231197_(), s.f_166798_().f_166923_ == GL11C.GL_UNSIGNED_SHORT ? 2 : 4)) {
			faces.close();
			faces = null;
		}
		Entry entry = new Entry(mesh, faces, ownership.partition(),
				ownership.sprites());
		entry.meshLayer = ownership.layer();
		boolean bypassed = false;
		if (DIRECT_STAGING && ownership.layer() != null && placeFromMesh(entry, ownership.layer(), mesh)) {
			bypassed = true;
		}
		// The Entry is recorded in the map and, when supported, on the buffer itself, so either
		// lookup path finds it.
		ENTRIES.put(buffer, entry);
		if (buffer instanceof Terrain1211BufferExt ext) ext.vectors$setEntry(entry);
		// meshEpoch invalidates the visible caches; the layer epoch invalidates that layer's
		// retained set.
		meshEpoch++;
		bumpLayer(entry.meshLayer);
		if (bypassed) {
			mesh.m_231200_();
			return true;
		}
		return false;
	}

	public static void capture(VertexBuffer buffer,
			BufferBuilder.RenderedBuffer mesh) {
		captureDirect(buffer, mesh);
	}

	public static boolean uploadIndexDirect(VertexBuffer buffer, ByteBuffer indices) {
		// Only placed, natively indexed entries that own their index range and have no face data
		// can take an index update this way.
		if (!DIRECT_STAGING || indices == null || !indices.isDirect() || !stagingReady()) return false;
		Entry e = buffer instanceof Terrain1211BufferExt ext ? ext.vectors$getEntry() : ENTRIES.get(buffer);
		if (e == null || e.arena == null || e.usesSharedIbo || !e.nativeIndexed || e.faces != null) return false;
		int bytes = indices.remaining();
		// The new indices must fit within the range reserved at placement and within the 2 MiB
		// staging limit.
		if (bytes <= 0 || bytes > e.indexBytes() || bytes > 2 * 1024 * 1024) return false;
		if (!stageAndCopy(e.arena.indices, e.indexOffset, indices, bytes)) return false;
		unbindCopyBuffers();
		e.dirtyIndices = false;
		// The draw count follows the uploaded size: 1200 bytes of 2-byte indices gives 600.
		e.drawIndices = bytes / e.indexSize;
		uploadedThisFrame += bytes;
		uploadedBytes += bytes;
		meshEpoch++;
		bumpLayer(e.meshLayer);
		return true;
	}

	// Persistently mapped staging ring split into fenced segments.
	private static final int STAGING_SEGMENTS = 4;
	/**
	 * Four segments of 4 MiB each; a staging request is at most 2 MiB, so one always fits in a
	 * fresh segment.
	 */
	private static final int STAGING_SEG_SIZE = 4 * 1024 * 1024;
	private static final int STAGING_RING_SIZE = STAGING_SEGMENTS * STAGING_SEG_SIZE; // 16MB
	private static int stagingChecked, stagingBuffer, stagingWritePos, stagingCurSeg;
	private static final long[] STAGING_FENCES = new long[STAGING_SEGMENTS];
	private static long stagingAddr;
	// Direct staging uploads are switched off regardless of the property.
	private static final boolean DIRECT_STAGING =
			Boolean.parseBoolean(System.getProperty("vectors.directStagingUpload", "true")) && false;

	private static boolean stagingReady() {
		// Same lazy create-and-map pattern as indRingReady, on the copy-read target; the previous
		// binding is restored.
		if (stagingChecked == 0) {
			GLCapabilities caps = GL.getCapabilities();
			if (!caps.OpenGL44 && !caps.GL_ARB_buffer_storage) {
				stagingChecked = -1;
			} else {
				stagingBuffer = GL15C.glGenBuffers();
				int prev = GL11C.glGetInteger(GL31C.GL_COPY_READ_BUFFER);
				GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, stagingBuffer);
				int flags = GL44C.GL_MAP_WRITE_BIT | GL44C.GL_MAP_PERSISTENT_BIT | GL44C.GL_MAP_COHERENT_BIT;
				GL44C.glBufferStorage(GL31C.GL_COPY_READ_BUFFER, STAGING_RING_SIZE, flags);
				ByteBuffer mapped = GL30C.glMapBufferRange(
						GL31C.GL_COPY_READ_BUFFER, 0, STAGING_RING_SIZE, flags);
				GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, prev);
				if (mapped != null) {
					stagingAddr = MemoryUtil.memAddress(mapped);
					stagingChecked = 1;
				} else {
					GL15C.glDeleteBuffers(stagingBuffer);
					stagingBuffer = 0;
					stagingChecked = -1;
				}
			}
		}
		return stagingChecked == 1;
	}

	// Returns a 16-byte aligned staging offset with room for |bytes|,
	// rotating to the next fenced segment when the current one would overflow.
	private static int reserveStaging(int bytes) {
		// Does not advance stagingWritePos; callers do that after writing, so a write that fails
		// leaves the space free.
		int aligned = (stagingWritePos + 15) & ~15;
		int segEnd = (stagingCurSeg + 1) * STAGING_SEG_SIZE;
		// On rotation, the segment being left is fenced, and the next one is waited on for up to
		// one second before reuse.
		if (aligned + bytes > segEnd) {
			if (STAGING_FENCES[stagingCurSeg] != 0L) GL32C.glDeleteSync(STAGING_FENCES[stagingCurSeg]);
			STAGING_FENCES[stagingCurSeg] = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
			stagingCurSeg = (stagingCurSeg + 1) % STAGING_SEGMENTS;
			if (STAGING_FENCES[stagingCurSeg] != 0L) {
				GL32C.glClientWaitSync(STAGING_FENCES[stagingCurSeg], GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 1_000_000_000L);
				GL32C.glDeleteSync(STAGING_FENCES[stagingCurSeg]);
				STAGING_FENCES[stagingCurSeg] = 0L;
			}
			aligned = stagingCurSeg * STAGING_SEG_SIZE;
		}
		return aligned;
	}

	private static boolean stageAndCopy(Storage dst, int dstOffset, ByteBuffer src, int bytes) {
		// Copies bytes from the direct buffer's address into the ring, then has GL copy them to
		// dstOffset in dst.
		if (src == null || !src.isDirect() || bytes <= 0
				|| bytes > 2 * 1024 * 1024 || !stagingReady() || dst.id == 0) return false;
		int aligned = reserveStaging(bytes);
		MemoryUtil.memCopy(MemoryUtil.memAddress(src), stagingAddr + aligned, bytes);
		stagingWritePos = aligned + bytes;
		bindCopyRead(stagingBuffer);
		bindCopyWrite(dst.id);
		GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER,
				aligned, dstOffset, bytes);
		return true;
	}

	/** Stages block-format vertices converted to the 20-byte compact format;
	 * fails when a position or UV does not fit. */
	private static boolean stageAndCopyCompact(Storage dst, int dstOffset, ByteBuffer src, int vertices) {
		// Converts each 32-byte source vertex into 20 bytes in the staging ring, then copies the
		// result to dst; source bytes 28-31 are not carried over. A rejected vertex returns false
		// before stagingWritePos moves, so the partly written space is reused.
		int bytes = vertices * COMPACT_STRIDE;
		if (src == null || !src.isDirect() || vertices <= 0
				|| bytes > 2 * 1024 * 1024 || !stagingReady() || dst.id == 0) return false;
		int aligned = reserveStaging(bytes);
		long s = MemoryUtil.memAddress(src), d = stagingAddr + aligned;
		for (int i = 0; i < vertices; i++) {
			// Positions scale by 1024 and UVs by 32768, and adding 0x8000 maps the signed range to
			// 0..65535 so one shift tests all five values. For example, 20.25 scales to 20736 and
			// passes, while 40.0 scales to 40960, becomes 73728 and fails; any negative UV also
			// fails.
			int sx = Math.round(MemoryUtil.memGetFloat(s) * 1024.0F), sy = Math.round(MemoryUtil.memGetFloat(s + 4) * 1024.0F),
				sz = Math.round(MemoryUtil.memGetFloat(s + 8) * 1024.0F);
			int su = Math.round(MemoryUtil.memGetFloat(s + 16) * 32768.0F);
			int sv = Math.round(MemoryUtil.memGetFloat(s + 20) * 32768.0F);
			// Positions must fit signed 16 bits, UVs unsigned 16 bits.
			if (((sx + 0x8000) | (sy + 0x8000) | (sz + 0x8000) | su | sv) >>> 16 != 0) return false;
			int color = MemoryUtil.memGetInt(s + 12), uv2 = MemoryUtil.memGetInt(s + 24);
			MemoryUtil.memPutShort(d, (short) sx); MemoryUtil.memPutShort(d + 2, (short) sy);
			MemoryUtil.memPutShort(d + 4, (short) sz); MemoryUtil.memPutShort(d + 6, (short) 0);
			MemoryUtil.memPutInt(d + 8, color);
			MemoryUtil.memPutShort(d + 12, (short) su); MemoryUtil.memPutShort(d + 14, (short) sv);
			MemoryUtil.memPutInt(d + 16, uv2);
			s += STRIDE; d += COMPACT_STRIDE;
		}
		stagingWritePos = aligned + bytes;
		bindCopyRead(stagingBuffer);
		bindCopyWrite(dst.id);
		GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER,
				aligned, dstOffset, bytes);
		return true;
	}

	/** Places an entry into an arena straight from the built mesh through the staging ring. */
	private static boolean placeFromMesh(Entry e, RenderType meshLayer,
			BufferBuilder.RenderedBuffer mesh) {
		// Same placement as place(), but sourced from the CPU-side mesh through the staging ring
		// instead of from the section's GL buffers; the arena key also records the compact flag.
		if (!stagingReady()) return false;
		if (BatchShader1211.useSsbo() || meshLayer != RenderType.m_110466_()) e.indexed = true;
		boolean useShared = e.indexed && e.faces == null
				&& meshLayer != RenderType.m_110466_() && e.vertices <= 65_536;
		// Meshes that use the shared quad indices take the partition's reordered vertices when
		// present.
		ByteBuffer vb = useShared && e.partition != null
				&& e.partition.reorderedVertices != null
				? e.partition.reorderedVertices : mesh.m_231196_();
		if (vb == null || !vb.isDirect() || vb.remaining() < e.vertices * STRIDE) return false;
		boolean compact = BatchShader1211.useCompact();
		e.compact = compact;
		int idxBytes = useShared ? 0 : e.indexBytes(), vBytes = e.size(),
			total = vBytes + idxBytes;
		if (vBytes > 2 * 1024 * 1024 || idxBytes > 2 * 1024 * 1024
				|| total + uploadedThisFrame > BUDGET) {
			// compact is cleared on every failure, so the entry's stride stays 32 for a later
			// place().
			e.compact = false;
			return false;
		}
		Key key = new Key(meshLayer, e.indexed, useShared
				? GL11C.GL_UNSIGNED_SHORT : e.indexed ? e.indexType : 0, useShared, compact);
		Arena a = ARENAS.get(key);
		if (a == null) {
			// The arena count is capped at 16.
			if (ARENAS.size() >= 16) { e.compact = false; return false; }
			a = new Arena(key);
			ARENAS.put(key, a);
		}
		int v = a.vertices.allocate(vBytes);
		int i = !useShared && e.indexed ? a.indices.allocate(idxBytes) : 0;
		boolean ok = v >= 0 && i >= 0;
		if (ok) {
			// Index data is copied from the mesh when native and generated as quads when not. It
			// is skipped for shared indices, unindexed entries and face-culled entries, which get
			// theirs from filterIndices.
			ok = (compact ? stageAndCopyCompact(a.vertices, v, vb, e.vertices)
					: stageAndCopy(a.vertices, v, vb, vBytes))
				&& (useShared || !e.indexed || e.faces != null
				|| (e.nativeIndexed ? stageAndCopy(a.indices, i, mesh.m_231197_(), idxBytes)
				: sequentialIndices(a, i, e)));
			unbindCopyBuffers();
		}
		if (!ok) {
			e.compact = false;
			if (v >= 0) a.vertices.release(v, vBytes);
			if (!useShared && e.indexed && i >= 0) a.indices.release(i, idxBytes);
			// An arena left with no live entries is closed again.
			if (a.live == 0) { ARENAS.remove(key); a.close(); }
			return false;
		}
		// The reordered vertex copy is no longer needed once uploaded.
		if (e.partition != null) e.partition.freeVertices();
		e.vertexOffset = v;
		e.indexOffset = i;
		e.usesSharedIbo = useShared;
		e.arena = a;
		// Face-culled entries get their indices on first filtered upload.
		e.dirtyIndices = e.faces != null;
		a.live++;
		gpuLiveBytes += total;
		// Face-culled index bytes are reserved here but counted as uploaded only when
		// filterIndices writes them.
		int copied = vBytes + (!useShared && e.faces == null ? idxBytes : 0);
		uploadedThisFrame += copied;
		uploadedBytes += copied;
		return true;
	}
	public static void remove(VertexBuffer buffer) {
		// Clears both lookup paths before freeing, and bumps the epochs so caches and retained
		// sets holding the old Entry are rebuilt.
		Entry old = ENTRIES.remove(buffer);
		if (buffer instanceof Terrain1211BufferExt ext) ext.vectors$setEntry(null);
		if (old != null) { meshEpoch++; bumpLayer(old.meshLayer != null ? old.meshLayer : old.arena != null ? old.arena.key.layer : null); old.free(); }
	}

	public static void indexChanged(VertexBuffer buffer, ByteBuffer indices) {
		// Buffers without an Entry are ignored; for the rest, the epochs are bumped before
		// anything else.
		Entry e = ENTRIES.get(buffer);
		if (e == null) return;
		meshEpoch++;
		bumpLayer(e.meshLayer != null ? e.meshLayer : e.arena != null ? e.arena.key.layer : null);
		// Face data re-reads the new indices; if that fails, the entry is dropped.
		if (e.faces != null && !e.faces.indices(indices, e.indexSize)) {
			remove(buffer);
			return;
		}
		// Native indices are recopied from the section's index buffer on the next bind; entries
		// with generated indices are dropped instead.
		if (e.nativeIndexed) e.dirtyIndices = true;
		else remove(buffer);
	}

	public static void frame() {
		// Per-frame housekeeping: reset the upload budget, fence the ranges freed last frame,
		// release ranges whose fences have signalled, advance COMPILED, and retire sections.
		uploadedThisFrame = 0;
		FaceCull1211.accepting = enabled();
		if (!CURRENT_RETIRED.isEmpty()) {
			// Ranges freed during the frame are grouped under a single fence placed after the
			// frame's commands.
			long fence = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
			if (fence != 0L) FENCE_QUEUE.addLast(new FenceBatch(fence, new ArrayList<>(CURRENT_RETIRED)));
			else {
				// Without a fence, release the ranges immediately.
				for (RetiredRange r : CURRENT_RETIRED)
					if (r.storage.id != 0) r.storage.release(r.pos, r.size);
			}
			CURRENT_RETIRED.clear();
		}
		while (!FENCE_QUEUE.isEmpty()) {
			FenceBatch head = FENCE_QUEUE.peekFirst();
			// A zero timeout polls without blocking; the loop stops at the first fence not yet
			// signalled and leaves later ones for the next frame.
			int st = GL32C.glClientWaitSync(head.fence, 0, 0L);
			if (st != GL32C.GL_ALREADY_SIGNALED && st != GL32C.GL_CONDITION_SATISFIED) break;
			FENCE_QUEUE.pollFirst();
			GL32C.glDeleteSync(head.fence);
			for (RetiredRange r : head.ranges)
				if (r.storage.id != 0) r.storage.release(r.pos, r.size);
		}
		long p = PENDING_COMPILED.get();
		if (lastPendingCompiled != p) { lastPendingCompiled = p; COMPILED.incrementAndGet(); }
		// Retiring after the fence step puts the ranges freed now into CURRENT_RETIRED, to be
		// fenced by the next frame.
		retireUnused();
	}

	public static void begin(RenderType type, double cx, double cy, double cz, Matrix4f view, Matrix4f projection) {
		// Discards any build left over from a previous pass and clears all per-pass state before
		// deciding whether this layer is batched.
		abortBuild();
		replay = null;
		directBuilt = false;
		cameraX = cx;
		cameraY = cy;
		cameraZ = cz;
		lastView.set(view);
		lastProj.set(projection);
		// Only the four layers of layerIdx slots 0-3 are batched; other layers keep the vanilla
		// path for the whole pass.
		active = enabled() && (type == RenderType.m_110451_()
				|| type == RenderType.m_110457_()
				|| type == RenderType.m_110463_()
				|| type == RenderType.m_110466_());
		layer = type;
		uniform = null;
		bindings = null;
		queued = false;
		pending = null;
		count = maximumIndices = 0;
		queueAvoided = 0L;
		cullSafe = false;
		// m03, m13 and m23 must be 0 and m33 must be 1 (no projective terms), the 3x3 part must
		// have a determinant near 1, and the projection's scale terms must be positive.
		matrixSafe = type != RenderType.m_110466_() && view.m03() == 0.0F
				&& view.m13() == 0.0F && view.m23() == 0.0F
				&& view.m33() == 1.0F && Math.abs(view.determinant3x3() - 1.0F) < 0.01F
				&& projection.m00() > 0.0F && projection.m11() > 0.0F;
		eyeX = eyeY = eyeZ = 0.0F;
		if (matrixSafe) {
			// The inverse view's translation is the eye position in camera-relative space.
			eyeInverse.set(view).invert();
			eyeX = eyeInverse.m30();
			eyeY = eyeInverse.m31();
			eyeZ = eyeInverse.m32();
			matrixSafe = Float.isFinite(eyeX) && Float.isFinite(eyeY) && Float.isFinite(eyeZ);
		}
	}
	public static void shaderApplied(ShaderInstance shader) {
		if (active) {
			// Bindings are per program; a shader without valid batch bindings switches the pass
			// back to vanilla.
			bindings = BatchShader1211.bindings(shader.m_108943_());
			active = bindings.valid();
		}
	}
	public static void setUniform(Uniform value, float x, float y, float z) {
		// While active, the chunk offset is only remembered; bind() uses it as the draw's section
		// offset and uploads it only when falling back.
		if (active) {
			uniform = value;
			offsetX = x;
			offsetY = y;
			offsetZ = z;
		} else value.m_5889_(x, y, z);
	}
	public static void uploadUniform(Uniform value) {
		// Also deferred; the upload happens in the fallback branches of bind().
		if (active) uniform = value;
		else value.m_85633_();
	}
	public static void bind(VertexBuffer buffer) {
		// Routes one section: queue it for a multi-draw, skip it when all faces are culled, or
		// fall back to the vanilla bind after flushing the queue.
		queued = false;
		if (active) {
			boolean ssbo = BatchShader1211.useSsbo();
			if (LightLut1211.active() && !LightLut1211.isReady()) LightLut1211.ensureBound();
			Entry e = buffer instanceof Terrain1211BufferExt ext ? ext.vectors$getEntry() : ENTRIES.get(buffer);
			// Entries are placed as indexed, except in the m_110466_ layer in offset mode.
			if (e != null && e.arena == null && (ssbo || layer != RenderType.m_110466_())) e.indexed = true;
			// An entry placed in another layer's arena is dropped, and the section draws natively
			// this time.
			if (e != null && e.arena != null && e.arena.key.layer != layer) {
				remove(buffer);
				e = null;
			}
			// Queued draws are submitted first so earlier sections keep their order, and the build
			// is aborted because the retained set would lack this section; the deferred offset
			// uniform is then uploaded for the vanilla draw.
			if (e == null || uniform == null || buffer.m_231230_()) {
				// Fall back to the vanilla draw for this section.
				unbindCopyBuffers();
				flushQueue();
				abortBuild();
				if (uniform != null) {
					uniform.m_5889_(offsetX, offsetY, offsetZ);
					uniform.m_85633_();
				}
				nativeSections++;
			} else {
				// The offsets are the section offset from setUniform, so -offsetX + eyeX is the eye in
				// section space, as in tryBuildDirect.
				int mask = e.faces != null && cullSafe ? e.faces.mask(-offsetX + eyeX, -offsetY + eyeY, -offsetZ + eyeZ) : 63;
				if (e.faces != null && e.appliedMask != mask) e.dirtyIndices = true;
				if (e.arena == null) place(buffer, e);
				if (e.arena != null && e.dirtyIndices) {
					if (e.faces != null) filterIndices(e, mask);
					else if (uploadedThisFrame + e.indexBytes() <= BUDGET && e.arena.indices.copy(
							((Terrain1211BufferAccessor) buffer).vectors$indexBufferId(), e.indexOffset, e.indexBytes())) {
						e.dirtyIndices = false;
						uploadedThisFrame += e.indexBytes();
						uploadedBytes += e.indexBytes();
					}
				}
				// Placement or the index copy did not finish within budget, so this section uses
				// the vanilla draw.
				if (e.arena == null || e.dirtyIndices) {
					unbindCopyBuffers();
					flushQueue();
					abortBuild();
					if (uniform != null) {
						uniform.m_5889_(offsetX, offsetY, offsetZ);
						uniform.m_85633_();
					}
					nativeSections++;
				} else if (e.drawIndices <= 0) {
					// Every face is culled; nothing to draw.
					queueAvoided += e.indices;
					indicesAvoided += e.indices;
					queued = true;
					batchedSections++;
					return;
				} else {
					// Offset mode needs no slot; in SSBO mode, an exhausted slot table sends the
					// section to the fallback.
					boolean slotOk = !ssbo;
					if (ssbo) {
						if (e.slotId < 0) e.slotId = allocSlot();
						if (e.slotId >= 0) {
							if (e.slotOx != e.ox || e.slotOy != e.oy || e.slotOz != e.oz) {
								writeSlotOrigin(e.slotId, e.ox, e.oy, e.oz);
								e.slotOx = e.ox; e.slotOy = e.oy; e.slotOz = e.oz;
							}
							slotOk = true;
						}
					}
					if (slotOk) {
						// A slice-culled entry can emit up to seven draws.
						int need = ssbo && cullSafe && e.usesSharedIbo && e.partition != null
						&& FaceCull1211.SLICE_CULL ? 7 : 1;
						// Flush when the arena changes or when the next entry could overflow the
						// command arrays.
						if (pending != e.arena || count + need > batchLimit()) flushQueue();
						ensureCommands();
						pending = e.arena;
						long avoided = emitEntry(e, ssbo, -offsetX + eyeX, -offsetY + eyeY, -offsetZ + eyeZ, offsetX, offsetY, offsetZ);
						indicesAvoided += avoided;
						queued = true;
						batchedSections++;
						return;
					} else {
						unbindCopyBuffers();
						flushQueue();
						abortBuild();
						if (uniform != null) {
							uniform.m_5889_(offsetX, offsetY, offsetZ);
							uniform.m_85633_();
						}
						nativeSections++;
					}
				}
			}
		}
		// Reached when the pass is inactive or after a fallback: the section is bound the vanilla
		// way.
		buffer.m_85921_();
	}

	private static long emitEntry(Entry e, boolean ssbo, float rx, float ry, float rz,
			float sx, float sy, float sz) {
		// Base vertex in elements: an entry at byte 6400 in a 32-byte-stride arena starts at
		// vertex 200.
		int baseV = e.vertexOffset / e.stride();
		if (ssbo && cullSafe && e.usesSharedIbo && e.partition != null && FaceCull1211.SLICE_CULL
				&& Float.isFinite(rx) && Float.isFinite(ry) && Float.isFinite(rz)) {
			// One draw per direction slice, skipping the six face slices whose plane
			// the eye is behind; slice 6 is always drawn.
			FaceCull1211.Partition p = e.partition;
			// Slice d is skipped when it has no indices or, for d < 6, when the eye is beyond its
			// plane by more than eps: slices 0 and 1 compare x, slices 2 and 3 compare y, and
			// slices 4 and 5 compare z.
			int[] ic = p.indexCount, fv = p.firstVertex;
			float[] pl = p.planes;
			float eps = 4.05F;
			int emitted = 0;
			for (int d = 0; d < 7; d++) {
				int c = ic[d];
				if (c <= 0 || d < 6 && ((d == 0 && rx < pl[0] - eps)
						|| (d == 1 && rx > pl[1] + eps)
						|| (d == 2 && ry < pl[2] - eps)
						|| (d == 3 && ry > pl[3] + eps)
						|| (d == 4 && rz < pl[4] - eps)
						|| (d == 5 && rz > pl[5] + eps))) continue;
				counts.put(count, c);
				bases.put(count, baseV + fv[d]);
				// Slice draws read the shared quad indices from their start; the partition's
				// firstVertex supplies the offset through the base vertex.
				pointers.put(count, 0L);
				baseInstances.put(count, e.slotId);
				if (batchEntries != null) batchEntries[count] = e;
				count++;
				maximumIndices = Math.max(maximumIndices, c);
				emitted += c;
			}
			// The avoided indices are those of the skipped slices.
			long avoided = e.indices - emitted;
			queueAvoided += avoided;
			return avoided;
		}
		counts.put(count, e.drawIndices);
		bases.put(count, baseV);
		// Unindexed arenas draw from the sequential quad buffer, so their pointer is 0.
		pointers.put(count, e.indexed ? e.indexOffset : 0L);
		// Remembered per draw for the slice SSBO section descriptors.
		if (batchEntries != null) batchEntries[count] = e;
		// SSBO mode identifies the section by its slot through baseInstance; offset mode stores
		// its camera-relative origin instead.
		if (ssbo) baseInstances.put(count, e.slotId);
		else {
			offsets.put(count * 3, sx);
			offsets.put(count * 3 + 1, sy);
			offsets.put(count * 3 + 2, sz);
		}
		count++;
		maximumIndices = Math.max(maximumIndices, e.drawIndices);
		// Returned so bind() can add it to the global counter; the queue total is kept for Batch.
		long avoided = e.indices - e.drawIndices;
		queueAvoided += avoided;
		return avoided;
	}
	public static void draw(VertexBuffer buffer) {
		// Draws the vanilla way only when bind() neither queued nor skipped the section.
		if (!queued && buffer != null && buffer.m_166892_() != null) buffer.m_166882_();
	}
	private static void ensureCommands() {
		// Command arrays are allocated once at batchLimit() capacity and kept until clear().
		if (counts == null) {
			int cap = batchLimit();
			counts = MemoryUtil.memAllocInt(cap);
			bases = MemoryUtil.memAllocInt(cap);
			pointers = MemoryUtil.memAllocPointer(cap);
			offsets = MemoryUtil.memAllocFloat(cap * 3);
			baseInstances = MemoryUtil.memAllocInt(cap);
			batchEntries = new Entry[cap];
		}
	}

	private static void place(VertexBuffer source, Entry e) {
		// Small indexed meshes outside the translucent layer use the shared quad index buffer.
		boolean useShared = e.indexed && e.faces == null
				&& layer != RenderType.m_110466_() && e.vertices <= 65_536;
		// Copies the mesh from the section's own GL buffers into an arena. Any failure leaves
		// e.arena null, which callers treat as not placed, and releases the partial allocations.
		int idxBytes = useShared ? 0 : e.indexBytes(),
			total = e.size() + idxBytes;
		if (total + uploadedThisFrame > BUDGET) return;
		Key key = new Key(layer, e.indexed, useShared
				? GL11C.GL_UNSIGNED_SHORT : e.indexed ? e.indexType : 0, useShared, false);
		Arena a = ARENAS.get(key);
		if (a == null) {
			// No new arena is created beyond 16.
			if (ARENAS.size() >= 16) return;
			a = new Arena(key);
			ARENAS.put(key, a);
		}
		int v = a.vertices.allocate(e.size());
		int i = !useShared && e.indexed ? a.indices.allocate(idxBytes) : 0;
		boolean success = v >= 0 && i >= 0;
		if (success) {
			Terrain1211BufferAccessor access = (Terrain1211BufferAccessor) source;
			// Vertices are copied GPU to GPU. Index data is copied from the section's index buffer
			// when native and generated when not, while face-culled entries wait for
			// filterIndices.
			success = a.vertices.copy(access.vectors$vertexBufferId(), v, e.size())
					&& (useShared || !e.indexed || e.faces != null
					|| (e.nativeIndexed ? a.indices.copy(access.vectors$indexBufferId(), i, idxBytes)
					: sequentialIndices(a, i, e)));
		}
		if (!success) {
			if (v >= 0) a.vertices.release(v, e.size());
			if (!useShared && e.indexed && i >= 0) a.indices.release(i, idxBytes);
			if (a.live == 0) { ARENAS.remove(key); a.close(); }
			return;
		}
		e.vertexOffset = v;
		e.indexOffset = i;
		e.usesSharedIbo = useShared;
		e.arena = a;
		// Face-culled entries start dirty, so their first bind uploads filtered indices.
		e.dirtyIndices = e.faces != null;
		a.live++;
		gpuLiveBytes += total;
		int copied = e.size() + (!useShared && e.faces == null ? idxBytes : 0);
		uploadedThisFrame += copied;
		uploadedBytes += copied;
	}
	private static void filterIndices(Entry e, int mask) {
		// The budget is checked against the full index size, the most this upload can write.
		if (uploadedThisFrame + e.indexBytes() > BUDGET) return;
		if (faceScratch == null) faceScratch = MemoryUtil.memAlloc(SCRATCH_SIZE);
		faceScratch.clear();
		// Writes only the indices of the faces that mask allows. The count may be zero, in which
		// case nothing is uploaded and the section draws nothing.
		int indices = e.faces.write(faceScratch, e.indexSize, mask);
		int bytes = indices * e.indexSize;
		faceScratch.position(0).limit(bytes);
		if (bytes != 0 && !e.arena.indices.upload(faceScratch, e.indexOffset)) {
			return;
		}
		e.drawIndices = indices;
		e.appliedMask = mask;
		e.dirtyIndices = false;
		filteredUploads++;
		uploadedThisFrame += bytes;
		uploadedBytes += bytes;
	}

	private static boolean sequentialIndices(Arena arena, int destination, Entry entry) {
		// Generates quad indices for meshes without their own, using the same 0, 1, 2, 2, 3, 0
		// pattern as the shared buffer.
		if (faceScratch == null) faceScratch = MemoryUtil.memAlloc(SCRATCH_SIZE);
		faceScratch.clear();
		int[] pattern = {0, 1, 2, 2, 3, 0};
		for (int q = 0; q < entry.vertices / 4; q++) for (int i = 0; i < 6; i++) {
			int index = q * 4 + pattern[i];
			if (entry.indexSize == 2) faceScratch.putShort((short) index);
			else faceScratch.putInt(index);
		}
		faceScratch.flip();
		return arena.indices.upload(faceScratch, destination);
	}

	private static void flushQueue() {
		// Submits the queue. During an incremental build it first snapshots the queue as a Batch,
		// which must happen before submit and before the reset in finally.
		if (count == 0) return;
		unbindCopyBuffers();
		if (building) {
			if (retainedBytes + count * 28L < 8 * 1024 * 1024L) BUILDING.add(new Batch());
			else abortBuild();
		}
		try {
			submit(pending, count, maximumIndices, counts, bases, pointers, offsets, baseInstances);
		} finally {
			counts.clear();
			bases.clear();
			pointers.clear();
			offsets.clear();
			baseInstances.clear();
			count = maximumIndices = 0;
			queueAvoided = 0L;
			pending = null;
		}
	}
	private static void submit(Arena target, int draws, int maximum, IntBuffer counts,
			IntBuffer bases, PointerBuffer pointers, FloatBuffer offsets, IntBuffer baseInsts) {
		// Draws count commands from one arena. In SSBO mode, section origins come from the slot
		// buffer through baseInstance and the commands go through an indirect buffer; in offset
		// mode, per-draw offsets are uploaded and glMultiDrawElementsBaseVertex is used.
		boolean ssbo = BatchShader1211.useSsbo();
		if (LightLut1211.active() && !LightLut1211.isReady()) LightLut1211.ensureBound();
		try {
			VertexBuffer.m_85931_();
			GlStateManager._glBindVertexArray(target.vao);
			int indexType;
			if (target.key.indexed) {
				indexType = target.indexType;
			} else {
				// Unindexed arenas use the shared sequential quad index buffer, grown to cover the
				// largest draw in this batch.
				RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(
						VertexFormat.Mode.QUADS);
				sequential.m_221946_(maximum);
				indexType = sequential.m_157483_().f_166923_;
			}
			counts.position(0).limit(draws);
			bases.position(0).limit(draws);
			pointers.position(0).limit(draws);
			// Mode 2 selects the compact vertex layout and mode 1 the full one; the finally block
			// sets it back to 0.
			GL20C.glUniform1i(bindings.mode(), target.key.compact ? 2 : 1);
			if (ssbo) {
				// Section origins come from the SSBO; the camera is split into block and fraction.
				GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 14, sectionSsbo);
				// The camera is split into an integer block and a fraction: cameraX = -3.25 gives
				// block -4 and fraction 0.75.
				int bx = (int) Math.floor(cameraX), by = (int) Math.floor(cameraY), bz = (int) Math.floor(cameraZ);
				GL20C.glUniform3i(bindings.camBlock(), bx, by, bz);
				GL20C.glUniform3f(bindings.cameraDelta(), (float) (cameraX - bx), (float) (cameraY - by), (float) (cameraZ - bz));
				int indexSize = indexType == GL11C.GL_UNSIGNED_SHORT ? 2 : 4;
				int ringOff = writeIndirectRing(counts, pointers, bases, baseInsts,
						draws, indexSize);
				// The ring is used when it is enabled and the batch fits; otherwise one reused
				// buffer is reallocated and filled for this draw.
				if (ringOff >= 0) {
					GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, indRingBuffer);
					GL43C.glMultiDrawElementsIndirect(
							GL11C.GL_TRIANGLES, indexType, ringOff, draws, 0);
				} else {
					// Ring unavailable or batch too large: stream the commands.
					fillIndirectScratch(counts, pointers, bases, baseInsts, draws, indexSize);
					if (streamIndirect == 0) streamIndirect = GL15C.glGenBuffers();
					GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, streamIndirect);
					GL15C.glBufferData(GL43C.GL_DRAW_INDIRECT_BUFFER,
							(long) batchLimit() * 20, GL15C.GL_STREAM_DRAW);
					GL15C.glBufferSubData(GL43C.GL_DRAW_INDIRECT_BUFFER, 0, indirectScratch);
					GL43C.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, indexType, 0, draws, 0);
				}
			} else {
				offsets.position(0).limit(draws * 3);
				// Offset mode carries each draw's camera-relative origin directly, so no delta is
				// applied.
				GL20C.glUniform3f(bindings.cameraDelta(), 0.0F, 0.0F, 0.0F);
				if (BatchShader1211.UBO) streamOffsets(offsets, draws);
				else GL20C.glUniform3fv(bindings.offsets(), offsets);
				GL32C.glMultiDrawElementsBaseVertex(GL11C.GL_TRIANGLES, counts, indexType, pointers, bases);
			}
			multiDrawCalls++;
		} finally {
			if (ssbo) {
				GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, 0);
			}
			GL20C.glUniform1i(bindings.mode(), 0);
			GL20C.glUniform3f(bindings.cameraDelta(), 0.0F, 0.0F, 0.0F);
		}
	}

	/**
	 * Draws a retained layer; consecutive batches on one arena skip the VAO bind. In SSBO mode
	 * each batch uses compute slice culling, the HiZ path or an indirect draw; in offset mode it
	 * uses an indirect or CPU-array multi-draw.
	 */
	private static void drawReplay(Retained r) {
		List<Batch> list = r.batches;
		int n = list.size();
		if (n == 0) return;
		boolean ssbo = BatchShader1211.useSsbo();
		if (LightLut1211.active() && !LightLut1211.isReady()) LightLut1211.ensureBound();
		// The VAO is only rebound when consecutive batches use different arenas.
		Arena lastArena = null;
		int lastMode = 0;
		if (ssbo) {
			GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 14, sectionSsbo);
			int bx = (int) Math.floor(cameraX), by = (int) Math.floor(cameraY), bz = (int) Math.floor(cameraZ);
			GL20C.glUniform3i(bindings.camBlock(), bx, by, bz);
			GL20C.glUniform3f(bindings.cameraDelta(), (float) (cameraX - bx), (float) (cameraY - by), (float) (cameraZ - bz));
			// Eye position relative to the camera block.
			float fx = (float) (cameraX - bx) + eyeX, fy = (float) (cameraY - by)
					+ eyeY, fz = (float) (cameraZ - bz) + eyeZ;
			try {
				int indexType = 0;
				for (int i = 0; i < n; i++) {
					Batch b = list.get(i);
					Arena target = b.arena;
					if (target != lastArena) {
						int mode = target.key.compact ? 2 : 1;
						if (mode != lastMode) { GL20C.glUniform1i(bindings.mode(), mode); lastMode = mode; }
						GlStateManager._glBindVertexArray(target.vao);
						lastArena = target;
						indexType = target.indexType;
					}
					// Unindexed arenas use the shared sequential quad buffer, sized for the
					// batch's largest draw.
					if (!target.key.indexed) {
						RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
						sequential.m_221946_(b.maximum);
						indexType = sequential.m_157483_().f_166923_;
					}
					if (b.sliceSsbo != 0) {
						ComputeCull1211.dispatchAndDraw(b.sliceSsbo, b.count, r.program,
								bx, by, bz, fx, fy, fz);
					} else if (b.indirect != 0) {
						// Large solid batches try the two-phase HiZ path first.
						if (layer != RenderType.m_110451_() || b.count < 32
								|| !HiZ1211.drawSolidTwoPhase(b.indirect, b.count, indexType,
								r.program, bx, by, bz,
								(float) (cameraX - bx), (float) (cameraY - by), (float) (cameraZ - bz),
								lastView, lastProj)) {
							// Plain indirect draw, used when the HiZ path is not taken or
							// declines.
							GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, b.indirect);
							GL43C.glMultiDrawElementsIndirect(
									GL11C.GL_TRIANGLES, indexType, 0, b.count, 0);
						}
					} else {
						GL32C.glMultiDrawElementsBaseVertex(
								GL11C.GL_TRIANGLES, b.counts, indexType, b.pointers, b.bases);
					}
					multiDrawCalls++;
					batchedSections += b.count;
					indicesAvoided += b.avoided;
				}
			} finally {
				GL20C.glUniform1i(bindings.mode(), 0);
				GL20C.glUniform3f(bindings.cameraDelta(), 0.0F, 0.0F, 0.0F);
			}
			return;
		}
		VertexBuffer.m_85931_();
		// Offset mode shifts the whole retained layer by the camera movement since the build.
		float dx = (float) (cameraX - r.x), dy = (float) (cameraY - r.y), dz = (float) (cameraZ - r.z);
		// A camera move of +3 on x since the build gives dx = 3, which applies to every draw in
		// every batch.
		GL20C.glUniform3f(bindings.cameraDelta(), dx, dy, dz);
		try {
			int indexType = 0;
			for (int i = 0; i < n; i++) {
				Batch b = list.get(i);
				Arena target = b.arena;
				if (target != lastArena) {
					GlStateManager._glBindVertexArray(target.vao);
					lastArena = target;
					indexType = target.indexType;
				}
				if (!target.key.indexed) {
					RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
					sequential.m_221946_(b.maximum);
					indexType = sequential.m_157483_().f_166923_;
				}
				if (!ssbo) {
					// Each batch has its own offsets: a uniform buffer at binding 13 when one was
					// made, otherwise the CPU copy.
					if (b.ubo != 0) GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, 13, b.ubo);
					else GL20C.glUniform3fv(bindings.offsets(), b.offsets);
				}
				if (b.indirect != 0) {
					GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, b.indirect);
					GL43C.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, indexType, 0, b.count, 0);
				} else {
					GL32C.glMultiDrawElementsBaseVertex(GL11C.GL_TRIANGLES, b.counts, indexType, b.pointers, b.bases);
				}
				multiDrawCalls++;
				batchedSections += b.count;
				indicesAvoided += b.avoided;
			}
		} finally {
			if (ssbo || indirectSupported) GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, 0);
			GL20C.glUniform1i(bindings.mode(), 0);
			GL20C.glUniform3f(bindings.cameraDelta(), 0.0F, 0.0F, 0.0F);
		}
	}
	public static void flush() {
		// Ends a layer pass: draw the replay or submit the remaining queue, keep a completed
		// incremental build as the layer's Retained set, and reset all per-pass state in finally.
		try {
			if (active) {
				unbindCopyBuffers();
				if (replay != null) {
					drawReplay(replay);
					// Only replays of sets retained in earlier passes are counted, not a set built
					// directly during this pass.
					if (!directBuilt) retainedFrames++;
				} else {
					flushQueue();
					// The build is kept only if nothing it depended on changed during the pass.
					if (building && !BUILDING.isEmpty() && buildCompilation == COMPILED.get()
							&& buildLayerVer == LAYER_EPOCH[layerIdx(layer)] && buildVisibility == visibility) {
						RETAINED.put(layer, new Retained());
						BUILDING.clear();
						building = false;
					}
				}
				if (uniform != null) uniform.m_5889_(0.0F, 0.0F, 0.0F);
			}
		} finally {
			unbindCopyBuffers();
			// abortBuild in finally closes any batches that were not moved into RETAINED.
			abortBuild();
			replay = null;
			directBuilt = false;
			active = false;
			queued = false;
			uniform = null;
			bindings = null;
		}
	}
	public static void clear() {
		// Full teardown on the render thread. Retained sets, entries, arenas, pooled and streamed
		// buffers, rings, fences and caches are released, and every epoch advances so nothing
		// cached survives.
		RenderSystem.assertOnRenderThread();
		if (!ENTRIES.isEmpty() || !ARENAS.isEmpty())
			LoggerFactory.getLogger("Vectors").info("Terrain1211 releasing {}", status());
		unbindCopyBuffers();
		cullModesVerified = false;
		directBuilt = false;
		queued = false;
		active = false;
		count = 0;
		pending = null;
		replay = null;
		abortBuild();
		// Retained batches reference arenas, so they are closed before the entries and arenas.
		for (Retained r : RETAINED.values()) r.close();
		RETAINED.clear();
		buildSource = null;
		meshEpoch++;
		bumpLayer(null);
		// Entry.free closes an arena when its last entry leaves and queues the freed ranges
		// otherwise; those queued ranges are dropped below along with CURRENT_RETIRED.
		ENTRIES.forEach((buffer, entry) -> {
			if (buffer instanceof Terrain1211BufferExt ext) ext.vectors$setEntry(null);
			entry.free();
		});
		ENTRIES.clear();
		// Arenas still open after all entries are freed are closed here.
		for (Arena a : ARENAS.values()) a.close();
		ARENAS.clear();
		cacheSourceEpoch = cacheSourceMeshes = cacheSourceVisibility = -1L;
		cacheSourceSize = -1;
		cacheSourceRef = null;
		synchronized (CLEANUP_LOCK) {
			CLEANUP.clear();
			pendingCleanup = 0;
		}
		CLEANUP_BATCH.clear();
		FaceCull1211.clear();
		if (faceScratch != null) {
			MemoryUtil.memFree(faceScratch);
			faceScratch = null;
		}
		if (counts != null) {
			MemoryUtil.memFree(counts);
			MemoryUtil.memFree(bases);
			MemoryUtil.memFree(pointers);
			MemoryUtil.memFree(offsets);
			MemoryUtil.memFree(baseInstances);
			counts = bases = baseInstances = null;
			pointers = null;
			offsets = null;
			batchEntries = null;
		}
		if (indirectScratch != null) {
			MemoryUtil.memFree(indirectScratch);
			indirectScratch = null;
		}
		if (sliceScratch != null) { MemoryUtil.memFree(sliceScratch); sliceScratch = null; }
		while (!SLICE_SSBO_POOL.isEmpty()) GL15C.glDeleteBuffers(SLICE_SSBO_POOL.pollFirst());
		while (!INDIRECT_POOL.isEmpty()) GL15C.glDeleteBuffers(INDIRECT_POOL.pollFirst());
		while (!UBO_POOL.isEmpty()) GL15C.glDeleteBuffers(UBO_POOL.pollFirst());
		ComputeCull1211.clear();
		HiZ1211.clear();
		if (streamIndirect != 0) {
			GL15C.glDeleteBuffers(streamIndirect);
			streamIndirect = 0;
		}
		for (int i = 0; i < INDIRECT_SEGMENTS; i++) {
			if (INDIRECT_FENCES[i] != 0L) {
				GL32C.glDeleteSync(INDIRECT_FENCES[i]);
				INDIRECT_FENCES[i] = 0L;
			}
		}
		if (indRingBuffer != 0) {
			GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, indRingBuffer);
			GL15C.glUnmapBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER);
			GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, 0);
			GL15C.glDeleteBuffers(indRingBuffer);
			indRingBuffer = 0;
			indRingAddr = 0;
		}
		indRingChecked = 0;
		indRingWritePos = 0;
		indRingCurSeg = 0;
		if (scratchOffsets != 0) {
			GL15C.glDeleteBuffers(scratchOffsets);
			scratchOffsets = 0;
		}
		if (sectionSsbo != 0) {
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, sectionSsbo);
			GL15C.glUnmapBuffer(GL43C.GL_SHADER_STORAGE_BUFFER);
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, 0);
			GL15C.glDeleteBuffers(sectionSsbo); sectionSsbo = 0; sectionSsboAddr = 0;
		}
		// Pending ranges and fences are discarded rather than waited on, since their arenas are
		// already closed.
		CURRENT_RETIRED.clear();
		while (!FENCE_QUEUE.isEmpty()) GL32C.glDeleteSync(FENCE_QUEUE.pollFirst().fence);
		if (sharedQuadIbo != 0) { GL15C.glDeleteBuffers(sharedQuadIbo); sharedQuadIbo = 0; }
		for (int i = 0; i < STAGING_SEGMENTS; i++) {
			if (STAGING_FENCES[i] != 0L) {
				GL32C.glDeleteSync(STAGING_FENCES[i]);
				STAGING_FENCES[i] = 0L;
			}
		}
		if (stagingBuffer != 0) {
			GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, stagingBuffer);
			GL15C.glUnmapBuffer(GL31C.GL_COPY_READ_BUFFER);
			GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, 0);
			GL15C.glDeleteBuffers(stagingBuffer);
			stagingBuffer = 0;
			stagingAddr = 0;
		}
		stagingChecked = 0;
		stagingWritePos = 0;
		stagingCurSeg = 0;
		LightLut1211.clear();
		// The next allocSlot recreates and remaps the section buffer and refills the free list.
		ssboInitialized = false;
		freeSlotTop = 0;
		while (!BATCH_BUFFERS_POOL.isEmpty()) {
			BATCH_BUFFERS_POOL.pollFirst().free();
		}
		VISIBLE.clear();
		VISIBLE_SECTIONS.clear();
		DIRTY.nonempty.clear();
		DIRTY.source = null;
		DIRTY.compilation = -1L;
		BLOCK_ENTITIES.nonempty.clear();
		BLOCK_ENTITIES.source = null;
		BLOCK_ENTITIES.compilation = -1L;
		visibility++;
		COMPILED.incrementAndGet();
		DIRTY_EPOCH.incrementAndGet();
		// With this at zero, the next frame() advances COMPILED whenever the pending count is
		// nonzero.
		lastPendingCompiled = 0L;
		if (enabled())
			LoggerFactory.getLogger("Vectors").info(
					"Terrain1211 released; owned CPU/GPU bytes = {}/{}", 0, gpuBytes);
	}

	public static Map<String, Object> status() {
		// Snapshot of counters and sizes for logging; cpuBytes adds up the retained batches, the
		// command arrays and the face scratch buffer.
		LinkedHashMap<String, Object> state = new LinkedHashMap<>();
		state.put("enabled", enabled());
		state.put("meshes", ENTRIES.size());
		state.put("arenas", ARENAS.size());
		state.put("cpuBytes", retainedBytes + (counts == null ? 0 : BatchShader1211.DRAWS * 28)
				+ (faceScratch == null ? 0 : SCRATCH_SIZE));
		state.put("meshMetadataBytes", FaceCull1211.metadataBytes());
		state.put("indicesAvoided", indicesAvoided);
		state.put("filteredUploads", filteredUploads);
		state.put("gpuBytes", gpuBytes);
		state.put("gpuLiveBytes", gpuLiveBytes);
		state.put("batchedSections", batchedSections);
		state.put("multiDrawCalls", multiDrawCalls);
		state.put("nativeSections", nativeSections);
		state.put("uploadedBytes", uploadedBytes);
		state.put("retainedFrames", retainedFrames);
		state.put("retiredMeshes", retiredMeshes);
		state.put("pendingCleanup", pendingCleanup);
		state.put("culledSections", TerrainOcclusion1211.culledSections);
		state.put("mountainCulled", TerrainOcclusion1211.mountainCulledSections);
		state.put("unrepresentedFallbacks", unrepresentedFallbacks);
		state.put("directBuilds", directBuilds);
		return state;
	}

	/**
	 * Shared GPU storage for one Key: a VAO plus growable vertex and index Storage buffers. live
	 * counts the placed entries, and the arena is closed when that count reaches zero.
	 */
	private static final class Arena {
		final Key key;
		final int vao;
		final Storage vertices = new Storage(this, true), indices = new Storage(this, false);
		int live;
		final int indexType;
		Arena(Key key) {
			this.key = key;
			vao = GlStateManager._glGenVertexArrays();
			// indexType is 0 for unindexed arenas; submit then uses the sequential buffer's type.
			indexType = key.indexed ? key.indexType : 0;
			// Shared quad layout: the global quad index buffer is bound to the VAO once.
			if (key.sharedIbo) {
				ensureSharedQuadIbo();
				// Binding an element buffer while the VAO is bound stores it in the VAO, and the
				// previous VAO is restored afterwards. Shared-index arenas never allocate index
				// storage, so grow never replaces this binding.
				int prevVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
				GlStateManager._glBindVertexArray(vao);
				GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, sharedQuadIbo);
				GlStateManager._glBindVertexArray(prevVao);
			}
		}

		void close() {
			vertices.close();
			indices.close();
			GlStateManager._glDeleteVertexArrays(vao);
		}
	}

	private static void setupCompactBufferState() {
		// Attribute 0 takes three unnormalised shorts, attribute 1 normalised colour bytes,
		// attribute 2 unnormalised UV shorts, and attribute 3 two integer shorts from the trailing
		// int.
		GlStateManager._enableVertexAttribArray(0);
		GL20C.glVertexAttribPointer(0, 3, GL11C.GL_SHORT, false, COMPACT_STRIDE, 0L);
		GlStateManager._enableVertexAttribArray(1);
		GL20C.glVertexAttribPointer(1, 4, GL11C.GL_UNSIGNED_BYTE, true, COMPACT_STRIDE, 8L);
		GlStateManager._enableVertexAttribArray(2);
		GL20C.glVertexAttribPointer(2, 2, GL11C.GL_UNSIGNED_SHORT, false, COMPACT_STRIDE, 12L);
		GlStateManager._enableVertexAttribArray(3);
		GL30C.glVertexAttribIPointer(3, 2, GL11C.GL_SHORT, COMPACT_STRIDE, 16L);
	}

	/**
	 * Growable GL buffer with first-fit reuse: holes maps free offsets to lengths, used marks the
	 * top of the allocated region, and the GL buffer exists only after the first grow.
	 */
	private static final class Storage {
		final Arena arena;
		final boolean vertex;
		int id, capacity, used;
		boolean failed;
		final TreeMap<Integer, Integer> holes = new TreeMap<>();
		Storage(Arena arena, boolean vertex) { this.arena = arena; this.vertex = vertex; }
		int allocate(int size) {
			// Scans holes in offset order and takes the first that fits, splitting off the
			// remainder: a hole of 50 at offset 100 serving 30 bytes returns 100 and leaves a hole
			// of 20 at 130.
			for (var it = holes.entrySet().iterator(); it.hasNext();) {
				var hole = it.next();
				if (hole.getValue() >= size) {
					int pos = hole.getKey(), length = hole.getValue();
					it.remove();
					if (length > size) holes.put(pos + size, length - size);
					return pos;
				}
			}
			// When no hole is large enough, the block goes at the top and the buffer grows if
			// needed; -1 means growth failed.
			if (used + size > capacity && !grow(used + size)) return -1;
			int pos = used;
			used += size;
			return pos;
		}
		void release(int pos, int size) {
			// Merges with an adjacent hole on each side, and a block that ends at used lowers used
			// instead of becoming a hole. With used at 200 and a hole of 30 at 50, releasing 120
			// bytes at 80 merges into 150 at 50, which reaches 200, so used drops to 50.
			var lower = holes.lowerEntry(pos);
			if (lower != null && lower.getKey() + lower.getValue() == pos) {
				pos = lower.getKey();
				size += lower.getValue();
				holes.remove(lower.getKey());
			}
			Integer upper = holes.remove(pos + size);
			if (upper != null) size += upper;
			if (pos + size == used) used = pos;
			else holes.put(pos, size);
		}

		boolean grow(int needed) {
			// failed sticks after one allocation that GL did not honour, so later grows give up at
			// once.
			if (failed) return false;
			// Starts from 32 MiB for vertices or 8 MiB for indices, or from the current capacity
			// if larger, and doubles while below needed and below 512 MiB: a first vertex grow
			// that needs 40 MiB allocates 64 MiB.
			int next = Math.max(vertex ? (32 * 1024 * 1024) : (8 * 1024 * 1024), capacity);
			while (next < needed && next < BUDGET / 2) next *= 2;
			// Fails if the size is still short of needed, or if the total across all storages
			// would pass GPU_LIMIT.
			if (next < needed || gpuBytes + next - capacity > GPU_LIMIT) return false;
			unbindCopyBuffers();
			// The current bindings are saved, so growing mid-frame leaves GL state as it found it.
			int oldVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
			int oldArray = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
			int oldRead = GL11C.glGetInteger(GL31C.GL_COPY_READ_BUFFER);
			int oldWrite = GL11C.glGetInteger(GL31C.GL_COPY_WRITE_BUFFER);
			int buffer = GL15C.glGenBuffers();
			boolean ok = false;
			try {
				// COPY_WRITE does not disturb VAO/ARRAY/ELEMENT bindings.
				GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, buffer);
				GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, next, GL15C.GL_DYNAMIC_DRAW);
				// A size mismatch after glBufferData marks the storage as failed.
				if (GL15C.glGetBufferParameteri(GL31C.GL_COPY_WRITE_BUFFER, GL15C.GL_BUFFER_SIZE) != next) {
					failed = true;
					return false;
				}
				// Existing contents are copied into the new buffer, so placed entries keep their
				// offsets.
				if (id != 0 && used > 0) {
					GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, id);
					GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER,
							0L, 0L, used);
				}
				// The VAO must point at the new buffer: vertex storage re-runs the attribute setup
				// with the new array buffer bound, and index storage rebinds the element buffer.
				if (vertex) {
					GlStateManager._glBindVertexArray(arena.vao);
					GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
					if (arena.key.compact) setupCompactBufferState();
					else DefaultVertexFormat.f_85811_.m_166912_();
				}
				else {
					GlStateManager._glBindVertexArray(arena.vao);
					GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, buffer);
				}
				ok = true;
				return true;
			} finally {
				GlStateManager._glBindVertexArray(oldVao);
				GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, oldArray);
				GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, oldRead);
				GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, oldWrite);
				// On success the old buffer is deleted and gpuBytes grows by the difference; on
				// failure the new buffer is deleted instead.
				if (!ok) GL15C.glDeleteBuffers(buffer);
				else {
					if (id != 0) GL15C.glDeleteBuffers(id);
					id = buffer;
					gpuBytes += next - capacity;
					capacity = next;
				}
			}
		}

		boolean copy(int source, int destination, int length) {
			// Copies length bytes starting at offset 0 of another GL buffer; an invalid name or
			// empty length returns false, and callers treat that as a failed copy.
			if (source <= 0 || length <= 0) return false;
			bindCopyRead(source);
			bindCopyWrite(id);
			GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER,
					0L, destination, length);
			return true;
		}
		boolean upload(ByteBuffer source, int destination) {
			// Writes the source buffer's remaining bytes at destination.
			bindCopyWrite(id);
			GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, destination, source);
			return true;
		}
		void close() {
			// Clears any cached copy binding that names this buffer, so a later buffer reusing the
			// same name is bound again.
			if (id != 0) {
				if (boundCopyRead == id) boundCopyRead = 0;
				if (boundCopyWrite == id) boundCopyWrite = 0;
				GL15C.glDeleteBuffers(id);
				id = 0;
			}
			// gpuBytes drops by the capacity, which is zero when no buffer was ever made.
			gpuBytes -= capacity;
			used = capacity = 0;
			holes.clear();
		}
	}
}
