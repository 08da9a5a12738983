/*
 * Stand-in for the loader's mixin application (the host applies the configs with sponge-mixin):
 * runs the client mixins' handlers as applied. Each mixin is redefined as a subclass of its target
 * whose shadow fields and methods are the target's own, so a handler reads and writes the target's
 * state; the launcher's frames and ticks call the methods here where the game would reach the
 * injection points. MinecraftMixin or NativeMinecraftMixin is picked by the config's plugin.
 */
package dev.vector.launch;

import dev.vector.fabric.NativeTerrainMixinPlugin;
import dev.vector.fabric.mixin.BlockEntityMixin;
import dev.vector.fabric.mixin.ChunkDispatcherMixin;
import dev.vector.fabric.mixin.ChunkQueueMixin;
import dev.vector.fabric.mixin.EntityMixin;
import dev.vector.fabric.mixin.MinecraftMixin;
import dev.vector.fabric.mixin.NativeMinecraftMixin;
import dev.vector.fabric.mixin.ParticleMixin;
import dev.vector.fabric.mixin.SectionCompilerMixin;
import dev.vector.fabric.mixin.SectionTaskMixin;
import dev.vector.fabric.mixin.WeatherMixin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionTaskDynamicQueue;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    private static final Map<Class<?>, Class<?>> TYPES = new HashMap<>();
    private static final Map<Class<?>, Object> APPLIED = new HashMap<>();
    /** The view the culling sees: everything within 1000 blocks of the origin. */
    private static final Frustum VIEW = new Frustum(new Matrix4f(), new Matrix4f().ortho(-1000, 1000, -1000, 1000, -1000, 1000));

    private Mixins() {
    }

    /** The game's runTick: the tick hook of the Minecraft mixin the plugin applies, then the frame with its telemetry hooks. */
    public static void runTick(boolean tick) {
        Class<?> mixin = new NativeTerrainMixinPlugin().shouldApplyMixin(Minecraft.class.getName(), MinecraftMixin.class.getName())
                ? MinecraftMixin.class : NativeMinecraftMixin.class;
        Minecraft game = (Minecraft) applied(mixin, Minecraft.class);
        handle(game, "vector$frame", tick, new CallbackInfo("runTick", false));
        handle(game, "vector$renderStart", tick, new CallbackInfo("renderFrame", false));
        game.runTick(tick);
        handle(game, "vector$frameEnd", tick, new CallbackInfo("renderFrame", false));
    }

    /** EntityRenderDispatcher.shouldRender after EntityMixin; true when the game goes on to its own checks. */
    public static boolean shouldRender(Entity entity, double cameraX, double cameraY, double cameraZ) {
        CallbackInfoReturnable<Boolean> callback = new CallbackInfoReturnable<>("shouldRender", true);
        handle(applied(EntityMixin.class, EntityRenderDispatcher.class), "vector$distance", entity, VIEW, cameraX, cameraY, cameraZ, callback);
        return !callback.isCancelled() || callback.getReturnValueZ();
    }

    /** Whether BlockEntityRenderDispatcher.tryExtractRenderState goes on to extract the block entity after BlockEntityMixin. */
    public static boolean extractBlockEntity(BlockEntity blockEntity) {
        BlockEntityRenderDispatcher dispatcher = (BlockEntityRenderDispatcher) applied(BlockEntityMixin.class, BlockEntityRenderDispatcher.class);
        dispatcher.renderers.putIfAbsent(BlockEntityType.CHEST, new ChestRenderer<>());
        CallbackInfoReturnable<Object> callback = new CallbackInfoReturnable<>("tryExtractRenderState", true);
        handle(dispatcher, "vector$distance", blockEntity, 0f, null, false, callback);
        return !callback.isCancelled();
    }

    /** ParticleEngine.createParticle after ParticleMixin; true when the particle was made. */
    public static boolean createParticle(ParticleOptions options, double x, double y, double z) {
        ParticleEngine engine = (ParticleEngine) applied(ParticleMixin.class, ParticleEngine.class);
        CallbackInfoReturnable<Object> callback = new CallbackInfoReturnable<>("createParticle", true);
        handle(engine, "vector$budget", options, x, y, z, 0.0, 0.0, 0.0, callback);
        if (callback.isCancelled()) return false;
        engine.createParticle(options, x, y, z, 0, 0, 0);
        return true;
    }

    /** WeatherEffectRenderer.extractRenderState with WeatherMixin at its return: the columns left to draw. */
    public static WeatherRenderState weather(ClientLevel level, Vec3 camera) {
        WeatherEffectRenderer renderer = (WeatherEffectRenderer) applied(WeatherMixin.class, WeatherEffectRenderer.class);
        WeatherRenderState state = new WeatherRenderState();
        renderer.extractRenderState(level, 0f, camera, state);
        handle(renderer, "vector$density", level, 0f, camera, state, new CallbackInfo("extractRenderState", false));
        return state;
    }

    /** A new SectionRenderDispatcher with ChunkDispatcherMixin at the return of its constructor. */
    public static SectionRenderDispatcher sectionDispatcher() {
        SectionRenderDispatcher dispatcher = (SectionRenderDispatcher) create(ChunkDispatcherMixin.class, SectionRenderDispatcher.class);
        handle(dispatcher, "vector$workers", new CallbackInfo("<init>", false));
        return dispatcher;
    }

    /** SectionRenderDispatcher.dispose with ChunkDispatcherMixin at its head. */
    public static void dispose(SectionRenderDispatcher dispatcher) {
        handle(dispatcher, "vector$dispose", new CallbackInfo("dispose", false));
        dispatcher.dispose();
    }

    /** A compile queue with ChunkQueueMixin applied; the game adds its tasks to `tasks`. */
    public static SectionTaskDynamicQueue compileQueue() {
        return (SectionTaskDynamicQueue) create(ChunkQueueMixin.class, SectionTaskDynamicQueue.class);
    }

    /** A section task with SectionTaskMixin applied, as the queue's selector sees it. */
    public static SectionRenderDispatcher.RenderSection.SectionTask task(BlockPos origin, boolean recompile) {
        var task = (SectionRenderDispatcher.RenderSection.SectionTask) create(SectionTaskMixin.class, SectionRenderDispatcher.RenderSection.SectionTask.class);
        task.origin = origin;
        task.recompile = recompile;
        return task;
    }

    /** SectionTaskDynamicQueue.poll with ChunkQueueMixin at its head. */
    public static SectionRenderDispatcher.RenderSection.SectionTask poll(SectionTaskDynamicQueue queue, Vec3 camera) {
        CallbackInfoReturnable<Object> callback = new CallbackInfoReturnable<>("poll", true);
        handle(queue, "vector$poll", camera, callback);
        return callback.isCancelled() ? (SectionRenderDispatcher.RenderSection.SectionTask) callback.getReturnValue() : queue.poll(camera);
    }

    /** SectionCompiler.compile with SectionCompilerMixin at its head and return. */
    public static SectionCompiler.Results compile() {
        SectionCompiler compiler = (SectionCompiler) applied(SectionCompilerMixin.class, SectionCompiler.class);
        handle(compiler, "vector$start", new CallbackInfoReturnable<>("compile", false));
        SectionCompiler.Results results = compiler.compile();
        handle(compiler, "vector$end", new CallbackInfoReturnable<>("compile", false, results));
        return results;
    }

    /** The one target instance the mixin is applied to, as the game has one dispatcher, engine and renderer. */
    public static synchronized Object applied(Class<?> mixin, Class<?> target) {
        return APPLIED.computeIfAbsent(mixin, m -> create(m, target));
    }

    /**
     * A new instance of the target with the mixin applied: the mixin is redefined as a subclass of
     * the target, its shadow fields and abstract shadow methods dropped so the target's own are
     * used, and its unique fields and handlers kept.
     */
    public static synchronized Object create(Class<?> mixin, Class<?> target) {
        try {
            return TYPES.computeIfAbsent(mixin, m -> define(m, target)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot apply " + mixin.getName(), e);
        }
    }

    private static Class<?> define(Class<?> mixin, Class<?> target) {
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
            String old = Type.getInternalName(mixin), name = old + "$Applied", parent = Type.getInternalName(target);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(new ClassRemapper(node, new SimpleRemapper(old, name)), 0);
            node.superName = parent;
            node.access = (node.access & ~Opcodes.ACC_ABSTRACT) | Opcodes.ACC_PUBLIC;
            // Field and method resolution then finds the target's own members.
            node.fields.removeIf(field -> declares(target, field.name));
            node.methods.removeIf(method -> (method.access & Opcodes.ACC_ABSTRACT) != 0);
            for (MethodNode method : node.methods) if (method.name.equals("<init>")) {
                method.access = Opcodes.ACC_PUBLIC;
                for (AbstractInsnNode insn : method.instructions)
                    if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals("java/lang/Object")) call.owner = parent;
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            byte[] bytes = writer.toByteArray();
            return new ClassLoader(mixin.getClassLoader()) {
                Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
            }.define();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + mixin.getName(), e);
        }
    }

    private static boolean declares(Class<?> target, String field) {
        for (Class<?> type = target; type != null; type = type.getSuperclass())
            for (var declared : type.getDeclaredFields()) if (declared.getName().equals(field)) return true;
        return false;
    }

    /** Invokes the applied instance's handler as the injected call would; gives what it returns. */
    public static Object handle(Object applied, String handler, Object... args) {
        for (Method method : applied.getClass().getDeclaredMethods()) if (method.getName().equals(handler)) {
            try {
                method.setAccessible(true);
                return method.invoke(applied, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(handler + " failed", e);
            }
        }
        throw new IllegalStateException("No handler " + handler);
    }
}
