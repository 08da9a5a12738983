/*
 * Thin wrapper over a rolling frame ring that stores timestamped frame times, lets the newest
 * value be overwritten, and returns the values from the last given number of seconds.
 */
package dev.vector.core;

import dev.libliblib.telemetry.RollingFrameRing;

public final class FrameHistory {
	private final RollingFrameRing ring = new RollingFrameRing();

	public void add(long now, double ms) { ring.add(now, ms); }
	public double latest() { return ring.latest(); }
	public void setLatest(double ms) { ring.setLatest(ms); }
	public double[] snapshot(long now, int seconds) { return ring.snapshot(now, seconds); }
	public void clear() { ring.clear(); }
}
