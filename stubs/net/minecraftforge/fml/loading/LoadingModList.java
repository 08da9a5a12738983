/* Stand-in for the Forge loader's class (Forge is served by no registry): only the members the mod calls. */
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

/** The mods that discovery found, before ModList is built. */
public class LoadingModList {
    private static LoadingModList instance = new LoadingModList(List.of());
    private final List<IModInfo> mods;
    private LoadingModList(List<IModInfo> mods) { this.mods = List.copyOf(mods); }
    public static LoadingModList get() { return instance; }
    public static void set(List<IModInfo> mods) { instance = new LoadingModList(mods); }
    public IModInfo getModFileById(String id) { return mods.stream().filter(m -> m.getModId().equals(id)).findFirst().orElse(null); }
}
