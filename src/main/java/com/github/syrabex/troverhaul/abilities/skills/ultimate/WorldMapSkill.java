/*
 * Runs a five-mode ultimate skill: instant motion to the looked-at block, a spatial movement
 * teleport menu, a single space arrow, a 24-arrow ring around a target, and a structure list built
 * from loaded chunks that the client can pick a teleport destination from. Toggling writes a
 * spatial manipulation flag into the instance tag; onTick keeps the toggle in line with that flag,
 * applies the space boost modifier while the skill is slotted and awards mastery. The static
 * applyWorldMapWarpShot reads the same tag to move suitable projectiles behind a target. Opening
 * the structure list stores an expiry tick that teleportToStructure checks before it rescans and
 * accepts a request.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenWorldMapStructuresPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.projectile.magic.SpatialArrowProjectile;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.WarpPoint;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mode indices 0 to 4 are shared by getModeId, the cost switches and onPressed, so adding or
 * reordering a mode means updating all of them together with getModes.
 */
public class WorldMapSkill extends Skill implements ISpatialMovement {
    private static final int MODE_INSTANT_MOTION = 0;
    private static final int MODE_TELEPORT = 1;
    private static final int MODE_STARDUST_ARROW = 2;
    private static final int MODE_STARDUST_RAIN = 3;
    private static final int MODE_UNIVERSAL_AWARENESS = 4;
    /**
     * One fixed modifier id lets applySpaceBoost replace the same modifier every tick instead of
     * stacking copies, and lets removal find it again.
     */
    private static final ResourceLocation SPACE_BOOST = ResourceLocation.fromNamespaceAndPath("troverhaul", "world_map_space_boost");
    /**
     * All state lives in the instance tag: the spatial manipulation flag mirrors the toggle, the
     * warp shot level is reset to 1 on enable, active ticks counts consecutive slotted ticks, and
     * the menu expiry holds an absolute game time.
     */
    private static final String TAG_SPATIAL_MANIPULATION = "WorldMap.SpatialManipulation";
    private static final String TAG_WARP_SHOT_LEVEL = "WorldMap.WarpShotLevel";
    private static final String TAG_ACTIVE_TICKS = "WorldMap.ActiveTicks";
    private static final String TAG_AWARENESS_MENU_UNTIL = "WorldMap.AwarenessMenuUntil";
    /**
     * At 20 ticks per second this gives the structure menu 30 seconds before teleport requests are
     * refused.
     */
    private static final long AWARENESS_MENU_LIFETIME_TICKS = 600L;

    public WorldMapSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/world_map.png");
    }

    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, this.getModes(instance), reverse);
    }

    /**
     * Any mode outside 1 to 4 falls back to instant_motion, so an unexpected value still yields a
     * valid translation key.
     */
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> "teleport";
            case 2 -> "stardust_arrow";
            case 3 -> "stardust_rain";
            case 4 -> "universal_awareness";
            default -> "instant_motion";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.world_map.mode." + this.getModeId(instance, curMode));
    }

    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.world_map");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.world_map.description");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 2_000_000.0D;
    }

    public double getObtainingEpCost() {
        return 2_000_000.0D;
    }

    public int getMaxMastery() {
        return 6000;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        Skills storage = SkillAPI.getSkillsFrom(entity);
        return storage != null && UltimateEvolutionProgress.hasWorldMapRequirements(entity, storage, newEP);
    }

    /**
     * Only stardust arrow and stardust rain charge magicules here; the movement modes are charged
     * by distance through the warp and teleport cost checks instead.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 2 -> 100.0D;
            case 3 -> 5000.0D;
            default -> 0.0D;
        };
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 2 -> 100.0D;
            case 3 -> 5000.0D;
            default -> 0.0D;
        };
    }

    /**
     * Tells the spatial movement interface that mode 1 is the one that opens its teleport menu.
     */
    public int getSpatialMovementModeIndex() {
        return MODE_TELEPORT;
    }

    /**
     * Cost grows linearly with distance, for example a 300-block warp costs 300.
     */
    public double getWarpCost(double distance) {
        return 1.0D * distance;
    }

    public double getPortalCost(double distance) {
        return 1.0D * distance;
    }

    public boolean canDimensionTravel(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Travel inside one dimension adds nothing; any crossing between two dimensions adds a flat
     * 10,000.
     */
    public double getDimensionTravelCost(ResourceKey<Level> from, ResourceKey<Level> to) {
        return from.equals(to) ? 0.0D : 10_000.0D;
    }

    public int getWarpChargeTick(ManasSkillInstance instance, LivingEntity entity) {
        return 0;
    }

    public int getWarpCooldown(ManasSkillInstance instance, LivingEntity entity) {
        return 0;
    }

    /**
     * Ticking continues while the flag is set even if the toggle is off, which lets onTick switch
     * the toggle back on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        return instance.isToggled() || (tag != null && tag.getBoolean(TAG_SPATIAL_MANIPULATION));
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Attribute modifiers, tag changes and mastery are handled on the server only.
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean active = instance.isToggled();
        // A set flag with a cleared toggle is resolved by turning the toggle back on, so the two
        // stay in agreement from here on.
        if (!active && tag.getBoolean(TAG_SPATIAL_MANIPULATION)) {
            instance.setToggled(true);
            active = true;
        }

        // The boost is reapplied or removed every tick, so taking the skill out of its slot or
        // toggling it off drops the modifier on the next tick.
        boolean inSlot = active && this.isInSlot(entity, instance);
        applySpaceBoost(entity, inSlot);
        if (!inSlot) {
            // Clearing the counter whenever the skill is not slotted makes mastery depend on
            // uninterrupted slotted time; the dirty mark is only sent when a key was actually
            // removed.
            if (tag.contains(TAG_ACTIVE_TICKS)) {
                tag.remove(TAG_ACTIVE_TICKS);
                instance.markDirty();
            }
            return;
        }

        int ticks = tag.getInt(TAG_ACTIVE_TICKS) + 1;
        tag.putInt(TAG_ACTIVE_TICKS, ticks);
        // One mastery point per 100 slotted ticks, so at 20 ticks per second a point arrives every
        // 5 seconds; ticks 1 to 99 award nothing.
        if (ticks % 100 == 0) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    /**
     * Input from non-players and from the client side is ignored; each mode is handled by its own
     * method.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player) || player.level().isClientSide()) {
            return;
        }

        switch (mode) {
            case MODE_INSTANT_MOTION -> this.instantMotion(instance, player, mode);
            case MODE_TELEPORT -> this.openTeleport(player);
            case MODE_STARDUST_ARROW -> this.stardustArrow(instance, player, mode);
            case MODE_STARDUST_RAIN -> this.stardustRain(instance, player, mode);
            case MODE_UNIVERSAL_AWARENESS -> this.openUniversalAwareness(instance, player, mode);
            default -> {
            }
        }
    }

    /**
     * Only a permanent instance with non-negative mastery replaces Traveler and raises the warp
     * point cap by 5; temporary grants change neither.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0) {
            Skills storage = SkillAPI.getSkillsFrom(entity);
            if (storage != null) {
                storage.getSkill(UniqueSkills.TRAVELER.get()).ifPresent(storage::forgetSkill);
            }

            if (entity instanceof ServerPlayer player) {
                ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
                data.setMaxWarpPoints(data.getMaxWarpPoints() + 5);
                data.markDirty();
            }
        }
    }

    /**
     * The boost and every tag key are cleared for any instance, while the warp point cap is
     * lowered only under the same conditions that raised it on learning.
     */
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        applySpaceBoost(entity, false);

        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_SPATIAL_MANIPULATION);
        tag.remove(TAG_WARP_SHOT_LEVEL);
        tag.remove(TAG_ACTIVE_TICKS);
        tag.remove(TAG_AWARENESS_MENU_UNTIL);

        if (!instance.isTemporarySkill() && instance.getMastery() >= 0 && entity instanceof ServerPlayer player) {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            // The cap is lowered by 5 but never below 1, for example 7 becomes 2 and 4 becomes 1.
            data.setMaxWarpPoints(Math.max(data.getMaxWarpPoints() - 5, 1));
            data.removeWarpPointOverMax(5);
            data.markDirty();
        }
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.setSpatialManipulation(instance, entity, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.setSpatialManipulation(instance, entity, false);
    }

    /**
     * Enabling starts the warp shot level at 1 and restarts the mastery counter; disabling also
     * removes the boost at once rather than waiting for the next tick.
     */
    private void setSpatialManipulation(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_SPATIAL_MANIPULATION, enabled);
        if (enabled) {
            tag.putInt(TAG_WARP_SHOT_LEVEL, 1);
            tag.remove(TAG_ACTIVE_TICKS);
        } else {
            tag.remove(TAG_WARP_SHOT_LEVEL);
            tag.remove(TAG_ACTIVE_TICKS);
            applySpaceBoost(entity, false);
        }
        instance.markDirty();

        if (entity instanceof Player player) {
            // The shown warp level uses the instance when enabling; when disabling it passes null,
            // so only the warp shot attribute bonus is reported.
            player.sendSystemMessage(Component.translatable("troverhaul.skill.world_map.toggle",
                            Component.translatable(enabled ? "troverhaul.common.on" : "troverhaul.common.off"),
                            effectiveWarpLevel(player, enabled ? instance : null, false))
                    .withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    enabled ? TensuraSoundEvents.CAST_SPACE.get() : TensuraSoundEvents.GENERIC_UNCAST.get(),
                    TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
    }

    /**
     * Casts a 500-block ray from the player's view, lands in the block next to the face that was
     * hit, and warps there after blockade, block tag, range and cost checks; success gives mastery
     * and a 3-tick cooldown.
     */
    private void instantMotion(ManasSkillInstance instance, Player player, int mode) {
        if (SkillUtils.shouldCancelTeleportation(player)) {
            player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            return;
        }

        Level level = player.level();
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE, 500.0D);
        // Stepping out from the hit face puts the destination in front of a wall or on top of a
        // floor rather than inside the block.
        BlockPos pos = result.getBlockPos().relative(result.getDirection());
        if (level.getBlockState(pos).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            return;
        }

        // Distance is measured to the block's corner, and the 501 limit leaves a small margin over
        // the 500-block ray.
        double distance = Math.sqrt(player.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()));
        if (distance > 501.0D) {
            return;
        }

        // A true result means the teleport cost cannot be met, and the warp is abandoned before
        // anything moves.
        if (TroverhaulSkillHelper.outOfUltimateTeleportCost(player, level.dimension(), pos.getCenter().x(), pos.getY(), pos.getCenter().z())) {
            return;
        }

        // The x and z are block centres while y is the block's floor, so the player stands on the
        // block below the target.
        ISpatialMovement.warp(player, pos.getCenter().x(), pos.getY(), pos.getCenter().z());
        player.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.PORTAL, 1.0D);
        instance.addMasteryPoint(player);
        instance.setCoolDown(3, mode);
    }

    /**
     * Only server players can be sent the menu; this skill is passed as the movement provider so
     * its warp and dimension costs apply.
     */
    private void openTeleport(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (SkillUtils.shouldCancelTeleportation(player)) {
            player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            return;
        }

        openSpatialMovementMenu(serverPlayer, this);
    }

    /**
     * Energy is checked before spawning; the arrow deals 70 space damage and starts 0.2 blocks
     * below eye level.
     */
    private void stardustArrow(ManasSkillInstance instance, Player player, int mode) {
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        Level level = player.level();
        SpatialArrowProjectile arrow = new SpatialArrowProjectile(level, player);
        arrow.setSkill(player, instance, this, mode);
        arrow.setDamage(70.0F);
        arrow.setElement(Element.SPACE);
        arrow.setPos(player.getX(), player.getEyeY() - 0.20000000298023224D, player.getZ());
        Vec3 vector = player.getViewVector(2.0F);
        // Sneaking forces a warp shot, which skips the sneak and active-slot checks; if that warp
        // fails, for example with no target in range, the arrow is fired normally along the view
        // at speed 2.
        if (!player.isShiftKeyDown() || !applyWorldMapWarpShot(arrow, player, 2.0F, true)) {
            arrow.shoot(vector.x(), vector.y(), vector.z(), 2.0F, 0.0F);
        }
        level.addFreshEntity(arrow);
        level.playSound(null, arrow.getX(), arrow.getY(), arrow.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        TroverhaulSkillMath.addMastery(instance, player, 8);
        instance.setCoolDown(4, mode);
    }

    /**
     * Finding a target first means a failed search costs no magicules or aura.
     */
    private void stardustRain(ManasSkillInstance instance, Player player, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 50.0D, false, false);
        if (target == null) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.world_map.no_target").withStyle(ChatFormatting.RED));
            player.playSound(TensuraSoundEvents.GENERIC_CAST_FAIL.get());
            return;
        }

        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        Level level = player.level();
        // Arrows converge on the target's eye height rather than its feet.
        Vec3 pos = target.position().add(0.0D, target.getEyeHeight(), 0.0D);
        int arrowAmount = 24;
        RandomSource random = player.getRandom();
        for (int i = 0; i < arrowAmount; ++i) {
            // Each arrow sits at distance width+6 from the aim point, tilted up or down at random,
            // and rotated by 15 degrees per index, so i = 6 lands a quarter turn around and all 24
            // arrows form a full ring.
            Vec3 arrowPos = pos.add(
                    (new Vec3(0.0D, random.nextDouble() - 0.5D, 0.6D))
                            .normalize()
                            .scale((target.getBbWidth() + 6.0F))
                            .yRot(360.0F * i * 0.017453292F / arrowAmount)
            );

            SpatialArrowProjectile arrow = new SpatialArrowProjectile(level, player);
            // The extra 1/24 argument is passed per arrow, one share for each of the 24.
            arrow.setSkill(player, instance, this, mode, 1.0F / (float) arrowAmount);
            arrow.setIgnoreInvulnerabilityOnHit(true);
            arrow.setSpeed(1.0F);
            arrow.setPos(arrowPos);
            // Each arrow is pointed from its ring position straight at the shared aim point and
            // expires after 50 ticks.
            arrow.shootFromRot(pos.subtract(arrowPos).normalize());
            arrow.setLife(50);
            arrow.setDamage(100.0F);
            arrow.setElement(Element.SPACE);
            level.addFreshEntity(arrow);
        }

        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 2.0F, 1.0F);
        TroverhaulSkillMath.addMastery(instance, player, 18);
        instance.setCoolDown(35, mode);
    }

    /**
     * Sends the scanned structures to the client together with whether a nearby ally will be
     * carried and its name, an empty string when none is found.
     */
    private void openUniversalAwareness(ManasSkillInstance instance, Player player, int mode) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        List<OpenWorldMapStructuresPacket.StructureEntry> entries = scanLoadedStructures(serverPlayer);
        LivingEntity carry = player.isShiftKeyDown() ? findNearbyCarry(player) : null;
        // The expiry is an absolute game time, now plus 600 ticks, which teleportToStructure
        // compares against.
        instance.getOrCreateTag().putLong(TAG_AWARENESS_MENU_UNTIL, serverPlayer.level().getGameTime() + AWARENESS_MENU_LIFETIME_TICKS);
        instance.markDirty();
        ModNetwork.sendTo(new OpenWorldMapStructuresPacket(entries, carry != null, carry == null ? "" : carry.getDisplayName().getString()), serverPlayer);
        TroverhaulSkillMath.addMastery(instance, player, 2);
        instance.setCoolDown(5, mode);
    }

    /**
     * Handles a structure choice from the client by checking again that the skill is owned,
     * usable, slotted and the menu still open, then accepting only an entry that a fresh scan
     * reproduces exactly by id, dimension and position.
     */
    public static void teleportToStructure(ServerPlayer player, String structureId, String dimensionId, BlockPos requested, boolean carryNearby) {
        Optional<ManasSkillInstance> optional = getWorldMapInstance(player);
        if (optional.isEmpty() || !(optional.get().getSkill() instanceof WorldMapSkill skill)) {
            return;
        }

        ManasSkillInstance instance = optional.get();
        CompoundTag tag = instance.getOrCreateTag();
        // A missing expiry key reads as 0, which is below any later game time, so a request
        // without an opened menu is refused.
        if (!instance.canInteractSkill(player) || !skill.isInSlot(player, instance) || tag.getLong(TAG_AWARENESS_MENU_UNTIL) < player.level().getGameTime()) {
            return;
        }

        if (SkillUtils.shouldCancelTeleportation(player)) {
            player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            return;
        }

        OpenWorldMapStructuresPacket.StructureEntry selected = null;
        // Rescanning here means only a position the server itself found can be used as a
        // destination.
        for (OpenWorldMapStructuresPacket.StructureEntry entry : scanLoadedStructures(player)) {
            if (entry.structureId().equals(structureId) && entry.dimensionId().equals(dimensionId) && entry.pos().equals(requested)) {
                selected = entry;
                break;
            }
        }
        if (selected == null) {
            player.displayClientMessage(Component.translatable("troverhaul.skill.world_map.structure_missing").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The menu is consumed as soon as a matching entry is found, so later failures such as no
        // safe spot still require reopening it.
        tag.remove(TAG_AWARENESS_MENU_UNTIL);
        instance.markDirty();

        ResourceLocation dimensionLocation = ResourceLocation.tryParse(selected.dimensionId());
        if (dimensionLocation == null) {
            return;
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionLocation);
        ServerLevel targetLevel = player.server.getLevel(dimension);
        if (targetLevel == null) {
            return;
        }

        // A null result means no standable spot near the structure centre, reported the same way
        // as a missing structure.
        BlockPos safePos = safeTeleportPos(targetLevel, selected.pos());
        if (safePos == null) {
            player.displayClientMessage(Component.translatable("troverhaul.skill.world_map.structure_missing").withStyle(ChatFormatting.RED), true);
            return;
        }

        double x = safePos.getX() + 0.5D;
        double y = safePos.getY();
        double z = safePos.getZ() + 0.5D;
        // The cost is judged for the player's own destination; a carried entity adds nothing here.
        if (TroverhaulSkillHelper.outOfUltimateTeleportCost(player, dimension, x, y, z)) {
            return;
        }

        LivingEntity carry = carryNearby ? findNearbyCarry(player) : null;
        // The companion is warped first, one block east of the player's landing spot, and is left
        // behind if it is itself under a blockade.
        if (carry != null && !SkillUtils.shouldCancelTeleportation(carry)) {
            ISpatialMovement.warp(carry, player, safePos.getX() + 1.5D, safePos.getY(), safePos.getZ() + 0.5D, dimension);
        }

        ISpatialMovement.warp(player, player, x, y, z, dimension);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP,
                TensuraSkill.ABILITY_SOUND, 0.6F, 1.2F);
        // Carrying a companion raises the mastery award from 12 to 16, and the cooldown is placed
        // on the awareness mode.
        TroverhaulSkillMath.addMastery(optional.get(), player, carry == null ? 12 : 16);
        instance.setCoolDown(15, MODE_UNIVERSAL_AWARENESS);
    }

    /**
     * Without force, a sneaking shooter cancels the warp and the skill must be toggled and
     * slotted.
     */
    public static boolean applyWorldMapWarpShot(Projectile projectile, Entity shooter, float speed) {
        return applyWorldMapWarpShot(projectile, shooter, speed, false);
    }

    /**
     * Relocates a tagged projectile behind the shooter's target and aims it at the target,
     * returning false without changes when any check fails so the caller can shoot normally.
     */
    public static boolean applyWorldMapWarpShot(Projectile projectile, Entity shooter, float speed, boolean force) {
        if (!canWorldMapWarp(projectile)) {
            return false;
        }

        if (!(shooter instanceof LivingEntity owner)) {
            return false;
        }
        if (!force && owner.isShiftKeyDown()) {
            return false;
        }
        if (SkillUtils.shouldCancelTeleportation(owner)) {
            return false;
        }

        // Forced shots skip the active-slot requirement, so a stardust arrow can warp even with
        // the skill toggled off.
        int warpLevel = worldMapWarpLevel(owner, !force);
        if (warpLevel <= 0) {
            return false;
        }

        // The target must be a living entity within 50 blocks along the owner's view.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, owner, 50.0D, 0.5D, false, false, false);
        if (target == null || !target.isAlive()) {
            return false;
        }

        // The landing point is the target's mid-height pushed back along its horizontal facing by
        // 1.5 plus half its width, for example 1.8 blocks behind a 0.6-wide target.
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() / 2.0F, 0.0D);
        Changeable<Vec3> position = Changeable.of(targetPos.subtract(target.calculateViewVector(0.0F, target.getViewYRot(1.0F)).scale(1.5F + target.getBbWidth() / 2.0F)));
        // Listeners may move the landing point through the Changeable or veto the warp, in which
        // case the projectile is left untouched.
        if (TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmission(projectile, owner, position, WarpPoint.TransmissionType.ABILITY).isFalse()) {
            return false;
        }

        projectile.setPos(position.get());
        // Direction runs from the new position to the target's centre, so the shot flies into the
        // target's back.
        Vec3 towardEntity = new Vec3(
                targetPos.x() - projectile.getX(),
                targetPos.y() - projectile.getY(),
                targetPos.z() - projectile.getZ()
        ).scale(0.1F);
        // Speed scales with warp level, for example speed 2 at level 3 gives 6 blocks per tick.
        Vec3 movement = towardEntity.normalize().scale(speed * warpLevel);
        projectile.setDeltaMovement(movement);
        double horizontal = movement.horizontalDistance();
        // Yaw and pitch are derived from the new motion in degrees, and the previous rotations are
        // copied so rendering does not interpolate from the old facing.
        projectile.setYRot((float) (Mth.atan2(movement.x, movement.z) * 180.0D / 3.1415927410125732D));
        projectile.setXRot((float) (Mth.atan2(movement.y, horizontal) * 180.0D / 3.1415927410125732D));
        projectile.yRotO = projectile.getYRot();
        projectile.xRotO = projectile.getXRot();

        // Each successful warp grants a mastery point, synced through the skill storage when it is
        // available.
        getWorldMapInstance(owner).ifPresent(instance -> {
            instance.addMasteryPoint(owner);
            Skills skills = SkillAPI.getSkillsFrom(owner);
            if (skills != null) {
                skills.checkAndMarkDirty(instance);
            } else {
                instance.markDirty();
            }
        });
        return true;
    }

    // Only chunks already loaded around online players are scanned; nothing is generated or loaded.
    public static List<OpenWorldMapStructuresPacket.StructureEntry> scanLoadedStructures(ServerPlayer player) {
        // Uses every player in every level as an anchor, checks a square of chunks around each,
        // reads structure starts from chunks that are present, records each start once, then sorts
        // and caps the list.
        List<OpenWorldMapStructuresPacket.StructureEntry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ServerLevel level : player.server.getAllLevels()) {
            Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            for (ServerPlayer anchor : level.players()) {
                ChunkPos anchorChunk = anchor.chunkPosition();
                // A radius of 24 covers 49 by 49, or 2,401 chunks per anchor player.
                int radius = 24;
                for (int dx = -radius; dx <= radius; ++dx) {
                    for (int dz = -radius; dz <= radius; ++dz) {
                        int chunkX = anchorChunk.x + dx;
                        int chunkZ = anchorChunk.z + dz;
                        if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                            continue;
                        }

                        // Passing false keeps a missing chunk from being created; the
                        // STRUCTURE_STARTS status is enough to read starts.
                        ChunkAccess chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_STARTS, false);
                        if (chunk == null) {
                            continue;
                        }

                        for (var startEntry : chunk.getAllStarts().entrySet()) {
                            StructureStart start = startEntry.getValue();
                            if (start == null || !start.isValid()) {
                                continue;
                            }

                            ResourceLocation structureId = registry.getKey(startEntry.getKey());
                            if (structureId == null) {
                                continue;
                            }

                            BoundingBox box = start.getBoundingBox();
                            BlockPos center = box.getCenter();
                            // The key combines dimension, structure id and start chunk, so anchors
                            // whose squares overlap do not add the same structure twice.
                            String key = level.dimension().location() + "|" + structureId + "|" + start.getChunkPos().x + "|" + start.getChunkPos().z;
                            if (!seen.add(key)) {
                                continue;
                            }

                            // Distance is only meaningful in the player's own dimension; entries
                            // elsewhere get -1.
                            double distance = level.dimension().equals(player.level().dimension())
                                    ? Math.sqrt(player.distanceToSqr(center.getX(), center.getY(), center.getZ()))
                                    : -1.0D;
                            entries.add(new OpenWorldMapStructuresPacket.StructureEntry(
                                    structureId.toString(),
                                    displayStructureName(structureId),
                                    level.dimension().location().toString(),
                                    center,
                                    distance
                            ));
                        }
                    }
                }
            }
        }
        return sortedStructures(entries);
    }

    /**
     * Orders nearest first with -1 entries treated as farthest, breaks ties by name and keeps at
     * most 160; distances 300, -1 and 50 come out as 50, 300, then the other-dimension entry.
     */
    private static List<OpenWorldMapStructuresPacket.StructureEntry> sortedStructures(List<OpenWorldMapStructuresPacket.StructureEntry> entries) {
        return entries.stream()
                .sorted(Comparator.comparingDouble((OpenWorldMapStructuresPacket.StructureEntry entry) -> entry.distance() < 0.0D ? Double.MAX_VALUE : entry.distance())
                        .thenComparing(OpenWorldMapStructuresPacket.StructureEntry::name))
                .limit(160L)
                .toList();
    }

    /**
     * Searches outward in squares of radius 0 to 3 around the clamped base, scanning each column
     * from 8 below to 32 above, and returns the lowest spot with two air blocks over a non-air
     * block inside the world border.
     */
    private static BlockPos safeTeleportPos(ServerLevel level, BlockPos base) {
        // Clamping the start height keeps both the spot and the block above it inside the build
        // range.
        BlockPos clamped = new BlockPos(base.getX(), Mth.clamp(base.getY(), level.getMinBuildHeight() + 1, level.getMaxBuildHeight() - 2), base.getZ());
        for (int radius = 0; radius <= 3; ++radius) {
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    for (int dy = -8; dy <= 32; ++dy) {
                        BlockPos pos = clamped.offset(dx, dy, dz);
                        // Vertical offsets can leave the build range again, so each candidate is
                        // rechecked.
                        if (pos.getY() < level.getMinBuildHeight() + 1 || pos.getY() > level.getMaxBuildHeight() - 2) {
                            continue;
                        }
                        if (level.getBlockState(pos).isAir()
                                && level.getBlockState(pos.above()).isAir()
                                && !level.getBlockState(pos.below()).isAir()
                                && level.getWorldBorder().isWithinBounds(pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        // When the search fails, the heightmap top at the base column is tried under the same
        // standing rules; null means neither worked.
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, clamped);
        if (surface.getY() >= level.getMinBuildHeight() + 1
                && surface.getY() <= level.getMaxBuildHeight() - 2
                && level.getBlockState(surface).isAir()
                && level.getBlockState(surface.above()).isAir()
                && !level.getBlockState(surface.below()).isAir()
                && level.getWorldBorder().isWithinBounds(surface)) {
            return surface;
        }
        return null;
    }

    /**
     * Picks the closest living non-player ally or subordinate within 5 blocks of the player's box,
     * or null when none qualify.
     */
    private static LivingEntity findNearbyCarry(Player player) {
        return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(5.0D),
                        target -> target != player
                                && !(target instanceof Player)
                                && target.isAlive()
                                && !target.isSpectator()
                                && TroverhaulUniqueSkillSupport.isAllyOrSubordinate(player, target)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Returns 0 when no usable instance exists, or when an active slot is required but the skill
     * is neither toggled nor flagged, or is not slotted.
     */
    private static int worldMapWarpLevel(LivingEntity owner, boolean requireActiveSlot) {
        Optional<ManasSkillInstance> optional = getWorldMapInstance(owner);
        if (optional.isEmpty() || !(optional.get().getSkill() instanceof WorldMapSkill skill)) {
            return 0;
        }

        ManasSkillInstance instance = optional.get();
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            // An instance without a tag has never been toggled, so it only counts when the active
            // slot is not required, at base level 1.
            return requireActiveSlot ? 0 : effectiveWarpLevel(owner, instance, true);
        }

        if (requireActiveSlot && (!instance.isToggled() && !tag.getBoolean(TAG_SPATIAL_MANIPULATION) || !skill.isInSlot(owner, instance))) {
            return 0;
        }
        return effectiveWarpLevel(owner, instance, true);
    }

    /**
     * Base level is the stored warp level, at least 1, when the flag is set, or 1 as a fallback
     * when requested; the floored non-negative warp shot attribute is then added, so level 1 with
     * attribute 2.7 gives 3.
     */
    private static int effectiveWarpLevel(LivingEntity owner, ManasSkillInstance instance, boolean fallbackToOne) {
        int level = 0;
        if (instance != null) {
            CompoundTag tag = instance.getTag();
            if (tag != null && tag.getBoolean(TAG_SPATIAL_MANIPULATION)) {
                level = Math.max(1, tag.getInt(TAG_WARP_SHOT_LEVEL));
            } else if (fallbackToOne) {
                level = 1;
            }
        }

        AttributeInstance warpShot = owner.getAttribute(TensuraAttributes.WARP_SHOT);
        if (warpShot != null) {
            level += (int) Math.floor(Math.max(0.0D, warpShot.getValue()));
        }
        return level;
    }

    /**
     * Returns empty when the entity has no skill storage or has not learned this skill.
     */
    private static Optional<ManasSkillInstance> getWorldMapInstance(LivingEntity owner) {
        Skills skills = SkillAPI.getSkillsFrom(owner);
        return skills == null ? Optional.empty() : skills.getSkill(SkillRegistry.WORLD_MAP.get());
    }

    /**
     * Only projectile types in the warp shot entity tag can be relocated.
     */
    private static boolean canWorldMapWarp(Projectile projectile) {
        return projectile.getType().is(TensuraEntityTags.CAN_WARP_SHOT);
    }

    /**
     * ADD_MULTIPLIED_TOTAL with amount 2 multiplies the final space boost value by 3 while the
     * modifier is present.
     */
    private static void applySpaceBoost(LivingEntity entity, boolean active) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.SPACE_BOOST);
        if (attribute == null) {
            return;
        }

        if (!active) {
            attribute.removeModifier(SPACE_BOOST);
            return;
        }

        double amount = Math.max(0.0D, 2.0D);
        attribute.addOrUpdateTransientModifier(new AttributeModifier(SPACE_BOOST, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Builds a readable label from the id, for example minecraft:ancient_city becomes "minecraft:
     * Ancient City"; an empty piece between two underscores leaves an extra space.
     */
    private static String displayStructureName(ResourceLocation id) {
        String[] parts = id.getPath().split("_");
        StringBuilder builder = new StringBuilder(id.getNamespace()).append(": ");
        for (int i = 0; i < parts.length; ++i) {
            if (i > 0) {
                builder.append(' ');
            }
            if (!parts[i].isEmpty()) {
                builder.append(parts[i].substring(0, 1).toUpperCase(Locale.ROOT));
                if (parts[i].length() > 1) {
                    builder.append(parts[i].substring(1));
                }
            }
        }
        return builder.toString();
    }
}
