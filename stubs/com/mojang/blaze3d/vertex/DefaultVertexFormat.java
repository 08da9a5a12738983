/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** The 32-byte block vertex format of terrain sections. */
    public static final VertexFormat f_85811_ = new VertexFormat(32);

    private DefaultVertexFormat() {
    }
}
