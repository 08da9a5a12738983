/*
 * Injects a screen-door fade into selected entity fragment shaders, discarding more pixels in an
 * ordered-dither pattern as vertexDistance drops below a near distance. For each compilation,
 * begin records the shader and whether it qualifies, then preprocess rewrites the joined source.
 * status checks the compile and recompiles the untouched source if the patch was rejected, and end
 * clears the record. That record is one static field, so compilations must not interleave.
 */
package dev.vector.fabric.terrain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Program;

import java.util.List;
import java.util.Set;

import org.lwjgl.opengl.GL20;
import org.slf4j.LoggerFactory;

/** Shader-side screen-door fade for close-up entities. */
public final class DitherShader1211 {
    /**
     * Read once at class load; a non-numeric distance property throws during class initialization.
     */
    public static final boolean ENABLED = Boolean.getBoolean("vectors.ditherMobs");
    public static final float NEAR_DISTANCE =
            Float.parseFloat(System.getProperty("vectors.ditherNear", "1.25"));
    public static final float MIN_DISTANCE =
            Float.parseFloat(System.getProperty("vectors.ditherMin", "0.20"));

    private static final Set<String> TARGET_FRAGMENTS = Set.of(
            "rendertype_entity_solid",
            "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull",
            "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_entity_translucent",
            "rendertype_entity_translucent_emissive",
            "rendertype_entity_smooth_cutout",
            "rendertype_armor_cutout_no_cull",
            "rendertype_item_entity_translucent_cull"
    );

    private static Compilation current;
    /**
     * Counts shaders compiled with the patch and shaders that fell back to their original source.
     */
    public static int patchedDitherShaders;
    public static int fallbackDitherShaders;

    private DitherShader1211() {}

    public static void begin(Program.Type type, String name) {
        if (!ENABLED) return;
        current = new Compilation();
        current.name = name;
        // Keeps the last path segment after any namespace: "ns:core/rendertype_entity_solid"
        // becomes "rendertype_entity_solid".
        String base = name.substring(name.lastIndexOf(':') + 1);
        base = base.substring(base.lastIndexOf('/') + 1);
        current.eligible = type == Program.Type.FRAGMENT && TARGET_FRAGMENTS.contains(base);
    }

    public static List<String> preprocess(List<String> original) {
        Compilation current = DitherShader1211.current;
        if (current == null || !current.eligible) return original;

        String joined = String.join("", original);
        // vertexDistance is the injected call's argument, and the call is placed inside main.
        if (!joined.contains("vertexDistance") || !joined.contains("void main()")) return original;

        // The 0.01 floor avoids dividing by zero when near <= min; defaults give 1 / 1.05 ≈ 0.952.
        // At dist 0.5, alpha ≈ 0.286, discarding the 11 of 16 cells whose threshold exceeds it.
        // Below MIN alpha is 0, yet the 0.0 cell never discards.
        float invRange = 1f / Math.max(0.01f, NEAR_DISTANCE - MIN_DISTANCE);
        String function = "\nconst float vectors_bayer16[16] = float[16](\n"
                + "    0.0,    0.5,    0.125,  0.625,\n"
                + "    0.75,   0.25,   0.875,  0.375,\n"
                + "    0.1875, 0.6875, 0.0625, 0.5625,\n"
                + "    0.9375, 0.4375, 0.8125, 0.3125\n"
                + ");\n"
                + "void vectors_apply_proximity_dither(float dist) {\n"
                + "    if (dist < " + NEAR_DISTANCE + ") {\n"
                + "        float alpha = clamp((dist - " + MIN_DISTANCE + ") * " + invRange + ", 0.0, 1.0);\n"
                + "        int idx = (int(gl_FragCoord.x) & 3) + ((int(gl_FragCoord.y) & 3) << 2);\n"
                + "        if (alpha < vectors_bayer16[idx]) discard;\n"
                + "    }\n"
                + "}\n";

        // The function goes before main and the call becomes main's first statement; without a
        // brace after main the source is left unchanged.
        int mainIndex = joined.indexOf("void main()");
        int openBrace = joined.indexOf('{', mainIndex);
        if (openBrace < 0) return original;
        String patched =
                joined.substring(0, mainIndex)
                        + function
                        + joined.substring(mainIndex, openBrace + 1)
                        + "\n    vectors_apply_proximity_dither(vertexDistance);\n"
                        + joined.substring(openBrace + 1);

        // Keeps the unpatched lines so status can resubmit them if the patched shader fails to
        // compile.
        current.original = List.copyOf(original);
        current.patched = true;
        return List.of(patched);
    }

    public static int status(int shader, int parameter, int prevStatus) {
        Compilation current = DitherShader1211.current;
        // Only compile-status queries on a patched compilation are intercepted. The result is
        // re-queried from GL rather than taken from prevStatus.
        if (parameter != GL20.GL_COMPILE_STATUS || current == null || !current.patched) return prevStatus;
        int status = GlStateManager.glGetShaderi(shader, parameter);
        // The original source's status is returned instead. Clearing patched stops a later query
        // in the same compilation from retrying again.
        if (status == 0) {
            LoggerFactory.getLogger("Vectors")
                    .warn("Proximity dither shader rejected for {}; retrying unchanged", current.name);
            GlStateManager.glShaderSource(shader, current.original);
            GlStateManager.glCompileShader(shader);
            status = GlStateManager.glGetShaderi(shader, parameter);
            current.patched = false;
            fallbackDitherShaders++;
        } else {
            patchedDitherShaders++;
            LoggerFactory.getLogger("Vectors").info("Enabled proximity dither fade on {}", current.name);
        }
        return status;
    }

    /**
     * Must follow every compilation so a stale record cannot affect the next shader.
     */
    public static void end() {
        current = null;
    }

    private static final class Compilation {
        String name;
        boolean eligible;
        boolean patched;
        List<String> original;
    }
}
