// Stand-in for ManasCore's ManasSkill: a registered skill type with the hooks the skill storage calls.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class ManasSkill {

    /** A fresh, unlearned instance of this skill. */
    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    /** The id this skill was registered under, or null while unregistered. */
    @Nullable
    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getId(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        if (id == null) return Component.literal(getClass().getSimpleName());
        return Component.translatable(id.getNamespace() + ".skill." + id.getPath());
    }

    /** The skill's name for chat, in brackets when asked. */
    public MutableComponent getChatDisplayName(boolean withBrackets) {
        MutableComponent name = getName().copy();
        if (!withBrackets) return name;
        return Component.literal("[").append(name).append("]").withStyle(ChatFormatting.AQUA);
    }

    /** Whether the skill is in the given tag (tags come from the skill tag data). */
    public boolean is(TagKey<ManasSkill> tag) {
        ResourceLocation id = getRegistryName();
        return id != null && SkillRegistry.isInTag(tag, id);
    }

    public int getMaxMastery() {
        return 100;
    }

    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= getMaxMastery();
    }

    // --- modes ---------------------------------------------------------------------------------

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return "mode_" + mode;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.literal(getModeId(instance, mode));
    }

    /** The mode after (or, when reverse, before) the given one, cycling through getModes. */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = Math.max(1, getModes(instance));
        return Math.floorMod(mode + (reverse ? -1 : 1), modes);
    }

    // --- ticking -------------------------------------------------------------------------------

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    }

    // --- activation ----------------------------------------------------------------------------

    /** A spectator uses no skill. */
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.isSpectator();
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    }

    /** Called every tick while the key is held; true keeps the hold going. */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    /** The longest a hold of this skill may last, in ticks; 0 or less for no limit. */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 0;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
    }

    /** Attribute modifiers the skill gives while held in the mode; removed again on release. */
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
    }

    public void removeHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    }

    // --- learning ------------------------------------------------------------------------------

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    }

    // --- combat hooks (return false to cancel) -------------------------------------------------

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                 DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source,
                                 Changeable<Float> amount) {
        return true;
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source,
                                 Changeable<MobEffectInstance> effectInstance) {
        return true;
    }

    @Override
    public String toString() {
        ResourceLocation id = getRegistryName();
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
