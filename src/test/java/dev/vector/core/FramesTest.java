/*
 * Exercises the core frame pieces directly, with timestamps built from SECOND (10^9): a frame
 * history and the statistics computed from its window, the adaptive quality controller, the
 * benchmark run, chunk queue selection and the per-tick particle budget. Each test builds its own
 * objects, so no state carries from one test to another. The expected values are worked out from
 * the inputs, so a change in a formula shows up as a wrong number here.
 */
package dev.vector.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FramesTest {
	private static final long SECOND = 1_000_000_000L;

	@Test
	void historyKeepsTheWindowAndStatisticsSummarizeIt() {
		FrameHistory h = new FrameHistory();
		// This 100 ms sample sits ten seconds before the others, and the window taken below is
		// expected to leave it out: the snapshot holds exactly the 100 later samples.
		h.add(0, 100);
		// Ninety-nine frames of 10 ms and one of 40 ms, so the mean is (99*10 + 40) / 100 = 10.3
		// ms, while the median and 95th percentile both stay at 10.
		for (int i = 1; i <= 100; i++) h.add(10 * SECOND + i, i == 100 ? 40 : 10);
		h.setLatest(12);
		assertEquals(12, h.latest());
		double[] window = h.snapshot(11 * SECOND, 5);
		assertEquals(100, window.length);
		FrameStatistics s = FrameStatistics.calculate(window);
		assertEquals(100, s.samples());
		assertEquals(10.3, s.averageMs(), 1e-9);
		assertEquals(10, s.p50());
		assertEquals(10, s.p95());
		assertEquals(40, s.maxMs());
		// The expected 25 equals 1000 / 40, the frame rate of the single slowest frame.
		assertEquals(25, s.low1(), 1e-9);
		assertEquals(1, s.spikes());
		assertEquals(1000 / 10.3, s.averageFps(), 1e-9);
		h.clear();
		// After clear the same window is empty, and statistics over no samples report 0 FPS rather
		// than dividing by zero.
		assertEquals(0, h.snapshot(11 * SECOND, 5).length);
		assertEquals(0, FrameStatistics.calculate(new double[0]).averageFps());
	}

	/**
	 * Builds statistics over 120 equal frames, enough samples to count as a full window for the
	 * controller.
	 */
	private static FrameStatistics uniform(double ms) {
		double[] v = new double[120];
		java.util.Arrays.fill(v, ms);
		return FrameStatistics.calculate(v);
	}

	@Test
	void adaptiveLowersAfterThreeBadWindowsAndRaisesAfterEightGood() {
		VectorConfig c = new VectorConfig();
		c.adaptive = true;
		AdaptiveController a = new AdaptiveController();
		long t = 0;
		// The first update is passed false, and the updates that follow are passed true.
		a.update(t, uniform(30), c, false);
		assertFalse(a.update(t += SECOND, uniform(30), c, true));
		assertFalse(a.update(t += SECOND, uniform(30), c, true));
		// The third update with true comes five seconds later and still leaves quality alone; only
		// the fourth, at eight seconds, lowers it by 0.05 to 0.95.
		assertFalse(a.update(t += 5 * SECOND, uniform(30), c, true));
		assertTrue(a.update(t += SECOND, uniform(30), c, true));
		assertEquals(.95, a.quality(), 1e-9);
		// Seven good 10 ms windows change nothing, and the eighth raises quality by 0.025 to
		// 0.975.
		for (int i = 0; i < 7; i++) assertFalse(a.update(t += SECOND, uniform(10), c, true));
		assertTrue(a.update(t += SECOND, uniform(10), c, true));
		assertEquals(.975, a.quality(), 1e-9);
		// Switching adaptive off makes the next update report a change and put quality back to
		// exactly 1, even at the same timestamp.
		c.adaptive = false;
		assertTrue(a.update(t, uniform(10), c, true));
		assertEquals(1, a.quality());
	}

	@Test
	void adaptiveIgnoresIneligibleOrThinWindows() {
		VectorConfig c = new VectorConfig();
		c.adaptive = true;
		// minQuality is a percentage, so 98 becomes a quality floor of 0.98.
		c.minQuality = 98;
		AdaptiveController a = new AdaptiveController();
		long t = 0;
		// Twenty statistics of a single sample each are too thin to act on, so no update reports a
		// change.
		for (int i = 0; i < 20; i++) assertFalse(a.update(t += SECOND, FrameStatistics.calculate(new double[] {50}), c, true));
		// Twenty slow windows nine seconds apart would step quality well below 0.98, so the result
		// shows the floor holding.
		for (int i = 0; i < 20; i++) a.update(t += 9 * SECOND, uniform(50), c, true);
		assertEquals(.98, a.quality(), 1e-9);
	}

	@Test
	void benchmarkWarmsUpMeasuresAndCancels() {
		Benchmark b = new Benchmark();
		VectorConfig c = new VectorConfig();
		// remaining(1) reads 20 for a 15 second run, the measured seconds plus the warm-up.
		b.start(1, 15, "env", c);
		assertTrue(b.running());
		assertEquals(20, b.remaining(1));
		// A 99 ms frame during the warm-up is not kept: the report's maximum is 10 ms.
		assertNull(b.sample(1 + SECOND, 99));
		Benchmark.Report r = null;
		// Frames every tenth of a second from 5 s to 20 s inclusive give the 151 samples checked
		// below, and sample returns the report once the run ends.
		for (long t = 5 * SECOND + 1; r == null; t += SECOND / 10) r = b.sample(t, 10);
		assertFalse(b.running());
		assertEquals(15, r.seconds());
		assertEquals(10, r.statistics().maxMs());
		assertEquals(151, r.statistics().samples());
		assertFalse(r.settingsChanged());

		b.start(1, 15, "env", c);
		// Changing a setting after start and passing the config to checkEnvironment marks the
		// report as settingsChanged.
		c.particleBudget = 9;
		b.checkEnvironment("env", c);
		r = null;
		for (long t = 1; r == null; t += SECOND) r = b.sample(t, 10);
		assertTrue(r.settingsChanged());

		b.start(1, 15, "env", c);
		// After cancel the run is over, and a later sample yields no report.
		b.cancel();
		assertFalse(b.running());
		assertNull(b.sample(30 * SECOND, 10));
	}

	/**
	 * Its distance ignores the camera coordinates and returns the fixed d, so each test case sets
	 * its order directly.
	 */
	record Task(String name, boolean vectorCancelled, boolean vectorRecompile, double d) implements ChunkQueueSelector.Task {
		@Override public double vectorDistance(double x, double y, double z) { return d; }
	}

	@Test
	void chunkQueuePrefersFreshTasksUnlessACloserRebuildHasQuota() {
		List<Task> tasks = new ArrayList<>(List.of(new Task("gone", true, false, 0), new Task("fresh", false, false, 5),
				new Task("near", false, true, 1), new Task("far", false, true, 9)));
		ChunkQueueSelector.Selection s = new ChunkQueueSelector.Selection();
		// The cancelled "gone" task is dropped from the list (removed 1, scanned 4), and the
		// rebuild "near" at distance 1 beats "fresh" at distance 5, leaving quota at 1.
		ChunkQueueSelector.select(tasks, 0, 0, 0, 2, s);
		assertEquals(3, tasks.size());
		assertEquals("near", tasks.get(s.index).name());
		assertEquals(1, s.quota);
		assertEquals(1, s.removed);
		assertEquals(4, s.scanned);
		// Called again with 0 as the fifth argument, the fresh task is chosen over the closer
		// rebuild and quota reads 2.
		ChunkQueueSelector.select(tasks, 0, 0, 0, 0, s);
		assertEquals("fresh", tasks.get(s.index).name());
		assertEquals(2, s.quota);
		tasks.removeIf(t -> !t.vectorRecompile());
		// With only rebuilds left, the nearest one is chosen.
		ChunkQueueSelector.select(tasks, 0, 0, 0, 0, s);
		assertEquals("near", tasks.get(s.index).name());
		tasks.replaceAll(t -> new Task(t.name(), true, true, 0));
		// When every task is cancelled, all are removed and index is -1.
		ChunkQueueSelector.select(tasks, 0, 0, 0, 0, s);
		assertEquals(-1, s.index);
		assertTrue(tasks.isEmpty());
	}

	@Test
	void particleBudgetLimitsPerTickAndByDistance() {
		ParticleBudget p = new ParticleBudget();
		// Two particles are allowed in tick 1 with a budget of 2, and the third is refused.
		assertTrue(p.allow(1, 4, 2, 10));
		assertTrue(p.allow(1, 4, 2, 10));
		assertFalse(p.allow(1, 4, 2, 10));
		// A new tick starts a new count.
		assertTrue(p.allow(2, 4, 2, 10));
		// A second argument of 101 is refused even though the tick still has budget.
		assertFalse(p.allow(2, 101, 2, 10));
		p.reset();
		// After reset a budget of 1 allows a particle in tick 2 again, though tick 2 had already
		// used one, so reset clears the count.
		assertTrue(p.allow(2, 4, 1, 10));
	}
}
