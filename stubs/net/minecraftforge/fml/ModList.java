/* Stand-in for the Forge loader's class (Forge is served by no registry): only the members the mod calls. */
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

/** The loaded mods; null until the loader has built it. */
public class ModList {
    private static ModList instance;
    private final List<IModInfo> mods;
    private ModList(List<IModInfo> mods) { this.mods = List.copyOf(mods); }
    public static ModList get() { return instance; }
    public static void set(List<IModInfo> mods) { instance = mods == null ? null : new ModList(mods); }
    public List<IModInfo> getMods() { return mods; }
    public boolean isLoaded(String modId) { return mods.stream().anyMatch(m -> m.getModId().equals(modId)); }
}
