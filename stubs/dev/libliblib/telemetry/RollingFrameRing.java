/*
 * Stand-in for the helper library's rolling frame ring (served by no registry): a small working
 * replacement. A fixed ring of timestamped frame times in milliseconds; snapshot returns, oldest
 * first, the values added within the last given number of seconds.
 */
package dev.libliblib.telemetry;

public final class RollingFrameRing {
	private static final int CAPACITY = 1 << 16;
	private final long[] times = new long[CAPACITY];
	private final double[] values = new double[CAPACITY];
	private int next;
	private int size;
	private double latest;

	public synchronized void add(long now, double ms) {
		times[next] = now;
		values[next] = ms;
		next = (next + 1) & (CAPACITY - 1);
		if (size < CAPACITY) size++;
		latest = ms;
	}

	public synchronized double latest() { return latest; }

	/** Replaces the newest reading without adding a frame to the history. */
	public synchronized void setLatest(double ms) { latest = ms; }

	public synchronized double[] snapshot(long now, int seconds) {
		long from = now - seconds * 1_000_000_000L;
		int n = 0;
		while (n < size && times[(next - 1 - n) & (CAPACITY - 1)] >= from) n++;
		double[] out = new double[n];
		for (int i = 0; i < n; i++) out[i] = values[(next - n + i) & (CAPACITY - 1)];
		return out;
	}

	public synchronized void clear() {
		next = size = 0;
		latest = 0;
	}
}
