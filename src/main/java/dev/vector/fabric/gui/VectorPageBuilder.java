/*
 * Fluent interface through which a page callback declares its content. Each add method returns the
 * builder so the calls can chain, and refresh returns nothing, so it ends a chain. Toggles,
 * sliders and choices take the backing value as getter and setter callbacks rather than as a
 * value, and a setting id is passed separately from the displayed title.
 */
package dev.vector.fabric.gui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;

public interface VectorPageBuilder {
    VectorPageBuilder addCategory(String title);
    VectorPageBuilder addToggle(String setting, String title, String description, BooleanSupplier getter, Consumer<Boolean> setter);
    VectorPageBuilder addSlider(String setting, String title, String description, int min, int max, IntSupplier getter, IntConsumer setter);
    VectorPageBuilder addButton(String title, String description, Runnable action);
    VectorPageBuilder addChoice(String setting, String title, String description, List<String> options, Supplier<String> getter, Consumer<String> setter);
    VectorPageBuilder addCustomWidget(String title, String description, AbstractWidget widget);
    VectorPageBuilder addInfo(String text);
    VectorPageBuilder addAction(String title, String description, String label, boolean active, Runnable action);
    void refresh();
}
