/*
 * Rewrites one known shader source so its RGSS sampling block only runs when blendFactor is above
 * zero, returning the text unchanged in every other case. The system property, if set, decides
 * whether this is enabled; otherwise the client setting decides, and it is on when there is no
 * client instance. The source must hash to the pinned SHA-256 and contain both marker lines in
 * order before anything is spliced.
 */
package dev.vector.fabric;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.slf4j.LoggerFactory;

public final class RgssShader {
    private static final String SOURCE_SHA = "ffd52a2ed71dc43f83295c71ba7648e20b5b81d3ae43b8d64b027b1881c55c7b";
    public static volatile int transformations;

    public static String transform(String source) {
        String override = System.getProperty("vector.experimental.rgss");
        boolean enabled = override != null ? Boolean.parseBoolean(override)
            : VectorClient.INSTANCE == null || VectorClient.INSTANCE.rgssSkipZeroContributionEnabled();
        if (!enabled) {
            return source;
        }
        // The exact-hash match ensures the marker offsets below refer to the expected text.
        try {
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8)));
            if (!SOURCE_SHA.equals(digest)) {
                return source;
            }
        } catch (NoSuchAlgorithmException impossible) {
            return source;
        }

        int begin = source.indexOf("    float duLength = length(du);");
        int tail = source.indexOf("    vec4 nearestColor = sampleNearest", begin);
        if (begin < 0 || tail < begin) {
            return source;
        }
        // Turns the inner declaration into a plain assignment, since rgssColor is now declared
        // before the if block.
        String contributing = source.substring(begin, tail)
            .replace("    vec4 rgssColor = mix(", "    rgssColor = mix(");

        // Counts each applied rewrite.
        transformations++;
        LoggerFactory.getLogger("Vectors/RGSS").info("Conditional native RGSS contribution applied to verified include");
        return source.substring(0, begin)
            + "    vec4 rgssColor = vec4(0.0);\n"
            + "    if (blendFactor > 0.0) {\n"
            + contributing
            + "    }\n"
            + source.substring(tail);
    }
}
