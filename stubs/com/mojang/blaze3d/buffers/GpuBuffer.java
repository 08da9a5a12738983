/* Stand-in for the game's class (Minecraft is served by no registry): a plain holder, no GPU work. */
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    private final long size;
    private boolean closed;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
