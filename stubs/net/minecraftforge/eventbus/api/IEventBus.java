// Stand-in for Forge's IEventBus (Forge supplies the real interface).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The listener gets each posted event that its parameter type accepts. */
    <T extends Event> void addListener(Consumer<T> listener);

    void post(Event event);
}
