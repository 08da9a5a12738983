/*
 * Answers questions about installed mods, the config directory and mod versions using NeoForge's
 * loading mod list.
 */
package dev.vector.fabric.platform;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

/** NeoForge discovery adapter. */
public final class NeoPlatform {
    private NeoPlatform() {}
    public static boolean isLoaded(String id) {
        final LoadingModList list = LoadingModList.get();
        // Throws instead of reporting the mod as absent when discovery has not produced a list
        // yet.
        if (list == null) throw new IllegalStateException("NeoForge discovery unavailable during renderer selection");
        return list.getModFileById(id) != null;
    }
    public static Path configDir() { return FMLPaths.CONFIGDIR.get(); }
    public static Map<String,String> installed() {
        // TreeMap keeps ids sorted; if an id repeats, the last version wins.
        final TreeMap<String,String> result = new TreeMap<>();
        for (ModInfo info : LoadingModList.get().getMods()) result.put(info.getModId(), info.getVersion().toString());
        return result;
    }
    /**
     * Unknown ids report "dev". Each call rebuilds the whole installed map.
     */
    public static String version(String id) { return installed().getOrDefault(id, "dev"); }
}
