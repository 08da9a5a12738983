/*
 * Holds the client state: configuration, render policy and frame history, published through the
 * static INSTANCE that the render policy reads. The constructor sets INSTANCE last, and close()
 * clears it after closing settings, after which each policy check passes everything. frame() is
 * meant to run every frame: when the level object changes it clears the history and the particle
 * budget, and it records frame times only while a PortScreen is showing.
 */
package dev.vector.port;

import dev.vector.core.ConfigManager;
import dev.vector.core.FrameHistory;
import dev.vector.core.VectorConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

public final class PortClient {
    public static PortClient INSTANCE;
    public final ConfigManager settings;
    public final LegacyRenderPolicy render = new LegacyRenderPolicy();
    // Frame times are sampled only while the settings screen is open.
    public final FrameHistory history = new FrameHistory();
    /**
     * Set once from the mod ids; true turns off entity and block entity filtering.
     */
    public final boolean shaders;
    /**
     * nanoTime of the previous sampled frame; 0 means none yet, so the next sampled frame only
     * stores a start time.
     */
    private long previous;
    private Object world;
    public PortClient(Path configDir, Predicate<String> mods) {
        // A fresh configuration starts from the precision profile; saved choices are kept on later launches.
        Path path = configDir.resolve("vectors-legacy.json");
        // Existence is checked before ConfigManager is given the path.
        boolean fresh = !Files.exists(path);
        settings = new ConfigManager(path);
        if (fresh) {
                // The profile is applied to a copy, which is then handed back through set instead
                // of editing the live object.
                VectorConfig defaults = ConfigManager.copy(settings.get());
                defaults.applyProfile("precision");
                settings.set(defaults);
        }
        shaders = mods.test("iris") || mods.test("oculus") || mods.test("opal");
        INSTANCE = this;
    }
    public VectorConfig config() { return settings.get(); }
    public void frame() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The level is compared by reference, so leaving a world (null) and joining one both count
        // as changes.
        if (world != minecraft.f_91073_) { world = minecraft.f_91073_; history.clear(); render.reset(); previous = 0L; }
        if (minecraft.f_91080_ instanceof PortScreen && minecraft.f_91073_ != null) {
            long now = System.nanoTime();
            // The frame duration is in milliseconds; e.g. samples 16,666,667 ns apart give about
            // 16.67 ms.
            if (previous != 0) history.add(now, (now - previous) / 1_000_000.0);
            previous = now;
        } else previous = 0L;
    }
    public void open() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The current screen becomes the parent, so Apply and Cancel return to it.
        minecraft.m_91152_(new PortScreen(minecraft.f_91080_, this));
    }
    public void close() { settings.close(); INSTANCE = null; }
}
