package com.github.syrabex.troverhaul.compat.tensura.ability;

import com.github.syrabex.troverhaul.compat.tensura.menu.container.SpatialStorageContainer;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations own where the container lives; saveContainer only copies it back into the skill
 * tag.
 */
public interface ISpatialStorage {
    @NotNull
    SpatialStorageContainer getSpatialStorage(ManasSkillInstance skillInstance);

    /** Writes the container back into the skill's tag; skipped on the client side. */
    default void saveContainer(ManasSkillInstance skillInstance, Player player, SpatialStorageContainer container) {
        if (skillInstance == null || container == null) {
            return;
        }
        // A null player is treated as server side, so the tag is still written, with the built-in
        // registries alone.
        if (player != null && player.level().isClientSide()) {
            return;
        }
        container.applyToSkillTag(skillInstance.getOrCreateTag(), player == null ? RegistryAccess.EMPTY : player.registryAccess());
        skillInstance.markDirty();
    }
}
