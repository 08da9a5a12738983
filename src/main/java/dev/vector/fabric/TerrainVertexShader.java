/*
 * Rewrites terrain vertex shader source so gl_Position comes from a generated function. That
 * function uses a CPU-supplied matrix from the VectorsMvpBlock uniform block when the block's flag
 * is nonzero, and the original expression otherwise. transform matches a fixed expression in
 * sources whose id hashes to a listed value. backend matches an instance-prefixed form in
 * minecraft:core/terrain when modernStock is set. Both paths skip source that already declares
 * VectorsTerrainMvpEnabled, and each patch sets snapshotsNeeded.
 */
package dev.vector.fabric;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/** Rewrites the stock terrain vertex shader to use a CPU-combined projection/model-view matrix. */
public final class TerrainVertexShader {
    /**
     * Lowercase hex SHA-256 digests, compared in transform against the hash of the shader id.
     */
    private static final Set<String> STOCK = Set.of(
        "e5ff19e08740d63b03e02b0bfa2ef970f53e47ad44c4ee1c390c670b8edadfa7",
        "db72fa7d95cdc9cf9f70301103fa5138930cb8d8f27f40e9b5b61362690eb467",
        "1201187c8a9fa4e649f4ea31a70e500bf2bfff32a242152a82a378531a5625ef",
        "001120e03dd7b9d690d3c98a1563334497c465f79ce14dc557d3d4caa02299a0");
    private static final String BEFORE = "ProjMat * ModelViewMat * vec4(pos, 1.0)";
    private static final String AFTER = "vectors_vertex_position(pos)";
    public static volatile boolean modernStock;
    /**
     * Becomes true after the first patch and stays true; until then VertexMatrices skips all
     * capture and binding.
     */
    public static volatile boolean snapshotsNeeded;

    public static final AtomicInteger transformations = new AtomicInteger();
    /**
     * Comes from the vectors.vertexMath property and is true unless the property is set to
     * something other than "true" (case ignored). transform rereads it on each call; backend does
     * not.
     */
    private static volatile boolean active =
            Boolean.parseBoolean(System.getProperty("vectors.vertexMath", "true"));

    private TerrainVertexShader() {}

    public static void refresh() {
        active = Boolean.parseBoolean(System.getProperty("vectors.vertexMath", "true"));
    }

    public static boolean enabled() {
        return active;
    }

    public static String backend(String id, String source) {
        if (!enabled() || !modernStock || !id.equals("minecraft:core/terrain")
                || source.contains("VectorsTerrainMvpEnabled")) {
            return source;
        }
        // Group 1 is the whole right-hand side, including its instance-prefixed uniform names, and
        // becomes the fallback in the generated function.
        Pattern expression = Pattern.compile(
                "gl_Position = (\\(_uniform_instance_[0-9]{2}_[0-9]{2}\\.ProjMat \\* "
                        + "_uniform_instance_[0-9]{2}_[0-9]{2}\\.ModelViewMat\\) \\* vec4\\(pos, 1\\.0\\));");
        Matcher found = expression.matcher(source);
        if (!found.find()) return source;
        String fallback = found.group(1);
        int begin = found.start(1);
        int end = found.end(1);
        // Only rewrite when the expression occurs exactly once.
        if (found.find()) return source;
        String rewritten = source.substring(0, begin) + AFTER + source.substring(end);
        // The function is inserted before main, so without that signature there is no place to put
        // it.
        if (!rewritten.contains("void main()")) return source;
        snapshotsNeeded = true;
        LoggerFactory.getLogger("Vectors/Vertex")
                .info("VECTORS-VERTEX backend patched {}", id);
        transformations.incrementAndGet();
        return rewritten.replace("void main()", positionFunction(fallback) + "void main()");
    }

    /**
     * The std140 block holds a mat4 at offset 0 and an int at 64, matching the 80-byte buffer that
     * VertexMatrices uploads. The fallback expression is inlined, so the names it uses must be
     * declared before main.
     */
    private static String positionFunction(String fallback) {
        return "layout(std140) uniform VectorsMvpBlock { mat4 VectorsTerrainMvp; "
                + "int VectorsTerrainMvpEnabled; };\n"
                + "vec4 vectors_vertex_position(vec3 pos) {\n"
                + "    if (VectorsTerrainMvpEnabled != 0) { return VectorsTerrainMvp * vec4(pos, 1.0); }\n"
                + "    return " + fallback + ";\n}\n";
    }

    public static String transform(String id, String source) {
        refresh();
        if (!enabled() || id == null || source == null
                || source.contains("VectorsTerrainMvpEnabled")) return source;
        try {
            // Only known stock shader sources (by SHA-256) are rewritten.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(StandardCharsets.UTF_8));
            // Hex-encodes the digest, two digits per byte. For example, byte -1 widens to
            // 0xFFFFFFFF, and its shifted and masked nibbles are both 15, which gives "ff".
            var text = new StringBuilder(64);
            for (byte value : hash) {
                text.append(Character.forDigit(value >>> 4 & 15, 16))
                        .append(Character.forDigit(value & 15, 16));
            }
            if (!STOCK.contains(text.toString())) return source;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        int call = source.indexOf(BEFORE);
        // When indexOf and lastIndexOf differ, the expression appears more than once, and the
        // source is left unpatched. The function goes before main, so without that signature the
        // source is left unpatched too.
        if (call < 0 || call != source.lastIndexOf(BEFORE) || !source.contains("void main()")) return source;
        snapshotsNeeded = true;
        int count = transformations.incrementAndGet();
        if (count <= 8) {
            LoggerFactory.getLogger("Vectors/Vertex")
                    .info("Stock terrain vertex transform: CPU-combined matrix shader (source {})", count);
        }
        String transformed = source.substring(0, call) + AFTER
                + source.substring(call + BEFORE.length());
        // The stock product is the fallback, so output matches unpatched code whenever the block
        // flag is zero.
        return transformed.replace("void main()", positionFunction(BEFORE) + "void main()");
    }
}
