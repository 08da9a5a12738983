/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
