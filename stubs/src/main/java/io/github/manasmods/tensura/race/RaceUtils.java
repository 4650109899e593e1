// Stand-in for Tensura's RaceUtils: race and existence checks (sunlight, undead, spiritual, holy exposure, awakening).
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.Level;

public final class RaceUtils {
    private RaceUtils() {
    }

    /** Daytime, clear weather and open sky above the entity's eyes. */
    public static boolean isUnderSun(LivingEntity entity) {
        Level level = entity.level();
        if (!level.isDay() || level.isRaining()) {
            return false;
        }
        return level.canSeeSky(BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ()));
    }

    public static boolean isUndead(LivingEntity entity) {
        return entity.getType().is(EntityTypeTags.UNDEAD) || raceIs(entity, TensuraRaceTags.UNDEAD);
    }

    public static boolean isSpiritual(LivingEntity entity) {
        if (entity.getType().is(TensuraEntityTags.SPIRITUAL) || raceIs(entity, TensuraRaceTags.SPIRITUAL)) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence != null && existence.isSpiritualForm();
    }

    /** Holy power harms the undead, daemons and majin-aligned beings. */
    public static boolean isAffectedByHolyExposure(Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        if (isUndead(living) || living.getType().is(TensuraEntityTags.DAEMONS) || raceIs(living, TensuraRaceTags.DAEMON)) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        return existence != null && existence.getAlignment() == Alignment.MAJIN;
    }

    public static boolean isAlreadyAwakened(LivingEntity entity, IExistence existence) {
        return existence.isTrueDemonLord() || existence.isTrueHero();
    }

    /** True while the entity's last target is a boss that is still alive. */
    public static boolean isFightingBossForHero(LivingEntity entity) {
        LivingEntity foe = entity.getLastHurtMob();
        return foe != null && foe.isAlive() && (foe instanceof EnderDragon || foe instanceof WitherBoss);
    }

    /** A hero awakens from a hero egg while fighting a boss; a demon lord from a demon lord seed. */
    public static boolean canAwaken(LivingEntity entity, boolean isHero) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || existence.getHarvestGiftTick() > 0 || isAlreadyAwakened(entity, existence)) {
            return false;
        }
        if (isHero) {
            return existence.isHeroEgg() && isFightingBossForHero(entity);
        }
        return existence.isDemonLordSeed();
    }

    private static boolean raceIs(LivingEntity entity, net.minecraft.tags.TagKey<io.github.manasmods.manascore.race.api.ManasRace> tag) {
        Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(entity).getRace();
        return race.map(instance -> instance.is(tag)).orElse(false);
    }
}
