/* Stand-in for the Fabric loader's / API's class (a host, served to the mod at run time): only the members the mod calls. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Listeners of one callback type; invoker() calls them all in order. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerOf) { invoker = invokerOf.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
