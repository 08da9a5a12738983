/*
 * Sets up a client-only mod that creates one VectorClient and hooks it into the game. The
 * constructor registers its key mapping on the mod event bus and calls its tick at the end of each
 * client tick. It also adds a "Vectors" button to the options screen that opens a VectorScreen,
 * which receives the options screen.
 */
package dev.vector.port.forge;

import dev.vector.fabric.VectorClient;
import dev.vector.fabric.gui.VectorScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("vectors")
public final class ForgeEntrypoint {
    public ForgeEntrypoint() {
        // Client is referenced only here, so its client-side types load only on a client
        // distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) Client.initialize();
    }

    private static final class Client {
        static void initialize() {
            VectorClient c = new VectorClient();
            // onInitializeClient runs before any listener is added, so every event sees an
            // initialized client.
            c.onInitializeClient();
            FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterKeyMappingsEvent e) -> e.register(c.openKey));
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
                // Client tick events fire in both START and END phases, so filtering on END makes
                // neoTick run once per tick.
                if (e.phase == TickEvent.Phase.END) c.neoTick();
            });
            MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
                // This listener runs after every screen init, and only OptionsScreen instances get
                // the button.
                if (e.getScreen() instanceof OptionsScreen) {
                    e.addListener(Button.m_253074_(Component.m_237113_("Vectors"), b -> {
                        Minecraft.m_91087_().m_91152_(new VectorScreen(e.getScreen()));
                    }).m_252987_(e.getScreen().f_96543_ - 70, 4, 64, 20).m_253136_());
                }
            });
        }
    }
}
