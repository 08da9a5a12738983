/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
    public void registerAboveAll(Identifier id, GuiLayer layer) { layers.put(id, layer); }
    /** The HUD's layers in drawing order. */
    public Map<Identifier, GuiLayer> layers() { return layers; }
}
