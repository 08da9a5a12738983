/*
 * Collects frame times for a timed benchmark run and turns them into a report. start records the
 * start time and a copy of the config. sample is fed every frame: it skips the first five seconds
 * as warm-up, returns null until warm-up plus the chosen duration has passed, and then returns a
 * Report. checkEnvironment marks the report if the environment or the serialized config changes
 * during the run.
 */
package dev.vector.core;

import java.time.Instant;
import java.util.Arrays;

public final class Benchmark {
	public static final class Report {
		private final String timestamp;
		private final String environment;
		private final int seconds;
		private final VectorConfig config;
		private final FrameStatistics statistics;
		private final boolean settingsChanged;
		private final boolean truncated;

		public Report(String timestamp, int seconds, String environment, VectorConfig config, FrameStatistics statistics, boolean settingsChanged, boolean truncated) {
			this.timestamp = timestamp;
			this.seconds = seconds;
			this.environment = environment;
			this.config = config;
			this.statistics = statistics;
			this.settingsChanged = settingsChanged;
			this.truncated = truncated;
		}

		public String timestamp() { return timestamp; }
		public int seconds() { return seconds; }
		public String environment() { return environment; }
		public VectorConfig config() { return config; }
		public FrameStatistics statistics() { return statistics; }
		public boolean settingsChanged() { return settingsChanged; }
		public boolean truncated() { return truncated; }
	}

	/**
	 * Fixed capacity: frames past it are dropped and mark the report truncated, rather than
	 * growing the array.
	 */
	private final double[] samples = new double[600_000];
	private int count;
	private long started;
	private int seconds;
	private String environment;
	private VectorConfig config;
	private boolean changed;
	private boolean truncated;

	public void start(long now, int duration, String env, VectorConfig c) {
		started = now;
		seconds = duration;
		environment = env;
		config = ConfigManager.copy(c);
		count = 0;
		truncated = changed = false;
	}

	public boolean running() { return started != 0; }

	public int remaining(long now) {
		// Includes the five warm-up seconds, so a 30 second run at 12.3 seconds in gives ceil(35 -
		// 12.3) = 23.
		return running() ? Math.max(0, (int) Math.ceil(seconds + 5 - (now - started) / 1_000_000_000D)) : 0;
	}

	public void checkEnvironment(String env, VectorConfig c) {
		if (running()) changed |= !environment.equals(env) || !ConfigManager.JSON.toJson(config).equals(ConfigManager.JSON.toJson(c));
	}

	public Report sample(long now, double ms) {
		if (!running()) return null;
		if (now - started >= 5_000_000_000L) {
			if (count < samples.length) samples[count++] = ms;
			else truncated = true;
		}
		if (now - started < (seconds + 5) * 1_000_000_000L) return null;
		// Clearing started ends the run, so later calls return null until start is called again.
		started = 0;
		return new Report(Instant.now().toString(), seconds, environment, config, FrameStatistics.calculate(Arrays.copyOf(samples, count)), changed, truncated);
	}

	public void cancel() { started = 0; }
}
