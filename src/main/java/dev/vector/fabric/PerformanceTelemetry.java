/*
 * begin and end bracket each frame's render work. While diagnostics are on and a level is loaded,
 * begin counts frames and opens a thread CPU-time window. On every 64th frame it also records a
 * wall-clock start that end adds to a running sum. At most once per second, end publishes averages
 * into the public fields and reads the compile queue size and free buffer count. A value of -1
 * means unknown, and timing shows it as a dash.
 */
package dev.vector.fabric;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/** Measures render thread timing and chunk compile queue state while diagnostics are enabled. */
public final class PerformanceTelemetry {
    private final ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
    public final AtomicLong cancelledTasks = new AtomicLong();
    public final AtomicLong compilationCount = new AtomicLong(),
            compilationNanos = new AtomicLong(), timedCompilations = new AtomicLong();
    /**
     * frame only ever increases. windowFrames counts frames in the current CPU window, while
     * wallSum and samples accumulate the sampled wall times.
     */
    private long frame, cpuWindowStart = -1, startWall, lastPublish, windowFrames, wallSum;
    private int samples;

    public boolean sampling;
    public double renderCpuMs = -1, renderWallMs = -1, gpuMs = -1;
    public int queued, freeBuffers;

    public void resetWindow() {
        cpuWindowStart = -1; wallSum = 0; windowFrames = 0; samples = 0;
        sampling = false; lastPublish = 0; gpuMs = -1; renderWallMs = -1; renderCpuMs = -1;
    }

    public void begin() {
        VectorClient v = VectorClient.INSTANCE;
        boolean enabled = v != null && v.config().diagnostics && Minecraft.getInstance().level != null;
        // When disabled, the window is discarded, so re-enabling starts fresh averages.
        if (!enabled) {
            cpuWindowStart = -1;
            windowFrames = 0;
            samples = 0;
            wallSum = 0;
        } else {
            windowFrames++;
            if (cpuWindowStart < 0 && cpu.isCurrentThreadCpuTimeSupported() &&
                    cpu.isThreadCpuTimeEnabled()) {
                cpuWindowStart = cpu.getCurrentThreadCpuTime();
            }
        }
        // Sample wall time on every 64th frame only.
        sampling = v != null && v.config().diagnostics && Minecraft.getInstance().level != null &&
                (++frame & 63L) == 0;
        if (sampling) {
            startWall = System.nanoTime();
        }
    }
    public void end() {
        if (!sampling) {
            return;
        }
        wallSum += System.nanoTime() - startWall;
        samples++;
        long now = System.nanoTime();
        // Less than a second has passed since the last publish, so the sums keep accumulating.
        if (now - lastPublish < 1_000_000_000L) {
            return;
        }
        // Averages only the sampled frames; for example, 4 samples totalling 20,000,000 ns give
        // 5.0 ms.
        renderWallMs = wallSum / (samples * 1_000_000.0);
        long cpuNow = cpuWindowStart < 0 ? -1 : cpu.getCurrentThreadCpuTime();
        // CPU time is averaged over every frame in the window, not only the sampled ones; for
        // example, 300,000,000 ns over 60 frames gives 5.0 ms. The current reading then starts the
        // next window.
        renderCpuMs = cpuNow < 0 ? -1 : Math.max(0L, cpuNow - cpuWindowStart) / (windowFrames * 1_000_000.0);
        cpuWindowStart = cpuNow;
        windowFrames = 0;
        SectionRenderDispatcher dispatcher = Minecraft.getInstance().levelRenderer.sectionRenderDispatcher();
        if (dispatcher != null) { queued = dispatcher.getCompileQueueSize(); freeBuffers = dispatcher.getFreeBufferCount(); }
        samples = 0;
        wallSum = 0;
        lastPublish = now;
    }

    /**
     * Negative values are the unknown marker; other values get three decimals in the root locale.
     */
    public String timing(double value) { return value < 0 ? "—" : String.format(Locale.ROOT, "%.3f ms", value); }
}
