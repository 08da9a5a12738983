/*
 * Detects a shader loader once at class load by checking three mod ids, and exposes the installed
 * mods and a localized status text for each mod id.
 */
package dev.vector.fabric;

import dev.vector.fabric.gui.LocaleText;
import dev.vector.fabric.platform.NeoPlatform;

import java.util.Map;

public final class Compatibility {
    private static final boolean SHADERS = NeoPlatform.isLoaded("iris") ||
            NeoPlatform.isLoaded("oculus") || NeoPlatform.isLoaded("opal");
    public static boolean shaders() { return SHADERS; }
    public static Map<String, String> installed() { return NeoPlatform.installed(); }
    public static String status(String id) {
        return LocaleText.text(id.equals("iris") ? "compat.iris" : "compat.unknown");
    }
}
