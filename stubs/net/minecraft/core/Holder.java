/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core;

public record Holder<T>(T m_203334_) {
}
