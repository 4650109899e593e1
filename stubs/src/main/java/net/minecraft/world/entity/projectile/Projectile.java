// Stand-in for Minecraft's Projectile: an entity shot by an owner, with its flight direction and speed.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.getUUID();
        this.cachedOwner = owner;
    }

    /** The shooter, while it is in this projectile's level. */
    @Nullable
    public Entity getOwner() {
        if (this.cachedOwner != null && !this.cachedOwner.isRemoved()) {
            return this.cachedOwner;
        }
        if (this.ownerUUID != null && level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            this.cachedOwner = serverLevel.getEntity(this.ownerUUID);
        }
        return this.cachedOwner;
    }

    /** Sends the projectile along the direction (spread by inaccuracy) at the given speed and faces it that way. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        java.util.Random random = java.util.concurrent.ThreadLocalRandom.current();
        Vec3 direction = new Vec3(x, y, z).normalize();
        Vec3 movement = new Vec3(direction.x + random.nextGaussian() * 0.0075D * inaccuracy,
                direction.y + random.nextGaussian() * 0.0075D * inaccuracy,
                direction.z + random.nextGaussian() * 0.0075D * inaccuracy).scale(velocity);
        setDeltaMovement(movement);
        double horizontal = movement.horizontalDistance();
        setYRot((float) (Math.atan2(movement.x, movement.z) * (180.0D / Math.PI)));
        setXRot((float) (Math.atan2(movement.y, horizontal) * (180.0D / Math.PI)));
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }
}
