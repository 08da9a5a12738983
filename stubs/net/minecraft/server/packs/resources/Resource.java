/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a resource pack, opened on demand. */
public class Resource {
    public interface Opener { InputStream open() throws IOException; }

    private final Opener opener;

    public Resource(Opener opener) { this.opener = opener; }
    /** The pack the resource comes from. */
    public String m_215506_() { return "vanilla"; }

    public InputStream m_215507_() throws IOException { return opener.open(); }
}
