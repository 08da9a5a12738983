/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import com.mojang.blaze3d.systems.TimerQuery;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final TextureManager textureManager = new TextureManager();
    public final GameRenderer f_91063_ = gameRenderer;
    public final Font f_91062_ = font;
    public ClientLevel level;
    /** The level and the screen under the older games' names. */
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public LocalPlayer player;
    /** Window focus, pause and integrated-server state, set by whoever drives the stand-in. */
    public boolean windowActive = true, paused, singleplayer;

    protected final TimerQuery timerQuery = new TimerQuery();
    /** Ticks and frames the stand-in ran; the game's loop runs the queued tasks and then renders. */
    public int ticks, frames;

    public void runTick(boolean tick) { runTasks(); if (tick) ticks++; renderFrame(tick); }
    public void renderFrame(boolean advanceGameTime) { frames++; }
    public void close() { }

    /** The game's resources and the block atlas sprites; both empty unless set. */
    public ResourceProvider resources = location -> Optional.empty();
    public final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    public ResourceProvider m_91098_() { return resources; }
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return id -> sprites.computeIfAbsent(id, TextureAtlasSprite::new); }

    public static Minecraft getInstance() { return INSTANCE; }
    public static Minecraft m_91087_() { return INSTANCE; }
    /** Shows the screen in the window's screen slot, as the game does. */
    public void m_91152_(Screen screen) { f_91080_ = screen; gui.setScreen(screen); }
    /** Queues a task for the client thread; {@link #runTasks()} runs the queue, as the game loop does. */
    public void execute(Runnable task) { tasks.add(task); }
    public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
    public TextureManager getTextureManager() { return textureManager; }
    public boolean isWindowActive() { return windowActive; }
    public boolean isPaused() { return paused; }
    public boolean hasSingleplayerServer() { return singleplayer; }
}
