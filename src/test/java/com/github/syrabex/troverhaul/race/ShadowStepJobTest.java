/*
 * Runs one Shadow Step with the host's player. It first records the player's magicules, day time,
 * position and view, then sets night, the Shadow race and 1,000 magicules and presses the ability
 * through the console. The checks cover the 8-block move, invisibility, the magicule cost, the
 * cooldown and the drain once a second has passed. The finally block undoes each change so the
 * player and level return to their earlier state.
 */
package com.github.syrabex.troverhaul.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.registry.RaceRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/**
 * The shadow races' Shadow Step, pressed as the race ability key in the dark. Shadowwalker,
 * Voidwalker and Erebus Incarnate take the same path with a longer range and other costs.
 */
class ShadowStepJobTest {
    private static final StandInLoader HOST = StandInLoader.startShared();
    private final Main console = new Main(HOST);

    @Test
    void shadowStepCarriesAShadowEightBlocksThroughTheDarkAndHidesIt() {
        // Everything changed below is recorded first so the finally block can put it back.
        ServerPlayer player = HOST.player();
        ServerLevel level = player.serverLevel();
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double magicules = existence.getMagicule();
        long dayTime = level.getDayTime();
        Vec3 origin = player.position();
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        // From a block's centre on the flat ground, looking level along +z, so the step lands on a block centre.
        player.teleportTo(level, Math.floor(origin.x) + 0.5D, Math.floor(origin.y), Math.floor(origin.z) + 0.5D, 0.0F, 0.0F);
        // Taken after the centering teleport, so the step's 8 blocks are measured from the block
        // centre.
        Vec3 start = player.position();
        ManasRace shadow = RaceRegistry.SHADOW.get();
        try {
            // 18,000 is midnight in the day cycle, which gives the darkness the step needs.
            level.setDayTime(18_000L);
            RaceAPI.getRaceFrom(player).setRace(shadow, false);
            existence.setMagicule(1_000.0D);
            String reply = console.handle("ability");
            // Passing the console reply as the failure message shows why a step was refused.
            assertEquals(8.0D, player.position().distanceTo(start), 1.0E-6D, reply);
            assertTrue(player.hasEffect(MobEffects.INVISIBILITY));
            // From the fixed 1,000, the step costs 1,000 − 850 = 150 magicules.
            assertEquals(850.0D, existence.getMagicule(), 1.0E-6D);
            assertTrue(console.handle("ability").contains("cooling down"));
            // Twenty ticks is one second, enough for the drain to take magicules below the 850
            // left after the step.
            console.handle("tick 20");
            assertTrue(existence.getMagicule() < 850.0D, "the shadow state drains magicules each second");
        } finally {
            // Removes the race's attribute modifiers by the id they were added under; the stored
            // race itself is dropped on the next line.
            shadow.getAttributeModifiers().forEach(entry -> player.getAttribute(entry.attribute())
                    .removeModifier(ResourceLocation.fromNamespaceAndPath("manascore", "race")));
            player.getPersistentData().remove(RaceStorage.KEY);
            player.getPersistentData().remove("Troverhaul.Shadow.StepUntilGameTime");
            // Effects are removed whether or not the step gave them, since removeEffect on an
            // absent effect does nothing.
            player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
            player.removeEffect(MobEffects.INVISIBILITY);
            player.removeEffect(MobEffects.MOVEMENT_SPEED);
            player.removeEffect(MobEffects.WEAKNESS);
            player.removeEffect(MobEffects.NIGHT_VISION);
            player.teleportTo(level, origin.x, origin.y, origin.z, yRot, xRot);
            // Magicules and day time go back to the values read at the start.
            existence.setMagicule(magicules);
            level.setDayTime(dayTime);
        }
    }
}
