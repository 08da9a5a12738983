/* Stand-in for the Fabric loader's / API's class (a host, served to the mod at run time): only the members the mod calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** Set by the loader at launch: the config directory and the ids of the installed mods. */
    public Path configDir;
    public final Set<String> mods = new HashSet<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return configDir; }

    public boolean isModLoaded(String id) { return mods.contains(id); }
}
