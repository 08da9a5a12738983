/*
 * Computes a weighted average of the 216 vectors in a 6x6x6 integer grid around a position. A
 * caller-supplied fetcher provides each grid vector, and a kernel array supplies the per-axis
 * weights. Buffers are reused per thread, and a busy flag makes nested calls on one thread
 * allocate their own. Taps are summed field by field when every one is exactly a Vec3; otherwise
 * they go through Vec3 method calls. The tap array is cleared afterwards so no fetched vectors
 * stay referenced.
 */
package dev.vector.fabric.terrain;

import java.util.Arrays;

import net.minecraft.util.CubicSampler;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Primitive 6x6x6 neighbourhood sampler used in place of {@link CubicSampler}'s object-based blend.
 */
public final class PrimitiveSampler1211 {

    /**
     * Marker interface.
     */
    public interface Applied {
    }

    /**
     * Whether the primitive sampler is in use; disabled by the {@code vectors.disablePrimitiveSampler} property.
     */
    public static volatile boolean active = !Boolean.getBoolean("vectors.disablePrimitiveSampler");

    /** Per-thread tap and weight buffers; taps that are not plain {@link Vec3}s use the generic path. */
    private static final class Scratch {

        /**
         * Filled in x, then y, then z order; both summation loops read taps back in that same
         * order, so idx always matches tap (x, y, z).
         */
        final Vec3[] taps = new Vec3[216]; // 6³
        final double[] wx = new double[6];

        final double[] wy = new double[6];

        final double[] wz = new double[6];

        /**
         * True while a sample call owns these buffers; without it a nested call through the
         * fetcher would overwrite taps still in use.
         */
        boolean busy;
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private PrimitiveSampler1211() {
    }

    /**
     * Weighted blend of the 6x6x6 taps around {@code position}. A reentrant call on the same
     * thread gets its own scratch buffers.
     */
    public static Vec3 sample(final Vec3 position, final CubicSampler.Vec3Fetcher fetcher, final double[] kernel) {
        Scratch c = SCRATCH.get();
        // The fresh Scratch is never stored in the ThreadLocal, so it is dropped when this call
        // ends.
        if (c.busy) c = new Scratch();
        c.busy = true;
        try {
            final int bx = Mth.m_14107_(position.m_7096_());
            final int by = Mth.m_14107_(position.m_7098_());
            final int bz = Mth.m_14107_(position.m_7094_());
            // Offsets of the position from the base cell on each axis; they pick each axis weight
            // below.
            final double fx = position.m_7096_() - bx;
            final double fy = position.m_7098_() - by;
            final double fz = position.m_7094_() - bz;
            boolean plain = true;
            int idx = 0;
            for (int x = 0; x < 6; ++x) {
                for (int y = 0; y < 6; ++y) {
                    for (int z = 0; z < 6; ++z) {
                        // Each axis spans offsets -2 to +3 from the base cell; with bx = 10 the
                        // taps cover x = 8 through 13.
                        final Vec3 raw = fetcher.m_130041_(bx - 2 + x, by - 2 + y, bz - 2 + z);
                        c.taps[idx++] = raw;
                        // Exact class comparison: any subclass of Vec3 sends the whole sample down
                        // the generic path, since the fast path reads fields directly.
                        if (raw.getClass() != Vec3.class) plain = false;
                    }
                }
            }
            for (int i = 0; i < 6; ++i) {
                // Weight i combines kernel[i + 1] and kernel[i], so the kernel needs at least
                // seven entries; one set of six weights per axis serves all 36 taps sharing that
                // index.
                c.wx[i] = Mth.m_14139_(fx, kernel[i + 1], kernel[i]);
                c.wy[i] = Mth.m_14139_(fy, kernel[i + 1], kernel[i]);
                c.wz[i] = Mth.m_14139_(fz, kernel[i + 1], kernel[i]);
            }

            // Sum of all 216 weight products; dividing by it at the end normalises the blend.
            double total = 0.0;
            idx = 0;
            if (!plain) {
                // Generic path: builds the sum with Vec3 method calls, allocating a new vector for
                // each tap.
                Vec3 sum = Vec3.f_82478_;
                for (int x = 0; x < 6; ++x) {
                    for (int y = 0; y < 6; ++y) {
                        for (int z = 0; z < 6; ++z) {
                            final double weight = c.wx[x] * c.wy[y] * c.wz[z];
                            total += weight;
                            sum = sum.m_82549_(c.taps[idx++].m_82490_(weight));
                        }
                    }
                }
                return sum.m_82490_(1.0 / total);
            }
            double sx = 0.0;
            double sy = 0.0;
            double sz = 0.0;
            for (int x = 0; x < 6; ++x) {
                final double wxVal = c.wx[x];
                for (int y = 0; y < 6; ++y) {
                    // wx * wy is hoisted out of the z loop; the product is evaluated in the same
                    // left-to-right order as the generic path, so both paths give identical
                    // weights.
                    final double wxy = wxVal * c.wy[y];
                    for (int z = 0; z < 6; ++z) {
                        final double weight = wxy * c.wz[z];
                        total += weight;
                        final Vec3 t = c.taps[idx++];
                        sx += t.f_82479_ * weight;
                        sy += t.f_82480_ * weight;
                        sz += t.f_82481_ * weight;
                    }
                }
            }
            // One reciprocal multiplied into three components instead of three divisions.
            final double inv = 1.0 / total;
            return new Vec3(sx * inv, sy * inv, sz * inv);
        } finally {
            // Runs even when the fetcher throws, so the buffer is released; left set, every later
            // call on this thread would allocate a new Scratch.
            c.busy = false;
            // Clearing drops references to the fetched vectors between calls.
            Arrays.fill(c.taps, null);
        }
    }
}
