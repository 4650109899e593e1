/*
 * Collects the numeric tunables for the Tsukuyomi skill's abilities: damage, magicule cost, range
 * and cooldown values, with mastered variants for Instakill, Espionage and Ultra-Speed Action.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public final class TsukuyomiConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "troverhaul/tsukuyomi";
    }

    @Comment("Instakill spiritual damage while Tsukuyomi is in the Instakill slot.")
    public float instakillDamage = 700.0F;

    /**
     * The defaults raise Instakill from 700 to 1,000 spiritual damage when mastered, about 43
     * percent more.
     */
    @Comment("Instakill spiritual damage while Tsukuyomi is mastered.")
    public float instakillDamageMastered = 1_000.0F;

    /**
     * With the defaults this is about 2.9 magicules per damage point unmastered and 2 once
     * mastered.
     */
    @Comment("Magicule cost paid each time Instakill adds spiritual damage.")
    public double instakillMagiculeCost = 2_000.0D;

    @Comment("Maximum Ultra Acceleration travel distance in blocks.")
    public double ultraAccelerationRange = 100.0D;

    @Comment("Spiritual damage dealt to entities crossed by Ultra Acceleration.")
    public float ultraAccelerationDamage = 200.0F;

    @Comment("Magicule cost for Ultra Acceleration.")
    public double ultraAccelerationMagiculeCost = 5_000.0D;

    /**
     * Only whole skill-seconds are possible since the field is an int; the three cooldowns default
     * to 20, 5 and 45.
     */
    @Comment("Ultra Acceleration cooldown in skill-seconds.")
    public int ultraAccelerationCooldown = 20;

    @Comment("Maximum Eye of Moon mark range in blocks.")
    public double eyeOfMoonRange = 100.0D;

    @Comment("Magicule cost for marking or teleporting with Eye of Moon.")
    public double eyeOfMoonMagiculeCost = 1_000.0D;

    @Comment("Eye of Moon cooldown in skill-seconds.")
    public int eyeOfMoonCooldown = 5;

    /**
     * One cost covers both creating and swapping, and at 20,000 it is the highest default cost in
     * this config.
     */
    @Comment("Magicule cost for creating or swapping with Parallel Existence.")
    public double parallelExistenceMagiculeCost = 20_000.0D;

    @Comment("Parallel Existence cooldown in skill-seconds.")
    public int parallelExistenceCooldown = 45;

    @Comment("Distance in front of the user where the first Parallel Existence double appears.")
    public double parallelExistenceSpawnDistance = 3.0D;

    @Comment("Presence Concealment level while Espionage is enabled.")
    public int espionageConcealmentLevel = 5;

    /**
     * Mastery adds one level over the unmastered default of 5.
     */
    @Comment("Presence Concealment level while mastered Espionage is enabled.")
    public int espionageConcealmentLevelMastered = 6;

    @Comment("Extra attack speed from Ultra-Speed Action.")
    public double ultraSpeedAttackSpeed = 3.0D;

    /**
     * Mastery adds 2.0 attack speed over the unmastered 3.0.
     */
    @Comment("Extra attack speed from mastered Ultra-Speed Action.")
    public double ultraSpeedAttackSpeedMastered = 5.0D;
}
