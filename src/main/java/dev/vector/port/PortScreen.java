/*
 * Edits a copy of the configuration and writes it back only when Apply is pressed; Cancel just
 * returns to the parent screen. m_7856_ lays out the panel and widgets, and the tab buttons call
 * m_232761_ after setting page so the widgets are rebuilt for that tab while draft keeps its
 * edits. Rendering paints the panel, then the page-specific text, then the widgets through the
 * superclass. The frame-times page reads PortClient's history and the render policy's skip
 * counters.
 */
package dev.vector.port;

import dev.vector.core.ConfigManager;
import dev.vector.core.FrameStatistics;
import dev.vector.core.VectorConfig;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PortScreen extends Screen {
    private final Screen parent;
    private final PortClient client;
    /**
     * A separate copy of the live config, so toggles have no effect until Apply.
     */
    private final VectorConfig draft;
    private int left, top, panelWidth, panelHeight, page;
    /**
     * nanoTime of the last statistics refresh; it starts at 0.
     */
    private long lastStatsRefresh;
    private FrameStatistics stats = FrameStatistics.calculate(new double[0]);
    public PortScreen(Screen parent, PortClient client) {
        super(Component.m_237113_("Vectors"));
        this.parent = parent; this.client = client; this.draft = ConfigManager.copy(client.config());
    }
    private void button(int x, int y, int w, String text, Button.OnPress action) {
        m_142416_(new NeutralButton(x, y, w, text, action));
    }
    /**
     * The label is rebuilt from the supplier after change runs, so it shows the new state without
     * rebuilding the screen.
     */
    private void toggle(int row, String name, BooleanSupplier value, Runnable change) {
        button(left + 14, top + 79 + row * 23, panelWidth - 28, name + ": " + (value.getAsBoolean() ? "ON" : "OFF"),
            widget -> { change.run(); widget.m_93666_(Component.m_237113_(name + ": " + (value.getAsBoolean() ? "ON" : "OFF"))); });
    }

    @Override protected void m_7856_() {
        // Keep the whole panel, including Apply/Cancel, visible on small screens.
        panelWidth = Math.min(430, f_96543_ - 16);
        // Uses the same 8-pixel margin vertically; e.g. a 240-pixel-high window gives panelHeight
        // 224.
        panelHeight = Math.min(300, f_96544_ - 16);
        left = (f_96543_ - panelWidth) / 2; top = (f_96544_ - panelHeight) / 2;
        // Three tabs share the width minus 28 pixels of margin and two 4-pixel gaps; a 430 panel
        // gives tabs 131 wide.
        int tab = (panelWidth - 36) / 3;
        String[] tabs = {"Settings", "Frame times", "Compatibility"};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // index is a per-iteration copy, so each lambda keeps its own tab number.
            button(left + 14 + i * (tab + 4), top + 47, tab, tabs[i], widget -> { page = index; m_232761_(); });
        }
        // Only the settings page has toggles, placed 23 pixels apart starting at top + 79.
        if (page == 0) {
            toggle(0, "Sealed chest culling", () -> draft.hiddenChests, () -> draft.hiddenChests = !draft.hiddenChests);
            toggle(1, "Entity distance limits", () -> draft.entities, () -> draft.entities = !draft.entities);
            toggle(2, "Block entity distance limits", () -> draft.blockEntities, () -> draft.blockEntities = !draft.blockEntities);
            toggle(3, "Decorative particle budget", () -> draft.particles, () -> draft.particles = !draft.particles);
        }
        // The two buttons fill the width with an 8-pixel gap: a 430 panel gives 197 each, with
        // Cancel starting at left + 219.
        int half = (panelWidth - 36) / 2;
        // Apply stores draft through the settings manager, then returns to the parent.
        button(left + 14, top + panelHeight - 33, half, "Apply", widget -> { client.settings.set(draft); m_7379_(); });
        button(left + 22 + half, top + panelHeight - 33, half, "Cancel", widget -> m_7379_());
    }
    private void line(GuiGraphics g, int row, String text, int color) {
        g.m_280056_(f_96547_, text, left + 14, top + 82 + row * 19, color, false);
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        g.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xBD171717);
        g.m_280509_(left, top, left + panelWidth, top + 1, 0xFF606060);
        g.m_280056_(f_96547_, "Vectors", left + 14, top + 13, 0xFFEEEEEE, false);
        g.m_280056_(f_96547_, "Legacy port preview | F8", left + 14, top + 29, 0xFF999999, false);
        // The hint sits on row 6 (top + 196), so it is shown only when the panel is at least 245
        // pixels tall.
        if (page == 0 && panelHeight >= 245) line(g, 6, "Distance / particle limits may change visible quality.", 0xFFAAAAAA);
        if (page == 1) {
            long now = System.nanoTime();
            // Statistics are recomputed at most once per second, by passing now and 10 to the
            // history snapshot.
            if (now - lastStatsRefresh > 1_000_000_000L) {
                lastStatsRefresh = now;
                stats = FrameStatistics.calculate(client.history.snapshot(now, 10));
            }
            // Locale.ROOT keeps number formatting independent of the user's locale; %% prints a
            // literal percent sign.
            line(g, 0, stats.samples() > 1 ? String.format(Locale.ROOT, "Menu sample: %.0f FPS | 1%% low %.0f", stats.averageFps(), stats.low1()) : "Open in a world to sample frames.", 0xFFDDDDDD);
            line(g, 1, "Menu samples are not comparable gameplay benchmarks.", 0xFF999999);
            line(g, 2, "Sealed chests skipped: " + client.render.sealedChestsSkipped, 0xFFAAAAAA);
            line(g, 3, "Distance skips: " + client.render.entitiesSkipped + " entities, " + client.render.blocksSkipped + " blocks", 0xFFAAAAAA);
            line(g, 4, "Decorative particles skipped: " + client.render.particlesSkipped, 0xFFAAAAAA);
        }
        if (page == 2) {
            line(g, 0, "Terrain: Minecraft renderer", 0xFFDDDDDD); line(g, 1, "26.3 terrain / Sodium hooks: unavailable", 0xFFAAAAAA);
            line(g, 2, client.shaders ? "Iris / Oculus: visibility filters disabled" : "Shader compatibility guard: ready", 0xFFAAAAAA);
            line(g, 3, "No extra chunk worker pool in this port.", 0xFFAAAAAA); line(g, 4, "Weather geometry / adaptation: not ported", 0xFFAAAAAA);
        }
        // Any non-empty error text from the settings manager shows a warning just above the
        // buttons.
        if (!client.settings.error.isEmpty()) g.m_280056_(f_96547_, "Configuration save needs attention", left + 14, top + panelHeight - 46, 0xFFFFAAAA, false);
        // The widgets are drawn after the panel and text, so they appear on top.
        super.m_88315_(g, mx, my, delta);
    }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
