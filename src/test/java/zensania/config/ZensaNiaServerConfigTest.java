/*
 * Exercises the server config end to end: the mod is constructed and its configs loaded once,
 * while stderr and the freshly written file are captured for later checks. Each test starts from
 * defaults by deleting the file and reloading, then edits the TOML directly with night-config and
 * applies it in one of two ways: through reloadFromDisk, which logs itself as the command reload,
 * or by replaying Forge's own reload with the ModConfig kept from the Loading event. Decisions are
 * read through canGenerate, and placement through effectiveSpacing and effectiveSeparation. All
 * tests share the one config file and the static fields, so they rely on the per-test reset and
 * not on run order.
 */
package zensania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeEntry;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zensania.ZensaNiaMod;

/** Starts the mod as the example does, with its config under target/test-game/config/. */
class ZensaNiaServerConfigTest {
    private static final ResourceLocation HOUSE = new ResourceLocation("create_structures_arise", "createhouse");
    private static final ResourceLocation AIRDROP = new ResourceLocation("create_structures_arise", "createairdrop");
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    /**
     * All three heights are equal, and AIRDROP is allowed with this sample in the compatibility
     * loop, so the steep-terrain rule lets this sample through.
     */
    private static final ZensaNiaServerConfig.TerrainSample FLAT = new ZensaNiaServerConfig.TerrainSample(64, 64, 64);
    /**
     * Everything written to System.err while the mod was constructed and its config first loaded.
     */
    private static String startLog;
    /**
     * The config file as the first load wrote it, read before any test edits it.
     */
    private static String startFile;
    /**
     * Forge's ModConfig, caught from the Loading event so reloadByForge can replay Forge's reload.
     */
    private static ModConfig forgeConfig;

    @BeforeAll
    static void startMod() throws Exception {
        // Deleting first makes the load create the file from defaults, so startFile shows a fresh
        // file whatever an earlier run left behind.
        Files.deleteIfExists(ZensaNiaServerConfig.configPath());
        startLog = log(() -> {
            try {
                ModLoadingContext.get().constructMod(ZensaNiaMod.class);
                // The listener is added after construction but before loadConfigs, so it is
                // already on the bus when the Loading event is posted.
                FMLJavaModLoadingContext.get().getModEventBus().addListener(ZensaNiaServerConfigTest::keepForgeConfig);
                ModLoadingContext.get().loadConfigs();
            } catch (Exception exception) {
                // Runnable cannot throw checked exceptions, so a reflective or I/O failure fails
                // the start as an AssertionError.
                throw new AssertionError(exception);
            }
        });
        startFile = Files.readString(ZensaNiaServerConfig.configPath());
    }

    @BeforeEach
    void defaults() throws Exception {
        // Each test begins from defaults: the file edited by an earlier test is removed, and the
        // reload must still succeed with no file present.
        Files.deleteIfExists(ZensaNiaServerConfig.configPath());
        assertTrue(ZensaNiaServerConfig.reloadFromDisk());
    }

    @Test
    void startRegistersTheConfigAndListensForItsLoading() {
        // The normalised absolute path, the form the start log prints.
        String path = ZensaNiaServerConfig.configPath().toAbsolutePath().normalize().toString();
        // The registration line comes from the mod's constructor; the other two appear only once
        // loadConfigs has posted the Loading event.
        assertTrue(startLog.contains("Registered Create Structures Arise gameplay config at " + path), startLog);
        assertTrue(startLog.contains("config loaded from " + path), startLog);
        assertTrue(startLog.contains("Validated Create Structures Arise config from Forge loaded"), startLog);
    }

    @Test
    void loadingWritesEverySectionInOrderWithCommentsAndDefaults() {
        int last = -1;
        // Five fixed sections, then one per built-in structure named by the id's path (m_135815_),
        // in the iteration order of defaults().
        List<String> sections = new ArrayList<>(List.of("[global]", "[spawn_rates]", "[debug]", "[compatibility.brass_age]", "[compatibility.worldgen]"));
        ZensaNiaServerConfig.defaults().keySet().forEach(id -> sections.add("[structures." + id.m_135815_() + "]"));
        // 5 fixed sections + 28 structures (the size asserted for defaults() elsewhere) = 33.
        assertEquals(33, sections.size());
        // Each header must come after the previous one. A missing header gives -1 and also fails,
        // because last starts at -1 and later headers must lie beyond a found index.
        for (String section : sections) {
            int at = startFile.indexOf(section);
            assertTrue(at > last, section);
            last = at;
        }
        // This cuts the createhouse section off at the next header, which relies on
        // createlittleman following createhouse in the order of defaults().
        String house = startFile.substring(startFile.indexOf("[structures.createhouse]"), startFile.indexOf("[structures.createlittleman]"));
        assertTrue(house.contains("#Average chunk spacing for this structure"), house);
        // These are the built-in house values, the same 120/70 pair that effectiveSpacing is given
        // elsewhere in these tests.
        assertTrue(house.contains("spacing = 120") && house.contains("separation = 70") && house.contains("biome_blacklist = []"), house);
    }

    @Test
    void invalidValuesGoBackToTheirDefaults() throws Exception {
        set("structures.createhouse.weight", -1, "compatibility.brass_age.replacement_block", "  ", "global.spawn_multiplier", 5000.0);
        // Weight -1 is outside the allowed range, so it reads back as the default 1.
        assertEquals(1, ZensaNiaServerConfig.structure(HOUSE).weight());
        // A blank block id is invalid and goes back to minecraft:air.
        assertEquals("minecraft:air", ZensaNiaServerConfig.brassAgeCompatibility().replacementBlock());
        // With a multiplier of 2.0 the same call gives 71 in another test, so 120 here shows that
        // 5000.0 was reset to 1.0.
        assertEquals(120, ZensaNiaServerConfig.effectiveSpacing(HOUSE, 120, 70));
        String file = Files.readString(ZensaNiaServerConfig.configPath());
        // The corrections are written back into the file, not only used in memory.
        assertTrue(file.contains("replacement_block = \"minecraft:air\"") && file.contains("spawn_multiplier = 1.0"), file);
    }

    @Test
    void canGenerateGivesTheFirstFailingRuleInOrder() {
        // The biome's id is plains and it carries the forest tag, so it can match a list either by
        // id or by tag.
        BiomeEntry forestPlains = new BiomeEntry("minecraft:plains", "minecraft:is_forest");
        set("global.enabled", false, "global.spawn_multiplier", 0.0, "spawn_rates.global_structure_multiplier", 0.0,
                "structures.createhouse.enabled", false, "structures.createhouse.weight", 0,
                "structures.createhouse.dimension_whitelist", List.of("minecraft:the_nether"),
                "structures.createhouse.dimension_blacklist", List.of("minecraft:overworld"),
                "structures.createhouse.biome_whitelist", List.of("minecraft:desert"),
                "structures.createhouse.biome_blacklist", List.of("#minecraft:is_forest"));
        // Every rule fails at once here. Each assert shows the first failure, and the set after it
        // clears just that rule, walking the order from the global switches down to the biome
        // lists.
        assertEquals("global generation is disabled", reason(HOUSE, forestPlains, FLAT));
        set("global.enabled", true);
        assertEquals("global_spawn_multiplier is 0", reason(HOUSE, forestPlains, FLAT));
        set("global.spawn_multiplier", 1.0);
        assertEquals("global_structure_multiplier is 0", reason(HOUSE, forestPlains, FLAT));
        set("spawn_rates.global_structure_multiplier", 1.0);
        assertEquals("structure is disabled", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.enabled", true);
        assertEquals("structure weight is 0", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.weight", 1);
        assertEquals("dimension is not in dimension_whitelist", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.dimension_whitelist", List.of(" Minecraft:Overworld "));
        // The whitelist entry had spaces and capitals, yet the next rule is now the one reported,
        // so it matched minecraft:overworld.
        assertEquals("dimension is in dimension_blacklist", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.dimension_blacklist", List.of());
        assertEquals("biome is not in biome_whitelist", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.biome_whitelist", List.of("minecraft:plains"));
        // Plains is now whitelisted by id, but the blacklist's #minecraft:is_forest matches the
        // biome's tag; a leading # names a tag.
        assertEquals("biome is in biome_blacklist", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.biome_whitelist", List.of("#minecraft:is_forest"));
        // A whitelist may name a tag too; passing it still leaves the tag blacklist failing.
        assertEquals("biome is in biome_blacklist", reason(HOUSE, forestPlains, FLAT));
        set("structures.createhouse.biome_blacklist", List.of("minecraft:desert"));
        // With the blacklist naming only a biome this one is not, every rule passes.
        assertEquals("allowed: config allows generation", reason(HOUSE, forestPlains, FLAT));
    }

    @Test
    void invalidBiomeEntryIsSkippedWithAWarning() {
        set("structures.createhouse.biome_blacklist", List.of("Not An Id!", "minecraft:plains"));
        // The bad entry is skipped, and the valid entry after it still blocks plains.
        String log = log(() -> assertEquals("biome is in biome_blacklist", reason(HOUSE, new BiomeEntry("minecraft:plains"), FLAT)));
        // The warning shows the entry after lowercasing.
        assertTrue(log.contains("Ignoring invalid biome config entry 'not an id!'"), log);
    }

    @Test
    void idsOutsideTheDefaultsAreAlwaysAllowed() {
        set("global.enabled", false, "global.spawn_multiplier", 0.0);
        // Even with generation disabled globally and the multiplier at 0, an id outside defaults()
        // is passed through.
        assertEquals("allowed: not configured by Create Structures Arise",
                reason(new ResourceLocation("othermod", "tower"), new BiomeEntry("minecraft:plains"), FLAT));
    }

    @Test
    void airborneStructuresAvoidMountainTags() {
        // The airborne avoid tag blocks AIRDROP but not HOUSE, which isAirborneStructure reports
        // as not airborne.
        assertEquals("airborne structure blocked in mountain/extreme terrain biome",
                reason(AIRDROP, new BiomeEntry("minecraft:jagged_peaks", "create_structures_arise:airborne_structure_avoid_biomes"), FLAT));
        assertEquals("allowed: config allows generation",
                reason(HOUSE, new BiomeEntry("minecraft:jagged_peaks", "create_structures_arise:airborne_structure_avoid_biomes"), FLAT));
        // Each worldgen compatibility flag paired with the biome tag it governs.
        String[][] compatibility = {
                {"blacklist_tectonic_mountain_biomes", "airborne_structure_avoid_tectonic_biomes"},
                {"blacklist_terralith_mountain_biomes", "airborne_structure_avoid_terralith_biomes"},
                {"blacklist_biomes_o_plenty_mountain_biomes", "airborne_structure_avoid_biomes_o_plenty_biomes"}};
        for (String[] flagAndTag : compatibility) {
            // This biome carries only that flag's tag, so the flag alone decides the result.
            BiomeEntry biome = new BiomeEntry("othermod:crag", "create_structures_arise:" + flagAndTag[1]);
            set("compatibility.worldgen." + flagAndTag[0], true);
            // With the flag on, its tag blocks AIRDROP; with the flag off, the same biome allows
            // it.
            assertEquals("airborne structure blocked in mountain/extreme terrain biome", reason(AIRDROP, biome, FLAT), flagAndTag[0]);
            set("compatibility.worldgen." + flagAndTag[0], false);
            assertEquals("allowed: config allows generation", reason(AIRDROP, biome, FLAT), flagAndTag[0]);
        }
    }

    @Test
    void airborneStructuresAvoidSteepTerrainAboveTheLimit() {
        BiomeEntry plains = new BiomeEntry("minecraft:plains");
        // Only the max height differs between these two samples, 78 against 79, so under defaults
        // the limit falls exactly between them.
        assertEquals("allowed: config allows generation", reason(AIRDROP, plains, new ZensaNiaServerConfig.TerrainSample(70, 60, 78)));
        assertEquals("airborne structure blocked by steep terrain", reason(AIRDROP, plains, new ZensaNiaServerConfig.TerrainSample(70, 60, 79)));
        // With no sample, the steep-terrain rule is not applied.
        assertEquals("allowed: config allows generation", reason(AIRDROP, plains, null));
    }

    @Test
    void placementValuesFollowTheMultipliersAndWeight() {
        set("global.spawn_multiplier", 2.0, "structures.chocolate_pit.weight", 2);
        // Halving 120 would give 60, which is below the separation of 70; the expected 71 is one
        // more than the separation.
        assertEquals(71, ZensaNiaServerConfig.effectiveSpacing(HOUSE, 120, 70));
        // Separation is not scaled by the spawn multiplier.
        assertEquals(70, ZensaNiaServerConfig.effectiveSeparation(HOUSE, 70));
        ResourceLocation pit = new ResourceLocation("create_structures_arise", "chocolate_pit");
        assertEquals(2, ZensaNiaServerConfig.structure(pit).weight());
        // For the pit, 130 divided by multiplier 2 times weight 2 is 32.5, and 33 is expected.
        assertEquals(33, ZensaNiaServerConfig.effectiveSpacing(pit, 130, 10));
        ResourceLocation other = new ResourceLocation("othermod", "tower");
        // An id outside defaults() gets this fixed config rather than null.
        assertEquals(new ZensaNiaServerConfig.StructureConfig(true, 1, 1, 0, List.of(), List.of(), List.of(), List.of()), ZensaNiaServerConfig.structure(other));
        // Its spacing still follows the spawn multiplier, starting from the pair the caller
        // passes: 40 / 2 = 20.
        assertEquals(20, ZensaNiaServerConfig.effectiveSpacing(other, 40, 10));
        assertEquals(10, ZensaNiaServerConfig.effectiveSeparation(other, 10));
        set("spawn_rates.global_structure_multiplier", 0.0);
        // A structure multiplier of 0 leaves spacing at the built-in 120, even with the spawn
        // multiplier at 2.0.
        assertEquals(120, ZensaNiaServerConfig.effectiveSpacing(HOUSE, 120, 70));
    }

    @Test
    void anInvalidSpacingPairFallsBackToTheBuiltInPairWithAWarning() {
        // Equal spacing and separation is rejected, and so is a darkcastle spacing of 5.
        String log = log(() -> set("structures.createhouse.spacing", 10, "structures.createhouse.separation", 10, "structures.darkcastle.spacing", 5));
        assertTrue(log.contains("Invalid spacing/separation for create_structures_arise:createhouse in live config: spacing=10 separation=10"), log);
        assertTrue(log.contains("Invalid spacing/separation for create_structures_arise:darkcastle"), log);
        // These warnings come from the reload's validation, which names its source as command
        // reload.
        assertTrue(log.contains("Validated Create Structures Arise config from command reload"), log);
        // The bad pair is replaced by the built-in 120/70, and for a configured id the result
        // comes from that pair, not from the 5/4 the caller passes.
        assertEquals(120, ZensaNiaServerConfig.structure(HOUSE).spacing());
        assertEquals(120, ZensaNiaServerConfig.effectiveSpacing(HOUSE, 5, 4));
        assertEquals(70, ZensaNiaServerConfig.effectiveSeparation(HOUSE, 4));
    }

    @Test
    void reloadFromDiskAppliesAnEditAtOnce() {
        assertFalse(ZensaNiaServerConfig.logBlocked());
        set("debug.log_blocked", true);
        // The new value shows on the very next read, without any Forge event.
        assertTrue(ZensaNiaServerConfig.logBlocked());
    }

    @Test
    void reloadFromDiskReturnsFalseWhenTheFileCannotBeOpened() throws Exception {
        set("debug.log_allowed", true);
        Path path = ZensaNiaServerConfig.configPath();
        Files.delete(path);
        // Replacing the file with a directory of the same name makes opening it fail.
        Files.createDirectory(path);
        try {
            String log = log(() -> assertFalse(ZensaNiaServerConfig.reloadFromDisk()));
            assertTrue(log.contains("Failed to reload Create Structures Arise config from " + path.toAbsolutePath().normalize()), log);
            // The failed reload leaves in place the values from the last good one.
            assertTrue(ZensaNiaServerConfig.logAllowed());
        } finally {
            // This removes the directory even if an assert failed, leaving the path free for the
            // next test's file.
            Files.delete(path);
        }
    }

    @Test
    void forgeReloadingOfThisConfigValidatesAndGoesBackToForgesData() {
        // This replays Forge's reload with the file unchanged; the mod logs the reload and
        // validates again.
        String log = log(ZensaNiaServerConfigTest::reloadByForge);
        assertTrue(log.contains("config reloaded from") && log.contains("Validated Create Structures Arise config from Forge reloaded"), log);
        // Written only to the file; no reloadFromDisk follows.
        write("debug.log_blocked", true);
        reloadByForge();
        // The change appears only after Forge re-reads its own data and posts Reloading, so on
        // that event the mod reads Forge's data.
        assertTrue(ZensaNiaServerConfig.logBlocked());
    }

    @Test
    void forgeReloadingOfOtherConfigsChangesNothing() {
        String log = log(() -> {
            // The first event has the same spec but another mod id, and the second has this mod id
            // but another file name; neither may produce a log line.
            post(new ModConfig(ZensaNiaServerConfig.SPEC, "othermod", ZensaNiaServerConfig.FILE_NAME));
            post(new ModConfig(ZensaNiaServerConfig.SPEC, "create_structures_arise", "othermod-server.toml"));
        });
        assertEquals("", log);
        ZensaNiaServerConfig.SPEC.save();
    }

    @Test
    void settingsForTheOtherPartsReadTheLiveFile() {
        set("compatibility.worldgen.check_radius", 64, "compatibility.worldgen.avoid_steep_terrain", false,
                "compatibility.brass_age.replacement_block", "minecraft:stone", "debug.log_allowed", true);
        assertEquals(64, ZensaNiaServerConfig.checkRadius());
        // Only check_radius and avoid_steep_terrain were changed in this section, so the other
        // fields of the record are the defaults.
        assertEquals(new ZensaNiaServerConfig.WorldgenCompatibilityConfig(true, false, 18, 64, true, true, true), ZensaNiaServerConfig.worldgenCompatibility());
        assertEquals(new ZensaNiaServerConfig.BrassAgeCompatibilityConfig(false, false, true, "minecraft:stone"), ZensaNiaServerConfig.brassAgeCompatibility());
        assertTrue(ZensaNiaServerConfig.logAllowed());
        // 28 built-in structures, matching the structure sections counted earlier.
        assertEquals(28, ZensaNiaServerConfig.defaults().size());
        assertTrue(ZensaNiaServerConfig.isAirborneStructure(AIRDROP));
        assertFalse(ZensaNiaServerConfig.isAirborneStructure(HOUSE));
    }

    /** Writes the values into the config file, then applies it as the command reload does. */
    private static void set(Object... pathsAndValues) {
        write(pathsAndValues);
        // Asserting here makes a failed reload fail the test that caused it.
        assertTrue(ZensaNiaServerConfig.reloadFromDisk());
    }

    /**
     * Values at even indexes are dotted paths, which night-config splits into nested sections, and
     * an odd count throws at the last pair. The file is saved but not applied to the mod.
     */
    private static void write(Object... pathsAndValues) {
        try (CommentedFileConfig file = CommentedFileConfig.of(ZensaNiaServerConfig.configPath())) {
            // Loading first keeps every value not named here as it was in the file.
            file.load();
            for (int i = 0; i < pathsAndValues.length; i += 2) {
                file.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
            }
            file.save();
        }
    }

    /**
     * Always asks for the overworld and passes the one BiomeEntry twice, since it stands for both
     * the biome and its registry. An allowed decision gets a prefix so each assert can tell
     * allowed from blocked.
     */
    private static String reason(ResourceLocation structure, BiomeEntry biome, ZensaNiaServerConfig.TerrainSample sample) {
        ZensaNiaServerConfig.BlockDecision decision = ZensaNiaServerConfig.canGenerate(structure, OVERWORLD, biome, biome, sample);
        return decision.allowed() ? "allowed: " + decision.reason() : decision.reason();
    }

    private static void keepForgeConfig(ModConfigEvent.Loading event) {
        // Keeps the ModConfig carried by the Loading event.
        forgeConfig = event.getConfig();
    }

    /** Forge's watcher: reads the changed file into its own config data, then posts Reloading. */
    private static void reloadByForge() {
        ((CommentedFileConfig) forgeConfig.getConfigData()).load();
        // Posts the ModConfig kept at loading, as Forge would after re-reading the file.
        post(forgeConfig);
    }

    private static void post(ModConfig config) {
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
    }

    /**
     * Swaps System.err for a buffer while the action runs and returns what was written there; the
     * log checks read the mod's messages from this capture.
     */
    private static String log(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // This restores the real stream even when an assert inside the action throws.
            System.setErr(original);
        }
        return out.toString();
    }
}
