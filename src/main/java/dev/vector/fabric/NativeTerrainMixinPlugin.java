/*
 * A mixin config plugin that decides, by simple class name, whether each mixin applies, based on
 * which rendering mods are loaded. Mixins named in NATIVE apply only when Sodium, Iris and Opal
 * are all absent, and a few Sodium mixins follow their own checks. Any other mixin always applies.
 * The remaining plugin hooks do nothing.
 */
package dev.vector.fabric;

import dev.vector.fabric.platform.NeoPlatform;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class NativeTerrainMixinPlugin implements IMixinConfigPlugin {
    private static final Set<String> NATIVE = Set.of(
            "RgssIncludeMixin", "TerrainDrawGroupAccessor", "TerrainDrawExtractor", "TerrainUploadMixin",
            "CompiledSectionMeshMixin", "SectionUpdateTrackerMixin", "LevelExtractorMixin",
            "RetainedTerrainMixin", "SpriteContentsMixin", "SpriteAnimationStateMixin",
            "ModelBlockRendererSpritesMixin", "FluidSpritesMixin", "ImmediateSpritesMixin",
            "AtlasSpritesMixin", "ParticleSpritesMixin", "GuiSpritesMixin", "ClientLevelTickMixin",
            "ChunkQueueMixin", "SectionTaskMixin", "ChunkDispatcherMixin", "SectionCompilerMixin");

    @Override public void onLoad(String mixinPackage) { }
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String target, String mixinClass) {
        // Strips the package, so lookups match bare class names; for example, a.b.ChunkQueueMixin
        // becomes ChunkQueueMixin.
        String name = mixinClass.substring(mixinClass.lastIndexOf('.') + 1);
        // This is true when any of Sodium, Iris or Opal is loaded. MinecraftMixin and
        // NativeMinecraftMixin use it in opposite ways, so exactly one of them applies.
        boolean compatibility = NeoPlatform.isLoaded("sodium") || NeoPlatform.isLoaded("iris") || NeoPlatform.isLoaded("opal");
        if (name.equals("MinecraftMixin")) return compatibility;
        if (name.equals("NativeMinecraftMixin")) return !compatibility;
        if (name.equals("SodiumSpritesMixin") || name.equals("SodiumSpriteListsMixin") ||
                name.equals("SodiumSpriteRegionMixin")) return SodiumSupport.sprites();
        // The Sodium RGSS mixin needs Sodium present and both Iris and Opal absent.
        if (name.equals("SodiumRgssMixin")) return NeoPlatform.isLoaded("sodium") &&
                !NeoPlatform.isLoaded("iris") && !NeoPlatform.isLoaded("opal");
        // Names outside NATIVE fall through to true regardless of loaded mods.
        return !NATIVE.contains(name) ||
                (!NeoPlatform.isLoaded("sodium") && !NeoPlatform.isLoaded("iris") && !NeoPlatform.isLoaded("opal"));
    }

    @Override public void acceptTargets(Set<String> mine, Set<String> others) { }
    /**
     * Returning null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String t, ClassNode c, String m, IMixinInfo i) { }
    @Override public void postApply(String t, ClassNode c, String m, IMixinInfo i) { }
}
