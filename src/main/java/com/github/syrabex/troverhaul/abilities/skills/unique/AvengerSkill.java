/*
 * Defines a unique skill whose only behavior is a death handler: when an entity holding it is
 * killed by another living entity, it learns some of the killer's skills. The handler runs on the
 * server at highest priority and first checks that the victim's Avenger is slotted and off
 * cooldown. It then builds two lists from the killer's learned skills that the victim lacks and
 * that are not temporary: robbable common, extra and resistance skills, and unique skills. A
 * mastered victim may first take one unique skill, and the rest are picked at random from the
 * robbable pool. Copied skills are announced to a player victim, and only a successful copy grants
 * mastery and starts the cooldown.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Avenger — unique passive: when slain, steals a portion of the killer's transferable skills.
 */
@EventBusSubscriber(modid = "troverhaul")
public class AvengerSkill extends Skill {
    /**
     * Index of the single mode; getModes reports one mode, and the cooldown is stored under this
     * index.
     */
    private static final int MODE_RETALIATION = 0;
    /**
     * Remove time that marks a skill instance as temporary; sources carrying it are never copied.
     */
    private static final int TEMPORARY_REMOVE_TIME = -2;
    /**
     * Mastery added to Avenger each time at least one skill is copied.
     */
    private static final int MASTERY_GAIN_ON_SUCCESS = 50;

    public AvengerSkill() {
        super(SkillType.UNIQUE);
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 0;
    }

    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any index other than the retaliation mode falls back to the parent's id.
        return mode == MODE_RETALIATION ? "retaliation" : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return curMode == MODE_RETALIATION
                ? Component.translatable("troverhaul.skill.avenger.mode.retaliation")
                : super.getModeName(instance, curMode);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.avenger");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.avenger.description");
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/avenger.png");
    }

    // Event handler: when an entity dies, check if victim had Avenger and steal from killer
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Skills change only on the server side; client-side deaths are ignored.
        if (victim.level().isClientSide()) return;

        // Check if victim has Avenger skill
        SkillStorage victimStorage = SkillAPI.getSkillsFrom(victim);
        if (victimStorage == null) return;

        ManasSkill avengerSkill = SkillRegistry.AVENGER.get();
        Optional<ManasSkillInstance> avengerOpt = victimStorage.getSkill(avengerSkill);
        if (avengerOpt.isEmpty()) return;

        // Must be in skill slot and not on cooldown
        if (avengerSkill instanceof AvengerSkill avengingSkill && !avengingSkill.isInSlot(victim)) return;
        // The cooldown is set only after a successful copy, so a death that copies nothing leaves
        // Avenger ready for the next death.
        if (avengerOpt.get().onCoolDown(MODE_RETALIATION)) return;

        // Get the killer
        LivingEntity killer = event.getSource().getEntity() instanceof LivingEntity e && e != victim
                ? e : null;
        // The killer is the damage source's entity, but only when it is living and is not the
        // victim; self-inflicted and environmental deaths stop here.
        if (killer == null) return;

        SkillStorage killerStorage = SkillAPI.getSkillsFrom(killer);
        if (killerStorage == null) return;

        // Collect copyable skills from killer
        List<ManasSkillInstance> eligible = killerStorage.getLearnedSkills().stream()
                .filter(skill -> !hasSkill(victimStorage, skill.getSkill()))
                .filter(AvengerSkill::isPermanentSource)
                .filter(AvengerSkill::isRobbable)
                .collect(Collectors.toList());

        // Mastery decides both the optional unique steal and the share taken from the robbable
        // list: half when mastered, a third otherwise.
        boolean isMastered = avengerOpt.get().isMastered(victim);
        // Unique skills are gathered in a separate list because isRobbable admits only common,
        // extra and resistance types.
        List<ManasSkillInstance> uniqueSkills = killerStorage.getLearnedSkills().stream()
                .filter(skill -> !hasSkill(victimStorage, skill.getSkill()))
                .filter(AvengerSkill::isPermanentSource)
                .filter(skill -> isUniqueSkill(skill.getSkill()))
                .collect(Collectors.toList());

        RandomSource rand = victim.getRandom();
        List<ManasSkillInstance> toCopy = new ArrayList<>();
        boolean copiedUnique = false;

        // A mastered victim has a 50% chance to take one unique skill, chosen uniformly, when the
        // killer has any that the victim lacks.
        if (isMastered && !uniqueSkills.isEmpty() && rand.nextFloat() < 0.5f) {
            ManasSkillInstance uniqueSkill = uniqueSkills.get(rand.nextInt(uniqueSkills.size()));
            toCopy.add(uniqueSkill);
            copiedUnique = true;
        }

        // Skills already queued are left out of the pool, so the same skill is never added to
        // toCopy twice.
        Set<ManasSkill> alreadyQueued = toCopy.stream()
                .map(ManasSkillInstance::getSkill)
                .collect(Collectors.toSet());

        List<ManasSkillInstance> copyPool = eligible.stream()
                .filter(skill -> !alreadyQueued.contains(skill.getSkill()))
                .collect(Collectors.toList());

        int totalSkills = eligible.size();
        double stealRatio = isMastered ? 0.5 : 0.33;
        // Example: 7 eligible skills with no mastery gives ceil(2.31) = 3. With mastery and a
        // unique already taken, ceil(3.5) = 4, minus 1 = 3. The floor of 1 ensures one pick
        // whenever the pool is non-empty, and the pool-size cap turns an empty pool into 0.
        int skillsToCopy = (int) Math.ceil(totalSkills * stealRatio);
        if (copiedUnique) {
            skillsToCopy = Math.max(0, skillsToCopy - 1);
        }
        skillsToCopy = Math.max(1, skillsToCopy);
        skillsToCopy = Math.min(skillsToCopy, copyPool.size());

        // Shuffle and pick
        for (int i = copyPool.size() - 1; i > 0; i--) {
            // Fisher-Yates shuffle: each position i swaps with a random index in [0, i], so the
            // first skillsToCopy entries are a uniform random choice.
            int j = rand.nextInt(i + 1);
            Collections.swap(copyPool, i, j);
        }

        for (int i = 0; i < skillsToCopy && !copyPool.isEmpty(); i++) {
            toCopy.add(copyPool.remove(0));
        }

        // Apply copied skills
        List<Component> acquiredNames = new ArrayList<>();
        // Copies are learned with Avenger's own remove time; only skills for which learnSkill
        // returns true are named and count as a success.
        int avengerRemoveTime = avengerOpt.get().getRemoveTime();
        for (ManasSkillInstance skill : toCopy) {
            if (SkillHelper.learnSkill(victim, skill.getSkill(), avengerRemoveTime)) {
                acquiredNames.add(skill.getSkill().getName().copy().withStyle(ChatFormatting.AQUA));
            }
        }

        // Only player victims get the chat message, with the skill names separated by commas.
        if (!acquiredNames.isEmpty() && victim instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(
                    Component.translatable("troverhaul.skill.avenger.copied",
                                    joinComponents(acquiredNames, Component.literal(", ")))
                            .withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)));
        }

        // Mastery gain and the cooldown (300 when mastered, 1200 otherwise) apply only when
        // something was learned.
        boolean gotSkill = !acquiredNames.isEmpty();
        if (gotSkill) {
            TroverhaulSkillMath.addMastery(avengerOpt.get(), victim, MASTERY_GAIN_ON_SUCCESS);
            avengerOpt.get().setCoolDown(isMastered ? 300 : 1200, MODE_RETALIATION);
        }
    }

    private static boolean hasSkill(SkillStorage storage, ManasSkill skill) {
        return storage.getSkill(skill).isPresent();
    }

    /**
     * Rejects null instances or skills and any instance with the temporary remove time, so skills
     * the killer holds only temporarily are never offered.
     */
    private static boolean isPermanentSource(ManasSkillInstance instance) {
        return instance != null && instance.getSkill() != null && instance.getRemoveTime() != TEMPORARY_REMOVE_TIME;
    }

    /**
     * Tensura skills qualify by type (common, extra or resistance); any other skill qualifies only
     * if it is a ResistSkill.
     */
    private static boolean isRobbable(ManasSkillInstance instance) {
        ManasSkill skill = instance.getSkill();
        if (skill instanceof Skill tensuraSkill) {
            return tensuraSkill.getType() == Skill.SkillType.COMMON
                    || tensuraSkill.getType() == Skill.SkillType.EXTRA
                    || tensuraSkill.getType() == Skill.SkillType.RESISTANCE;
        }
        return skill instanceof ResistSkill;
    }

    /**
     * Only Tensura skills typed UNIQUE count; every other skill returns false.
     */
    private static boolean isUniqueSkill(ManasSkill skill) {
        if (skill instanceof Skill tensuraSkill) {
            return tensuraSkill.getType() == Skill.SkillType.UNIQUE;
        }
        return false;
    }

    /**
     * Appends the separator between entries but not after the last one; an empty list yields an
     * empty component.
     */
    private static net.minecraft.network.chat.Component joinComponents(List<net.minecraft.network.chat.Component> components, net.minecraft.network.chat.Component separator) {
        MutableComponent result = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < components.size(); i++) {
            result.append(components.get(i));
            if (i < components.size() - 1) {
                result.append(separator);
            }
        }
        return result;
    }
}
