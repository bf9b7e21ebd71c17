// Stand-in for Forge's ModLoadingContext (Forge supplies the real class). It also does Forge's part
// when the game starts: constructing a mod with its id active, then loading the configs it registered.
package net.minecraftforge.fml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(spec, activeModId, fileName));
    }

    /** Constructs the @Mod class through its no-argument constructor, with its mod id active. */
    public <T> T constructMod(Class<T> modClass) throws ReflectiveOperationException {
        activeModId = modClass.getAnnotation(Mod.class).value();
        try {
            return modClass.getConstructor().newInstance();
        } finally {
            activeModId = null;
        }
    }

    /** Loads each registered config from config/<file name> and posts its Loading event. */
    public void loadConfigs() throws IOException {
        for (ModConfig config : configs) {
            config.load();
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }
}
