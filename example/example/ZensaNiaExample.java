// The example start: does Forge's part (constructs the mod, loads its config), then asks what
// world generation asks for one structure, dimension, biome and terrain sample.
package example;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeEntry;
import net.minecraftforge.fml.ModLoadingContext;

import zensania.ZensaNiaMod;
import zensania.config.ZensaNiaServerConfig;

public final class ZensaNiaExample {
    private ZensaNiaExample() {
    }

    public static void main(String[] args) throws Exception {
        // Six arguments are required; anything after the sixth is read as biome tags.
        if (args.length < 6) {
            System.err.println("usage: <structure id> <dimension id> <biome id> <centre height> <min height> <max height> [biome tag id ...]");
            System.exit(2);
        }
        // Construct first so the mod registers its config under its mod id, then load so
        // canGenerate reads the file's values.
        ModLoadingContext.get().constructMod(ZensaNiaMod.class);
        ModLoadingContext.get().loadConfigs();

        ResourceLocation structure = new ResourceLocation(args[0]);
        // Arguments from index 6 on become the biome's tags; with exactly six arguments,
        // copyOfRange gives an empty array and the biome has no tags.
        BiomeEntry biome = new BiomeEntry(args[2], Arrays.copyOfRange(args, 6, args.length));
        // Heights in the order centre, min, max, as in the usage line.
        ZensaNiaServerConfig.TerrainSample sample = new ZensaNiaServerConfig.TerrainSample(
                Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
        // The same entry is passed twice, as the biome and as the registry that names it.
        ZensaNiaServerConfig.BlockDecision decision = ZensaNiaServerConfig.canGenerate(structure, new ResourceLocation(args[1]), biome, biome, sample);
        System.out.println((decision.allowed() ? "allowed: " : "blocked: ") + decision.reason());

        // Spacing is printed only for built-in ids, with their own built-in pair as the input.
        ZensaNiaServerConfig.StructureDefaults builtIn = ZensaNiaServerConfig.defaults().get(structure);
        if (builtIn != null) {
            System.out.println("spacing " + ZensaNiaServerConfig.effectiveSpacing(structure, builtIn.spacing(), builtIn.separation())
                    + ", separation " + ZensaNiaServerConfig.effectiveSeparation(structure, builtIn.separation()));
        }
    }
}
