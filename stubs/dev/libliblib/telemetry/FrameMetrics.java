/*
 * Stand-in for the helper library's frame metrics (served by no registry): a small working
 * replacement. From frame times in milliseconds: mean, nearest-rank percentiles, the 1% and 0.1%
 * lows as the FPS of the mean of the slowest 1% / 0.1% of frames, the maximum, a stability score
 * (100 less the coefficient of variation in percent, at least 0) and the spikes, frames over
 * twice the median.
 */
package dev.libliblib.telemetry;

import java.util.Arrays;

public record FrameMetrics(int samples, double averageMs, double p50, double p95, double p99, double p999,
						   double low1, double low01, double maxMs, double stability, int spikes) {
	public static FrameMetrics calculate(double[] values) {
		int n = values.length;
		if (n == 0) return new FrameMetrics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		double sum = 0;
		for (double v : sorted) sum += v;
		double mean = sum / n;
		double variance = 0;
		for (double v : sorted) variance += (v - mean) * (v - mean);
		double deviation = Math.sqrt(variance / n);
		double p50 = percentile(sorted, .50);
		int spikes = 0;
		for (double v : sorted) if (v > p50 * 2) spikes++;
		double stability = mean > 0 ? Math.max(0, 100 - deviation / mean * 100) : 0;
		return new FrameMetrics(n, mean, p50, percentile(sorted, .95), percentile(sorted, .99), percentile(sorted, .999),
				low(sorted, .01), low(sorted, .001), sorted[n - 1], stability, spikes);
	}

	private static double percentile(double[] sorted, double q) {
		int rank = (int) Math.ceil(q * sorted.length);
		return sorted[Math.max(0, Math.min(sorted.length - 1, rank - 1))];
	}

	private static double low(double[] sorted, double share) {
		int count = Math.max(1, (int) Math.round(sorted.length * share));
		double sum = 0;
		for (int i = sorted.length - count; i < sorted.length; i++) sum += sorted[i];
		double mean = sum / count;
		return mean > 0 ? 1000D / mean : 0;
	}
}
