// Stand-in for Tensura's PredatorMistProjectile: the predation mist kept in front of its caster while held, devouring what stands in it.
package io.github.manasmods.tensura.entity.magic.beam;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PredatorMistProjectile extends Entity {
    /** Instance-tag key holding the id of the caster's current mist. */
    public static final String TAG_MIST = "PredatorMist";
    private static final int HIT_INTERVAL = 10;

    @Nullable
    private UUID ownerUUID;
    private float damage;
    private float range;
    private int blockMode;
    private int age;

    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Keeps the caster's mist going (the one whose id the instance holds, or a new one at the
     * caster's eyes). Once a second it costs the caster the given aura and magicules; a caster who
     * cannot pay loses the mist. Every 10 calls it hurts each non-allied living entity up to range
     * blocks ahead within the cone of the caster's look.
     */
    public static void spawnPredationMist(EntityType<? extends PredatorMistProjectile> type, LivingEntity owner,
                                          ManasSkillInstance instance, int mode, float damage, Pair<Double, Double> cost,
                                          float range, int blockMode, boolean chargeCost) {
        Level level = owner.level();
        if (level.isClientSide()) return;
        Entity existing = level.getEntity(instance.getOrCreateTag().getInt(TAG_MIST));
        PredatorMistProjectile mist = existing instanceof PredatorMistProjectile found && found.isAlive()
                && owner.getUUID().equals(found.ownerUUID) ? found : null;
        if (mist == null) {
            mist = type.create(level);
            if (mist == null) return;
            mist.ownerUUID = owner.getUUID();
            mist.setPos(owner.getEyePosition());
            level.addFreshEntity(mist);
            instance.getOrCreateTag().putInt(TAG_MIST, mist.getId());
            instance.markDirty();
        }
        if (chargeCost && mist.age % 20 == 0 && !pay(owner, cost)) {
            mist.discard();
            return;
        }
        mist.damage = damage;
        mist.range = range;
        mist.blockMode = blockMode;
        mist.setPos(owner.getEyePosition());
        if (mist.age++ % HIT_INTERVAL != 0) return;
        Vec3 eyes = owner.getEyePosition();
        Vec3 look = owner.getLookAngle().normalize();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(range),
                other -> other != owner && other.isAlive() && !other.isAlliedTo(owner))) {
            Vec3 toTarget = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(eyes);
            if (toTarget.length() <= range && toTarget.normalize().dot(look) >= 0.7D
                    && instance.getSkill() instanceof TensuraSkill skill) {
                target.hurt(skill.createSource(instance, owner, TensuraDamageTypes.PREDATION, mode), mist.damage);
            }
        }
    }

    /** Takes the aura (first) and magicules (second) from the caster; false, taking nothing, when short. */
    private static boolean pay(LivingEntity owner, Pair<Double, Double> cost) {
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        if (existence == null) return true;
        double aura = Math.max(0.0D, cost.getFirst());
        double magicule = Math.max(0.0D, cost.getSecond());
        if (existence.getAura() < aura || existence.getMagicule() < magicule) return false;
        existence.setAura(existence.getAura() - aura);
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.markDirty();
        return true;
    }
}
