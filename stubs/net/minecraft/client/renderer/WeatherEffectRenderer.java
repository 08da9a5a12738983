/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

public class WeatherEffectRenderer {
    /** Fills the state with one rain column a block in a square of the given radius around the camera. */
    public int radius = 10;

    public void extractRenderState(ClientLevel level, float partialTick, Vec3 camera, WeatherRenderState state) {
        int cx = (int) Math.floor(camera.x), cz = (int) Math.floor(camera.z);
        for (int x = cx - radius; x <= cx + radius; x++) for (int z = cz - radius; z <= cz + radius; z++) state.rainColumns.add(new ColumnInstance(x, z));
    }

    public record ColumnInstance(int x, int z) {
    }
}
