/*
 * Starts the client through the loader entry point in a temporary folder. It then checks the
 * written config file, the single key mapping and the three ways the settings screen opens.
 * Finally it checks that shutdown restores the render distance and refuses later config imports.
 */
package dev.vector.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vector.fabric.VectorClient;
import dev.vector.fabric.gui.VectorScreen;
import dev.vector.launch.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path dir;

    @Test void startsFromTheLoaderAndShutsDown() throws Exception {
        Launcher.Started started = Launcher.start(dir);
        Minecraft mc = Minecraft.getInstance();
        assertTrue(Files.exists(dir.resolve("vectors.json")));
        assertEquals(List.of("key.vectors.open"), started.keys().mappings().stream().map(KeyMapping::getName).toList());

        // The screen opens once the tick that follows the click is handled.
        KeyMapping.click(Launcher.F8); Launcher.tick();
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        mc.gui.setScreen(null);
        Launcher.options();
        Launcher.button("Vectors").onPress();
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        assertInstanceOf(VectorScreen.class, started.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(started.container(), null));

        int distance = mc.options.renderDistance().get();
        // tuneDistance lowers the render distance, and the shutdown event must restore the value
        // saved just above.
        VectorClient.INSTANCE.graphics.tuneDistance(true, 0.5, 2);
        assertTrue(mc.options.renderDistance().get() < distance);
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        assertEquals(distance, mc.options.renderDistance().get());
        // Once shut down, the config import is refused with RejectedExecutionException instead of
        // running.
        assertThrows(RejectedExecutionException.class, () -> VectorClient.INSTANCE.configs.importFile(dir.resolve("vectors.json")));
    }
}
