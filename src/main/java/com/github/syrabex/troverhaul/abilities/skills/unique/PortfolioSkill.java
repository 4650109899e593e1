/*
 * Lets a player store copies of non-player creatures in numbered slots and later spawn short-lived
 * duplicates of them, with a further mode that toggles travel to the mirror world. The slot list
 * and the selected index live in the skill instance's NBT tag. Record writes the selected slot,
 * summon reads it, and select sends every slot to the client in a packet for a screen.
 * selectPortfolioSlot changes the index on the server. Slot reads return detached copies, so
 * changes to a slot's contents must be written back through setSelectedSlot before markDirty.
 * Capacity is five slots, or eight once the skill is mastered.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenPortfolioScreenPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class PortfolioSkill extends Skill {
    /**
     * Any mode index outside 1 to 3 is named as record by getModeId and getModeName, but is
     * charged and run as summon by getMagiculeCost and onPressed.
     */
    private static final int MODE_RECORD = 0;
    private static final int MODE_SUMMON = 1;
    private static final int MODE_SELECT = 2;
    private static final int MODE_MIRROR_TRAVEL = 3;
    /**
     * The first two keys sit on the instance's root tag; the other four are stored inside each
     * slot compound.
     */
    private static final String TAG_SELECTED_SLOT = "Portfolio.SelectedSlot";
    private static final String TAG_SLOTS = "Portfolio.Slots";
    private static final String TAG_ENTITY_TYPE = "Portfolio.EntityType";
    private static final String TAG_ENTITY_NAME = "Portfolio.EntityName";
    private static final String TAG_ENTITY_DATA = "Portfolio.EntityData";
    private static final String TAG_ENTITY_EP = "Portfolio.EntityEP";

    public PortfolioSkill() { super(Skill.SkillType.UNIQUE); }

    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/portfolio.png"); }

    @Override
    public int getModes(ManasSkillInstance instance) { return 4; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON -> "summon";
            case MODE_SELECT -> "select";
            case MODE_MIRROR_TRAVEL -> "mirror_travel";
            default -> "record";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_SUMMON -> Component.translatable("troverhaul.skill.portfolio.mode.summon");
            case MODE_SELECT -> Component.translatable("troverhaul.skill.portfolio.mode.select");
            case MODE_MIRROR_TRAVEL -> Component.translatable("troverhaul.skill.mode.mirror_travel");
            default -> Component.translatable("troverhaul.skill.portfolio.mode.record");
        };
    }

    @Override public MutableComponent getName() { return Component.translatable("troverhaul.skill.portfolio"); }
    public MutableComponent getSkillDescription() { return Component.translatable("troverhaul.skill.portfolio.description"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 85000D; }
    public int getMaxMastery() { return 1000; }
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Record costs a flat 1000, select costs nothing and mirror travel costs 2500. Summon
        // depends on the EP stored in the selected slot, as computed in summonCost.
        return switch (mode) {
            case MODE_RECORD -> 1000D;
            case MODE_SELECT -> 0D;
            case MODE_MIRROR_TRAVEL -> 2500D;
            default -> summonCost(instance);
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity instanceof Player player) {
            switch (mode) {
                case MODE_RECORD -> record(instance, player);
                case MODE_SELECT -> selectSlot(instance, player, mode);
                case MODE_MIRROR_TRAVEL -> mirrorTravel(instance, player, mode);
                default -> summon(instance, player);
            }
        }
    }

    /**
     * Runs on the server only. spend is called before the toggle, and a true result aborts.
     * Mastery and the 40-tick cooldown are granted only when MirrorWorld.toggle reports success.
     */
    private void mirrorTravel(ManasSkillInstance instance, Player player, int mode) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
        if (MirrorWorld.toggle(serverPlayer)) {
            TroverhaulUniqueSkillSupport.mastery(instance, player, 5);
            instance.setCoolDown(40, mode);
        }
    }

    private void record(ManasSkillInstance instance, Player player) {
        // Picks a living target within 16 blocks; players can never be recorded.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 16D, false);
        if (target == null || target instanceof Player) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.portfolio.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Copies made by unique skills and protected trial entities are refused with the same
        // message as having no target, before any magicules are taken.
        if (TroverhaulUniqueSkillEvents.isMirrorCreation(target) || MirrorConvergenceProgress.isProtectedTrialEntity(target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.portfolio.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, MODE_RECORD))) return;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        instance.getOrCreateTag();
        // selectedSlot hands back a copy, so the fields written below reach the instance only
        // through setSelectedSlot. Recording into a filled slot overwrites all four fields.
        CompoundTag slot = selectedSlot(instance);
        slot.putString(TAG_ENTITY_TYPE, id.toString());
        slot.putString(TAG_ENTITY_NAME, target.getDisplayName().getString());
        slot.put(TAG_ENTITY_DATA, sanitizeEntityData(target, id));
        // The stored EP later sets this slot's summon cost.
        slot.putDouble(TAG_ENTITY_EP, TroverhaulUniqueSkillSupport.baseEp(target));
        setSelectedSlot(instance, slot);
        instance.markDirty();
        // Slot numbers are shown to the player one-based.
        player.sendSystemMessage(Component.translatable(
                "troverhaul.skill.portfolio.recorded_slot",
                selectedSlotIndex(instance) + 1,
                target.getDisplayName()
        ).withStyle(ChatFormatting.AQUA));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 8);
        instance.setCoolDown(20, MODE_RECORD);
    }

    private void summon(ManasSkillInstance instance, Player player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Checked before spending so that an empty slot costs nothing; summonSelectedCopy repeats
        // the check for its other callers.
        if (!selectedSlot(instance).contains(TAG_ENTITY_TYPE)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.portfolio.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, MODE_SUMMON))) return;
        // Copies last 1200 ticks when mastered and 600 otherwise, with Strengthen at amplifier 0.
        // Mastery and cooldown are applied only if the spawn succeeded.
        if (!summonSelectedCopy(instance, player, instance.isMastered(player) ? 1200 : 600, null, Component.translatable("troverhaul.skill.portfolio.copy", selectedSlot(instance).getString(TAG_ENTITY_NAME)), 0)) return;
        TroverhaulUniqueSkillSupport.mastery(instance, player, 12);
        // The cooldown halves from 70 to 35 ticks with mastery.
        instance.setCoolDown(instance.isMastered(player) ? 35 : 70, MODE_SUMMON);
    }

    /**
     * Spawns a temporary copy of the selected slot's entity and returns whether it was added to
     * the world. A null target makes the copy a protector with no target, while a non-null target
     * makes it an attacker aimed at that entity. A null name falls back to the slot's copy name,
     * and a negative strengthenAmp skips Strengthen. An empty slot or an unparsable or unknown
     * type id returns false with the empty-slot message, and a type that does not create a living
     * entity returns false silently.
     */
    public static boolean summonSelectedCopy(ManasSkillInstance instance, Player player, int lifeTicks, LivingEntity target, Component name, int strengthenAmp) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        CompoundTag tag = selectedSlot(instance);
        if (!tag.contains(TAG_ENTITY_TYPE)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.portfolio.empty").withStyle(ChatFormatting.GRAY));
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_ENTITY_TYPE));
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.portfolio.empty").withStyle(ChatFormatting.GRAY));
            return false;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        // create may give null or a non-living entity; the instanceof check below rejects both.
        Entity copy = type.create(level);
        if (!(copy instanceof LivingEntity living)) return false;
        // The stored data is applied before moveTo so the new position
        // overrides anything left in it.
        if (tag.contains(TAG_ENTITY_DATA, Tag.TAG_COMPOUND)) living.load(tag.getCompound(TAG_ENTITY_DATA));
        // The copy is placed ahead of the player by twice the look vector's x and z parts, at the
        // player's feet height and facing the same way. For example, looking level toward +x puts
        // it 2 blocks along x; looking steeply up or down puts it closer.
        living.moveTo(player.getX() + player.getLookAngle().x * 2D, player.getY(), player.getZ() + player.getLookAngle().z * 2D, player.getYRot(), player.getXRot());
        // Resets fall distance and velocity so the copy starts at rest.
        living.fallDistance = 0;
        living.setDeltaMovement(0D, 0D, 0D);
        TroverhaulUniqueSkillSupport.markTemporaryCreation(player, living, lifeTicks, target);
        // The order flag is chosen only by whether a target was given.
        living.getPersistentData().putString("Troverhaul.Unique.MirrorOrder", target == null ? "protect" : "attack");
        living.setCustomName(name == null
                ? Component.translatable("troverhaul.skill.portfolio.copy", tag.getString(TAG_ENTITY_NAME))
                : name);
        living.setCustomNameVisible(true);
        if (living instanceof Mob mob) {
            mob.setTarget(target instanceof LivingEntity livingTarget ? livingTarget : null);
        }
        if (strengthenAmp >= 0) living.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), lifeTicks, strengthenAmp, false, true, true));
        level.addFreshEntity(living);
        return true;
    }

    /**
     * Only opens the slot screen on the client; the selected index is changed by
     * selectPortfolioSlot, not here.
     */
    private void selectSlot(ManasSkillInstance instance, Player player, int mode) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        openPortfolioHud(serverPlayer, instance);
    }

    private double summonCost(ManasSkillInstance instance) {
        CompoundTag slot = selectedSlot(instance);
        double ep = slot.getDouble(TAG_ENTITY_EP);
        // For example, a slot holding 100000 EP costs 1500 + 2000 = 3500. The EP part caps at
        // 25000, which is reached at 1250000 EP, so a summon never costs more than 26500. An empty
        // slot reads 0 EP and costs 1500.
        return 1500D + Math.min(25000D, ep * 0.02D);
    }

    private int maxSlots(ManasSkillInstance instance, Player player) {
        return instance.isMastered(player) ? 8 : 5;
    }

    /**
     * Empty when the player has no skill storage or has not learned Portfolio.
     */
    public static Optional<ManasSkillInstance> getPortfolio(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        return storage == null ? Optional.empty() : storage.getSkill(SkillRegistry.PORTFOLIO.get());
    }

    /**
     * Ignored unless the player has Portfolio, can interact with it and has it in a slot. The
     * index wraps with floorMod, so with five slots -1 becomes 4 and 5 becomes 0. Only the index
     * is stored; slot contents are untouched.
     */
    public static void selectPortfolioSlot(ServerPlayer player, int slotIndex) {
        Optional<ManasSkillInstance> opt = getPortfolio(player);
        if (opt.isEmpty()) return;
        ManasSkillInstance instance = opt.get();
        if (!instance.canInteractSkill(player) || !(instance.getSkill() instanceof PortfolioSkill portfolio) || !portfolio.isInSlot(player)) return;
        int max = instance.isMastered(player) ? 8 : 5;
        int selected = Math.floorMod(slotIndex, max);
        instance.getOrCreateTag().putInt(TAG_SELECTED_SLOT, selected);
        CompoundTag slot = selectedSlot(instance);
        Component name = slot.contains(TAG_ENTITY_NAME)
                ? Component.literal(slot.getString(TAG_ENTITY_NAME))
                : Component.translatable("troverhaul.skill.portfolio.slot_empty_name");
        player.sendSystemMessage(Component.translatable("troverhaul.skill.portfolio.selected_slot", selected + 1, max, name).withStyle(ChatFormatting.AQUA));
        instance.markDirty();
    }

    /**
     * Sends one entry per usable slot; empty slots go as blank strings with 0 EP. The cost repeats
     * summonCost's formula so the screen shows what summoning each slot would take.
     */
    private static void openPortfolioHud(ServerPlayer player, ManasSkillInstance instance) {
        int max = instance.isMastered(player) ? 8 : 5;
        int selected = selectedSlotIndex(instance);
        List<OpenPortfolioScreenPacket.PortfolioSlot> slots = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            CompoundTag slot = slotAt(instance, i);
            String name = slot.contains(TAG_ENTITY_NAME) ? slot.getString(TAG_ENTITY_NAME) : "";
            String type = slot.contains(TAG_ENTITY_TYPE) ? slot.getString(TAG_ENTITY_TYPE) : "";
            double ep = slot.getDouble(TAG_ENTITY_EP);
            double cost = 1500D + Math.min(25000D, ep * 0.02D);
            slots.add(new OpenPortfolioScreenPacket.PortfolioSlot(i, name, type, Math.round(ep), Math.round(cost), i == selected));
        }
        ModNetwork.sendTo(new OpenPortfolioScreenPacket(slots), player);
    }

    /**
     * A missing key reads as 0, the first slot, and negative stored values clamp to 0.
     */
    private static int selectedSlotIndex(ManasSkillInstance instance) {
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_SELECTED_SLOT));
    }

    private static CompoundTag selectedSlot(ManasSkillInstance instance) {
        return slotAt(instance, selectedSlotIndex(instance));
    }

    /**
     * Returns a copy of the stored compound, or a fresh empty one when the index is past the end
     * of the list. Callers may edit the result freely but must write it back to keep any change.
     */
    private static CompoundTag slotAt(ManasSkillInstance instance, int index) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag slots = root.getList(TAG_SLOTS, Tag.TAG_COMPOUND);
        int selected = Math.max(0, index);
        if (selected < slots.size()) return slots.getCompound(selected).copy();
        return new CompoundTag();
    }

    private void setSelectedSlot(ManasSkillInstance instance, CompoundTag slot) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag oldSlots = root.getList(TAG_SLOTS, Tag.TAG_COMPOUND);
        ListTag slots = new ListTag();
        int selected = Math.max(0, root.getInt(TAG_SELECTED_SLOT));
        // Rebuild the list, padding with empty slots up to the selected index
        for (int i = 0; i <= selected || i < oldSlots.size(); i++) {
            slots.add(i == selected ? slot : (i < oldSlots.size() ? oldSlots.getCompound(i).copy() : new CompoundTag()));
        }
        root.put(TAG_SLOTS, slots);
    }

    /**
     * Saves the target's full NBT, then drops position, movement, identity and transient state. A
     * copy loaded from this data then takes its spawn position from moveTo, keeps the fresh UUID
     * it got from create and carries no riders.
     */
    private static CompoundTag sanitizeEntityData(LivingEntity target, ResourceLocation typeId) {
        CompoundTag raw = new CompoundTag();
        target.saveWithoutId(raw);
        raw.remove("Pos");
        raw.remove("Motion");
        raw.remove("Rotation");
        raw.remove("UUID");
        raw.remove("Dimension");
        raw.remove("PortalCooldown");
        raw.remove("FallDistance");
        raw.remove("OnGround");
        raw.remove("HurtTime");
        raw.remove("Air");
        raw.remove("Fire");
        raw.remove("Passengers");
        TroverhaulUniqueSkillSupport.sanitizeTemporaryCreationData(raw);
        // Writes the type id back under "id" so the stored data names its own type.
        if (typeId != null) raw.putString("id", typeId.toString());
        return raw;
    }
}
