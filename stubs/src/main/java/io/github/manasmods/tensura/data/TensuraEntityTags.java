// Stand-in for Tensura's TensuraEntityTags: the host's entity type tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class TensuraEntityTags {
    public static final TagKey<EntityType<?>> SPIRITUAL = tag("spiritual");
    public static final TagKey<EntityType<?>> DAEMONS = tag("daemons");
    public static final TagKey<EntityType<?>> MONSTER = tag("monster");
    public static final TagKey<EntityType<?>> HUMAN_LIKE = tag("human_like");
    public static final TagKey<EntityType<?>> HELL_NEUTRAL = tag("hell_neutral");
    public static final TagKey<EntityType<?>> ANIMAL_PREY = tag("animal_prey");
    public static final TagKey<EntityType<?>> CAN_WARP_SHOT = tag("can_warp_shot");
    public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = tag("no_skill_plunder");
    public static final TagKey<EntityType<?>> NO_EP_PLUNDER = tag("no_ep_plunder");

    private TensuraEntityTags() {
    }

    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
