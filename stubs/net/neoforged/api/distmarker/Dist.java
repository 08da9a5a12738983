/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
