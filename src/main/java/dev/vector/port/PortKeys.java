/*
 * Builds a new KeyMapping on every call under the translation keys shown, for the caller to
 * register.
 */
package dev.vector.port;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class PortKeys {
    public static KeyMapping settings() {
        // 297 is the F8 key code.
        return new KeyMapping("key.vectors.settings", InputConstants.Type.KEYSYM, 297,
            "key.categories.vectors");
    }
}
