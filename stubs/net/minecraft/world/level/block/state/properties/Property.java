/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
