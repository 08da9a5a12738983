/*
 * On/off switch button whose state lives outside the widget. The supplier is read every frame for
 * the label, the track color and the knob target, so a press changes the state only through the
 * action passed to VectorButton. progress holds the animated knob position, from 0 for off to 1
 * for on.
 */
package dev.vector.fabric.gui;

import dev.vector.fabric.VectorClient;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class VectorToggle extends VectorButton {
    /**
     * last is the nanoTime of the previous frame and is used to size each animation step.
     */
    private final BooleanSupplier value; private float progress; private long last = System.nanoTime();
    /**
     * progress starts at the current state, so the knob does not slide when the toggle is first
     * shown.
     */
    public VectorToggle(BooleanSupplier value, Runnable action) { super(0, 0, 90, 24, LocaleText.component(value.getAsBoolean() ? "on" : "off"), action); this.value = value; this.progress = value.getAsBoolean() ? 1F : 0F; }
    /**
     * Each frame moves the knob by elapsed time divided by 150 ms, capped at 1 and at the
     * remaining distance so it never overshoots; 50 ms into a move from 0 to 1 adds 0.333.
     */
    @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Knob slides toward its target over 150 ms when animations are enabled.
        long now = System.nanoTime(); float target = value.getAsBoolean() ? 1F : 0F; if (VectorClient.INSTANCE.config().animations) progress += Math.signum(target - progress) * Math.min(Math.abs(target - progress), Math.min(1F, (now - last) / 150_000_000F)); else progress = target; last = now;
        setMessage(LocaleText.component(value.getAsBoolean() ? "on" : "off"));
        Screen screen = Minecraft.getInstance().gui.screen();
        boolean light = screen instanceof VectorScreen vector && vector.lightTheme();
        int accent = screen instanceof VectorScreen vector ? vector.accentColor() : 0xFFBDBDBD;
        VectorUi.surface(g, getRight() - 33, getY() + 6, 28, 13, value.getAsBoolean() ? accent : light ? 0xFFB5B5B5 : 0xFF4B4B4B);
        // The knob travels 15 pixels, from right-31 to right-16, inside the 28-pixel track that
        // starts at right-33.
        int knob = getRight() - 31 + (int) (progress * 15); VectorUi.surface(g, knob, getY() + 8, 9, 9, value.getAsBoolean() && !light ? 0xFF292929 : 0xFFF0F0F0);
        VectorUi.text(g, Minecraft.getInstance().font, getMessage(), getX() + 9, getY() + 8, light ? 0xFF5F5F5F : 0xFFA6A6A6, false);
        if (isFocused()) g.outline(getX(), getY(), getWidth(), getHeight(), accent);
    }
}
