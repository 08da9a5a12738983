/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class SectionTaskDynamicQueue {
    public final List<SectionRenderDispatcher.RenderSection.SectionTask> tasks = new ArrayList<>();
    public int recompileQuota = 2;

    /** The game takes the first task; the mod's mixin replaces the choice. */
    public SectionRenderDispatcher.RenderSection.SectionTask poll(Vec3 cameraPos) {
        return tasks.isEmpty() ? null : tasks.remove(0);
    }
}
