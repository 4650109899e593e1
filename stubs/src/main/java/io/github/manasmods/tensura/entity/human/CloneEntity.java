// Stand-in for Tensura's CloneEntity: a body double owned by its summoner, copying its effects, skills and items.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class CloneEntity extends PathfinderMob {
    @Nullable
    private UUID ownerUUID;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Set<EquipmentSlot> fakeSlots = EnumSet.noneOf(EquipmentSlot.class);

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && entity.getUUID().equals(this.ownerUUID);
    }

    /** Copies of the player's inventory items, and the player's equipment worn for real. */
    public void copyInventory(Player player) {
        this.inventory.clear();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            this.inventory.add(player.getInventory().getItem(i).copy());
        }
        copyEquipments(player);
    }

    /**
     * Hands the clone's copied inventory and real equipment to its owner; clearOwner empties the
     * owner's inventory first, otherwise only the slots the clone holds something in are filled.
     */
    public void copyInventoryOntoOwner(Player owner, boolean clearOwner) {
        if (clearOwner) {
            owner.getInventory().clearContent();
        }
        for (int i = 0; i < this.inventory.size() && i < owner.getInventory().getContainerSize(); i++) {
            if (!this.inventory.get(i).isEmpty()) {
                owner.getInventory().setItem(i, this.inventory.get(i).copy());
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!this.fakeSlots.contains(slot) && !stack.isEmpty()) {
                owner.setItemSlot(slot, stack.copy());
            }
        }
    }

    /** Takes the clone out of its level. */
    public void remove() {
        discard();
        level().removeEntity(this);
    }

    /** Wears copies of the entity's equipment. */
    public void copyEquipments(LivingEntity entity) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, entity.getItemBySlot(slot).copy());
            this.fakeSlots.remove(slot);
        }
    }

    /** Shows the stack in the slot as a fake item: worn for show, never a real item of the clone. */
    public void addFakeItem(EquipmentSlot slot, ItemStack stack) {
        setItemSlot(slot, stack);
        this.fakeSlots.add(slot);
    }

    /** Gives the target copies of the source's active effects. */
    public static void copyEffects(LivingEntity source, LivingEntity target) {
        for (MobEffectInstance effect : new ArrayList<>(source.getActiveEffects())) {
            target.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier(),
                    effect.isAmbient(), effect.isVisible(), effect.showIcon()));
        }
    }

    /**
     * Gives the target copies of the source's learned skills (which ones by copySkill); skills the
     * target already has take the source's state into their own instances only when overwrite is set.
     */
    public static void copyStatusEffect(LivingEntity source, LivingEntity target, CopySkill copySkill, boolean overwrite) {
        SkillStorage from = SkillAPI.getSkillsFrom(source);
        SkillStorage to = SkillAPI.getSkillsFrom(target);
        if (from == null || to == null) {
            return;
        }
        for (ManasSkillInstance instance : new ArrayList<>(from.getLearnedSkills())) {
            ManasSkillInstance present = to.getSkill(instance.getSkill()).orElse(null);
            if (present == null) {
                to.learnSkill(instance.copy());
            } else if (overwrite) {
                present.deserialize(instance.toNBT());
                to.updateSkill(present, true);
            }
        }
    }

    public enum CopySkill {
        ALL
    }
}
