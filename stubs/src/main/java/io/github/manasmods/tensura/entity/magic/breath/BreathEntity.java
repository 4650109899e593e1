// Stand-in for Tensura's BreathEntity: a breath kept in front of its caster while held, hurting what stands in it.
package io.github.manasmods.tensura.entity.magic.breath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BreathEntity extends Entity {
    /** Instance-tag key holding the id of the caster's current breath. */
    public static final String TAG_BREATH = "BreathEntity";
    private static final double RANGE = 6.0D;
    private static final int HIT_INTERVAL = 10;

    private final ResourceKey<DamageType> damageType;
    @Nullable
    private UUID ownerUUID;
    private float damage;
    private int age;

    public BreathEntity(EntityType<? extends BreathEntity> type, Level level, ResourceKey<DamageType> damageType) {
        super(type, level);
        this.damageType = damageType;
    }

    /**
     * Keeps the caster's breath going: the breath whose id the instance holds, or a new one. It sits
     * at the caster's eyes and every 10 breaths hurts each non-allied living entity up to 6 blocks
     * ahead within the cone of the caster's look.
     */
    public static void spawnBreathEntity(EntityType<? extends BreathEntity> type, LivingEntity owner, ManasSkillInstance instance,
                                         float damage, TensuraSkill skill, int mode) {
        Level level = owner.level();
        if (level.isClientSide()) {
            return;
        }
        Entity existing = level.getEntity(instance.getOrCreateTag().getInt(TAG_BREATH));
        BreathEntity breath = existing instanceof BreathEntity found && found.isAlive() && owner.getUUID().equals(found.ownerUUID)
                ? found : null;
        if (breath == null) {
            breath = type.create(level);
            if (breath == null) {
                return;
            }
            breath.ownerUUID = owner.getUUID();
            breath.setPos(owner.getEyePosition());
            level.addFreshEntity(breath);
            instance.getOrCreateTag().putInt(TAG_BREATH, breath.getId());
            instance.markDirty();
        }
        breath.damage = damage;
        breath.setPos(owner.getEyePosition());
        if (breath.age++ % HIT_INTERVAL != 0) {
            return;
        }
        Vec3 eyes = owner.getEyePosition();
        Vec3 look = owner.getLookAngle().normalize();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(RANGE),
                other -> other != owner && other.isAlive() && !other.isAlliedTo(owner))) {
            Vec3 toTarget = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(eyes);
            if (toTarget.length() <= RANGE && toTarget.normalize().dot(look) >= 0.7D) {
                target.hurt(skill.createSource(instance, owner, breath.damageType, mode), breath.damage);
            }
        }
    }
}
