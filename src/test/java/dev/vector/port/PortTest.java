/*
 * Starts the port through its Fabric and Forge entry points and checks the config file and its
 * persistence, the F8 key and the options button. It also covers the terrain mixin list chosen
 * from the mods present, the settings screen's draft and statistics, frame sampling, and the
 * entity, chest and particle limits. Each test starts a client with startFabric or startForge, and
 * close() ends that game after every test. configure swaps in a changed copy of the settings, and
 * the counters on c.render record what each limit skipped.
 */
package dev.vector.port;

import static dev.vector.launch.PortLauncher.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.vector.core.ConfigManager;
import dev.vector.core.VectorConfig;
import dev.vector.fabric.gui.VectorScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The F8 tests run first: every start leaves its tick listener behind, and a press reaches all mappings on the key.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortTest {
    @TempDir Path dir;
    final Minecraft mc = Minecraft.m_91087_();

    /**
     * Runs after every test so that one test's game and the fields it set on mc, including the
     * world, do not leak into the next.
     */
    @AfterEach void close() { closeGame(); mc.m_91152_(null); mc.f_91073_ = null; }

    static void configure(PortClient c, Consumer<VectorConfig> change) {
        // The live config is copied and the copy changed, then the whole copy is handed to
        // settings.set instead of being edited in place.
        VectorConfig config = ConfigManager.copy(c.config());
        change.accept(config);
        c.settings.set(config);
    }

    /**
     * Counts the frame-time entries that snapshot returns for the current nanoTime and a window of
     * 60.
     */
    int samples(PortClient c) { return c.history.snapshot(System.nanoTime(), 60).length; }

    @Test @Order(1) void fabricStartWritesPrecisionKeepsChoicesAndOpensOncePerPress() throws Exception {
        // With the extra mod id given, the start reports shaders; this first start writes the file
        // with the profile precision.
        PortClient c = startFabric(dir, "oculus");
        assertTrue(Files.exists(dir.resolve("vectors-legacy.json")));
        assertEquals("precision", c.config().profile);
        assertTrue(c.shaders);
        KeyMapping.click(F8);
        tick();
        assertInstanceOf(PortScreen.class, mc.f_91080_);
        button("Cancel").onPress();
        tick();
        // Cancel closes the screen and the next tick does not reopen it, so one F8 press opens it
        // only once.
        assertNull(mc.f_91080_);
        configure(c, config -> config.entities = true);
        closeGame();
        // A second start reads the saved file: the entities choice survives, while shaders follows
        // the mods given to this start.
        PortClient again = startFabric(dir);
        assertTrue(again.config().entities);
        assertFalse(again.shaders);
    }

    @Test @Order(2) void forgeStartRegistersTheKeyTicksAtEndOnlyAndAddsTheOptionsButton() throws Exception {
        assertEquals("key.vectors.open", startForge(dir).keys().registered.get(0).getName());
        KeyMapping.click(F8);
        // A START phase tick opens nothing; only the END phase opens the screen.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertNull(mc.gui.screen());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        mc.m_91152_(new OptionsScreen());
        // Posting the init event for an options screen adds the Vectors button.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(mc.f_91080_));
        button("Vectors").onPress();
        assertInstanceOf(VectorScreen.class, mc.f_91080_);
    }

    @Test void forgeStartAsksTheTerrainPluginWithForgesModList() throws Exception {
        List<String> safe = List.of("Terrain1211EntityOcclusionMixin", "Terrain1211FastLaunchMixin", "Terrain1211FastThreadsMixin");
        // With no extra mods all 27 terrain mixins apply; one mod id removes them all, and either
        // of two others leaves only the three names in the list.
        assertEquals(27, startForge(dir).mixins().size());
        assertEquals(List.of(), startForge(dir, "sodium").mixins());
        assertEquals(safe, startForge(dir, "iris").mixins());
        assertEquals(safe, startForge(dir, "afterburner").mixins());
    }

    @Test void screenAppliesOrCancelsTheDraftAndShowsStatistics() throws Exception {
        PortClient c = startFabric(dir);
        mc.f_91073_ = world();
        c.open();
        button("Entity distance limits").onPress();
        button("Cancel").onPress();
        // Cancel discards the toggled draft, so the file still has entities off.
        assertFalse(new ConfigManager(dir.resolve("vectors-legacy.json")).get().entities);
        c.open();
        // Sleeping between frames keeps the samples apart in time.
        for (int i = 0; i < 3; i++) { frame(true); Thread.sleep(2); }
        // Set directly so the statistics line can be matched against a known count of 4.
        c.render.sealedChestsSkipped = 4;
        button("Frame times").onPress();
        assertTrue(render().stream().anyMatch(line -> line.startsWith("Menu sample:")));
        assertTrue(render().contains("Sealed chests skipped: 4"));
        button("Settings").onPress();
        button("Entity distance limits").onPress();
        button("Apply").onPress();
        assertNull(mc.f_91080_);
        // Apply wrote the toggled draft to the file and closed the screen.
        assertTrue(new ConfigManager(dir.resolve("vectors-legacy.json")).get().entities);
    }

    @Test void framesSampleOnlyWithTheScreenInAWorldAndALevelChangeClears() throws Exception {
        PortClient c = startFabric(dir);
        configure(c, config -> { config.particles = true; config.particleBudget = 10; });
        mc.f_91073_ = world();
        frame(true); frame(true);
        // Without the screen open, frames add no samples.
        assertEquals(0, samples(c));
        c.open();
        frame(true); Thread.sleep(2); frame(true); frame(false);
        // With the screen open, these three frames (the last one passed false) leave exactly one
        // sample.
        assertEquals(1, samples(c));
        for (int i = 0; i < 10; i++) createParticle(() -> ParticleTypes.f_123762_, 1, 0, 0);
        // Ten particles fill the budget of 10, so the eleventh is refused.
        assertFalse(createParticle(() -> ParticleTypes.f_123762_, 1, 0, 0));
        mc.f_91073_ = world();
        frame(true);
        // A new world, then a frame, clears the samples and lets a particle through again.
        assertEquals(0, samples(c));
        assertTrue(createParticle(() -> ParticleTypes.f_123762_, 1, 0, 0));
        closeGame();
        // closeGame also clears the static INSTANCE.
        assertNull(PortClient.INSTANCE);
    }

    @Test void mixinsCullEntitiesSealedChestsAndVanillaParticles() throws Exception {
        PortClient c = startFabric(dir);
        configure(c, config -> { config.entities = config.particles = true; config.particleBudget = 10; });
        mc.f_91073_ = world();
        ItemEntity far = at(new ItemEntity(entityType("minecraft:item"), mc.f_91073_), 100);
        // An item at 100 is skipped even though the game would draw it.
        assertFalse(shouldRender(far, true));
        // At 5 the game's own answer stands, false or true, and the false one is not counted as
        // skipped.
        assertFalse(shouldRender(at(new ItemEntity(far.m_6095_(), mc.f_91073_), 5), false));
        assertTrue(shouldRender(at(new ItemEntity(far.m_6095_(), mc.f_91073_), 5), true));
        ChestBlockEntity sealed = chest(mc.f_91073_, 10, 0, 0), open = chest(mc.f_91073_, 20, 0, 0);
        seal(mc.f_91073_, sealed.m_58899_());
        seal(mc.f_91073_, open.m_58899_());
        // Clearing the block at 20, 1, 0 unseals the chest at 20, so only the chest at 10 stays
        // sealed and is skipped.
        mc.f_91073_.setBlockAndUpdate(new BlockPos(20, 1, 0), Blocks.AIR.defaultBlockState());
        assertFalse(renderBlockEntity(sealed));
        assertTrue(renderBlockEntity(open));
        registerModProvider(ParticleTypes.f_123755_);
        // Particles of the type with a registered mod provider are always accepted; twelve of the
        // other type exceed the budget of 10 by two.
        for (int i = 0; i < 12; i++) { createParticle(() -> ParticleTypes.f_123762_, 1, 0, 0); assertTrue(createParticle(() -> ParticleTypes.f_123755_, 1, 0, 0)); }
        // One far item, one sealed chest and 12 - 10 = 2 particles.
        assertEquals(1, c.render.entitiesSkipped);
        assertEquals(1, c.render.sealedChestsSkipped);
        assertEquals(2, c.render.particlesSkipped);
    }

    @Test void policyLimitsByCategoryWithFloorsAndShadersTurnFilteringOff() throws Exception {
        PortClient c = startFabric(dir);
        // Items and chests both get a limit of 16.
        configure(c, config -> { config.entities = config.blockEntities = config.particles = true; config.itemDistance = 16; config.chestDistance = 16; });
        mc.f_91073_ = world();
        EntityRenderer<?> vanilla = new EntityRenderer<>();
        Level level = mc.f_91073_;
        TamableAnimal pet = at(new TamableAnimal(entityType("minecraft:pet"), level), 300);
        pet.setTame(true, false);
        // At 300 a tamed pet still draws, while an untamed animal of the same type is skipped.
        assertTrue(c.render.entity(pet, 0, 0, 0, vanilla));
        assertFalse(c.render.entity(at(new Animal(pet.m_6095_(), level), 300), 0, 0, 0, vanilla));
        EntityType<ItemEntity> drop = entityType("minecraft:drop");
        assertTrue(c.render.entity(at(new ItemEntity(drop, level), 31), 0, 0, 0, vanilla));
        // With itemDistance 16, an item at 31 draws and one at 33 does not, so the limit applied
        // lies between those two, not at 16.
        assertFalse(c.render.entity(at(new ItemEntity(drop, level), 33), 0, 0, 0, vanilla));
        // An item drawn by its own renderer subclass is not skipped at 300, and neither is one
        // whose type id lies outside minecraft.
        assertTrue(c.render.entity(at(new ItemEntity(drop, level), 300), 0, 0, 0, new EntityRenderer<>() {}));
        assertTrue(c.render.entity(at(new ItemEntity(entityType("othermod:drop"), level), 300), 0, 0, 0, vanilla));
        assertTrue(renderBlockEntity(chest(mc.f_91073_, 15, 0, 0)));
        // Chests follow chestDistance 16: the one at 15 draws and the one at 17 is skipped.
        assertFalse(renderBlockEntity(chest(mc.f_91073_, 17, 0, 0)));
        // Skipped so far: the animal at 300, the item at 33 and the chest at 17.
        assertEquals(2, c.render.entitiesSkipped);
        assertEquals(1, c.render.blocksSkipped);
        closeGame();
        PortClient shaded = startFabric(dir, "iris");
        configure(shaded, config -> config.particleBudget = 10);
        // With shaders, the entity and chest limits no longer apply.
        assertTrue(shaded.render.entity(at(new Animal(pet.m_6095_(), level), 300), 0, 0, 0, vanilla));
        assertTrue(renderBlockEntity(chest(mc.f_91073_, 17, 0, 0)));
        for (int i = 0; i < 11; i++) createParticle(() -> ParticleTypes.f_123762_, 1, 0, 0);
        // The particle budget still holds with shaders: of 11 particles the eleventh is skipped.
        assertEquals(1, shaded.render.particlesSkipped);
    }
}
