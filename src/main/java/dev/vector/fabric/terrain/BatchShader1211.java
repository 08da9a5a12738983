/*
 * Works as hooks around one shader compilation at a time: begin classifies the shader by its
 * stripped name, preprocess rewrites the source, status checks the compile result and end clears
 * the shared state. Vertex sources get an origin lookup spliced in place of the ChunkOffset term,
 * and solid, cutout and translucent fragment sources may get early depth testing, a water sampling
 * function and an inlined fog blend. available() picks the backend and records whether the SSBO
 * path is active, which shapes both the generated GLSL and the uniform lookups in bindings(). A
 * linked program must be registered through allowProgram before bindings() returns anything but
 * INVALID.
 */
package dev.vector.fabric.terrain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;

import dev.vector.fabric.TerrainVertexShader;
import dev.vector.fabric.platform.PortPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL31C;
import org.slf4j.LoggerFactory;

// Patches the stock terrain shaders while they compile so that batched draws can look up each
// section's offset (by gl_DrawIDARB, or by gl_BaseInstanceARB from a shared SSBO) instead of
// relying on the single ChunkOffset uniform. Patched shaders that fail to compile are retried
// with their unchanged source.
public final class BatchShader1211 {
    // -Dvectors.terrainSsbo: one shared shader-storage buffer of section origins indexed by
    // gl_BaseInstanceARB.
    public static final boolean SSBO_PREF = Boolean.parseBoolean(System.getProperty("vectors.terrainSsbo", "true"));
    // -Dvectors.compactVertex (only used when the SSBO path is active): batch mode 2 rescales
    // compact positions and UVs in the shader and adds the section origin from the SSBO.
    public static final boolean COMPACT_VERTEX = Boolean.parseBoolean(System.getProperty("vectors.compactVertex", "true"));
    public static final int SSBO_BINDING = 14; // distinct from UBO_BINDING(13)/light LUT(15); set in-shader via layout(std430, binding = N)
    public static final int MAX_SLOTS = 65536;
    public static final int SSBO_DRAWS = 65536;
    /**
     * Written by each available() call whose base checks pass, so it reflects the most recent
     * capability check; it stays false until one passes.
     */
    private static boolean ssboActive = false;

    public static boolean useSsbo() { return ssboActive; } // SSBO backend active AND enabled
    public static boolean useCompact() { return ssboActive && COMPACT_VERTEX; }

    public static final boolean UBO = Boolean.parseBoolean(System.getProperty("vectors.terrainUbo", "false"));
    /**
     * Offset slots per batch; defaults to 1024 with the uniform-block path and 256 with the plain
     * uniform array, and must fit the limits checked in available().
     */
    public static final int DRAWS = Integer.getInteger("vectors.terrainDraws", UBO ? 1024 : 256);
    public static final int UBO_BINDING = 13;

    // Allow-list of known stock vertex sources (SHA-256 of the complete vertex source).
    private static final Set<String> STOCK = Set.of(
            "865a29f399b813997a20fadaa4789752bed2894035ae2a89beaf69446594d7d9");
    /**
     * Matched against the shader name after any namespace and directory prefix is removed.
     */
    private static final Set<String> NAMES = Set.of(
            "rendertype_solid", "rendertype_cutout", "rendertype_cutout_mipped", "rendertype_translucent"
    );

    /**
     * Uniform locations for one program, -1 when absent; in UBO mode offsets holds the uniform
     * block index rather than a location.
     */
    public record Bindings(int mode, int offsets, int cameraDelta, int camBlock) {
        public boolean valid() {
            // mode/cameraDelta present in both modes; the origin source is the camBlock SSBO in SSBO
            // mode (offsets==0, uniform-free) or the offsets array otherwise.
            return mode >= 0 && cameraDelta >= 0 && (ssboActive ? camBlock >= 0 : offsets >= 0);
        }
    }
    /**
     * Locations per GL program id, filled lazily by bindings() and dropped by allowProgram and
     * forget.
     */
    private static final Map<Integer, Bindings> LOCATIONS = new HashMap<>();
    /**
     * Allow-list verdict per program id; only an entry of true lets bindings() query locations.
     */
    private static final Map<Integer, Boolean> STOCK_PROGRAMS = new HashMap<>();
    /**
     * Returned for unregistered or non-stock programs; its valid() is false because mode is -1.
     */
    private static final Bindings INVALID = new Bindings(-1, -1, -1, -1);
    /**
     * Spliced ahead of main() in the translucent fragment shader. Derivatives are taken before uv
     * is moved, so textureGrad keeps the mip level of the unshifted coordinates; shift ramps from
     * 0 at distance 20 to 1 at 72, pulling uv inside the still or flow water sprite toward that
     * sprite's centre, e.g. halfway there at distance 46.
     */
    private static final String WATER_SAMPLE = """

            uniform vec4 VectorsWaterStill;
            uniform vec4 VectorsWaterFlow;

            bool vectors_inside_sprite(vec2 uv, vec4 bounds) {
                return all(greaterThanEqual(uv, bounds.xy)) && all(lessThan(uv, bounds.zw));
            }

            vec4 vectors_sample_water(sampler2D atlas, vec2 uv, float distanceToCamera) {
                vec2 dx = dFdx(uv);
                vec2 dy = dFdy(uv);
                float shift = smoothstep(20.0, 72.0, distanceToCamera);
                if (shift > 0.0) {
                    vec4 bounds = VectorsWaterStill;
                    if (!vectors_inside_sprite(uv, bounds)) bounds = VectorsWaterFlow;
                    if (vectors_inside_sprite(uv, bounds)) {
                        uv = mix(uv, (bounds.xy + bounds.zw) * 0.5, shift);
                    }
                }
                return textureGrad(atlas, uv, dx, dy);
            }

            """;

    /**
     * Updated only by status(): one count per patched shader that compiled, one per patched shader
     * that had to be recompiled unchanged.
     */
    public static int patchedPrograms;
    public static int fallbackPrograms;

    public static void allowProgram(int program, boolean stock) {
        // Re-registering a program drops its cached locations, so the next bindings() call queries
        // them again and rebinds the blocks.
        STOCK_PROGRAMS.put(program, stock);
        LOCATIONS.remove(program);
    }

    // State of the shader currently being compiled.
    private static final class Compilation {
        /**
         * original keeps the unchanged preprocessed lines for a retry; patched is set only once a
         * rewritten source has been returned.
         */
        String name; boolean eligible, earlyZ, fragFog, patched; List<String> original;
    }
    /**
     * A single static slot, so only one compilation is tracked at a time; begin replaces it and
     * end clears it.
     */
    private static Compilation current;

    private BatchShader1211() {
    }

    public static boolean available() {
        // Unavailable when another terrain renderer or shader mod is present, or when the driver
        // lacks draw parameters.
        boolean base = !Boolean.getBoolean("vectors.disable1211Terrain")
                && !PortPlatform.isLoaded("sodium")
                && (!PortPlatform.isLoaded("opal") || OpalTerrainHandoff.supported())
                && !PortPlatform.isLoaded("opal")
                && !PortPlatform.isLoaded("iris") && !PortPlatform.isLoaded("oculus")
                && !PortPlatform.isLoaded("embeddium")
                && GL.getCapabilities().OpenGL32
                && GL.getCapabilities().GL_ARB_shader_draw_parameters;
        // Without draw parameters neither batching path can work, so the SSBO flag is not touched.
        if (!base) return false;
        // The SSBO path needs storage buffers, buffer storage, indirect multi-draw and the 420pack
        // binding qualifier, each accepted as core GL or as the ARB extension.
        ssboActive = SSBO_PREF
                && (GL.getCapabilities().OpenGL43 || GL.getCapabilities().GL_ARB_shader_storage_buffer_object)
                && (GL.getCapabilities().OpenGL44 || GL.getCapabilities().GL_ARB_buffer_storage)
                && (GL.getCapabilities().OpenGL43 || GL.getCapabilities().GL_ARB_multi_draw_indirect)
                && (GL.getCapabilities().OpenGL42 || GL.getCapabilities().GL_ARB_shading_language_420pack);
        if (ssboActive) return true;
        // The fallback paths must fit DRAWS offsets: a vec4 per draw in a uniform block (1024 × 16
        // = 16384 bytes by default), or three components per draw plus 256 spare in plain vertex
        // uniforms (256 × 3 + 256 = 1024 by default).
        return UBO
                ? GL.getCapabilities().OpenGL31 && GL11C.glGetInteger(GL31C.GL_MAX_UNIFORM_BLOCK_SIZE) >= DRAWS * 16
                : GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_UNIFORM_COMPONENTS) >= DRAWS * 3 + 256;
    }

    public static void begin(Program.Type type, String name) {
        current = new Compilation();
        current.name = name;
        // Strips namespace and directories, e.g. "minecraft:shaders/core/rendertype_cutout"
        // becomes "rendertype_cutout"; a missing separator gives index 0 and keeps the whole
        // string.
        String baseName = name.substring(name.lastIndexOf(':') + 1);
        baseName = baseName.substring(baseName.lastIndexOf('/') + 1);
        // Only vertex stages get the origin patch; because of short-circuiting, available() is
        // reached only for matching names.
        current.eligible = type == Program.Type.VERTEX
                && NAMES.contains(baseName)
                && available();
        // Early depth tests go only into the solid fragment shader and require the image
        // load/store extension for the layout qualifier.
        current.earlyZ = type == Program.Type.FRAGMENT
                && baseName.equals("rendertype_solid")
                && !PortPlatform.isLoaded("opal")
                && available()
                && (GL.getCapabilities().OpenGL42 || GL.getCapabilities().GL_ARB_shader_image_load_store);
        current.fragFog = type == Program.Type.FRAGMENT
                && NAMES.contains(baseName)
                && !PortPlatform.isLoaded("opal")
                && available();
    }

    public static List<String> preprocess(GlslPreprocessor preprocessor, String source) {
        // These lines are what the game would compile unpatched; every early return hands them
        // back untouched.
        List<String> original = preprocessor.m_166461_(source);
        Compilation context = current;
        if (context == null) return original;
        if (!context.eligible && !context.earlyZ && !context.fragFog) return original;
        if (context.earlyZ || context.fragFog) {
            // Fragment edits work on the whole source joined into one string, returned as a single
            // element.
            String text = String.join("", original);
            boolean changed = false;
            // Skipped when the shader can discard, since early tests would write depth for
            // fragments later discarded, or when the qualifier is already present.
            if (context.earlyZ && !text.contains("discard")
                    && !text.contains("early_fragment_tests")) {
                int version = text.indexOf("#version");
                int newline = text.indexOf('\n', version);
                // The insert goes right after the #version line because #extension directives must
                // precede other code.
                if (version >= 0 && newline >= 0) {
                    text = text.substring(0, newline + 1)
                            + "\n#extension GL_ARB_shader_image_load_store : require\n"
                            + "layout(early_fragment_tests) in;\n"
                            + text.substring(newline + 1);
                    changed = true;
                }
            }
            boolean water = context.fragFog
                    && Boolean.parseBoolean(System.getProperty("vectors.distantPastel", "true"));
            String sample = "texture(Sampler0, texCoord0)";
            if (water && context.name.endsWith("rendertype_translucent")
                    && text.contains(sample)) {
                // WATER_SAMPLE is inserted just before main() so its uniforms and functions are
                // declared before the rewritten call uses them.
                int main = text.indexOf("void main()");
                if (main >= 0) {
                    text = text.replace(sample,
                            "vectors_sample_water(Sampler0, texCoord0, vertexDistance)");
                    text = text.substring(0, main) + WATER_SAMPLE + text.substring(main);
                    changed = true;
                }
            }
            String fog = "fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);";
            // The inline mix replaces linear_fog; max(..., 0.0001) keeps the divisor positive when
            // FogEnd equals FogStart.
            if (context.fragFog && text.contains(fog)) {
                // Worked example for the pastel fade: at distance 64, smoothstep(32, 96, 64) =
                // 0.5, so _vp = 0.17 and the colour moves 17% toward its luminance times 0.68 plus
                // 0.19.
                if (water && !context.name.endsWith("rendertype_translucent")) {
                    // Fade distant terrain toward a lighter, desaturated tone before the fog blend.
                    text = text.replace(fog,
                            "float _vp = smoothstep(32.0, 96.0, vertexDistance) * 0.34;"
                            + " float _vl = dot(color.rgb, vec3(0.299, 0.587, 0.114));"
                            + " color.rgb = mix(color.rgb, vec3(_vl) * 0.68 + vec3(0.19), _vp);"
                            + " fragColor = vec4(mix(color.rgb, FogColor.rgb,"
                            + " clamp((vertexDistance - FogStart) / max(FogEnd - FogStart, 0.0001), 0.0, 1.0)"
                            + " * FogColor.a), color.a);");
                } else {
                    text = text.replace(fog,
                            "fragColor = vec4(mix(color.rgb, FogColor.rgb,"
                            + " clamp((vertexDistance - FogStart) / max(FogEnd - FogStart, 0.0001), 0.0, 1.0)"
                            + " * FogColor.a), color.a);");
                }
                changed = true;
            }
            // Nothing matched, so patched stays false and status() will not retry this shader.
            if (!changed) return original;
            // Copied so status() can re-source the shader with exactly what the game would have
            // compiled.
            context.original = List.copyOf(original);
            context.patched = true;
            return List.of(text);
        }

        // Only vertex sources on the stock allow-list are patched.
        try {
            // The digest covers the raw source before preprocessing, so any byte change to it
            // sends the shader down the native path.
            String hash = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
            if (!STOCK.contains(hash)) {
                LoggerFactory.getLogger("Vectors").info(
                        "Custom terrain vertex source {}; using native shader path", context.name);
                return original;
            }
            // TerrainVertexShader.transform receives both the raw and the preprocessed text; the
            // needle checks below run on its output.
            String text = TerrainVertexShader.transform(source, String.join("", original));
            // The stock terrain vertex shader has exactly one such Position use; zero or multiple
            // is treated as a mismatch.
            String needle = "Position + ChunkOffset";
            if (text.indexOf(needle) < 0 || text.indexOf(needle) != text.lastIndexOf(needle)) return original;
            int version = text.indexOf("#version");
            int newline = text.indexOf('\n', version);
            // Without a #version line there is no place to put the extension lines.
            if (version < 0 || newline < 0) return original;
            String extra;
            String replacement;
            // In SSBO mode each draw's origin comes from the storage buffer at gl_BaseInstanceARB;
            // origin minus VectorsCamBlock is computed in integers before the vec3 conversion, so
            // large world coordinates keep full precision.
            if (ssboActive) {
                // In batch mode 2 a compact position is scaled by 0.0009765625, e.g. 2048 becomes
                // 2.0, before the origin is added; mode 0 keeps the stock Position + ChunkOffset.
                extra = "\n#extension GL_ARB_shader_draw_parameters : require"
                        + "\n#extension GL_ARB_shader_storage_buffer_object : require"
                        + "\n#extension GL_ARB_shading_language_420pack : require"
                        + "\nuniform int VectorsBatchMode;"
                        + "\nuniform ivec3 VectorsCamBlock;"
                        + "\nuniform vec3 VectorsCameraDelta;"
                        + "\nlayout(std430, binding = " + SSBO_BINDING + ") readonly buffer VectorsSectionOrigins { ivec4 VectorsOrigins[]; };\n";
                // Batch mode 2 carries compact positions that are rescaled before the origin is added.
                replacement = COMPACT_VERTEX
                        ? "(VectorsBatchMode != 0 ? ((VectorsBatchMode == 2 ? Position * 0.0009765625 : Position) + vec3("
                        + "VectorsOrigins[gl_BaseInstanceARB].xyz - VectorsCamBlock) - VectorsCameraDelta)"
                        + " : (Position + ChunkOffset))"
                        : "Position + (VectorsBatchMode != 0 ? (vec3("
                        + "VectorsOrigins[gl_BaseInstanceARB].xyz - VectorsCamBlock) - VectorsCameraDelta)"
                        + " : ChunkOffset)";
            } else {
                // In the fallback modes gl_DrawIDARB indexes DRAWS offsets, held as vec4s in a
                // std140 block (hence .xyz) or as plain vec3 uniforms; mode 0 keeps the stock
                // ChunkOffset.
                extra = "\n#extension GL_ARB_shader_draw_parameters : require\n"
                        + "uniform int VectorsBatchMode;\nuniform vec3 VectorsCameraDelta;\n"
                        + (UBO
                        ? "layout(std140) uniform VectorsOffsets { vec4 VectorsChunkOffsets[" + DRAWS + "]; };\n"
                        : "uniform vec3 VectorsChunkOffsets[" + DRAWS + "];\n");
                replacement = "Position + (VectorsBatchMode != 0 ? (VectorsChunkOffsets[gl_DrawIDARB]"
                        + (UBO ? ".xyz" : "") + " - VectorsCameraDelta) : ChunkOffset)";
            }
            // When the light LUT is active and the shader samples the lightmap, replace the
            // sampler lookup with a bilinear lookup into the LUT uniform block.
            final String LIGHT_CALL = "minecraft_sample_lightmap(Sampler2, UV2)";
            boolean lightLut = LightLut1211.active() && text.contains(LIGHT_CALL);
            if (lightLut) {
                // Worked example: UV2 = (240, 240) gives tc = 14.5, so i0 = 14, i1 = 15 and f =
                // 0.5, blending four neighbouring entries of the 16 × 16 row-major table; the
                // clamps keep indices within 0..15.
                extra += "layout(std140) uniform VectorsLightLut { vec4 VectorsLightTable[256]; };\n"
                       + "vec4 vectors_sample_lightmap(ivec2 uv) { "
                       + "vec2 tc = clamp(vec2(uv) * 0.0625 - 0.5, 0.0, 15.0); "
                       + "ivec2 i0 = ivec2(tc); ivec2 i1 = min(i0 + 1, ivec2(15)); vec2 f = tc - vec2(i0); "
                       + "int r0 = i0.y * 16; int r1 = i1.y * 16; "
                       + "return mix(mix(VectorsLightTable[r0 + i0.x], VectorsLightTable[r0 + i1.x], f.x), "
                       + "mix(VectorsLightTable[r1 + i0.x], VectorsLightTable[r1 + i1.x], f.x), f.y); }\n";
            }
            // The extra declarations go right after #version, ahead of the code that uses them.
            text = text.substring(0, newline + 1) + extra + text.substring(newline + 1);
            // Replaces the single Position + ChunkOffset occurrence confirmed above.
            text = text.replace(needle, replacement);
            // Compact UVs are scaled by 0.000030517578125, e.g. 32768 becomes 1.0.
            if (ssboActive && COMPACT_VERTEX && text.contains("texCoord0 = UV0;")) {
                // Batch mode 2 carries compact UVs that are rescaled here.
                text = text.replace("texCoord0 = UV0;",
                        "texCoord0 = (VectorsBatchMode == 2 ? UV0 * 0.000030517578125 : UV0);");
            }
            if (lightLut) text = text.replace(LIGHT_CALL, "vectors_sample_lightmap(UV2)");
            context.original = List.copyOf(original);
            context.patched = true;
            return List.of(text);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Reports the shader status; a patched shader that failed to compile is recompiled from its
    // unchanged source.
    public static int status(int shader, int parameter) {
        // Must run between begin and end, since it reads the current compilation; other parameters
        // pass through untouched.
        int result = GlStateManager.glGetShaderi(shader, parameter);
        Compilation context = current;
        if (parameter == GL20C.GL_COMPILE_STATUS && context != null && context.patched) {
            if (result == 0) {
                LoggerFactory.getLogger("Vectors").warn(
                        "Draw-ID shader rejected for {}; retrying unchanged native source", context.name);
                // Re-sources the same shader object with the unpatched lines and recompiles it, so
                // the caller sees the stock shader's status instead.
                GlStateManager.glShaderSource(shader, context.original);
                GlStateManager.glCompileShader(shader);
                result = GlStateManager.glGetShaderi(shader, parameter);
                // Cleared so a repeated status query for the same compilation neither retries
                // again nor adds to the counters.
                context.patched = false;
                fallbackPrograms++;
            } else {
                patchedPrograms++;
                LoggerFactory.getLogger("Vectors").info(
                        "Enabled guarded draw-ID terrain shader {} ({} draws/batch)", context.name, DRAWS);
            }
        }
        return result;
    }

    public static void end() {
        // Once cleared, preprocess and status calls pass their results through untouched until the
        // next begin.
        current = null;
    }

    public static Bindings bindings(int program) {
        // Programs never registered, or registered as non-stock, get INVALID.
        if (!Boolean.TRUE.equals(STOCK_PROGRAMS.get(program))) return INVALID;
        // Lookups run once per program and are cached; allowProgram or forget clear the entry so
        // they run again.
        return LOCATIONS.computeIfAbsent(program, p -> {
            // The light LUT block is bound once, when the program's locations are first looked up.
            bindLightLut(p);
            return new Bindings(
                    GL20C.glGetUniformLocation(p, "VectorsBatchMode"),
                    // SSBO mode has no offsets uniform (origins are indexed from the SSBO by
                    // gl_BaseInstanceARB); encode that as 0 so Bindings.valid() holds via camBlock.
                    ssboActive ? 0 : offsetsBinding(p),
                    GL20C.glGetUniformLocation(p, "VectorsCameraDelta"),
                    ssboActive ? GL20C.glGetUniformLocation(p, "VectorsCamBlock") : -1);
        });
    }

    // Bind the light LUT std140 block to slot 15 when the LUT is active and the program declares it.
    private static void bindLightLut(int p) {
        if (!LightLut1211.active()) return;
        int b = GL31C.glGetUniformBlockIndex(p, "VectorsLightLut");
        // Binding point 15 is the light LUT slot noted at SSBO_BINDING; a result of -1 means the
        // program does not declare the block.
        if (b != -1) GL31C.glUniformBlockBinding(p, b, LightLut1211.UBO_BINDING);
    }

    private static int offsetsBinding(int program) {
        // Plain-array mode returns the location of element 0, or -1 when it is not an active
        // uniform.
        if (!UBO) return GL20C.glGetUniformLocation(program, "VectorsChunkOffsets[0]");
        int index = GL31C.glGetUniformBlockIndex(program, "VectorsOffsets");
        if (index == -1) return -1;
        // UBO mode binds the block to point 13 and returns the block index, not a uniform
        // location, which still counts as valid when 0 or above.
        GL31C.glUniformBlockBinding(program, index, UBO_BINDING);
        return index;
    }

    public static void forget(int program) {
        // Afterwards bindings() returns INVALID for this id until allowProgram registers it again.
        LOCATIONS.remove(program);
        STOCK_PROGRAMS.remove(program);
    }
}
