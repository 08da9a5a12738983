/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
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
    public ClientLevel level;
    public LocalPlayer player;
    /** Window focus, pause and integrated-server state, set by whoever drives the stand-in. */
    public boolean windowActive = true, paused, singleplayer;

    /** The level under its other-version name, read by code written against that version. */
    public ClientLevel f_91073_;

    public static Minecraft getInstance() { return INSTANCE; }
    public static Minecraft m_91087_() { return INSTANCE; }
    /** Queues a task for the client thread; {@link #runTasks()} runs the queue, as the game loop does. */
    public void execute(Runnable task) { tasks.add(task); }
    public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
    public TextureManager getTextureManager() { return textureManager; }
    public boolean isWindowActive() { return windowActive; }
    public boolean isPaused() { return paused; }
    public boolean hasSingleplayerServer() { return singleplayer; }
}
