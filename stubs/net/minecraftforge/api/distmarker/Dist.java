/* Stand-in for the Forge loader's class (a host, served to the mod at run time): only the members the mod calls. */
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
