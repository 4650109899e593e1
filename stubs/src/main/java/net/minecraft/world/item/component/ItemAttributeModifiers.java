// Stand-in for Minecraft's ItemAttributeModifiers component: the attribute modifiers an item stack gives (not modelled further).
package net.minecraft.world.item.component;

public final class ItemAttributeModifiers {
}
