// Stand-in for Minecraft's Biome (the game supplies the real class); the mod only passes it on.
package net.minecraft.world.level.biome;

public final class Biome {
}
