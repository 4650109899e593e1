/*
 * Grants Holy Magic spells by Faith rank. The first-prayer promotion runs first, so a follower
 * topped up to Believer receives spells in the same call, and nothing is taught without an active
 * channel. Tiers are cumulative: every tier at or below the current rank is taught, so an Apostle
 * learns all fourteen spells.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import com.github.syrabex.troverhaul.registry.skill.TroverhaulHolyMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

public final class HolySpellProgression {
    private HolySpellProgression() {}

    /**
     * Teaches every Holy Magic spell unlocked by the follower's current Faith rank,
     * as long as {@link HolyFaithService#hasActiveChannel} holds.
     */
    public static void syncUnlockedSpells(LivingEntity follower) {
        HolyFaithService.promotePreviouslyPrayedFollower(follower);
        if (follower.getServer() == null || !HolyFaithService.hasActiveChannel(follower)) return;

        HolyFaithRank rank = HolyFaithService.rank(follower.getServer(), follower.getUUID());
        if (rank.ordinal() >= HolyFaithRank.BELIEVER.ordinal()) {
            learnIfMissing(follower, TroverhaulHolyMagics.HEALING.get());
            learnIfMissing(follower, TroverhaulHolyMagics.RECOVERY.get());
            learnIfMissing(follower, TroverhaulHolyMagics.TURN_UNDEAD.get());
            learnIfMissing(follower, TroverhaulHolyMagics.PURIFICATION.get());
            learnIfMissing(follower, TroverhaulHolyMagics.HOLY_WARD.get());
        }
        if (rank.ordinal() >= HolyFaithRank.DEVOUT.ordinal()) {
            learnIfMissing(follower, TroverhaulHolyMagics.HOLY_BELL.get());
            learnIfMissing(follower, TroverhaulHolyMagics.HOLY_CANNON.get());
            learnIfMissing(follower, TroverhaulHolyMagics.HIGH_HEAL.get());
            learnIfMissing(follower, TroverhaulHolyMagics.REGENERATION.get());
        }
        if (rank.ordinal() >= HolyFaithRank.CONSECRATED.ordinal()) {
            learnIfMissing(follower, TroverhaulHolyMagics.HOLY_FIELD.get());
            learnIfMissing(follower, TroverhaulHolyMagics.HOLY_RAYS.get());
            learnIfMissing(follower, TroverhaulHolyMagics.GREAT_HIGH_HEAL.get());
        }
        if (rank.ordinal() >= HolyFaithRank.APOSTLE.ordinal()) {
            learnIfMissing(follower, TroverhaulHolyMagics.DISINTEGRATION.get());
            learnIfMissing(follower, TroverhaulHolyMagics.HOLY_ARK.get());
        }
    }

    /**
     * Spells are only added here. Losing rank or channel leaves the spells already learned in
     * place, and a spell already present is not learned again.
     */
    private static void learnIfMissing(LivingEntity follower, ManasSkill skill) {
        if (!SkillUtils.hasSkill(follower, skill)) SkillHelper.learnSkill(follower, skill);
    }
}
