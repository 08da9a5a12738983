/*
 * Walks the Vectors settings screen as a player would, through clicks and keys on its widgets:
 * pages, draft editing and Apply, Cancel and Reset, profiles, language, profile import and export,
 * recommendations with restore, benchmark controls, dropdown keys, unsaved-change prompts and
 * pages added through VectorUiRegistry. Every test starts from default settings, fixed game
 * options and a freshly opened screen. Edits go into a draft that reaches the client's config and
 * vectors.json only on Apply, which the tests confirm by reading the live config and the saved
 * file. Long-running actions finish off the UI thread, so the helpers wait for their results and
 * match footer text that may be cut short.
 */
package dev.vector.fabric.gui;

import static dev.vector.launch.Launcher.last;
import static dev.vector.launch.Launcher.search;
import static dev.vector.launch.Launcher.shown;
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
import net.minecraft.client.gui.components.AbstractWidget;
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
        // Twenty-two valid reports named 1000.json to 1021.json, timestamped "run 0" to "run 21",
        // and a broken 1099.json are written before the client starts, so loading reports has to
        // skip the broken one.
        Path reports = Files.createDirectories(dir.resolve("vectors/benchmarks"));
        for (int i = 0; i < 22; i++) Files.writeString(reports.resolve((1000 + i) + ".json"), ConfigManager.JSON.toJson(new Benchmark.Report("run " + i, 30, "env", new VectorConfig(), FrameStatistics.calculate(new double[]{10 + i, 12, 14}), i == 21, false)));
        Files.writeString(reports.resolve("1099.json"), "{broken");
        Launcher.start(dir);
        v = VectorClient.INSTANCE;
        Launcher.tick();
        // Reports load in the background, so start waits until some are present.
        await(() -> !v.reports.isEmpty());
    }

    @BeforeEach void open() {
        // Committing a new VectorConfig resets settings, and the fixed frame limit and vsync give
        // the profile and recommendation tests known game options to compare against.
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
        // Each page is opened by its button and must show a row that belongs to it.
        for (int i = 0; i < pages.size(); i++) { click(Launcher.button(pages.get(i))); assertTrue(shown().contains(rows.get(i)), pages.get(i)); }

        click(Launcher.button("Smart Tune"));
        click(Launcher.button("60 FPS"));
        // The FPS dropdown is opened, then its last "144 FPS" entry is picked, which sets
        // targetFps to 144 in the draft.
        click(last("144 FPS"));
        click(Launcher.button("Optimization"));
        click(control(VectorToggle.class, "Skips chests fully enclosed by blocks"));
        control(VectorSlider.class, "Hides entities beyond these distances").keyPressed(new KeyEvent(262, 0, 0));
        // The live config still has the chest setting on, so the toggle changed only the draft.
        assertTrue(v.config().hiddenChests);
        shown();
        // shown is called first to refresh what is on screen before the widget labels are read.
        assertEquals(List.of("Off", "97"), List.of(control(VectorToggle.class, "Skips chests fully enclosed by blocks").getMessage().getString(), control(VectorSlider.class, "Hides entities beyond these distances").getMessage().getString()));
        click(Launcher.button("Apply"));
        VectorConfig saved = ConfigManager.parse(Files.readString(dir.resolve("vectors.json")));
        // After Apply the file holds the edited values, and editing has turned the profile into
        // custom.
        assertEquals(List.of(false, 97, "custom", 144), List.of(saved.hiddenChests, saved.passiveDistance, saved.profile, saved.targetFps));
        assertFalse(v.config().hiddenChests);
        assertTrue(shown().contains("Settings saved"));
        click(control(VectorToggle.class, "Skips chests fully enclosed by blocks"));
        // A click after Apply starts a new draft and again leaves the live config alone.
        assertFalse(v.config().hiddenChests);
    }

    @Test void cancelDropsTheDraftAndResetRestoresDefaultsAfterConfirming() throws Exception {
        click(Launcher.button("Optimization"));
        click(control(VectorToggle.class, "Skips chests fully enclosed by blocks"));
        // Cancel returns to the game's options screen and throws the draft away.
        click(Launcher.button("Cancel"));
        assertInstanceOf(OptionsScreen.class, mc.gui.screen());
        assertTrue(v.config().hiddenChests);

        VectorConfig changed = new VectorConfig(); changed.particleBudget = 900; changed.theme = "light"; v.commit(changed);
        Launcher.options();
        Launcher.button("Vectors").onPress();
        click(Launcher.button("Reset"));
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
        // Declining the reset keeps the committed values, as the Apply that follows shows.
        click(Launcher.button("No"));
        click(Launcher.button("Apply"));
        assertEquals(900, v.config().particleBudget);
        click(Launcher.button("Reset"));
        click(Launcher.button("Yes"));
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        click(Launcher.button("Apply"));
        // After a confirmed reset and Apply, vectors.json is byte for byte the JSON of a default
        // config.
        assertEquals(ConfigManager.JSON.toJson(new VectorConfig()), Files.readString(dir.resolve("vectors.json")));
    }

    @Test void eachProfileAppliesItsValues() {
        for (String[] profile : new String[][]{{"Performance", "performance"}, {"Quality", "quality"}, {"Precision", "precision"}, {"Custom", "custom"}, {"Balanced", "balanced"}}) {
            // The expected config is the current one with the profile applied, matching how the
            // screen changes a draft.
            VectorConfig expected = ConfigManager.copy(v.config()); expected.applyProfile(profile[1]);
            // The profile dropdown is found by the localised label of the current profile, since
            // that label changes each round.
            click(last(label(v.config().profile)));
            click(last(profile[0]));
            click(Launcher.button("Apply"));
            assertEquals(ConfigManager.JSON.toJson(expected), ConfigManager.JSON.toJson(v.config()), profile[1]);
        }
        // After cycling through the profiles, the game's frame limit ends at 260 with vsync off.
        assertEquals(List.of(260, false), List.of(mc.options.framerateLimit().get(), mc.options.enableVsync().get()));
    }

    @Test void languageChoiceSwitchesTheScreensText() {
        click(Launcher.button("Settings"));
        click(Launcher.button("Automatic"));
        click(last("Türkçe"));
        click(Launcher.button("Apply"));
        assertEquals("tr_tr", v.config().language);
        assertTrue(shown().containsAll(List.of("Dil", "Uygula", "Ayarlar")));
        click(Launcher.button("Türkçe"));
        click(last("Otomatik"));
        click(Launcher.button("Uygula"));
        assertTrue(shown().containsAll(List.of("Language", "Apply")));
        mc.options.languageCode = "tr_tr";
        // Setting the same screen again rebuilds it, so the automatic language is read again from
        // the game's language code.
        mc.gui.setScreen(mc.gui.screen());
        assertTrue(shown().contains("Uygula"));
        mc.options.languageCode = "de_de";
        mc.gui.setScreen(mc.gui.screen());
        // A game language the screen does not support falls back to English.
        assertTrue(shown().contains("Apply"));
    }

    @Test void exportedProfileImportsBackAndABrokenOrMissingOneIsRefused() throws Exception {
        Path file = dir.resolve("vectors/profile.json");
        click(Launcher.button("Settings"));
        search("overlay");
        // The overlay toggle is changed in the draft only, and the exported file carries it, so
        // export writes the draft.
        click(control(VectorToggle.class, "In-game performance overlay"));
        search("profile");
        click(Launcher.button("Export"));
        await(() -> Files.exists(file));
        VectorConfig exported = ConfigManager.parse(Files.readString(file));
        assertTrue(exported.overlay);
        // Cancelling and reopening drops the draft, so the import that follows has to bring the
        // overlay setting back.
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
        // A broken file reports the JSON parse error, and a missing one reports that it could not
        // be read.
        importRefused("com.google.gson.JsonSyntaxException");
        Files.delete(file);
        importRefused("java.lang.IllegalStateException: Could not read profile.json");
        // Neither refused import changes the content of vectors.json.
        assertEquals(before, Files.readString(dir.resolve("vectors.json")));
    }

    private void importRefused(String message) {
        search("profile");
        click(Launcher.button("Import"));
        await(() -> footerStarts(message));
        click(Launcher.button("Apply"));
        // The overlay setting from the earlier import survives each refused import and its Apply.
        assertTrue(v.config().overlay);
    }

    @Test void recommendationsKeepTheSettingsBeforeThemAndRestorePreviousBringsThemBack() throws Exception {
        Path file = dir.resolve("vectors/previous-settings.json");
        click(Launcher.button("Smart Tune"));
        search("Apply rec");
        click(Launcher.button("Apply recommendations"));
        click(Launcher.button("Yes"));
        await(() -> v.config().profile.equals("performance"));
        // The backup keeps the game's frame limit of 120 as it was before the recommendations.
        assertTrue(Files.readString(file).contains("\"limit\": 120"));
        assertEquals(List.of(260, false), List.of(mc.options.framerateLimit().get(), mc.options.enableVsync().get()));
        search("previous");
        click(Launcher.button("Restore previous"));
        await(() -> v.config().profile.equals("balanced"));
        // Restoring brings back both the default config and the game's 120 limit with vsync.
        assertEquals(ConfigManager.JSON.toJson(new VectorConfig()), ConfigManager.JSON.toJson(v.config()));
        assertEquals(List.of(120, true), List.of(mc.options.framerateLimit().get(), mc.options.enableVsync().get()));

        v.commit(ConfigManager.parse("{\"profile\":\"quality\"}"));
        // Each case writes a bad backup, or deletes it when the entry is null, and expects a
        // footer starting with the matching error while the quality profile stays.
        for (String[] backup : new String[][]{{"{broken", "com.google.gson.JsonSyntaxException"}, {"{\"vector\":{}}", "Backup has no frame settings"}, {null, "java.lang.IllegalStateException: Could not read previous-settings.json"}}) {
            if (backup[0] == null) Files.delete(file); else Files.writeString(file, backup[0]);
            search("previous");
            click(Launcher.button("Restore previous"));
            await(() -> footerStarts(backup[1]));
            assertEquals("quality", v.config().profile);
        }
    }

    @Test void benchmarkIsRefusedWithoutAWorldAndStoredReportsAreListed() {
        click(Launcher.button("Performance"));
        // The button starts out of view, so the page is scrolled down at most ten times until it
        // shows.
        assertFalse(Launcher.button("Run benchmark").visible);
        for (int i = 0; i < 10 && !Launcher.button("Run benchmark").visible; i++) key(InputConstants.KEY_PAGEDOWN);
        click(Launcher.button("Run benchmark"));
        // The press queues its work, and runTasks runs it so that message is set.
        mc.runTasks();
        assertEquals("Join a world before benchmarking", v.message);
        assertFalse(v.benchmark.running());
        // Nineteen reports are listed, newest first: run 21 down to run 3, with the broken file
        // left out.
        assertEquals(19, v.reports.size());
        assertEquals(List.of("run 21", "run 3"), List.of(v.reports.getFirst().timestamp(), v.reports.getLast().timestamp()));
        // Filtering by "run 2" still shows both run 21 and run 20.
        search("run 2");
        assertTrue(shown().containsAll(List.of("run 21", "run 20")));
    }

    @Test void inAWorldTheBenchmarkButtonAppliesItsLengthStartsARunAndClosesTheScreen() {
        mc.level = PortLauncher.world();
        try {
            click(Launcher.button("Performance"));
            search("benchmark");
            click(Launcher.button("Benchmark 15"));
            mc.runTasks();
            // The button commits a 15 second length, starts the run and closes the screen, so the
            // screen name reads "none".
            assertEquals(List.of(15, true, "none"), List.of(v.config().benchmarkSeconds, v.benchmark.running(), Launcher.name(mc.gui.screen())));
            assertTrue(v.message.startsWith("Benchmark: five-second warm-up"));
        } finally { v.benchmark.cancel(); mc.level = null; }
    }

    @Test void dropdownsAnswerKeysAndAClickOutsideOnlyClosesThem() {
        click(last("Balanced"));
        click(Launcher.button("Apply"));
        assertEquals("balanced", v.config().profile);
        click(last("Balanced"));
        // Escape with a dropdown open closes only the dropdown and leaves the screen up.
        key(InputConstants.KEY_ESCAPE);
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        assertFalse(Launcher.labels().contains("Precision"));
        click(last("Balanced"));
        // A click on Cancel while a dropdown is open also closes only the dropdown.
        click(Launcher.button("Cancel"));
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        assertFalse(Launcher.labels().contains("Precision"));
        click(last("Balanced"));
        // Two Down presses and Enter leave the profile at balanced; one Up press and Enter below
        // picks quality.
        key(InputConstants.KEY_DOWN); key(InputConstants.KEY_DOWN); key(257);
        click(Launcher.button("Apply"));
        assertEquals("balanced", v.config().profile);
        click(last("Balanced"));
        key(InputConstants.KEY_UP); key(257);
        click(Launcher.button("Apply"));
        assertEquals("quality", v.config().profile);
    }

    @Test void closingWithUnsavedChangesAsksAndCancelPutsGameOptionsBack() {
        // With nothing changed, Escape leaves at once without asking.
        key(InputConstants.KEY_ESCAPE);
        assertInstanceOf(OptionsScreen.class, mc.gui.screen());
        Launcher.options(); Launcher.button("Vectors").onPress();
        click(Launcher.button("Graphics"));
        click(Launcher.button("Unlock frame rate"));
        click(Launcher.button("12"));
        // These game options change the moment the buttons are pressed, before any Apply.
        assertEquals(List.of(260, false, 13), List.of(mc.options.framerateLimit().get(), mc.options.enableVsync().get(), mc.options.renderDistance().get()));
        key(InputConstants.KEY_ESCAPE);
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
        click(Launcher.button("No"));
        assertInstanceOf(VectorScreen.class, mc.gui.screen());
        key(InputConstants.KEY_ESCAPE);
        click(Launcher.button("Yes"));
        assertInstanceOf(OptionsScreen.class, mc.gui.screen());
        // Confirming the discard puts the game's frame limit, vsync and render distance back to
        // their values from before the edits.
        assertEquals(List.of(120, true, 12), List.of(mc.options.framerateLimit().get(), mc.options.enableVsync().get(), mc.options.renderDistance().get()));
    }

    @Test void registeredPagesAndExtensionsBuildIntoTheScreen() {
        boolean[] on = {false}; int[] level = {5}; String[] mode = {"a"}; int[] pressed = {0};
        // The page and its controls are bound to one-element arrays, so the test can read back
        // what each control wrote.
        VectorUiRegistry.registerPage(new VectorPage("extra", Component.literal("Extra"), "+", 50, b -> b.addCategory("Extras")
                .addToggle("entities", "Extra toggle", "toggle hint", () -> on[0], x -> on[0] = x)
                .addSlider("level", "Extra level", "level hint", 0, 10, () -> level[0], x -> level[0] = x)
                .addChoice("mode", "Extra mode", "", List.of("a", "b"), () -> mode[0], x -> mode[0] = x)
                .addAction("Extra action", "", "Go", true, () -> pressed[0]++)));
        VectorUiRegistry.extendPage("extra", b -> b.addInfo("Extended"));
        // An extension that throws must not stop the settings page from building; its failure is
        // shown as text on the page.
        VectorUiRegistry.extendPage("settings", b -> { throw new IllegalStateException("boom"); });
        try {
            mc.gui.setScreen(new VectorScreen(null));
            // The registered page takes the eighth place in the page list.
            assertEquals("Extra", Launcher.labels().get(7));
            click(Launcher.button("Extra"));
            assertTrue(shown().containsAll(List.of("Extras", "Extra toggle", "Extra level", "Extra mode", "Extra action", "Extended")));
            click(control(VectorToggle.class, "toggle hint"));
            control(VectorSlider.class, "level hint").keyPressed(new KeyEvent(263, 0, 0));
            click(Launcher.button("a"));
            click(last("b"));
            click(Launcher.button("Go"));
            // These values have changed before Apply, so the registered controls write through
            // their setters as soon as they are used.
            assertEquals(List.of(true, 4, "b", 1), List.of(on[0], level[0], mode[0], pressed[0]));
            click(Launcher.button("Apply"));
            assertEquals("custom", v.config().profile);
            click(Launcher.button("Settings"));
            search("failed");
            // The failure line is cut short after "IllegalSta".
            assertTrue(shown().contains("Page 'settings' failed: java.lang.IllegalSta"));
        } finally { VectorUiRegistry.clear(); }
    }

    /**
     * The key goes straight to the current screen as a key event.
     */
    static void key(int key) { mc.gui.screen().keyPressed(new KeyEvent(key, 0, 0)); }

    /**
     * Gives the localised label of a profile, used to find its dropdown.
     */
    static String label(String profile) { return LocaleText.text("value." + profile); }

    /** A click at the widget's place, as the mouse gives it. */
    static void click(AbstractWidget widget) { assertTrue(mc.gui.screen().mouseClicked(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1, 0), false), widget.getMessage().getString()); }

    /**
     * Finds the first child of the given type whose tooltip equals the hint, and throws if there
     * is none.
     */
    static <T extends AbstractWidget> T control(Class<T> type, String hint) {
        return mc.gui.screen().children().stream().filter(type::isInstance).map(type::cast).filter(w -> w.getTooltip().message().getString().equals(hint)).findFirst().orElseThrow();
    }

    /**
     * Any shown text of at least ten characters that begins the expected message counts as a
     * match, so a footer cut short still matches.
     */
    static boolean footerStarts(String message) { return shown().stream().anyMatch(s -> s.length() >= 10 && message.startsWith(s)); }

    /**
     * Asserts after waiting, so a wait that ends without the condition fails the test.
     */
    static void await(BooleanSupplier done) {
        Launcher.await(done);
        assertTrue(done.getAsBoolean());
    }
}
