/*
 * Wraps the compilation of each shader stage with the hooks of BatchShader1211 and
 * DitherShader1211: both begin with the stage's type and name, the preprocessed source passes
 * through the batch patch and then the dither patch, the compile status query goes through both
 * status checks (either may recompile its unpatched source), and both end when the stage is done.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;

import dev.vector.fabric.terrain.BatchShader1211;
import dev.vector.fabric.terrain.DitherShader1211;

import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Program.class)
public class Terrain1211ProgramMixin {

    @Inject(method = "compileShaderInternal", at = @At("HEAD"))
    private static void vectors$begin(Program.Type type, String name, InputStream source, String prefix,
                                      GlslPreprocessor preprocessor, CallbackInfoReturnable<Integer> cir) {
        BatchShader1211.begin(type, name);
        DitherShader1211.begin(type, name);
    }

    @Redirect(method = "compileShaderInternal", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/preprocessor/GlslPreprocessor;process(Ljava/lang/String;)Ljava/util/List;"))
    private static List<String> vectors$preprocess(GlslPreprocessor preprocessor, String source) {
        return DitherShader1211.preprocess(BatchShader1211.preprocess(preprocessor, source));
    }

    @Redirect(method = "compileShaderInternal", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/GlStateManager;glGetShaderi(II)I"))
    private static int vectors$status(int shader, int parameter) {
        return DitherShader1211.status(shader, parameter, BatchShader1211.status(shader, parameter));
    }

    @Inject(method = "compileShaderInternal", at = @At("RETURN"))
    private static void vectors$end(Program.Type type, String name, InputStream source, String prefix,
                                    GlslPreprocessor preprocessor, CallbackInfoReturnable<Integer> cir) {
        BatchShader1211.end();
        DitherShader1211.end();
    }
}
