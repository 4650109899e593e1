// Stand-in for Tensura's ISpatialStorage: an ability holding an item storage in its instance tag, opened as a chest menu.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public interface ISpatialStorage {
    /** The storage, read from the instance's tag. */
    SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider);

    /** Writes the storage back to the instance's "SpatialStorage" tag. */
    default void saveContainer(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity owner, SpatialStorageContainer container) {
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(owner.registryAccess()));
        instance.markDirty();
    }

    /** Opens the storage as a chest menu; every change is written back to the instance's "SpatialStorage" tag. */
    default void openSpatialStorage(Player player, ManasSkillInstance instance) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        HolderLookup.Provider provider = player.registryAccess();
        SpatialStorageContainer container = getSpatialStorage(instance, provider);
        container.addListener(changed -> {
            instance.getOrCreateTag().put("SpatialStorage", container.createTag(provider));
            instance.markDirty();
        });
        int rows = Math.max(1, container.getContainerSize() / 9);
        serverPlayer.openMenu(new SimpleMenuProvider(
                (id, inventory, opener) -> new ChestMenu(MenuType.GENERIC_9x6, id, inventory, container, rows),
                instance.getChatDisplayName(false)));
    }
}
