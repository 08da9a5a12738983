/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private AABB bb;
    /**
     * No member here sets customName, glowing, vehicle or passengers, so hasCustomName,
     * isCurrentlyGlowing, isPassenger and isVehicle always return false in this stub; the game's
     * class can change all four.
     */
    private Component customName;
    private boolean glowing;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    public EntityType<?> getType() { return type; }
    public EntityType<?> m_6095_() { return getType(); }
    public double m_20185_() { return getX(); }
    public double m_20186_() { return getY(); }
    public double m_20189_() { return getZ(); }
    public boolean m_8077_() { return hasCustomName(); }
    public boolean m_142038_() { return isCurrentlyGlowing(); }
    public boolean m_20159_() { return isPassenger(); }
    public boolean m_20160_() { return isVehicle(); }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public AABB getBoundingBox() { return bb; }
    public AABB m_20191_() { return getBoundingBox(); }

    /** Moves the entity; its box is the type's width around x and z, rising height from y. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = type.getWidth() / 2.0;
        this.bb = new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public boolean hasCustomName() { return customName != null; }

    public boolean isCurrentlyGlowing() { return glowing; }

    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
}
