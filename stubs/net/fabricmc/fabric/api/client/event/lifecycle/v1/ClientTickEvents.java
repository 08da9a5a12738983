/* Stand-in for the Fabric loader's / API's class (a host, served to the mod at run time): only the members the mod calls. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(listeners -> client -> listeners.forEach(l -> l.onEndTick(client)));

    private ClientTickEvents() {
    }

    public interface EndTick { void onEndTick(Minecraft client); }
}
