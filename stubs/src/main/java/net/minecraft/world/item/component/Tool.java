// Stand-in for Minecraft's Tool component: marks an item stack as a mining tool (its rules are not modelled).
package net.minecraft.world.item.component;

public final class Tool {
}
