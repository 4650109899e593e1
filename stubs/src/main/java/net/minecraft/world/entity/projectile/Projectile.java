// Stand-in for Minecraft's Projectile: an entity shot by an owner, with its flight direction and speed.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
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

    /**
     * One tick of flight on the server: the projectile moves by its speed, and the first block or
     * living entity (not its owner) on the way is hit. ProjectileImpactEvent may cancel the hit, and
     * the projectile flies on; otherwise onHit runs.
     */
    @Override
    public void tick() {
        // Minecraft's base Projectile tick does not move the projectile; its subclasses do the
        // flight and hit tests.
        super.tick();
        if (level().isClientSide() || isRemoved()) {
            return;
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        double nearest = hit.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : hit.getLocation().distanceTo(from);
        for (Entity entity : level().getAllEntities()) {
            if (entity == this || entity == getOwner() || !(entity instanceof LivingEntity) || !entity.isAlive()) {
                continue;
            }
            java.util.Optional<Vec3> point = entity.getBoundingBox().inflate(0.3D).clip(from, to);
            if (point.isPresent() && point.get().distanceTo(from) < nearest) {
                nearest = point.get().distanceTo(from);
                hit = new EntityHitResult(entity, point.get());
            }
        }
        if (hit.getType() != HitResult.Type.MISS
                && !NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.ProjectileImpactEvent(this, hit)).isCanceled()) {
            onHit(hit);
            return;
        }
        setPos(from.add(getDeltaMovement()));
    }

    /** The hit ends the flight. */
    protected void onHit(HitResult result) {
        // Minecraft's onHit hands the hit to onHitEntity or onHitBlock instead of discarding.
        discard();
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
