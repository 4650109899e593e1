// Stand-in for ManasCore's SkillStorage: an entity's learned skills; it learns, forgets, presses, holds, releases and ticks them.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.network.SyncSkillsPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the owner's learned instances in a map keyed by skill and guarded by the object's own
 * lock. Before learning or forgetting a skill, it posts the matching SkillEvents and then checks
 * the map again, because a listener may have changed it in between. tick drives learned and held
 * skills and counts down cooldowns and remove times once every 20 calls. Whenever something marked
 * the storage dirty, tick also sends the saved list to a connected server player.
 */
public class SkillStorage implements Skills {
    private final LivingEntity owner;
    /** Learned instances by skill, in learning order. */
    private final Map<ManasSkill, ManasSkillInstance> skills = new LinkedHashMap<>();
    private boolean dirty;
    private int tickCount;

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public LivingEntity getOwner() {
        return owner;
    }

    @Override
    public synchronized Collection<ManasSkillInstance> getLearnedSkills() {
        return new ArrayList<>(skills.values());
    }

    @Override
    public synchronized Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return Optional.ofNullable(skill == null ? null : skills.get(skill));
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) {
        return getSkill(skillId == null ? null : SkillAPI.getSkillRegistry().get(skillId));
    }

    // --- learning and forgetting ---------------------------------------------------------------

    @Override
    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    @Override
    public boolean learnSkill(ManasSkillInstance instance) {
        synchronized (this) {
            if (skills.containsKey(instance.getSkill())) return false;
        }
        Changeable<MutableComponent> message = Changeable.of(
                Component.translatable("manascore.skill.learned", instance.getChatDisplayName(true)));
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, message).isFalse()) return false;
        synchronized (this) {
            if (skills.containsKey(instance.getSkill())) return false;
            skills.put(instance.getSkill(), instance);
        }
        instance.setOwningStorage(this);
        instance.onLearnSkill(owner);
        instance.markDirty();
        markDirty();
        tell(message.get());
        return true;
    }

    @Override
    public void updateSkill(ManasSkillInstance instance, boolean sync) {
        synchronized (this) {
            skills.put(instance.getSkill(), instance);
        }
        instance.setOwningStorage(this);
        instance.markDirty();
        markDirty();
    }

    @Override
    public boolean forgetSkill(ManasSkill skill) {
        return forgetSkill(skill, Component.translatable("manascore.skill.forgot", skill.getName()));
    }

    @Override
    public boolean forgetSkill(ManasSkill skill, Component message) {
        Optional<ManasSkillInstance> instance = getSkill(skill);
        return instance.isPresent() && forgetSkill(instance.get(), message);
    }

    @Override
    public boolean forgetSkill(ResourceLocation skillId) {
        Optional<ManasSkillInstance> instance = getSkill(skillId);
        return instance.isPresent() && forgetSkill(instance.get());
    }

    @Override
    public boolean forgetSkill(ResourceLocation skillId, Component message) {
        Optional<ManasSkillInstance> instance = getSkill(skillId);
        return instance.isPresent() && forgetSkill(instance.get(), message);
    }

    @Override
    public boolean forgetSkill(ManasSkillInstance instance) {
        return forgetSkill(instance, Component.translatable("manascore.skill.forgot", instance.getChatDisplayName(true)));
    }

    @Override
    public boolean forgetSkill(ManasSkillInstance instance, Component message) {
        synchronized (this) {
            if (skills.get(instance.getSkill()) != instance) return false;
        }
        Changeable<MutableComponent> forgetMessage = Changeable.of(message == null ? null : message.copy());
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(instance, owner, forgetMessage).isFalse()) return false;
        synchronized (this) {
            if (skills.get(instance.getSkill()) != instance) return false;
            skills.remove(instance.getSkill());
        }
        TickingSkill.removeAll(owner, instance.getSkill());
        instance.onForgetSkill(owner);
        instance.setOwningStorage(null);
        markDirty();
        tell(forgetMessage.get());
        return true;
    }

    private void tell(@Nullable Component message) {
        if (message != null && !message.getString().isEmpty() && owner instanceof Player player) {
            player.displayClientMessage(message, false);
        }
    }

    // --- dirty flag ----------------------------------------------------------------------------

    @Override
    public void markDirty() {
        this.dirty = true;
    }

    public void resetDirty() {
        this.dirty = false;
        for (ManasSkillInstance instance : getLearnedSkills()) instance.resetDirty();
    }

    @Override
    public void checkAndMarkDirty(ManasSkillInstance instance) {
        if (instance.isDirty()) markDirty();
    }

    // --- pressing, holding, releasing, toggling, scrolling -------------------------------------

    /**
     * A skill key goes down: the skill must be usable and off cooldown in the mode (unless it may
     * ignore it), ACTIVATE_SKILL may refuse or swap the instance, then onPressed runs and the hold
     * starts. True when the skill was activated.
     */
    public boolean startHoldSkill(ManasSkillInstance skillInstance, int keyNumber, int mode) {
        if (!skillInstance.canInteractSkill(owner)) return false;
        if (skillInstance.onCoolDown(mode) && !skillInstance.canIgnoreCoolDown(owner, mode)) return false;
        Changeable<ManasSkillInstance> changeable = Changeable.of(skillInstance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(changeable, owner, keyNumber, mode).isFalse()) return false;
        ManasSkillInstance instance = changeable.get();
        if (instance == null) return false;
        instance.onPressed(owner, keyNumber, mode);
        instance.addHeldAttributeModifiers(owner, mode);
        TickingSkill.addTickingSkill(owner, instance.getSkill(), mode, keyNumber);
        checkAndMarkDirty(instance);
        return true;
    }

    @Override
    public void handleSkillRelease(ManasSkillInstance instance, int keyNumber, int mode, boolean interrupted) {
        TickingSkill held = TickingSkill.removeTickingSkill(owner, instance.getSkill(), mode);
        int heldTicks = held == null ? 0 : held.getHeldTicks();
        instance.removeHeldAttributeModifiers(owner, mode);
        if (!interrupted) instance.onRelease(owner, heldTicks, mode, keyNumber);
        checkAndMarkDirty(instance);
    }

    /** The toggle key: TOGGLE_SKILL may refuse or swap the instance; then the toggle flips. */
    public boolean toggleSkill(ManasSkillInstance skillInstance) {
        if (!skillInstance.canBeToggled(owner) || !skillInstance.canInteractSkill(owner)) return false;
        Changeable<ManasSkillInstance> changeable = Changeable.of(skillInstance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(changeable, owner).isFalse()) return false;
        ManasSkillInstance instance = changeable.get();
        if (instance == null) return false;
        if (instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        } else {
            instance.setToggled(true);
            instance.onToggleOn(owner);
        }
        checkAndMarkDirty(instance);
        return true;
    }

    /** The scroll wheel over a skill in a mode. */
    public boolean scrollSkill(ManasSkillInstance instance, double delta, int mode) {
        if (!instance.canInteractSkill(owner) || !instance.canScroll(owner, mode)) return false;
        instance.onScroll(owner, delta, mode);
        checkAndMarkDirty(instance);
        return true;
    }

    // --- combat hooks --------------------------------------------------------------------------

    /** The owner hits the target: every learned skill may change the amount; false cancels the hit. */
    public boolean handleDamageEntity(LivingEntity target, DamageSource source, Changeable<Float> amount) {
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!instance.getSkill().onTouchEntity(instance, owner, target, source, amount)) return false;
            if (!instance.getSkill().onDamageEntity(instance, owner, target, source, amount)) return false;
        }
        return true;
    }

    /** The owner is hit: every learned skill may change the amount; false cancels the hit. */
    public boolean handleTakenDamage(DamageSource source, Changeable<Float> amount) {
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!instance.getSkill().onBeingDamaged(instance, owner, source, amount.get())) return false;
            if (!instance.getSkill().onTakenDamage(instance, owner, source, amount)) return false;
        }
        return true;
    }

    // --- ticking -------------------------------------------------------------------------------

    /**
     * One tick of the owner: learned skills tick (SKILL_PRE_TICK may skip one), held skills get
     * onHeld (false, or passing the max held time, ends the hold), and once a second cooldowns and remove times count down; a
     * temporary skill whose remove time reaches zero is forgotten.
     */
    public void tick() {
        tickCount++;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (getSkill(instance.getSkill()).orElse(null) != instance) continue;
            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse()) continue;
            if (instance.canTick(owner)) instance.onTick(owner);
            checkAndMarkDirty(instance);
        }
        for (TickingSkill held : TickingSkill.getTickingSkills(owner)) {
            ManasSkillInstance instance = getSkill(held.getSkill()).orElse(null);
            if (instance == null) {
                TickingSkill.removeTickingSkill(owner, held.getSkill(), held.getMode());
                continue;
            }
            int heldTicks = held.nextHeldTick();
            int maxHeld = instance.getMaxHeldTime(owner);
            if (!instance.onHeld(owner, heldTicks, held.getMode()) || maxHeld > 0 && heldTicks + 1 >= maxHeld) {
                handleSkillRelease(instance, held.getKeyNumber(), held.getMode(), false);
            }
        }
        syncIfDirty();
        if (tickCount % 20 == 0) {
            for (ManasSkillInstance instance : getLearnedSkills()) {
                instance.decreaseCoolDowns();
                int removeTime = instance.getRemoveTime();
                if (removeTime > 0) {
                    instance.setRemoveTime(removeTime - 1);
                    if (removeTime - 1 == 0) forgetSkill(instance);
                }
                checkAndMarkDirty(instance);
            }
        }
    }

    /** A changed storage of a connected player is sent to that player's client. */
    private void syncIfDirty() {
        if (!dirty) return;
        if (owner instanceof ServerPlayer player && player.connection != null) {
            player.connection.send(new SyncSkillsPacket(owner.getId(), save()));
        }
        resetDirty();
    }

    // --- saving --------------------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : getLearnedSkills()) list.add(instance.toNBT());
        tag.put("skills", list);
        return tag;
    }

    /** Writes the learned skills into the given tag and returns it. */
    public CompoundTag save(CompoundTag into) {
        into.merge(save());
        return into;
    }

    public void load(CompoundTag tag) {
        ListTag list = tag.getList("skills", Tag.TAG_COMPOUND);
        List<ManasSkillInstance> loaded = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
            if (instance != null) loaded.add(instance);
        }
        synchronized (this) {
            skills.clear();
            for (ManasSkillInstance instance : loaded) {
                skills.put(instance.getSkill(), instance);
                instance.setOwningStorage(this);
            }
        }
        markDirty();
    }
}
