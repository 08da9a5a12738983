/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity;

public class Entity {
    private final EntityType<?> type;
    private final double x, y, z;

    public Entity(EntityType<?> type, double x, double y, double z) { this.type = type; this.x = x; this.y = y; this.z = z; }

    public EntityType<?> m_6095_() { return type; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    /** Names, glowing and riding are not modelled: every entity is plain. */
    public boolean m_8077_() { return false; }
    public boolean m_142038_() { return false; }
    public boolean m_20159_() { return false; }
    public boolean m_20160_() { return false; }
}
