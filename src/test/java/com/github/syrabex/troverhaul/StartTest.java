/*
 * Checks that the started mod has registered and loaded its content. The first test covers
 * registries, a looter darkness's attack damage, configs and gamerule defaults; the second covers
 * data the server reads (a dimension, a deity and a skill tag); the third sends packets both ways
 * through ModNetwork and checks which screen opens. Ids are built under the mod's namespace by id,
 * and assertRegistered names the first missing path. Like the other test class, it works on the
 * single HOST with its player and client, and the packet test closes the screen it opened.
 */
package com.github.syrabex.troverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.client.gui.FamilyManagementScreen;
import com.github.syrabex.troverhaul.client.gui.PortfolioScreen;
import com.github.syrabex.troverhaul.config.CarnationConfig;
import com.github.syrabex.troverhaul.config.CarnationTransferConfig;
import com.github.syrabex.troverhaul.config.HolyMagicConfig;
import com.github.syrabex.troverhaul.config.MagiculeDensityConfig;
import com.github.syrabex.troverhaul.config.ManufacturerConfig;
import com.github.syrabex.troverhaul.config.MirrorConvergenceConfig;
import com.github.syrabex.troverhaul.config.ScavengerConfig;
import com.github.syrabex.troverhaul.config.ShadowRaceConfig;
import com.github.syrabex.troverhaul.config.TsukuyomiConfig;
import com.github.syrabex.troverhaul.mechanics.holy.HolyDeityRegistry;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyScreenPacket;
import com.github.syrabex.troverhaul.network.OpenPortfolioScreenPacket;
import com.github.syrabex.troverhaul.network.UpdateFamilySettingsPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulHolyMagics;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** The mod started through the stand-in loader, as the example console starts it. */
class StartTest {
    /**
     * Shared host; its server, player and client are the ones every check below reads.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();

    /**
     * Builds an id in the mod's own namespace, e.g. "looter" becomes troverhaul:looter.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Troverhaul.MOD_ID, path);
    }

    /**
     * Checks the paths in order and stops at the first missing one, whose path is put in the
     * failure message.
     */
    private static void assertRegistered(Set<ResourceLocation> ids, String... paths) {
        for (String path : paths) assertTrue(ids.contains(id(path)), "not registered: " + path);
    }

    @Test
    void theStartRegistersTheModsEntries() {
        assertTrue(ModList.get().isLoaded(Troverhaul.MOD_ID));
        // The ids of every registered skill; the three groups below must all be in it.
        Set<ResourceLocation> skills = SkillAPI.getSkillRegistry().getIds();
        assertRegistered(skills, "transmit", "family", "manipulator", "avenger", "sentient_being", "tempter", "looter",
                "awakener", "overcomer", "supporter", "guide", "responder", "spiral_body", "paranoia", "portfolio",
                "megalomania", "carnation", "leader", "scavenger", "planner", "manufacturer", "imitator");
        assertRegistered(skills, "amalthea", "rex", "mammon", "asmodeus", "hastur", "tsukuyomi", "amaterasu",
                "deus_ex_machina", "world_map", "susanoo");
        assertRegistered(skills, "healing", "recovery", "turn_undead", "purification", "holy_ward", "holy_bell",
                "holy_cannon", "high_heal", "regeneration", "holy_field", "holy_rays", "great_high_heal",
                "disintegration", "holy_ark");
        // The four shadow races, from the base form to its final form.
        assertRegistered(RaceRegistry.RACES.getIds(), "shadow", "shadowwalker", "voidwalker", "erebus_incarnate");
        // The base shadow race must also be offered by Tensura's config as a starting race.
        assertTrue(ConfigRegistry.getConfig(ReincarnationConfig.class).Races.startingRaces.contains("troverhaul:shadow"));
        assertRegistered(BuiltInRegistries.ITEM.keySet(), "subordinate_soul");
        assertRegistered(BuiltInRegistries.MOB_EFFECT.keySet(), "mirror_illusion", "mirror_absorption");
        assertRegistered(BuiltInRegistries.BLOCK.keySet(), "mirror_architecture");
        assertRegistered(BuiltInRegistries.MENU.keySet(), "manipulator_transmit", "manipulator_select", "imitator_slot");
        assertRegistered(BuiltInRegistries.CUSTOM_STAT.keySet(), "lifetime_subordinates", "lifetime_named_subordinates");
        // create makes the entity without adding it to the level, which is enough to read its
        // attributes; attack damage must be 4.0.
        LivingEntity looter = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(id("looter_darkness")).create(HOST.player().level());
        assertEquals(4.0D, looter.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // Nine config classes, each of which must have a registered instance; the class's simple
        // name is the failure message.
        for (Class<? extends ManasConfig> config : List.of(ShadowRaceConfig.class,
                CarnationConfig.class, CarnationTransferConfig.class, MagiculeDensityConfig.class, ScavengerConfig.class,
                ManufacturerConfig.class, TsukuyomiConfig.class, MirrorConvergenceConfig.class, HolyMagicConfig.class)) {
            assertNotNull(ConfigRegistry.getConfig(config), config.getSimpleName());
        }
        GameRules rules = HOST.server().getGameRules();
        // Defaults compared as serialized strings: skill override mode 4, lifetime subordinates
        // 200, experimental magicule density off.
        assertEquals("4", rules.getRule(GameRules.getKey("troverhaulSkillOverrideMode")).serialize());
        assertEquals("200", rules.getRule(GameRules.getKey("troverhaulSentientBeingLifetimeSubordinates")).serialize());
        assertEquals("false", rules.getRule(GameRules.getKey("troverhaulExperimentalMagiculeDensity")).serialize());
    }

    @Test
    void theServerReadsTheModsData() {
        // The mirror_world dimension comes from the mod's data, so the server must have loaded a
        // level for it.
        assertNotNull(HOST.server().getLevel(ResourceKey.create(Registries.DIMENSION, id("mirror_world"))));
        assertTrue(HolyDeityRegistry.get(id("luminous")).isPresent());
        // Healing must carry the mod's holy_magic skill tag.
        assertTrue(TroverhaulHolyMagics.HEALING.get().is(TagKey.create(SkillAPI.getSkillRegistryKey(), id("holy_magic"))));
    }

    @Test
    void packetsPassBothWaysThroughModNetwork() {
        // Server to client: one portfolio slot is sent to the host player, and the portfolio
        // screen must open.
        ModNetwork.sendTo(new OpenPortfolioScreenPacket(List.of(
                new OpenPortfolioScreenPacket.PortfolioSlot(0, "Kept", "minecraft:zombie", 100L, 10L, true))), HOST.player());
                HOST.tick(); // it arrives on the receiving side's next tick
        assertInstanceOf(PortfolioScreen.class, Minecraft.getInstance().screen);

        // Carnation is learned first; with it, the REFRESH request in VIEW mode sent to the server
        // must end with the family management screen open on the client.
        SkillAPI.getSkillsFrom(HOST.player()).learnSkill(SkillRegistry.CARNATION.get());
        ModNetwork.sendToServer(new UpdateFamilySettingsPacket(UpdateFamilySettingsPacket.Action.REFRESH, null, null,
                OpenFamilyScreenPacket.ScreenMode.VIEW));
                HOST.tick(); // it arrives on the receiving side's next tick
        assertInstanceOf(FamilyManagementScreen.class, Minecraft.getInstance().screen);
        // Closes the screen so later tests start with none open.
        Minecraft.getInstance().setScreen(null);
    }
}
