/*
 * Defines and reads this mod's gameplay config as a Forge COMMON config, covering global switches
 * and multipliers, debug flags, Brass Age and worldgen compatibility options, and a per-structure
 * section for each entry of the built-in defaults table. The static initializer builds one
 * ForgeConfigSpec, and while doing so it records the value handles of every structure in
 * STRUCTURE_VALUES. Public accessors read the live values on each call through small helpers that
 * log every read at debug level, so callers get a fresh snapshot after a reload. canGenerate
 * applies the global, per-structure and airborne-terrain rules in a fixed order and returns the
 * first block it hits. reloadFromDisk can point SPEC at a file config it opened itself, and later
 * Forge load or reload events point it back, with both paths synchronized on the class.
 */
package zensania.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import zensania.ZensaNiaMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ZensaNiaServerConfig {
    /**
     * Used for Forge registration, for configPath and for the file-name match in isOurConfig, so
     * those three stay in step only through this constant.
     */
    public static final String FILE_NAME = "create_structures_arise-server.toml";
    public static final ForgeConfigSpec SPEC;
    /**
     * Must stay declared above the static block, because Java runs static initializers in text
     * order and Values reads DEFAULTS while building the spec; declared lower, it would still be
     * null there. Its insertion order also sets the order of the structure sections.
     */
    private static final Map<ResourceLocation, StructureDefaults> DEFAULTS = createDefaults();
    /**
     * Only these three ids get the mountain-biome and steep-terrain checks in canGenerate. Each is
     * in the mod namespace through id(), so they match keys of DEFAULTS.
     */
    private static final Set<ResourceLocation> AIRBORNE_STRUCTURES = Set.of(
            id("createairdrop"),
            id("createminiskyvillage"),
            id("pillagersteampunkairship")
    );
    /**
     * The first tag is tested whenever mountain avoidance is on, and the other three only when
     * their own compatibility flag is also true; see isBlockedAirborneBiome.
     */
    private static final TagKey<Biome> AIRBORNE_MOUNTAIN_BIOMES = biomeTag("airborne_structure_avoid_biomes");
    private static final TagKey<Biome> AIRBORNE_TECTONIC_MOUNTAIN_BIOMES = biomeTag("airborne_structure_avoid_tectonic_biomes");
    private static final TagKey<Biome> AIRBORNE_TERRALITH_MOUNTAIN_BIOMES = biomeTag("airborne_structure_avoid_terralith_biomes");
    private static final TagKey<Biome> AIRBORNE_BIOMES_O_PLENTY_MOUNTAIN_BIOMES = biomeTag("airborne_structure_avoid_biomes_o_plenty_biomes");

    /**
     * Holds the spec handles for every non-structure option; read only through the read helpers so
     * each access is logged.
     */
    private static final Values VALUES;
    /**
     * One entry per DEFAULTS key, in the same order, wrapping the map that the Values constructor
     * fills.
     */
    private static final Map<ResourceLocation, StructureValues> STRUCTURE_VALUES;
    /**
     * The file config opened by the last successful reloadFromDisk and currently backing SPEC, or
     * null while SPEC uses Forge's own data. Only reloadFromDisk and handleForgeConfigEvent touch
     * it, and both are synchronized on the class.
     */
    private static CommentedFileConfig commandReloadConfig;

    static {
        // Values must run before build(), since it both defines every option on the builder and
        // fills the structures map; build() then freezes the spec with all of them.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        Map<ResourceLocation, StructureValues> structures = new LinkedHashMap<>();
        VALUES = new Values(builder, structures);
        STRUCTURE_VALUES = Collections.unmodifiableMap(structures);
        SPEC = builder.build();
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ZensaNiaServerConfig() {
    }

    /**
     * Registers the spec as COMMON under FILE_NAME and listens for load and reload events, which
     * handleForgeConfigEvent filters by mod id and file name. Call it once during mod construction
     * with the mod event bus.
     */
    public static void register(IEventBus modEventBus) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, FILE_NAME);
        modEventBus.addListener(ZensaNiaServerConfig::onConfigLoading);
        modEventBus.addListener(ZensaNiaServerConfig::onConfigReloading);
        ZensaNiaMod.LOGGER.info("Registered Create Structures Arise gameplay config at {}", configPath().toAbsolutePath().normalize());
    }

    /**
     * Resolves FILE_NAME inside Forge's config directory; used by reloadFromDisk, by log messages
     * and as the fallback path when a Forge event gives none.
     */
    public static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Reloads the file outside Forge's own cycle: it opens the file with autosave and whole-file
     * replace writing, loads it, points SPEC at it, writes it back through SPEC, swaps it into
     * commandReloadConfig, closes the previous one and validates. Returns true on success; on any
     * exception it closes the newly opened config, logs the error and returns false.
     */
    public static synchronized boolean reloadFromDisk() {
        CommentedFileConfig loaded = null;
        try {
            Path path = configPath();
            // Creating the config directory first means a fresh install without one does not fail
            // when the builder opens the file.
            Files.createDirectories(path.getParent());
            loaded = CommentedFileConfig.builder(path)
                    .sync()
                    .preserveInsertionOrder()
                    .autosave()
                    .writingMode(WritingMode.REPLACE)
                    .build();
            loaded.load();

            // From here on, reads through VALUES and STRUCTURE_VALUES are meant to come from the
            // freshly loaded data rather than Forge's copy.
            SPEC.setConfig(loaded);
            SPEC.save();

            // The new object is stored before the old one is closed, and the identity check stops
            // the code from closing the config it has just installed.
            CommentedFileConfig previous = commandReloadConfig;
            commandReloadConfig = loaded;
            if (previous != null && previous != loaded) {
                previous.close();
            }
            // Runs after the swap so any spacing/separation warnings describe the values now in
            // use.
            validateLiveConfig("command reload", path);
            return true;
        } catch (Exception exception) {
            if (loaded != null) {
                loaded.close();
            }
            ZensaNiaMod.LOGGER.error("Failed to reload Create Structures Arise config from {}", configPath().toAbsolutePath().normalize(), exception);
            return false;
        }
    }

    /**
     * The table is unmodifiable, so callers can read it but cannot change it.
     */
    public static Map<ResourceLocation, StructureDefaults> defaults() {
        return DEFAULTS;
    }

    public static boolean isAirborneStructure(ResourceLocation structureId) {
        return AIRBORNE_STRUCTURES.contains(structureId);
    }

    /**
     * Returns a snapshot of one structure's settings with lists already trimmed and lowercased.
     * STRUCTURE_VALUES holds every DEFAULTS key, so an id missing here is missing from DEFAULTS
     * too and fromDefaults receives null: enabled, weight 1, spacing 1, separation 0 and empty
     * lists.
     */
    public static StructureConfig structure(ResourceLocation structureId) {
        StructureValues values = STRUCTURE_VALUES.get(structureId);
        if (values == null) {
            return StructureConfig.fromDefaults(DEFAULTS.get(structureId));
        }
        // Weight, spacing and separation are resolved together so that an invalid
        // spacing/separation pair is swapped for the structure's default pair instead of being
        // returned.
        ResolvedStructureConfig resolved = resolveStructure(structureId, values, values.defaults().spacing(), values.defaults().separation());
        return new StructureConfig(
                readBoolean(path(structureId, "enabled"), values.enabled()),
                resolved.weight(),
                resolved.spacing(),
                resolved.separation(),
                readStringList(path(structureId, "dimension_whitelist"), values.dimensionWhitelist()),
                readStringList(path(structureId, "dimension_blacklist"), values.dimensionBlacklist()),
                readStringList(path(structureId, "biome_whitelist"), values.biomeWhitelist()),
                readStringList(path(structureId, "biome_blacklist"), values.biomeBlacklist())
        );
    }

    /**
     * Divides the resolved spacing by both global multipliers times the weight, with weight 0
     * counted as 1, then keeps it above separation. Example: spacing 90 and separation 30 with
     * multiplier 2 gives 45; with multiplier 4, 22.5 rounds to 23 and is raised to 31. Configured
     * entries always carry defaults, so the fallback arguments only shape the result for ids
     * without an entry, which get weight 1 and are not checked.
     */
    public static int effectiveSpacing(ResourceLocation structureId, int fallbackSpacing, int fallbackSeparation) {
        StructureValues values = STRUCTURE_VALUES.get(structureId);
        ResolvedStructureConfig config = values != null
                ? resolveStructure(structureId, values, fallbackSpacing, fallbackSeparation)
                : new ResolvedStructureConfig(1, fallbackSpacing, fallbackSeparation);
        double multiplier = globalSpawnMultiplier() * globalStructureMultiplier() * Math.max(1, config.weight());
        // A zero multiplier would divide by zero, so the unscaled spacing is kept; canGenerate
        // blocks generation in that case anyway.
        if (multiplier <= 0.0D) {
            return Math.max(config.separation() + 1, config.spacing());
        }
        int scaled = (int) Math.round(config.spacing() / multiplier);
        return Math.max(config.separation() + 1, Math.max(1, scaled));
    }

    /**
     * Separation is never scaled by the multipliers. For configured ids it is resolved exactly as
     * effectiveSpacing resolves it, so effectiveSpacing stays at least one above it.
     */
    public static int effectiveSeparation(ResourceLocation structureId, int fallbackSeparation) {
        StructureValues values = STRUCTURE_VALUES.get(structureId);
        if (values == null) {
            return fallbackSeparation;
        }
        return resolveStructure(structureId, values, values.defaults().spacing(), fallbackSeparation).separation();
    }

    /**
     * Returns the first failing rule in this order: global switch, both multipliers, structure
     * switch, weight, dimension lists, biome lists, then the airborne checks. Unconfigured ids are
     * always allowed. Dimension entries are compared with dimensionId.toString() after being
     * lowercased, and a dimension in both lists passes the whitelist and is then blocked by the
     * blacklist.
     */
    public static BlockDecision canGenerate(
            ResourceLocation structureId,
            ResourceLocation dimensionId,
            Holder<Biome> biome,
            Registry<Biome> biomeRegistry,
            TerrainSample terrainSample
    ) {
        StructureValues values = STRUCTURE_VALUES.get(structureId);
        if (values == null) {
            return BlockDecision.allow("not configured by Create Structures Arise");
        }

        // Read before the global checks, so every configured call logs these per-structure reads
        // even when a global rule then blocks.
        StructureConfig config = structure(structureId);
        if (!globalEnabled()) {
            return BlockDecision.block("global generation is disabled");
        }
        // Both multipliers are limited to 0–1000 by the spec, so these checks fire only at exactly
        // 0.
        if (globalSpawnMultiplier() <= 0.0D) {
            return BlockDecision.block("global_spawn_multiplier is 0");
        }
        if (globalStructureMultiplier() <= 0.0D) {
            return BlockDecision.block("global_structure_multiplier is 0");
        }
        if (!config.enabled()) {
            return BlockDecision.block("structure is disabled");
        }
        if (config.weight() == 0) {
            return BlockDecision.block("structure weight is 0");
        }
        if (!config.dimensionWhitelist().isEmpty() && !config.dimensionWhitelist().contains(dimensionId.toString())) {
            return BlockDecision.block("dimension is not in dimension_whitelist");
        }
        if (config.dimensionBlacklist().contains(dimensionId.toString())) {
            return BlockDecision.block("dimension is in dimension_blacklist");
        }
        // An empty whitelist allows every biome, which is why it is tested for emptiness before
        // matching; an empty blacklist matches nothing in matchesBiomeList.
        if (!config.biomeWhitelist().isEmpty() && !matchesBiomeList(config.biomeWhitelist(), biome, biomeRegistry)) {
            return BlockDecision.block("biome is not in biome_whitelist");
        }
        if (matchesBiomeList(config.biomeBlacklist(), biome, biomeRegistry)) {
            return BlockDecision.block("biome is in biome_blacklist");
        }
        if (AIRBORNE_STRUCTURES.contains(structureId)) {
            WorldgenCompatibilityConfig compatibility = worldgenCompatibility();
            if (compatibility.avoidMountainBiomesForAirborneStructures() && isBlockedAirborneBiome(biome, compatibility)) {
                return BlockDecision.block("airborne structure blocked in mountain/extreme terrain biome");
            }
            // A null sample skips the steep check. The comparison is strict: with a maximum of 18,
            // heights 64 to 82 give 18 and pass, while 64 to 83 give 19 and block.
            if (compatibility.avoidSteepTerrain() && terrainSample != null && terrainSample.heightDifference() > compatibility.maxAllowedHeightDifference()) {
                return BlockDecision.block("airborne structure blocked by steep terrain");
            }
        }
        return BlockDecision.allow("config allows generation");
    }

    /**
     * Both debug flags are only returned here; nothing else in this class reads them.
     */
    public static boolean logBlocked() {
        return readBoolean("debug.log_blocked", VALUES.logBlocked);
    }

    public static boolean logAllowed() {
        return readBoolean("debug.log_allowed", VALUES.logAllowed);
    }

    /**
     * Builds a new record on every call, so a caller that keeps one will not see later reloads.
     */
    public static BrassAgeCompatibilityConfig brassAgeCompatibility() {
        return new BrassAgeCompatibilityConfig(
                readBoolean("compatibility.brass_age.remove_brass_age_machines", VALUES.removeBrassAgeMachines),
                readBoolean("compatibility.brass_age.remove_brass_age_decorations", VALUES.removeBrassAgeDecorations),
                readBoolean("compatibility.brass_age.replace_missing_brass_age_blocks", VALUES.replaceMissingBrassAgeBlocks),
                readString("compatibility.brass_age.replacement_block", VALUES.replacementBlock)
        );
    }

    /**
     * Read again on every airborne check in canGenerate, so a reload takes effect on the next
     * decision.
     */
    public static WorldgenCompatibilityConfig worldgenCompatibility() {
        return new WorldgenCompatibilityConfig(
                readBoolean("compatibility.worldgen.avoid_mountain_biomes_for_airborne_structures", VALUES.avoidMountainBiomesForAirborneStructures),
                readBoolean("compatibility.worldgen.avoid_steep_terrain", VALUES.avoidSteepTerrain),
                readInt("compatibility.worldgen.max_allowed_height_difference", VALUES.maxAllowedHeightDifference),
                readInt("compatibility.worldgen.check_radius", VALUES.checkRadius),
                readBoolean("compatibility.worldgen.blacklist_tectonic_mountain_biomes", VALUES.blacklistTectonicMountainBiomes),
                readBoolean("compatibility.worldgen.blacklist_terralith_mountain_biomes", VALUES.blacklistTerralithMountainBiomes),
                readBoolean("compatibility.worldgen.blacklist_biomes_o_plenty_mountain_biomes", VALUES.blacklistBiomesOPlentyMountainBiomes)
        );
    }

    /**
     * canGenerate does not use the radius; it only receives a TerrainSample that is already built.
     */
    public static int checkRadius() {
        return readInt("compatibility.worldgen.check_radius", VALUES.checkRadius);
    }

    /**
     * Both listeners pass the verb that is used in the log line and in the validation source
     * label.
     */
    private static void onConfigLoading(ModConfigEvent.Loading event) {
        handleForgeConfigEvent("loaded", event.getConfig());
    }

    private static void onConfigReloading(ModConfigEvent.Reloading event) {
        handleForgeConfigEvent("reloaded", event.getConfig());
    }

    /**
     * Synchronized on the class like reloadFromDisk, so a command reload and a Forge event cannot
     * interleave their changes to commandReloadConfig and SPEC.
     */
    private static synchronized void handleForgeConfigEvent(String action, ModConfig config) {
        if (!isOurConfig(config)) {
            return;
        }
        // When Forge loads or reloads its own data, a config opened by reloadFromDisk is closed
        // and forgotten unless it is the same object Forge now reports, and SPEC goes back to
        // Forge's data so later file edits reach the reads.
        if (commandReloadConfig != null && commandReloadConfig != config.getConfigData()) {
            SPEC.setConfig(config.getConfigData());
            commandReloadConfig.close();
            commandReloadConfig = null;
        }
        // Forge may report no full path; the log line and validation then fall back to configPath.
        Path fullPath = config.getFullPath();
        ZensaNiaMod.LOGGER.info(
                "Create Structures Arise config {} from {}. This Forge COMMON config is the active gameplay config on dedicated servers.",
                action,
                fullPath != null ? fullPath.toAbsolutePath().normalize() : configPath().toAbsolutePath().normalize()
        );
        validateLiveConfig("Forge " + action, fullPath != null ? fullPath : configPath());
    }

    /**
     * The mod id and the file name must both match, so other configs of this mod, or other mods'
     * configs, are ignored.
     */
    private static boolean isOurConfig(ModConfig config) {
        return "create_structures_arise".equals(config.getModId())
                && FILE_NAME.equals(config.getFileName());
    }

    private static boolean globalEnabled() {
        return readBoolean("global.enabled", VALUES.globalEnabled);
    }

    private static double globalSpawnMultiplier() {
        return readDouble("global.spawn_multiplier", VALUES.globalSpawnMultiplier);
    }

    private static double globalStructureMultiplier() {
        return readDouble("spawn_rates.global_structure_multiplier", VALUES.globalStructureMultiplier);
    }

    /**
     * Reads the three numbers and, when spacing is not above separation, logs a warning and uses
     * the default pair instead. Example: createairdrop set to spacing 20 and separation 30
     * resolves to 90/30, and so does 30/30. Every default pair has spacing above separation, so a
     * configured result always does too. The warning repeats on every call until the file is
     * fixed, and weight is passed through unchecked apart from the spec's lower bound of 0.
     */
    private static ResolvedStructureConfig resolveStructure(ResourceLocation structureId, StructureValues values, int fallbackSpacing, int fallbackSeparation) {
        int weight = readInt(path(structureId, "weight"), values.weight());
        int spacing = readInt(path(structureId, "spacing"), values.spacing());
        int separation = readInt(path(structureId, "separation"), values.separation());
        if (spacing <= separation) {
            StructureDefaults defaults = values.defaults();
            int defaultSpacing = defaults != null ? defaults.spacing() : fallbackSpacing;
            int defaultSeparation = defaults != null ? defaults.separation() : fallbackSeparation;
            ZensaNiaMod.LOGGER.warn(
                    "Invalid spacing/separation for {} in live config: spacing={} separation={}. Using defaults {} / {} until the config is fixed.",
                    structureId,
                    spacing,
                    separation,
                    defaultSpacing,
                    defaultSeparation
            );
            spacing = defaultSpacing;
            separation = defaultSeparation;
        }
        return new ResolvedStructureConfig(weight, spacing, separation);
    }

    /**
     * The resolved values are thrown away; the loop runs only for the warnings resolveStructure
     * logs, in DEFAULTS order.
     */
    private static void validateLiveConfig(String source, Path path) {
        for (Map.Entry<ResourceLocation, StructureValues> entry : STRUCTURE_VALUES.entrySet()) {
            resolveStructure(entry.getKey(), entry.getValue(), entry.getValue().defaults().spacing(), entry.getValue().defaults().separation());
        }
        ZensaNiaMod.LOGGER.info("Validated Create Structures Arise config from {} at {}", source, path.toAbsolutePath().normalize());
    }

    /**
     * && binds tighter than ||, so each of the last three tags counts only when its flag is true,
     * and the first tag counts regardless of those flags.
     */
    private static boolean isBlockedAirborneBiome(Holder<Biome> biome, WorldgenCompatibilityConfig compatibility) {
        return biome.m_203656_(AIRBORNE_MOUNTAIN_BIOMES)
                || compatibility.blacklistTectonicMountainBiomes() && biome.m_203656_(AIRBORNE_TECTONIC_MOUNTAIN_BIOMES)
                || compatibility.blacklistTerralithMountainBiomes() && biome.m_203656_(AIRBORNE_TERRALITH_MOUNTAIN_BIOMES)
                || compatibility.blacklistBiomesOPlentyMountainBiomes() && biome.m_203656_(AIRBORNE_BIOMES_O_PLENTY_MOUNTAIN_BIOMES);
    }

    /**
     * Returns true on the first entry that matches and false for an empty list. Entries starting
     * with '#' become a TagKey over Registries.f_256952_ tested with m_203656_; others are
     * compared with the id that biomeRegistry.m_7981_ returns for biome.m_203334_(). An entry with
     * no namespace, such as "plains", gets the "minecraft" namespace from ResourceLocation.
     */
    private static boolean matchesBiomeList(List<String> entries, Holder<Biome> biome, Registry<Biome> biomeRegistry) {
        for (String entry : entries) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                if (trimmed.startsWith("#")) {
                    ResourceLocation tagId = new ResourceLocation(trimmed.substring(1));
                    if (biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, tagId))) {
                        return true;
                    }
                    continue;
                }

                ResourceLocation biomeId = new ResourceLocation(trimmed);
                if (!biomeRegistry.m_7981_(biome.m_203334_()).equals(biomeId)) {
                    continue;
                }
                return true;
            } catch (Exception exception) {
                ZensaNiaMod.LOGGER.warn("Ignoring invalid biome config entry '{}'", trimmed);
            }
        }
        return false;
    }

    /**
     * The path string only labels the debug log line; the value always comes from the handle, so a
     * wrong path changes the log and not the value.
     */
    private static boolean readBoolean(String path, ForgeConfigSpec.BooleanValue value) {
        boolean result = value.get();
        logRead(path, result);
        return result;
    }

    private static int readInt(String path, ForgeConfigSpec.IntValue value) {
        int result = value.get();
        logRead(path, result);
        return result;
    }

    private static double readDouble(String path, ForgeConfigSpec.DoubleValue value) {
        double result = value.get();
        logRead(path, result);
        return result;
    }

    private static String readString(String path, ForgeConfigSpec.ConfigValue<String> value) {
        String result = value.get();
        logRead(path, result);
        return result;
    }

    /**
     * Drops null and blank entries and trims and lowercases the rest with Locale.ROOT, so case
     * mapping does not depend on the server locale. Example: ["  Minecraft:Overworld ", ""]
     * becomes ["minecraft:overworld"]. The result is immutable.
     */
    private static List<String> readStringList(String path, ForgeConfigSpec.ConfigValue<List<? extends String>> value) {
        List<? extends String> raw = value.get();
        logRead(path, raw);
        List<String> result = new ArrayList<>();
        for (String entry : raw) {
            if (entry != null && !entry.trim().isEmpty()) {
                result.add(entry.trim().toLowerCase(Locale.ROOT));
            }
        }
        return List.copyOf(result);
    }

    private static void logRead(String path, Object value) {
        ZensaNiaMod.LOGGER.debug("CSA config read: {} = {}", path, value);
    }

    /**
     * Builds the same "structures.<id path>.<key>" layout that Values pushes, but it is used only
     * for log output.
     */
    private static String path(ResourceLocation structureId, String key) {
        return "structures." + structureId.m_135815_() + "." + key;
    }

    /**
     * Twenty-eight entries, each with weight 1 and spacing above separation; resolveStructure
     * relies on that when it falls back to a default pair. Their order is the order of the
     * structure sections in the file.
     */
    private static Map<ResourceLocation, StructureDefaults> createDefaults() {
        Map<ResourceLocation, StructureDefaults> defaults = new LinkedHashMap<>();
        add(defaults, "chocolate_pit", 1, 130, 10);
        add(defaults, "create_bastion", 1, 100, 10);
        add(defaults, "create_copper_statue", 1, 90, 15);
        add(defaults, "create_dungeon_base", 1, 200, 4);
        add(defaults, "create_ruined_castle", 1, 90, 15);
        add(defaults, "createairdrop", 1, 90, 30);
        add(defaults, "createcontainer", 1, 120, 30);
        add(defaults, "createcushercrane", 1, 120, 15);
        add(defaults, "createdesertwell", 1, 120, 2);
        add(defaults, "createfluidtank", 1, 90, 30);
        add(defaults, "createhouse", 1, 120, 70);
        add(defaults, "createlittleman", 1, 120, 15);
        add(defaults, "createlosttrainstation", 1, 90, 30);
        add(defaults, "createminiskyvillage", 1, 120, 22);
        add(defaults, "createmonsterroom", 1, 90, 2);
        add(defaults, "createoldruine", 1, 90, 15);
        add(defaults, "createpickaxestatue", 1, 90, 15);
        add(defaults, "createwitchhut", 1, 120, 2);
        add(defaults, "crimsite_tower", 1, 150, 2);
        add(defaults, "darkcastle", 1, 100, 70);
        add(defaults, "deadlordshouse", 1, 50, 15);
        add(defaults, "honey_pit", 1, 130, 10);
        add(defaults, "minetrain", 1, 100, 20);
        add(defaults, "obsidiantemple", 1, 60, 15);
        add(defaults, "pillager_boat", 1, 150, 70);
        add(defaults, "pillagersteampunkairship", 1, 150, 50);
        add(defaults, "towerofochrum", 1, 180, 10);
        add(defaults, "windmill", 1, 90, 10);
        return Collections.unmodifiableMap(defaults);
    }

    /**
     * A repeated id would replace the earlier entry in the map, leaving a single section for it.
     */
    private static void add(Map<ResourceLocation, StructureDefaults> defaults, String id, int weight, int spacing, int separation) {
        ResourceLocation structureId = id(id);
        defaults.put(structureId, new StructureDefaults(structureId, weight, spacing, separation));
    }

    /**
     * The namespace matches the mod id that isOurConfig checks.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("create_structures_arise", path);
    }

    /**
     * Tags are created in the mod namespace on Registries.f_256952_, the same registry key that
     * matchesBiomeList uses for '#' entries.
     */
    private static TagKey<Biome> biomeTag(String path) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("create_structures_arise", path));
    }

    /**
     * Defines every option on the builder in section order and keeps the handles. Each push must
     * be matched by a pop of the same depth, or later keys would land in the wrong section.
     */
    private static final class Values {
        private final ForgeConfigSpec.BooleanValue globalEnabled;
        private final ForgeConfigSpec.DoubleValue globalSpawnMultiplier;
        private final ForgeConfigSpec.DoubleValue globalStructureMultiplier;
        private final ForgeConfigSpec.BooleanValue logBlocked;
        private final ForgeConfigSpec.BooleanValue logAllowed;
        private final ForgeConfigSpec.BooleanValue removeBrassAgeMachines;
        private final ForgeConfigSpec.BooleanValue removeBrassAgeDecorations;
        private final ForgeConfigSpec.BooleanValue replaceMissingBrassAgeBlocks;
        private final ForgeConfigSpec.ConfigValue<String> replacementBlock;
        private final ForgeConfigSpec.BooleanValue avoidMountainBiomesForAirborneStructures;
        private final ForgeConfigSpec.BooleanValue avoidSteepTerrain;
        private final ForgeConfigSpec.IntValue maxAllowedHeightDifference;
        private final ForgeConfigSpec.IntValue checkRadius;
        private final ForgeConfigSpec.BooleanValue blacklistTectonicMountainBiomes;
        private final ForgeConfigSpec.BooleanValue blacklistTerralithMountainBiomes;
        private final ForgeConfigSpec.BooleanValue blacklistBiomesOPlentyMountainBiomes;

        private Values(ForgeConfigSpec.Builder builder, Map<ResourceLocation, StructureValues> structures) {
            builder.push("global");
            this.globalEnabled = builder
                    .comment("Global switch for all Create Structures Arise structures. Set to false to prevent every structure from generating. Live reload affects newly generated chunks only.")
                    .define("enabled", true);
            // Because the range starts at 0, the "<= 0" checks in canGenerate and effectiveSpacing
            // can only meet exactly 0.
            this.globalSpawnMultiplier = builder
                    .comment("Global spawn density multiplier. 1.0 keeps original spacing, values above 1.0 spawn more often, values below 1.0 spawn less often, and 0 blocks generation. Live reload affects newly generated chunks only.")
                    .defineInRange("spawn_multiplier", 1.0D, 0.0D, 1000.0D);
            builder.pop();

            builder.push("spawn_rates");
            this.globalStructureMultiplier = builder
                    .comment("Additional global multiplier for all Create Structures Arise structure spawn rates. 1.0 preserves current behavior, lower values make structures less frequent, and 0 blocks generation. Live reload affects newly generated chunks only.")
                    .defineInRange("global_structure_multiplier", 1.0D, 0.0D, 1000.0D);
            builder.pop();

            builder.push("debug");
            this.logBlocked = builder
                    .comment("When true, logs whenever a Create Structures Arise structure is blocked by this config.")
                    .define("log_blocked", false);
            this.logAllowed = builder
                    .comment("When true, logs whenever a Create Structures Arise structure is allowed by this config.")
                    .define("log_allowed", false);
            builder.pop();

            // Pushing a two-element list enters both levels at once, which is why this section
            // closes with pop(2).
            builder.push(List.of("compatibility", "brass_age"));
            this.removeBrassAgeMachines = builder
                    .comment("When true and Brass Age is loaded, Brass Age machine blocks and block entities in Create Structures Arise structures are replaced during placement.")
                    .define("remove_brass_age_machines", false);
            this.removeBrassAgeDecorations = builder
                    .comment("When true and Brass Age is loaded, decorative Brass Age blocks in Create Structures Arise structures are replaced during placement.")
                    .define("remove_brass_age_decorations", false);
            this.replaceMissingBrassAgeBlocks = builder
                    .comment("When true, missing or disabled Brass Age blocks are replaced with replacement_block instead of being kept when possible.")
                    .define("replace_missing_brass_age_blocks", true);
            this.replacementBlock = builder
                    .comment("Block ID used when Brass Age components are removed from structures.")
                    .define("replacement_block", "minecraft:air", value -> value instanceof String string && !string.trim().isEmpty());
            builder.pop(2);

            builder.push(List.of("compatibility", "worldgen"));
            this.avoidMountainBiomesForAirborneStructures = builder
                    .comment("When true, airborne structures avoid known mountain, hill, peak, cliff, skyland, and extreme-terrain biome tags. Live reload affects newly generated chunks only.")
                    .define("avoid_mountain_biomes_for_airborne_structures", true);
            this.avoidSteepTerrain = builder
                    .comment("When true, airborne structures sample nearby terrain and refuse generation when the area is too steep. Live reload affects newly generated chunks only.")
                    .define("avoid_steep_terrain", true);
            this.maxAllowedHeightDifference = builder
                    .comment("Maximum allowed difference between sampled minimum and maximum terrain height for airborne structures. Live reload affects newly generated chunks only.")
                    .defineInRange("max_allowed_height_difference", 18, 1, 512);
            this.checkRadius = builder
                    .comment("Block radius used for airborne steep-terrain sampling. North, south, east, west, and corner points are checked. Live reload affects newly generated chunks only.")
                    .defineInRange("check_radius", 32, 1, 512);
            this.blacklistTectonicMountainBiomes = builder
                    .comment("When true, airborne structures avoid Tectonic mountain/extreme-terrain compatibility biome tags when present. Live reload affects newly generated chunks only.")
                    .define("blacklist_tectonic_mountain_biomes", true);
            this.blacklistTerralithMountainBiomes = builder
                    .comment("When true, airborne structures avoid Terralith mountain, cliff, peak, skyland, and extreme-terrain compatibility biome tags when present. Live reload affects newly generated chunks only.")
                    .define("blacklist_terralith_mountain_biomes", true);
            this.blacklistBiomesOPlentyMountainBiomes = builder
                    .comment("When true, airborne structures avoid Biomes O' Plenty mountain, highland, cliff, and crag compatibility biome tags when present. Live reload affects newly generated chunks only.")
                    .define("blacklist_biomes_o_plenty_mountain_biomes", true);
            builder.pop(2);

            builder.push("structures");
            // Walks DEFAULTS in insertion order, giving each structure its own subsection and
            // recording its handles, so STRUCTURE_VALUES ends up with exactly the keys of
            // DEFAULTS.
            for (StructureDefaults defaults : ZensaNiaServerConfig.DEFAULTS.values()) {
                builder.push(defaults.id().m_135815_());
                ForgeConfigSpec.BooleanValue enabled = builder
                        .comment("Enables this structure. Set to false to prevent this structure from generating. Live reload affects newly generated chunks only.")
                        .define("enabled", true);
                ForgeConfigSpec.IntValue weight = builder
                        .comment("Generation weight for this structure. Cannot be negative. Set to 0 to prevent this structure from generating. Values above 1 make this structure more common. Live reload affects newly generated chunks only.")
                        .defineInRange("weight", defaults.weight(), 0, Integer.MAX_VALUE);
                // The spec ranges bound spacing and separation separately but cannot relate them;
                // resolveStructure enforces spacing above separation when the values are read.
                ForgeConfigSpec.IntValue spacing = builder
                        .comment("Average chunk spacing for this structure before the global spawn multiplier is applied. Must be greater than separation. Live reload affects newly generated chunks only; existing chunks require world/chunk regeneration.")
                        .defineInRange("spacing", defaults.spacing(), 1, Integer.MAX_VALUE);
                ForgeConfigSpec.IntValue separation = builder
                        .comment("Minimum chunk separation for this structure. Must be lower than spacing. Live reload affects newly generated chunks only; existing chunks require world/chunk regeneration.")
                        .defineInRange("separation", defaults.separation(), 0, Integer.MAX_VALUE);
                // Any string passes here; trimming, lowercasing and dropping blanks happen in
                // readStringList when the list is read.
                ForgeConfigSpec.ConfigValue<List<? extends String>> dimensionWhitelist = builder
                        .comment("Dimension IDs where this structure may generate. Empty list means all dimensions are allowed unless blacklisted. Live reload affects newly generated chunks only.")
                        .defineListAllowEmpty("dimension_whitelist", List.of(), entry -> entry instanceof String);
                ForgeConfigSpec.ConfigValue<List<? extends String>> dimensionBlacklist = builder
                        .comment("Dimension IDs where this structure must not generate. Entries here override the whitelist. Live reload affects newly generated chunks only.")
                        .defineListAllowEmpty("dimension_blacklist", List.of(), entry -> entry instanceof String);
                ForgeConfigSpec.ConfigValue<List<? extends String>> biomeWhitelist = builder
                        .comment("Biome IDs or biome tags where this structure may generate. Use '#namespace:tag' for tags. Empty list means all original datapack biomes are allowed unless blacklisted. Live reload affects newly generated chunks only.")
                        .defineListAllowEmpty("biome_whitelist", List.of(), entry -> entry instanceof String);
                ForgeConfigSpec.ConfigValue<List<? extends String>> biomeBlacklist = builder
                        .comment("Biome IDs or biome tags where this structure must not generate. Use '#namespace:tag' for tags. Entries here override the whitelist. Live reload affects newly generated chunks only.")
                        .defineListAllowEmpty("biome_blacklist", List.of(), entry -> entry instanceof String);
                structures.put(defaults.id(), new StructureValues(defaults, enabled, weight, spacing, separation, dimensionWhitelist, dimensionBlacklist, biomeWhitelist, biomeBlacklist));
                builder.pop();
            }
            builder.pop();
        }
    }

    /**
     * Ties each structure's spec handles to its defaults. The defaults are never null for the
     * entries built in Values.
     */
    private record StructureValues(
            StructureDefaults defaults,
            ForgeConfigSpec.BooleanValue enabled,
            ForgeConfigSpec.IntValue weight,
            ForgeConfigSpec.IntValue spacing,
            ForgeConfigSpec.IntValue separation,
            ForgeConfigSpec.ConfigValue<List<? extends String>> dimensionWhitelist,
            ForgeConfigSpec.ConfigValue<List<? extends String>> dimensionBlacklist,
            ForgeConfigSpec.ConfigValue<List<? extends String>> biomeWhitelist,
            ForgeConfigSpec.ConfigValue<List<? extends String>> biomeBlacklist
    ) {
    }

    /**
     * The pair chosen by resolveStructure, or for unconfigured ids in effectiveSpacing the
     * caller's unchecked fallbacks with weight 1.
     */
    private record ResolvedStructureConfig(int weight, int spacing, int separation) {
    }

    public record StructureDefaults(ResourceLocation id, int weight, int spacing, int separation) {
    }

    /**
     * A snapshot returned by structure(); its lists come from readStringList, or are empty when
     * built by fromDefaults.
     */
    public record StructureConfig(
            boolean enabled,
            int weight,
            int spacing,
            int separation,
            List<String> dimensionWhitelist,
            List<String> dimensionBlacklist,
            List<String> biomeWhitelist,
            List<String> biomeBlacklist
    ) {
        /**
         * With null defaults this gives spacing 1 and separation 0, the smallest pair that keeps
         * spacing above separation.
         */
        static StructureConfig fromDefaults(StructureDefaults defaults) {
            return new StructureConfig(
                    true,
                    defaults != null ? defaults.weight() : 1,
                    defaults != null ? defaults.spacing() : 1,
                    defaults != null ? defaults.separation() : 0,
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of()
            );
        }
    }

    public record BrassAgeCompatibilityConfig(
            boolean removeBrassAgeMachines,
            boolean removeBrassAgeDecorations,
            boolean replaceMissingBrassAgeBlocks,
            String replacementBlock
    ) {
    }

    public record WorldgenCompatibilityConfig(
            boolean avoidMountainBiomesForAirborneStructures,
            boolean avoidSteepTerrain,
            int maxAllowedHeightDifference,
            int checkRadius,
            boolean blacklistTectonicMountainBiomes,
            boolean blacklistTerralithMountainBiomes,
            boolean blacklistBiomesOPlentyMountainBiomes
    ) {
    }

    /**
     * Only the spread between maxHeight and minHeight is used in this class. Example: min 60 and
     * max 90 give 30.
     */
    public record TerrainSample(int centerHeight, int minHeight, int maxHeight) {
        public int heightDifference() {
            return maxHeight - minHeight;
        }
    }

    /**
     * The reason is a short English phrase naming the rule that decided, or why generation was
     * allowed.
     */
    public record BlockDecision(boolean allowed, String reason) {
        static BlockDecision allow(String reason) {
            return new BlockDecision(true, reason);
        }

        static BlockDecision block(String reason) {
            return new BlockDecision(false, reason);
        }
    }
}
