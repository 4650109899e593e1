// Stand-in for Minecraft's MerchantOffer: one trade (what is asked and what is given).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public record MerchantOffer(ItemStack costA, ItemStack result) {
}
