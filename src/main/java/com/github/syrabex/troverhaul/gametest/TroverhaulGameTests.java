/*
 * Runs in-world NeoForge game tests that check the mod's registries, the Holy faith and spell
 * flow, and several unique and ultimate skills against real server state. Each test builds its own
 * fixtures: unconnected server players from makeUnconnectedServerPlayer, Husks created in the test
 * level, and skill instances stored through storeFixtureSkill. It then calls the skills' static
 * entry points and event handlers directly instead of going through client input, and asserts
 * through the GameTestHelper. Most tests undo the followers, permits and entities they add in
 * finally blocks so that later tests on the same server are not affected.
 */
package com.github.syrabex.troverhaul.gametest;

import com.github.syrabex.troverhaul.abilities.magic.holy.HolySpellMagic;
import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skillhelpers.tempter.TempterSoulRewardData;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.SusanooSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManufacturerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ScavengerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;
import com.github.syrabex.troverhaul.commands.HolyMagicMessages;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.mechanics.holy.HolyDeityDefinition;
import com.github.syrabex.troverhaul.mechanics.holy.HolyDeityRegistry;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithData;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithService;
import com.github.syrabex.troverhaul.mechanics.holy.HolySkillTags;
import com.github.syrabex.troverhaul.mechanics.holy.HolySpellProgression;
import com.github.syrabex.troverhaul.network.ManipulatorChatSession;
import com.github.syrabex.troverhaul.network.ManufacturerActionPacket;
import com.github.syrabex.troverhaul.registry.EntityRegistry;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulHolyMagics;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.MagicSenseSkill;
import io.github.manasmods.tensura.ability.skill.unique.AnalystSkill;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the troverhaul namespace. With template prefixing turned off, each
 * test's "empty" template is looked up by that bare name instead of with the class name in front,
 * so every test shares the same structure.
 */
@GameTestHolder("troverhaul")
@PrefixGameTestTemplate(false)
public final class TroverhaulGameTests {
    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private TroverhaulGameTests() {}

    /**
     * Every check runs synchronously and succeeds in the first tick, so the 20-tick timeout is
     * only reached if something hangs.
     */
    @GameTest(template = "empty", timeoutTicks = 20)
    public static void criticalRegistriesLoad(GameTestHelper helper) {
        // isBound is false when the deferred holder was never filled, which catches registration
        // that silently did not run. The check does not depend on the entry being used anywhere.
        helper.assertTrue(EntityRegistry.LOOTER_DARKNESS.isBound(), "Looter Darkness entity was not registered");
        helper.assertTrue(SkillRegistry.FAMILY.isBound(), "Family skill was not registered");
        helper.assertTrue(SkillRegistry.MANUFACTURER.isBound(), "Manufacturer skill was not registered");
        helper.assertTrue(SkillRegistry.REX.isBound(), "Rex skill was not registered");
        ResourceLocation rimuru = ResourceLocation.fromNamespaceAndPath("troverhaul", "rimuru");
        ResourceLocation luminous = ResourceLocation.fromNamespaceAndPath("troverhaul", "luminous");
        // Looks up the deity by full id, maps it to its enabled flag, and falls back to false. A
        // missing deity and a disabled one therefore fail the same assertion.
        helper.assertTrue(HolyDeityRegistry.get(rimuru).map(HolyDeityDefinition::enabled).orElse(false),
                "Rimuru was not loaded as an enabled built-in Holy deity");
        helper.assertTrue(HolyDeityRegistry.get(luminous).map(HolyDeityDefinition::enabled).orElse(false),
                "Luminous was not loaded as an enabled built-in Holy deity");
        // resolve takes only the bare path. Comparing the resolved id with the full troverhaul id
        // proves that the shorthand maps to this namespace and not just to any deity with a
        // matching name.
        helper.assertTrue(HolyDeityRegistry.resolve("rimuru").map(definition -> rimuru.equals(definition.id())).orElse(false),
                "The default Rimuru shorthand did not resolve to troverhaul:rimuru");
        helper.assertTrue(HolyDeityRegistry.resolve("luminous").map(definition -> luminous.equals(definition.id())).orElse(false),
                "The default Luminous shorthand did not resolve to troverhaul:luminous");
        helper.succeed();
    }

    /**
     * Passes only if every message component survives STREAM_CODEC encoding without throwing.
     * Nothing is decoded afterwards, so the test proves the messages are serializable, not that
     * they round-trip unchanged.
     */
    @GameTest(template = "empty", timeoutTicks = 20)
    public static void holyDeityMessagesEncodeAsSystemChatPackets(GameTestHelper helper) {
        // The buffer carries the level's registry access because the chat packet's component codec
        // encodes through registry-aware streams. Unpooled.buffer gives a growable heap buffer.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            for (HolyDeityDefinition definition : HolyDeityRegistry.all()) {
                ClientboundSystemChatPacket.STREAM_CODEC.encode(
                        buffer,
                        new ClientboundSystemChatPacket(HolyMagicMessages.systemDeity(definition, true), false));
                // Resetting the indexes after each deity starts every encode from an empty buffer,
                // so the buffer does not keep growing across a long registry.
                buffer.clear();
            }
            // The player-patron message is encoded too, with a random UUID and a fixed display
            // name, because it builds its component differently from the built-in deity messages.
            ClientboundSystemChatPacket.STREAM_CODEC.encode(
                    buffer,
                    new ClientboundSystemChatPacket(
                            HolyMagicMessages.playerPatron("Packet-safe patron", UUID.randomUUID(), true),
                            false));
            helper.succeed();
        } finally {
            // Releasing in finally drops the buffer's reference count even when an encode throws
            // or an assertion fails.
            buffer.release();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void firstPrayerUnlocksAndCastsBasicHolyMagic(GameTestHelper helper) {
        // The faith data is fetched from the server before the try block so the finally clause can
        // remove this follower from the world's saved faith state.
        ServerPlayer player = makeUnconnectedServerPlayer(helper.getLevel(), "holy-magic-follower");
        HolyFaithData faithData = HolyFaithData.get(player.getServer());
        try {
            player.setGameMode(GameType.SURVIVAL);
            // Declares faith with the shorthand "rimuru", which relies on the resolution checked
            // in criticalRegistriesLoad.
            helper.assertTrue(HolyFaithService.declareFaith(player, "rimuru"),
                    "A player could not follow the built-in Rimuru deity");
            // pray returns the follower's faith after praying. The result is compared with the
            // configured believerFaith threshold, so the test follows config changes instead of a
            // fixed number.
            int faith = HolyFaithService.pray(player);
            helper.assertTrue(faith >= HolyFaithService.config().believerFaith,
                    "The first prayer did not activate the Believer rank");
            helper.assertTrue(HolyFaithService.hasActiveChannel(player),
                    "The first prayer did not activate the follower's soul channel");
            // The spell sync has to run after the prayer so that spells unlocked by the new rank
            // are written into the skill storage, which every assertion below reads.
            HolySpellProgression.syncUnlockedSpells(player);

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            helper.assertTrue(storage != null, "Holy Magic test player has no skill storage");
            helper.assertTrue(storage.getSkill(TroverhaulHolyMagics.RECOVERY.get()).isPresent()
                            && storage.getSkill(TroverhaulHolyMagics.TURN_UNDEAD.get()).isPresent()
                            && storage.getSkill(TroverhaulHolyMagics.PURIFICATION.get()).isPresent()
                            && storage.getSkill(TroverhaulHolyMagics.HOLY_WARD.get()).isPresent(),
                    "Believer progression did not grant every basic Holy Magic spell");
            // Healing is fetched on its own because it is the spell cast below. Using orElse(null)
            // lets the next assertion report its own message instead of throwing.
            ManasSkillInstance healing = storage.getSkill(TroverhaulHolyMagics.HEALING.get()).orElse(null);
            helper.assertTrue(healing != null, "Believer progression did not grant Healing");

            IExistence existence = TensuraStorages.getExistenceFrom(player);
            // 10,000 magicules leaves enough to pay the cast. markDirty flags the changed
            // existence data, and the value is read back afterwards as the baseline for the cost
            // check.
            existence.setMagicule(10_000.0);
            existence.markDirty();
            double magiculesBefore = existence.getMagicule();
            // Health is lowered to 5 so a heal has room to show. The assertion afterwards only
            // needs any rise above 5.
            player.setHealth(5.0F);

            HolySpellMagic magic = TroverhaulHolyMagics.HEALING.get();
            // onRelease is called directly, with the spell's own casting time as the third
            // argument, so the release counts as a finished chant without ticking through the
            // chant.
            magic.onRelease(healing, player, magic.getCastingTime(healing, player), 0, 0);

            helper.assertTrue(player.getHealth() > 5.0F,
                    "Healing completed its chant but did not restore health");
            helper.assertTrue(existence.getMagicule() < magiculesBefore,
                    "A successful Holy Magic cast did not consume magicules");
            // Cooldown index 0 is checked because that is the index the cast above was released
            // on.
            helper.assertTrue(healing.onCoolDown(0),
                    "A successful Holy Magic cast did not start its cooldown");
            helper.succeed();
        } finally {
            // The follower was created with a random UUID. Removing it keeps the persistent faith
            // data from collecting a follower for every test run.
            faithData.removeFollower(player.getUUID());
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void patronAscensionRecognizesSusanooAndGreatSage(GameTestHelper helper) {
        ServerPlayer player = makeUnconnectedServerPlayer(helper.getLevel(), "holy-patron-candidate");
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            helper.assertTrue(storage != null, "Holy patron test player has no skill storage");
            // EP is set to exactly patronMinimumEp, so the test only passes if qualification
            // accepts a value equal to the minimum as well as values above it.
            TensuraEPCapability.setLivingEP(player, HolyFaithService.config().patronMinimumEp);

            ManasSkillInstance susanoo = storeFixtureSkill(
                    storage,
                    player,
                    SkillRegistry.SUSANOO.get().createDefaultInstance());
            ManasSkillInstance greatSage = storeFixtureSkill(
                    storage,
                    player,
                    UniqueSkills.GREAT_SAGE.get().createDefaultInstance());

            // is(tag) reads data-loaded skill tags. If the tag files lose either skill, this fails
            // even though qualifiesAsPatron might still use some other path.
            helper.assertTrue(susanoo.is(HolySkillTags.SPIRITRON_AUTHORITY),
                    "Susanoo was not loaded into the spiritron-authority skill tag");
            helper.assertTrue(greatSage.is(HolySkillTags.COMPUTATIONAL_ABILITY),
                    "Great Sage was not loaded into the computational-ability skill tag");
            // Qualification is checked only after both tagged skills are stored and EP is at the
            // minimum. Each of those three steps is a precondition for this result.
            helper.assertTrue(HolyFaithService.qualifiesAsPatron(player),
                    "Susanoo, Great Sage, and sufficient maximum EP did not qualify for Patron Ascension");
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void allUltimateSkillsRegisterWithUsableModes(GameTestHelper helper) {
        // List.of fixes both the order and the count, so adding or removing an ultimate here also
        // means updating the 10 checked below.
        List<ManasSkill> ultimates = List.of(
                SkillRegistry.AMALTHEA.get(),
                SkillRegistry.REX.get(),
                SkillRegistry.MAMMON.get(),
                SkillRegistry.ASMODEUS.get(),
                SkillRegistry.HASTUR.get(),
                SkillRegistry.TSUKUYOMI.get(),
                SkillRegistry.AMATERASU.get(),
                SkillRegistry.DEUS_EX_MACHINA.get(),
                SkillRegistry.WORLD_MAP.get(),
                SkillRegistry.SUSANOO.get());
        helper.assertTrue(ultimates.size() == 10, "The ultimate registry inventory changed unexpectedly");
        for (ManasSkill skill : ultimates) {
            // Each ultimate must be a Tensura Skill and not only a ManasSkill, because other
            // Tensura code paths use that subclass.
            helper.assertTrue(skill instanceof Skill,
                    "Registered ultimate is not a Tensura Skill: " + skill);
            // A fresh default instance is used because getModes takes an instance. A count of 0
            // would leave the skill registered but with no mode to select.
            ManasSkillInstance instance = skill.createDefaultInstance();
            helper.assertTrue(skill.getModes(instance) > 0,
                    "Registered ultimate has no usable modes: " + skill.getRegistryName());
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void carnationFamilyOwnerPersistsOutsideTheActiveSkillSlot(GameTestHelper helper) {
        ServerPlayer owner = makeUnconnectedServerPlayer(helper.getLevel(), "carnation-family-owner");
        ServerPlayer member = makeUnconnectedServerPlayer(helper.getLevel(), "carnation-family-member");
        try {
            SkillStorage ownerStorage = SkillAPI.getSkillsFrom(owner);
            SkillStorage memberStorage = SkillAPI.getSkillsFrom(member);
            helper.assertTrue(ownerStorage != null && memberStorage != null,
                    "Family test players have no skill storage");

            // The Carnation fixture is stored but never given an ability slot, and the assertion
            // below proves that. The test covers the unslotted owner case.
            ManasSkillInstance carnation = storeFixtureSkill(
                    ownerStorage,
                    owner,
                    SkillRegistry.CARNATION.get().createDefaultInstance());
            helper.assertFalse(SkillRegistry.CARNATION.get().isInSlot(owner, carnation),
                    "Carnation fixture unexpectedly occupied an active skill slot");
            // Reference equality shows that the lookup returns the very instance held in storage
            // and not a copy. This works because storeFixtureSkill returns the instance it stored.
            helper.assertTrue(CarnationSkill.getOwnedFamilyInstance(owner).orElse(null) == carnation,
                    "An owned but unslotted Carnation was treated as a missing family owner");

            // Granting writes the Family skill into the member's own storage, which the next lines
            // read.
            helper.assertTrue(CarnationSkill.grantFamilySkill(owner, member),
                    "Carnation could not grant its member-side Family skill");
            ManasSkillInstance family = memberStorage.getSkill(SkillRegistry.FAMILY.get()).orElse(null);
            helper.assertTrue(family != null, "Family skill was not stored on the designated member");
            // Both presence and equality of the owner UUID under "Troverhaul.Family.Owner" are
            // checked, so an absent key and a wrong UUID both fail with the same message.
            helper.assertTrue(family.getOrCreateTag().hasUUID("Troverhaul.Family.Owner")
                            && owner.getUUID().equals(family.getOrCreateTag().getUUID("Troverhaul.Family.Owner")),
                    "Designated member's Family skill did not retain its owner UUID");
            helper.succeed();
        } finally {
            // Both players are discarded in reverse order of creation, even when an assertion
            // throws.
            member.discard();
            owner.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void mirrorTrialMarkerIsRecognized(GameTestHelper helper) {
        // The Husk is only created and never added to the level. The marker check needs nothing
        // but its persistent data.
        Husk trial = EntityType.HUSK.create(helper.getLevel());
        helper.assertTrue(trial != null, "Could not create a trial entity");
        // Setting the boolean marker in persistent data is all this test does before asking
        // whether the entity is protected, so the check must rely on that key alone.
        trial.getPersistentData().putBoolean("Troverhaul.MirrorTrial.Protected", true);
        helper.assertTrue(MirrorConvergenceProgress.isProtectedTrialEntity(trial),
                "Mirror trial protection marker was ignored");
        trial.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void tempterSoulGuardIsFreeEnabledAndRequiresActiveTempter(GameTestHelper helper) {
        ServerPlayer player = makeUnconnectedServerPlayer(helper);
        try {
            AttributeInstance maxMagicules = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
            helper.assertTrue(maxMagicules != null, "Tempter test player has no maximum-magicule attribute");
            // The base maximum-magicule value is captured before Tempter is stored, because
            // storing it runs onLearnSkill, which grants the resistance checked below.
            double before = maxMagicules.getBaseValue();
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            helper.assertTrue(storage != null, "Tempter test player has no skill storage");

            ManasSkillInstance tempter = storeFixtureSkill(
                    storage,
                    player,
                    SkillRegistry.TEMPTER.get().createDefaultInstance());
            ManasSkillInstance resistance = storage
                    .getSkill(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                    .orElse(null);
            helper.assertTrue(resistance != null, "Soul Guard did not grant Spiritual Attack Resistance");
            // The resistance must arrive toggled on. A granted but disabled resistance would fail
            // here even though it exists in storage.
            helper.assertTrue(resistance.isToggled(), "Soul Guard granted its resistance disabled");
            // Comparing the base value after the grant with the value before it shows that the
            // resistance cost nothing from maximum magicules.
            assertNear(helper, maxMagicules.getBaseValue(), before,
                    "Soul Guard reduced maximum magicules while granting resistance");

            // At this point Tempter is stored but not in any slot, so it must not yet count as
            // usable. The order matters: slotting comes only after this negative check.
            helper.assertFalse(TempterSkill.hasUsableTempter(player),
                    "An unslotted Tempter qualified for passive soul rewards");
            // Tempter is assigned through the ability storage, and the next assertion confirms it
            // landed in the active preset before usability is checked again.
            TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, SkillRegistry.TEMPTER.get(), 0);
            helper.assertTrue(SkillRegistry.TEMPTER.get().isInSlot(player, tempter),
                    "Tempter was not placed in the active preset");
            helper.assertTrue(TempterSkill.hasUsableTempter(player),
                    "An active usable Tempter did not qualify for soul rewards");
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void tempterTrackingUsesUuidsAndRejectsLegacyRuntimeIds(GameTestHelper helper) {
        // The Husk exists only to supply a runtime id, a health value and a UUID. It is never
        // added to the level.
        Husk target = EntityType.HUSK.create(helper.getLevel());
        helper.assertTrue(target != null, "Could not create a Tempter tracking target");
        try {
            // This builds the old layout: a list of integer runtime entity ids under WorldTargets
            // and a parallel float list of health values under WorldHp.
            CompoundTag tag = new CompoundTag();
            ListTag legacy = new ListTag();
            legacy.add(IntTag.valueOf(target.getId()));
            tag.put("Tempter.WorldTargets", legacy);
            ListTag legacyHp = new ListTag();
            legacyHp.add(FloatTag.valueOf(target.getHealth()));
            tag.put("Tempter.WorldHp", legacyHp);

            // Migration must report that it changed the tag. Afterwards WorldTargets may hold no
            // compound entries, and the parallel WorldHp key must be gone.
            helper.assertTrue(TempterSkill.migrateLegacyTrackedTargets(target, tag),
                    "Legacy Tempter target state was not migrated");
            helper.assertTrue(tag.getList("Tempter.WorldTargets", Tag.TAG_COMPOUND).isEmpty(),
                    "Unsafe runtime entity IDs survived Tempter migration");
            helper.assertFalse(tag.contains("Tempter.WorldHp"),
                    "Legacy parallel HP state survived Tempter migration");

            // The current layout stores one compound per target with the entity UUID under
            // "TargetUUID". The old list is replaced entirely before the lookup.
            CompoundTag uuidEntry = new CompoundTag();
            uuidEntry.putUUID("TargetUUID", target.getUUID());
            ListTag uuidTargets = new ListTag();
            uuidTargets.add(uuidEntry);
            tag.put("Tempter.WorldTargets", uuidTargets);
            // Recognition here depends only on the UUID entry, because the old integer list was
            // overwritten on the line before.
            helper.assertTrue(TempterSkill.isTrackedWorldTarget(tag, target),
                    "UUID target tracking did not recognize its entity");
            helper.succeed();
        } finally {
            target.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void tempterControlCleanupCannotClearNewerOwnership(GameTestHelper helper) {
        Husk target = EntityType.HUSK.create(helper.getLevel());
        helper.assertTrue(target != null, "Could not create a Tempter control target");
        try {
            // Three random UUIDs: the controlling owner, a stale token, and the token that
            // currently holds control.
            UUID owner = UUID.randomUUID();
            UUID oldToken = UUID.randomUUID();
            UUID currentToken = UUID.randomUUID();
            CompoundTag data = target.getPersistentData();
            data.putUUID("Tempter.ControlOwner", owner);
            data.putUUID("Tempter.ControlToken", currentToken);
            // Control is set to last 200 ticks past the current game time, so it is still in
            // effect during the test and expiry cannot be the reason for a release.
            data.putLong("Tempter.ControlUntil", target.level().getGameTime() + 200L);
            // The temporary owner is set on the EP capability as well, because the assertions
            // check that ownership is kept or cleared there, not just in persistent data.
            TensuraEPCapability.getFrom(target).orElseThrow().setTemporaryOwner(owner);

            // Releasing with the stale token must return false and leave the temporary owner in
            // place, so late cleanup from earlier control cannot undo newer control by the same
            // owner.
            helper.assertFalse(TempterSkill.releaseControlIfOwned(target, owner, oldToken),
                    "An older Tempter control token cleared newer control");
            helper.assertTrue(owner.equals(TensuraEPCapability.getFrom(target).orElseThrow().getTemporaryOwner()),
                    "Older cleanup removed the newer temporary owner");
            // Only the matching current token may release. After that the capability's temporary
            // owner must be null.
            helper.assertTrue(TempterSkill.releaseControlIfOwned(target, owner, currentToken),
                    "The current Tempter control token could not release its own state");
            helper.assertTrue(TensuraEPCapability.getFrom(target).orElseThrow().getTemporaryOwner() == null,
                    "Current Tempter cleanup left temporary ownership behind");
            helper.succeed();
        } finally {
            target.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void tempterOfflineSoulRewardsPersistUntilClaimed(GameTestHelper helper) {
        // Reward data is read from the server and keyed by a random owner UUID, so it cannot
        // collide with real players.
        TempterSoulRewardData data = TempterSoulRewardData.get(helper.getLevel().getServer());
        UUID owner = UUID.randomUUID();
        data.setOfflineEligible(owner, true);
        helper.assertTrue(data.wasEligibleWhenOffline(owner),
                "Offline Tempter eligibility was not persisted");
        // Two queued rewards must merge into one pending reward: 375 plus 625 gives 1,000
        // magicules, and each queue call counts one soul, giving 2.
        data.queue(owner, 375.0);
        data.queue(owner, 625.0);

        TempterSoulRewardData.PendingReward reward = data.take(owner);
        helper.assertTrue(reward != null, "Queued offline Soul Seizure rewards were lost");
        assertNear(helper, reward.magicules(), 1_000.0,
                "Offline Soul Seizure magicules did not accumulate");
        helper.assertTrue(reward.souls() == 2,
                "Offline Soul Seizure soul count did not accumulate");
        // The offline-eligible flag is cleared again for this random owner before the test
        // succeeds.
        data.setOfflineEligible(owner, false);
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void manufacturerCreationAlterationAndBonusesWork(GameTestHelper helper) {
        // Two distinct formulas are needed: the first is created through Manufacturer and the
        // second is learned normally to compare against.
        List<AspectualMagic> formulas = aspectualMagics();
        helper.assertTrue(formulas.size() >= 2,
                "Manufacturer needs at least two registered aspectual magic formulas");

        ServerPlayer player = makeUnconnectedServerPlayer(helper);
        try {
            ManasSkillInstance manufacturer = learnAndSlotManufacturer(helper, player);
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            helper.assertTrue(storage != null, "Mock player has no skill storage");

            AspectualMagic createdFormula = formulas.get(0);
            // The server-side handler is called directly with a CREATE_MAGIC packet carrying the
            // formula's registry name and an empty third field.
            ManufacturerSkill.handleManufacturerAction(player,
                    new ManufacturerActionPacket(
                            ManufacturerActionPacket.Action.CREATE_MAGIC,
                            createdFormula.getRegistryName().toString(),
                            ""));
            ManasSkillInstance created = storage.getSkill(createdFormula).orElse(null);
            helper.assertTrue(created != null, "Manufacturer did not create the selected aspectual magic");
            // Creating a magic must raise Manufacturer's mastery to at least 20 and start its
            // index-0 cooldown.
            helper.assertTrue(manufacturer.getMastery() >= 20.0,
                    "Magic Creation did not grant Manufacturer mastery");
            helper.assertTrue(manufacturer.onCoolDown(0), "Magic Creation did not start its cooldown");
            // With a base cost of 100, the result reads as a percentage. Created magic stays at
            // 100, naturally learned magic drops to 75, and altered created magic drops to 50.
            assertNear(helper, ManufacturerSkill.adjustMagicMpCost(player, created, 100.0), 100.0,
                    "Created magic should retain its normal MP cost");

            AspectualMagic naturalFormula = formulas.get(1);
            helper.assertTrue(SkillHelper.learnSkill(player, naturalFormula),
                    "Could not learn a non-created comparison magic");
            ManasSkillInstance natural = storage.getSkill(naturalFormula).orElse(null);
            helper.assertTrue(natural != null, "Comparison magic was not stored");
            assertNear(helper, ManufacturerSkill.adjustMagicMpCost(player, natural, 100.0), 75.0,
                    "Non-created magic did not receive Manufacturer's MP reduction");

            // Picks the first aspectual type whose element is neither UNIDENTIFIED nor the created
            // formula's own element, so the alteration is an actual change of element. orElseThrow
            // fails the test if no such type exists.
            AspectualMagic.AspectualType alteredType = Arrays.stream(AspectualMagic.AspectualType.values())
                    .filter(type -> type.getElement() != Element.UNIDENTIFIED)
                    .filter(type -> type.getElement() != createdFormula.getAspectualType().getElement())
                    .findFirst()
                    .orElseThrow();
            // ALTER_MAGIC carries the created formula's id and the chosen type's namespace string
            // as the target element.
            ManufacturerSkill.handleManufacturerAction(player,
                    new ManufacturerActionPacket(
                            ManufacturerActionPacket.Action.ALTER_MAGIC,
                            createdFormula.getRegistryName().toString(),
                            alteredType.getNamespace()));
            helper.assertTrue(ManufacturerSkill.alteredElement(player, created) == alteredType.getElement(),
                    "Magic Alteration did not store the selected element");
            assertNear(helper, ManufacturerSkill.adjustMagicMpCost(player, created, 100.0), 50.0,
                    "Altered magic did not receive the expected MP reduction");
            // Setting a cooldown of 20 on the altered magic must store 10, so the halving happens
            // when the cooldown is set, not while it counts down.
            created.setCoolDown(20, 0);
            helper.assertTrue(created.getCoolDown(0) == 10,
                    "Altered magic cooldown was not reduced by half");

            // FIRE_ELEMENTAL is passed as the requested damage type, but the resulting source must
            // still carry the altered element and not the formula's original one.
            DamageSource alteredSource = createdFormula.createSource(
                    created, player, TensuraDamageTypes.FIRE_ELEMENTAL, 0);
            helper.assertTrue(alteredSource instanceof TensuraDamageSource,
                    "Altered aspectual magic did not create a Tensura damage source");
            helper.assertTrue(((TensuraDamageSource) alteredSource).tensura$getElement() == alteredType.getElement(),
                    "Altered aspectual magic damage retained its original element");

            AttributeInstance chant = player.getAttribute(TensuraAttributes.CHANT_SPEED);
            AttributeInstance degradation = player.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            helper.assertTrue(chant != null && degradation != null,
                    "Manufacturer passive attributes are absent from the player");
            // Attribute values are read before one onTick call. The tick must add exactly 1,023
            // chant speed and 1 resistance degradation on top of them.
            double chantBefore = chant.getValue();
            double degradationBefore = degradation.getValue();
            manufacturer.onTick(player);
            assertNear(helper, chant.getValue() - chantBefore, 1_023.0,
                    "Manufacturer did not apply Chant Annulment");
            assertNear(helper, degradation.getValue() - degradationBefore, 1.0,
                    "Manufacturer did not apply resistance degradation");

            // CLEAR_ALTERATION needs neither a formula nor an element, so both string fields are
            // empty.
            ManufacturerSkill.handleManufacturerAction(player,
                    new ManufacturerActionPacket(ManufacturerActionPacket.Action.CLEAR_ALTERATION, "", ""));
            helper.assertTrue(ManufacturerSkill.alteredElement(player, created) == null,
                    "Clearing Magic Alteration left the altered element active");
            assertNear(helper, ManufacturerSkill.adjustMagicMpCost(player, created, 100.0), 100.0,
                    "Clearing Magic Alteration did not restore a created magic's MP cost");

            // Forgetting Manufacturer must bring both attributes back to the values read before
            // the tick, which means the modifiers it added are removed and not left stacked.
            manufacturer.onForgetSkill(player);
            assertNear(helper, chant.getValue(), chantBefore,
                    "Forgetting Manufacturer did not remove Chant Annulment");
            assertNear(helper, degradation.getValue(), degradationBefore,
                    "Forgetting Manufacturer did not remove resistance degradation");
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void manufacturerUpgradesTemporaryAnalystReward(GameTestHelper helper) {
        List<AspectualMagic> formulas = aspectualMagics();
        helper.assertTrue(formulas.size() >= 5,
                "Not enough aspectual magic formulas exist to test the Analyst reward");
        ServerPlayer player = makeUnconnectedServerPlayer(helper);
        try {
            ManasSkillInstance manufacturer = learnAndSlotManufacturer(helper, player);
            // The learnSkill call with a third argument of 30 grants Analyst, and the assertion
            // below confirms that the learned instance is temporary before the upgrade is tested.
            ManasSkillInstance temporaryAnalyst = UniqueSkills.ANALYST.get().createDefaultInstance();
            helper.assertTrue(SkillHelper.learnSkill(player, temporaryAnalyst, 30),
                    "Could not grant temporary Analyst for the upgrade test");
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            helper.assertTrue(storage != null, "Mock player has no skill storage");
            ManasSkillInstance learnedTemporary = storage.getSkill(UniqueSkills.ANALYST.get()).orElse(null);
            helper.assertTrue(learnedTemporary != null && learnedTemporary.isTemporarySkill(),
                    "Analyst test prerequisite was not temporary");

            for (int i = 0; i < 5; i++) {
                // The cooldown is reset before each creation because every CREATE_MAGIC starts
                // Manufacturer's cooldown, which would otherwise block the next iteration.
                manufacturer.setCoolDown(0, 0);
                AspectualMagic formula = formulas.get(i);
                ManufacturerSkill.handleManufacturerAction(player,
                        new ManufacturerActionPacket(
                                ManufacturerActionPacket.Action.CREATE_MAGIC,
                                formula.getRegistryName().toString(),
                                ""));
                helper.assertTrue(storage.getSkill(formula).isPresent(),
                        "Manufacturer failed to create formula " + (i + 1));
            }

            // After the fifth created formula, Analyst must be present, no longer temporary, and
            // at least half of its maximum mastery.
            ManasSkillInstance analyst = storage.getSkill(UniqueSkills.ANALYST.get()).orElse(null);
            helper.assertTrue(analyst != null,
                    "Manufacturer did not grant Analyst after five created magics");
            helper.assertFalse(analyst.isTemporarySkill(),
                    "Manufacturer left its Analyst reward temporary");
            helper.assertTrue(analyst.getMastery() >= analyst.getMaxMastery() * 0.5,
                    "Manufacturer did not grant Analyst at 50% mastery");
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void scavengerKillAndTraitsRespectInteractionState(GameTestHelper helper) {
        ServerPlayer player = makeUnconnectedServerPlayer(helper);
        Husk target = EntityType.HUSK.create(helper.getLevel());
        helper.assertTrue(target != null, "Could not create a Scavenger target");
        try {
            // Scavenger is stored at full mastery and placed in the active slot. The mastered flag
            // is set before storing so the learn hooks see a mastered instance.
            ManasSkillInstance scavenger = learnAndSlotScavenger(helper, player, true);
            ScavengerSkill skill = (ScavengerSkill) scavenger.getSkill();
            SkillStorage playerStorage = SkillAPI.getSkillsFrom(player);
            SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
            helper.assertTrue(playerStorage != null && targetStorage != null,
                    "Scavenger fixtures have no skill storage");
            // The target carries Magic Sense at full mastery. A successful copy must land on the
            // player at a quarter of the maximum mastery.
            ManasSkillInstance sourceProperty = ExtraSkills.MAGIC_SENSE.get().createDefaultInstance();
            sourceProperty.setMastery(sourceProperty.getMaxMastery());
            storeFixtureSkill(targetStorage, target, sourceProperty);
            AttributeInstance targetMagicules = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
            AttributeInstance targetAura = target.getAttribute(TensuraAttributes.MAX_AURA);
            helper.assertTrue(targetMagicules != null && targetAura != null,
                    "Scavenger target has no energy attributes");
            targetMagicules.setBaseValue(10_000.0);
            targetAura.setBaseValue(10_000.0);

            // The Infinity Eater totals and one Sharpness trait are written straight into the
            // instance tag. StoredTraits maps an enchantment id to its level (4 here), and
            // ActiveTraits maps the same id to true.
            CompoundTag tag = scavenger.getOrCreateTag();
            tag.putDouble("Scavenger.InfinityMp", 10_000_000.0D);
            tag.putDouble("Scavenger.InfinityAp", 10_000_000.0D);
            CompoundTag stored = new CompoundTag();
            stored.putInt(Enchantments.SHARPNESS.location().toString(), 4);
            tag.put("Scavenger.StoredTraits", stored);
            CompoundTag active = new CompoundTag();
            active.putBoolean(Enchantments.SHARPNESS.location().toString(), true);
            tag.put("Scavenger.ActiveTraits", active);
            scavenger.markDirty();

            // Spectator mode must make canInteractSkill false. Every kill effect below is then
            // checked to be suppressed: no pool growth, no copied skill, and a trait level of 0.
            player.setGameMode(GameType.SPECTATOR);
            helper.assertFalse(scavenger.canInteractSkill(player),
                    "Spectator mode did not disable Scavenger");
            // The seeded totals are read back as the baseline, so any change caused by the
            // disabled kill would show as a difference.
            double disabledMp = tag.getDouble("Scavenger.InfinityMp");
            double disabledAp = tag.getDouble("Scavenger.InfinityAp");
            // The death handler is called directly with a player-attack source. The target is
            // never actually killed or added to the level.
            skill.onLivingDeath(new LivingDeathEvent(
                    target, player.damageSources().playerAttack(player)));
            assertNear(helper, tag.getDouble("Scavenger.InfinityMp"), disabledMp,
                    "Disabled Scavenger consumed kill magicules");
            assertNear(helper, tag.getDouble("Scavenger.InfinityAp"), disabledAp,
                    "Disabled Scavenger consumed kill aura");
            helper.assertTrue(playerStorage.getSkill(ExtraSkills.MAGIC_SENSE.get()).isEmpty(),
                    "Disabled Scavenger copied a target property");
            // The stored trait still sits at level 4 in the tag, but the reported level must be 0
            // while the skill is disabled.
            helper.assertTrue(ScavengerSkill.storedTraitLevel(player, Enchantments.SHARPNESS) == 0,
                    "Disabled Scavenger kept a stored trait active");

            // Back in survival the same death event is replayed. This time the aura must grow,
            // Magic Sense must be copied, and the stored trait must report 4.
            player.setGameMode(GameType.SURVIVAL);
            helper.assertTrue(scavenger.canInteractSkill(player),
                    "Survival mode did not re-enable Scavenger");
            skill.onLivingDeath(new LivingDeathEvent(
                    target, player.damageSources().playerAttack(player)));
            ManasSkillInstance copied = playerStorage.getSkill(ExtraSkills.MAGIC_SENSE.get()).orElse(null);
            helper.assertTrue(copied != null, "Scavenger did not copy an eligible Extra Skill");
            helper.assertFalse(copied.isTemporarySkill(),
                    "Permanent Scavenger created a temporary copied property");
            assertNear(helper, copied.getMastery(), copied.getMaxMastery() * 0.25,
                    "Scavenger copied the wrong property mastery");
            helper.assertTrue(tag.getDouble("Scavenger.InfinityAp") > disabledAp,
                    "Scavenger did not add killed-target aura to Infinity Eater");
            helper.assertTrue(ScavengerSkill.storedTraitLevel(player, Enchantments.SHARPNESS) == 4,
                    "Enabled Scavenger did not expose its stored trait");
            // Forgetting the permanent Scavenger must keep the Magic Sense it copied, because the
            // copy was made permanent.
            playerStorage.forgetSkill(scavenger, Component.empty());
            helper.assertTrue(playerStorage.getSkill(ExtraSkills.MAGIC_SENSE.get()).isPresent(),
                    "Forgetting permanent Scavenger incorrectly removed an acquired property");
            helper.succeed();
        } finally {
            target.discard();
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void scavengerConsumesOrdinaryGearAndAppliesTraitsImmediately(GameTestHelper helper) {
        ServerPlayer player = makeUnconnectedServerPlayer(helper);
        try {
            ManasSkillInstance scavenger = learnAndSlotScavenger(helper, player, true);
            ScavengerSkill skill = (ScavengerSkill) scavenger.getSkill();
            // Sharpness is a data-driven resource key, so it is resolved to a holder through the
            // level's registry access. Both the enchanting call and the level event need that
            // holder.
            HolderLookup.RegistryLookup<Enchantment> enchantments = helper.getLevel()
                    .registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            Holder.Reference<Enchantment> sharpness = enchantments.getOrThrow(Enchantments.SHARPNESS);
            ItemStack consumedSword = new ItemStack(Items.DIAMOND_SWORD);
            consumedSword.enchant(sharpness, 3);
            player.setItemInHand(InteractionHand.MAIN_HAND, consumedSword);

            // The press is made while sneaking, and sneaking is switched off right after, so later
            // steps run without it.
            player.setShiftKeyDown(true);
            skill.onPressed(scavenger, player, 0, 1);
            player.setShiftKeyDown(false);
            CompoundTag tag = scavenger.getOrCreateTag();
            // The sword stack is checked in place. Consuming it shrinks that same stack object to
            // empty, so the local reference sees the change.
            helper.assertTrue(consumedSword.isEmpty(),
                    "Scavenger did not consume ordinary enchanted equipment");
            helper.assertTrue(tag.getDouble("Scavenger.InfinityMp") > 0.0D
                            && tag.getDouble("Scavenger.InfinityAp") > 0.0D,
                    "Ordinary equipment did not add EP value to Infinity Eater");
            // The consumed sword's Sharpness level of 3 must be copied into StoredTraits under the
            // enchantment's id.
            helper.assertTrue(tag.getCompound("Scavenger.StoredTraits")
                            .getInt(Enchantments.SHARPNESS.location().toString()) == 3,
                    "Scavenger did not store the consumed equipment's enchantment");

            ItemStack heldSword = new ItemStack(Items.IRON_SWORD);
            player.setItemInHand(InteractionHand.MAIN_HAND, heldSword);
            // A post-tick event for the player is followed by an enchantment-level query on an
            // empty enchantment set. The handler must add the stored level 3 to a tool that was
            // only just picked up.
            skill.onPlayerTick(new PlayerTickEvent.Post(player));
            ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            GetEnchantmentLevelEvent event = new GetEnchantmentLevelEvent(
                    heldSword, mutable, sharpness, enchantments);
            skill.onGetEnchantmentLevel(event);
            helper.assertTrue(event.getEnchantments().getLevel(sharpness) == 3,
                    "A newly held tool did not receive Scavenger's stored trait immediately");

            // Switching to spectator must stop the handler from touching the query, so the same
            // lookup on a fresh empty set must report 0.
            player.setGameMode(GameType.SPECTATOR);
            ItemEnchantments.Mutable disabled = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            GetEnchantmentLevelEvent disabledEvent = new GetEnchantmentLevelEvent(
                    heldSword, disabled, sharpness, enchantments);
            skill.onGetEnchantmentLevel(disabledEvent);
            helper.assertTrue(disabledEvent.getEnchantments().getLevel(sharpness) == 0,
                    "A disabled Scavenger still modified held-tool enchantment queries");
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void manipulatorTransmitResolvesCrossDimensionOwnerWithoutSlot(GameTestHelper helper) {
        // The subordinate is placed in the Nether while the master stays in the test level, so any
        // lookup limited to one level would fail.
        ServerLevel otherLevel = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(otherLevel != null,
                "The Nether was unavailable for the cross-dimension Transmit test");
        ServerPlayer master = makeUnconnectedServerPlayer(helper.getLevel(), "manipulator-master");
        ServerPlayer subordinate = makeUnconnectedServerPlayer(otherLevel, "manipulator-subordinate");
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(master);
            helper.assertTrue(storage != null, "Manipulator test master has no skill storage");
            storeFixtureSkill(storage, master, SkillRegistry.MANIPULATOR.get().createDefaultInstance());
            // Ownership is stored only as the master's UUID on the subordinate's existence data,
            // with no slot and no shared level.
            TensuraStorages.getExistenceFrom(subordinate).setPermanentOwner(master.getUUID());

            // A stored but unslotted Manipulator must count as present for receiving Transmit, yet
            // not as usable for active modes.
            helper.assertTrue(ManipulatorSkill.hasManipulator(master),
                    "An unslotted learned Manipulator was not recognized for receiving Transmit");
            helper.assertFalse(ManipulatorSkill.hasUsableManipulator(master),
                    "An unslotted Manipulator incorrectly qualified for active modes");
            // The lookup returns the master only for its own UUID and null for anything else, so a
            // match shows the owner was found by UUID and not by position or level.
            ServerPlayer resolved = ManipulatorSkill.resolveManipulatorMaster(
                    subordinate, id -> id.equals(master.getUUID()) ? master : null);
            helper.assertTrue(resolved == master,
                    "Transmit did not resolve its owner across dimensions by UUID");
            helper.assertTrue(ManipulatorSkill.isManipulatorSubordinate(master, subordinate),
                    "Server-wide subordinate validation rejected a direct cross-dimension owner");
            helper.succeed();
        } finally {
            subordinate.discard();
            master.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void manipulatorLongRangeControlMutatesValidatedSubordinate(GameTestHelper helper) {
        ServerPlayer player = makeUnconnectedServerPlayer(helper.getLevel(), "manipulator-controller");
        Husk subordinate = EntityType.HUSK.create(helper.getLevel());
        Husk hostile = EntityType.HUSK.create(helper.getLevel());
        helper.assertTrue(subordinate != null && hostile != null,
                "Could not create Manipulator control fixtures");
        // The origin is converted from structure-relative to absolute coordinates. The subordinate
        // is placed 80 blocks above it, and the hostile 2 blocks along x from the subordinate.
        BlockPos origin = helper.absolutePos(new BlockPos(0, 2, 0));
        BlockPos subordinatePos = origin.offset(0, 80, 0);

        player.setPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
        // AI is turned off on both Husks so neither moves or picks its own target before the
        // command is checked.
        subordinate.setNoAi(true);
        hostile.setNoAi(true);
        subordinate.setPos(subordinatePos.getX() + 0.5D, subordinatePos.getY(), subordinatePos.getZ() + 0.5D);
        hostile.setPos(subordinatePos.getX() + 2.5D, subordinatePos.getY(), subordinatePos.getZ() + 0.5D);
        TensuraStorages.getExistenceFrom(subordinate).setPermanentOwner(player.getUUID());
        helper.assertTrue(helper.getLevel().addFreshEntity(subordinate),
                "Could not add the long-range subordinate fixture");
        helper.assertTrue(helper.getLevel().addFreshEntity(hostile),
                "Could not add the long-range hostile fixture");
        // The checks wait 2 ticks so the level can index the newly added entities. Cleanup sits
        // inside the delayed task because the test method has already returned by then, and
        // finally still discards all three fixtures when an assertion throws.
        helper.runAfterDelay(2L, () -> {
            try {
                helper.assertTrue(helper.getLevel().getEntity(subordinate.getUUID()) == subordinate,
                        "The long-range subordinate was not indexed in its forced chunk");
                // The fixture must be more than 30 blocks away, so a find that succeeds can only
                // come from the long-range path.
                helper.assertTrue(player.distanceTo(subordinate) > 30.0F,
                        "Long-range Manipulator fixture was still inside native Thought Communication range");
                helper.assertTrue(SubordinateHelper.isSubordinate(player, subordinate),
                        "Tensura did not recognize the long-range ownership fixture");

                List<Mob> controlled = ManipulatorSkill.findLongRangeControlSubordinates(player);
                helper.assertTrue(controlled.contains(subordinate),
                        "Manipulator did not find a subordinate 80 blocks away");
                // Exactly one subordinate must receive the attack command, and its target must
                // then be the hostile Husk.
                helper.assertTrue(ManipulatorSkill.commandSubordinatesToAttack(controlled, hostile) == 1,
                        "Manipulator did not issue the long-range attack command");
                helper.assertTrue(subordinate.getTarget() == hostile,
                        "Long-range targeting did not mutate the subordinate target");
                helper.succeed();
            } finally {
                hostile.discard();
                subordinate.discard();
                player.discard();
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void manipulatorTransmitActivationPermitsAreSingleUse(GameTestHelper helper) {
        ServerPlayer player = makeUnconnectedServerPlayer(helper.getLevel(), "manipulator-permit");
        try {
            // A granted activation must pass once and then be spent. The second consume must
            // return false.
            ManipulatorChatSession.grantActivation(player, ManipulatorChatSession.ActivationType.MANIPULATOR);
            helper.assertTrue(ManipulatorChatSession.consumeActivation(
                            player, ManipulatorChatSession.ActivationType.MANIPULATOR),
                    "A paid Manipulator activation did not authorize its first selector packet");
            helper.assertFalse(ManipulatorChatSession.consumeActivation(
                            player, ManipulatorChatSession.ActivationType.MANIPULATOR),
                    "A Manipulator activation permit could be reused");
            helper.succeed();
        } finally {
            // Clearing the player's session state in finally keeps an unused permit from outliving
            // the test.
            ManipulatorChatSession.clearPlayer(player.getUUID());
            player.discard();
        }
    }

    /**
     * Stores Manufacturer through storeFixtureSkill, assigns it through the ability storage, and
     * asserts that it sits in the active preset. It returns the stored instance that later calls
     * change.
     */
    private static ManasSkillInstance learnAndSlotManufacturer(GameTestHelper helper, ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        helper.assertTrue(storage != null, "Mock player has no skill storage");
        ManasSkillInstance manufacturer = storeFixtureSkill(
                storage,
                player,
                SkillRegistry.MANUFACTURER.get().createDefaultInstance());
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, SkillRegistry.MANUFACTURER.get(), 0);
        helper.assertTrue(SkillRegistry.MANUFACTURER.get().isInSlot(player, manufacturer),
                "Manufacturer was not placed in the active preset");
        return manufacturer;
    }

    /**
     * Same as the Manufacturer helper, but the caller can ask for full mastery, which is set
     * before storing so the learn hooks see it.
     */
    private static ManasSkillInstance learnAndSlotScavenger(
            GameTestHelper helper,
            ServerPlayer player,
            boolean mastered) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        helper.assertTrue(storage != null, "Mock player has no skill storage");
        ManasSkillInstance scavenger = SkillRegistry.SCAVENGER.get().createDefaultInstance();
        if (mastered) {
            scavenger.setMastery(scavenger.getMaxMastery());
        }
        scavenger = storeFixtureSkill(storage, player, scavenger);
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, SkillRegistry.SCAVENGER.get(), 0);
        helper.assertTrue(SkillRegistry.SCAVENGER.get().isInSlot(player, scavenger),
                "Scavenger was not placed in the active preset");
        return scavenger;
    }

    private static ManasSkillInstance storeFixtureSkill(
            SkillStorage storage,
            LivingEntity entity,
            ManasSkillInstance instance) {
        // The owning storage is set first so the instance's changes go to this storage. Then the
        // instance is written into storage, and then its learn hook runs for the entity, which is
        // where skills such as Tempter grant extras.
        instance.setOwningStorage(storage);
        storage.updateSkill(instance, false);
        instance.onLearnSkill(entity);
        // The same instance that was stored is returned, which is why tests can compare lookups
        // against it by reference.
        return instance;
    }

    private static ServerPlayer makeUnconnectedServerPlayer(GameTestHelper helper) {
        return makeUnconnectedServerPlayer(helper.getLevel(), "troverhaul-test-player");
    }

    /**
     * Each player gets a random UUID, so fixtures created in the same run never share saved data.
     * The anonymous subclass turns chat and action-bar output into no-ops because no client is
     * attached.
     */
    private static ServerPlayer makeUnconnectedServerPlayer(ServerLevel level, String name) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(
                level.getServer(),
                level,
                profile,
                ClientInformation.createDefault()) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {}

            @Override
            public void sendSystemMessage(Component message) {}

            @Override
            public void sendSystemMessage(Component message, boolean bypassHiddenChat) {}
        };
        // The connection wraps a bare Connection with no channel. Both send overloads drop the
        // packet, and the listener form reports success so code waiting on a send callback can
        // continue.
        player.connection = new ServerGamePacketListenerImpl(
                level.getServer(),
                new Connection(PacketFlow.SERVERBOUND),
                player,
                CommonListenerCookie.createInitial(profile, false)) {
            @Override
            public void send(Packet<?> packet) {}

            @Override
            public void send(Packet<?> packet, PacketSendListener listener) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        return player;
    }

    private static List<AspectualMagic> aspectualMagics() {
        List<AspectualMagic> formulas = new ArrayList<>();
        // Scans the whole skill registry and keeps every AspectualMagic with a registry name, in
        // registry iteration order. Tests pick formulas by index from this list.
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof AspectualMagic magic && skill.getRegistryName() != null) {
                formulas.add(magic);
            }
        }
        return formulas;
    }

    private static void assertNear(
            GameTestHelper helper,
            double actual,
            double expected,
            String message) {
        // Uses an absolute tolerance of 0.0001, so 75.00005 passes against 75 but 75.001 fails.
        // The message includes both the expected and the actual value.
        helper.assertTrue(Math.abs(actual - expected) < 0.0001D,
                message + ": expected " + expected + ", got " + actual);
    }
}
