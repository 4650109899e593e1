// Stand-in for ManasCore's ManasSkillInstance: one learned skill's mastery, cooldowns per mode, toggle, mode, remove time and tag.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps one learned skill's state in plain fields and passes each behaviour hook on to its
 * ManasSkill with itself as the first argument. The setters for mastery, cooldown, toggle and
 * remove time mark the instance dirty, which lets the owning storage notice the change. toNBT,
 * deserialize and copy carry the same fields but not the dirty flag or the storage link.
 */
public class ManasSkillInstance {
    /** Remove time of a permanent skill; other values mark a temporary one (a positive value counts down in seconds). */
    public static final int PERMANENT = -1;

    private final ManasSkill skill;
    private double mastery;
    private final Map<Integer, Integer> coolDowns = new TreeMap<>();
    private boolean toggled;
    private int mode;
    private int removeTime = PERMANENT;
    @Nullable
    private CompoundTag tag;
    private boolean dirty;
    @Nullable
    private SkillStorage owningStorage;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    @Nullable
    public ResourceLocation getSkillId() {
        return skill.getRegistryName();
    }

    public boolean is(TagKey<ManasSkill> tag) {
        return skill.is(tag);
    }

    // --- storage link and dirty flag -----------------------------------------------------------

    public void setOwningStorage(@Nullable SkillStorage storage) {
        this.owningStorage = storage;
    }

    public boolean hasOwningStorage() {
        return owningStorage != null;
    }

    @Nullable
    public SkillStorage getOwningStorage() {
        return owningStorage;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        this.dirty = false;
    }

    // --- mastery -------------------------------------------------------------------------------

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
        markDirty();
    }

    public int getMaxMastery() {
        return skill.getMaxMastery();
    }

    public boolean isMastered(LivingEntity entity) {
        return skill.isMastered(this, entity);
    }

    /**
     * Adds one mastery point, up to the maximum. When the point makes the skill mastered,
     * SKILL_MASTERY is posted with the new mastery: a listener may change it, or refuse the point.
     */
    public void addMasteryPoint(LivingEntity entity) {
        if (isMastered(entity)) return;
        double before = mastery;
        this.mastery = Math.min(getMaxMastery(), mastery + 1.0D);
        if (isMastered(entity)) {
            Changeable<Double> reached = Changeable.of(this.mastery);
            if (SkillEvents.SKILL_MASTERY.invoker().addMastery(this, entity, reached).isFalse()) {
                this.mastery = before;
                return;
            }
            if (reached.get() != null) this.mastery = reached.get();
        }
        markDirty();
    }

    // --- cooldowns (per mode, counted in seconds by the owning storage) ------------------------

    public int getCoolDown(int mode) {
        return coolDowns.getOrDefault(mode, 0);
    }

    public void setCoolDown(int cooldown, int mode) {
        if (cooldown <= 0) {
            coolDowns.remove(mode);
        } else {
            coolDowns.put(mode, cooldown);
        }
        markDirty();
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    /** One second passes: every running cooldown drops by one. */
    public void decreaseCoolDowns() {
        if (coolDowns.isEmpty()) return;
        coolDowns.replaceAll((mode, time) -> time - 1);
        coolDowns.values().removeIf(time -> time <= 0);
        markDirty();
    }

    // --- toggle and mode -----------------------------------------------------------------------

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        markDirty();
    }

    public int getMode() {
        return mode;
    }

    // --- remove time ---------------------------------------------------------------------------

    public int getRemoveTime() {
        return removeTime;
    }

    public void setRemoveTime(int removeTime) {
        this.removeTime = removeTime;
        markDirty();
    }

    public boolean isTemporarySkill() {
        return removeTime != PERMANENT;
    }

    // --- custom data ---------------------------------------------------------------------------

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    // --- display -------------------------------------------------------------------------------

    /** The skill's name for chat, in brackets when asked. */
    public MutableComponent getChatDisplayName(boolean withBrackets) {
        return skill.getChatDisplayName(withBrackets);
    }

    // --- hooks, handed on to the skill ---------------------------------------------------------

    public int getModes() {
        return skill.getModes(this);
    }

    public boolean canInteractSkill(LivingEntity entity) {
        return skill.canInteractSkill(this, entity);
    }

    public boolean canIgnoreCoolDown(LivingEntity entity, int mode) {
        return skill.canIgnoreCoolDown(this, entity, mode);
    }

    public boolean canTick(LivingEntity entity) {
        return skill.canTick(this, entity);
    }

    public void onTick(LivingEntity entity) {
        skill.onTick(this, entity);
    }

    public void onPressed(LivingEntity entity, int keyNumber, int mode) {
        skill.onPressed(this, entity, keyNumber, mode);
    }

    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) {
        return skill.onHeld(this, entity, heldTicks, mode);
    }

    public int getMaxHeldTime(LivingEntity entity) {
        return skill.getMaxHeldTime(this, entity);
    }

    public void onRelease(LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        skill.onRelease(this, entity, heldTicks, mode, keyNumber);
    }

    public void addHeldAttributeModifiers(LivingEntity entity, int mode) {
        skill.addHeldAttributeModifiers(this, entity, mode);
    }

    public void removeHeldAttributeModifiers(LivingEntity entity, int mode) {
        skill.removeHeldAttributeModifiers(this, entity, mode);
    }

    public boolean canScroll(LivingEntity entity, int mode) {
        return skill.canScroll(this, entity, mode);
    }

    public void onScroll(LivingEntity entity, double delta, int mode) {
        skill.onScroll(this, entity, delta, mode);
    }

    public boolean canBeToggled(LivingEntity entity) {
        return skill.canBeToggled(this, entity);
    }

    public void onToggleOn(LivingEntity entity) {
        skill.onToggleOn(this, entity);
    }

    public void onToggleOff(LivingEntity entity) {
        skill.onToggleOff(this, entity);
    }

    public void onLearnSkill(LivingEntity entity) {
        skill.onLearnSkill(this, entity);
    }

    public void onForgetSkill(LivingEntity entity) {
        skill.onForgetSkill(this, entity);
    }

    // --- saving --------------------------------------------------------------------------------

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        if (id != null) nbt.putString("skill", id.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("Mode", mode);
        nbt.putInt("RemoveTime", removeTime);
        CompoundTag cooldowns = new CompoundTag();
        coolDowns.forEach((m, time) -> cooldowns.putInt(Integer.toString(m), time));
        nbt.put("CoolDowns", cooldowns);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    /** Reads back what toNBT wrote; null when the skill is not registered. */
    @Nullable
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    /** Takes the state toNBT wrote in place of its own. */
    public void deserialize(CompoundTag nbt) {
        this.mastery = nbt.getDouble("Mastery");
        this.toggled = nbt.getBoolean("Toggled");
        this.mode = nbt.getInt("Mode");
        this.removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : PERMANENT;
        this.coolDowns.clear();
        CompoundTag cooldowns = nbt.getCompound("CoolDowns");
        for (String key : cooldowns.getAllKeys()) {
            this.coolDowns.put(Integer.parseInt(key), cooldowns.getInt(key));
        }
        this.tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
    }

    /** A separate instance of the same skill holding the same state. */
    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.mastery = mastery;
        copy.toggled = toggled;
        copy.mode = mode;
        copy.removeTime = removeTime;
        copy.coolDowns.putAll(coolDowns);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    @Override
    public String toString() {
        return "ManasSkillInstance[" + skill + ", mastery=" + mastery + "]";
    }
}
