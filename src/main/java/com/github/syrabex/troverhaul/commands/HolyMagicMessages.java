/*
 * Builds the translatable chat lines that the deity listing sends: one per system deity, and one
 * per player patron. Each passes a display name, an id string and an active flag as format
 * arguments.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.mechanics.holy.HolyDeityDefinition;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public final class HolyMagicMessages {

    private HolyMagicMessages() {
    }

    public static Component systemDeity(HolyDeityDefinition definition, boolean active) {
        return Component.translatable("troverhaul.holy.deities.system",
                definition.name(), definition.id().toString(), active);
    }

    public static Component playerPatron(String name, UUID id, boolean active) {
        return Component.translatable("troverhaul.holy.deities.patron", name, id.toString(), active);
    }
}
