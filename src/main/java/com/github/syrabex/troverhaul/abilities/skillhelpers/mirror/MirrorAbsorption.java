/*
 * Runs an area absorption ability around a server player, set up by one of two fixed profiles. A
 * particle shockwave plays first. Living entities inside the radius are then handled nearest
 * first, up to the profile's target cap. The player's own mirror creations are consumed, allies
 * and subordinates are skipped, and any other target has a skill stolen, a beneficial effect
 * stripped, or is drained, in the order the focus allows. Non-owned projectiles nearby are
 * absorbed next, and finish then grants mastery and sets the cooldown. hasPotentialTarget applies
 * the same target filters with no side effects.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.mirror;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.TensuraDamageSources;
import com.github.syrabex.troverhaul.registry.ModEffects;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class MirrorAbsorption {

    /**
     * Fields are positional: radius 36, damage 16, drain 0.22, gain 0.22, creation refund 0.42,
     * projectile refund 0.55, steal enabled without ultimates or uniques, at most 5 targets. For a
     * player with 2 ultimates against a user with none, playerScale gives 0.40 - 2*0.23 = -0.06,
     * which is clamped up to 0.13.
     */
    public static final Profile AMALTHEA = new Profile(
            "amalthea", 36.0D, 16.0F, 0.22D, 0.22D, 0.42D, 0.55D,
            true, false, -1, 0, false,
            0.40D, 0.23D, 0.13D, 5);

    /**
     * A larger radius and cap (56 blocks, 10 targets) that may also steal uniques. A target with
     * one extra ultimate gives 0.90 - 0.55 = 0.35, which is already the floor, so two or more
     * extra also give 0.35.
     */
    public static final Profile REX = new Profile(
            "rex", 56.0D, 34.0F, 0.55D, 0.65D, 0.95D, 1.45D,
            true, false, -1, 24000, true,
            0.90D, 0.55D, 0.35D, 10);

    private MirrorAbsorption() {
    }

    /**
     * The id string also picks visuals, cooldown, Haki amplifier and whether a focus can be
     * chosen, because several methods compare it to "rex". Any other id takes the non-rex branch
     * everywhere.
     */
    public record Profile(
            String id,
            double radius,
            float damage,
            double magiculeDrain,
            double magiculeGain,
            double mirrorCreationRefund,
            double projectileRefund,
            boolean skillSteal,
            boolean stealUltimates,
            int stolenSkillRemoveTime,
            int suppressedSkillTicks,
            boolean stealUniques,
            double baseVsUltimateScale,
            double perExtraUltimateScale,
            double minimumPlayerScale,
            int maxTargets
    ) {
    }

    /**
     * Declaration order matters, because focus() indexes values() with an integer stored in the
     * skill tag.
     */
    public enum Focus {
        ALL("All"),
        SKILL("Skill Steal"),
        EFFECT("Effects"),
        DRAIN("Drain");

        private final String display;

        Focus(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }

        /**
         * The labels for SKILL and ALL change with stealUniques, so the menu text matches what
         * stealSkill will actually accept.
         */
        public String display(Profile profile) {
            if (this == SKILL) {
                return profile.stealUniques() ? "Unique Skill Steal" : "Non-Unique Skill Steal";
            }
            if (this == ALL) {
                return profile.stealUniques() ? "All" : "All (no Unique/Ultimate steal)";
            }
            return display;
        }
    }

    /**
     * Reads the focus from the instance tag, so non-rex profiles always run as ALL.
     */
    public static boolean absorb(ServerPlayer user, ManasSkillInstance instance, Profile profile, int mode) {
        return absorb(user, instance, profile, mode, focus(instance, profile));
    }

    public static boolean absorb(ServerPlayer user, ManasSkillInstance instance, Profile profile, int mode, Focus focus) {
        // The shockwave plays before any search, so it shows even when the cast finds nothing.
        spawnShockwave(user, profile);

        // The box is inflated to the radius and then narrowed to a sphere by squared distance.
        // Sorting by distance means the target cap keeps the closest entities.
        List<LivingEntity> targets = user.level().getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(user.blockPosition()).inflate(profile.radius()),
                        entity -> entity != user
                                && entity.isAlive()
                                && entity.distanceToSqr(user) <= profile.radius() * profile.radius())
                .stream()
                .sorted(Comparator.comparingDouble(user::distanceToSqr))
                .toList();

        int affected = 0;
        int mastery = 0;

        for (LivingEntity target : targets) {
            // Only successful absorptions use up a slot, so skipped allies or failed focus checks
            // let farther entities be tried.
            if (affected >= profile.maxTargets()) {
                break;
            }

            if (absorbEntity(user, target, profile, focus)) {
                affected++;
                // Each affected target adds 30 mastery when the profile can steal skills, and 20
                // otherwise.
                mastery += profile.skillSteal() ? 30 : 20;
            }
        }

        // Projectiles are absorbed whatever the focus, even when no living target was affected.
        int projectiles = absorbProjectiles(user, profile);
        if (projectiles > 0) {
            user.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.absorption.projectiles",
                    projectiles
            ).withStyle(ChatFormatting.LIGHT_PURPLE));
            // Two projectiles give max(8, 6) = 8 mastery, while five give 15.
            mastery += Math.max(8, projectiles * 3);
        }

        // With nothing affected, no mastery or cooldown is applied and the caller gets false.
        if (affected <= 0 && projectiles <= 0) {
            notifyNoTarget(user);
            return false;
        }

        // The translation key is built from the profile id, for example
        // "troverhaul.skill.absorption.summary.rex".
        if (profile.skillSteal()) {
            user.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.absorption.summary." + profile.id(),
                    affected,
                    projectiles
            ).withStyle(ChatFormatting.GOLD));
        }

        // Mastery is at least 8 even when only targets that grant nothing more were affected.
        finish(user, instance, mode, profile, Math.max(8, mastery));
        return true;
    }

    /**
     * This is a check with no side effects. It returns true on the first match and ignores targets
     * that absorbEntity would skip. A true result does not guarantee success, because ultimate
     * resistance, the plunder event and the mastery comparison in stealSkill are not evaluated
     * here.
     */
    public static boolean hasPotentialTarget(ServerPlayer user, Profile profile, Focus focus) {
        // Projectiles are matched against the box only, without the spherical distance check,
        // which is the same area absorbProjectiles uses.
        boolean projectile = !user.level().getEntitiesOfClass(
                Projectile.class,
                new AABB(user.blockPosition()).inflate(profile.radius()),
                candidate -> candidate.isAlive() && candidate.getOwner() != user
        ).isEmpty();

        if (projectile) {
            return true;
        }

        for (LivingEntity target : user.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(user.blockPosition()).inflate(profile.radius()),
                entity -> entity != user
                        && entity.isAlive()
                        && entity.distanceToSqr(user) <= profile.radius() * profile.radius())) {
            // An owned creation counts only under ALL, matching absorbEntity, which refuses it for
            // the other foci.
            if (TroverhaulUniqueSkillEvents.isOwnedMirrorCreation(target, user.getUUID())) {
                if (focus == Focus.ALL) {
                    return true;
                }
                continue;
            }

            if (TroverhaulUniqueSkillSupport.isAllyOrSubordinate(user, target)) {
                continue;
            }

            if (focus == Focus.ALL || focus == Focus.DRAIN) {
                return true;
            }

            // EFFECT needs at least one beneficial effect, the same condition stripPositiveEffect
            // filters on.
            if (focus == Focus.EFFECT && target.getActiveEffects().stream()
                    .anyMatch(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL)) {
                return true;
            }

            // Uses the same type and exclusion filter as stealSkill through hasStealableSkill.
            if (focus == Focus.SKILL && profile.skillSteal() && hasStealableSkill(target, profile)) {
                return true;
            }
        }

        return false;
    }

    public static void notifyNoTarget(ServerPlayer user) {
        user.sendSystemMessage(Component.translatable("troverhaul.skill.absorption.no_target")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * A null skill storage means nothing can be stolen. The REX and AMALTHEA skills themselves are
     * always excluded.
     */
    private static boolean hasStealableSkill(LivingEntity target, Profile profile) {
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null) {
            return false;
        }

        return targetStorage.getLearnedSkills().stream().anyMatch(skill -> {
            ManasSkill manasSkill = skill.getSkill();
            return manasSkill instanceof Skill tensuraSkill
                    && (profile.stealUltimates() || tensuraSkill.getType() != Skill.SkillType.ULTIMATE)
                    && (profile.stealUniques() || tensuraSkill.getType() != Skill.SkillType.UNIQUE)
                    && skill.getSkill() != SkillRegistry.REX.get()
                    && skill.getSkill() != SkillRegistry.AMALTHEA.get();
        });
    }

    private static boolean absorbEntity(ServerPlayer user, LivingEntity target, Profile profile, Focus focus) {
        // Only player targets are scaled, and every other living entity uses the full 1.0.
        double scale = target instanceof Player player ? playerScale(user, player, profile) : 1.0D;

        // Owned mirror creations are checked before the ally test, so they are consumed rather
        // than skipped.
        if (TroverhaulUniqueSkillEvents.isOwnedMirrorCreation(target, user.getUUID())) {
            if (focus != Focus.ALL) {
                return false;
            }
            glassRingCollapse(user, target, profile);
            mirrorShardPull(user, target, profile);
            absorbMirrorCreation(user, target, profile);
            user.sendSystemMessage(Component.translatable("troverhaul.skill.absorption.creation")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }

        if (TroverhaulUniqueSkillSupport.isAllyOrSubordinate(user, target)) {
            return false;
        }

        // Both visuals play before the outcome is known, so they also show on targets that end up
        // failing the focus.
        glassRingCollapse(user, target, profile);
        mirrorShardPull(user, target, profile);

        // Under ALL, try skill steal first, then effect strip, and fall back to a drain
        if ((focus == Focus.ALL || focus == Focus.SKILL) && profile.skillSteal() && stealSkill(user, target, profile, scale)) {
            return true;
        }

        // Under SKILL a failed steal ends here, so no effect strip or drain happens and the target
        // does not count.
        if (focus == Focus.SKILL) {
            return false;
        }

        if ((focus == Focus.ALL || focus == Focus.EFFECT) && stripPositiveEffect(user, target, profile, scale)) {
            return true;
        }

        // Under EFFECT a target with no beneficial effect is likewise left untouched.
        if (focus == Focus.EFFECT) {
            return false;
        }

        // The drain cannot fail, so under ALL every non-ally target counts as affected.
        if (focus == Focus.ALL || focus == Focus.DRAIN) {
            drainTarget(user, target, profile, scale);
            return true;
        }

        return false;
    }

    private static Focus focus(ManasSkillInstance instance, Profile profile) {
        if (!"rex".equals(profile.id())) {
            return Focus.ALL;
        }

        // floorMod keeps any stored value in range. For example, 5 maps to 1 (SKILL) and -1 maps
        // to 3 (DRAIN).
        int idx = Math.floorMod(instance.getOrCreateTag().getInt("Rex.AbsorptionFocus"), Focus.values().length);
        return Focus.values()[idx];
    }

    private static boolean stealSkill(ServerPlayer user, LivingEntity target, Profile profile, double scale) {
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null) {
            return false;
        }

        // Candidates are ordered by mastery, highest first, and only the first one is attempted.
        List<ManasSkillInstance> candidates = targetStorage.getLearnedSkills().stream()
                .filter(learnedSkill -> {
                    ManasSkill manasSkill = learnedSkill.getSkill();
                    return manasSkill instanceof Skill tensuraSkill
                            && (profile.stealUltimates() || tensuraSkill.getType() != Skill.SkillType.ULTIMATE)
                            && (profile.stealUniques() || tensuraSkill.getType() != Skill.SkillType.UNIQUE)
                            && learnedSkill.getSkill() != SkillRegistry.REX.get()
                            && learnedSkill.getSkill() != SkillRegistry.AMALTHEA.get();
                })
                .sorted(Comparator.comparingDouble(ManasSkillInstance::getMastery).reversed())
                .toList();

        if (candidates.isEmpty()) {
            return false;
        }

        int userUltimates = countUltimateSkills(user);
        // Non-players are counted as having zero ultimates, so the resistance roll below applies
        // only to player targets.
        int targetUltimates = target instanceof Player player ? countUltimateSkills(player) : 0;

        // A target with more ultimates than the user resists whenever the roll exceeds scale. With
        // REX at 0.35, that happens on about 65% of casts.
        boolean ultimateProtected = targetUltimates > userUltimates
                && user.getRandom().nextDouble() > scale;
        if (ultimateProtected) {
            user.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.absorption.resisted",
                    target.getDisplayName()
            ).withStyle(ChatFormatting.GRAY));
            return false;
        }

        ManasSkillInstance stolen = candidates.get(0);
        ManasSkill skill = stolen.getSkill();
        Changeable<ManasSkill> changeable = Changeable.of(skill);

        // Listeners can cancel the plunder or swap the skill through the Changeable, so later
        // steps use changeable.get() rather than the candidate.
        EventResult result = TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, user, true, changeable);
        if (result.isFalse()) {
            user.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.absorption.resisted",
                    target.getDisplayName()
            ).withStyle(ChatFormatting.GRAY));
            return false;
        }

        ManasSkill plundered = changeable.get();
        SkillStorage userStorage = SkillAPI.getSkillsFrom(user);
        Optional<ManasSkillInstance> existing = userStorage.getSkill(plundered);

        if (existing.isEmpty()) {
            // The target forgets the skill only after the user has learned it, so a failed learn
            // leaves both sides unchanged.
            if (SkillHelper.learnSkill(user, plundered, profile.stolenSkillRemoveTime())) {
                targetStorage.forgetSkill(plundered);
                target.addEffect(new MobEffectInstance(ModEffects.MIRROR_ABSORPTION, 160, 2, false, true, true));
                user.sendSystemMessage(Component.translatable(
                        "troverhaul.skill.absorption.stole",
                        plundered.getName(),
                        target.getDisplayName()
                ).withStyle(ChatFormatting.GOLD));
                return true;
            }
        } else {
            ManasSkillInstance copy = existing.get();
            // A skill the user already owns is raised to maxMastery times max(0.25, scale). With a
            // maximum of 100 and scale 0.13 that is 25. If the user is already at or above that
            // value, nothing is taken and the method returns false, so ALL falls through to the
            // effect strip.
            double newMastery = copy.getMaxMastery() * Math.max(0.25D, scale);
            if (copy.getMastery() < newMastery) {
                copy.setMastery(newMastery);
                // Both the instance and the storage are marked dirty so the raised mastery is
                // saved and synced.
                copy.markDirty();
                userStorage.markDirty();
                targetStorage.forgetSkill(plundered);
                target.addEffect(new MobEffectInstance(ModEffects.MIRROR_ABSORPTION, 160, 2, false, true, true));
                user.sendSystemMessage(Component.translatable(
                        "troverhaul.skill.absorption.stole",
                        plundered.getName(),
                        target.getDisplayName()
                ).withStyle(ChatFormatting.GOLD));
                return true;
            }
        }

        return false;
    }

    private static boolean stripPositiveEffect(ServerPlayer user, LivingEntity target, Profile profile, double scale) {
        // Picks the beneficial effect with the highest amplifier, and ties resolve to whichever
        // max() keeps.
        Optional<MobEffectInstance> effect = target.getActiveEffects().stream()
                .filter(instance -> instance.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL)
                .max(Comparator.comparingInt(MobEffectInstance::getAmplifier));

        if (effect.isEmpty()) {
            return false;
        }

        MobEffectInstance removed = effect.get();
        target.removeEffect(removed.getEffect());
        // The target's debuff lasts 120*scale ticks, which is 120 at full scale and 15 at scale
        // 0.13.
        target.addEffect(new MobEffectInstance(ModEffects.MIRROR_ABSORPTION, (int) (120.0D * scale), 1, false, true, true));

        // The copied effect keeps removed duration times gain times scale, with a floor of 60
        // ticks. For example, 600 ticks with AMALTHEA at scale 1 gives 132.
        int duration = Math.max(60, (int) (removed.getDuration() * profile.magiculeGain() * scale));
        // Scale is floored at 0.35 for the amplifier. An amplifier of 3 at scale 0.13 gives
        // floor(3*0.35) = 1.
        int amplifier = Math.max(0, (int) Math.floor(removed.getAmplifier() * Math.max(0.35D, scale)));
        user.addEffect(new MobEffectInstance(removed.getEffect(), duration, amplifier, false, true, true));
        // REX stripping an amplifier-1 effect at full scale gives 800*0.65*2 = 1040 magicules.
        addMagicules(user, 800.0D * profile.magiculeGain() * (removed.getAmplifier() + 1) * scale);
        // The (int) cast truncates, so Fragility's amplifier is 0 for any scale below 0.5.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), (int) (160.0D * scale), Math.max(0, (int) (2.0D * scale)), false, true, true));

        user.sendSystemMessage(Component.translatable(
                "troverhaul.skill.absorption.effect",
                target.getDisplayName()
        ).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    private static void drainTarget(ServerPlayer user, LivingEntity target, Profile profile, double scale) {
        // Damage never drops below 2. AMALTHEA against a fully resisted player deals 16*0.13 =
        // 2.08.
        float damage = Math.max(2.0F, profile.damage() * (float) scale);
        target.hurt(TensuraDamageSources.soulScatter(user), damage);
        target.addEffect(new MobEffectInstance(ModEffects.MIRROR_ABSORPTION, (int) (180.0D * scale), Math.max(0, (int) (2.0D * scale)), false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), (int) (180.0D * scale), Math.max(0, (int) (3.0D * scale)), false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), (int) (180.0D * scale), Math.max(0, (int) (2.0D * scale)), false, true, true));
        // Converts 1% of the target's EP times the drain rate times scale, with a minimum of 500.
        // A 100000 EP target under REX at scale 1 yields 550.
        addMagicules(user, Math.max(500.0D, TroverhaulUniqueSkillSupport.ep(target) * profile.magiculeDrain() * 0.010D * scale));
        user.sendSystemMessage(Component.translatable(
                "troverhaul.skill.absorption.drain",
                target.getDisplayName()
        ).withStyle(ChatFormatting.DARK_PURPLE));
    }

    private static void absorbMirrorCreation(ServerPlayer user, LivingEntity target, Profile profile) {
        // Refunds at least 500 magicules and heals at least 4 health, or 30% of the creation's max
        // health if that is more, then removes the entity with discard.
        addMagicules(user, Math.max(500.0D, TroverhaulUniqueSkillSupport.ep(target) * profile.mirrorCreationRefund() * 0.010D));
        user.heal(Math.max(4.0F, target.getMaxHealth() * 0.30F));
        target.discard();
    }

    private static int absorbProjectiles(ServerPlayer user, Profile profile) {
        int absorbed = 0;

        // Searches the box only, not the sphere used for living targets.
        for (Projectile projectile : user.level().getEntitiesOfClass(
                Projectile.class,
                new AABB(user.blockPosition()).inflate(profile.radius()),
                Entity::isAlive
        )) {
            // The user's own projectiles are left in flight.
            if (projectile.getOwner() == user) {
                continue;
            }

            projectileBurst(user, projectile, profile);
            projectile.discard();
            absorbed++;

            // At most 16 projectiles are absorbed per cast.
            if (absorbed >= 16) {
                break;
            }
        }

        if (absorbed > 0) {
            // Four projectiles under AMALTHEA return 4*250*0.55 = 550 magicules.
            addMagicules(user, absorbed * 250.0D * profile.projectileRefund());
            user.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 160, profile.id().equals("rex") ? 2 : 1, false, true, true));
        }

        return absorbed;
    }

    private static double playerScale(ServerPlayer user, Player target, Profile profile) {
        int userUltimates = countUltimateSkills(user);
        int targetUltimates = countUltimateSkills(target);

        // A target with no ultimates is met at full strength, even if the user has none either.
        if (targetUltimates <= 0) {
            return 1.0D;
        }

        // Even when the user has as many ultimates as the target or more, the base scale still
        // applies, so it stays below 1.
        double scale = profile.baseVsUltimateScale();
        int extra = Math.max(0, targetUltimates - userUltimates);
        scale -= extra * profile.perExtraUltimateScale();
        return Math.max(profile.minimumPlayerScale(), scale);
    }

    private static int countUltimateSkills(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null) {
            return 0;
        }

        int count = 0;
        for (ManasSkillInstance skillInstance : storage.getLearnedSkills()) {
            if (skillInstance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
                count++;
            }
        }
        return count;
    }

    private static void addMagicules(Player player, double amount) {
        // Zero and negative amounts are ignored, so the drains never subtract from the user.
        if (amount <= 0.0D) {
            return;
        }

        TensuraPlayerCapability.setMagicule(player, TensuraPlayerCapability.getMagicule(player) + amount);
        // The client copy is synced after every change.
        TensuraPlayerCapability.sync(player);
    }

    private static void finish(ServerPlayer user, ManasSkillInstance instance, int mode, Profile profile, int mastery) {
        TroverhaulSkillMath.addMastery(instance, user, mastery);
        // The cooldown is 140 for rex and 95 otherwise, applied to the given mode slot.
        instance.setCoolDown(profile.id().equals("rex") ? 140 : 95, mode);
    }

    private static void spawnShockwave(ServerPlayer user, Profile profile) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }

        ParticleOptions primary = primaryParticle(profile);
        ParticleOptions secondary = secondaryParticle(profile);
        // The center is raised to 55% of the player's height so the shells wrap the body rather
        // than the feet.
        Vec3 center = user.position().add(0.0D, user.getBbHeight() * 0.55D, 0.0D);

        int rings = profile.id().equals("rex") ? 5 : 4;
        for (int i = 1; i <= rings; i++) {
            // Shells grow in equal steps up to the full radius. REX's 56-block radius across 5
            // rings gives 11.2, 22.4 and so on.
            double radius = profile.radius() * i / rings;
            spawnSphereShell(level, center, radius, primary, profile.id().equals("rex") ? 128 : 82);
            if (profile.id().equals("rex")) {
                spawnSphereShell(level, center, radius * 0.82D, secondary, 76);
            }
        }

        level.sendParticles(secondary, center.x, center.y, center.z,
                profile.id().equals("rex") ? 90 : 45,
                1.2D, 0.8D, 1.2D, 0.08D);
    }

    // Spreads the points evenly over a sphere using golden-angle spacing
    private static void spawnSphereShell(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int points) {
        // Needs at least two points, or (points - 1) is zero and y becomes NaN. Every caller
        // passes 76 or more.
        double golden = Math.PI * (3.0D - Math.sqrt(5.0D));

        for (int i = 0; i < points; i++) {
            // y runs evenly from 1 at the top to -1 at the bottom.
            double y = 1.0D - (i / (double) (points - 1)) * 2.0D;
            // max() guards against a slightly negative value from rounding near the poles.
            double ring = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double theta = golden * i;

            double x = Math.cos(theta) * ring;
            double z = Math.sin(theta) * ring;

            level.sendParticles(
                    particle,
                    center.x + x * radius,
                    center.y + y * radius,
                    center.z + z * radius,
                    1,
                    x * 0.03D,
                    y * 0.03D,
                    z * 0.03D,
                    0.01D
            );
        }
    }

    /**
     * Draws four horizontal rings around the target, from outer to inner, at chest height.
     */
    private static void glassRingCollapse(ServerPlayer user, LivingEntity target, Profile profile) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }

        ParticleOptions particle = primaryParticle(profile);
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        // The outer radius is at least 1 block. A 0.6-wide target under REX gives 0.6*3.2 = 1.92.
        double max = Math.max(1.0D, target.getBbWidth() * (profile.id().equals("rex") ? 3.2D : 2.2D));

        for (int r = 4; r >= 1; r--) {
            double radius = max * r / 4.0D;
            int points = profile.id().equals("rex") ? 48 : 32;
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2.0D * i / points;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                level.sendParticles(
                        particle,
                        center.x + x,
                        center.y,
                        center.z + z,
                        1,
                        -x * 0.035D,
                        0.02D,
                        -z * 0.035D,
                        0.02D
                );
            }
        }
    }

    /**
     * Draws a line of particles from the target's upper body to the user's.
     */
    private static void mirrorShardPull(ServerPlayer user, LivingEntity target, Profile profile) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }

        ParticleOptions particle = profile.id().equals("rex")
                ? ParticleTypes.FIREWORK
                : ParticleTypes.END_ROD;

        Vec3 from = target.position().add(0.0D, target.getBbHeight() * 0.65D, 0.0D);
        Vec3 to = user.position().add(0.0D, user.getBbHeight() * 0.70D, 0.0D);
        Vec3 delta = to.subtract(from);
        int points = profile.id().equals("rex") ? 32 : 22;

        // Steps from t = 0 to t = 1 inclusive, so points + 1 particles cover both ends.
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            Vec3 pos = from.add(delta.scale(t));
            Vec3 motion = delta.normalize().scale(profile.id().equals("rex") ? 0.08D : 0.05D);

            level.sendParticles(
                    particle,
                    pos.x,
                    pos.y,
                    pos.z,
                    1,
                    motion.x,
                    motion.y,
                    motion.z,
                    0.015D
            );
        }
    }

    /**
     * A single burst at the projectile's position, fired just before it is discarded.
     */
    private static void projectileBurst(ServerPlayer user, Projectile projectile, Profile profile) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }

        ParticleOptions particle = primaryParticle(profile);
        level.sendParticles(
                particle,
                projectile.getX(),
                projectile.getY(),
                projectile.getZ(),
                profile.id().equals("rex") ? 24 : 12,
                0.35D,
                0.35D,
                0.35D,
                0.08D
        );
    }

    /**
     * REX also uses a larger dust size, 1.25 against 0.90.
     */
    private static ParticleOptions primaryParticle(Profile profile) {
        if (profile.id().equals("rex")) {
            return new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.22F), 1.25F);
        }
        return new DustParticleOptions(new Vector3f(0.72F, 0.95F, 1.0F), 0.90F);
    }

    private static ParticleOptions secondaryParticle(Profile profile) {
        return profile.id().equals("rex")
                ? ParticleTypes.DRAGON_BREATH
                : ParticleTypes.ENCHANT;
    }
}
