/*
 * Implements a family-link skill that a member holds. The member is tied to an owning player
 * through a UUID stored in the skill's tag, and five pressable modes cover aid, teleport, summon
 * requests, a mana link and an emergency bond. Each action first resolves the online owner from
 * that UUID, then reads the member's settings from the owner's own family instance, so the owner's
 * data decides permissions, roles and whether a request needs approval. Actions that need approval
 * register a pending entry and send the owner a request packet, while pre-approved actions run at
 * once. A periodic server tick keeps the link valid, records the member's last position and
 * reapplies role effects, and a game-bus handler turns lethal hits into a near-death save paid for
 * with the owner's magicules.
 */
package com.github.syrabex.troverhaul.abilities.skills.extra;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyRevocationData;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.network.FamilyRequestResponsePacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyRequestPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Instances of this skill live on members, while the owner's side is reached through
 * CarnationSkill helpers, and most actions need both to be present.
 */
public class FamilySkill extends Skill {
    /**
     * The owner's UUID is written here by linkToOwner and read by resolveOwner and by the
     * revocation check in onTick.
     */
    public static final String TAG_OWNER = "Troverhaul.Family.Owner";
    /**
     * This flag is stored on the member's instance, not the owner's: toggleEmergencyBond writes it
     * and onIncomingDamage requires it to be true before anything else is checked. A missing key
     * reads as false.
     */
    private static final String TAG_EMERGENCY_ENABLED = "Troverhaul.Family.EmergencyEnabled";
    /**
     * Mode indices 0 to 4 match getModes returning 5 and the switches in getModeId, getModeName
     * and onPressed. MODE_AID also keys the aid cooldown, and MODE_EMERGENCY_BOND keys the toggle
     * cooldown.
     */
    private static final int MODE_AID = 0;
    private static final int MODE_TELEPORT_TO_MASTER = 1;
    private static final int MODE_REQUEST_SUMMON = 2;
    private static final int MODE_MANA_LINK = 3;
    private static final int MODE_EMERGENCY_BOND = 4;
    /**
     * This cooldown is set only after the emergency bond state actually changes, under the
     * MODE_EMERGENCY_BOND slot.
     */
    private static final int EMERGENCY_BOND_TOGGLE_COOLDOWN = 120;
    /**
     * Duration in ticks of the effects granted by aid, summon and emergency saves, which is 30
     * seconds at the normal 20 ticks per second.
     */
    private static final int REQUEST_EFFECT_DURATION = 600;

    public FamilySkill() {
        super(SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/extra/family.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    /**
     * Successful actions add mastery points, and requestAid refuses to act until the instance
     * reports itself mastered.
     */
    public int getMaxMastery() {
        return 600;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    /**
     * The shared helper receives only the current mode, the count of 5 from getModes and the
     * direction.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown indices fall back to the parent's id, and getModeName below does the same.
        return switch (mode) {
            case MODE_AID -> "family.aid";
            case MODE_TELEPORT_TO_MASTER -> "family.teleport_to_master";
            case MODE_REQUEST_SUMMON -> "family.request_summon";
            case MODE_MANA_LINK -> "family.mana_link";
            case MODE_EMERGENCY_BOND -> "family.emergency_bond";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_AID -> Component.translatable("troverhaul.skill.family.mode.aid");
            case MODE_TELEPORT_TO_MASTER -> Component.translatable("troverhaul.skill.family.mode.teleport_to_master");
            case MODE_REQUEST_SUMMON -> Component.translatable("troverhaul.skill.family.mode.request_summon");
            case MODE_MANA_LINK -> Component.translatable("troverhaul.skill.family.mode.mana_link");
            case MODE_EMERGENCY_BOND -> Component.translatable("troverhaul.skill.family.mode.emergency_bond");
            default -> super.getModeName(instance, curMode);
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.family");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.family.description");
    }

    /**
     * Toggling matters only to onTick, which applies role passives while the member's instance is
     * toggled on. The rest of the tick work runs either way.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Work happens server-side once every 100 ticks of the entity's own tick count. The
        // 140-tick role effects outlast that interval by 40 ticks, so a toggled member keeps them
        // without gaps.
        if (entity.level().isClientSide || entity.tickCount % 100 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        MinecraftServer server = entity.getServer();
        // Revocation is checked before the owner is resolved because it needs only the server and
        // the stored owner UUID. A revoked member therefore loses the skill even while the owner
        // is offline.
        if (server != null
                && tag.hasUUID(TAG_OWNER)
                && FamilyRevocationData
                .get(server)
                .isRevoked(tag.getUUID(TAG_OWNER), entity.getUUID())) {
            revokeLink(entity, instance);
            return;
        }
        // Everything below needs the owner to be online. When resolveOwner returns null, the tick
        // stops without changing anything.
        ServerPlayer owner = resolveOwner(entity, instance);
        if (owner == null) return;
        // The owner's stored family instance must still list this member's UUID. If that instance
        // is missing or the member has been dropped from it, the link is revoked here.
        Optional<ManasSkillInstance> storedOwnerInstance =
                CarnationSkill.getStoredFamilyInstance(owner);
        if (storedOwnerInstance.isEmpty()
                || !FamilyData.isMember(storedOwnerInstance.get(), entity.getUUID())) {
            revokeLink(entity, instance);
            return;
        }
        // Settings come from the owner's owned family instance. If it is absent, the tick ends
        // without revoking.
        Optional<ManasSkillInstance> ownerInstance = instanceForOwner(owner);
        if (ownerInstance.isEmpty()) return;
        // Restores Tensura subordinate status when the member no longer counts as the owner's
        // subordinate.
        if (!SubordinateHelper.isSubordinate(owner, entity)) {
            CarnationSkill
                    .restoreFamilySubordinateOwnership(owner, entity);
        }
        // Settings are looked up by the member's UUID and name. The copy written back carries the
        // member's current coordinates and dimension id, so the owner's side keeps a last-seen
        // record.
        FamilyData.Settings settings = FamilyData.settings(ownerInstance.get(), entity.getUUID(), entity.getName().getString());
        FamilyData.saveSettings(ownerInstance.get(), settings.withLastSeen(entity.getX(),
                entity.getY(), entity.getZ(), entity.level().dimension().location().toString()));
        // Mana-link visuals follow the mana permission in the settings, whether or not this
        // instance is toggled.
        if (settings.mana()) showManaLinkActive(owner, entity);
        if (instance.isToggled()) applyRolePassive(entity, settings.role());
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only player members can press. Owner resolution and usability are checked once here, so
        // each mode handler can assume an online owner.
        if (!(entity instanceof ServerPlayer player)) return;
        ServerPlayer owner = resolveOwner(player, instance);
        if (owner == null || !CarnationSkill.hasUsableFamilyOwner(owner)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.no_owner").withStyle(ChatFormatting.GRAY));
            return;
        }
        Optional<ManasSkillInstance> ownerInstance = instanceForOwner(owner);
        if (ownerInstance.isEmpty()) return;
        // Settings are read once and passed to the handlers, but requestOwnerAction reads them
        // again itself.
        FamilyData.Settings settings = FamilyData.settings(ownerInstance.get(), player.getUUID(), player.getGameProfile().getName());
        switch (mode) {
            case MODE_AID -> requestAid(instance, player, owner, ownerInstance.get(), settings);
            case MODE_TELEPORT_TO_MASTER -> teleportToMaster(instance, player, owner, settings);
            case MODE_REQUEST_SUMMON -> requestOwnerAction(instance, player, owner, OpenFamilyRequestPacket.RequestAction.SUMMON);
            case MODE_MANA_LINK -> {
                // Shift-pressing while the mana permission is on withdraws that permission from
                // the owner's settings and tells both sides. Any other press asks for the link
                // through requestOwnerAction.
                if (settings.mana() && player.isShiftKeyDown()) {
                    FamilyData.saveSettings(ownerInstance.get(), settings.withPermission(FamilyData.Permission.MANA, false));
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.family.mana_revoked").withStyle(ChatFormatting.GRAY));
                    owner.sendSystemMessage(Component.translatable("troverhaul.skill.family.mana_revoked_owner",
                            player.getDisplayName()).withStyle(ChatFormatting.GRAY));
                } else {
                    requestOwnerAction(instance, player, owner, OpenFamilyRequestPacket.RequestAction.MANA_LINK);
                }
                // This condition uses the settings read before the save, so it matches exactly the
                // shift-revoke branch above and grants a mastery point only for a revoke.
                if (settings.mana() && player.isShiftKeyDown()) instance.addMasteryPoint(player);
            }
            case MODE_EMERGENCY_BOND -> toggleEmergencyBond(instance, player, settings);
            default -> {
            }
        }
    }

    /**
     * Every owner-side settings lookup in this class goes through here.
     */
    private static Optional<ManasSkillInstance> instanceForOwner(ServerPlayer owner) {
        return CarnationSkill.getOwnedFamilyInstance(owner);
    }

    /**
     * Checks run in a fixed order: mastery, then aid permission, then askAid. A member without
     * mastery is refused even with permission, and askAid turns the aid into an owner request
     * instead of an immediate heal.
     */
    private static void requestAid(ManasSkillInstance familyInstance, ServerPlayer player, ServerPlayer owner,
                                   ManasSkillInstance ownerInstance, FamilyData.Settings settings) {
        if (!familyInstance.isMastered(player)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.aid_mastery_required")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!settings.aid()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.permission_denied")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (settings.askAid()) {
            requestOwnerAction(familyInstance, player, owner, OpenFamilyRequestPacket.RequestAction.AID);
            return;
        }
        applyAid(owner, player, familyInstance);
    }

    /**
     * Public entry for aid that skips the mastery and permission checks. It does nothing,
     * silently, when the member cannot interact with the skill or the aid slot is cooling down,
     * and it reports only a shortage of the owner's 1000 magicules.
     */
    public static void applyAid(ServerPlayer owner, ServerPlayer player, ManasSkillInstance familyInstance) {
        if (!familyInstance.canInteractSkill(player) || familyInstance.onCoolDown(MODE_AID)) return;
        if (TroverhaulSkillHelper.outOfMagicule(owner, 1000)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.no_magicules").withStyle(ChatFormatting.RED));
            return;
        }
        // Heals a quarter of max health with a floor of 4. For example, max health 20 gives 5, and
        // max health 12 gives 3, which is raised to 4.
        player.heal(Math.max(4, player.getMaxHealth() * 0.25F));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 600, 0, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 600, 0, false, true, true));
        restoreSpiritualHealth(player, 150);
        // The owner is rewarded too, with strength and magicule regeneration at amplifier 1, and
        // boostOwnerForFamilyAction then adds ally boost at the same amplifier.
        owner.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), REQUEST_EFFECT_DURATION, 1, false, true, true));
        owner.addEffect(new MobEffectInstance(TensuraMobEffects.MAGICULE_REGENERATION.get(), REQUEST_EFFECT_DURATION, 1, false, true, true));
        boostOwnerForFamilyAction(owner, REQUEST_EFFECT_DURATION, 1);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.family.aid_received").withStyle(ChatFormatting.LIGHT_PURPLE));
        owner.sendSystemMessage(Component.translatable("troverhaul.skill.family.aid_given",
                player.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        familyInstance.addMasteryPoint(player);
        // The cooldown goes on the MODE_AID slot only after a successful aid, so a refused attempt
        // leaves no cooldown.
        familyInstance.setCoolDown(60, MODE_AID);
    }

    private static void teleportToMaster(ManasSkillInstance instance, ServerPlayer player,
                                         ServerPlayer owner, FamilyData.Settings settings) {
        if (!settings.teleport()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.permission_denied")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Members with the TRAVEL role teleport for free, and all others cost the owner 780
        // magicules. A cost of 0 skips the magicule check entirely.
        double cost = settings.role() == FamilyData.Role.TRAVEL ? 0 : 780;
        if (cost > 0 && TroverhaulSkillHelper.outOfMagicule(owner, cost)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.no_magicules")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The member is placed at the owner's exact position and facing, in the owner's server
        // level, which may be another dimension.
        player.teleportTo(owner.serverLevel(), owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        player.sendSystemMessage(Component.translatable("troverhaul.skill.family.teleported_to_master")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        instance.addMasteryPoint(player);
    }

    /**
     * Unlike teleportToMaster, summoning has no permission or magicule check here, and the owner
     * boost uses amplifier 0.
     */
    public static void summonToMaster(ServerPlayer owner, ServerPlayer player, ManasSkillInstance familyInstance) {
        if (!familyInstance.canInteractSkill(player)) return;
        player.teleportTo(owner.serverLevel(), owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        boostOwnerForFamilyAction(owner, REQUEST_EFFECT_DURATION, 0);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.family.summoned",
                owner.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        owner.sendSystemMessage(Component.translatable("troverhaul.skill.family.summoned_member",
                player.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        familyInstance.addMasteryPoint(player);
    }

    /**
     * The owner is bypassed only for SUMMON with askSummon off, or MANA_LINK with askMana off. In
     * those cases a matching summon or mana permission runs the action directly, and without that
     * permission the press ends silently. AID, and any case where the owner instance is missing,
     * always becomes a request.
     */
    private static void requestOwnerAction(ManasSkillInstance familyInstance, ServerPlayer player,
                                           ServerPlayer owner, OpenFamilyRequestPacket.RequestAction action) {
        Optional<ManasSkillInstance> ownerInstance = instanceForOwner(owner);
        if (ownerInstance.isPresent()) {
            FamilyData.Settings settings =
                    FamilyData.settings(ownerInstance.get(), player.getUUID(), player.getGameProfile().getName());
            if ((action == OpenFamilyRequestPacket.RequestAction.SUMMON && !settings.askSummon())
                    || (action == OpenFamilyRequestPacket.RequestAction.MANA_LINK && !settings.askMana())) {
                if (action == OpenFamilyRequestPacket.RequestAction.SUMMON && settings.summon()) {
                    summonToMaster(owner, player, familyInstance);
                } else if (action == OpenFamilyRequestPacket.RequestAction.MANA_LINK && settings.mana()) {
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.family.mana_approved")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    familyInstance.addMasteryPoint(player);
                }
                return;
            }
        }
        // The pending entry is registered before the packet is sent, so the owner's response can
        // be matched to this member and action.
        FamilyRequestResponsePacket.registerPending(owner, player, action);
        ModNetwork.sendTo(new OpenFamilyRequestPacket(player.getUUID(), player.getGameProfile().getName(), action), owner);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.family.request_sent")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * A plain press enables the bond and a shift press disables it. Pressing into the state
     * already stored returns early with no mastery, cooldown or message.
     */
    private static void toggleEmergencyBond(ManasSkillInstance instance, ServerPlayer player, FamilyData.Settings settings) {
        if (!settings.emergency()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.family.permission_denied")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        boolean currentlyEnabled = tag.getBoolean(TAG_EMERGENCY_ENABLED);
        boolean enabled = !player.isShiftKeyDown();
        if (currentlyEnabled == enabled) {
            return;
        }
        tag.putBoolean(TAG_EMERGENCY_ENABLED, enabled);
        instance.markDirty();
        // Only a real state change earns one mastery point and starts the toggle cooldown.
        TroverhaulSkillMath.addMastery(instance, player, 1);
        instance.setCoolDown(EMERGENCY_BOND_TOGGLE_COOLDOWN, MODE_EMERGENCY_BOND);
        player.sendSystemMessage(Component.translatable(enabled
                        ? "troverhaul.skill.family.emergency_enabled" : "troverhaul.skill.family.emergency_disabled")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Effects are refreshed on each tick run, with hidden particles and a shown icon. Amplifier 1
     * gives GUARDIAN and BATTERY the stronger level. Roles not listed get nothing, and a null role
     * would throw from the switch.
     */
    private static void applyRolePassive(LivingEntity entity, FamilyData.Role role) {
        int duration = 140;
        switch (role) {
            case SUPPORT -> entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.MAGICULE_REGENERATION.get(), duration, 0, false, false, true));
            case TRAVEL -> entity.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SPEED, duration, 0, false, false, true));
            case PROTECTED -> entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.HAKI_COAT.get(), duration, 0, false, false, true));
            case COMBAT -> entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.STRENGTHEN.get(), duration, 0, false, false, true));
            case HEALER -> entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.INSTANT_REGENERATION.get(), duration, 0, false, false, true));
            case GUARDIAN -> {
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.HAKI_COAT.get(), duration, 1, false, false, true));
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.ALLY_BOOST.get(), duration, 0, false, false, true));
            }
            case BATTERY -> entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.MAGICULE_REGENERATION.get(), duration, 1, false, false, true));
        }
    }

    /**
     * Used by aid, summon and emergency saves. The duration is in ticks, and amplifier 0 is the
     * first effect level.
     */
    public static void boostOwnerForFamilyAction(ServerPlayer owner, int duration, int amplifier) {
        owner.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), duration,
                amplifier, false, true, true));
        owner.addEffect(new MobEffectInstance(TensuraMobEffects.MAGICULE_REGENERATION.get(), duration,
                amplifier, false, true, true));
    }

    /**
     * Called from onTick while the mana permission is on, so it repeats every 100 ticks. It shows
     * an action-bar notice to player members and flame particles at the member. Only when both
     * share a level does it add enchant particles at the owner and a trail between them.
     */
    private static void showManaLinkActive(ServerPlayer owner, LivingEntity member) {
        if (member instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable(
                    "troverhaul.skill.family.mana_link_active", owner.getDisplayName())
                    .withStyle(ChatFormatting.AQUA), true);
        }
        if (!(member.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, member.getX(),
                member.getY() + member.getBbHeight() * 0.65, member.getZ(), 6, 0.35, 0.35, 0.35, 0.01);
        if (owner.serverLevel() != level) return;
        level.sendParticles(ParticleTypes.ENCHANT, owner.getX(),
                owner.getY() + owner.getBbHeight() * 0.65, owner.getZ(), 8, 0.45, 0.45, 0.45, 0.02);
        // Particle trail from member to owner
        Vec3 start = member.position().add(0, member.getBbHeight() * 0.75, 0);
        Vec3 end = owner.position().add(0, owner.getBbHeight() * 0.75, 0);
        double distance = start.distanceTo(end);
        // Trail density is 1.5 points per block, clamped to 3 to 24 steps, and the loop skips both
        // endpoints. For example, 10 blocks gives 15 steps and 14 particles, 1 block gives 3 steps
        // and 2 particles, and 20 blocks is capped at 24 steps.
        int steps = Math.min(24, Math.max(3, (int) (distance * 1.5)));
        for (int i = 1; i < steps; i++) {
            Vec3 point = start.lerp(end, (double) i / steps);
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * Writes only the owner UUID onto the member's instance. Membership itself lives on the
     * owner's side and is checked in onTick.
     */
    public static void linkToOwner(ManasSkillInstance instance, UUID ownerId) {
        instance.getOrCreateTag().putUUID(TAG_OWNER, ownerId);
        instance.markDirty();
    }

    /**
     * Removes the Family skill from the member while keeping its Tensura ownership values. onTick
     * calls this on revocation or lost membership.
     */
    public static void revokeLink(LivingEntity member, ManasSkillInstance instance) {
        runPreservingTensuraOwnership(member, () -> forgetLink(member, instance));
    }

    // Runs the action and puts back any Tensura owner/summoner values it changed
    public static void runPreservingTensuraOwnership(LivingEntity member, Runnable action) {
        // The snapshot is taken before the action and compared after it, so any change the action
        // makes to these values is undone, including a change to null.
        OwnershipSnapshot snapshot = OwnershipSnapshot.capture(member);
        action.run();
        snapshot.restoreIfChanged(member);
    }

    /**
     * Does nothing when the entity has no skill storage, and passes an empty component as the
     * forget message.
     */
    private static void forgetLink(LivingEntity member, ManasSkillInstance instance) {
        SkillStorage storage = SkillAPI.getSkillsFrom(member);
        if (storage != null) storage.forgetSkill(instance, Component.empty());
    }

    /**
     * Holds the three Tensura ownership UUIDs, any of which may be null.
     */
    private record OwnershipSnapshot(
            UUID permanentOwner,
            UUID temporaryOwner,
            UUID summoner
    ) {

        /**
         * Reads the values as they are before the action runs.
         */
        private static OwnershipSnapshot capture(LivingEntity member) {
            IExistence existence = TensuraStorages.getExistenceFrom(member);
            return new OwnershipSnapshot(
                    existence.getPermanentOwner(),
                    existence.getTemporaryOwner(),
                    existence.getSummoner()
            );
        }

        private void restoreIfChanged(LivingEntity member) {
            IExistence existence = TensuraStorages.getExistenceFrom(member);
            // Objects.equals lets null values compare equal. Only when at least one value differs
            // are all three written back and the existence marked dirty.
            if (Objects.equals(permanentOwner, existence.getPermanentOwner())
                    && Objects.equals(temporaryOwner, existence.getTemporaryOwner())
                    && Objects.equals(summoner, existence.getSummoner())) {
                return;
            }
            existence.setPermanentOwner(permanentOwner);
            existence.setTemporaryOwner(temporaryOwner);
            existence.setSummoner(summoner);
            existence.markDirty();
        }
    }

    /**
     * Returns null when no owner is stored, when the entity has no server, or when the owner
     * player is not online.
     */
    public static ServerPlayer resolveOwner(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_OWNER)) return null;
        MinecraftServer server = entity.getServer();
        return server == null ? null : server.getPlayerList().getPlayer(tag.getUUID(TAG_OWNER));
    }

    /**
     * Adds the amount but caps the total at the entity's max spiritual health attribute. A max of
     * zero or less leaves spiritual health untouched.
     */
    static void restoreSpiritualHealth(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double max = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (max <= 0) return;
        existence.setSpiritualHealth(Math.min(max, existence.getSpiritualHealth() + amount));
        existence.markDirty();
    }

    /**
     * Registered on the game event bus for the troverhaul mod id, and the private constructor
     * leaves it as a holder of static handlers.
     */
    @EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.GAME)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void onIncomingDamage(LivingIncomingDamageEvent event) {
            // A hit counts as lethal when the incoming amount is at least the current health, and
            // smaller hits return at once.
            LivingEntity target = event.getEntity();
            // Only steps in when the hit would be lethal
            if (target.level().isClientSide() || event.getAmount() < target.getHealth()) return;
            SkillStorage storage = SkillAPI.getSkillsFrom(target);
            if (storage == null) return;
            // The save needs several things, checked in order: the Family skill with the emergency
            // flag set on the member's instance, an online and usable owner, the emergency
            // permission in the owner's settings, and 2500 owner magicules.
            Optional<ManasSkillInstance> familyOpt = storage.getSkill(SkillRegistry.FAMILY.get());
            if (familyOpt.isEmpty()
                    || !familyOpt.get().getOrCreateTag().getBoolean(TAG_EMERGENCY_ENABLED)) {
                return;
            }
            ServerPlayer owner = resolveOwner(target, familyOpt.get());
            if (owner == null || !CarnationSkill.hasUsableFamilyOwner(owner)) return;
            Optional<ManasSkillInstance> ownerInstance = instanceForOwner(owner);
            if (ownerInstance.isEmpty()) return;
            FamilyData.Settings settings =
                    FamilyData.settings(ownerInstance.get(), target.getUUID(), target.getName().getString());
            if (!settings.emergency() || TroverhaulSkillHelper.outOfMagicule(owner, 2500)) return;
            // Cuts the hit so that one health point remains. For example, health 8 against 12
            // damage becomes 7 damage, and with health 1 or less the amount becomes 0.
            event.setAmount(Math.max(0, target.getHealth() - 1));
            // The member then gets regeneration and haki coat at amplifier 1 plus 250 spiritual
            // health, and the owner gets the same rewards as for aid.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(),
                    REQUEST_EFFECT_DURATION, 1, false, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(),
                    REQUEST_EFFECT_DURATION, 1, false, true, true));
            restoreSpiritualHealth(target, 250);
            owner.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(),
                    REQUEST_EFFECT_DURATION, 1, false, true, true));
            owner.addEffect(new MobEffectInstance(TensuraMobEffects.MAGICULE_REGENERATION.get(),
                    REQUEST_EFFECT_DURATION, 1, false, true, true));
            boostOwnerForFamilyAction(owner, REQUEST_EFFECT_DURATION, 1);
            familyOpt.get().addMasteryPoint(target);
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.family.protected",
                    target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        @SubscribeEvent
        public static void onLivingDeath(LivingDeathEvent event) {
            if (event.getEntity().level().isClientSide()) return;
            // The only check here is that the killer is a player. Everything else is decided
            // inside sharePredationRewards.
            if (event.getSource().getEntity() instanceof Player owner) {
                CarnationSkill.sharePredationRewards(owner, event.getEntity());
            }
        }
    }
}
