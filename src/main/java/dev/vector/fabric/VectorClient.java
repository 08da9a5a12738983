/*
 * Client-side controller that times frames, keeps a FrameHistory and, about once a second,
 * computes FrameStatistics on one background thread. Results are applied back on the client
 * thread, where they drive the adaptive controller and render distance. It also runs benchmarks,
 * loads and saves reports, registers the open key and the options-screen button, and resets its
 * state when the level object changes or a config is committed. `onInitializeClient` must run
 * first, because it sets `INSTANCE`, `configs` and `openKey`. `statisticsEpoch` is the shared
 * invalidation token: every reset increments it, so results computed for older data are discarded.
 */
package dev.vector.fabric;

import com.mojang.blaze3d.platform.InputConstants;

import dev.vector.core.AdaptiveController;
import dev.vector.core.Benchmark;
import dev.vector.core.ConfigManager;
import dev.vector.core.FrameHistory;
import dev.vector.core.FrameStatistics;
import dev.vector.core.LegacyConfigMigration;
import dev.vector.core.VectorConfig;
import dev.vector.core.VectorPlatform;
import dev.vector.fabric.gui.VectorScreen;
import dev.vector.fabric.platform.NeoPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.LoggerFactory;

public final class VectorClient implements VectorPlatform {
    public static VectorClient INSTANCE;
    public ConfigManager configs;
    public final FrameHistory history = new FrameHistory(); public final AdaptiveController controller = new AdaptiveController(); public final Benchmark benchmark = new Benchmark(); public final RenderOptimizationAdapter render = new RenderOptimizationAdapter(); public final MinecraftSettingsAdapter graphics = new MinecraftSettingsAdapter(); public final PerformanceTelemetry telemetry = new PerformanceTelemetry(); public final List<Benchmark.Report> reports = new ArrayList<>();
    public FrameStatistics stats = FrameStatistics.calculate(new double[0]); public String message = ""; public KeyMapping openKey;
    /**
     * One worker with a one-slot queue and DiscardOldestPolicy: when a calculation is still
     * running, a newer submission replaces any queued one, so the backlog never exceeds one task.
     * The daemon thread does not keep the JVM alive.
     */
    private final ThreadPoolExecutor statistics = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), task -> { var thread = new Thread(task, "Vectors statistics"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.DiscardOldestPolicy()); private long statisticsEpoch, lastFrame, lastStats, worldReady, lastBenchmarkCheck; private Object lastWorld; private boolean collectingHistory, measuringFrames; public long statisticsSubmissions; public boolean frameRequested, diagnosticsRequested;
    /**
     * When any of these three mod ids is loaded, level-change detection and the measurement flags
     * move from frame() to refreshRuntime, which runs on each tick and on commit.
     */
    private static final boolean COMPAT_RENDERER = NeoPlatform.isLoaded("sodium") || NeoPlatform.isLoaded("iris") || NeoPlatform.isLoaded("opal");
    private boolean neoStarted, neoStopped;
    public VectorConfig config() { return configs.get(); }
    /**
     * Answers true before configs is created.
     */
    public boolean rgssSkipZeroContributionEnabled() { return configs == null || configs.get().rgssSkipZeroContribution; }

    /**
     * A failed legacy copy is logged and ignored; the config manager is still created at
     * vectors.json.
     */
    public void onInitializeClient() { INSTANCE = this; try { LegacyConfigMigration.copy(NeoPlatform.configDir()); } catch (IOException failure) { LoggerFactory.getLogger("Vectors").warn("Legacy configuration copy failed; originals retained", failure); } configs = new ConfigManager(NeoPlatform.configDir().resolve("vectors.json")); openKey = new KeyMapping("key.vectors.open", InputConstants.Type.KEYSYM, 297, KeyMapping.Category.register(Identifier.fromNamespaceAndPath("vectors", "controls"))); }
    /**
     * The neoStarted guard makes submission startup and report loading happen on the first tick
     * only.
     */
    public void neoTick() { var mc = Minecraft.getInstance(); if (!neoStarted) { neoStarted = true; NvidiaSubmission.start(config().nvidiaSynchronousSubmission); loadReports(); }
        while (openKey.consumeClick()) if (mc.gui.screen() == null) mc.gui.setScreen(new VectorScreen(null));
        if (COMPAT_RENDERER) refreshRuntime(mc); }
    /**
     * The button sits at the top right: on a screen 427 wide, x = 427 − 70 = 357, and its width of
     * 64 leaves a 6-pixel margin.
     */
    public void neoScreen(ScreenEvent.Init.Post event) { var screen = event.getScreen(); if (screen instanceof OptionsScreen) event.addListener(Button.builder(Component.literal("Vectors"), b -> Minecraft.getInstance().gui.setScreen(new VectorScreen(screen))).bounds(screen.width - 70, 4, 64, 20).build()); }
    /**
     * The neoStopped guard makes shutdown run at most once.
     */
    public void neoStop() { if (neoStopped) return; neoStopped = true; NvidiaSubmission.stop(); graphics.restore(); statistics.shutdownNow(); ChunkWorkers.stop(); configs.close(); }
    /**
     * File names are millisecond timestamps written by frame(), so reverse string order lists the
     * newest first and the limit keeps 20. Unreadable or incomplete reports are skipped, and the
     * results are added on the client thread, so `reports` is only touched there.
     */
    private void loadReports() { var dir = NeoPlatform.configDir().resolve("vectors/benchmarks"); var t = new Thread(() -> { try (var files = Files.exists(dir) ? Files.list(dir) : Stream.<Path>empty()) { var found = files.filter(p -> p.toString().endsWith(".json")).sorted(Comparator.reverseOrder()).limit(20).map(p -> { try { return ConfigManager.JSON.fromJson(Files.readString(p), Benchmark.Report.class); } catch (Exception unreadable) { return null; } }).filter(r -> r != null && r.timestamp() != null && r.environment() != null && r.config() != null && r.statistics() != null && r.statistics().samples() > 0 && Double.isFinite(r.statistics().averageMs())).toList(); Minecraft.getInstance().execute(() -> reports.addAll(found)); } catch (Exception e) { notifyUser(e.toString()); } }, "Vectors reports"); t.setDaemon(true); t.start(); }
    private void refreshRuntime(Minecraft mc) { var c = config(); diagnosticsRequested = c.diagnostics;
        // A new level object, including null on leaving a world, resets timing, statistics,
        // controller, graphics and benchmark, and bumps the epoch.
        if (mc.level != lastWorld) { lastWorld = mc.level; worldReady = System.nanoTime(); statisticsEpoch++; stats = FrameStatistics.calculate(new double[0]); history.clear(); lastFrame = 0; render.reset(); controller.reset(); graphics.restore(); benchmark.cancel(); telemetry.resetWindow(); }
        // Mirrors the history-or-frames condition in frame(), so the two paths agree on when
        // measurement is needed.
        boolean overlayVisible = c.overlay && (!c.overlayHideScreens || mc.gui.screen() == null); boolean wanted = mc.gui.screen() instanceof VectorScreen || c.adaptive || c.debug || (overlayVisible && (c.overlayAverage || c.overlayLow)) || benchmark.running() || (overlayVisible && (c.overlayFps || c.overlayFrameTime));
        // When measurement stops being wanted, clearing lastFrame keeps the idle gap from becoming
        // one huge frame later, and dropping history discards stale samples.
        if (frameRequested && !wanted) { lastFrame = 0; measuringFrames = false; if (collectingHistory) { collectingHistory = false; statisticsEpoch++; history.clear(); stats = FrameStatistics.calculate(new double[0]); } }
        frameRequested = wanted; }
    /**
     * `collectHistory` decides whether samples are stored for statistics; `frames` decides whether
     * frame time is measured at all, for example only for the FPS overlay.
     */
    public void frame() { var mc = Minecraft.getInstance(); var c = config(); boolean ui = mc.gui.screen() instanceof VectorScreen; boolean overlayVisible = c.overlay && (!c.overlayHideScreens || mc.gui.screen() == null); boolean collectHistory = ui || c.adaptive || c.debug || (overlayVisible && (c.overlayAverage || c.overlayLow)); boolean frames = collectHistory || benchmark.running() || (overlayVisible && (c.overlayFps || c.overlayFrameTime));
        if (!COMPAT_RENDERER && mc.level != lastWorld) { lastWorld = mc.level; worldReady = System.nanoTime(); statisticsEpoch++; stats = FrameStatistics.calculate(new double[0]); this.history.clear(); lastFrame = 0; render.reset(); controller.reset(); graphics.restore(); benchmark.cancel(); telemetry.resetWindow(); }
        // Toggling collection empties the history and bumps the epoch, so a calculation already in
        // flight is ignored when it returns.
        if (collectHistory != collectingHistory) { collectingHistory = collectHistory; statisticsEpoch++; this.history.clear(); stats = FrameStatistics.calculate(new double[0]); lastStats = System.nanoTime(); }
        if (!frames) { if (measuringFrames) lastFrame = 0; measuringFrames = false; return; }
        measuringFrames = true;
        long now = System.nanoTime(); boolean live = mc.level != null && mc.gui.overlay() == null && mc.isWindowActive() && !mc.isPaused();
        // The first frame after a reset gives 0 ms and is skipped by the `ms > 0` test; from
        // lastFrame = 1_000_000_000 to now = 1_016_666_667 ns it gives 16.67 ms.
        double ms = lastFrame == 0 ? 0 : (now - lastFrame) / 1_000_000.0; lastFrame = now;
        // Without history collection only the latest value is kept, which is enough for an
        // instantaneous readout.
        if (live && ms > 0) { if (collectHistory) this.history.add(now, ms); else this.history.setLatest(ms);
            // Opening any screen cancels a running benchmark. A finished report goes to the front
            // of the list, the list is trimmed to 20, and the report is written under a
            // millisecond file name with the outcome reported asynchronously.
            if (benchmark.running()) { if (mc.gui.screen() != null) { benchmark.cancel(); notifyUser("Benchmark cancelled: screen opened"); } else { var report = benchmark.sample(now, ms); if (report != null) { reports.addFirst(report); while (reports.size() > 20) reports.removeLast(); configs.writeReport(NeoPlatform.configDir().resolve("vectors/benchmarks/" + System.currentTimeMillis() + ".json"), report).whenComplete((ignored, e) -> notifyUser(e == null ? "Benchmark saved" : "Report error: " + e.getMessage())); } } }
        } else if (!live) { lastFrame = 0; if (benchmark.running()) { benchmark.cancel(); notifyUser("Benchmark cancelled: world paused, loading or unfocused"); } }
        // The benchmark environment is checked at most once per second.
        if (benchmark.running() && now - lastBenchmarkCheck >= 1_000_000_000L) { lastBenchmarkCheck = now; benchmark.checkEnvironment(environment(), c); }
        // Inputs are captured here so the background task needs no shared state. Adaptive control
        // also gets a 5-second window. Eligibility requires 10 s since the level changed, no
        // benchmark, and either no target or a frame limit at least as high as targetFps.
        if (collectHistory && now - lastStats >= 1_000_000_000L) { lastStats = now; var samples = this.history.snapshot(now, config().historySeconds); var recent = config().adaptive ? this.history.snapshot(now, 5) : null; long epoch = statisticsEpoch; var currentConfig = config(); boolean eligible = live && mc.gui.screen() == null && now - worldReady > 10_000_000_000L && !benchmark.running() && (config().targetFps == 0 || mc.options.framerateLimit().get() >= config().targetFps); statisticsSubmissions++;
            // The calculation runs on the worker thread, and the result is applied on the client
            // thread. It is dropped if the epoch moved or the config object was replaced, compared
            // by identity. Eligibility is rechecked because the screen, focus or pause state may
            // have changed meanwhile.
            statistics.execute(() -> { var result = FrameStatistics.calculate(samples); var adaptiveResult = recent == null ? result : FrameStatistics.calculate(recent); mc.execute(() -> { if (epoch != statisticsEpoch || currentConfig != config()) return; stats = result; boolean stillEligible = eligible && mc.gui.screen() == null && mc.gui.overlay() == null && mc.isWindowActive() && !mc.isPaused() && !benchmark.running(); if (currentConfig.adaptive) { controller.update(System.nanoTime(), adaptiveResult, currentConfig, stillEligible); graphics.tuneDistance(currentConfig.autoRenderDistance && stillEligible, controller.quality(), currentConfig.minRenderDistance); } }); });
            // stats here still holds the last applied result, not this submission's, which is
            // still pending.
            if (config().debug) LoggerFactory.getLogger("Vectors").info("Samples={} p95={} quality={} skipped={}/{}/{}", stats.samples(), stats.p95(), controller.quality(), render.entitiesSkipped, render.blocksSkipped, render.particlesSkipped); } }
    /**
     * The epoch is bumped before the new config is set, so results computed under the old settings
     * are discarded; the controller and graphics then start again from the restored state.
     */
    public void commit(VectorConfig c) { statisticsEpoch++; telemetry.resetWindow(); configs.set(c); if (COMPAT_RENDERER) refreshRuntime(Minecraft.getInstance()); NvidiaSubmission.update(config().nvidiaSynchronousSubmission); ChunkWorkers.update(config().chunkWorkers); controller.reset(); graphics.restore(); }
    /**
     * The screen is closed after starting, because an open screen would cancel the benchmark on
     * the next measured frame.
     */
    public void startBenchmark() { var mc = Minecraft.getInstance(); if (mc.level == null) { notifyUser("Join a world before benchmarking"); return; } benchmark.start(System.nanoTime(), config().benchmarkSeconds, environment(), config()); mc.gui.setScreen(null); if (COMPAT_RENDERER) refreshRuntime(mc); notifyUser("Benchmark: five-second warm-up, then measurement"); }
    public Map<String, String> installedMods() { return Compatibility.installed(); }
    public String environment() { var mc = Minecraft.getInstance(); return "Minecraft " + NeoPlatform.version("minecraft") + " | " + (mc.level == null ? "menu" : String.valueOf(mc.level.dimension().identifier())) + " | " + graphics.snapshot() + " | mods=" + installedMods(); }
    /**
     * Runs on the client thread; message is always updated, while the chat line is added only when
     * a player exists.
     */
    public void notifyUser(String text) { Minecraft.getInstance().execute(() -> { message = text; if (Minecraft.getInstance().player != null) Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(Component.literal("Vectors: " + text)); }); }
    /**
     * Counts enabled feature groups, 0 to 4: particles always count, and the other three count
     * only when shaders() is false. Particles and entities on without shaders gives 2.
     */
    public int operational() { return (config().particles ? 1 : 0) + (Compatibility.shaders() ? 0 : (config().entities ? 1 : 0) + ((config().blockEntities || config().hiddenChests) ? 1 : 0) + (config().weather ? 1 : 0)); }
}
