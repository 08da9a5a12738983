/*
 * Starts a shared client object on the NeoForge client side and forwards loader events to it. The
 * constructor initializes the client, then registers its key mapping on the mod bus and its tick,
 * screen-init and shutdown handlers on the game bus.
 */
package dev.vector.neoforge;

import dev.vector.fabric.VectorClient;
import dev.vector.fabric.gui.VectorOverlay;
import dev.vector.fabric.gui.VectorScreen;

import net.minecraft.resources.Identifier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

@Mod(value = "vectors", dist = Dist.CLIENT)
public final class VectorsNeoForge {

    public VectorsNeoForge(IEventBus bus, ModContainer container) {
        VectorClient client = new VectorClient();
        // Initialization runs before any listener below is registered.
        client.onInitializeClient();

        // Key mappings go on the mod bus passed in, not on the game-wide event bus.
        bus.addListener((RegisterKeyMappingsEvent e) -> e.register(client.openKey));
        bus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(Identifier.fromNamespaceAndPath("vectors", "overlay"), (g, delta) -> VectorOverlay.extract(g)));
        // Post fires once after each client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> client.neoTick());
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> client.neoScreen(e));
        NeoForge.EVENT_BUS.addListener((GameShuttingDownEvent e) -> client.neoStop());

        // Modlist > Vectors > Config button -> opens VectorScreen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (owner, parent) -> new VectorScreen(parent));
    }
}
