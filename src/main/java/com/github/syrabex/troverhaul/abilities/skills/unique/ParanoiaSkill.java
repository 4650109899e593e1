/*
 * Implements a unique skill with four modes, selected on key press in onPressed. Creation spawns
 * mirrored copies of a nearby non-player mob and frightens it. Recall brings back temporary
 * creations within 128 blocks. Mirror travel toggles the player between worlds through
 * MirrorWorld. Command gathers the player's own creations and sends them to the client in a
 * packet. Magicule spending, targeting, mastery and creation tracking are delegated to
 * TroverhaulUniqueSkillSupport, while cooldowns are set per mode on the skill instance.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenParanoiaCreationsPacket;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class ParanoiaSkill extends Skill {
    /**
     * Mode numbers are the values cycled by nextMode over 0 to 3; any value outside 1 to 3 falls
     * to the creation branch in getModeId, getModeName and getMagiculeCost.
     */
    private static final int MODE_CREATION = 0;
    private static final int MODE_RECALL = 1;
    private static final int MODE_MIRROR_TRAVEL = 2;
    private static final int MODE_COMMAND = 3;

    public ParanoiaSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/paranoia.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must stay equal to the number of mode constants, since cycleMode wraps around this
        // count.
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_RECALL -> "recall";
            case MODE_MIRROR_TRAVEL -> "mirror_travel";
            case MODE_COMMAND -> "command";
            default -> "creation";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_RECALL -> Component.translatable("troverhaul.skill.paranoia.mode.recall");
            case MODE_MIRROR_TRAVEL -> Component.translatable("troverhaul.skill.mode.mirror_travel");
            case MODE_COMMAND -> Component.translatable("troverhaul.skill.paranoia.mode.command");
            default -> Component.translatable("troverhaul.skill.paranoia.mode.creation");
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.paranoia");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.paranoia.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000D;
    }

    public int getMaxMastery() {
        return 1_500;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_RECALL -> 1_000D;
            case MODE_MIRROR_TRAVEL -> 2_500D;
            // Command only opens the creation list, so it costs nothing and sets no cooldown.
            case MODE_COMMAND -> 0D;
            default -> 5_000D;
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only a server-side player can use the skill; other entities and client calls return
        // without effect.
        if (!(entity instanceof Player player) || !(player.level() instanceof ServerLevel level)) return;
        // The ServerPlayer is needed because MirrorWorld.toggle and the packet send both take one.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) return;
        if (mode == MODE_MIRROR_TRAVEL) {
            // A true result from spend ends the press before anything else happens.
            if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
            // Mastery and the 40-tick cooldown apply only when toggle returns true.
            if (MirrorWorld.toggle(serverPlayer)) {
                TroverhaulUniqueSkillSupport.mastery(instance, player, 5);
                instance.setCoolDown(40, mode);
            }
            return;
        }
        if (mode == MODE_COMMAND) {
            openCreationHud(serverPlayer);
            return;
        }

        if (mode == MODE_RECALL) {
            // Counting before spending means a recall with no creations in range costs no
            // magicules.
            if (TroverhaulUniqueSkillSupport.countTemporaryCreations(player, 128.0D) <= 0) {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.no_creations").withStyle(net.minecraft.ChatFormatting.GRAY));
                return;
            }
            if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
            int recalled = TroverhaulUniqueSkillSupport.recallTemporaryCreations(player, 128.0D);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.recalled", recalled).withStyle(net.minecraft.ChatFormatting.AQUA));
            if (recalled > 0) {
                // Mastery grows by the number recalled, so recalling 3 creations gives 3 points; a
                // zero result sets no cooldown.
                TroverhaulUniqueSkillSupport.mastery(instance, player, recalled);
                instance.setCoolDown(20, mode);
            }
            return;
        }

        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 20.0D, false);
        // Players and existing mirror creations can't be copied, which keeps creations from being
        // duplicated from other creations.
        if (target == null || target instanceof Player || TroverhaulUniqueSkillEvents.isMirrorCreation(target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.no_target").withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Pays the same 5000 that getMagiculeCost gives for creation mode, but hard-coded here.
        if (TroverhaulUniqueSkillSupport.spend(player, 5_000D)) return;

        // Mastery adds a third copy.
        int count = instance.isMastered(player) ? 3 : 2;
        for (int i = 0; i < count; i++) {
            // A type that doesn't create a LivingEntity produces no copy on that pass.
            Entity entityCopy = target.getType().create(level);
            if (entityCopy instanceof LivingEntity mirror) {
                // Copies are spaced evenly on a circle of radius 2 around the target: with 2
                // copies the angles are 0 and pi, so they stand 2 blocks east and west; with 3
                // they are 120 degrees apart.
                double angle = Math.PI * 2.0D / count * i;
                mirror.moveTo(target.getX() + Math.cos(angle) * 2.0D, target.getY(), target.getZ() + Math.sin(angle) * 2.0D, target.getYRot(), target.getXRot());
                // Clearing fall distance and velocity keeps the fresh copy from taking fall damage
                // or drifting from its placed spot.
                mirror.fallDistance = 0.0F;
                mirror.setDeltaMovement(0.0D, 0.0D, 0.0D);
                TroverhaulUniqueSkillSupport.markTemporaryCreation(player, mirror, 12_000, target);
                // New copies start with the attack order; openCreationHud reads this same key.
                mirror.getPersistentData().putString("Troverhaul.Unique.MirrorOrder", "attack");
                mirror.setCustomName(Component.translatable("troverhaul.skill.paranoia.creation", target.getDisplayName()));
                mirror.setCustomNameVisible(true);
                mirror.addEffect(new MobEffectInstance(MobEffects.GLOWING, 400, 0, false, true, true));
                mirror.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 160, 1, false, true, true));
                level.addFreshEntity(mirror);
            }
        }
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX(), target.getY() + 1.0D, target.getZ(), 40, 1.2D, 1.2D, 1.2D, 0.05D);
        // The target's fear lasts 240 ticks, with amplifier 2 once mastered and 1 before.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 240, instance.isMastered(player) ? 2 : 1, false, true, true));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 14);
        // Mastery halves the creation cooldown from 90 to 45.
        instance.setCoolDown(instance.isMastered(player) ? 45 : 90, mode);
    }

    public static void openCreationHud(net.minecraft.server.level.ServerPlayer player) {
        List<OpenParanoiaCreationsPacket.CreationEntry> entries = new ArrayList<>();
        // Inside the mirror world every entity in the level is scanned; elsewhere only those in
        // the player's block box grown by 128 blocks in each direction.
        Iterable<Entity> candidates = MirrorWorld.isMirrorWorld(player.level()) ? player.serverLevel().getAllEntities() :
                player.level().getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(128.0D),
                        candidate -> true);
        for (Entity entity : candidates) {
            // Only living creations owned by this player's UUID are listed.
            if (!(entity instanceof LivingEntity living) || !TroverhaulUniqueSkillEvents.isOwnedMirrorCreation(living, player.getUUID())) continue;
            String order = living.getPersistentData().getString("Troverhaul.Unique.MirrorOrder");
            // An empty order string is shown as free.
            if (order.isBlank()) order = "free";
            // Health is sent as a rounded percentage, so 15 of 20 health becomes 75.
            int healthPct = Math.round((living.getHealth() / living.getMaxHealth()) * 100.0F);
            entries.add(new OpenParanoiaCreationsPacket.CreationEntry(living.getId(), living.getDisplayName().getString(), order, healthPct));
        }
        // With nothing to list, the player gets a chat message instead of an empty screen.
        if (entries.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.no_creations").withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        ModNetwork.sendTo(new OpenParanoiaCreationsPacket(entries), player);
    }
}
