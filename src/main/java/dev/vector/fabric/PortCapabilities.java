/*
 * Names the two config options this port cannot honour and forces them off in a VectorConfig.
 */
package dev.vector.fabric;

import dev.vector.core.VectorConfig;

import java.util.Set;

/** Options this port does not support; they are forced off in the config. */
public final class PortCapabilities {
    /** Options that must report as off regardless of the saved config. */
    public static final Set<String> UNSUPPORTED = Set.of("rgssSkipZeroContribution", "sodiumSpriteCache");

    /** Force the unsupported fields off before use. */
    public static void sanitize(VectorConfig config) {
        // These assignments must match the names in UNSUPPORTED, because the two lists are kept
        // separately.
        config.rgssSkipZeroContribution = false;
        config.sodiumSpriteCache = false;
    }
}
