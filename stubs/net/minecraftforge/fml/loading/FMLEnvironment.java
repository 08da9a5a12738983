/* Stand-in for the Forge loader's class (a host, served to the mod at run time): only the members the mod calls. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side being launched; the loader sets it before constructing mods. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
