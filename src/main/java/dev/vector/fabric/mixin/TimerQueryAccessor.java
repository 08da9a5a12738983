/*
 * Exposes TimerQuery's private results array and current rotation index so timer results can be
 * read from outside.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.systems.TimerQuery;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TimerQuery.class)
public interface TimerQueryAccessor {
    @Accessor("results")
    long[] vector$results();

    @Accessor("currentRotationIndex")
    int vector$index();
}
