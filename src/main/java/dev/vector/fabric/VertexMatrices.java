/*
 * Records, for each buffer object, which byte ranges last received which 4x4 matrix. On each bind
 * it looks up the projection and view matrices at the given offsets and multiplies them on the
 * CPU. The product and an enabled flag go to a per-program uniform buffer attached at binding
 * point 31. Nothing happens until TerrainVertexShader has patched a shader. Matrices are shared as
 * Snapshot instances, so unchanged inputs are found by identity and the upload is skipped.
 */
package dev.vector.fabric;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Tracks projection and view matrices written into buffers and uploads their product to the
 * {@code VectorsMvpBlock} uniform block used by the rewritten terrain shader.
 */
public final class VertexMatrices {
    private VertexMatrices() {}

    /**
     * Holds its own copy of the matrix. Reusing one instance for equal matrices lets apply compare
     * inputs by reference.
     */
    private record Snapshot(Matrix4f matrix) {}
    private record Span(long start, long end, Snapshot snapshot) {}
    /**
     * Caps: 128 spans per buffer, and 512 entries in each map. Reaching a cap clears that whole
     * collection.
     */
    private static final int MAX_SPANS = 128, MAX_PROGRAMS = 512;
    /**
     * Keys are weak, so a buffer's spans vanish once the buffer object is otherwise unreachable.
     */
    private static final WeakHashMap<Object, ArrayList<Span>> MATRICES = new WeakHashMap<>();
    private static final IdentityHashMap<Object, int[]> SLOTS = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, Binding> PROGRAMS = new IdentityHashMap<>();
    private static final Matrix4f READ = new Matrix4f();
    private static Snapshot lastSnapshot;
    public static long optimizedDraws, fallbackDraws, uploads;
    public static long missingProjections, missingViews, ownedBufferBytes;

    // std140 VectorsMvpBlock{mat4 VectorsTerrainMvp; int VectorsTerrainMvpEnabled; pad[3]}.
    private static final class Binding {
        final int buffer;
        final ByteBuffer bytes;
        Snapshot view, projection;
        int mode = -1;
        final Matrix4f combined = new Matrix4f();
        Binding(int program) {
            // A program without the block gets -1. buffer 0 then marks the binding as unpatched,
            // and binds return early.
            int block = GL31C.glGetUniformBlockIndex(program, "VectorsMvpBlock");
            if (block == -1) { buffer = 0; bytes = null; return; }
            GL31C.glUniformBlockBinding(program, block, 31);
            buffer = GL15C.glGenBuffers();
            // 80 zeroed bytes: 64 for the mat4, 4 for the flag and 12 of std140 padding.
            bytes = MemoryUtil.memCalloc(80).order(ByteOrder.nativeOrder());
            ownedBufferBytes += 80L;
        }
        void close() {
            if (buffer != 0) {
                if (boundMvp == buffer) endPass();
                GL15C.glDeleteBuffers(buffer);
                MemoryUtil.memFree(bytes);
                ownedBufferBytes -= 80L;
            }
        }
    }

    private static Snapshot snapshot(Matrix4fc matrix) {
        // Returns the previous Snapshot when the matrix is equal, so repeated captures of one
        // matrix share a single instance.
        if (lastSnapshot == null || !lastSnapshot.matrix.equals(matrix)) lastSnapshot = new Snapshot(new Matrix4f(matrix));
        return lastSnapshot;
    }

    public static void capture(Object buffer, long offset, Matrix4fc matrix) { captureRange(buffer, offset, offset + 64L, matrix); }
    public static void captureRange(Object buffer, long start, long end, Matrix4fc matrix) {
        if (!TerrainVertexShader.snapshotsNeeded || buffer == null || end - start < 64L) return;
        if (MATRICES.size() >= MAX_PROGRAMS) MATRICES.clear();
        ArrayList<Span> spans = MATRICES.computeIfAbsent(buffer, key -> new ArrayList<>());
        boolean valid = matrix != null && matrix.isFinite(); Snapshot snapshot = null;
        // Returns early if this exact range already holds an equal matrix. Otherwise it borrows an
        // equal matrix's Snapshot from any other span.
        for (Span span : spans) {
            if (valid && span.start == start && span.end == end && span.snapshot.matrix.equals(matrix)) return;
            if (valid && span.snapshot.matrix.equals(matrix)) snapshot = span.snapshot;
        }
        if (valid && snapshot == null) snapshot = snapshot(matrix);
        // Cut the new range out of any overlapping spans, keeping their remainders.
        for (int i = spans.size() - 1; i >= 0; i--) {
            Span old = spans.get(i);
            if (old.end <= start || old.start >= end) continue;
            spans.remove(i);
            if (old.start < start) spans.add(new Span(old.start, start, old.snapshot));
            if (old.end > end) spans.add(new Span(end, old.end, old.snapshot));
        }
        if (spans.size() >= MAX_SPANS) spans.clear();
        // An invalid matrix still clears the overlapped ranges, so later lookups there find
        // nothing rather than an outdated matrix.
        if (valid) spans.add(new Span(start, end, snapshot));
    }
    public static void capture64(Object buffer, long offset, ByteBuffer data) {
        if (!TerrainVertexShader.snapshotsNeeded || data.remaining() != 64) return;
        // JOML reads from the buffer's position without moving it. READ is scratch reused on each
        // call; captureRange keeps only copies or existing Snapshots.
        READ.set(data.position(), data); capture(buffer, offset, READ);
    }
    private static Snapshot find(Object buffer, long offset) {
        ArrayList<Span> spans = MATRICES.get(buffer); if (spans == null) return null;
        // Searches from the end and needs a whole matrix inside the span. For [128,256), offsets
        // 128 through 192 match and 200 does not.
        for (int i = spans.size() - 1; i >= 0; i--) {
            Span span = spans.get(i)
                ; if (offset >= span.start && offset <= span.end - 64L) return span.snapshot;
        }
        return null;
    }

    /** Looks up the captured projection and view matrices, then applies the per-program state. */
    public static void bind(Object program, int id, Object projectionBuffer, long projectionOffset,
                            Object viewBuffer, long viewOffset) {
        if (!TerrainVertexShader.snapshotsNeeded) return;
        Binding binding = binding(program, id); if (binding.buffer == 0) return;
        // With the shader switch off, the flag is uploaded as zero, so the patched shader takes
        // its fallback.
        if (!TerrainVertexShader.enabled()) { apply(binding, null, null); return; }
        Snapshot projection = projectionBuffer == null ? null : find(projectionBuffer, projectionOffset);
        Snapshot view = viewBuffer == null ? null : find(viewBuffer, viewOffset);
        if (projection == null) missingProjections++;
        if (view == null) missingViews++;
        apply(binding, projection, view);
    }

    /** Variant taking the projection and view matrices directly from float buffers. */
    public static void bindLegacy(Object program, int id, FloatBuffer projectionBuffer, FloatBuffer viewBuffer) {
        if (!TerrainVertexShader.snapshotsNeeded) return;
        Binding binding = binding(program, id); if (binding.buffer == 0) return;
        if (projectionBuffer == null || viewBuffer == null
                || projectionBuffer.capacity() < 16 || viewBuffer.capacity() < 16) {
            apply(binding, null, null); return;
        }
        // Reads 16 floats from index 0. The binding's previous Snapshots are reused when equal, so
        // apply sees the same instances and skips the upload.
        LEGACY_PROJECTION.set(0, projectionBuffer); LEGACY_VIEW.set(0, viewBuffer);
        apply(binding, binding.projection != null && binding.projection.matrix.equals(LEGACY_PROJECTION)
            ? binding.projection : snapshot(LEGACY_PROJECTION),
            binding.view != null && binding.view.matrix.equals(LEGACY_VIEW)
            ? binding.view : snapshot(LEGACY_VIEW));
    }

    private static Binding binding(Object program, int id) {
        Binding binding = PROGRAMS.get(program);
        if (binding == null) {
            // At the cap, every binding's GL buffer and native memory are freed before the map is
            // cleared.
            if (PROGRAMS.size() >= MAX_PROGRAMS) { for (Binding old : PROGRAMS.values()) old.close(); PROGRAMS.clear(); boundMvp = 0; }
            binding = new Binding(id); PROGRAMS.put(program, binding);
        }
        return binding;
    }

    private static void apply(Binding binding, Snapshot projection, Snapshot view) {
        boolean enabled = TerrainVertexShader.enabled() && projection != null && view != null;
        boolean changed = false;
        if (enabled && (binding.projection != projection || binding.view != view)) {
            // New instances with equal values skip the multiply. changed then stays false, and
            // only a mode change uploads.
            boolean same = binding.projection != null && binding.view != null
                && binding.projection.matrix.equals(projection.matrix) && binding.view.matrix.equals(view.matrix);
            if (!same) {
                binding.combined.set(projection.matrix).mul(view.matrix);
                // A non-finite product falls back for this bind and forgets the stored inputs, so
                // the next bind recomputes.
                if (!binding.combined.isFinite()) { enabled = false; binding.projection = binding.view = null; } else changed = true;
            }
            if (enabled) { binding.projection = projection; binding.view = view; }
        }
        int mode = enabled ? 1 : 0;
        if (binding.mode != mode || changed) {
            // When mode is 0, the matrix bytes are whatever combined last held; the shader ignores
            // them then.
            binding.combined.get(0, binding.bytes);
            binding.bytes.putInt(64, mode); binding.bytes.position(0).limit(80);
            // GL_UNIFORM_BUFFER and index 31 match the glBindBufferBase call below and the block
            // binding set in Binding.
            GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, binding.buffer); GL15C.glBufferData(GL31C.GL_UNIFORM_BUFFER, binding.bytes, GL15C.GL_STREAM_DRAW);
            GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0); binding.mode = mode; uploads++;
        }
        if (boundMvp != binding.buffer) {
            GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, 31, binding.buffer); boundMvp = binding.buffer;
        }
        if (enabled) { if (optimizedDraws++ == 0) LoggerFactory.getLogger("Vectors/Vertex").info("VECTORS-VERTEX active: UBO combined matrix"); }
        else fallbackDraws++;
    }

    private static int boundMvp, savedBinding; private static long savedOffset, savedSize;
    public static void endPass() {
        // Resetting boundMvp makes the next apply attach its buffer again.
        if (boundMvp == 0) return; GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, 31, 0); boundMvp = 0;
    }
    private static final Matrix4f LEGACY_VIEW = new Matrix4f(), LEGACY_PROJECTION = new Matrix4f();
    /** Per-program cache of uniform slot indices. */
    public static int[] slots(Object program) { return SLOTS.get(program); }
    public static void slots(Object program, int[] slots) {
        if (SLOTS.size() >= MAX_PROGRAMS) SLOTS.clear();
        SLOTS.put(program, slots);
    }

    public static void forget(Object program) {
        // Frees the program's GL buffer and native memory and drops its cached slots.
        Binding binding = PROGRAMS.remove(program); if (binding != null) binding.close(); SLOTS.remove(program);
    }
    public static void releaseBuffer(Object buffer) {
        MATRICES.remove(buffer);
    }
}
