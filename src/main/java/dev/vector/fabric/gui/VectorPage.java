/*
 * Describes one settings page, whose builder callback fills it with content; pages sort by
 * ascending order alone, so two pages with equal order compare as equal.
 */
package dev.vector.fabric.gui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public record VectorPage(String id, Component title, String icon, int order, Consumer<VectorPageBuilder> builder) implements Comparable<VectorPage> {
    @Override public int compareTo(VectorPage o) { return Integer.compare(this.order, o.order); }
}
