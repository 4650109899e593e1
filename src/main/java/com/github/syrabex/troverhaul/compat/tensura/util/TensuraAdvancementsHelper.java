/*
 * Grants a Tensura advancement to a server player by looking up its id in the server's advancement
 * manager and awarding each of its criteria, so it completes no matter which trigger would
 * normally fire; the enum supplies the fixed ids.
 */
package com.github.syrabex.troverhaul.compat.tensura.util;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TensuraAdvancementsHelper {
    private TensuraAdvancementsHelper() {
    }

    public enum Advancements {
        MASTER_SMITH(ResourceLocation.fromNamespaceAndPath("tensura", "master_smith")),
        TRAITOR(ResourceLocation.fromNamespaceAndPath("tensura", "traitor"));

        private final ResourceLocation id;

        Advancements(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation id() {
            return id;
        }
    }

    public static void grant(ServerPlayer player, Advancements advancement) {
        if (player == null || advancement == null) {
            return;
        }
        try {
            if (player.server == null || player.server.getAdvancements() == null) {
                return;
            }
            AdvancementHolder holder = player.server.getAdvancements().get(advancement.id());
            // An id with no loaded advancement returns without granting anything, and any
            // exception below is swallowed, so callers get no signal of failure.
            if (holder == null) {
                return;
            }
            for (String criterion : holder.value().criteria().keySet()) {
                player.getAdvancements().award(holder, criterion);
            }
        } catch (Throwable ignored) {
        }
    }
}
