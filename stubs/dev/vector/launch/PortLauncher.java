/*
 * Starts the older-version port on the stand-ins the way its loaders do and prints what happens.
 * "fabric" sets the loader's config directory and mod list, reads fabric.mod.json and calls its
 * client entrypoint; "forge" asks the plugins of the mixin configs the manifest declares, matches
 * mods.toml to the @Mod class, constructs it on a client dist with its own mod bus and posts the
 * loader's events. Both then run ticks and frames, press F8 and
 * work the settings screen. The port's mixins run as applied: each is defined as a subclass of its
 * target, so its handlers run on a target instance, as they would inside the game's class.
 */
package dev.vector.launch;

import static dev.vector.launch.Launcher.name;
import static dev.vector.launch.Mixins.handle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.vector.fabric.platform.NeoPlatform;
import dev.vector.port.CameraPosition;
import dev.vector.port.PortClient;
import dev.vector.port.mixin.ChestMixin;
import dev.vector.port.mixin.ClientMixin;
import dev.vector.port.mixin.EntityMixin;
import dev.vector.port.mixin.ParticleMixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.forgespi.language.IModInfo;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.joml.Matrix4f;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class PortLauncher {
    /** The F8 key code the port binds its settings key to. */
    public static final int F8 = 297;
    private static final Map<Class<?>, Object> APPLIED = new HashMap<>();

    static {
        // The game registers its built-in content before the particle engine exists.
        Objects.requireNonNull(ParticleTypes.f_123762_);
    }

    private PortLauncher() {
    }

    /** What the Forge start keeps: the key-mapping registration and the mixins the plugins apply. */
    public record ForgeStarted(RegisterKeyMappingsEvent keys, List<String> mixins) {}

    /** args: mode (fabric or forge), config directory, then for forge the ids of further installed mods. */
    public static void main(String[] args) {
        run(args.length > 0 ? args[0] : "fabric", Path.of(args.length > 1 ? args[1] : "run/port"), Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
    }

    public static void run(String mode, Path configDir, String... mods) {
        try {
            Files.createDirectories(configDir);
            switch (mode) {
                case "fabric" -> fabric(configDir);
                case "forge" -> forge(configDir, mods);
                default -> throw new IllegalArgumentException("Unknown port mode " + mode + "; use fabric or forge");
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Port launch failed", e);
        }
    }

    private static void fabric(Path dir) throws IOException, ReflectiveOperationException {
        Minecraft mc = Minecraft.m_91087_();
        PortClient client = startFabric(dir, "fabricloader", "fabric-api", "vectors");
        mc.f_91073_ = world();
        for (int i = 0; i < 3; i++) { tick(); frame(true); }
        out("joined a world, 3 ticks and frames: screen %s, frame history %d samples", name(mc.f_91080_), client.history.snapshot(System.nanoTime(), 60).length);
        KeyMapping.click(F8);
        tick(); tick();
        out("F8 pressed, 2 ticks: screen %s", name(mc.f_91080_));
        for (int i = 0; i < 20; i++) { frame(true); frame(false); sleep(); }
        button("Frame times").onPress();
        out("20 rendered frames with the screen open; Frame times page:");
        for (String line : render()) out("  | %s", line);
        button("Settings").onPress();
        for (String toggle : List.of("Entity distance limits", "Block entity distance limits", "Decorative particle budget")) button(toggle).onPress();
        out("toggled on a draft: %s", labels());
        button("Apply").onPress();
        out("Apply: screen %s; vectors-legacy.json now entities=%s blockEntities=%s particles=%s", name(mc.f_91080_),
            saved(dir, "entities"), saved(dir, "blockEntities"), saved(dir, "particles"));
        cull(mc.f_91073_);
        KeyMapping.click(F8);
        tick();
        button("Sealed chest culling").onPress();
        button("Cancel").onPress();
        out("F8, toggled sealed chest culling, Cancel: screen %s; saved hiddenChests still %s", name(mc.f_91080_), saved(dir, "hiddenChests"));
        mc.f_91073_ = null;
        frame(true);
        out("left the world: frame history %d samples", client.history.snapshot(System.nanoTime(), 60).length);
        closeGame();
        out("game closed: PortClient.INSTANCE %s", PortClient.INSTANCE == null ? "cleared" : "still set");
        startFabric(dir, "fabricloader", "fabric-api", "vectors", "iris");
        closeGame();
    }

    /** The culling a frame in the world asks the port's mixins for, with the camera at the origin. */
    private static void cull(Level level) {
        PortClient client = PortClient.INSTANCE;
        EntityType<ItemEntity> item = entityType("minecraft:item");
        EntityType<Animal> modAnimal = entityType("othermod:critter");
        out("EntityMixin: item at 20 blocks %s, item at 100 blocks %s, mod animal at 200 blocks %s, item vanilla had culled %s",
            shown(shouldRender(at(new ItemEntity(item, level), 20), true)), shown(shouldRender(at(new ItemEntity(item, level), 100), true)),
            shown(shouldRender(at(new Animal(modAnimal, level), 200), true)), shown(shouldRender(at(new ItemEntity(item, level), 5), false)));
        ChestBlockEntity sealed = chest(level, 10, 0, 0), open = chest(level, 0, 0, 12), far = chest(level, 300, 0, 0);
        seal(level, sealed.m_58899_());
        out("ChestMixin: sealed chest %s, chest in the open %s, chest 300 blocks away %s",
            shown(renderBlockEntity(sealed)), shown(renderBlockEntity(open)), shown(renderBlockEntity(far)));
        registerModProvider(ParticleTypes.f_123755_);
        int vanilla = 0, mod = 0;
        for (int i = 0; i < 300; i++) {
            if (createParticle(() -> ParticleTypes.f_123762_, 4, 0, 0)) vanilla++;
            if (createParticle(() -> ParticleTypes.f_123755_, 4, 0, 0)) mod++;
        }
        out("ParticleMixin: 300 decorative particles in one tick: %d made from the game's provider, %d from a mod's", vanilla, mod);
        out("skips counted: %d entities, %d blocks, %d sealed chests, %d particles", client.render.entitiesSkipped,
            client.render.blocksSkipped, client.render.sealedChestsSkipped, client.render.particlesSkipped);
    }

    /** Sets the loader's config directory and mods, reads fabric.mod.json and calls its client entrypoint. */
    public static PortClient startFabric(Path dir, String... mods) throws IOException, ReflectiveOperationException {
        FabricLoader loader = FabricLoader.getInstance();
        loader.configDir = dir;
        loader.mods.clear();
        Collections.addAll(loader.mods, mods);
        JsonObject meta = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
        String entry = meta.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        for (JsonElement config : meta.getAsJsonArray("mixins")) {
            JsonObject mixins = JsonParser.parseString(resource(config.getAsString())).getAsJsonObject();
            List<String> names = new ArrayList<>();
            for (JsonElement mixin : mixins.getAsJsonArray("client")) names.add(Class.forName(mixins.get("package").getAsString() + "." + mixin.getAsString()).getSimpleName());
            out("fabric.mod.json: mixin config %s loads %s", config.getAsString(), names);
        }
        boolean fresh = !Files.exists(dir.resolve("vectors-legacy.json"));
        ((ClientModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance()).onInitializeClient();
        PortClient client = PortClient.INSTANCE;
        KeyMapping key = (KeyMapping) KeyBindingHelper.REGISTERED.get(KeyBindingHelper.REGISTERED.size() - 1);
        out("fabric: %s.onInitializeClient() with mods %s: %s vectors-legacy.json, profile %s, entities %s, shaders %s; key %s registered on %d",
            entry, loader.mods, fresh ? "wrote" : "kept", client.config().profile, client.config().entities, client.shaders, key.getName(), key.getKey());
        return client;
    }

    private static void forge(Path dir, String... mods) throws IOException, ReflectiveOperationException {
        RegisterKeyMappingsEvent keys = startForge(dir, mods).keys();
        out("forge: key mappings registered on the mod bus: %s; NeoPlatform.configDir() answers %s", keys.registered.stream().map(KeyMapping::getName).toList(), NeoPlatform.configDir());
        Minecraft mc = Minecraft.m_91087_();
        KeyMapping.click(F8);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        out("F8 pressed, a START-phase tick: screen %s", name(mc.gui.screen()));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        out("the END-phase tick: screen %s", name(mc.gui.screen()));
        mc.m_91152_(null);
        for (int i = 0; i < 3; i++) forgeTick();
        out("closed, 3 ticks: screen %s", name(mc.gui.screen()));
        mc.m_91152_(new OptionsScreen());
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(mc.f_91080_));
        out("Options screen opened: buttons %s", labels());
        button("Vectors").onPress();
        out("Vectors button pressed: screen %s", name(mc.f_91080_));
    }

    /**
     * Sets the loader's config directory and mod list (Forge's, and NeoForge's, which the client's
     * platform reads), asks the plugins of the manifest's mixin configs, matches mods.toml to the
     * @Mod class, constructs it on a client dist with its own mod bus and posts the key-mapping
     * registration there.
     */
    public static ForgeStarted startForge(Path dir, String... mods) throws IOException, ReflectiveOperationException {
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(resource("META-INF/mods.toml"));
        if (!modId.find()) throw new IllegalStateException("mods.toml names no modId");
        List<ModInfo> found = new ArrayList<>(List.of(new ModInfo("minecraft", "1.20.1"), new ModInfo("forge", "47"), new ModInfo(modId.group(1), "1.0.0")));
        for (String mod : mods) found.add(new ModInfo(mod, "1.0.0"));
        List<IModInfo> forgeMods = found.stream().<IModInfo>map(m -> new IModInfo() {
            public String getModId() { return m.getModId(); }
            public String getVersion() { return m.getVersion(); }
        }).toList();
        net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.set(dir);
        net.minecraftforge.fml.loading.LoadingModList.set(forgeMods);
        ModList.set(forgeMods);
        FMLPaths.CONFIGDIR.set(dir);
        LoadingModList.set(found);
        Class<?> mod = Class.forName("dev.vector.port.forge.ForgeEntrypoint");
        List<String> mixins = forgeMixins(mod);
        if (!modId.group(1).equals(mod.getAnnotation(Mod.class).value())) throw new IllegalStateException("No @Mod class for " + modId.group(1));
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus modBus = BusBuilder.builder().build();
        FMLJavaModLoadingContext.set(modBus);
        mod.getDeclaredConstructor().newInstance();
        out("forge: mods.toml modId %s, @Mod class %s constructed on %s with mods %s", modId.group(1), mod.getName(), FMLEnvironment.dist,
            found.stream().map(ModInfo::getModId).toList());
        return new ForgeStarted(modBus.post(new RegisterKeyMappingsEvent()), mixins);
    }

    /**
     * The mixins that apply of each config named in the MixinConfigs attribute of the manifest beside
     * the mod's classes, each asked of its config's plugin as Forge's mixin service asks it.
     */
    private static List<String> forgeMixins(Class<?> mod) throws IOException, ReflectiveOperationException {
        Manifest manifest;
        try (InputStream in = URI.create(mod.getProtectionDomain().getCodeSource().getLocation().toString()).resolve("META-INF/MANIFEST.MF").toURL().openStream()) {
            manifest = new Manifest(in);
        }
        List<String> applied = new ArrayList<>();
        for (String name : manifest.getMainAttributes().getValue("MixinConfigs").split(",")) {
            JsonObject config = JsonParser.parseString(resource(name.trim())).getAsJsonObject();
            List<String> applies = applies(config);
            out("forge: manifest MixinConfigs %s, plugin %s: %d of %d mixins apply %s", name.trim(), config.get("plugin").getAsString().replaceAll(".*\\.", ""),
                applies.size(), config.getAsJsonArray("client").size(), applies);
            applied.addAll(applies);
        }
        return applied;
    }

    /** The mixins of the config that its plugin applies, each asked as the loader's mixin service asks it. */
    public static List<String> applies(JsonObject config) throws ReflectiveOperationException {
        var plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
        String pkg = config.get("package").getAsString();
        plugin.onLoad(pkg);
        List<String> applies = new ArrayList<>();
        // The plugins decide by the mixin's name; the target's is not read.
        for (JsonElement mixin : config.getAsJsonArray("client")) if (plugin.shouldApplyMixin(null, pkg + "." + mixin.getAsString())) applies.add(mixin.getAsString());
        return applies;
    }

    /** One client tick as Fabric's API reports its end to listeners. */
    public static void tick() { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.m_91087_()); }

    /** One client tick as Forge posts it: the START phase, then the END phase. */
    public static void forgeTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The game's runTick with ClientMixin applied. */
    public static void frame(boolean render) { handle(applied(ClientMixin.class, Minecraft.class), "vectors$frame", render, new CallbackInfo("runTick", false)); }

    /** The game's close with ClientMixin applied. */
    public static void closeGame() { handle(applied(ClientMixin.class, Minecraft.class), "vectors$close", new CallbackInfo("close", false)); }

    /** shouldRender's answer after EntityMixin, given vanilla's answer, seen from the camera. */
    public static boolean shouldRender(Entity entity, boolean vanilla) {
        CallbackInfoReturnable<Boolean> callback = new CallbackInfoReturnable<>("shouldRender", true, vanilla);
        Vec3 camera = CameraPosition.get();
        handle(applied(EntityMixin.class, EntityRenderDispatcher.class), "vectors$entity", entity, new Frustum(new Matrix4f(), new Matrix4f()), camera.f_82479_, camera.f_82480_, camera.f_82481_, callback);
        return callback.getReturnValueZ();
    }

    /** Whether the block entity dispatcher goes on to render it after ChestMixin. */
    public static boolean renderBlockEntity(ChestBlockEntity blockEntity) {
        CallbackInfo callback = new CallbackInfo("render", true);
        handle(applied(ChestMixin.class, BlockEntityRenderDispatcher.class), "vectors$chest", blockEntity, 0f, new PoseStack(), null, callback);
        return !callback.isCancelled();
    }

    /** Whether the particle engine goes on to make the particle after ParticleMixin. */
    public static boolean createParticle(ParticleOptions options, double x, double y, double z) {
        CallbackInfoReturnable<Object> callback = new CallbackInfoReturnable<>("createParticle", true);
        handle(applied(ParticleMixin.class, ParticleEngine.class), "vectors$particle", options, x, y, z, 0.0, 0.0, 0.0, callback);
        return !callback.isCancelled();
    }

    /** A mod's own provider for the particle type, in place of the game's. */
    @SuppressWarnings("unchecked")
    public static void registerModProvider(ParticleType<?> type) {
        Object engine = applied(ParticleMixin.class, ParticleEngine.class);
        try {
            Field providers = engine.getClass().getDeclaredField("f_107293_");
            providers.setAccessible(true);
            ((Map<ResourceLocation, ParticleProvider<?>>) providers.get(engine)).put(BuiltInRegistries.f_257034_.m_7981_(type), new ParticleProvider<>() {});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Entity> EntityType<T> entityType(String id) {
        String[] parts = id.split(":", 2);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(parts[0], parts[1]), new EntityType<>(0.6F, 1.8F));
    }

    /** The entity placed x blocks along the x axis. */
    public static <E extends Entity> E at(E entity, double x) {
        entity.setPos(x, 0, 0);
        return entity;
    }

    public static ClientLevel world() { return new ClientLevel(new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld"))); }

    /** A closed single chest in the level, drawn by the game's chest renderer. */
    public static ChestBlockEntity chest(Level level, int x, int y, int z) {
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(x, y, z), Blocks.CHEST.defaultBlockState());
        chest.setLevel(level);
        ((BlockEntityRenderDispatcher) applied(ChestMixin.class, BlockEntityRenderDispatcher.class)).renderers.put(BlockEntityType.CHEST, new ChestRenderer<>());
        return chest;
    }

    /** Places solid blocks on all six sides of pos. */
    public static void seal(Level level, BlockPos pos) {
        for (Direction side : Direction.values()) level.setBlockAndUpdate(new BlockPos.MutableBlockPos().m_122159_(pos, side), Blocks.STONE.defaultBlockState());
    }

    /** The first button on the current screen whose label starts with label. */
    public static Button button(String label) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        for (GuiEventListener widget : screen.children()) if (widget instanceof Button b && b.m_6035_().getString().startsWith(label)) return b;
        throw new IllegalStateException("No button " + label + " on " + name(screen));
    }

    public static List<String> labels() {
        return Minecraft.m_91087_().f_91080_.children().stream().filter(w -> w instanceof AbstractWidget)
            .map(w -> ((AbstractWidget) w).m_6035_().getString()).toList();
    }

    /** The text the current screen draws in one frame. */
    public static List<String> render() {
        GuiGraphics g = new GuiGraphics();
        Minecraft.m_91087_().f_91080_.m_88315_(g, 0, 0, 0f);
        return g.text;
    }

    /**
     * One instance of the mixin applied to its target: the mixin class is redefined as a subclass
     * of the target, so `this` is a target, and its shadow fields take the target's values.
     */
    public static synchronized Object applied(Class<?> mixin, Class<?> target) {
        return APPLIED.computeIfAbsent(mixin, m -> {
            try (InputStream in = m.getClassLoader().getResourceAsStream(Type.getInternalName(m) + ".class")) {
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, 0);
                String old = node.name, name = old + "$Applied", parent = Type.getInternalName(target);
                node.name = name; node.superName = parent; node.access &= ~Opcodes.ACC_ABSTRACT;
                for (MethodNode method : node.methods) for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals("java/lang/Object") && method.name.equals("<init>")) call.owner = parent;
                    if (insn instanceof MethodInsnNode call && call.owner.equals(old)) call.owner = name;
                    if (insn instanceof FieldInsnNode field && field.owner.equals(old)) field.owner = name;
                    if (insn instanceof FrameNode frame && frame.local != null) Collections.replaceAll(frame.local, old, name);
                }
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                node.accept(writer);
                byte[] bytes = writer.toByteArray();
                Class<?> type = new ClassLoader(m.getClassLoader()) {
                    Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
                }.define();
                Object instance = type.getDeclaredConstructor().newInstance();
                for (Field shadow : type.getDeclaredFields()) {
                    Field real = target.getDeclaredField(shadow.getName());
                    shadow.setAccessible(true); real.setAccessible(true);
                    shadow.set(instance, real.get(instance));
                }
                return instance;
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot apply " + m.getName(), e);
            }
        });
    }

    static String resource(String name) throws IOException {
        try (InputStream in = PortLauncher.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String saved(Path dir, String key) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("vectors-legacy.json"))).getAsJsonObject().get(key).getAsString();
    }

    private static String shown(boolean shown) { return shown ? "drawn" : "skipped"; }

    private static void sleep() {
        try { Thread.sleep(4); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static void out(String format, Object... args) { System.out.println("[port] " + String.format(format, args)); }
}
