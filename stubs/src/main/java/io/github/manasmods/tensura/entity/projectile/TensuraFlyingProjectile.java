// Stand-in for Tensura's TensuraFlyingProjectile: the host's ability projectile (skill, damage, element, speed).
package io.github.manasmods.tensura.entity.projectile;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class TensuraFlyingProjectile extends Projectile {
    @Nullable
    private TensuraSkill skill;
    private float damage;
    @Nullable
    private Element element;
    private float speed = 1.0F;
    private int life = 200;

    protected TensuraFlyingProjectile(EntityType<? extends TensuraFlyingProjectile> type, Level level) {
        super(type, level);
    }

    protected TensuraFlyingProjectile(EntityType<? extends TensuraFlyingProjectile> type, Level level, LivingEntity owner) {
        super(type, level);
        setOwner(owner);
    }

    public void setSkill(LivingEntity owner, ManasSkillInstance instance, TensuraSkill skill, int mode) {
        setSkill(owner, instance, skill, mode, 1.0F);
    }

    /** The ability this projectile belongs to; scale is the share of the ability this one projectile carries. */
    public void setSkill(LivingEntity owner, ManasSkillInstance instance, TensuraSkill skill, int mode, float scale) {
        setOwner(owner);
        this.skill = skill;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setKnockForce(float knockForce) {
    }

    /** Ticks the hit target burns; a negative value sets no fire. */
    public void setBurnTicks(int burnTicks) {
    }

    /** Ticks the projectile flies before it is gone. */
    public void setLife(int life) {
        this.life = life;
    }

    /** Flies until its life is over. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !isRemoved() && tickCount >= life) {
            discard();
        }
    }

    /** An entity hit takes the projectile's damage, from the projectile shot by its owner. */
    @Override
    protected void onHit(net.minecraft.world.phys.HitResult result) {
        if (result instanceof net.minecraft.world.phys.EntityHitResult hit) {
            hit.getEntity().hurt(damageSources().source(net.minecraft.world.damagesource.DamageTypes.MOB_PROJECTILE, this, getOwner()), damage);
        }
        super.onHit(result);
    }

    public void setIgnoreInvulnerabilityOnHit(boolean ignore) {
    }

    /** Starts at the shooter's eyes and flies the way it looks, at this projectile's speed. */
    public void setPosAndShoot(LivingEntity shooter) {
        setPos(shooter.getEyePosition());
        Vec3 look = shooter.getLookAngle();
        shoot(look.x, look.y, look.z, this.speed, 0.0F);
    }

    /**
     * Warp shot: the projectile reappears just behind the entity the shooter looks at (within 64
     * blocks) and flies at it with the given speed. False, leaving the projectile as it was, when
     * the shooter is not living or looks at nothing.
     */
    public static boolean applyWarpShot(Projectile projectile, net.minecraft.world.entity.Entity shooter, float scale) {
        if (projectile == null || !(shooter instanceof LivingEntity owner)) return false;
        LivingEntity target = io.github.manasmods.tensura.util.ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, owner, 64.0D, 0.5D, false, false, false);
        if (target == null) return false;
        Vec3 aim = target.position().add(0.0D, target.getBbHeight() / 2.0F, 0.0D);
        projectile.setPos(aim.subtract(target.getLookAngle().scale(1.5D + target.getBbWidth() / 2.0F)));
        Vec3 direction = aim.subtract(projectile.position());
        projectile.shoot(direction.x, direction.y, direction.z, scale, 0.0F);
        return true;
    }

    /** Flies along the direction at this projectile's speed. */
    public void shootFromRot(Vec3 direction) {
        shoot(direction.x, direction.y, direction.z, this.speed, 0.0F);
    }
}
