/*
 * Drives the client through Launcher and the game's frame loop to check the jobs that run per
 * frame: the benchmark from start to saved report and its cancellation, frame history feeding the
 * statistics shown on the settings screen, the HUD overlay and adaptive render distance. All tests
 * share the one client started in start, so each begins with inWorld to put the game in a known
 * state. Settings change only through commit, which edits a copy and hands it to the client.
 */
package dev.vector.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vector.core.ConfigManager;
import dev.vector.core.VectorConfig;
import dev.vector.fabric.gui.VectorOverlay;
import dev.vector.fabric.gui.VectorScreen;
import dev.vector.launch.Launcher;
import dev.vector.launch.PortLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's frame-driven jobs, run from the start as the game loop drives them. */
class ClientJobsTest {
    /**
     * Static so that start, which runs once before all tests, can give the client this folder;
     * benchmark reports are written beneath it.
     */
    @TempDir static Path dir;
    static VectorClient v;
    final Minecraft mc = Minecraft.getInstance();

    @BeforeAll static void start() throws Exception { Launcher.start(dir); Launcher.tick(); v = VectorClient.INSTANCE; }

    /** In a world that frames have already seen, with no screen, unpaused and focused. */
    @BeforeEach void inWorld() { if (mc.level == null) mc.level = PortLauncher.world(); mc.gui.setScreen(null); mc.paused = false; mc.windowActive = true; Launcher.frames(20); }

    /**
     * Edits a copy of the current config and commits that copy, so the client sees the change as
     * one committed config rather than having its live object changed under it.
     */
    static void commit(Consumer<VectorConfig> change) { VectorConfig c = ConfigManager.copy(v.config()); change.accept(c); v.commit(c); }

    /**
     * An interrupted sleep becomes an AssertionError, failing the test instead of going on with a
     * half-finished wait.
     */
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); } }

    @Test void benchmarkIsRefusedWithoutAWorldAndWithOneMeasuresAndSavesItsReport() throws Exception {
        // With no level the benchmark does not start, and the reason is left in message.
        mc.level = null; v.startBenchmark(); Launcher.tick();
        assertEquals("Join a world before benchmarking", v.message);
        assertFalse(v.benchmark.running());

        inWorld();
        commit(c -> c.benchmarkSeconds = 15);
        v.startBenchmark(); Launcher.tick();
        assertTrue(v.benchmark.running());
        // Enough frames for the five second warm-up and the fifteen measured seconds, after which
        // saving runs off the frame loop, so the test waits for the message.
        Launcher.frames(20_500);
        Launcher.await(() -> v.message.equals("Benchmark saved"));
        assertEquals("Benchmark saved", v.message);
        assertFalse(v.benchmark.running());
        assertTrue(v.reports.getFirst().statistics().samples() > 100);
        // Exactly one report file, named by digits alone, is expected in the benchmarks folder.
        try (Stream<Path> saved = Files.list(dir.resolve("vectors/benchmarks"))) { assertEquals(1, saved.filter(p -> p.getFileName().toString().matches("\\d+\\.json")).count()); }
    }

    @Test void benchmarkIsCancelledByAScreenAPauseOrLostFocus() {
        List<Runnable> interruptions = List.of(() -> mc.gui.setScreen(new VectorScreen(null)), () -> mc.paused = true, () -> mc.windowActive = false);
        // Pausing and losing focus share one message, so the second and third entries are the
        // same.
        List<String> messages = List.of("Benchmark cancelled: screen opened", "Benchmark cancelled: world paused, loading or unfocused", "Benchmark cancelled: world paused, loading or unfocused");
        for (int i = 0; i < interruptions.size(); i++) {
            // Each round starts fresh in the world and lets 50 frames pass before and after the
            // interruption, so the benchmark sees the change on a frame.
            inWorld(); v.startBenchmark(); Launcher.frames(50);
            interruptions.get(i).run(); Launcher.frames(50);
            assertFalse(v.benchmark.running());
            assertEquals(messages.get(i), v.message);
        }
    }

    @Test void framesFeedTheHistoryAndStatisticsReachTheScreenAboutOnceASecond() {
        mc.gui.setScreen(new VectorScreen(null));
        long before = v.statisticsSubmissions;
        Launcher.frames(2_300);
        // A range of one to three submissions allows for timing slack around the once-a-second
        // rate.
        assertTrue(v.statisticsSubmissions - before >= 1 && v.statisticsSubmissions - before <= 3);
        assertTrue(v.stats.samples() > 50);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        mc.gui.screen().extractRenderState(g, 0, 0, 0f);
        // The FPS text is formatted with Locale.ROOT, so the decimal style of the host does not
        // change the match.
        assertTrue(g.texts.contains(String.format(java.util.Locale.ROOT, "%.0f FPS", v.stats.averageFps())), g.texts.toString());
    }

    @Test void overlayShowsTheChosenReadingsInItsCornerAndHidesBehindScreens() {
        // With FPS and profile switched off, three readings remain, in the order frame time,
        // average, then 1% low.
        commit(c -> { c.overlay = true; c.overlayFps = false; c.overlayFrameTime = true; c.overlayAverage = true; c.overlayLow = true; c.overlayProfile = false; c.overlayPosition = 3; });
        Launcher.frames(1_200);
        List<String> shown = Launcher.hud();
        assertEquals(3, shown.size(), shown.toString());
        assertTrue(shown.get(0).endsWith(" ms") && shown.get(1).startsWith("AVG ") && shown.get(2).startsWith("1% "), shown.toString());

        // With a screen open and overlayHideScreens still at its default, the HUD is expected to
        // be empty.
        mc.gui.setScreen(new VectorScreen(null)); sleep(600);
        assertEquals(List.of(), Launcher.hud());
        commit(c -> c.overlayHideScreens = false); sleep(600);
        assertEquals(3, Launcher.hud().size());
        commit(c -> c.overlay = false);
        // With the overlay switched off, extracting it directly draws no text at all.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240); VectorOverlay.extract(g);
        assertEquals(List.of(), g.texts);
    }

    @Test void adaptiveQualityLowersTheRenderDistanceUnderLoadAndCommitRestoresIt() {
        int distance = mc.options.renderDistance().get();
        commit(c -> { c.adaptive = true; c.autoRenderDistance = true; c.targetFps = 60; c.minRenderDistance = 2; });
        // Frames of 25 ms against a 16.7 ms budget; the first step needs 10 s in the world and three bad windows.
        for (long end = System.currentTimeMillis() + 25_000; v.controller.quality() == 1 && System.currentTimeMillis() < end; ) Launcher.frames(500, 25);
        assertTrue(v.controller.quality() < 1);
        assertNotEquals(distance, (int) mc.options.renderDistance().get());
        // Committing with adaptive off puts the render distance back to its value before the test
        // and quality back to 1.
        commit(c -> c.adaptive = false);
        assertEquals(distance, mc.options.renderDistance().get());
        assertEquals(1, v.controller.quality());
    }
}
