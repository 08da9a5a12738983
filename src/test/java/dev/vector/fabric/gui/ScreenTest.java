package dev.vector.fabric.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import dev.vector.core.Benchmark;
import dev.vector.core.ConfigManager;
import dev.vector.core.FrameStatistics;
import dev.vector.core.VectorConfig;
import dev.vector.fabric.VectorClient;
import dev.vector.launch.Launcher;
import dev.vector.launch.PortLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenTest {
    @TempDir static Path dir;
    static final Minecraft mc = Minecraft.getInstance();
    static VectorClient v;

    /** 22 benchmark reports and a newer broken one are on disk before the start. */
    @BeforeAll static void start() throws Exception {
        Path reports = Files.createDirectories(dir.resolve("vectors/benchmarks"));
        for (int i = 0; i < 22; i++) Files.writeString(reports.resolve((1000 + i) + ".json"), ConfigManager.JSON.toJson(new Benchmark.Report("run " + i, 30, "env", new VectorConfig(), FrameStatistics.calculate(new double[]{10 + i, 12, 14}), i == 21, false)));
        Files.writeString(reports.resolve("1099.json"), "{broken");
        Launcher.start(dir);
        v = VectorClient.INSTANCE;
        Launcher.tick();
        await(() -> !v.reports.isEmpty());
    }

    @BeforeEach void open() {
        v.commit(new VectorConfig());
        mc.options.languageCode = "en_us";
        mc.options.framerateLimit().set(120); mc.options.enableVsync().set(true);
        mc.gui.setScreen(null);
        Launcher.options();
        Launcher.button("Vectors").onPress();
    }

    @Test void everyPageOpensAndItsControlsEditTheDraftUntilApply() throws Exception {
        List<String> pages = List.of("Overview", "Optimization", "Graphics", "Smart Tune", "Performance", "Compatibility", "Settings");
        List<String> rows = List.of("Live frame time", "Sealed chest culling", "Render distance", "Adaptive quality", "Diagnostics", "Optimization status", "Language");
        for (int i = 0; i < pages.size(); i++) { click(Launcher.button(pages.get(i))); assertTrue(shown().contains(rows.get(i)), pages.get(i)); }

        click(Launcher.button("Optimization"));
        click(control(VectorToggle.class, "Skips chests fully enclosed by blocks"));
        control(VectorSlider.class, "Hides entities beyond these distances").keyPressed(new KeyEvent(262, 0, 0));
        assertTrue(v.config().hiddenChests);
        shown();
        assertEquals(List.of("Off", "97"), List.of(control(VectorToggle.class, "Skips chests fully enclosed by blocks").getMessage().getString(), control(VectorSlider.class, "Hides entities beyond these distances").getMessage().getString()));
        click(Launcher.button("Apply"));
        VectorConfig saved = ConfigManager.parse(Files.readString(dir.resolve("vectors.json")));
        assertEquals(List.of(false, 97, "custom"), List.of(saved.hiddenChests, saved.passiveDistance, saved.profile));
        assertSame(v.config(), v.configs.get());
        assertFalse(v.config().hiddenChests);
        assertTrue(shown().contains("Settings saved"));
        click(control(VectorToggle.class, "Skips chests fully enclosed by blocks"));
        assertFalse(v.config().hiddenChests);
    }

    @Test void cancelDropsTheDraftAndResetRestoresDefaultsAfterConfirming() throws Exception {
        click(Launcher.button("Optimization"));
        click(control(VectorToggle.class, "Skips chests fully enclosed by blocks"));
        click(Launcher.button("Cancel"));
        assertInstanceOf(OptionsScreen.class, mc.gui.screen());
        assertTrue(v.config().hiddenChests);

        VectorConfig changed = new VectorConfig(); changed.particleBudget = 900; changed.theme = "light"; v.commit(changed);
        Launcher.options();
        Launcher.button("Vectors").onPress();
        click(Launcher.button("Reset"));
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
        click(Launcher.button("No"));
        click(Launcher.button("Apply"));
        assertEquals(900, v.config().particleBudget);
        click(Launcher.button("Reset"));
        click(Launcher.button("Yes"));
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        click(Launcher.button("Apply"));
        assertEquals(ConfigManager.JSON.toJson(new VectorConfig()), Files.readString(dir.resolve("vectors.json")));
    }

    @Test void eachProfileAppliesItsValues() {
        for (String[] profile : new String[][]{{"Performance", "performance"}, {"Quality", "quality"}, {"Precision", "precision"}, {"Custom", "custom"}, {"Balanced", "balanced"}}) {
            VectorConfig expected = ConfigManager.copy(v.config()); expected.applyProfile(profile[1]);
            click(option(label(v.config().profile)));
            click(option(profile[0]));
            click(Launcher.button("Apply"));
            assertEquals(ConfigManager.JSON.toJson(expected), ConfigManager.JSON.toJson(v.config()), profile[1]);
        }
        assertEquals(List.of(260, false), List.of(mc.options.framerateLimit().get(), mc.options.enableVsync().get()));
    }

    @Test void languageChoiceSwitchesTheScreensText() {
        click(Launcher.button("Settings"));
        click(Launcher.button("Automatic"));
        click(option("Türkçe"));
        click(Launcher.button("Apply"));
        assertEquals("tr_tr", v.config().language);
        assertTrue(shown().containsAll(List.of("Dil", "Uygula", "Ayarlar")));
        click(Launcher.button("Türkçe"));
        click(option("Otomatik"));
        click(Launcher.button("Uygula"));
        assertTrue(shown().containsAll(List.of("Language", "Apply")));
        mc.options.languageCode = "tr_tr";
        mc.gui.setScreen(mc.gui.screen());
        assertTrue(shown().contains("Uygula"));
        mc.options.languageCode = "de_de";
        mc.gui.setScreen(mc.gui.screen());
        assertTrue(shown().contains("Apply"));
    }

    @Test void exportedProfileImportsBackAndABrokenOrMissingOneIsRefused() throws Exception {
        Path file = dir.resolve("vectors/profile.json");
        click(Launcher.button("Settings"));
        search("overlay");
        click(control(VectorToggle.class, "In-game performance overlay"));
        search("profile");
        click(Launcher.button("Export"));
        await(() -> Files.exists(file));
        VectorConfig exported = ConfigManager.parse(Files.readString(file));
        assertTrue(exported.overlay);
        click(Launcher.button("Cancel"));
        Launcher.options();
        Launcher.button("Vectors").onPress();
        click(Launcher.button("Settings"));
        search("profile");
        click(Launcher.button("Import"));
        await(() -> shown().contains("Profile importe"));
        click(Launcher.button("Apply"));
        assertEquals(ConfigManager.JSON.toJson(exported), ConfigManager.JSON.toJson(v.config()));

        String before = Files.readString(dir.resolve("vectors.json"));
        Files.writeString(file, "{broken");
        importRefused("com.google.gson.JsonSyntaxException");
        Files.delete(file);
        importRefused("java.lang.IllegalStateException: Could not read profile.json");
        assertEquals(before, Files.readString(dir.resolve("vectors.json")));
    }

    private void importRefused(String message) {
        search("profile");
        click(Launcher.button("Import"));
        await(() -> footerStarts(message));
        click(Launcher.button("Apply"));
        assertTrue(v.config().overlay);
    }

    @Test void benchmarkIsRefusedWithoutAWorldAndStoredReportsAreListed() {
        click(Launcher.button("Performance"));
        search("benchmark");
        click(Launcher.button("Run benchmark"));
        mc.runTasks();
        assertEquals("Join a world before benchmarking", v.message);
        assertFalse(v.benchmark.running());
        assertEquals(19, v.reports.size());
        assertEquals(List.of("run 21", "run 3"), List.of(v.reports.getFirst().timestamp(), v.reports.getLast().timestamp()));
        search("run 2");
        assertTrue(shown().containsAll(List.of("run 21", "run 20")));
    }

    static void search(String text) { ((EditBox) mc.gui.screen().children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow()).setValue(text); }

    static String label(String profile) { return LocaleText.text("value." + profile); }

    /** A click at the widget's place, as the mouse gives it. */
    static void click(AbstractWidget widget) { assertTrue(mc.gui.screen().mouseClicked(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1, 0), false), widget.getMessage().getString()); }

    /** The last button with this label: an option of the open dropdown. */
    static Button option(String label) { return mc.gui.screen().children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(label)).map(w -> (Button) w).reduce((a, b) -> b).orElseThrow(); }

    static <T extends AbstractWidget> T control(Class<T> type, String hint) {
        return mc.gui.screen().children().stream().filter(type::isInstance).map(type::cast).filter(w -> w.getTooltip().message().getString().equals(hint)).findFirst().orElseThrow();
    }

    static boolean footerStarts(String message) { return shown().stream().anyMatch(s -> s.length() >= 10 && message.startsWith(s)); }

    static List<String> shown() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        mc.gui.screen().extractRenderState(g, 0, 0, 0f);
        return g.texts;
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); } mc.runTasks(); }
        assertTrue(done.getAsBoolean());
    }
}
