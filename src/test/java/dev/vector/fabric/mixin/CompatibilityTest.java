/*
 * Starts the client with the iris mod installed and checks that the jobs it overlaps with stand
 * down: entity culling, weather thinning and the chunk workers do nothing, and the synchronous
 * submission status reports renderer compatibility. Only the particle budget stays operational.
 * The frame still runs through MinecraftMixin when the client asks for a frame, so frame timing
 * keeps working.
 */
package dev.vector.fabric.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.vector.fabric.ChunkWorkers;
import dev.vector.fabric.Compatibility;
import dev.vector.fabric.NvidiaSubmission;
import dev.vector.fabric.VectorClient;
import dev.vector.launch.Mixins;
import dev.vector.launch.PortLauncher;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With a shader loader installed (read once at start, so in a JVM of its own) the jobs it covers switch off. */
class CompatibilityTest {
    @TempDir Path dir;

    @Test
    void aShaderLoaderTurnsOffTheCullingWeatherChunkAndSubmissionJobs() throws Exception {
        VectorClient client = MixinTest.start(dir, "iris");
        assertTrue(Compatibility.shaders());
        assertEquals("1", client.installedMods().get("iris"));
        assertEquals(1, client.operational(), "only the particle budget is left");

        var level = Minecraft.getInstance().level;
        // An item entity 200 away is still drawn, and all 21 by 21 weather columns are kept with
        // no skips counted.
        assertTrue(Mixins.shouldRender(PortLauncher.at(new ItemEntity(PortLauncher.entityType("minecraft:item"), level), 200), 0, 0, 0));
        assertEquals(21 * 21, Mixins.weather(level, new Vec3(0.5, 64, 0.5)).rainColumns.size());
        assertEquals(0, client.render.entitiesSkipped + client.render.weatherSkipped);

        assertFalse(ChunkWorkers.nativeBackend());
        Mixins.sectionDispatcher();
        // With no native backend, setting up the section dispatcher starts no workers.
        assertEquals(0, ChunkWorkers.workers, "the game keeps its own compile executor");

        // The device is reported as an NVIDIA GPU, and the overlay stays visible behind screens,
        // before the tick reads the setting.
        RenderSystem.device = () -> new DeviceInfo("GeForce", "NVIDIA Corporation", "OpenGL", "580");
        var config = client.config();
        config.nvidiaSynchronousSubmission = true;
        config.overlay = true;
        config.overlayHideScreens = false;
        client.neoTick();
        assertEquals("renderer compatibility", NvidiaSubmission.status);

        // MinecraftMixin applies here: the frame runs on the ticks the client asked for one.
        assertTrue(client.frameRequested);
        Mixins.runTick(true);
        Thread.sleep(5);
        Mixins.runTick(true);
        // The two ticks are 5 ms apart, so the recorded frame time is at least 4.
        assertTrue(client.history.latest() >= 4, "frame time " + client.history.latest());
    }
}
