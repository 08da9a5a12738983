/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    /** Packs section coordinates: x and z into 22 bits each, y into 20. */
    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (y & 0xFFFFFL) | (z & 0x3FFFFFL) << 20;
    }

    /** The packed section containing the block. */
    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }
}
