/*
 * Applies the same conditional RGSS wrapping to a pinned Sodium shader source, so that the
 * sampling block between the two markers runs only when blendFactor is above zero. It only runs
 * with Sodium loaded and shaders inactive, and when the client setting is on or there is no client
 * instance. A system property set to the exact text false turns it off.
 */
package dev.vector.fabric;

import dev.vector.fabric.platform.NeoPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.slf4j.LoggerFactory;

public final class SodiumRgssShader {
    private static final String SOURCE_SHA = "380c49c7463bed6382cb993e39a55e4a07e4c00462f8980fc020b66e29bd27a1";
    public static volatile int transformations;

    private SodiumRgssShader() {
    }

    public static String transform(String source) {
        if (!NeoPlatform.isLoaded("sodium") || Compatibility.shaders()) {
            return source;
        }
        VectorClient vector = VectorClient.INSTANCE;
        if (vector != null && !vector.config().rgssSkipZeroContribution) {
            return source;
        }
        // Only the literal lowercase "false" disables it; any other value, or no value, leaves it
        // enabled.
        if ("false".equals(System.getProperty("vector.experimental.sodiumRgss"))) {
            return source;
        }
        try {
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8)));
            if (!SOURCE_SHA.equals(digest)) return source;
        } catch (NoSuchAlgorithmException unavailable) {
            return source;
        }
        int begin = source.indexOf("    float duLength = length(du);");
        int tail = source.indexOf("    vec4 nearestColor = sampleNearest", begin);
        if (begin < 0 || tail < begin) return source;
        // The region's own zero declaration is removed because the spliced text declares rgssColor
        // once, above the if block.
        String contributing = source.substring(begin, tail)
                .replace("    vec4 rgssColor = vec4(0.0);", "");
        transformations++;
        LoggerFactory.getLogger("Vectors/SodiumRGSS").info("Conditional RGSS applied to verified Sodium shader");
        // Text before the first marker and from the second marker on is kept as is; only the
        // region between them is wrapped.
        return source.substring(0, begin)
                + "    vec4 rgssColor = vec4(0.0);\n"
                + "    if (blendFactor > 0.0) {\n"
                + contributing
                + "    }\n"
                + source.substring(tail);
    }
}
