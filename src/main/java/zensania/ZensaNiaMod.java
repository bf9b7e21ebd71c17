/*
 * Entry class of the mod with id create_structures_arise; constructing it registers the server
 * config on the mod event bus.
 */
package zensania;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import zensania.config.ZensaNiaServerConfig;

@Mod("create_structures_arise")
public final class ZensaNiaMod {
    public static final Logger LOGGER = LoggerFactory.getLogger(ZensaNiaMod.class);

    public ZensaNiaMod() {
        // This runs when the loader constructs the mod, so the config is registered before configs
        // are loaded.
        ZensaNiaServerConfig.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
