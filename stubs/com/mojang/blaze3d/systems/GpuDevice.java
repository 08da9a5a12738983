/* Stand-in for the game's interface (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    DeviceInfo getDeviceInfo();
}
