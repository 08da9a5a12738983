/*
 * Culls per-section terrain geometry on the GPU and draws what survives with one indirect
 * multi-draw. Callers pack one 112-byte descriptor per section with writeSectionDesc into a
 * storage buffer. dispatchAndDraw runs a compute shader over those descriptors; it appends up to
 * seven draw commands per section to a shared command buffer and counts them atomically. It then
 * issues glMultiDrawElementsIndirectCount, which reads that count on the GPU. supported() lazily
 * builds the program and buffers kept in static fields and must return true before
 * dispatchAndDraw; clear() frees them.
 */
package dev.vector.fabric.terrain;

import static org.lwjgl.opengl.GL46C.*;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/** Per-section 7-direction face cull on GPU + indirect count. */
public final class ComputeCull1211 {
    /**
     * Boolean.getBoolean is true only when the system property equals "true" (any case), so the
     * culler is off by default.
     */
    private static final boolean ENABLED = Boolean.getBoolean("vectors.gpuFaceCull");
    /**
     * Caches the first supported() outcome so a failed compile is not retried each frame; only
     * clear() resets it to 0.
     */
    private static int state; // 0 unknown, 1 supported, -1 unsupported
    private static int program;
    private static int uSectionCount, uCamBlock, uCamFrac;
    /**
     * Holds tightly packed 20-byte DrawCmd records: firstIndex is always 0, baseVertex is the
     * section base plus the bucket's first vertex, and baseInstance carries the slot id.
     */
    private static int outCmdsBuf;   // SSBO of DrawCmd for MDI count
    /**
     * Single uint the shader increments atomically and the indirect draw reads as its draw count;
     * it is zeroed before every dispatch.
     */
    private static int paramBuf;     // GL_PARAMETER_BUFFER scalar (atomic)
    private static IntBuffer zeroBuf;
    /**
     * One invocation per descriptor; relCam is the camera relative to the section origin. Buckets
     * 0-5 each draw only if non-empty and the camera is on the visible side of their x, y or z
     * plane, with 0.05 slack: plane 16 and relCam.x 15.97 passes because 15.97 >= 15.95. Bucket 6
     * draws whenever non-empty. atomicAdd reserves bitCount(mask) contiguous slots, so a section's
     * commands stay together but section order varies between runs.
     */
    private static final String SHADER_SRC = """
#version 430 core
layout(local_size_x = 64) in;

struct SectionDesc {
    ivec4 originAndBaseVertex;
    ivec4 slotAndCounts0;
    ivec4 counts1;
    ivec4 firstVerts0;
    ivec4 firstVerts1;
    vec4 planes0;
    vec4 planes1;
};

struct DrawCmd {
    uint count;
    uint instanceCount;
    uint firstIndex;
    uint baseVertex;
    uint baseInstance;
};

layout(std430, binding = 0) readonly buffer InputSections { SectionDesc sections[]; };
layout(std430, binding = 1) writeonly buffer OutputCmds { DrawCmd cmds[]; };
layout(std430, binding = 2) buffer DrawCounter { uint drawCount; };

uniform int uSectionCount;
uniform ivec3 uCamBlock;
uniform vec3 uCamFrac;

void main() {
    uint gid = gl_GlobalInvocationID.x;
    if (gid >= uint(uSectionCount)) return;

    SectionDesc s = sections[gid];
    vec3 relCam = vec3(uCamBlock - s.originAndBaseVertex.xyz) + uCamFrac;

    uint mask = 0u;
    if (s.slotAndCounts0.y > 0 && relCam.x >= s.planes0.x - 0.05) mask |= 1u;
    if (s.slotAndCounts0.z > 0 && relCam.x <= s.planes0.y + 0.05) mask |= 2u;
    if (s.slotAndCounts0.w > 0 && relCam.y >= s.planes0.z - 0.05) mask |= 4u;
    if (s.counts1.x > 0 && relCam.y <= s.planes0.w + 0.05) mask |= 8u;
    if (s.counts1.y > 0 && relCam.z >= s.planes1.x - 0.05) mask |= 16u;
    if (s.counts1.z > 0 && relCam.z <= s.planes1.y + 0.05) mask |= 32u;
    if (s.counts1.w > 0) mask |= 64u;

    if (mask == 0u) return;

    uint total = bitCount(mask);
    uint outIdx = atomicAdd(drawCount, total);
    uint baseV = uint(s.originAndBaseVertex.w);
    uint slot = uint(s.slotAndCounts0.x);

    if ((mask & 1u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.slotAndCounts0.y), 1u, 0u, baseV + uint(s.firstVerts0.x), slot);
    }
    if ((mask & 2u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.slotAndCounts0.z), 1u, 0u, baseV + uint(s.firstVerts0.y), slot);
    }
    if ((mask & 4u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.slotAndCounts0.w), 1u, 0u, baseV + uint(s.firstVerts0.z), slot);
    }
    if ((mask & 8u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.counts1.x), 1u, 0u, baseV + uint(s.firstVerts0.w), slot);
    }
    if ((mask & 16u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.counts1.y), 1u, 0u, baseV + uint(s.firstVerts1.x), slot);
    }
    if ((mask & 32u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.counts1.z), 1u, 0u, baseV + uint(s.firstVerts1.y), slot);
    }
    if ((mask & 64u) != 0u) {
        cmds[outIdx++] = DrawCmd(uint(s.counts1.w), 1u, 0u, baseV + uint(s.firstVerts1.z), slot);
    }
}
""";

    private ComputeCull1211() {}

    /**
     * Needs a current GL context. On the first call it compiles, links and allocates. Any failure
     * is logged and reported only by returning false.
     */
    public static boolean supported() {
        if (!ENABLED) return false;
        if (state == 0) {
            GLCapabilities caps = GL.getCapabilities();
            if (!caps.OpenGL46 || !caps.OpenGL43) { state = -1; return false; }
            int cs = glCreateShader(GL_COMPUTE_SHADER);
            glShaderSource(cs, SHADER_SRC);
            glCompileShader(cs);
            if (glGetShaderi(cs, GL_COMPILE_STATUS) == GL_FALSE) {
                LoggerFactory.getLogger("Vectors")
                        .warn("ComputeCull1211 compile failed: {}", glGetShaderInfoLog(cs));
                glDeleteShader(cs);
                state = -1;
                return false;
            }
            int prog = glCreateProgram();
            glAttachShader(prog, cs);
            glLinkProgram(prog);
            glDeleteShader(cs);
            if (glGetProgrami(prog, GL_LINK_STATUS) == GL_FALSE) {
                LoggerFactory.getLogger("Vectors")
                        .warn("ComputeCull1211 link failed: {}", glGetProgramInfoLog(prog));
                glDeleteProgram(prog);
                state = -1;
                return false;
            }
            program = prog;
            uSectionCount = glGetUniformLocation(prog, "uSectionCount");
            uCamBlock = glGetUniformLocation(prog, "uCamBlock");
            uCamFrac = glGetUniformLocation(prog, "uCamFrac");

            outCmdsBuf = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, outCmdsBuf);
            // 9175040 bytes fit 458752 DrawCmd records, seven per section for 65536 sections, so
            // sectionCount passed to dispatchAndDraw must stay within 65536.
            glBufferData(GL_SHADER_STORAGE_BUFFER, 9175040L, GL_DYNAMIC_DRAW);

            paramBuf = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, paramBuf);
            // Four bytes for the counter, bound as an SSBO for the shader and as
            // GL_PARAMETER_BUFFER for the draw.
            glBufferData(GL_SHADER_STORAGE_BUFFER, 4L, GL_DYNAMIC_DRAW);
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
            zeroBuf = MemoryUtil.memAllocInt(1);
            zeroBuf.put(0, 0);

            state = 1;
            LoggerFactory.getLogger("Vectors")
                    .info("Enabled GPU compute 7-direction face culler (GL 4.6 MultiDrawIndirectCount)");
        }
        return state == 1;
    }

    /** Size in bytes of the per-section GPU descriptor in the input SSBO. */
    public static final int DESC_BYTES = 112;

    /**
     * Writes DESC_BYTES bytes at dst's position in SectionDesc order and advances it; dst needs
     * 112 bytes remaining and the GPU's byte order, since ByteBuffer defaults to big-endian.
     */
    public static void writeSectionDesc(ByteBuffer dst, int ox, int oy, int oz,
            int baseVertex, int slotId, FaceCull1211.Partition p, int fallbackDrawIndices) {
        dst.putInt(ox).putInt(oy).putInt(oz).putInt(baseVertex);
        if (p != null) {
            // Rows: slot plus counts 0-2, counts 3-6, first vertices 0-3, first vertices 4-6 plus
            // padding, planes 0-3, then planes 4-5 plus two padding floats.
            dst.putInt(slotId).putInt(p.indexCount[0]).putInt(p.indexCount[1])
                    .putInt(p.indexCount[2]).putInt(p.indexCount[3]);
            dst.putInt(p.indexCount[4]).putInt(p.indexCount[5]).putInt(p.indexCount[6])
                    .putInt(p.firstVertex[0]);
            dst.putInt(p.firstVertex[1]).putInt(p.firstVertex[2]).putInt(p.firstVertex[3])
                    .putInt(p.firstVertex[4]);
            dst.putInt(p.firstVertex[5]).putInt(p.firstVertex[6]).putInt(0);
            dst.putFloat(p.planes[0]).putFloat(p.planes[1]).putFloat(p.planes[2])
                    .putFloat(p.planes[3]);
            dst.putFloat(p.planes[4]).putFloat(p.planes[5]).putFloat(0).putFloat(0);
        } else {
            // Only the seventh count is non-zero here, so the shader emits one camera-independent
            // command drawing fallbackDrawIndices indices from baseVertex; a zero fallback draws
            // nothing.
            dst.putInt(slotId).putInt(0).putInt(0).putInt(0);
            dst.putInt(0).putInt(0).putInt(0).putInt(fallbackDrawIndices);
            dst.putInt(0).putInt(0).putInt(0).putInt(0);
            dst.putInt(0).putInt(0).putInt(0).putInt(0);
            dst.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
            dst.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
        }
    }

    /** Dispatch the compute cull then issue one MDI call. */
    public static void dispatchAndDraw(int sliceSsbo, int sectionCount,
            int terrainProgram, int camBx, int camBy, int camBz,
            float camFx, float camFy, float camFz) {
        // Requires supported() to have returned true. Leaves terrainProgram bound and outCmdsBuf
        // bound as the draw-indirect buffer.
        glUseProgram(program);
        glUniform1i(uSectionCount, sectionCount);
        glUniform3i(uCamBlock, camBx, camBy, camBz);
        glUniform3f(uCamFrac, camFx, camFy, camFz);

        // glBufferSubData sends the remaining ints, so position and limit are reset to send
        // exactly one zero. Without this the counter would carry over the previous total.
        zeroBuf.position(0).limit(1);
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, paramBuf);
        glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0L, zeroBuf);
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);

        // Indices 0, 1 and 2 must match the shader's InputSections, OutputCmds and DrawCounter
        // bindings.
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, sliceSsbo);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, outCmdsBuf);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, paramBuf);

        // Ceiling division by the 64-wide work group: 100 sections give (100 + 63) >> 6 = 2
        // groups, and the 28 spare invocations exit at the bounds check.
        int groups = (sectionCount + 63) >> 6;
        glDispatchCompute(groups, 1, 1);
        // Makes the compute writes visible to the draw's command and count fetches.
        glMemoryBarrier(GL_COMMAND_BARRIER_BIT | GL_SHADER_STORAGE_BARRIER_BIT);

        glUseProgram(terrainProgram);
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, outCmdsBuf);
        glBindBuffer(GL_PARAMETER_BUFFER, paramBuf);
        // Count comes from paramBuf offset 0 and is capped at sectionCount * 7, the most the
        // shader can emit. Stride 0 means packed commands. Indices are 16-bit, and the caller's
        // vertex array and element buffer must be bound.
        GL46C.glMultiDrawElementsIndirectCount(GL_TRIANGLES, GL_UNSIGNED_SHORT,
                0L, 0L, sectionCount * 7, 0);
        glBindBuffer(GL_PARAMETER_BUFFER, 0);
    }

    /**
     * Zero and null checks make repeated calls harmless; resetting state lets the next supported()
     * rebuild everything.
     */
    public static void clear() {
        if (program != 0) { glDeleteProgram(program); program = 0; }
        if (outCmdsBuf != 0) { glDeleteBuffers(outCmdsBuf); outCmdsBuf = 0; }
        if (paramBuf != 0) { glDeleteBuffers(paramBuf); paramBuf = 0; }
        if (zeroBuf != null) { MemoryUtil.memFree(zeroBuf); zeroBuf = null; }
        state = 0;
    }
}
