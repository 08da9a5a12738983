/*
 * Immutable summary of a set of frame times in milliseconds: sample count, mean, percentiles,
 * lows, maximum, stability and spike count. calculate computes these with the library's
 * FrameMetrics and copies each one across. AdaptiveController reads samples, p95 and average, and
 * Benchmark stores one of these in its report.
 */
package dev.vector.core;

import dev.libliblib.telemetry.FrameMetrics;

public final class FrameStatistics {
	private final int samples;
	private final int spikes;
	private final double averageMs;
	private final double p50;
	private final double p95;
	private final double p99;
	private final double p999;
	private final double low1;
	private final double low01;
	private final double maxMs;
	private final double stability;

	/**
	 * spikes comes last in this parameter list, after stability, unlike the field order; calculate
	 * passes it in that position.
	 */
	public FrameStatistics(int samples, double averageMs, double p50, double p95, double p99, double p999, double low1,
						   double low01, double maxMs, double stability, int spikes) {
		this.samples = samples;
		this.averageMs = averageMs;
		this.p50 = p50;
		this.p95 = p95;
		this.p99 = p99;
		this.p999 = p999;
		this.low1 = low1;
		this.low01 = low01;
		this.maxMs = maxMs;
		this.stability = stability;
		this.spikes = spikes;
	}

	public int samples() { return samples; }
	public int spikes() { return spikes; }
	public double averageMs() { return averageMs; }
	public double p50() { return p50; }
	public double p95() { return p95; }
	public double p99() { return p99; }
	public double p999() { return p999; }
	public double low1() { return low1; }
	public double low01() { return low01; }
	public double maxMs() { return maxMs; }
	public double stability() { return stability; }
	/**
	 * A zero average, as with no samples, gives 0 FPS instead of infinity; an average of 16 ms
	 * gives 62.5.
	 */
	public double averageFps() { return averageMs > 0 ? 1000D / averageMs : 0; }

	public static FrameStatistics calculate(double[] values) {
		FrameMetrics m = FrameMetrics.calculate(values);
		return new FrameStatistics(m.samples(), m.averageMs(), m.p50(), m.p95(), m.p99(), m.p999(),
				m.low1(), m.low01(), m.maxMs(), m.stability(), m.spikes());
	}
}
