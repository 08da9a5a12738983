/*
 * Compacts a task list in place by removing cancelled tasks, while tracking the nearest fresh task
 * and the nearest recompile task. It then picks one of them and writes the choice and its counters
 * into a reusable Selection.
 */
package dev.vector.core;

import java.util.List;

/** Selects the next chunk task while keeping startup scheduling non-starvable. */
public final class ChunkQueueSelector {
	public interface Task {
		boolean vectorCancelled();
		boolean vectorRecompile();
		double vectorDistance(double x, double y, double z);
	}

	public static final class Selection {
		public int index;
		public int quota;
		public int removed;
		public int scanned;
	}

	public static <T extends Task> void select(List<T> tasks, double x, double y, double z, int quota, Selection out) {
		int count = tasks.size();
		int write = 0;
		int initial = -1;
		int rebuild = -1;
		double initialDistance = Double.MAX_VALUE;
		double rebuildDistance = Double.MAX_VALUE;
		for (int read = 0; read < count; read++) {
			T task = tasks.get(read);
			if (task.vectorCancelled()) continue;
			if (write != read) tasks.set(write, task);
			double distance = task.vectorDistance(x, y, z);
			if (task.vectorRecompile()) {
				if (distance < rebuildDistance) {
					rebuildDistance = distance;
					rebuild = write;
				}
			} else if (distance < initialDistance) {
				initialDistance = distance;
				initial = write;
			}
			write++;
		}
		if (write != count) tasks.subList(write, count).clear();
		// A recompile task wins when no fresh task exists, or when quota is positive and the
		// recompile task is strictly closer. Choosing it spends one unit of quota, while choosing
		// a fresh task resets quota to 2. If every task was cancelled, index is -1.
		boolean chooseRebuild = rebuild >= 0 && (initial < 0 || quota > 0 && rebuildDistance < initialDistance);
		out.index = chooseRebuild ? rebuild : initial;
		out.quota = chooseRebuild ? quota - 1 : 2;
		out.removed = count - write;
		out.scanned = count;
	}

	private ChunkQueueSelector() {}
}
