/*
 * Connects a shader program's construction, first apply and close to the terrain code. After
 * construction, TerrainResources1211.stock judges the program, and that verdict goes with the
 * value of m_108943_ to BatchShader1211.allowProgram. close calls BatchShader1211.forget on the
 * same value. A stock program whose name ends in rendertype_translucent keeps a flag armed until
 * an apply finds the program bound. That apply writes the bounds of the still and flowing water
 * sprites into two vec4 uniforms. While opalShaderActive reports true, the write waits for a later
 * apply.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.VertexFormat;

import dev.vector.fabric.terrain.BatchShader1211;
import dev.vector.fabric.terrain.TerrainBatch1211;
import dev.vector.fabric.terrain.TerrainResources1211;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public class Terrain1211ShaderMixin {

    /**
     * True while the water bounds are still owed; it is set only in the constructor hook and
     * cleared before the write is attempted, so a missing uniform or sprite is not retried on
     * later applies.
     */
    @Unique
    private boolean vectors$waterBoundsPending;

    @Inject(method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;)V", at = @At("RETURN"))
    private void vectors$registerProgram(ResourceProvider resources, String name, VertexFormat format,
                                          CallbackInfo ci) {
        boolean stock = TerrainResources1211.stock(resources, name);
        BatchShader1211.allowProgram(((ShaderInstance) (Object) this).m_108943_(), stock);
        // Both tests must pass: a stock shader named rendertype_translucent_moving_block does not
        // end with the suffix and never arms the flag.
        this.vectors$waterBoundsPending = stock && name.endsWith("rendertype_translucent");
    }

    // uploads the water sprite bounds once, the first time this program is applied and bound
    @Inject(method = "apply", at = @At("TAIL"))
    private void vectors$applyWaterBounds(CallbackInfo ci) {
        if (!this.vectors$waterBoundsPending || TerrainBatch1211.opalShaderActive()) {
            return;
        }
        int program = ((ShaderInstance) (Object) this).m_108943_();
        // glUniform4f writes into whichever program is currently bound, so writing while another
        // program is current would land in the wrong one; the flag stays armed so a later apply
        // can try again.
        if (GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM) != program) {
            return;
        }
        this.vectors$waterBoundsPending = false;
        vectors$setWaterSprite(program, "VectorsWaterStill", "block/water_still");
        vectors$setWaterSprite(program, "VectorsWaterFlow", "block/water_flow");
    }

    @Unique
    private static void vectors$setWaterSprite(int program, String uniform, String texture) {
        // A negative location means the program has no active uniform of that name, and nothing is
        // written.
        int location = GL20C.glGetUniformLocation(program, uniform);
        if (location < 0) {
            return;
        }
        // only the texture supplied by the vanilla pack is used
        ResourceLocation id = new ResourceLocation(texture);
        Minecraft minecraft = Minecraft.m_91087_();
        // The path is mapped to the texture file, e.g. block/water_still becomes
        // textures/block/water_still.png; the Optional is empty when no pack supplies that file.
        Optional<Resource> resource =
                minecraft.m_91098_().m_213713_(
                        id.m_247266_(path -> "textures/" + path + ".png"));
        if (resource.isEmpty() || !resource.get().m_215506_().equals("vanilla")) {
            return;
        }
        TextureAtlasSprite sprite =
                minecraft.m_91258_(TextureAtlas.f_118259_)
                        .apply(id);
        if (!sprite.m_245424_().m_246162_().equals(id)) {
            return; // the atlas returned a different sprite than the one asked for
        }
        // The four values read from the sprite go into one vec4; on any early return above, the
        // uniform keeps whatever value it already had.
        GL20C.glUniform4f(location, sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(),
                sprite.m_118412_());
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void close(CallbackInfo ci) {
        // Runs at HEAD, so the program value is handed to forget before the rest of close runs.
        BatchShader1211.forget(((ShaderInstance) (Object) this).m_108943_());
    }
}
