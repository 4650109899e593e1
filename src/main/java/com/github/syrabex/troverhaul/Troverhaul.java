/*
 * Mod entry point that picks a side-specific proxy when the class loads and, in its constructor,
 * registers configs, registries, networking and gamerules before running the proxy's init hooks.
 * The proxy is chosen once from the physical distribution: on the client it is loaded by name
 * through reflection, so this code holds no direct reference to the client class; otherwise a
 * plain CommonProxy is built.
 */
package com.github.syrabex.troverhaul;

import com.github.syrabex.troverhaul.compatibility.MagiculeDensityGamerules;
import com.github.syrabex.troverhaul.compatibility.SentientBeingGamerules;
import com.github.syrabex.troverhaul.compatibility.SkillOverrideGameruleManager;
import com.github.syrabex.troverhaul.config.TroverhaulConfigs;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.proxy.CommonProxy;
import com.github.syrabex.troverhaul.registry.ModRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(Troverhaul.MOD_ID)
public class Troverhaul {
    public static final String MOD_ID = "troverhaul";
    public static final Logger LOGGER = LogManager.getLogger();
    /**
     * Created during static initialization, before the constructor runs, so both init calls below
     * use an instance that has already been chosen.
     */
    public static final CommonProxy PROXY = createProxy();

    private static CommonProxy createProxy(){
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                Class<?> clientProxy = Class.forName("com.github.syrabex.troverhaul.proxy.ClientProxy");
                return (CommonProxy) clientProxy.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A missing or unconstructible client proxy aborts startup with an unchecked
                // exception instead of falling back to CommonProxy.
                throw new RuntimeException("Failed to construct ClientProxy", e);
            }
        }
        else{
            return new CommonProxy();
        }
    }

    public Troverhaul(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Initializing Tensura Overhaul");
        TroverhaulConfigs.register();
        ModRegistry.register(modEventBus);
        ModNetwork.register(modEventBus);
        SkillOverrideGameruleManager.registerGamerules();
        SentientBeingGamerules.register();
        MagiculeDensityGamerules.register();

        // Runs only after every register call above; clientInit is called on both sides, so what
        // it does on a server depends on the chosen proxy class.
        PROXY.init();
        PROXY.clientInit();
        LOGGER.info("Tensura Overhaul initialized");
    }
}
