/*
 * Starts the client as NeoForge would, with only minecraft and vectors installed, and calls the
 * patched game methods through Mixins to check each job: which mixins the configs list and which
 * their plugins apply for a given set of mods, entity and chest culling, the particle budget,
 * weather thinning, chunk workers and queue order, synchronous submission and frame timing. The
 * client and level are shared static state set up once, and the mod list is always put back to the
 * default pair after a test changes it.
 */
package dev.vector.fabric.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.vector.fabric.ChunkWorkers;
import dev.vector.fabric.NvidiaSubmission;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.gui.VectorScreen;
import dev.vector.launch.Mixins;
import dev.vector.launch.PortLauncher;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** The client's jobs as its mixins run them, started as NeoForge starts it with no other mod installed. */
class MixinTest {
    @TempDir static Path dir;
    static VectorClient client;
    static ClientLevel level;

    /** Starts the client with the given mods installed; the camera at the origin of a level. */
    static VectorClient start(Path dir, String... mods) {
        // The config directory is set before the client is built, since it is read during
        // onInitializeClient.
        FMLPaths.CONFIGDIR.set(dir);
        List<ModInfo> installed = new ArrayList<>(List.of(new ModInfo("minecraft", "1.21.11"), new ModInfo("vectors", "1.0.0")));
        for (String mod : mods) installed.add(new ModInfo(mod, "1"));
        LoadingModList.set(installed);
        VectorClient started = new VectorClient();
        started.onInitializeClient();
        // A level is put in place after initialisation, so the jobs have a world to act on.
        Minecraft.getInstance().level = PortLauncher.world();
        return started;
    }

    @BeforeAll
    static void startClient() {
        client = start(dir);
        level = Minecraft.getInstance().level;
    }

    static JsonObject config(String name) throws Exception {
        // Reads a mixin config from the test classpath; if the resource is missing the stream is
        // null and the reader fails.
        try (var in = MixinTest.class.getClassLoader().getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The mixins of the config its plugin applies with the mods installed. */
    static List<String> applied(JsonObject config, String... mods) throws Exception {
        List<ModInfo> neo = new ArrayList<>();
        for (String mod : mods) neo.add(new ModInfo(mod, "1"));
        // The plugin sees only the mods given, without minecraft or vectors, and the default list
        // comes back in finally even if applying throws.
        LoadingModList.set(neo);
        try {
            return PortLauncher.applies(config);
        } finally {
            LoadingModList.set(List.of(new ModInfo("minecraft", "1.21.11"), new ModInfo("vectors", "1.0.0")));
        }
    }

    @Test
    void configsNameEveryMixinAndTheirPluginsDecideByTheInstalledMods() throws Exception {
        JsonObject main = config("vectors.mixins.json"), terrain = config("vectors-terrain.mixins.json");
        Set<String> listed = new java.util.TreeSet<>();
        for (JsonObject config : List.of(main, terrain)) for (var name : config.getAsJsonArray("client")) {
            assertTrue(listed.add(name.getAsString()), name + " listed twice");
            // Loading each named class confirms that every listed mixin exists in its package.
            Class.forName(config.get("package").getAsString() + "." + name.getAsString());
        }
        // Forty-four names across the two configs, none listed twice and ClientMixin not among
        // them.
        assertEquals(44, listed.size());
        assertFalse(listed.contains("ClientMixin"));
        Set<String> nativeOnly = Set.of("NativeMinecraftMixin", "RgssIncludeMixin", "TerrainUploadMixin", "RetainedTerrainMixin",
                "ChunkQueueMixin", "SectionTaskMixin", "ChunkDispatcherMixin", "SectionCompilerMixin");
        Set<String> always = Set.of("BlockEntityMixin", "EntityMixin", "ParticleMixin", "TimerQueryAccessor", "WeatherMixin");
        List<String> none = applied(main);
        assertTrue(none.containsAll(nativeOnly) && none.containsAll(always));
        // With no other mod, exactly the eight native-only mixins and the five that always apply
        // are on, thirteen in all.
        assertEquals(nativeOnly.size() + always.size(), none.size(), "MinecraftMixin and the Sodium sprite mixins stay off: " + none);
        for (String mod : List.of("sodium", "iris", "opal")) {
            List<String> with = applied(main, mod);
            assertTrue(with.contains("MinecraftMixin") && with.containsAll(always), mod);
            // With sodium, iris or opal installed, only the five that always apply plus
            // MinecraftMixin are on, six in all.
            assertEquals(always.size() + 1, with.size(), mod + ": " + with);
        }
        var nativePlugin = (IMixinConfigPlugin) Class.forName(main.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
        LoadingModList.set(List.of(new ModInfo("sodium", "1")));
        assertTrue(nativePlugin.shouldApplyMixin("t", "dev.vector.fabric.mixin.SodiumRgssMixin"));
        LoadingModList.set(List.of(new ModInfo("sodium", "1"), new ModInfo("opal", "1")));
        // The Sodium sprite mixin applies with sodium alone, but not when opal is present as well,
        // nor when sodium is missing.
        assertFalse(nativePlugin.shouldApplyMixin("t", "dev.vector.fabric.mixin.SodiumRgssMixin"));
        LoadingModList.set(List.of(new ModInfo("minecraft", "1.21.11"), new ModInfo("vectors", "1.0.0")));
        assertFalse(nativePlugin.shouldApplyMixin("t", "dev.vector.fabric.mixin.SodiumRgssMixin"));
    }

    @Test
    void entitiesBeyondTheirDistanceAreSkippedAndCounted() {
        long before = client.render.entitiesSkipped;
        ItemEntity near = PortLauncher.at(new ItemEntity(PortLauncher.entityType("minecraft:item"), level), 20);
        ItemEntity far = PortLauncher.at(new ItemEntity(PortLauncher.entityType("minecraft:item"), level), 100);
        // A mod's entity type at 200 is still drawn, so only the far item entity is skipped and
        // counted.
        Animal modAnimal = PortLauncher.at(new Animal(PortLauncher.entityType("othermod:critter"), level), 200);
        assertTrue(Mixins.shouldRender(near, 0, 0, 0));
        assertFalse(Mixins.shouldRender(far, 0, 0, 0));
        assertTrue(Mixins.shouldRender(modAnimal, 0, 0, 0));
        assertEquals(before + 1, client.render.entitiesSkipped);
    }

    @Test
    void sealedAndDistantChestsAreNotExtracted() {
        ChestBlockEntity sealed = chest(10, 0, 0), open = chest(0, 0, 12), far = chest(300, 0, 0);
        PortLauncher.seal(level, sealed.getBlockPos());
        long chests = client.render.sealedChestsSkipped, blocks = client.render.blocksSkipped;
        // The sealed chest is counted as a sealed-chest skip, the distant one as a block skip, and
        // the open one is extracted.
        assertFalse(Mixins.extractBlockEntity(sealed));
        assertTrue(Mixins.extractBlockEntity(open));
        assertFalse(Mixins.extractBlockEntity(far));
        assertEquals(chests + 1, client.render.sealedChestsSkipped);
        assertEquals(blocks + 1, client.render.blocksSkipped);
        // The overview page of the settings screen shows the skip counts.
        Minecraft.getInstance().gui.setScreen(new VectorScreen(null));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(854, 480);
        Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0f);
        Minecraft.getInstance().gui.setScreen(null);
        // The overview text has two spaces between each letter and count.
        String shown = "E " + client.render.entitiesSkipped + "  B " + client.render.blocksSkipped + "  P " + client.render.particlesSkipped + "  H " + client.render.sealedChestsSkipped;
        assertTrue(g.texts.contains(shown), shown + " in " + g.texts);
    }

    static ChestBlockEntity chest(int x, int y, int z) {
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(x, y, z), Blocks.CHEST.defaultBlockState());
        chest.setLevel(level);
        return chest;
    }

    @Test
    void decorativeParticlesKeepToTheTickBudget() {
        level.setGameTime(100);
        long skipped = client.render.particlesSkipped;
        int made = 0;
        // At one game time, exactly particleBudget of the 300 smoke particles are made, and every
        // refused one is counted as skipped.
        for (int i = 0; i < 300; i++) if (Mixins.createParticle(ParticleTypes.SMOKE, 4, 0, 0)) made++;
        assertEquals(client.config().particleBudget, made);
        assertEquals(skipped + 300 - made, client.render.particlesSkipped);
        assertFalse(Mixins.createParticle(ParticleTypes.SMOKE, 100, 0, 0), "beyond the particle distance");
        level.setGameTime(101);
        // Moving the game time forward by one gives a fresh budget.
        assertTrue(Mixins.createParticle(ParticleTypes.SMOKE, 4, 0, 0), "a new tick has a new budget");
    }

    @Test
    void weatherColumnsAreThinnedToDensityAndDistance() {
        long skipped = client.render.weatherSkipped;
        var state = Mixins.weather(level, new Vec3(0.5, 64, 0.5));
        // The grid around the camera has 21 by 21 columns; density and distance keep some but not
        // all of them.
        int kept = state.rainColumns.size(), all = 21 * 21;
        assertTrue(kept > 0 && kept < all, "kept " + kept);
        assertEquals(skipped + all - kept, client.render.weatherSkipped);
        // Every kept column lies within 10 blocks of the camera, since x squared plus z squared is
        // at most 100.
        for (var column : state.rainColumns) assertTrue(column.x() * column.x() + column.z() * column.z() <= 100);
        level.skyVisible = false;
        try {
            assertEquals(0, Mixins.weather(level, new Vec3(0.5, 64, 0.5)).rainColumns.size(), "no sky and no rain: nothing drawn");
        } finally {
            level.skyVisible = true;
        }
    }

    @Test
    void chunkWorkTakesTheConfiguredWorkersAndTheNearestTaskFirst() throws Exception {
        client.config().chunkWorkers = 2;
        var dispatcher = Mixins.sectionDispatcher();
        // The worker count is the configured 2, capped at the processor count less two and never
        // below one.
        assertEquals(Math.min(2, Math.max(1, Runtime.getRuntime().availableProcessors() - 2)), ChunkWorkers.workers);
        CountDownLatch ran = new CountDownLatch(1);
        dispatcher.executor().execute(ran::countDown);
        // Running one task within five seconds shows the executor is live, and its threads are
        // named starting with "Vectors chunk".
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Vectors chunk")));
        Mixins.dispose(dispatcher);

        var queue = Mixins.compileQueue();
        var far = Mixins.task(new BlockPos(64, 0, 0), false);
        var near = Mixins.task(new BlockPos(16, 0, 0), false);
        var cancelled = Mixins.task(new BlockPos(0, 0, 0), false);
        var rebuild = Mixins.task(new BlockPos(8, 0, 0), true);
        cancelled.cancel();
        queue.tasks.addAll(List.of(far, near, cancelled, rebuild));
        long dropped = client.telemetry.cancelledTasks.get();
        Vec3 camera = new Vec3(0, 0, 0);
        // The cancelled task is dropped and counted, the rebuild at 8 blocks goes first, then the
        // fresh tasks come nearest first, and an empty queue returns null.
        assertSame(rebuild, Mixins.poll(queue, camera), "a nearer rebuild goes first while quota lasts");
        assertEquals(dropped + 1, client.telemetry.cancelledTasks.get());
        assertSame(near, Mixins.poll(queue, camera));
        assertSame(far, Mixins.poll(queue, camera));
        assertNull(Mixins.poll(queue, camera));

        long compiled = client.telemetry.compilationCount.get();
        // Each compile adds one to the compilation count.
        Mixins.compile();
        assertEquals(compiled + 1, client.telemetry.compilationCount.get());
    }

    @Test
    void synchronousSubmissionFollowsTheSetting() {
        client.neoTick();
        assertEquals("disabled", NvidiaSubmission.status);
        RenderSystem.device = () -> new DeviceInfo("GeForce", "NVIDIA Corporation", "OpenGL", "580");
        var config = client.config();
        config.nvidiaSynchronousSubmission = true;
        // The live config is edited and then committed, and commit is what updates the submission
        // status.
        client.commit(config);
        // Only Windows is asked for it; here the setting is left alone.
        assertEquals("unsupported device", NvidiaSubmission.status);
        config.nvidiaSynchronousSubmission = false;
        client.commit(config);
        assertEquals("disabled", NvidiaSubmission.status);
    }

    @Test
    void ticksRunTheFrameThroughTheNativeMinecraftMixin() throws Exception {
        var config = client.config();
        config.overlay = true;
        config.overlayHideScreens = false;
        Mixins.runTick(true);
        Thread.sleep(5);
        Mixins.runTick(true);
        // The two ticks are 5 ms apart, so the recorded frame time is at least 4.
        assertTrue(client.history.latest() >= 4, "frame time " + client.history.latest());
    }

    @Test
    void withoutOtherRenderersEveryJobIsOperational() {
        // With no other renderer installed, four jobs are operational and the native chunk backend
        // is used.
        assertEquals(4, client.operational());
        assertEquals(Set.of("minecraft", "vectors"), client.installedMods().keySet());
        assertTrue(ChunkWorkers.nativeBackend());
    }
}
