/*
 * Draws a HUD panel of the performance readings chosen in the config, in one of four corners,
 * scaled and with an optional translucent background. The text lines and their widest width are
 * cached in static fields and rebuilt at most every half second. Position, scale and background
 * are recomputed from the current config on every call.
 */
package dev.vector.fabric.gui;

import dev.vector.core.VectorConfig;
import dev.vector.fabric.VectorClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class VectorOverlay {
    /**
     * last holds the nanoTime of the previous rebuild and starts at 0, so the first call rebuilds;
     * width is the widest cached line in unscaled pixels.
     */
    private static long last; private static List<String> lines = List.of(); private static int width;
    public static void extract(GuiGraphicsExtractor g) {
        VectorClient v = VectorClient.INSTANCE; if (v == null) return; VectorConfig c = v.config(); Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a loaded level, while the HUD is hidden, while a game overlay
        // is showing, or, if the config says so, while any screen is open.
        if (!c.overlay || mc.level == null || mc.gui.hud.isHidden() || mc.gui.overlay() != null || (c.overlayHideScreens && mc.gui.screen() != null)) return;
        long now = System.nanoTime();
        // Rebuild the text lines at most every half second.
        if (now - last > 500_000_000L) {
            last = now; var text = new ArrayList<String>();
            // FPS is derived from the latest frame time in milliseconds: 16.67 ms gives 60 FPS,
            // and a zero value gives 0 instead of dividing by zero.
            if (c.overlayFps) text.add(String.format(Locale.ROOT, "%.0f FPS", v.history.latest() > 0 ? 1000.0 / v.history.latest() : 0));
            if (c.overlayFrameTime) text.add(String.format(Locale.ROOT, "%.2f ms", v.history.latest()));
            if (c.overlayAverage) text.add(String.format(Locale.ROOT, "AVG %.1f FPS", v.stats.averageFps()));
            if (c.overlayLow) text.add(String.format(Locale.ROOT, "1%% %.1f FPS", v.stats.low1()));
            // Used heap is total minus free memory, converted to MiB by dividing by 1048576.
            if (c.overlayMemory) text.add((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576 + " MiB");
            if (c.overlayProfile) text.add(LocaleText.text("value." + c.profile));
            if (v.benchmark.running()) text.add("Benchmark " + v.benchmark.remaining(now) + "s");
            lines = List.copyOf(text); width = 0; for (String line : lines) width = Math.max(width, mc.font.width(line));
        }
        if (lines.isEmpty()) return;
        // Positions 1 and 3 align to the right and positions 2 and 3 to the bottom. GUI size is
        // divided by scale because the pose is scaled afterward, so three lines give h = 41, and a
        // 480-wide GUI at 150% puts the right edge at 320.
        float scale = c.overlayScale / 100F; int h = lines.size() * 11 + 8, w = width + 12, x = c.overlayPosition % 2 == 1 ? (int) (g.guiWidth() / scale) - w - 8 : 8, y = c.overlayPosition >= 2 ? (int) (g.guiHeight() / scale) - h - 8 : 8;
        g.pose().pushMatrix(); g.pose().scale(scale, scale);
        // The opacity percentage becomes the alpha byte: 50 gives 50*255/100 = 127, shifted over a
        // dark grey.
        if (c.overlayBackground) g.fill(x, y, x + w, y + h, (c.overlayOpacity * 255 / 100 << 24) | 0x181818);
        // Lines sit 11 pixels apart, with 5 pixels of top padding and 6 of left padding.
        int i = 0; for (String line : lines) g.text(mc.font, line, x + 6, y + 5 + i++ * 11, 0xFFF1F5F9, false); g.pose().popMatrix();
    }
}
