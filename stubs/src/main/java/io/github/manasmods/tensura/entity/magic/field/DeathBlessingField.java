// Stand-in for Tensura's DeathBlessingField: a field around its caster that grows while the cast is held and then strikes.
package io.github.manasmods.tensura.entity.magic.field;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class DeathBlessingField extends Entity {
    /** Instance-tag key holding the id of the caster's current field. */
    public static final String TAG_BLESSING = "BlessingID";

    @Nullable
    private UUID ownerUUID;
    private int charge;
    private double radius;

    public DeathBlessingField(EntityType<? extends DeathBlessingField> type, Level level) {
        super(type, level);
    }

    /**
     * One held tick of the blessing: the caster's field (the one whose id the instance holds, or a
     * new one) follows the caster and grows from startRadius to endRadius over castTicks. When fully
     * charged it strikes every non-allied living entity inside with damage equal to its maximum
     * health, and is gone.
     */
    public static void getBlessing(double startRadius, int castTicks, double endRadius, LivingEntity owner,
                                   ManasSkillInstance instance, TensuraSkill skill, int mode) {
        Level level = owner.level();
        if (level.isClientSide()) {
            return;
        }
        Entity existing = level.getEntity(instance.getOrCreateTag().getInt(TAG_BLESSING));
        DeathBlessingField field = existing instanceof DeathBlessingField found && found.isAlive()
                && owner.getUUID().equals(found.ownerUUID) ? found : null;
        if (field == null) {
            field = MiscEntityTypes.DEATH_BLESSING.get().create(level);
            field.ownerUUID = owner.getUUID();
            level.addFreshEntity(field);
            instance.getOrCreateTag().putInt(TAG_BLESSING, field.getId());
            instance.markDirty();
        }
        field.setPos(owner.position());
        field.charge++;
        double progress = Math.min(1.0D, field.charge / (double) Math.max(1, castTicks));
        field.radius = startRadius + (endRadius - startRadius) * progress;
        if (field.charge < castTicks) {
            return;
        }
        double radiusSqr = field.radius * field.radius;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(field.radius),
                other -> other != owner && other.isAlive() && !other.isAlliedTo(owner) && other.distanceToSqr(owner) <= radiusSqr)) {
            target.hurt(skill.createSource(instance, owner, TensuraDamageTypes.DEATH_WISH, mode), target.getMaxHealth());
        }
        field.discard();
        level.removeEntity(field);
        instance.getOrCreateTag().putInt(TAG_BLESSING, 0);
        instance.markDirty();
    }
}
