// Stand-in for Minecraft's Holder (the game supplies the real interface): a registry entry.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** True when the entry is in the tag. */
    boolean m_203656_(TagKey<T> tag);

    /** The entry's value. */
    T m_203334_();
}
