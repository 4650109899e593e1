// Stand-in for Minecraft's DamageType: a damage type's message id and exhaustion, as registered.
package net.minecraft.world.damagesource;

/**
 * Minecraft's DamageType also holds scaling, effects and death message type.
 */
public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
