/*
 * Registers a client-side key, unbound by default, that lets the player ask the server to revert
 * an Imitator form. The mod bus registers the mapping, and each client tick on the game bus turns
 * every queued press into a RevertImitatorPacket sent to the server.
 */
package com.github.syrabex.troverhaul.client;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.RevertImitatorPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Registers {@link #REVERT_IMITATOR}, an emergency revert key for the Imitator skill.
 * It is unbound by default; each press sends a revert request to the server.
 */
public final class ImitatorKeybindHandler {
    public static final String KEY_CATEGORY = "key.categories.troverhaul";

    private ImitatorKeybindHandler() {
    }

    /**
     * Using InputConstants.UNKNOWN leaves the key unbound until the player assigns it in the
     * controls screen.
     */
    public static final KeyMapping REVERT_IMITATOR = new KeyMapping(
            "key.troverhaul.imitator_revert",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY);

    @EventBusSubscriber(modid = "troverhaul", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(REVERT_IMITATOR);
        }
    }

    @EventBusSubscriber(modid = "troverhaul", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // Looping until consumeClick is false sends one packet for each press queued since the
            // last tick, so two quick presses send two packets.
            while (REVERT_IMITATOR.consumeClick()) {
                ModNetwork.sendToServer(new RevertImitatorPacket());
            }
        }
    }
}
