/*
 * Reads the camera position fresh on each call, so callers get the current camera rather than a
 * cached copy.
 */
package dev.vector.port;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Position of the main render camera. */
public final class CameraPosition {
    public static Vec3 get() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
    }
}
