/*
 * Cancels uniform setter calls whose new values already sit in the backing buffer after an upload,
 * while f_85591_ is false. A per-instance flag is set when upload returns and cleared when
 * setLocation is called. Each guard checks the system property switch, that flag, f_85591_ and a
 * non-null buffer before comparing anything. A guard cancels only on an exact match. Floats are
 * compared by raw bits, so 0.0 and -0.0 count as different and the write goes ahead.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Uniform.class)
public abstract class Terrain1211UniformCacheMixin {

    @Shadow
    @Final
    private FloatBuffer f_85589_;
    @Shadow
    @Final
    private IntBuffer f_85588_;
    @Shadow
    private boolean f_85591_;

    /**
     * Read once when the class loads: parseBoolean is true only for the text true in any case, so
     * any other value of vectors.uniformDirtyGuard disables every guard.
     */
    @Unique
    private static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("vectors.uniformDirtyGuard", "true"));

    /**
     * Starts false, so every setter call before the first upload runs normally.
     */
    @Unique
    private boolean vectors$uploaded;

    @Inject(method = "upload", at = @At("RETURN"))
    private void vectors$markUploaded(CallbackInfo ci) {
        this.vectors$uploaded = true;
    }

    // a new location has not received an upload yet
    @Inject(method = "setLocation", at = @At("HEAD"))
    private void vectors$resetOnRelocate(int location, CallbackInfo ci) {
        // Cleared at HEAD, so setters after a relocation run until the next upload returns.
        this.vectors$uploaded = false;
    }

    // the setters below skip a write whose value equals the already uploaded, non-dirty buffer
    @Inject(method = "set(F)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guard1f(float v0, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85589_ == null) {
            return;
        }
        // Only element 0 is compared: after an upload holding 1.0f, set(1.0f) is cancelled and
        // set(1.0001f) runs.
        if (Float.floatToRawIntBits(this.f_85589_.get(0)) == Float.floatToRawIntBits(v0)) {
            ci.cancel();
        }
    }

    @Inject(method = "set(FF)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guard2f(float v0, float v1, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85589_ == null) {
            return;
        }
        if (Float.floatToRawIntBits(this.f_85589_.get(0)) == Float.floatToRawIntBits(v0)
                && Float.floatToRawIntBits(this.f_85589_.get(1)) == Float.floatToRawIntBits(v1)) {
            ci.cancel();
        }
    }

    @Inject(method = "set(FFF)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guard3f(float v0, float v1, float v2, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85589_ == null) {
            return;
        }
        if (Float.floatToRawIntBits(this.f_85589_.get(0)) == Float.floatToRawIntBits(v0)
                && Float.floatToRawIntBits(this.f_85589_.get(1)) == Float.floatToRawIntBits(v1)
                && Float.floatToRawIntBits(this.f_85589_.get(2)) == Float.floatToRawIntBits(v2)) {
            ci.cancel();
        }
    }

    @Inject(method = "set(FFFF)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guard4f(float v0, float v1, float v2, float v3, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85589_ == null) {
            return;
        }
        if (Float.floatToRawIntBits(this.f_85589_.get(0)) == Float.floatToRawIntBits(v0)
                && Float.floatToRawIntBits(this.f_85589_.get(1)) == Float.floatToRawIntBits(v1)
                && Float.floatToRawIntBits(this.f_85589_.get(2)) == Float.floatToRawIntBits(v2)
                && Float.floatToRawIntBits(this.f_85589_.get(3)) == Float.floatToRawIntBits(v3)) {
            ci.cancel();
        }
    }

    @Inject(method = "set(I)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guard1i(int v0, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85588_ == null) {
            return;
        }
        // The int setter reads the IntBuffer, so its own null check is on that buffer, not the
        // float one.
        if (this.f_85588_.get(0) == v0) {
            ci.cancel();
        }
    }

    @Inject(method = "set([F)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guardFloatArray(float[] values, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85589_ == null) {
            return;
        }
        int len = values.length;
        // An array longer than the buffer's capacity always runs the setter.
        if (len > this.f_85589_.capacity()) {
            return;
        }
        // Only the first len elements are compared; an empty array skips the loop and is cancelled
        // whenever the guard is armed.
        for (int i = 0; i < len; i++) {
            if (Float.floatToRawIntBits(this.f_85589_.get(i)) != Float.floatToRawIntBits(values[i])) {
                return;
            }
        }
        ci.cancel();
    }

    @Inject(method = "set(Lorg/joml/Matrix4f;)V", at = @At("HEAD"), cancellable = true)
    private void vectors$guardMat4(Matrix4f m, CallbackInfo ci) {
        if (!ENABLED || !this.vectors$uploaded || this.f_85591_ || this.f_85589_ == null) {
            return;
        }
        FloatBuffer b = this.f_85589_;
        // Buffer index 4 × column + row is matched against JOML's mCR getter, e.g. index 6 against
        // m12; the first mismatch lets the setter run.
        if (Float.floatToRawIntBits(b.get(0)) != Float.floatToRawIntBits(m.m00())
                || Float.floatToRawIntBits(b.get(1)) != Float.floatToRawIntBits(m.m01())
                || Float.floatToRawIntBits(b.get(2)) != Float.floatToRawIntBits(m.m02())
                || Float.floatToRawIntBits(b.get(3)) != Float.floatToRawIntBits(m.m03())
                || Float.floatToRawIntBits(b.get(4)) != Float.floatToRawIntBits(m.m10())
                || Float.floatToRawIntBits(b.get(5)) != Float.floatToRawIntBits(m.m11())
                || Float.floatToRawIntBits(b.get(6)) != Float.floatToRawIntBits(m.m12())
                || Float.floatToRawIntBits(b.get(7)) != Float.floatToRawIntBits(m.m13())
                || Float.floatToRawIntBits(b.get(8)) != Float.floatToRawIntBits(m.m20())
                || Float.floatToRawIntBits(b.get(9)) != Float.floatToRawIntBits(m.m21())
                || Float.floatToRawIntBits(b.get(10)) != Float.floatToRawIntBits(m.m22())
                || Float.floatToRawIntBits(b.get(11)) != Float.floatToRawIntBits(m.m23())
                || Float.floatToRawIntBits(b.get(12)) != Float.floatToRawIntBits(m.m30())
                || Float.floatToRawIntBits(b.get(13)) != Float.floatToRawIntBits(m.m31())
                || Float.floatToRawIntBits(b.get(14)) != Float.floatToRawIntBits(m.m32())
                || Float.floatToRawIntBits(b.get(15)) != Float.floatToRawIntBits(m.m33())) {
            return;
        }
        ci.cancel();
    }
}
