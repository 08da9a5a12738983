/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class), f_51479_ = TYPE;

    public ChestBlock() {
        super(false);
        registerDefaultState(defaultBlockState().setValue(TYPE, ChestType.SINGLE));
    }
}
