/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4fc modelView, Matrix4fc projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ,
                (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }
}
