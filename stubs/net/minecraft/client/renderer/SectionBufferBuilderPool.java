/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

public class SectionBufferBuilderPool {
    private volatile int freeBufferCount;

    public SectionBufferBuilderPool(int freeBufferCount) {
        this.freeBufferCount = freeBufferCount;
    }

    public int getFreeBufferCount() {
        return freeBufferCount;
    }
}
