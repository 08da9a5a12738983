/*
 * Integer slider over an inclusive min..max range. It maps the base class's 0..1 fraction to a
 * whole number by rounding, reports each applied value to the consumer and shows that number as
 * its label. The arrow keys step the value by exactly one, and drawing uses a thin track, an
 * accent fill up to the knob, and theme colors taken from a VectorScreen.
 */
package dev.vector.fabric.gui;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class VectorSlider extends AbstractSliderButton {
    /**
     * min and max must differ, because both conversions between number and fraction divide by max
     * - min.
     */
    private final int min, max; private final IntConsumer consumer;
    /**
     * The initial fraction is (value - min) / (max - min), so 25 in the range 0..100 gives 0.25;
     * the height is fixed at 24.
     */
    public VectorSlider(int x, int y, int w, int min, int max, int value, IntConsumer consumer) { super(x, y, w, 24, Component.literal(Integer.toString(value)), (double) (value - min) / (max - min)); this.min = min; this.max = max; this.consumer = consumer; }
    @Override protected void updateMessage() { setMessage(Component.literal(Integer.toString(number()))); }
    /**
     * Rounding snaps the fraction to the nearest step: 0.333 over 0..10 gives round(3.33) = 3.
     */
    private int number() { return min + (int) Math.round(value * (max - min)); }
    @Override protected void applyValue() { consumer.accept(number()); }
    // Left/right arrow keys step the value by one.
    @Override public boolean keyPressed(KeyEvent event) { if (event.key() != 263 && event.key() != 262) return super.keyPressed(event);
        // 262 and 263 are GLFW's right and left arrow codes. The result is clamped to the range,
        // so pressing right at max stays at max.
        int next = Math.max(min, Math.min(max, number() + (event.key() == 262 ? 1 : -1))); setValue((double) (next - min) / (max - min)); return true; }
    @Override public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        Screen screen = Minecraft.getInstance().gui.screen();
        boolean light = screen instanceof VectorScreen vector && vector.lightTheme();
        int accent = screen instanceof VectorScreen vector ? vector.accentColor() : 0xFFBDBDBD;
        // The knob x runs from x+4 to x+width-4; at width 100 and fraction 0.5, end is x+50.
        int end = getX() + 4 + (int) ((getWidth() - 8) * value);
        g.fill(getX() + 4, getBottom() - 5, getRight() - 4, getBottom() - 3, light ? 0xFFC9C9C9 : 0xFF4B4B4B);
        g.fill(getX() + 4, getBottom() - 5, end, getBottom() - 3, accent);
        VectorUi.surface(g, end - 3, getBottom() - 7, 6, 6, accent); if (isFocused()) g.outline(getX(), getY(), getWidth(), getHeight(), accent);
        VectorUi.centered(g, Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 5, light ? 0xFF242424 : 0xFFE8E8E8); }
}
