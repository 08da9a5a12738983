/*
 * Thins the rain and snow columns vanilla extracts each frame, scaling the configured density and
 * distance by the controller's quality factor. Nothing changes without a client, with the weather
 * option off, or while shaders are active. Every culled column is counted in the render
 * statistics.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.Compatibility;
import dev.vector.fabric.VectorClient;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherMixin {
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void vector$density(
            ClientLevel level, float partialTick, Vec3 camera,
            WeatherRenderState state, CallbackInfo ci
    ) {
        final VectorClient vector = VectorClient.INSTANCE;
        if (vector == null || !vector.config().weather || Compatibility.shaders()) return;
        final BlockPos origin = BlockPos.containing(camera);
        // If the camera cannot see the sky and it is not raining at its position, all columns are
        // dropped.
        if (!level.canSeeSky(origin) && !level.isRainingAt(origin)) {
            state.rainColumns.clear();
            state.snowColumns.clear();
            return;
        }
        // Density works as a percentage. With a configured 60 and a quality of 0.5 it becomes 30,
        // so about 30 in every 100 columns outside the inner ring survive.
        final int density = (int) (vector.config().weatherDensity * vector.controller.quality());
        // The radius has a floor of 2, so the always-kept ring within 2 blocks also stays within
        // distance.
        final int distance = Math.max(2, (int) (vector.config().weatherDistance * vector.controller.quality()));
        compact(state.rainColumns, camera, density, distance);
        compact(state.snowColumns, camera, density, distance);
    }

    private static void compact(List<WeatherEffectRenderer.ColumnInstance> columns, Vec3 camera, int density, int distance) {
        // In-place compaction: kept columns move to the front in their original order, and the
        // tail is removed in one call rather than by repeated removals.
        int write = 0;
        for (int i = 0; i < columns.size(); i++) {
            final WeatherEffectRenderer.ColumnInstance column = columns.get(i);
            final double dx = column.x() + 0.5 - camera.x;
            final double dz = column.z() + 0.5 - camera.z;
            // The hash depends only on the column coordinates, so the same columns survive from
            // frame to frame.
            int hash = column.x() * 73428767 ^ column.z() * 912931;
            hash ^= hash >>> 16;
            final boolean keep = dx * dx + dz * dz <= distance * distance
                    && (dx * dx + dz * dz < 4.0 || Math.floorMod(hash, 100) < density);
            if (keep) columns.set(write++, column);
            else VectorClient.INSTANCE.render.weatherSkipped++;
        }
        if (write < columns.size()) columns.subList(write, columns.size()).clear();
    }
}
