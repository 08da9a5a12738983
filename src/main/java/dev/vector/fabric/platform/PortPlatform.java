/*
 * Answers mod-presence, installed-mod and config-directory queries by delegating to Forge's loader
 * state.
 */
package dev.vector.fabric.platform;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Platform helpers for mod detection and paths, backed by Forge's ModList and FMLPaths.
 */
public final class PortPlatform {
    /** The game/config directory ({@code .minecraft/config}). */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** Whether a mod is loaded, by mod id. */
    public static boolean isLoaded(String modId) {
        ModList list = ModList.get();
        if (list != null) return list.isLoaded(modId);
        // Early in mod construction ModList is not yet built; fall back to the loading list.
        return LoadingModList.get().getModFileById(modId) != null;
    }

    /** Installed mods as a sorted (modId -> version) map, for diagnostics/reports. */
    public static Map<String, String> installed() {
        // A TreeMap keeps entries ordered by mod id, so reports list mods alphabetically; a
        // repeated id would keep the last version put.
        TreeMap<String, String> mods = new TreeMap<>();
        ModList.get().getMods().forEach(m -> mods.put(m.getModId(), m.getVersion().toString()));
        return mods;
    }

    /** This mod's own version. */
    public static String version() {
        // Built from the installed map, so each call scans the whole mod list; gives "dev" when no
        // mod with id "vectors" is present.
        return installed().getOrDefault("vectors", "dev");
    }
}
