/*
 * Lets a buffer carry one TerrainBatch1211.Entry that callers attach and read back.
 */
package dev.vector.fabric.terrain;

/**
 * Accessor for the {@link TerrainBatch1211.Entry} attached to a buffer.
 */
public interface Terrain1211BufferExt {

    TerrainBatch1211.Entry vectors$getEntry();

    void vectors$setEntry(TerrainBatch1211.Entry entry);
}
