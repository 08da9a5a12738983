/* Stand-in for the Forge loader's class (Forge is served by no registry): only the members the mod calls. */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();
    String getVersion();
}
