/* Stand-in for the game's class (Minecraft is served by no registry): the types the mod names, registered under their ids. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest");
    public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = register("shulker_box");
    public static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = register("ender_chest");
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel");
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper");
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign");
    public static final BlockEntityType<BannerBlockEntity> BANNER = register("banner");
    public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = register("brewing_stand");
    public static final BlockEntityType<EnchantingTableBlockEntity> ENCHANTING_TABLE = register("enchanting_table");
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = register("campfire");
    public static final BlockEntityType<BellBlockEntity> BELL = register("bell");

    /**
     * Each type made here has no factory and no set of valid blocks, unlike the game's block
     * entity types, which are built with both.
     */
    private static <T extends BlockEntity> BlockEntityType<T> register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("minecraft", name), new BlockEntityType<>());
    }
}
