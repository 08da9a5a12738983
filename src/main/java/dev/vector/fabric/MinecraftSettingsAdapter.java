/*
 * Reads and writes client options. It backs up and restores the frame limit and VSync, lists a
 * labelled set of options, and scales render distance by a quality factor. tuneDistance remembers
 * the distance it started from and the value it last saw or set. restore therefore puts the
 * original back only while the current value is still the one set here, and userChanged forgets
 * both.
 */
package dev.vector.fabric;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

public final class MinecraftSettingsAdapter {
    /**
     * originalDistance is the baseline being scaled and lastDistance is the value last observed or
     * set here; both are null when no tuning is active.
     */
    private Integer originalDistance;
    private Integer lastDistance;

    public record FrameSettings(int limit, boolean vsync) {}
    public FrameSettings frameSettings() {
        Options o = Minecraft.getInstance().options;
        return new FrameSettings(o.framerateLimit().get(), o.enableVsync().get());
    }
    public void setFrameSettings(FrameSettings settings) {
        Options o = Minecraft.getInstance().options;
        // Only limits from 10 to 260 are accepted, and 260 is the value unlockFrameRate writes.
        if (settings.limit() < 10 || settings.limit() > 260) {
            throw new IllegalArgumentException("Invalid frame limit backup");
        }
        o.enableVsync().set(settings.vsync()); o.framerateLimit().set(settings.limit());
    }
    public void unlockFrameRate() { setFrameSettings(new FrameSettings(260, false)); }

    public Map<String, OptionInstance<?>> options() {
        Options o = Minecraft.getInstance().options; Map<String, OptionInstance<?>> m = new LinkedHashMap<>();
        // Simulation distance is listed only while an integrated server is running. Insertion
        // order sets the display and snapshot order.
        m.put("Render distance", o.renderDistance()); if (Minecraft.getInstance().hasSingleplayerServer()) m.put("Simulation distance", o.simulationDistance());
        m.put("FPS limit", o.framerateLimit()); m.put("VSync", o.enableVsync()); m.put("Graphics preset", o.graphicsPreset());
        m.put("Clouds", o.cloudStatus()); m.put("Cloud range", o.cloudRange()); m.put("Particles", o.particles());
        m.put("Entity distance", o.entityDistanceScaling()); m.put("Entity shadows", o.entityShadows());
        m.put("Weather radius", o.weatherRadius()); m.put("Ambient occlusion", o.ambientOcclusion()); m.put("Chunk fade time", o.chunkSectionFadeInTime());
        return m;
    }
    public Map<String, Object> snapshot() { Map<String, Object> m = new LinkedHashMap<>(); options().forEach((k,v)->m.put(k,v.get())); return m; }
    public void tuneDistance(boolean allowed, double quality, int min) {
        OptionInstance<Integer> option = Minecraft.getInstance().options.renderDistance();
        if (!allowed) { restore(); return; }
        int current = option.get(); if (originalDistance == null) { originalDistance = current; lastDistance = current; }
        // A distance that differs from lastDistance was changed elsewhere, so it becomes the new
        // baseline.
        if (current != lastDistance) { originalDistance = current; lastDistance = current; }
        // For example, with original 12 and min 4: quality 0.5 gives round(6.0) = 6, quality 1.5
        // gives 18 capped back to 12, and quality 0.1 gives 1 raised to 4.
        int desired = Math.min(originalDistance, Math.max(min, (int)Math.round(originalDistance * quality)));
        // lastDistance is read back from the option after set, so it records the value the option
        // actually holds.
        if (desired != current) { option.set(desired); lastDistance = option.get(); }
    }
    public void restore() {
        if (originalDistance == null) return; OptionInstance<Integer> o = Minecraft.getInstance().options.renderDistance();
        // If the user moved the distance since the last set, their value is kept; the memory is
        // cleared either way.
        if (o.get().equals(lastDistance)) o.set(originalDistance); lastDistance = null; originalDistance = null;
    }
    public void userChanged() { lastDistance = null; originalDistance = null; }
}
