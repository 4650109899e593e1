// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection; handles the game packets the server sends.
package net.minecraft.client.multiplayer;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.network.SyncSkillsPacket;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final RegistryAccess registryAccess;

    public ClientPacketListener(Minecraft minecraft, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Handles one packet from the server; packets this client has no use for are dropped. */
    public void handle(Packet<?> packet) {
        // Runs on the calling thread; Minecraft first moves each packet onto the client thread.
        if (minecraft.player == null) return;
        if (packet instanceof ClientboundSystemChatPacket chat) {
            minecraft.player.displayClientMessage(chat.content(), chat.overlay());
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove && minecraft.level != null) {
            // The client's level drops the entities (it still sees them until the server removes them).
            for (int id : remove.entityIds()) {
                net.minecraft.world.entity.Entity entity = minecraft.level.getEntity(id);
                if (entity != null) {
                    // Only the leave event is posted; Minecraft's handler also removes each entity
                    // from the client level.
                    net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, minecraft.level));
                }
            }
        } else if (packet instanceof ClientboundOpenScreenPacket open) {
            openScreen(open);
        } else if (packet instanceof SyncSkillsPacket sync && sync.entityId() == minecraft.player.getId()) {
            // The local player's own skills; other entities' client copies are the server's here.
            SkillStorage storage = SkillAPI.getSkillsFrom(minecraft.player);
            if (storage != null) storage.load(sync.skills());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(ClientboundOpenScreenPacket packet) {
        MenuType<AbstractContainerMenu> type = (MenuType<AbstractContainerMenu>) packet.type();
        MenuScreens.getScreenFactory(type).ifPresent(factory -> {
            RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packet.extraData()), registryAccess);
            ((MenuScreens.ScreenConstructor) factory).fromPacket(packet.title(), type, minecraft, packet.containerId(), extra);
        });
    }
}
