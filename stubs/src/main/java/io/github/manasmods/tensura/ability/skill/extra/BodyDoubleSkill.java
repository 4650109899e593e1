// Stand-in for Tensura's BodyDoubleSkill: summons a clone of its owner with its own magicule pool.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BodyDoubleSkill extends Skill {
    public BodyDoubleSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * A clone of the owner at the position, facing the owner's way, owned by it, with maxMagicule as
     * its maximum and magicule (at most that) as its pool, and the owner's skills as copySkill picks;
     * it is added to the level.
     */
    public static CloneEntity summonClone(ManasSkillInstance instance, LivingEntity owner, ServerLevel level, double maxMagicule,
                                          double magicule, CloneEntity.CopySkill copySkill, Vec3 position) {
        CloneEntity clone = MiscEntityTypes.CLONE.get().create(level);
        clone.moveTo(position.x(), position.y(), position.z(), owner.getYRot(), owner.getXRot());
        clone.setOwnerUUID(owner.getUUID());
        clone.setCustomName(owner.getName());
        EnergyHelper.setMaxMagicule(clone, maxMagicule);
        IExistence existence = TensuraStorages.getExistenceFrom(clone);
        existence.setPermanentOwner(owner.getUUID());
        existence.setMagicule(Math.min(magicule, maxMagicule));
        existence.markDirty();
        level.addFreshEntity(clone);
        CloneEntity.copyStatusEffect(owner, clone, copySkill, false);
        return clone;
    }
}
