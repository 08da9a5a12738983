/*
 * Two-phase hierarchical-Z occlusion draw for large solid batches. drawSolidTwoPhase takes a
 * batch's indirect buffer of 20-byte DrawElementsIndirect commands, whose baseInstance is the
 * section's slot in the section-origin SSBO at binding 14. Phase 1 draws the commands whose
 * section was visible on its last test. The depth buffer is then copied and reduced into a max-
 * depth pyramid. Phase 2 tests every section box against the pyramid, records the verdict for the
 * next frame and draws the visible commands phase 1 skipped. Both draws use
 * glMultiDrawElementsIndirectCount with GPU-side counts. The program, buffers and textures live
 * in static fields, built on the first call; clear() frees them.
 */
package dev.vector.fabric.terrain;

import static org.lwjgl.opengl.GL46C.*;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/** Two-phase HiZ occlusion cull + indirect count draw of solid batches. */
public final class HiZ1211 {
    /** Most commands one call accepts; batches never hold more than the 65536 section slots. */
    private static final int MAX_CMDS = 65_536;
    /** Texture units for the depth copy and the pyramid; the game's state cache uses only the low ones. */
    private static final int DEPTH_UNIT = 31, PYRAMID_UNIT = 30;
    /** Caches the first build outcome; only clear() resets it to 0. */
    private static int state; // 0 unknown, 1 supported, -1 unsupported
    private static int cullProgram, reduceProgram;
    private static int uPhase, uCount, uCamBlock, uCamFrac, uViewProj, uPyramidSize, uLevels;
    private static int uSrcLevel, uDstSize, uFromDepth;
    /** Two regions of MAX_CMDS DrawCmd records: phase 1 at offset 0, phase 2 after it. */
    private static int outCmdsBuf;
    /** Two uint counters, phase 1 at byte 0 and phase 2 at byte 4, bumped atomically. */
    private static int paramBuf;
    /** One uint per section slot: 1 when the section passed its last HiZ test. */
    private static int visibleBuf;
    /** One uint per command of the current call: 1 when phase 1 drew it. */
    private static int drawnBuf;
    private static int depthTex, pyramidTex, width, height, pyramidW, pyramidH, levels;
    private static IntBuffer zeroBuf, viewport;
    private static FloatBuffer matrixBuf;
    private static final Matrix4f viewProj = new Matrix4f();

    /**
     * One invocation per command. Phase 1 draws a command when its slot was visible on the last
     * test and notes that in drawn[]. Phase 2 projects the section box (origin to origin + 16,
     * camera-relative) and is visible when a corner is behind the eye or the box's nearest depth
     * is not farther than the pyramid's farthest depth over the box's screen rectangle; a box
     * wholly off screen is hidden. It stores the verdict per slot and draws visible commands that
     * phase 1 did not, from record 65536 (MAX_CMDS) on.
     */
    private static final String CULL_SRC = """
#version 430 core
layout(local_size_x = 64) in;

struct DrawCmd {
    uint count;
    uint instanceCount;
    uint firstIndex;
    uint baseVertex;
    uint baseInstance;
};

layout(std430, binding = 0) readonly buffer InputCmds { DrawCmd inCmds[]; };
layout(std430, binding = 1) writeonly buffer OutputCmds { DrawCmd outCmds[]; };
layout(std430, binding = 2) buffer DrawCounters { uint drawCount[2]; };
layout(std430, binding = 3) buffer SlotVisible { uint visible[]; };
layout(std430, binding = 4) buffer CmdDrawn { uint drawn[]; };
layout(std430, binding = 14) readonly buffer SectionOrigins { ivec4 origins[]; };

uniform int uPhase;
uniform int uCount;
uniform ivec3 uCamBlock;
uniform vec3 uCamFrac;
uniform mat4 uViewProj;
uniform ivec2 uPyramidSize;
uniform int uLevels;
uniform sampler2D uPyramid;

bool boxVisible(vec3 lo) {
    vec2 rmin = vec2(1e30), rmax = vec2(-1e30);
    float zmin = 1e30;
    for (int i = 0; i < 8; i++) {
        vec3 p = lo + vec3((i & 1) != 0 ? 16.0 : 0.0, (i & 2) != 0 ? 16.0 : 0.0, (i & 4) != 0 ? 16.0 : 0.0);
        vec4 c = uViewProj * vec4(p, 1.0);
        if (c.w <= 1e-4) return true;
        vec3 n = c.xyz / c.w;
        rmin = min(rmin, n.xy);
        rmax = max(rmax, n.xy);
        zmin = min(zmin, n.z);
    }
    if (rmax.x < -1.0 || rmax.y < -1.0 || rmin.x > 1.0 || rmin.y > 1.0 || zmin > 1.0) return false;
    vec2 uvMin = clamp(rmin * 0.5 + 0.5, 0.0, 1.0);
    vec2 uvMax = clamp(rmax * 0.5 + 0.5, 0.0, 1.0);
    float depth = zmin * 0.5 + 0.5;
    vec2 extent = (uvMax - uvMin) * vec2(uPyramidSize);
    int level = clamp(int(ceil(log2(max(max(extent.x, extent.y), 1.0)))), 0, uLevels - 1);
    ivec2 size = max(uPyramidSize >> level, ivec2(1));
    ivec2 a = clamp(ivec2(uvMin * vec2(size)), ivec2(0), size - 1);
    ivec2 b = clamp(ivec2(uvMax * vec2(size)), ivec2(0), size - 1);
    float far = 0.0;
    for (int y = a.y; y <= min(b.y, a.y + 1); y++)
        for (int x = a.x; x <= min(b.x, a.x + 1); x++)
            far = max(far, texelFetch(uPyramid, ivec2(x, y), level).r);
    return depth <= far;
}

void main() {
    uint gid = gl_GlobalInvocationID.x;
    if (gid >= uint(uCount)) return;
    DrawCmd cmd = inCmds[gid];
    if (cmd.count == 0u || cmd.instanceCount == 0u) { drawn[gid] = 1u; return; }
    uint slot = cmd.baseInstance;
    if (uPhase == 1) {
        uint seen = visible[slot];
        drawn[gid] = seen;
        if (seen != 0u) outCmds[atomicAdd(drawCount[0], 1u)] = cmd;
        return;
    }
    vec3 lo = vec3(origins[slot].xyz - uCamBlock) - uCamFrac;
    bool vis = boxVisible(lo);
    visible[slot] = vis ? 1u : 0u;
    if (vis && drawn[gid] == 0u) outCmds[65536u + atomicAdd(drawCount[1], 1u)] = cmd;
}
""";

    /**
     * One invocation per texel of the destination level: the farthest depth of the 2x2 source
     * texels it covers, plus the extra row or column when the source size is odd. The first pass
     * reads the depth copy, later passes the previous pyramid level.
     */
    private static final String REDUCE_SRC = """
#version 430 core
layout(local_size_x = 8, local_size_y = 8) in;
layout(r32f, binding = 0) writeonly uniform image2D uDst;
uniform sampler2D uDepth;
uniform sampler2D uPyramid;
uniform int uFromDepth;
uniform int uSrcLevel;
uniform ivec2 uDstSize;

float fetch(ivec2 p, ivec2 size) {
    p = min(p, size - 1);
    return uFromDepth != 0 ? texelFetch(uDepth, p, 0).r : texelFetch(uPyramid, p, uSrcLevel).r;
}

void main() {
    ivec2 d = ivec2(gl_GlobalInvocationID.xy);
    if (d.x >= uDstSize.x || d.y >= uDstSize.y) return;
    ivec2 size = uFromDepth != 0 ? textureSize(uDepth, 0) : textureSize(uPyramid, uSrcLevel);
    ivec2 s = d * 2;
    int ex = (d.x == uDstSize.x - 1 && (size.x & 1) != 0) ? 2 : 1;
    int ey = (d.y == uDstSize.y - 1 && (size.y & 1) != 0) ? 2 : 1;
    float far = 0.0;
    for (int y = 0; y <= ey; y++)
        for (int x = 0; x <= ex; x++)
            far = max(far, fetch(s + ivec2(x, y), size));
    imageStore(uDst, d, vec4(far));
}
""";

    private HiZ1211() {}

    /**
     * Draws count commands from the indirect buffer in two HiZ phases with program, which the
     * caller has bound along with the vertex array, element buffer and the section SSBO at
     * binding 14. Returns false without drawing when the path is unsupported or the batch
     * is too large, so the caller draws the commands itself. Leaves program bound.
     */
    public static boolean drawSolidTwoPhase(int indirect, int count, int indexType, int program,
            int bx, int by, int bz, float camX, float camY, float camZ,
            Matrix4f view, Matrix4f projection) {
        if (count <= 0 || count > MAX_CMDS || !supported()) return false;
        viewport.position(0).limit(4);
        glGetIntegerv(GL_VIEWPORT, viewport);
        int vx = viewport.get(0), vy = viewport.get(1), w = viewport.get(2), h = viewport.get(3);
        if (w < 2 || h < 2) return false;
        if (w != width || h != height) resize(w, h);
        int groups = (count + 63) >> 6;

        // Both counters start at zero each call.
        zeroBuf.position(0).limit(2);
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, paramBuf);
        glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0L, zeroBuf);
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, indirect);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, outCmdsBuf);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, paramBuf);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, visibleBuf);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 4, drawnBuf);

        // Phase 1: the sections visible on their last test.
        glUseProgram(cullProgram);
        glUniform1i(uPhase, 1);
        glUniform1i(uCount, count);
        glDispatchCompute(groups, 1, 1);
        glMemoryBarrier(GL_COMMAND_BARRIER_BIT | GL_SHADER_STORAGE_BARRIER_BIT);
        glUseProgram(program);
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, outCmdsBuf);
        glBindBuffer(GL_PARAMETER_BUFFER, paramBuf);
        glMultiDrawElementsIndirectCount(GL_TRIANGLES, indexType, 0L, 0L, count, 0);

        // Depth after phase 1 into the copy, read from the framebuffer being drawn to.
        int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING));
        glCopyTextureSubImage2D(depthTex, 0, 0, 0, vx, vy, w, h);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        buildPyramid();

        // Phase 2: test every section against the pyramid, draw the newly visible ones.
        projection.mul(view, viewProj);
        matrixBuf.position(0).limit(16);
        viewProj.get(matrixBuf);
        glUseProgram(cullProgram);
        glUniform1i(uPhase, 2);
        glUniform1i(uCount, count);
        glUniform3i(uCamBlock, bx, by, bz);
        glUniform3f(uCamFrac, camX, camY, camZ);
        glUniformMatrix4fv(uViewProj, false, matrixBuf);
        glUniform2i(uPyramidSize, pyramidW, pyramidH);
        glUniform1i(uLevels, levels);
        glBindTextureUnit(PYRAMID_UNIT, pyramidTex);
        glDispatchCompute(groups, 1, 1);
        glMemoryBarrier(GL_COMMAND_BARRIER_BIT | GL_SHADER_STORAGE_BARRIER_BIT);
        glBindTextureUnit(PYRAMID_UNIT, 0);
        glUseProgram(program);
        glMultiDrawElementsIndirectCount(GL_TRIANGLES, indexType,
                (long) MAX_CMDS * 20, 4L, count, 0);
        glBindBuffer(GL_PARAMETER_BUFFER, 0);
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);
        return true;
    }

    /** Reduces the depth copy into the pyramid, one dispatch per level. */
    private static void buildPyramid() {
        glUseProgram(reduceProgram);
        glBindTextureUnit(DEPTH_UNIT, depthTex);
        glBindTextureUnit(PYRAMID_UNIT, pyramidTex);
        for (int level = 0; level < levels; level++) {
            int dw = Math.max(1, pyramidW >> level), dh = Math.max(1, pyramidH >> level);
            glUniform1i(uFromDepth, level == 0 ? 1 : 0);
            glUniform1i(uSrcLevel, level - 1);
            glUniform2i(uDstSize, dw, dh);
            glBindImageTexture(0, pyramidTex, level, false, 0, GL_WRITE_ONLY, GL_R32F);
            glDispatchCompute((dw + 7) >> 3, (dh + 7) >> 3, 1);
            glMemoryBarrier(GL_TEXTURE_FETCH_BARRIER_BIT | GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
        }
        glBindImageTexture(0, 0, 0, false, 0, GL_WRITE_ONLY, GL_R32F);
        glBindTextureUnit(DEPTH_UNIT, 0);
        glBindTextureUnit(PYRAMID_UNIT, 0);
    }

    /** The depth copy at the viewport size and the pyramid at half of it, all levels down to 1x1. */
    private static void resize(int w, int h) {
        if (depthTex != 0) glDeleteTextures(depthTex);
        if (pyramidTex != 0) glDeleteTextures(pyramidTex);
        width = w;
        height = h;
        pyramidW = Math.max(1, w >> 1);
        pyramidH = Math.max(1, h >> 1);
        levels = 32 - Integer.numberOfLeadingZeros(Math.max(pyramidW, pyramidH));
        depthTex = glCreateTextures(GL_TEXTURE_2D);
        glTextureStorage2D(depthTex, 1, GL_DEPTH_COMPONENT32F, w, h);
        glTextureParameteri(depthTex, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTextureParameteri(depthTex, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        pyramidTex = glCreateTextures(GL_TEXTURE_2D);
        glTextureStorage2D(pyramidTex, levels, GL_R32F, pyramidW, pyramidH);
        glTextureParameteri(pyramidTex, GL_TEXTURE_MIN_FILTER, GL_NEAREST_MIPMAP_NEAREST);
        glTextureParameteri(pyramidTex, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
    }

    /**
     * Needs a current GL context. On the first call it compiles, links and allocates; any failure
     * is logged and reported only by returning false.
     */
    private static boolean supported() {
        if (state == 0) {
            GLCapabilities caps = GL.getCapabilities();
            if (!caps.OpenGL46) { state = -1; return false; }
            int cull = link("cull", CULL_SRC), reduce = cull != 0 ? link("reduce", REDUCE_SRC) : 0;
            if (reduce == 0) {
                if (cull != 0) glDeleteProgram(cull);
                state = -1;
                return false;
            }
            cullProgram = cull;
            reduceProgram = reduce;
            uPhase = glGetUniformLocation(cull, "uPhase");
            uCount = glGetUniformLocation(cull, "uCount");
            uCamBlock = glGetUniformLocation(cull, "uCamBlock");
            uCamFrac = glGetUniformLocation(cull, "uCamFrac");
            uViewProj = glGetUniformLocation(cull, "uViewProj");
            uPyramidSize = glGetUniformLocation(cull, "uPyramidSize");
            uLevels = glGetUniformLocation(cull, "uLevels");
            glProgramUniform1i(cull, glGetUniformLocation(cull, "uPyramid"), PYRAMID_UNIT);
            uSrcLevel = glGetUniformLocation(reduce, "uSrcLevel");
            uDstSize = glGetUniformLocation(reduce, "uDstSize");
            uFromDepth = glGetUniformLocation(reduce, "uFromDepth");
            glProgramUniform1i(reduce, glGetUniformLocation(reduce, "uDepth"), DEPTH_UNIT);
            glProgramUniform1i(reduce, glGetUniformLocation(reduce, "uPyramid"), PYRAMID_UNIT);

            outCmdsBuf = buffer(MAX_CMDS * 2L * 20);
            paramBuf = buffer(8L);
            visibleBuf = buffer(MAX_CMDS * 4L);
            drawnBuf = buffer(MAX_CMDS * 4L);
            zeroBuf = MemoryUtil.memCallocInt(2);
            viewport = MemoryUtil.memAllocInt(4);
            matrixBuf = MemoryUtil.memAllocFloat(16);
            state = 1;
            LoggerFactory.getLogger("Vectors")
                    .info("Enabled two-phase HiZ occlusion for solid terrain batches");
        }
        return state == 1;
    }

    private static int link(String name, String source) {
        int cs = glCreateShader(GL_COMPUTE_SHADER);
        glShaderSource(cs, source);
        glCompileShader(cs);
        if (glGetShaderi(cs, GL_COMPILE_STATUS) == GL_FALSE) {
            LoggerFactory.getLogger("Vectors")
                    .warn("HiZ1211 {} compile failed: {}", name, glGetShaderInfoLog(cs));
            glDeleteShader(cs);
            return 0;
        }
        int prog = glCreateProgram();
        glAttachShader(prog, cs);
        glLinkProgram(prog);
        glDeleteShader(cs);
        if (glGetProgrami(prog, GL_LINK_STATUS) == GL_FALSE) {
            LoggerFactory.getLogger("Vectors")
                    .warn("HiZ1211 {} link failed: {}", name, glGetProgramInfoLog(prog));
            glDeleteProgram(prog);
            return 0;
        }
        return prog;
    }

    /** A zero-filled storage buffer of the given size. */
    private static int buffer(long bytes) {
        int buf = glCreateBuffers();
        glNamedBufferData(buf, bytes, GL_DYNAMIC_DRAW);
        glClearNamedBufferData(buf, GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT, (IntBuffer) null);
        return buf;
    }

    /**
     * Zero and null checks make repeated calls harmless; resetting state lets the next call
     * rebuild everything.
     */
    public static void clear() {
        if (cullProgram != 0) { glDeleteProgram(cullProgram); cullProgram = 0; }
        if (reduceProgram != 0) { glDeleteProgram(reduceProgram); reduceProgram = 0; }
        if (outCmdsBuf != 0) { glDeleteBuffers(outCmdsBuf); outCmdsBuf = 0; }
        if (paramBuf != 0) { glDeleteBuffers(paramBuf); paramBuf = 0; }
        if (visibleBuf != 0) { glDeleteBuffers(visibleBuf); visibleBuf = 0; }
        if (drawnBuf != 0) { glDeleteBuffers(drawnBuf); drawnBuf = 0; }
        if (depthTex != 0) { glDeleteTextures(depthTex); depthTex = 0; }
        if (pyramidTex != 0) { glDeleteTextures(pyramidTex); pyramidTex = 0; }
        if (zeroBuf != null) { MemoryUtil.memFree(zeroBuf); zeroBuf = null; }
        if (viewport != null) { MemoryUtil.memFree(viewport); viewport = null; }
        if (matrixBuf != null) { MemoryUtil.memFree(matrixBuf); matrixBuf = null; }
        width = height = 0;
        state = 0;
    }
}
