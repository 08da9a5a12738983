/*
 * Provides the mod's settings screen, which edits a copy of the live config and commits it only
 * when Apply is pressed. Each init clears all widgets and rows, rebuilds and sorts the page list,
 * and computes the panel geometry. It then adds the sidebar, search box and footer, and runs the
 * current page's builder plus any registered extensions. Those builders append Row records and
 * their widgets to this screen, and layout then positions them by search query and scroll offset.
 * Vanilla video options changed along the way are recorded in graphicsBefore so Cancel can put
 * them back. Open dropdowns are held in popups and take mouse and key input before anything else.
 */
package dev.vector.fabric.gui;

import com.mojang.blaze3d.platform.InputConstants;
import dev.vector.core.Benchmark;
import dev.vector.core.ConfigManager;
import dev.vector.core.FrameStatistics;
import dev.vector.core.VectorConfig;
import dev.vector.fabric.Compatibility;
import dev.vector.fabric.MinecraftSettingsAdapter;
import dev.vector.fabric.OptimizationStatus;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.platform.NeoPlatform;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The screen is also the VectorPageBuilder passed to every page builder, so built-in and extension
 * pages both append straight into this screen's rows list.
 */
public final class VectorScreen extends Screen implements VectorPageBuilder {
    /**
     * Array position doubles as the sort key in getOrder, so these pages sort as 0 to 6, ahead of
     * any custom page whose order is larger.
     */
    private static final String[] BUILTIN_PAGES = {
        "overview",
        "optimization",
        "graphics",
        "smart",
        "performance",
        "compatibility",
        "settings"
    };

    /**
     * The builder is called with this screen during init, after the sidebar and footer exist, so
     * the content geometry is already known.
     */
    public record PageEntry(String id, Component title, String icon, Consumer<VectorPageBuilder> builder) {}
    private final Screen parent;
    private final VectorClient v = VectorClient.INSTANCE;
    /**
     * All edits land on this copy, and v.config() stays unchanged until apply commits it. Reset
     * and import replace the whole object, which is why widget callbacks read draft at call time
     * rather than holding a reference.
     */
    private VectorConfig draft = ConfigManager.copy(v.config());
    /**
     * Holds the first value seen for each vanilla option; putIfAbsent keeps the earliest value
     * across repeated captures. Cancel restores these values, apply clears them, and dirty
     * compares them with the current ones.
     */
    private final Map<OptionInstance<?>, Object> graphicsBefore = new LinkedHashMap<>();
    /**
     * Index into allPages, not an id. allPages is rebuilt and re-sorted on every init, so init
     * resets an out-of-range index to 0.
     */
    private int page;
    /**
     * Set only by forPage. Init resolves it to an index once and then clears it, so later rebuilds
     * keep whatever page the user picked.
     */
    private String requestedPage;
    private int tabScroll;
    private int tabsVisible;
    private int footerTextWidth;
    /**
     * When true, the next init scrolls the tab list so the selected tab is visible. It is then
     * reset, so a tab list scrolled with the mouse wheel is not snapped back on later rebuilds.
     */
    private boolean keepPageVisible = true;

    private int left;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int top;
    private int right;
    private int bottom;
    private int sidebarWidth = 138;
    private int contentLeft;
    private int contentWidth;
    private int contentTop;
    private int contentBottom;
    /**
     * Pixel offset of the row list. Layout clamps it to maxScroll, which is derived from the total
     * height of the rows that match the query.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Matched case-insensitively against each row's label and hint. It survives rebuilds and is
     * cleared only when a different page is opened.
     */
    private String query = "";
    private EditBox search;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Option buttons of the open dropdown, top to bottom. While this list is non-empty, clicks and
     * navigation keys go to it first.
     */
    private final List<AbstractWidget> popups = new ArrayList<>();
    private final List<PageEntry> allPages = new ArrayList<>();

    /**
     * The graph cache is refreshed when more than 250 ms have passed since graphUpdate or the
     * drawn width no longer equals graphWidth.
     */
    private long graphUpdate;
    private double[] graph = new double[0];
    private double[] graphPeaks = new double[0];
    private int graphWidth;
    private String status = "";
    private final String version = NeoPlatform.version("vectors");
    private static final int CARD_GAP = 6;
    private int navBottom;

    /**
     * Labels "graph" and "summary" and the prefix "section:" select special drawing in
     * extractRenderState; every other row draws as label plus hint.
     */
    private record Row(String label, String hint, List<AbstractWidget> widgets, int height) {
        Row {
            // Heights 28 and 30 are stored as 24, so info, action, field, select and most
            // extension rows are all 24 px tall. Other heights are kept: for example 20 for
            // sections, 22 for addInfo, 38 for the live row, and 66 or 90 for graphs.
            if (height == 28 || height == 30) height = 24;
        }
    }

    /**
     * Written to previous-settings.json before recommendations are applied, and read back by the
     * restorePrevious action.
     */
    private record PreviousSettings(VectorConfig vector, MinecraftSettingsAdapter.FrameSettings frames) {}

    public VectorScreen(Screen parent) {
        super(Component.literal("Vectors"));
        this.parent = parent;
    }

    /**
     * Reads the draft rather than the committed config, so a theme picked in the dropdown shows at
     * once, before Apply.
     */
    public boolean lightTheme() { return draft.theme.equals("light"); }
    public int accentColor() {
        // Silver gives the darker gray in the light theme and the lighter gray in the dark theme;
        // any other accent value gets the middle shade.
        if (lightTheme()) return draft.accent.equals("silver") ? 0xFF575757 : 0xFF6F6F6F;
        return draft.accent.equals("silver") ? 0xFFE0E0E0 : 0xFFBDBDBD;
    }

    /**
     * Returning false keeps the game running behind the screen, so the live numbers and the frame
     * graph go on updating.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Must run before anything changes the frame-rate limit or vsync, so that cancel and dirty
     * have the original values.
     */
    private void captureFrameSettings() {
        graphicsBefore.putIfAbsent(minecraft.options.framerateLimit(), minecraft.options.framerateLimit().get());
        graphicsBefore.putIfAbsent(minecraft.options.enableVsync(), minecraft.options.enableVsync().get());
    }

    /**
     * The profile is applied to the draft, but the performance and precision profiles also unlock
     * the frame rate on the live game at once. Capturing first lets cancel undo that.
     */
    private void chooseProfile(String name) {
        draft.applyProfile(name);
        if (name.equals("performance") || name.equals("precision")) {
            captureFrameSettings();
            v.graphics.unlockFrameRate();
        }
    }

    /**
     * Every built-in entry shares buildBuiltinPage, which dispatches on the id of the currently
     * selected page rather than on the entry it belongs to.
     */
    private void populatePages() {
        allPages.clear();
        for (String id : BUILTIN_PAGES) {
            String icon = switch (id) {
                case "overview" -> "●";
                case "optimization" -> "⚡";
                case "graphics" -> "◈";
                case "smart" -> "▲";
                case "performance" -> "■";
                case "compatibility" -> "◆";
                case "settings" -> "⚙";
                default -> "▪";
            };
            allPages.add(new PageEntry(id, LocaleText.component("page." + id), icon, this::buildBuiltinPage));
        }

        for (var custom : VectorUiRegistry.getCustomPages()) {
            allPages.add(new PageEntry(custom.id(), custom.title(), custom.icon(), custom.builder()));
        }

        // List.sort is stable, so entries with equal order keep their insertion order, with
        // built-ins first and then custom pages in registry order.
        allPages.sort((a, b) -> Integer.compare(getOrder(a.id()), getOrder(b.id())));
    }

    /**
     * A built-in id wins over a custom page with the same id. The value 100 is used only for ids
     * found in neither list.
     */
    private int getOrder(String id) {
        for (int i = 0; i < BUILTIN_PAGES.length; i++) if (BUILTIN_PAGES[i].equals(id)) return i;
        for (var p : VectorUiRegistry.getCustomPages()) if (p.id().equals(id)) return p.order();
        return 100;
    }

    /**
     * rebuildWidgets runs this method again, so every rebuild recreates all widgets. Rows and
     * popups are cleared because they hold references to the widgets just removed.
     */
    @Override protected void init() {
        clearWidgets();
        rows.clear();
        popups.clear();
        populatePages();
        if (requestedPage != null) {
            // An id that is not found leaves page unchanged; if several entries share the id, the
            // last match wins.
            for (int i = 0; i < allPages.size(); i++) if (allPages.get(i).id().equals(requestedPage)) page = i;
            requestedPage = null;
        }
        if (page >= allPages.size()) page = 0;
        
        // The panel is at most 480 by 340 with a 10 px margin; for example, a 400 px wide window
        // gives panelWidth 380.
        panelWidth = Math.min(480, width - 20);
        panelHeight = Math.min(340, height - 20);
        panelX = 10;
        top = 10;
        right = panelX + panelWidth;
        bottom = top + panelHeight;
        left = panelX;

        // A quarter of the panel, clamped to 80..104: 480 gives 120, which becomes 104; 380 gives
        // 95.
        sidebarWidth = Math.min(104, Math.max(80, panelWidth / 4));
        // With panelWidth 480 and sidebar 104, contentLeft is 10+104+6+6 = 126 and contentWidth is
        // 480-104-6-12 = 358.
        contentLeft = panelX + sidebarWidth + CARD_GAP + 6;
        contentWidth = panelWidth - sidebarWidth - CARD_GAP - 12;
        contentTop = top + 28;
        contentBottom = bottom - 30;

        // With panelHeight 340, tabsHeight is 350-30-14 = 306, the step is 306/7 = 43 clamped to
        // 20, and 15 tabs fit. With height 150, tabsHeight is 96, the step is 16, only 6 of 7 tabs
        // fit, and maxTabScroll is 1.
        int tabsHeight = bottom - 30 - (top + 4);
        int step = Math.max(16, Math.min(20, tabsHeight / Math.max(1, allPages.size())));
        tabsVisible = Math.max(1, tabsHeight / step);
        int maxTabScroll = Math.max(0, allPages.size() - tabsVisible);

        // Both checks move the window only as far as needed to show the selected tab; the clamp
        // afterwards handles a page list that has shrunk.
        if (keepPageVisible && page < tabScroll) tabScroll = page;
        if (keepPageVisible && page >= tabScroll + tabsVisible) tabScroll = page - tabsVisible + 1;
        keepPageVisible = false;
        tabScroll = Math.max(0, Math.min(maxTabScroll, tabScroll));

        int y = top + 4;
        // The bottom of the visible tabs plus 28 px for the profile button. The sidebar background
        // fill stops here.
        navBottom = y + Math.min(allPages.size(), tabsVisible) * step + 28;
        for (int i = tabScroll; i < Math.min(allPages.size(), tabScroll + tabsVisible); i++) {
            final int index = i;
            PageEntry p = allPages.get(i);
            String label = p.title().getString();
            addRenderableWidget(new VectorButton(panelX + 6, y, sidebarWidth - 12, step - 2, Component.literal(label), () -> openPage(index))
                .kind(VectorButton.Kind.SIDEBAR).selected(index == page));
            y += step;
        }
        // The profile dropdown opens upward from just above this button; see dropdownProfile.
        addRenderableWidget(new VectorButton(panelX + 6, navBottom - 25, sidebarWidth - 12, 20,
                Component.literal(t("value." + draft.profile)), () -> dropdownProfile(panelX + 6, navBottom - 27, sidebarWidth - 12))
                .kind(VectorButton.Kind.SECONDARY));

        search = addRenderableWidget(new EditBox(font, contentLeft + 4, top + 10, contentWidth - 8, 12,
                LocaleText.component("search")));
        search.setHint(VectorUi.literal(t("search")));
        search.setBordered(false);
        // The value is set before the responder is attached, so restoring the query does not
        // trigger a second layout during init.
        search.setValue(query);
        // A query change only re-runs layout, without a rebuild, so the search box keeps its focus
        // while the user types.
        search.setResponder(s -> {
            query = s;
            scroll = 0;
            layout();
        });

        int footerY = bottom - 26;
        // The button width is a quarter of the content width minus 20, clamped to 44..58; with
        // contentWidth 358 it is 58. The footer text then gets 490-174-26-126 = 164 px to the left
        // of the three buttons.
        int btnW = Math.max(44, Math.min(58, (contentWidth - 20) / 4));
        footerTextWidth = right - 3 * btnW - 26 - contentLeft;
        addRenderableWidget(new VectorButton(right - btnW - 8, footerY, btnW, 20,
                LocaleText.component("apply"), this::apply).kind(VectorButton.Kind.PRIMARY));
        addRenderableWidget(new VectorButton(right - 2 * btnW - 14, footerY, btnW, 20,
                LocaleText.component("cancel"), this::cancel).kind(VectorButton.Kind.SECONDARY));
        addRenderableWidget(new VectorButton(right - 3 * btnW - 20, footerY, btnW, 20,
                LocaleText.component("reset"), () -> confirm("reset", () -> {
                    draft = new VectorConfig();
                    rebuildWidgets();
                })).kind(VectorButton.Kind.QUIET));

        if (page < allPages.size()) {
            PageEntry current = allPages.get(page);
            // The page builder runs first, then each extension registered for the same id, each
            // guarded separately so one failure does not block the rest.
            buildGuarded(current.id(), current.builder());
            for (var ext : VectorUiRegistry.getExtensions(current.id())) {
                buildGuarded(current.id(), ext);
            }
        }
        // Must come after the builders, because the rows it positions exist only once they have
        // run.
        layout();
    }

    /**
     * A runtime exception becomes an info row with the error text. Rows and widgets added before
     * the failure stay on the page.
     */
    private void buildGuarded(String id, Consumer<VectorPageBuilder> builder) {
        try { builder.accept(this); }
        catch (RuntimeException e) { addInfo("Page '" + id + "' failed: " + e.toString()); }
    }

    /**
     * The parameter is not used; content is added to this screen for whichever page is currently
     * selected.
     */
    private void buildBuiltinPage(VectorPageBuilder b) {
        switch (allPages.get(page).id()) {
            case "overview" -> overview();
            case "optimization" -> optimization();
            case "graphics" -> graphics();
            case "smart" -> smart();
            case "performance" -> performance();
            case "compatibility" -> compatibility();
            case "settings" -> settings();
            default -> {}
        }
    }

    private String t(String k) { return LocaleText.text(k); }

    private void info(String label, String hint) {
        rows.add(new Row(label, hint, List.of(), 28));
    }

    /**
     * The prefix marks the row as a heading for drawing. Search also matches against the prefixed
     * text, so a query containing "section" matches every heading.
     */
    private void section(String label) { rows.add(new Row("section:" + label, "", List.of(), 20)); }

    private void action(String key, Runnable r) {
        VectorButton button = new VectorButton(0, 0, Math.min(140, contentWidth / 2), 20, LocaleText.component(key), r);
        addRenderableWidget(button);
        rows.add(new Row(t(key), "", List.of(button), 28));
    }

    /**
     * Looks up a public VectorConfig field by name. Boolean fields become toggles, int fields
     * become sliders over min..max, and any other type fails. The min and max values matter only
     * for ints; boolean calls pass 0,0.
     */
    private void field(String name, int min, int max, String hint) {
        try {
            Field f = VectorConfig.class.getField(name);
            Class<?> type = f.getType();
            AbstractWidget widget;
            if (type == boolean.class) {
                // The getter reads the field from draft on every call, so the toggle follows the
                // current draft object even after it has been replaced.
                widget = new VectorToggle(() -> {
                    try { return f.getBoolean(draft); }
                    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                }, () -> {
                    try {
                        f.setBoolean(draft, !f.getBoolean(draft));
                        edited(name);
                    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                });
            } else if (type == int.class) {
                widget = new VectorSlider(0,0, Math.min(95, contentWidth/2), min,max,f.getInt(draft), n -> {
                    try { f.setInt(draft,n); edited(name); }
                    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                });
            } else throw new IllegalStateException(name);
            widget.setTooltip(Tooltip.create(Component.literal(hint)));
            addRenderableWidget(widget);
            VectorButton reset = new VectorButton(0,0,18,20,Component.literal("R"),() -> {
                try { f.set(draft,f.get(new VectorConfig())); edited(name); rebuildWidgets(); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            }).kind(VectorButton.Kind.QUIET);
            reset.setTooltip(Tooltip.create(LocaleText.component("reset")));
            // Int rows drop the hint from the row, so it appears only in the tooltip; boolean rows
            // keep it for search and the footer text.
            rows.add(new Row(t("setting." + name), (type == int.class ? "" : hint), List.of(widget), 30));
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Invalid setting " + name, e); }
    }

    /**
     * A change to any of these culling settings moves the draft profile to custom. Extension
     * widgets that pass one of these names trigger the same switch.
     */
    private void edited(String name) {
        if (Set.of("entities","blockEntities","hiddenChests","particles","weather","passiveDistance","hostileDistance",
                "itemDistance","decorativeDistance","chestDistance","signDistance","bannerDistance","particleBudget",
                "particleDistance","weatherDensity","weatherParticleDensity","weatherDistance","reduceExpensive")
                .contains(name)) draft.profile = "custom";
    }

    /**
     * The button label is read from the draft when the page is built; choosing a value rebuilds
     * the page to refresh it.
     */
    private void select(String name, List<String> values) {
        try {
            Field f = VectorConfig.class.getField(name);
            VectorButton button = new VectorButton(0,0,Math.min(110,contentWidth/2),20,
                Component.literal(t("value." + f.get(draft))), () -> dropdown(f,values));
            addRenderableWidget(button);
            rows.add(new Row(t("setting." + name), "", List.of(button), 30));
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /**
     * Eight preset rates, where 0 means unlimited. The list starts at contentTop unless that would
     * push it below bottom-10, but never above top+8. With bottom 350 the limit is 350-10-152 =
     * 188, so it starts at 38; with bottom 140 the limit is -22, so it starts at 18 and overflows.
     */
    private void target() {
        VectorButton button = new VectorButton(0,0,Math.min(95,contentWidth/2),20,
                Component.literal(draft.targetFps == 0 ? t("unlimited") : draft.targetFps + " FPS"), () -> {
            closePopup();
            int optionHeight = 18, w = Math.min(95, contentWidth/2), x = right - w - 24;
            int y = Math.max(top + 8, Math.min(contentTop, bottom - 10 - (8 * (optionHeight+1))));
            for (int n : new int[]{30,60,90,120,144,165,240,0}) {
                VectorButton b = new VectorButton(x,y,w,optionHeight,Component.literal(n == 0 ? t("unlimited") : n + " FPS"), () -> {
                    draft.targetFps = n; closePopup(); rebuildWidgets();
                });
                popups.add(addRenderableWidget(b)); y += optionHeight + 1;
            }
            // Focusing the first option gives the arrow and Tab handling in keyPressed a starting
            // point.
            setInitialFocus(popups.getFirst());
        });
        addRenderableWidget(button);
        rows.add(new Row(t("setting.targetFps"), t("targetHelp"), List.of(button), 30));
    }

    /**
     * Opens upward: with five options of 19 px each, the first option sits 95 px above yBase.
     */
    private void dropdownProfile(int x, int yBase, int w) {
        closePopup();
        List<String> values = List.of("performance","balanced","precision","quality","custom");
        int optionHeight = 18, y = yBase - (values.size() * (optionHeight+1));
        for (String val : values) {
            var b = new VectorButton(x,y,w,optionHeight,Component.literal(t("value." + val)), () -> {
                chooseProfile(val);
                closePopup(); rebuildWidgets();
            });
            popups.add(addRenderableWidget(b)); y += optionHeight + 1;
        }
        setInitialFocus(popups.getFirst());
    }

    /**
     * The profile field goes through chooseProfile so its frame-rate side effect applies; every
     * other field takes the string directly.
     */
    private void dropdown(Field field, List<String> values) {
        closePopup();
        int optionHeight = 18, w = Math.min(140, contentWidth-20), x = right-w-20;
        int y = Math.max(top+8, Math.min(contentTop, bottom-8-(values.size()*(optionHeight+1))));
        for (String value : values) {
            var b = new VectorButton(x,y,w,optionHeight,Component.literal(t("value." + value)), () -> {
                try {
                    if (field.getName().equals("profile")) chooseProfile(value);
                    else field.set(draft,value);
                    closePopup(); rebuildWidgets();
                } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            });
            popups.add(addRenderableWidget(b)); y += optionHeight + 1;
        }
        setInitialFocus(popups.getFirst());
    }

    /**
     * Focus is dropped first when a popup holds it, so focus does not stay on a widget that is
     * about to be removed.
     */
    private void closePopup() {
        if (popups.contains(getFocused())) clearFocus();
        popups.forEach(this::removeWidget);
        popups.clear();
    }

    /**
     * With a dropdown open, a click on an option goes to that option, and any other click only
     * closes the dropdown without reaching the widget underneath.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!popups.isEmpty()) {
            // The loop works on a copy because an option's handler calls closePopup, which clears
            // popups during the loop.
            for (AbstractWidget popup : List.copyOf(popups)) {
                if (popup.isMouseOver(event.x(), event.y())) return popup.mouseClicked(event, doubleClick);
            }
            closePopup();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void profile() { select("profile", List.of("performance","balanced","precision","quality","custom")); }

    /**
     * Switching pages resets scroll and the search query, and re-centres the tab list on the new
     * page.
     */
    private void openPage(int index) { page = index; keepPageVisible = true; scroll = 0; query = ""; rebuildWidgets(); }

    /**
     * The live and workload rows' 38 px height lets their hints draw as a second line. "summary" and "graph" rows
     * get their content in extractRenderState, and the workload hint is replaced with skip
     * counters there too.
     */
    private void overview() {
        rows.add(new Row(t("live"), t("measured"), List.of(), 38));
        rows.add(new Row("summary", "", List.of(), 30));
        profile();
        rows.add(new Row("graph", "", List.of(), 66));
        rows.add(new Row(t("workload"), "", List.of(), 38));
        system();
    }

    private void optimization() {
        String warning = Compatibility.shaders() ? t("shaderFallback") : t("conservative");
        info(t("modules"), warning);
        section(t("geometry")); field("hiddenChests",0,0,t("sealedHelp"));
        section(t("setting.entities")); field("entities",0,0,t("entityHelp"));
        for (String n : List.of("passiveDistance","hostileDistance","itemDistance","decorativeDistance")) field(n,16,256,t("entityHelp"));
        section(t("setting.blockEntities")); field("blockEntities",0,0,t("blockHelp"));
        for (String n : List.of("chestDistance","signDistance","bannerDistance")) field(n,16,256,t("blockHelp"));
        section(t("setting.particles")); field("particles",0,0,t("particleHelp")); field("particleBudget",10,2000,t("particleHelp"));
        field("particleDistance",16,256,t("particleHelp")); field("reduceExpensive",0,0,t("expensiveHelp"));
        section(t("setting.weather")); field("weather",0,0,t("weatherHelp")); field("weatherDensity",0,100,t("weatherHelp"));
        field("weatherParticleDensity",0,100,t("weatherHelp")); field("weatherDistance",2,16,t("weatherHelp"));
        section(t("chunkSection")); field("terrainBatches",0,0,t("terrainHelp")); field("chunkScheduling",0,0,t("chunkHelp"));
        // The upper bound is the processor count, but never less than 32.
        field("chunkWorkers",0,Math.max(32,Runtime.getRuntime().availableProcessors()),t("workerHelp"));
        info(t("workerStatus"), t("workerHelp"));
    }

    /**
     * These vanilla buttons change game options right away. The value before each change is
     * recorded first, so cancel can revert it.
     */
    private void graphics() {
        info(t("vanillaOptions"), t("graphicsHelp"));
        action("unlockFrames",() -> {
            captureFrameSettings();
            v.graphics.unlockFrameRate();
            rebuildWidgets();
        });
        info(t("framePolicy"), t("unlockFramesHelp"));
        v.graphics.options().forEach((name,option) -> {
            graphicsBefore.putIfAbsent(option,option.get());
            AbstractWidget button = option.createButton(minecraft.options,0,0,Math.min(150,contentWidth/2));
            addRenderableWidget(button);
            rows.add(new Row(name,"",List.of(button),28));
        });
        action("keybinds",() -> minecraft.gui.setScreen(new KeyBindsScreen(this,minecraft.options)));
    }

    private void smart() {
        info("Smart Tune", t("smartDescription"));
        profile();
        field("adaptive",0,0,t("adaptiveHelp")); target(); field("minQuality",25,100,t("qualityHelp"));
        field("maxQuality",25,100,t("qualityHelp")); field("autoRenderDistance",0,0,t("distanceHelp")); field("minRenderDistance",2,32,t("distanceHelp"));
        // Applies first so the benchmark runs with the committed config, then closes the screen so
        // the game is measured without it.
        action("analyze",() -> {
            apply();
            v.benchmark.start(System.nanoTime(),15,v.environment(),v.config());
            minecraft.gui.setScreen(null);
            v.notifyUser(t("analysisStarted"));
        });
        // Only the first stored report is analysed. Performance is suggested when its average is
        // below 90% of max(30, targetFps): a target of 60 gives a threshold of 54, so 50 FPS
        // triggers it; an unlimited target (0) gives 27.
        if (!v.reports.isEmpty()) {
            FrameStatistics s = v.reports.getFirst().statistics();
            info(t("analysisResult"),String.format(Locale.ROOT,"%.1f FPS | p95 %.2f ms | %d spikes",
                    s.averageFps(), s.p95(), s.spikes()));
            info(t("recommendation"),s.averageFps() < Math.max(30,draft.targetFps)*0.9 ? t("suggestPerformance") : t("suggestKeep"));
            info(t("attribution"),t("unknownBottleneck"));
            action("review",() -> {
                chooseProfile(s.averageFps() < Math.max(30,draft.targetFps)*0.9 ? "performance" : draft.profile);
                // Jumps to index 1 of the sorted page list, which is the optimization page unless
                // a custom page sorts before it.
                page=1; rebuildWidgets();
            });
            action("applyRecommendations",() -> confirm("applyRecommendations",() -> {
                // The rollback pairs the committed config with the frame settings from before this
                // session's changes, falling back to the current values for any option that was
                // not captured.
                MinecraftSettingsAdapter.FrameSettings frames = v.graphics.frameSettings();
                MinecraftSettingsAdapter.FrameSettings originalFrames = new MinecraftSettingsAdapter.FrameSettings(
                        (Integer) graphicsBefore.getOrDefault(minecraft.options.framerateLimit(),frames.limit()),
                        (Boolean) graphicsBefore.getOrDefault(minecraft.options.enableVsync(),frames.vsync()));
                var rollback = new PreviousSettings(ConfigManager.copy(v.config()), originalFrames);
                // The write runs asynchronously and its completion is moved to the client thread.
                // The profile change and apply happen only after the backup has been written; on
                // failure only the status text changes.
                v.configs.writeReport(previousPath(),rollback).whenComplete((ignored,e) -> minecraft.execute(() -> {
                    if (e != null) status = e.getMessage();
                    else {
                        chooseProfile(s.averageFps() < Math.max(30,draft.targetFps)*0.9 ? "performance" : draft.profile);
                        apply();
                    }
                }));
            }));
        }
        // Asynchronous read whose result is handled on the client thread. A backup missing either
        // part is rejected before anything is touched.
        action("restorePrevious",() -> v.configs.readObject(previousPath(),PreviousSettings.class)
            .whenComplete((c,e) -> minecraft.execute(() -> {
                if (e != null) status = e.getMessage();
                else try {
                    if (c.vector() == null || c.frames() == null)
                        throw new IllegalArgumentException("Backup has no frame settings; create a new Smart Tune backup");
                    // Validation runs before any change. The current frame settings are captured,
                    // the backup's are applied to the game, and its config is committed through
                    // apply. An IllegalArgumentException from this block is shown in status.
                    c.vector().validate(); captureFrameSettings(); v.graphics.setFrameSettings(c.frames()); draft = c.vector(); apply();
                } catch (IllegalArgumentException invalid) { status = invalid.getMessage(); }
            })));
    }

    private Path previousPath() { return NeoPlatform.configDir().resolve("vectors/previous-settings.json"); }

    private void performance() {
        field("diagnostics",0,0,t("diagnosticsHelp"));
        info(t("renderCpu"),"");
        info(t("gpuTime"),"");
        info(t("chunkQueue"),"");
        info(t("chunkBuild"),"");
        info(t("live"),t("measured"));
        info(t("metric.averageFps"),"");
        info(t("metric.low1"),t("lowMethod")); info(t("metric.low01"),t("lowMethod")); info(t("metric.frameMs"),"");
        info(t("statistics"),t("lowMethod"));
        info(t("memory"),t("heap"));
        rows.add(new Row("graph","",List.of(),90));
        field("historySeconds",5,120,t("boundedHistory")); field("graphAverage",0,0,t("references")); field("graphPercentile",0,0,t("references"));
        field("benchmarkSeconds",15,600,t("benchmarkHelp"));
        // Each preset writes its duration into the draft and applies before starting, so
        // startBenchmark sees the committed duration; the plain benchmark action uses whatever the
        // draft already holds.
        action("benchmark15",() -> {
            draft.benchmarkSeconds=15;
            apply();
            v.startBenchmark();
        });
        action("benchmark30",() -> {
            draft.benchmarkSeconds=30;
            apply();
            v.startBenchmark();
        });
        action("benchmark60",() -> {
            draft.benchmarkSeconds=60;
            apply();
            v.startBenchmark();
        });
        action("benchmark",() -> {
            apply();
            v.startBenchmark();
        });
        // One row per stored report: average FPS, 1% low and average frame time. A trailing
        // asterisk marks a report where the report says settings changed.
        for (int i=0;i<v.reports.size();i++) {
            Benchmark.Report r = v.reports.get(i);
            info(r.timestamp(),String.format(Locale.ROOT,"%.1f FPS | 1%% %.1f | %.2f ms%s",
                    r.statistics().averageFps(),r.statistics().low1(),r.statistics().averageMs(),r.settingsChanged() ? " *" : ""));
        }
    }

    private void compatibility() {
        section(t("status.heading"));
        info(t("status.snapshot"), t("status.snapshotHelp"));
        for (OptimizationStatus.Entry entry : OptimizationStatus.snapshot()) {
            info(entry.label(), entry.detail());
        }
        info(t("compatibilityPolicy"),t("compatibilityHelp"));
        // Only ids in this fixed set get their own status row; every installed mod is still listed
        // in the allMods row below.
        for (var entry : v.installedMods().entrySet()) {
            String id = entry.getKey();
            if (Set.of("sodium","iris","lithium","ferritecore","immediatelyfast","entityculling").contains(id))
                info(id + " " + entry.getValue(),Compatibility.status(id));
        }
        info(t("allMods"),String.join(", ",v.installedMods().keySet()));
    }

    private void settings() {
        profile();
        select("theme",List.of("dark","light"));
        select("accent",List.of("gray","silver"));
        select("language",List.of("auto","en_us","tr_tr"));
        field("animations",0,0,t("animationHelp"));
        field("debug",0,0,t("debugHelp"));
        field("overlay",0,0,t("overlayHelp"));
        for (String n : List.of("overlayBackground","overlayHideScreens","overlayFps","overlayFrameTime","overlayAverage","overlayLow","overlayMemory","overlayProfile")) field(n,0,0,t("overlayHelp"));
        field("overlayPosition",0,3,t("positionHelp")); field("overlayScale",50,200,t("overlayHelp")); field("overlayOpacity",0,100,t("overlayHelp"));
        action("guiScale",() -> minecraft.gui.setScreen(new VideoSettingsScreen(this,minecraft,minecraft.options)));
        action("keybinds",() -> minecraft.gui.setScreen(new KeyBindsScreen(this,minecraft.options)));
        // Exports the draft, not the committed config, so unapplied edits are included.
        action("export",() -> v.configs.exportFile(profilePath(),draft).whenComplete((a,e) -> v.notifyUser(e == null ? t("exported") : e.getMessage())));
        // The result is handled on the client thread because it replaces the draft and rebuilds
        // the widgets.
        action("import",() -> v.configs.importFile(profilePath()).whenComplete((c,e) -> minecraft.execute(() -> {
            if (e != null) status = e.getMessage();
            else { draft = c; status = t("imported"); rebuildWidgets(); }
        })));
        info(t("profilePath"),profilePath().toString());
    }

    private Path profilePath() { return NeoPlatform.configDir().resolve("vectors/profile.json"); }

    private void system() {
        // Read from JVM system properties when the page is built.
        info(t("system"),System.getProperty("os.name") + " | Java " + System.getProperty("java.version"));
        info(t("processors"),Integer.toString(Runtime.getRuntime().availableProcessors()));
        info(t("unavailable"),t("unavailableHelp"));
    }

    // Extension API implementation.
    @Override public VectorPageBuilder addCategory(String title) { section(title); return this; }

    @Override public VectorPageBuilder addToggle(String name, String label, String hint, BooleanSupplier getter, Consumer<Boolean> setter) {
        // After flipping the value, edited is passed the extension's name, so names from the
        // culling set also switch the profile to custom.
        var toggle = new VectorToggle(getter, () -> { setter.accept(!getter.getAsBoolean()); edited(name); });
        toggle.setTooltip(Tooltip.create(Component.literal(hint)));
        addRenderableWidget(toggle);
        rows.add(new Row(label, hint, List.of(toggle), 30));
        return this;
    }

    @Override public VectorPageBuilder addSlider(String name, String label, String hint, int min, int max, IntSupplier getter, IntConsumer setter) {
        // The initial position is read once when the page is built; refresh rebuilds the page to
        // pick up outside changes.
        var slider = new VectorSlider(0,0, Math.min(95, contentWidth/2), min,max,getter.getAsInt(), n -> { setter.accept(n); edited(name); });
        slider.setTooltip(Tooltip.create(Component.literal(hint)));
        addRenderableWidget(slider);
        rows.add(new Row(label, "", List.of(slider), 30));
        return this;
    }

    @Override public VectorPageBuilder addButton(String label, String hint, Runnable action) {
        var btn = new VectorButton(0,0,Math.min(140,contentWidth/2),20,Component.literal(label),action);
        if (!hint.isEmpty()) btn.setTooltip(Tooltip.create(Component.literal(hint)));
        addRenderableWidget(btn);
        rows.add(new Row(label, hint, List.of(btn), 28));
        return this;
    }

    /**
     * Works like the built-in dropdown, but option labels are shown as given, without
     * localisation, and the list is up to 130 px wide.
     */
    @Override public VectorPageBuilder addChoice(String name, String label, String hint, List<String> values, Supplier<String> getter, Consumer<String> setter) {
        var button = new VectorButton(0,0,Math.min(110,contentWidth/2),20, Component.literal(getter.get()), () -> {
            closePopup();
            int optionHeight = 18, w = Math.min(130, contentWidth-20), x = right-w-20;
            int y = Math.max(top+8, Math.min(contentTop, bottom-8-(values.size()*(optionHeight+1))));
            for (String val : values) {
                VectorButton b = new VectorButton(x,y,w,optionHeight,Component.literal(val), () -> {
                    setter.accept(val); closePopup(); rebuildWidgets();
                });
                popups.add(addRenderableWidget(b)); y += optionHeight + 1;
            }
            setInitialFocus(popups.getFirst());
        });
        if (!hint.isEmpty()) button.setTooltip(Tooltip.create(Component.literal(hint)));
        addRenderableWidget(button);
        rows.add(new Row(label, hint, List.of(button), 30));
        return this;
    }

    @Override public VectorPageBuilder addCustomWidget(String label, String hint, AbstractWidget widget) {
        addRenderableWidget(widget);
        // The row is 6 px taller than the widget, and the Row constructor still applies, so a 24
        // px widget (24+6 = 30) ends up in a 24 px row.
        rows.add(new Row(label, hint, List.of(widget), widget.getHeight() + 6));
        return this;
    }

    @Override public VectorPageBuilder addInfo(String text) { rows.add(new Row(text, "", List.of(), 22)); return this; }

    @Override public VectorPageBuilder addAction(String label, String hint, String buttonLabel, boolean active, Runnable action) {
        var btn = new VectorButton(0, 0, Math.min(110, contentWidth / 2), 20, Component.literal(buttonLabel), action);
        btn.active = active;
        if (!hint.isEmpty()) btn.setTooltip(Tooltip.create(Component.literal(hint)));
        addRenderableWidget(btn);
        rows.add(new Row(label, hint, List.of(btn), 28));
        return this;
    }

    /**
     * Rebuilds the page and keeps the scroll position, clamped to the new maxScroll in case the
     * rows got shorter.
     */
    @Override public void refresh() {
        int keep = scroll;
        rebuildWidgets();
        scroll = Math.min(keep, maxScroll);
        layout();
    }

    /**
     * The page id is resolved to an index on the first init.
     */
    public static VectorScreen forPage(Screen parent, String pageId) {
        VectorScreen screen = new VectorScreen(parent);
        screen.requestedPage = pageId;
        return screen;
    }
    /**
     * Rows that do not match the query take no space and have their widgets hidden and disabled.
     * Widgets are right-aligned 12 px from the panel edge and centred vertically in their row.
     */
    private void layout() {
        int y = contentTop - scroll;
        for (Row r : rows) {
            boolean matches = query.isBlank()
                    || r.label.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    || r.hint.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
            if (!matches) {
                r.widgets.forEach(widget -> {
                    widget.visible = false;
                    widget.active = false;
                });
                continue;
            }
            for (int i = 0; i < r.widgets.size(); i++) {
                AbstractWidget w = r.widgets.get(i);
                w.setX(right - w.getWidth() - 12);
                w.setY(y + (r.height - w.getHeight()) / 2);
                // A widget is shown only when its whole row fits the content area (2 px
                // tolerance); partly visible rows have their text clipped by the scissor but their
                // widgets hidden.
                w.visible = y >= contentTop - 2 && y + r.height <= contentBottom + 2;
                w.active = w.visible;
            }
            y += r.height;
        }
        // Total height of the matching rows minus the visible area: 500 px of rows with contentTop
        // 38 and contentBottom 320 gives 38+500-320 = 218.
        maxScroll = Math.max(0, y + scroll - contentBottom);
        scroll = Math.min(scroll, maxScroll);
    }

    /**
     * Over the sidebar, when tabs overflow, each wheel event moves the tab list one tab by its
     * sign only, then rebuilds.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (x < panelX+sidebarWidth && allPages.size() > tabsVisible) {
            int next = Math.max(0,Math.min(allPages.size()-tabsVisible,tabScroll-(int)Math.signum(vertical)));
            if (next != tabScroll) { tabScroll=next; rebuildWidgets(); }
            return true;
        }
        // Over the content, each wheel unit scrolls 26 px. Any open dropdown is closed first,
        // since its options stay where they were placed.
        if (x > contentLeft && y > contentTop && y < contentBottom) {
            closePopup();
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int)(vertical * 26)));
            layout();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Drawing order: backgrounds, then rows inside a scissor, footer text, scrollbar, regular
     * widgets, and finally the dropdown frame and options on top.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float dt) {
        boolean light = lightTheme();
        int surface = light ? 0x65F0F0F0 : 0x22FFFFFF;
        int text = light ? 0xFF1C1D1F : 0xFFEEEEEE;
        int muted = light ? 0xFF65676B : 0xFF9E9E9E;
        int accent = accentColor();
        int divider = light ? 0x30808080 : 0x20FFFFFF;

        g.fill(panelX, top, panelX + sidebarWidth, navBottom, light ? 0xB0E8E8E8 : 0xAD08090B);
        g.fill(panelX+sidebarWidth+CARD_GAP, top, right, bottom, light ? 0x96E8E8E8 : 0x9408090B);

        g.fill(contentLeft, top + 6, right - 6, top + 22, surface);

        int y = contentTop - scroll;
        // The footer shows the last status message, or average FPS when there is none; hovering a
        // row that has a hint replaces it for this frame.
        String footerText = !status.isEmpty() ? status : v.stats.samples() == 0 ? "-- FPS" : String.format(Locale.ROOT, "%.0f FPS", v.stats.averageFps());

        g.enableScissor(contentLeft - 2, contentTop, right - 8, contentBottom);
        // Applies the same query test as layout, so drawn text and shown widgets stay in step.
        // Rows outside the view still advance y.
        for (Row r : rows) {
            boolean visible = query.isBlank()
                    || r.label.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    || r.hint.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
            if (!visible) continue;
            if (y < contentTop - r.height || y > contentBottom) {
                y += r.height;
                continue;
            }
            if (r.label.startsWith("section:")) {
                VectorUi.text(g, font, VectorUi.trim(font, r.label.substring(8), contentWidth - 20),
                        contentLeft + 6, y + 8, muted, false);
            } else if (r.label.equals("graph")) {
                drawGraph(g, contentLeft + 6, y + 4, contentWidth - 14, r.height - 8, accent, text);
            } else if (r.label.equals("summary")) {
                // Four equal cells. RAM is used heap in bytes divided by 1048576, so it is shown
                // in MiB.
                int cell = (contentWidth - 12) / 4;
                String[] labels = {"P95 Latenz", "RAM", t("ui.active"), "1% Low FPS"};
                String[] values = {
                    v.stats.samples() == 0 ? "--" : String.format(Locale.ROOT, "%.1f ms", v.stats.p95()),
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576L + " MB",
                    v.operational() + " / 4",
                    v.stats.samples() == 0 ? "--" : String.format(Locale.ROOT, "%.0f", v.stats.low1())
                };
                for (int i = 0; i < 4; i++) {
                    int cx = contentLeft + 6 + i * cell;
                    VectorUi.text(g, font, labels[i], cx + 4, y + 2, muted, false);
                    VectorUi.text(g, font, VectorUi.trim(font, values[i], cell - 8), cx + 4, y + 14, text, false);
                    if (i > 0) g.fill(cx, y + 2, cx + 1, y + 24, divider);
                }
            } else {
                boolean hovered = mx >= contentLeft && mx <= right - 12 && my >= y && my < y + r.height;
                if (hovered) {
                    g.fill(contentLeft + 2, y, right - 6, y + r.height - 1, surface);
                    if (!r.hint.isEmpty()) footerText = r.hint;
                }

                // The label may use the space left of the row's first widget, at least 40 px; rows
                // without widgets get the full width minus 20.
                int labelWidth = r.widgets.isEmpty() ? contentWidth - 20 : Math.max(40, r.widgets.getFirst().getX() - contentLeft - 16);
                String hint = r.hint;
                if (r.label.equals(t("live")))
                    hint = String.format(Locale.ROOT, "%.2f ms  /  avg %s FPS", v.history.latest(),
                            v.stats.samples() == 0 ? "--" : String.format(Locale.ROOT, "%.1f", v.stats.averageFps()));
                if (r.label.equals(t("workload")))
                    hint = "E " + v.render.entitiesSkipped + "  B " + v.render.blocksSkipped + "  P " + v.render.particlesSkipped + "  H " + v.render.sealedChestsSkipped;
                // Because heights 28 and 30 are stored as 24, only taller rows, such as the 38 px
                // live row or large custom widgets, draw the hint on a second line.
                boolean tall = r.height > 30 && !hint.isEmpty();
                VectorUi.text(g, font, VectorUi.trim(font, r.label, labelWidth), contentLeft + 6, y + (tall ? 4 : (r.height - 8) / 2), text, false);
                if (tall) VectorUi.text(g, font, VectorUi.trim(font, hint, labelWidth), contentLeft + 6, y + 16, muted, false);
            }
            y += r.height;
        }
        g.disableScissor();
        VectorUi.text(g, font, VectorUi.trim(font, footerText, footerTextWidth), contentLeft + 2, bottom - 20, muted, false);
        if (maxScroll > 0) {
            int view = contentBottom - contentTop;
            // The thumb height is view²/(view+maxScroll), at least 14: view 282 with maxScroll 218
            // gives 159, and at full scroll it sits at 38+123 = 161, ending at 320.
            int h = Math.max(14, view * view / (view + maxScroll));
            int sy = contentTop + (view - h) * scroll / Math.max(1, maxScroll);
            g.fill(right-5, sy, right-3, sy+h, accent);
        }
        // Options are hidden while the base widgets render so they are not drawn under other
        // controls, then shown and drawn on top of their frame.
        popups.forEach(p -> p.visible = false);
        super.extractRenderState(g, mx, my, dt);
        if (!popups.isEmpty()) {
            int px = popups.getFirst().getX(), py = popups.getFirst().getY();
            AbstractWidget last = popups.getLast();
            g.fill(px-3, py-3, px+popups.getFirst().getWidth()+3, last.getY()+last.getHeight()+3, light ? 0xFFFFFFFF : 0xFF141518);
            g.outline(px-3, py-3, popups.getFirst().getWidth()+6, last.getY()+last.getHeight()-py+6, accent);
            for (AbstractWidget p : popups) { p.visible = true; p.extractRenderState(g, mx, my, dt); }
        }
    }

    /**
     * Samples are binned into at most w columns, keeping the maximum of each bin: 600 samples over
     * 300 px put sample i in bin i/2. With fewer samples than pixels, each sample gets its own
     * column.
     */
    private void drawGraph(GuiGraphicsExtractor g,int x,int y,int w,int h,int color,int text) {
        long now = System.nanoTime();
        if (now-graphUpdate > 250_000_000L || graphWidth != w) {
            graphUpdate = now; graphWidth = w; graph = v.history.snapshot(now,draft.historySeconds);
            int bins = Math.min(w,graph.length); graphPeaks = new double[bins];
            for (int i=0;i<graph.length;i++) graphPeaks[i*bins/graph.length]=Math.max(graphPeaks[i*bins/graph.length],graph[i]);
        }
        g.fill(x,y,x+w,y+h,lightTheme()?0xB8E0E0E0:0x8C141414);
        for (int i=1;i<=3;i++) g.fill(x,y+12+(h-12)*i/4,x+w,y+13+(h-12)*i/4,lightTheme()?0xFFCCCCCC:0xFF303030);
        if (graph.length == 0) {
            VectorUi.text(g,font,t(minecraft.level == null ? "noSamples" : "collectingSamples"),x+8,y+10,text,false);
            return;
        }
        // The scale is at least 33.34 ms and grows to the largest peak or the statistics maximum.
        // Bars above 50 ms use the highlight colour; the top 14 px stay free for the caption.
        double max = Math.max(33.34,v.stats.maxMs());
        for (double value : graphPeaks) max=Math.max(max,value);
        int bins=graphPeaks.length;
        for (int i=0;i<bins;i++) {
            double value=graphPeaks[i]; int yy=y+h-1-(int)((h-14)*value/max);
            g.fill(x+i*w/bins,yy,x+(i+1)*w/bins,Math.min(y+h,yy+2),value>50?(lightTheme()?0xFF656565:0xFFE8E8E8):color);
        }
        if (draft.graphAverage) g.horizontalLine(x,x+w,y+h-1-(int)((h-14)*v.stats.averageMs()/max),0xFF8C8C8C);
        if (draft.graphPercentile) g.horizontalLine(x,x+w,y+h-1-(int)((h-14)*v.stats.p99()/max),lightTheme()?0xFF656565:0xFFE8E8E8);
        VectorUi.text(g,font,String.format(Locale.ROOT,"%.1f ms | %ds | %d frames",max,draft.historySeconds,graph.length),x+5,y+3,text,false);
    }

    /**
     * With a dropdown open, Escape closes it and the arrows cycle with wraparound. With nothing
     * focused, Down selects the first option and Up selects the second to last, because
     * floorMod(-2, n) is n-2.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!popups.isEmpty()) {
            if (event.key() == InputConstants.KEY_ESCAPE) { closePopup(); return true; }
            if (event.key() == InputConstants.KEY_DOWN || event.key() == InputConstants.KEY_UP) {
                int current = popups.indexOf(getFocused());
                int direction = event.key() == InputConstants.KEY_DOWN ? 1 : -1;
                int next = Math.floorMod(current + direction, popups.size());
                setInitialFocus(popups.get(next));
                return true;
            }
            if (event.key() == InputConstants.KEY_TAB) {
                int current = popups.indexOf(getFocused());
                setInitialFocus(popups.get((current + 1) % popups.size()));
                return true;
            }
        }
        // Page keys scroll by the visible height, at least 40 px, and are ignored while the search
        // box has focus.
        if (!search.isFocused() && (event.key() == InputConstants.KEY_PAGEDOWN || event.key() == InputConstants.KEY_PAGEUP)) {
            scroll = Math.max(0, Math.min(maxScroll, scroll + (event.key()==InputConstants.KEY_PAGEDOWN?1:-1)*Math.max(40,contentBottom-contentTop)));
            layout();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Compares JSON forms of the draft and the committed config, and checks whether any captured
     * vanilla option now differs from its recorded value.
     */
    private boolean dirty() {
        return !ConfigManager.JSON.toJson(draft).equals(ConfigManager.JSON.toJson(v.config()))
                || graphicsBefore.entrySet().stream().anyMatch(entry -> !Objects.equals(entry.getKey().get(),entry.getValue()));
    }

    /**
     * Validation comes before commit. Vanilla options are saved because the graphics page edits
     * them directly. The captured values are then cleared, since the current state becomes the new
     * baseline.
     */
    private void apply() {
        draft.validate();
        v.commit(ConfigManager.copy(draft));
        minecraft.options.save();
        graphicsBefore.clear();
        status = t("saved");
        rebuildWidgets();
    }

    private void restoreGraphics() {
        // Raw cast because the map holds options of mixed value types; each value is written back
        // to the option it came from.
        graphicsBefore.forEach((k,value) -> ((OptionInstance) k).set(value));
        v.graphics.restore();
        graphicsBefore.clear();
    }

    /**
     * Drops the draft without saving, restores the captured vanilla values, and returns to the
     * parent screen.
     */
    private void cancel() { restoreGraphics(); minecraft.gui.setScreen(parent); }
    /**
     * Either answer returns to this screen, and setScreen runs init again, so the result of the
     * action is shown on the rebuilt page.
     */
    private void confirm(String key,Runnable action) { minecraft.gui.setScreen(new ConfirmScreen(yes -> { if(yes) action.run(); minecraft.gui.setScreen(this); },LocaleText.component(key),LocaleText.component("confirm"))); }

    @Override public void onClose() {
        // With unsaved changes, Yes discards them through cancel and No returns here; without
        // changes, the screen closes right away.
        if (dirty()) minecraft.gui.setScreen(new ConfirmScreen(yes -> { if(yes) cancel(); else minecraft.gui.setScreen(this); },LocaleText.component("discard"),LocaleText.component("confirm")));
        else cancel();
    }

    /**
     * Only a single dropped file is imported, handled the same way as the import action on the
     * settings page.
     */
    @Override public void onFilesDrop(List<Path> files) {
        if (files.size()==1) v.configs.importFile(files.getFirst()).whenComplete((c,e) -> minecraft.execute(() -> {
            if (e != null) status=e.getMessage();
            else { draft=c; status=t("imported"); rebuildWidgets(); }
        }));
    }
}
