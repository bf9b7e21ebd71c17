// Stand-in for Forge's FMLPaths (Forge supplies the real class). The game directory is the working
// directory unless the system property fml.gameDir names another.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of(System.getProperty("fml.gameDir", ".")).resolve("config");
    }
}
