/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.phys;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;
    /** The same bounds under the older game's names. */
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
        this.f_82288_ = minX;
        this.f_82289_ = minY;
        this.f_82290_ = minZ;
        this.f_82291_ = maxX;
        this.f_82292_ = maxY;
        this.f_82293_ = maxZ;
    }
}
