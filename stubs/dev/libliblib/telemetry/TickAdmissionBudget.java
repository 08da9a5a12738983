/*
 * Stand-in for the helper library's tick admission budget (served by no registry): a small working
 * replacement. Within one tick it admits up to the given count of requests that lie within the
 * distance limit; a new tick starts the count again.
 */
package dev.libliblib.telemetry;

public final class TickAdmissionBudget {
	private long tick = Long.MIN_VALUE;
	private int admitted;

	public synchronized boolean allow(long currentTick, double distanceSquared, int budget, int distanceLimit) {
		if (distanceSquared > (double) distanceLimit * distanceLimit) return false;
		if (currentTick != tick) {
			tick = currentTick;
			admitted = 0;
		}
		if (admitted >= budget) return false;
		admitted++;
		return true;
	}

	public synchronized void reset() {
		tick = Long.MIN_VALUE;
		admitted = 0;
	}
}
