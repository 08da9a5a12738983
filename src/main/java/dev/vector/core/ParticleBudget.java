/*
 * Hands per-tick particle admission to a library budget, passing the tick, squared distance,
 * allowed count and distance limit straight through; reset calls the budget's reset.
 */
package dev.vector.core;

import dev.libliblib.telemetry.TickAdmissionBudget;

/** Per-tick particle admission based on distance. */
public final class ParticleBudget {
	private final TickAdmissionBudget budget = new TickAdmissionBudget();

	public boolean allow(long currentTick, double distanceSquared, int budget, int distanceLimit) {
		return this.budget.allow(currentTick, distanceSquared, budget, distanceLimit);
	}

	public void reset() { budget.reset(); }
}
