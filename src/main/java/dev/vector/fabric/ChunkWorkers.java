/*
 * Supplies chunk-section compile executors that share one fixed-size thread pool, and falls back
 * to the caller's own executor when the pool can't be used. choose creates and sizes the pool on
 * its first call. It then wraps each caller in a Drain that forwards work to the pool, and the
 * returned release closes that Drain. Each Drain keeps at most workers runner tasks on the pool,
 * and a runner keeps running the latest command while it is signalled or hasWork reports work.
 * When a runner ends it kicks every registered Drain so the freed slot can be reused, and stop
 * closes all Drains and shuts the pool down.
 */
package dev.vector.fabric;

import dev.vector.fabric.platform.NeoPlatform;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.TracingExecutor;
import net.minecraft.client.renderer.SectionBufferBuilderPool;

public final class ChunkWorkers {
    private static ThreadPoolExecutor pool;
    private static boolean initialized;
    /**
     * Fixed at class load. It is true only when Sodium is absent and no shader loader is present;
     * when false, workers stays 0 and no pool is ever created.
     */
    private static final boolean NATIVE_BACKEND = !NeoPlatform.isLoaded("sodium") && !Compatibility.shaders();
    /**
     * Registry of live Drains. Runner threads iterate it in run's finally block while choose and
     * close add and remove entries, which a copy-on-write list tolerates.
     */
    private static final CopyOnWriteArrayList<Drain> drains = new CopyOnWriteArrayList<>();

    public static boolean nativeBackend() {
        return NATIVE_BACKEND;
    }
    /**
     * The per-Drain concurrency cap that Drain.kick reads. It is set by choose and update, and a
     * value of 0 means callers keep their own executor.
     */
    public static int workers;

    public record Binding(TracingExecutor executor, Runnable release) {}

    /**
     * Synchronized, so the pool is created once and the registry size check and add can't
     * interleave.
     */
    public static synchronized Binding choose(TracingExecutor vanilla,
                                              SectionBufferBuilderPool buffers,
                                              BooleanSupplier hasWork) {
        VectorClient v = VectorClient.INSTANCE;
        if (v == null) return new Binding(vanilla, () -> {});
        if (!initialized) {
            initialized = true;
            int requested = v.config().chunkWorkers;
            // Two processors are left free, with a minimum of one. For example, with 8 processors,
            // a request of 8 and 4 free section buffers, the limit is 6 and the result is min(8,
            // min(6, 4)) = 4 workers.
            int limit = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
            workers = nativeBackend()
                    ? Math.min(requested, Math.min(limit, buffers.getFreeBufferCount()))
                    : 0;
            if (workers > 0) {
                AtomicInteger sequence = new AtomicInteger();
                // Setting core equal to maximum with zero keep-alive gives a fixed pool. The
                // bounded queue holds at least 4 entries and otherwise twice the worker count, and
                // with AbortPolicy a full queue makes execute throw; kick treats that as busy.
                pool = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(Math.max(4, workers * 2)),
                        task -> {
                            Thread t = new Thread(task, "Vectors chunk " + sequence.incrementAndGet());
                            t.setDaemon(true);
                            return t;
                        }, new ThreadPoolExecutor.AbortPolicy());
            }
        }
        // With no pool, or 16 Drains already registered, the caller keeps its own executor and
        // gets a release that does nothing.
        if (pool == null || drains.size() >= 16) {
            return new Binding(vanilla, () -> {});
        }
        Drain drain = new Drain(hasWork);
        drains.add(drain);
        return new Binding(new TracingExecutor(drain), drain::close);
    }

    public static synchronized void update(int requested) {
        VectorClient v = VectorClient.INSTANCE;
        if (v == null || !nativeBackend()) return;
        if (pool == null) {
            return;
        }
        int cpus = Runtime.getRuntime().availableProcessors();
        int limit = Math.max(1, cpus);
        // The target is clamped to the processor count. Non-positive or unchanged targets return
        // without resizing, so the pool never drops to zero threads.
        int target = requested <= 0 ? 0 : Math.min(requested, limit);
        if (target == workers) return;
        if (target <= 0) return;
        workers = target;
        // Resize in an order that keeps core <= maximum at every step.
        if (target > pool.getMaximumPoolSize()) { pool.setMaximumPoolSize(target); pool.setCorePoolSize(target); }
        else { pool.setCorePoolSize(target); pool.setMaximumPoolSize(target); }
    }

    public static int active() { return pool == null ? 0 : pool.getActiveCount(); }
    public static void stop() {
        for (Drain drain : drains) drain.close();
        if (pool != null) pool.shutdownNow();
    }

    /**
     * An ExecutorService adapter with no queue of its own. execute keeps only the most recent
     * command, so a submission that no runner has yet picked up is replaced by the next one.
     */
    private final static class Drain extends AbstractExecutorService {
        private final BooleanSupplier hasWork;
        /**
         * signal marks a submission that no runner has consumed yet. running counts this Drain's
         * runner tasks that are queued or executing on the pool.
         */
        private final AtomicBoolean signal = new AtomicBoolean();
        private final AtomicInteger running = new AtomicInteger();
        private volatile Runnable command;
        private volatile boolean open = true;
        /**
         * One method reference is reused, so every pool submission from this Drain passes the same
         * Runnable.
         */
        private final Runnable runner = this::run;

        Drain(BooleanSupplier hasWork) {
            this.hasWork = hasWork;
        }

        @Override
        public void execute(Runnable command) {
            if (!open || pool.isShutdown()) {
                return;
            }
            // The command is stored before the signal is raised, so a runner that sees the signal
            // also reads the new command.
            this.command = command;
            signal.set(true);
            kick();
        }

        private void kick() {
            // Slots are claimed by compare-and-set, and a lost race retries with a fresh count.
            // The loop goes on while hasWork reports work, so one execute can start several
            // runners up to the workers cap.
            while (open && !pool.isShutdown() && (signal.get() || hasWork.getAsBoolean())) {
                int current = running.get();
                if (current >= workers) {
                    return;
                }
                if (!running.compareAndSet(current, current + 1)) {
                    continue;
                }
                try {
                    pool.execute(runner);
                } catch (RejectedExecutionException busy) {
                    // A rejected submission gives back its claimed slot, so running matches the
                    // tasks actually handed to the pool.
                    running.decrementAndGet();
                    return;
                }
            }
        }

        private void run() {
            try {
                // getAndSet consumes the signal. After that, the runner reuses the same command
                // for as long as hasWork stays true.
                while (open && (signal.getAndSet(false) || hasWork.getAsBoolean())) {
                    Runnable task = command;
                    if (task == null) {
                        return;
                    }
                    task.run();
                }
            } finally {
                // Releasing the slot in finally frees it even when a task throws.
                running.decrementAndGet();
                // Wake every drain so pending work can use the freed slot.
                for (Drain drain : drains) {
                    drain.kick();
                }
            }
        }

        @Override
        public void close() {
            // Clearing open stops both the kick and run loops, and removing the Drain stops other
            // runners from kicking it.
            open = false;
            command = null;
            signal.set(false);
            drains.remove(this);
        }

        @Override public void shutdown() { close(); }
        @Override public List<Runnable> shutdownNow() { close(); return List.of(); }
        @Override public boolean isShutdown() { return !open; }
        @Override public boolean isTerminated() { return !open && running.get() == 0; }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            // Polls once per millisecond until the Drain is terminated or the deadline passes,
            // checking for interruption on each round.
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            while (!isTerminated() && System.nanoTime() < deadline) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                LockSupport.parkNanos(1_000_000L);
            }
            return isTerminated();
        }
    }

    private ChunkWorkers() {}
}
