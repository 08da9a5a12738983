/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;
    private Path path;
    public Path get() { return path; }
    /** The loader sets the folder at start. */
    public void set(Path path) { this.path = path; }
}
