/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean m_60713_(Block other) {
        return is(other);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        return getValue(property);
    }

    /** Whether the state is a full solid block, under the older games' name. */
    public boolean m_60804_(Level level, BlockPos pos) {
        return isSolidRender();
    }

    public boolean m_60795_() { return isAir(); }
    public Block m_60734_() { return block; }
    public FluidState m_60819_() { return new FluidState(); }
    /** Whether the block ticks randomly; none of the stand-in's do. */
    public boolean m_60823_() { return false; }
    public VoxelShape m_60812_(Level level, BlockPos pos) { return new VoxelShape(block.canOcclude); }
    /** Whether rain or fluids drip through; the stand-in's blocks do when they do not occlude. */
    public boolean m_247087_() { return !block.canOcclude; }
    public boolean m_60838_(Level level, BlockPos pos) { return block.canOcclude; }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean isSolidRender() {
        return block.canOcclude;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }
}
