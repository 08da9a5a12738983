/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static Component literal(String text) { return new Literal(text); }
    static Component m_237113_(String text) { return literal(text); }

    record Literal(String text) implements Component {
        @Override public String getString() { return text; }
        @Override public String toString() { return text; }
    }
}
