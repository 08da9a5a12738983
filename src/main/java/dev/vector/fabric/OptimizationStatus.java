/*
 * Builds the label and detail rows that describe which optimizations are active. It reads the
 * config, loaded mods, counters from the terrain, shader and sprite code, the worker count and the
 * driver status. Each detail comes from a chain of conditions in which the earliest match wins.
 * Texts come from LocaleText under the status prefix.
 */
package dev.vector.fabric;

import dev.vector.core.VectorConfig;
import dev.vector.fabric.gui.LocaleText;
import dev.vector.fabric.platform.NeoPlatform;
import dev.vector.fabric.terrain.RetainedTerrainRenderer;

import java.util.List;

public final class OptimizationStatus {
    public record Entry(String label, String detail) {}
    private OptimizationStatus() {}
    private static String t(String key) { return LocaleText.text("status." + key); }

    public static List<Entry> snapshot() {
        // Assumes VectorClient.INSTANCE is already set.
        VectorConfig c = VectorClient.INSTANCE.config();
        boolean sodium = NeoPlatform.isLoaded("sodium");
        boolean iris = Compatibility.shaders();
        boolean nativePath = ChunkWorkers.nativeBackend();
        String terrain = !nativePath ? t("rendererManaged") : !c.terrainBatches ? t("settingOff") :
                t("requested") + " · " + t("hits") + " " + RetainedTerrainRenderer.hits +
                " · " + t("fallbacks") + " " + RetainedTerrainRenderer.fallbacks;
        int transforms = sodium ? SodiumRgssShader.transformations : RgssShader.transformations;
        // The override property read depends on whether Sodium is loaded.
        String override = System.getProperty(sodium ? "vector.experimental.sodiumRgss"
                : "vector.experimental.rgss");
        // Under Sodium the config flag decides and only the exact string "false" vetoes it.
        // Otherwise a set property wins outright, so "true" enables the shader even with the
        // config off, and the config decides only when the property is unset.
        boolean shaderRequested = sodium ? c.rgssSkipZeroContribution && !"false".equals(override)
                : override != null ? Boolean.parseBoolean(override) : c.rgssSkipZeroContribution;
        // A shader loader overrides everything. An explicit false property shows launchOff, and a
        // request with transformations counted shows sourceVerified plus the count, otherwise
        // notObserved.
        String shader = iris ? t("irisOff") : !shaderRequested ?
                (override != null && !Boolean.parseBoolean(override) ? t("launchOff") : t("shaderOff")) :
                transforms > 0 ? t("sourceVerified") + " · " + transforms : t("notObserved");
        // The sprite row needs no shader loader, Sodium present, the setting on and SodiumSupport
        // reporting support, in that order.
        String sprites = iris ? t("irisOff") : !sodium ? t("requiresSodium") :
                !c.sodiumSpriteCache ? t("settingOff") : !SodiumSupport.sprites() ? t("binaryOff") :
                t("verifiedBinary") + " · " + t("hits") + " " + SodiumSpriteCache.hits +
                " · " + t("fallbacks") + " " + SodiumSpriteCache.fallbacks;
        // The worker row shows minecraftWorkers when workers is 0, meaning no pool was created.
        return List.of(
                new Entry(t("renderer"), iris ? "Iris / " + (sodium ? "Sodium" : "Minecraft") :
                        sodium ? "Sodium" : "Minecraft"),
                new Entry(t("terrain"), terrain),
                new Entry(t("shader"), shader),
                new Entry(t("sprites"), sprites),
                new Entry(t("workers"), !nativePath ? t("rendererManaged") :
                        ChunkWorkers.workers == 0 ? t("minecraftWorkers")
                                : Integer.toString(ChunkWorkers.workers)),
                new Entry(t("driver"), NvidiaSubmission.status));
    }
}
