/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;

import java.util.Set;

public class DataFixers {
    public static Object createFixerUpper(Set<DSL.TypeReference> types) { return types; }
}
