// Stand-in for Minecraft's ResourceKey (the game supplies the real class): the key of a registry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
