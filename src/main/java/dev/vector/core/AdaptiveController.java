/*
 * Adjusts a quality factor from rolling frame statistics. Each update rates the window as over
 * budget, under budget or neither, and counts consecutive ratings. When at least eight seconds
 * have passed since the last step, it lowers quality by 0.05 after three bad ratings or raises it
 * by 0.025 after eight good ones, within the configured bounds.
 */
package dev.vector.core;

public final class AdaptiveController {
	private double quality = 1;
	private long lastStep;
	private int bad;
	private int good;

	public double quality() { return quality; }

	public void reset() {
		quality = 1;
		bad = good = 0;
		lastStep = 0;
	}

	public boolean update(long now, FrameStatistics s, VectorConfig c, boolean eligible) {
		if (!c.adaptive || c.targetFps == 0) {
			boolean changed = quality != 1;
			reset();
			return changed;
		}
		if (!eligible || s.samples() < 120) {
			bad = good = 0;
			lastStep = now;
			return false;
		}
		// At a 60 FPS target the budget is 16.67 ms, so a bad rating needs p95 above about 19.2 ms
		// and an average above about 17.2 ms.
		double budget = 1000D / c.targetFps;
		if (s.p95() > budget * 1.15 && s.averageMs() > budget * 1.03) {
			bad++;
			good = 0;
		} else if (s.p95() < budget * .90) {
			good++;
			bad = 0;
		} else bad = good = 0;
		double old = quality;
		quality = Math.max(c.minQuality / 100D, Math.min(c.maxQuality / 100D, quality));
		if (now - lastStep >= 8_000_000_000L) {
			if (bad >= 3) {
				quality = Math.max(c.minQuality / 100D, quality - .05D);
				lastStep = now;
				bad = 0;
			} else if (good >= 8) {
				quality = Math.min(c.maxQuality / 100D, quality + .025D);
				lastStep = now;
				good = 0;
			}
		}
		return old != quality;
	}
}
