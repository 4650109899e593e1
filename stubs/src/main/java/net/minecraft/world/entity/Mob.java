// Stand-in for Minecraft's Mob: a living entity with a look control and goals, run each server tick (no pathfinding).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected LookControl lookControl;
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation = new PathNavigation(this);
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    /** Adds the mob's goals to goalSelector and targetSelector (on the server, when it is made). */
    protected void registerGoals() {
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** One game tick; on the server a living mob with AI runs its target goals, then its other goals. */
    @Override
    public void tick() {
        super.tick();
        if (level() != null && !level().isClientSide() && isAlive() && !noAi) {
            targetSelector.tick();
            goalSelector.tick();
        }
    }

    /** How far up or down the head may turn, in degrees. */
    public int getMaxHeadXRot() {
        return 40;
    }

    /** Hits the target for the mob's attack damage; true when it took the hit. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Minecraft adds weapon enchantment damage and knockback; this stub deals the bare
        // attribute value.
        boolean hurt = target.hurt(damageSources().source(net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK, this), damage);
        if (hurt && target instanceof LivingEntity living) {
            setLastHurtMob(living);
        }
        return hurt;
    }

    /**
     * Finishes a freshly spawned mob; vanilla's random extras (follow-range bonus, handedness) are
     * not rolled by the stand-in, so the group data is handed back unchanged.
     */
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty, MobSpawnType spawnType,
            @javax.annotation.Nullable net.minecraft.world.entity.SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    /** Whether the mob may despawn when no player is near. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    /** Whether the mob keeps itself from despawning, whatever its persistence flag. */
    public boolean requiresCustomPersistence() {
        return false;
    }

    /** The despawn check; the stand-in host despawns nothing, so by default it does nothing. */
    public void checkDespawn() {
    }

    /** The living attributes plus the ones every mob has. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.FOLLOW_RANGE);
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    /** Keeps the mob from despawning. */
    public void setPersistenceRequired() {
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Takes the target (null for none); LivingChangeTargetEvent may change it or cancel the change. */
    public void setTarget(LivingEntity target) {
        net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        this.target = event.getNewAboutToBeSetTarget();
    }

    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);

    public void setDropChance(EquipmentSlot slot, float chance) {
        // Only stored; nothing here reads it, while Minecraft rolls it when the mob drops its
        // equipment.
        dropChances.put(slot, chance);
    }
}
