/* Stand-in for the Forge loader's class (a host, served to the mod at run time): only the members the mod calls. */
package net.minecraftforge.event;

import net.neoforged.bus.api.Event;

public abstract class TickEvent extends Event {
    public final Phase phase;

    protected TickEvent(Phase phase) { this.phase = phase; }

    public enum Phase { START, END }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(phase); }
    }
}
