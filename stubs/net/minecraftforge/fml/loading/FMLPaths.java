/* Stand-in for the Forge loader's class (Forge is served by no registry): only the members the mod calls. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;
    private Path path;
    public Path get() { return path; }
    /** The loader sets the folder at start. */
    public void set(Path path) { this.path = path; }
}
