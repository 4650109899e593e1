// Stand-in for ManasCore's skill sync packet: carries an entity's learned skills to its client.
package io.github.manasmods.manascore.skill.impl.network;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * @param entityId the owner's entity id
 * @param skills   what SkillStorage.save wrote
 */
public record SyncSkillsPacket(int entityId, CompoundTag skills) implements Packet<ClientGamePacketListener> {
    /** The client's part: the entity's storage in the client level takes the server's skills. */
    public void apply(Level clientLevel) {
        Entity entity = clientLevel.getEntity(entityId);
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage != null) storage.load(skills);
    }
}
