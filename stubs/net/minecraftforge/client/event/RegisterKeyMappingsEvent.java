/* Stand-in for the Forge loader's class (a host, served to the mod at run time): only the members the mod calls. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /** The mappings registered so far, which the game's controls list takes. */
    public final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) { registered.add(key); }
}
