// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type (mod types are added by EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    /** The supplier registered for the type; players and zombies get theirs, other unregistered types the plain living set. */
    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            if (type == EntityType.PLAYER) {
                supplier = Player.createAttributes().build();
            } else if (type == EntityType.ZOMBIE || type == EntityType.HUSK) {
                supplier = Zombie.createAttributes().build();
            } else {
                // Other unregistered types get the plain living set here; the game builds no such
                // fallback.
                supplier = LivingEntity.createLivingAttributes().build();
            }
            SUPPLIERS.put(type, supplier);
        }
        return supplier;
    }

    /** Registers a type's supplier (what the loader does with EntityAttributeCreationEvent's entries). */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
