/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

import java.util.List;

/** The section render layers, one shared instance each. */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid"), CUTOUT_MIPPED = new RenderType("cutout_mipped"),
            CUTOUT = new RenderType("cutout"), TRANSLUCENT = new RenderType("translucent");
    private static final List<RenderType> CHUNK_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT);
    private final String name;

    private RenderType(String name) { this.name = name; }

    public static RenderType m_110451_() { return SOLID; }
    public static RenderType m_110457_() { return CUTOUT_MIPPED; }
    public static RenderType m_110463_() { return CUTOUT; }
    public static RenderType m_110466_() { return TRANSLUCENT; }
    /** The layers sections are built in. */
    public static List<RenderType> m_110506_() { return CHUNK_LAYERS; }

    @Override public String toString() { return name; }
}
