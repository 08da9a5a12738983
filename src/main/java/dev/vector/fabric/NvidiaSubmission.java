/*
 * Turns on OpenGL synchronous debug output on the render thread, later turns it off again, and
 * records a readable status string. start allows updates. update then either enables the setting
 * once, when requested, on the native backend and on a matching device, or restores it. Only a
 * change made here is undone: changed and device record ownership, and restore disables the
 * capability only if the same device is still current. stop restores the setting and ignores
 * further updates until start runs again.
 */
package dev.vector.fabric;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL43C;
import org.slf4j.LoggerFactory;

/** NVIDIA submission policy: request it only on NVIDIA OpenGL hardware under Windows. */
public final class NvidiaSubmission {
    private static boolean started;
    private static boolean changed;
    private static GpuDevice device;
    public static String status = "not started";
    private NvidiaSubmission() {
    }

    public static void start(boolean enabled) {
        started = true;
        update(enabled);
    }

    public static void update(boolean enabled) {
        if (!started) return;
        // GL state belongs to the render thread's context, so calls are checked to run there.
        RenderSystem.assertOnRenderThread();
        if (enabled && ChunkWorkers.nativeBackend()) {
            // The setting is already applied by this class, so there is nothing more to do.
            if (changed) return;
            try {
                GpuDevice current = RenderSystem.getDevice();
                DeviceInfo info = current.getDeviceInfo();
                // Requires Windows, the OpenGL backend, a vendor name containing nvidia and
                // KHR_debug support; any mismatch leaves the setting untouched.
                if (!System.getProperty("os.name", "").startsWith("Windows") ||
                        !info.backendName().equalsIgnoreCase("OpenGL") ||
                        !info.vendorName().toLowerCase(Locale.ROOT).contains("nvidia") ||
                        !GL.getCapabilities().GL_KHR_debug) {
                    status = "unsupported device";
                    return;
                }
                // If the setting is already on, changed stays false, so restore will never turn
                // off a setting this class didn't enable.
                if (GL43C.glIsEnabled(GL43C.GL_DEBUG_OUTPUT_SYNCHRONOUS)) {
                    status = "already enabled";
                    return;
                }
                GL43C.glEnable(GL43C.GL_DEBUG_OUTPUT_SYNCHRONOUS);
                // Reading the state back confirms the driver accepted the enable.
                if (!GL43C.glIsEnabled(GL43C.GL_DEBUG_OUTPUT_SYNCHRONOUS)) {
                    status = "driver declined setting";
                    return;
                }
                device = current;
                changed = true;
                status = "enabled";
                LoggerFactory.getLogger("Vectors")
                        .info("Enabled context-local NVIDIA synchronous submission on {} ({})",
                                info.name(), info.driverInfo());
            } catch (RuntimeException failure) {
                // changed stays false on failure, so a later update tries again.
                status = "unavailable";
                LoggerFactory.getLogger("Vectors").warn(
                        "NVIDIA submission setting unavailable; retaining native driver behavior",
                        failure);
            }
            return;
        }
        // Reached when disabled or off the native backend. Any earlier change is undone, and the
        // status tells a request blocked by the renderer apart from a plain off.
        restore();
        status = enabled ? "renderer compatibility" : "disabled";
    }

    public static boolean ownsSetting() { return changed; }
    private static void restore() {
        if (!changed) return;
        try {
            // The capability is disabled only on the device where it was enabled.
            if (RenderSystem.getDevice() == device && GL.getCapabilities().GL_KHR_debug) {
                GL43C.glDisable(GL43C.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            }
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger("Vectors").warn(
                    "Unable to restore NVIDIA context setting during shutdown", failure);
        } finally {
            // Ownership is dropped in finally, even if disabling threw.
            device = null;
            changed = false;
        }
    }

    public static void stop() {
        RenderSystem.assertOnRenderThread();
        restore();
        started = false;
        status = "stopped";
    }
}
