/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.fml.loading.moddiscovery;

public class ModInfo {
    private final String modId, version;
    public ModInfo(String modId, String version) { this.modId = modId; this.version = version; }
    public String getModId() { return modId; }
    public String getVersion() { return version; }
}
