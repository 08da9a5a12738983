/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last = new Pose();

    /** The top entry of the stack. */
    public Pose m_85850_() { return last; }

    public static class Pose {
        private final Matrix4f pose = new Matrix4f();

        /** The entry's model-view matrix. */
        public Matrix4f m_252922_() { return pose; }
    }
}
