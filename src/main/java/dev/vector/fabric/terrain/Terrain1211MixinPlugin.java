/*
 * Lets the mixin framework ask, per mixin, whether to apply it, answered from the mixin's simple
 * class name, which mods are loaded and a few system properties. Names in the always-safe set are
 * disabled only by two mods. Every other mixin passes only if a long conjunction of property and
 * loaded-mod checks all hold. The remaining plugin callbacks are empty or return null.
 */
package dev.vector.fabric.terrain;

import dev.vector.fabric.platform.PortPlatform;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides which 1.21.x terrain mixins apply, based on the loaded mods and system properties.
 */
public final class Terrain1211MixinPlugin implements IMixinConfigPlugin {

	/**
	 * Mixins that stay enabled alongside shader mods; they are only turned off by Sodium or Embeddium.
	 */
	private static final Set<String> ALWAYS_SAFE_WITH_SHADERS = Set.of(
			"Terrain1211ChunkSenderMixin",
			"Terrain1211ChunkPoolMixin",
			"Terrain1211InstantWorldMixin",
			"Terrain1211FastReceivingMixin",
			"Terrain1211FastLaunchMixin",
			"Terrain1211FastTitleMixin",
			"Terrain1211UnfocusedFpsMixin",
			"Terrain1211AsyncScreenshotMixin",
			"Terrain1211FastThreadsMixin",
			"Terrain1211FastCrashPreloadMixin",
			"Terrain1211FastNbtInternMixin",
			"Terrain1211ResourceInternMixin",
			"Terrain1211BlockEntityFastMixin",
			"Terrain1211EntityOcclusionMixin",
			"Terrain1211ParticleSkipMixin",
			"Terrain1211SoundThrottleMixin",
			"Terrain1211DebugOverlayCacheMixin",
			"Terrain1211PickCacheMixin",
			"Terrain1211PollMixin",
			"Terrain1211AssertStripMixin",
			"Terrain1211BiomeBlendMixin",
			"Terrain1211BeLightCacheMixin");

	@Override
	public void onLoad(final String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		// Returning null leaves the refmap choice to the mixin config itself.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
		// Match on the simple class name so that a name prefix never counts as membership.
		final int cut = mixinClassName.lastIndexOf('.');
		// Strips the package: "a.b.Terrain1211PollMixin" becomes "Terrain1211PollMixin", and a
		// name with no dot is used unchanged.
		final String shortClassName = cut >= 0 ? mixinClassName.substring(cut + 1) : mixinClassName;
		// Always-safe names return here, so the disable property, the shader-mod checks and the
		// afterburner clause never apply to them.
		if (ALWAYS_SAFE_WITH_SHADERS.contains(shortClassName)) {
			// Loaded checks are repeated on every call rather than cached, so each mixin name
			// triggers its own lookups.
			return !PortPlatform.isLoaded("sodium") && !PortPlatform.isLoaded("embeddium");
		}
		// Boolean.getBoolean is true only for a system property equal to "true", ignoring case, so
		// an unset property keeps these mixins enabled. The afterburner clause lets
		// vectors.forceNativeWithAfterburner=true re-enable them with that mod loaded.
		return !Boolean.getBoolean("vectors.disable1211Terrain")
				&& !PortPlatform.isLoaded("sodium")
				// Under Opal only the handoff mixins qualify, and only when Opal's handoff API is reachable.
				&& (!PortPlatform.isLoaded("opal")
						|| (HANDOFF_MIXINS.contains(shortClassName) && OpalTerrainHandoff.supported()))
				&& !PortPlatform.isLoaded("opal")
				&& !PortPlatform.isLoaded("iris")
				&& !PortPlatform.isLoaded("oculus")
				&& !PortPlatform.isLoaded("embeddium")
				// Afterburner disables these mixins unless explicitly forced.
				&& (!PortPlatform.isLoaded("afterburner") || Boolean.getBoolean("vectors.forceNativeWithAfterburner"));
	}

	/**
	 * Target sets from this and other configs are not consulted.
	 */
	@Override
	public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the config file.
		return null;
	}

	@Override
	public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
	}

	/**
	 * No ClassNode changes are made before or after a mixin applies.
	 */
	@Override
	public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
	}

	/**
	 * Mixins that take part in the Opal terrain handoff.
	 */
	private static final Set<String> HANDOFF_MIXINS = Set.of(
			"Terrain1211UploadMixin",
			"Terrain1211DrawMixin",
			"Terrain1211LifecycleMixin",
			"Terrain1211BufferAccessor",
			"Terrain1211CompiledMixin",
			"Terrain1211ProgramMixin",
			"Terrain1211ShaderMixin",
			"Terrain1211FaceCompileMixin",
			"Terrain1211MeshCloseMixin");
}
