/*
 * Four public atomic counters that any thread can read or increment without locking, kept for
 * terrain upload, resort, visibility and dirty events.
 */
package dev.vector.fabric.terrain;

import java.util.concurrent.atomic.AtomicLong;

public final class TerrainEpoch {
   public static final AtomicLong uploads = new AtomicLong();
   public static final AtomicLong resorts = new AtomicLong();
   public static final AtomicLong visibility = new AtomicLong();
   public static final AtomicLong dirty = new AtomicLong();

   private TerrainEpoch() {
   }
}
