// Stand-in for the game's biome registry: one registered biome with its id and the tags the game
// would give it, for the example and the tests to hand to the mod as its Holder and its Registry.
package net.minecraft.world.level.biome;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class BiomeEntry implements Holder<Biome>, Registry<Biome> {
    private final Biome biome = new Biome();
    private final ResourceLocation id;
    private final Set<TagKey<Biome>> tags = new HashSet<>();

    /** The id and tags as "namespace:path". */
    public BiomeEntry(String id, String... tags) {
        this.id = new ResourceLocation(id);
        for (String tag : tags) {
            this.tags.add(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(tag)));
        }
    }

    @Override
    public boolean m_203656_(TagKey<Biome> tag) {
        return tags.contains(tag);
    }

    @Override
    public Biome m_203334_() {
        return biome;
    }

    @Override
    public ResourceLocation m_7981_(Biome value) {
        return value == biome ? id : null;
    }
}
