/*
 * Stand-in for the loader's and the game's part of a start (NeoForge and the game are served by no
 * registry). It sets the config directory and the installed mod list, matches neoforge.mods.toml to
 * the @Mod class, constructs VectorsNeoForge with a real mod bus and a stand-in container and posts
 * the mod-bus registrations; then it runs client ticks, the Options screen, the open key, the settings
 * screen's jobs (a page, a toggle, a profile, the language, Apply, export and import, the benchmark
 * button), frames as the game loop calls VectorClient.frame(), the HUD layers and the shutdown, and
 * prints what happened.
 */
package dev.vector.launch;

import dev.vector.core.ConfigManager;
import dev.vector.core.VectorConfig;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.gui.VectorToggle;
import dev.vector.neoforge.VectorsNeoForge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

public final class Launcher {
    public static final int F8 = 297;
    private static RegisterGuiLayersEvent layers;

    /** What the loader keeps from the start: the container and the mod-bus registrations. */
    public record Started(ModContainer container, RegisterKeyMappingsEvent keys, RegisterGuiLayersEvent layers) {}

    /** args: the config directory, then the ids of further installed mods (sodium, iris, ...). */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Path dir = Path.of(args.length > 0 ? args[0] : "run/vectors");
        Started started = start(dir, List.of(args).subList(Math.min(1, args.length), args.length).toArray(String[]::new));
        Minecraft mc = Minecraft.getInstance();
        out("config file %s written: %s", dir.resolve("vectors.json"), Files.exists(dir.resolve("vectors.json")));
        out("key mappings registered: %s; HUD layers: %s", started.keys().mappings().stream().map(KeyMapping::getName).toList(), started.layers().layers().keySet());
        tick();
        KeyMapping.click(F8); tick();
        out("F8 pressed: screen %s", name(mc.gui.screen()));
        mc.gui.setScreen(null);
        options();
        out("Options screen opened: buttons %s", labels());
        button("Vectors").onPress();
        out("Vectors button pressed: screen %s", name(mc.gui.screen()));
        VectorClient v = VectorClient.INSTANCE; Path vectorsJson = dir.resolve("vectors.json"), profile = dir.resolve("vectors/profile.json");
        button("Optimization").onPress();
        Button toggle = (Button) mc.gui.screen().children().stream().filter(w -> w instanceof VectorToggle).findFirst().orElseThrow();
        toggle.onPress(); shown();
        out("Optimization page opened, first toggle pressed: it shows %s in the draft, committed hiddenChests still %s", toggle.getMessage().getString(), v.config().hiddenChests);
        last("Balanced").onPress(); last("Performance").onPress(); button("Apply").onPress();
        out("profile Performance chosen, Apply pressed: profile %s, particle budget %d, frame limit %d; vectors.json says performance: %s", v.config().profile, v.config().particleBudget, mc.options.framerateLimit().get(), Files.readString(vectorsJson).contains("\"performance\""));
        button("Settings").onPress(); button("Automatic").onPress(); last("Türkçe").onPress(); button("Apply").onPress();
        out("language Türkçe applied: the screen shows %s", shown().subList(0, 4));
        button("Türkçe").onPress(); last("Otomatik").onPress(); button("Uygula").onPress();
        out("language back to automatic (game language %s): the screen shows %s", mc.options.languageCode, shown().subList(0, 4));
        search("profile"); button("Export").onPress(); await(() -> Files.exists(profile));
        out("Export pressed: %s written with profile %s", profile, ConfigManager.parse(Files.readString(profile)).profile);
        last("Performance").onPress(); last("Balanced").onPress(); search("profile"); button("Import").onPress(); await(() -> !footer().equals("Settings saved"));
        out("Balanced chosen, then Import pressed: footer '%s...', draft profile back to %s", footer(), last("Performance").getMessage().getString());
        Files.writeString(profile, "{broken"); String before = Files.readString(vectorsJson);
        search("profile"); button("Import").onPress(); await(() -> !footer().startsWith("Profile"));
        out("broken profile.json imported: refused, footer shows the error '%s...', vectors.json unchanged: %s", footer(), before.equals(Files.readString(vectorsJson)));
        button("Performance").onPress(); search("benchmark"); button("Run benchmark").onPress(); mc.runTasks();
        out("Run benchmark pressed without a world: %s", v.message);
        mc.gui.setScreen(null);
        out("mod list config button: screen %s", name(started.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(started.container(), null)));
        mc.level = PortLauncher.world();
        VectorConfig c = ConfigManager.copy(VectorClient.INSTANCE.config()); c.overlay = true; c.overlayAverage = true; VectorClient.INSTANCE.commit(c);
        frames(1500);
        var stats = VectorClient.INSTANCE.stats;
        out("in a world, overlay on, 1.5 s of frames: statistics of %d samples, average %.2f ms, p95 %.2f ms, 1%% low %.1f FPS", stats.samples(), stats.averageMs(), stats.p95(), stats.low1());
        out("HUD overlay draws: %s", hud());
        c = ConfigManager.copy(v.config()); c.benchmarkSeconds = 15; v.commit(c);
        v.startBenchmark(); tick();
        out("benchmark started: %s; 15 s measured", v.message);
        frames(20_500);
        await(() -> !v.message.startsWith("Benchmark:"));
        var report = v.reports.getFirst();
        out("benchmark: %s, %d frames, average %.2f ms; reports in %s: %s", v.message, report.statistics().samples(), report.statistics().averageMs(), dir.resolve("vectors/benchmarks"), List.of(dir.resolve("vectors/benchmarks").toFile().list()));
        int distance = mc.options.renderDistance().get();
        c = ConfigManager.copy(v.config()); c.adaptive = c.autoRenderDistance = true; c.minRenderDistance = 2; v.commit(c);
        for (long end = System.currentTimeMillis() + 25_000; v.controller.quality() == 1 && System.currentTimeMillis() < end; ) frames(500, 25);
        out("adaptive quality, frames of 25 ms against a 60 FPS target: quality %.3f, render distance %d -> %d", v.controller.quality(), distance, mc.options.renderDistance().get());
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        out("game shutting down: render distance restored to %d, workers stopped, config store closed", mc.options.renderDistance().get());
    }

    /**
     * Sets the loader's config directory and mod list (minecraft, neoforge, the mod of
     * neoforge.mods.toml and the given ids), constructs its @Mod class with a new mod bus and
     * container, and posts the key-mapping and GUI-layer registrations on that bus.
     */
    public static Started start(Path dir, String... mods) throws IOException, ReflectiveOperationException {
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(PortLauncher.resource("META-INF/neoforge.mods.toml"));
        if (!modId.find()) throw new IllegalStateException("neoforge.mods.toml names no modId");
        List<ModInfo> found = new ArrayList<>(List.of(new ModInfo("minecraft", "1.21.11"), new ModInfo("neoforge", "21.11"), new ModInfo(modId.group(1), "1.0.0")));
        for (String mod : mods) found.add(new ModInfo(mod, "1.0.0"));
        Files.createDirectories(dir);
        FMLPaths.CONFIGDIR.set(dir);
        LoadingModList.set(found);
        if (!modId.group(1).equals(VectorsNeoForge.class.getAnnotation(Mod.class).value())) throw new IllegalStateException("No @Mod class for " + modId.group(1));
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId.group(1));
        new VectorsNeoForge(modBus, container);
        out("mods %s; %s constructed with the mod bus", found.stream().map(ModInfo::getModId).toList(), VectorsNeoForge.class.getName());
        layers = modBus.post(new RegisterGuiLayersEvent());
        return new Started(container, modBus.post(new RegisterKeyMappingsEvent()), layers);
    }

    /** One client tick: the game's queued tasks, then the end-of-tick event. */
    public static void tick() { Minecraft.getInstance().runTasks(); NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    /** Frames for the given time: the game loop with the applied Minecraft mixin, which calls VectorClient.frame(), and ticks between. */
    public static void frames(long millis) { frames(millis, 5); }

    /** The same with frames that take frameMillis, as a heavy scene would. */
    public static void frames(long millis, long frameMillis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Mixins.runTick(true); tick();
            try { Thread.sleep(frameMillis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Opens the Options screen as the game does, with the loader's init event after its own init. */
    public static void options() {
        Minecraft.getInstance().gui.setScreen(new OptionsScreen(null, Minecraft.getInstance().options));
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(Minecraft.getInstance().gui.screen()));
    }

    /** The first button on the current screen whose label starts with label. */
    public static Button button(String label) {
        for (GuiEventListener widget : Minecraft.getInstance().gui.screen().children()) if (widget instanceof Button b && b.getMessage().getString().startsWith(label)) return b;
        throw new IllegalStateException("No button " + label + " on " + name(Minecraft.getInstance().gui.screen()));
    }

    /** The last button with this label: an option of an open dropdown, or a page's own control. */
    public static Button last(String label) {
        return Minecraft.getInstance().gui.screen().children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(label)).map(w -> (Button) w).reduce((a, b) -> b).orElseThrow();
    }

    /** Types text into the current screen's search box. */
    public static void search(String text) { Minecraft.getInstance().gui.screen().children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().setValue(text); }

    /** The text the current screen shows. */
    public static List<String> shown() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0f);
        return g.texts;
    }

    /** The settings screen's footer line, drawn just before its first page button. */
    public static String footer() { List<String> texts = shown(); return texts.get(texts.indexOf(labels().getFirst()) - 1); }

    /** Runs the game's queued tasks until done holds, for at most two seconds. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            Minecraft.getInstance().runTasks();
        }
    }

    public static List<String> labels() {
        return Minecraft.getInstance().gui.screen().children().stream().filter(w -> w instanceof AbstractWidget).map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    /** The text the HUD layers draw in one frame. */
    public static List<String> hud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        layers.layers().values().forEach(layer -> layer.render(g, null));
        return g.texts;
    }

    public static String name(Screen screen) { return screen == null ? "none" : screen.getClass().getSimpleName(); }

    private static void out(String format, Object... args) { System.out.println("[vectors] " + String.format(format, args)); }
}
