// Stand-in for Minecraft's Player: a living entity owned by a game profile, with an inventory and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public abstract class Player extends LivingEntity {
    /** The menu the player has open, or null. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private Component displayname;
    public float oBob;
    public float bob;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    /** The living attributes plus the ones a player has. */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.1D)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** Opens a menu; a player with no connection to a client opens none. */
    public java.util.OptionalInt openMenu(@org.jetbrains.annotations.Nullable net.minecraft.world.MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    /** Closes the open menu, if any. */
    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
            containerMenu = null;
        }
    }

    public Inventory getInventory() {
        return inventory;
    }

    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory =
            new net.minecraft.world.inventory.PlayerEnderChestContainer();

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Which skin layers the player's settings show; the base player shows none. */
    public boolean isModelPartShown(PlayerModelPart part) {
        // Always false in this stub; Minecraft's Player checks the part's bit in its synced
        // skin-customisation data.
        return false;
    }

    /** Shows the message in chat or on the action bar; only a connected player (ServerPlayer) has somewhere to show it. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public Scoreboard getScoreboard() {
        return level().getScoreboard();
    }

    /** A player's name is its profile name (a custom name shows only on the name tag). */
    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        // Only the plain name is cached here; Minecraft's display name also carries team
        // formatting and hover and click events.
        if (displayname == null) {
            displayname = getName();
        }
        return displayname;
    }

    /** Works the display name out again. */
    public void refreshDisplayName() {
        this.displayname = getName();
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    /** A player's equipment is its inventory: the selected hotbar slot, the offhand and the armour slots. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(Math.max(0, Math.min(8, inventory.selected)), value);
            case OFFHAND -> inventory.offhand.set(0, value);
            case FEET -> inventory.armor.set(0, value);
            case LEGS -> inventory.armor.set(1, value);
            case CHEST -> inventory.armor.set(2, value);
            case HEAD -> inventory.armor.set(3, value);
            default -> super.setItemSlot(slot, value);
        }
    }

    /**
     * A melee hit: AttackEntityEvent may cancel it; otherwise the target takes the player's attack
     * damage, with the held item's Sharpness bonus, as a player attack, and the arm swings.
     */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        // Flat damage only; Minecraft's attack also scales by attack cooldown and adds critical
        // hits, knockback and sweeping.
        int sharpness = io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper.getEnchantmentLevel(level(),
                net.minecraft.world.item.enchantment.Enchantments.SHARPNESS, getMainHandItem());
        float bonus = sharpness > 0 ? 0.5F * sharpness + 0.5F : 0.0F;
        target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + bonus);
        swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    /** Whether the player is in creative mode; only a server player has a game mode. */
    public boolean isCreative() {
        // Fixed false here; in Minecraft it is abstract and each player class reports its own game
        // mode.
        return false;
    }

    /** Creative-style invulnerability (the abilities' flag) also keeps off hits that do not bypass it. */
    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source)
                || getAbilities().invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Creative players use items without using them up. */
    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    @Override
    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.PLAYERS;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Counts the stat up by one; only a server player keeps statistics. */
    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stat<?> stat, int amount) {
    }
}
