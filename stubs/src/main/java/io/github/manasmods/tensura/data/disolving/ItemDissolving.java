// Stand-in for Tensura's ItemDissolving: a data entry saying what dissolving an item gives (magicules, health).
package io.github.manasmods.tensura.data.disolving;

import net.minecraft.resources.ResourceLocation;

public record ItemDissolving(ResourceLocation item, double magicule, double health) {
}
