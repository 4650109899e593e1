// Stand-in for Tensura's TensuraBlockTags: the host's block tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class TensuraBlockTags {
    public static final TagKey<Block> SKILL_NOT_TELEPORTABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("tensura", "skill_not_teleportable"));

    private TensuraBlockTags() {
    }
}
