/*
 * Sets up the client on Fabric startup: builds a PortClient from the loader's config directory and
 * mod-loaded check, registers a settings key binding, and polls that binding at the end of every
 * client tick.
 */
package dev.vector.port.fabric;

import dev.vector.port.PortClient;
import dev.vector.port.PortKeys;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;

public final class FabricEntrypoint implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        PortClient client = new PortClient(loader.getConfigDir(), loader::isModLoaded);

        // The registered binding is captured by the tick handler below.
        class_304 key = KeyBindingHelper.registerKeyBinding(PortKeys.settings());
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Loops rather than checks once, so open runs once for each time method_1436 returns
            // true within a tick.
            while (key.method_1436()) {
                client.open();
            }
        });
    }
}
