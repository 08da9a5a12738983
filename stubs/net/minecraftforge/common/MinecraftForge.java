/* Stand-in for the Forge loader's class (a host, served to the mod at run time): only the members the mod calls. */
package net.minecraftforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private MinecraftForge() {
    }
}
