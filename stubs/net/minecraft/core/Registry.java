// Stand-in for Minecraft's Registry (the game supplies the real interface).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** The id under which the value is registered, or null. */
    ResourceLocation m_7981_(T value);
}
