// Stand-in for Tensura's ILivingPartEntity: a body part of a multi-part host mob, which hands orders on to its head.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.world.entity.Entity;

public interface ILivingPartEntity {
    /** The entity this part belongs to. */
    Entity getHead();

    /** The head of a part entity, or the entity itself. */
    static Entity checkForHead(Entity entity) {
        return entity instanceof ILivingPartEntity part && part.getHead() != null ? part.getHead() : entity;
    }
}
