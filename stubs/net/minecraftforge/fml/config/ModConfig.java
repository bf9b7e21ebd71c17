// Stand-in for Forge's ModConfig (Forge supplies the real class): a registered config and its file.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig configData;

    public ModConfig(ForgeConfigSpec spec, String modId, String fileName) {
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    /** Forge's part: opens config/<file name>, creating it if missing, and binds the spec to it. */
    public void load() throws IOException {
        Path path = FMLPaths.CONFIGDIR.get().resolve(fileName);
        Files.createDirectories(path.getParent());
        configData = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        configData.load();
        spec.setConfig(configData);
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public CommentedConfig getConfigData() {
        return configData;
    }

    /** The loaded file, or null before it is loaded. */
    public Path getFullPath() {
        return configData != null ? configData.getNioPath() : null;
    }

    /** Only COMMON configs, which live in config/, are stood in for. */
    public enum Type {
        COMMON
    }
}
