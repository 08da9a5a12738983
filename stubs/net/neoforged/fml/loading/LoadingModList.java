/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

/** The mods that discovery found; null until the loader has set it. */
public class LoadingModList {
    private static LoadingModList instance;
    private final List<ModInfo> mods;
    private LoadingModList(List<ModInfo> mods) { this.mods = List.copyOf(mods); }
    public static LoadingModList get() { return instance; }
    public static void set(List<ModInfo> mods) { instance = mods == null ? null : new LoadingModList(mods); }
    public List<ModInfo> getMods() { return mods; }
    public ModInfo getModFileById(String id) { return mods.stream().filter(m -> m.getModId().equals(id)).findFirst().orElse(null); }
}
