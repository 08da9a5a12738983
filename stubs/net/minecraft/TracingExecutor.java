/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) implements Executor {
    @Override
    public void execute(Runnable command) {
        service.execute(command);
    }
}
