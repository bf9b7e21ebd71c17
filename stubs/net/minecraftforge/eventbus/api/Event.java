// Stand-in for Forge's Event (Forge supplies the real class): the base of posted events.
package net.minecraftforge.eventbus.api;

public class Event {
}
