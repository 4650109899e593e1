/*
 * Types the mod's commands as the host player through a shared console and checks both the reply
 * text and the stored data each command edits. Covered are family roles, holy faith, magicule
 * suppression, the transmit channel, the mirror trial, skill overrides and the imitation library.
 * A second player, Member, is logged in once before all tests for commands that name another
 * player, and removed after all of them. Each test undoes its own skill learning, slot binding,
 * magicule change and gamerule flip in finally blocks, and any screen a command opened is closed
 * after each test. Permission and source checks run the same trees as a deopped player and as the
 * server's own command source.
 */
package com.github.syrabex.troverhaul.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationSnapshots;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compatibility.SkillOverrideGameruleManager;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithData;
import com.github.syrabex.troverhaul.mechanics.magicule.MagiculeExposureSystem;
import com.github.syrabex.troverhaul.network.ManipulatorChatHistoryData;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's command trees, typed by the player on the console over the started host. */
class CommandsTest {
    /**
     * One host shared by every test here; the player's state carries over between tests unless a
     * test restores it.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    private static final Main CONSOLE = new Main(HOST);
    /**
     * Prefix for toggling the experimental magicule gamerule; tests append true or false.
     */
    private static final String MAGICULES = "/gamerule troverhaulExperimentalMagiculeDensity ";
    private static final ResourceLocation LUMINOUS = ResourceLocation.fromNamespaceAndPath("troverhaul", "luminous");
    /** A second player on the server, for the commands that name another player. */
    private static ServerPlayer member;

    @BeforeAll
    static void logInMember() {
        MinecraftServer server = HOST.server();
        // A name-based UUID built from the OfflinePlayer:Member string, the same scheme an
        // offline-mode server uses, so Member has a stable id on every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Member".getBytes(StandardCharsets.UTF_8)), "Member");
        member = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        // Member stands two blocks east of the host player.
        member.moveTo(player().getX() + 2.0D, player().getY(), player().getZ(), 0.0F, 0.0F);
        // Joining the player list lets name arguments such as Member resolve; adding it to the
        // overworld makes it an entity there.
        server.getPlayerList().placeNewPlayer(member);
        server.overworld().addFreshEntity(member);
        run("tick 0");
    }

    @AfterAll
    static void logOutMember() {
        // Taken off the player list before the entity is discarded.
        HOST.server().getPlayerList().remove(member);
        member.discard();
    }

    @AfterEach
    void closeScreen() {
        // The transmit command opens a screen, and clearing it keeps later tests from starting
        // with a screen open.
        Minecraft.getInstance().setScreen(null);
    }

    private static ServerPlayer player() {
        return HOST.player();
    }

    /** What the player received for the console line. */
    private static String run(String line) {
        return CONSOLE.handle(line);
    }

    /**
     * Nothing records the skill here; each test forgets what it learns in its own finally block.
     */
    private static ManasSkillInstance learn(ManasSkill skill) {
        SkillAPI.getSkillsFrom(player()).learnSkill(skill);
        return SkillAPI.getSkillsFrom(player()).getSkill(skill).orElseThrow();
    }

    private static void forget(ManasSkill skill) {
        SkillAPI.getSkillsFrom(player()).forgetSkill(skill);
        run("tick 0");
    }

    private static void assertReceived(String expected, String received) {
        assertTrue(received.contains(expected), "expected \"" + expected + "\" in:\n" + received);
    }

    private static ImitationSnapshots.FormSlot form() {
        // A slot holding a Zombie form loaded from an empty tag, enough for the clear command to
        // see the slot as filled.
        return new ImitationSnapshots.FormSlot("Zombie", ImitationSnapshots.ImitationFormSnapshot.load(new CompoundTag()), 0L);
    }

    @Test
    void familyCommandsEditTheOwnersFamilyData() {
        ManasSkillInstance carnation = learn(SkillRegistry.CARNATION.get());
        // Member is added straight through FamilyData so the commands below have a member to edit.
        FamilyData.addMember(carnation, member.getUUID(), "Member");
        try {
            // The role is typed in lowercase and stored as the GUARDIAN constant.
            assertReceived("Member is now GUARDIAN.", run("/troverhaul family command role Member guardian"));
            assertEquals(FamilyData.Role.GUARDIAN, FamilyData.settings(carnation, member.getUUID(), "").role());
            run("/troverhaul family command permission Member teleport on");
            assertTrue(FamilyData.settings(carnation, member.getUUID(), "").allowed(FamilyData.Permission.TELEPORT));
            assertReceived("Removed Member from your family.", run("/troverhaul family command remove Member"));
            assertFalse(FamilyData.isMember(carnation, member.getUUID()));
        } finally {
            forget(SkillRegistry.CARNATION.get());
        }
    }

    @Test
    void holyFollowAndRenounceKeepTheFollowerRecord() {
        HolyFaithData faith = HolyFaithData.get(HOST.server());
        // Suggestions for the typed prefix l must offer troverhaul:luminous and must not offer
        // rimuru.
        String suggested = run("suggest /troverhaul holy follow l");
        assertTrue(suggested.contains("troverhaul:luminous") && !suggested.contains("rimuru"), suggested);
        assertReceived("You now follow troverhaul:luminous.", run("/troverhaul holy follow luminous"));
        // The follower record holds the system key derived from the id, not the bare id.
        assertEquals(HolyFaithData.systemKey(LUMINOUS), faith.follower(player().getUUID()).orElseThrow().deityKey());
        assertReceived("Deity troverhaul:luminous | faith 0", run("/troverhaul holy status"));
        assertReceived("You renounced your faith.", run("/troverhaul holy renounce"));
        assertTrue(faith.follower(player().getUUID()).isEmpty());
    }

    @Test
    void magiculeSuppressionFollowsTheCommand() {
        double magicules = TensuraPlayerCapability.getMagicule(player());
        // The magicule commands need this gamerule on; finally switches it back off.
        run(MAGICULES + "true");
        TensuraPlayerCapability.setMagicule(player(), 1_000_000.0D);
        try {
            assertReceived("Suppressed: false", run("/troverhaul magicules status"));
            // 750.000K is 750,000 magicules, 75% of the 1,000,000 pool, printed in thousands with
            // three decimals.
            assertReceived("Suppressing 750.000K magicules", run("/troverhaul magicules suppress on"));
            assertTrue(MagiculeExposureSystem.isSuppressed(player()));
            assertReceived("Magicule suppression disabled.", run("/troverhaul magicules suppress off"));
            assertFalse(MagiculeExposureSystem.isSuppressed(player()));
        } finally {
            TensuraPlayerCapability.setMagicule(player(), magicules);
            run(MAGICULES + "false");
        }
    }

    @Test
    void transmitOpensTheGeneralChannelAndPostsToIt() {
        double magicules = TensuraPlayerCapability.getMagicule(player());
        learn(SkillRegistry.MANIPULATOR.get());
        // The player binds Manipulator to an ability key, as the host's slot screen does.
        TensuraStorages.getAbilityFrom(player()).setAbilitySlot(0, SkillRegistry.MANIPULATOR.get(), 0);
        TensuraPlayerCapability.setMagicule(player(), 1_000_000.0D);
        // Member is given the player as permanent owner so the all target has someone to reach;
        // finally clears it.
        TensuraStorages.getExistenceFrom(member).setPermanentOwner(player().getUUID());
        try {
            // The reply must report the screen opened on the General channel.
            assertReceived("[screen opened: General", run("/troverhaul transmit chat all Hold the gate"));
            ManipulatorChatHistoryData history = ManipulatorChatHistoryData.get(HOST.server());
            // getFirst and getLast are the Java sequenced-collection accessors: the player's first
            // channel and its newest line.
            ManipulatorChatHistoryData.Channel channel = history.getChannels(player().getUUID()).getFirst();
            assertEquals(ManipulatorChatHistoryData.ChannelType.GENERAL, channel.type());
            assertEquals("Hold the gate", history.getLines(channel.id()).getLast().message());
        } finally {
            TensuraStorages.getExistenceFrom(member).setPermanentOwner(null);
            TensuraStorages.getAbilityFrom(player()).setAbilitySlot(0, null, 0);
            TensuraPlayerCapability.setMagicule(player(), magicules);
            forget(SkillRegistry.MANIPULATOR.get());
        }
    }

    @Test
    void mirrorTrialTakesAQualifiedPlayerThroughTheMirror() {
        learn(SkillRegistry.PARANOIA.get());
        try {
            assertReceived("Paranoia: reflection victories 0/3 (owned)", run("/troverhaul mirror progress"));
            assertReceived("You passed through the mirror.", run("/troverhaul mirror trial"));
            assertTrue(MirrorWorld.isMirrorWorld(player().level()));
        } finally {
            // The player is toggled back only if the trial actually moved them, so a failed trial
            // does not send them into the mirror during cleanup.
            if (MirrorWorld.isMirrorWorld(player().level())) MirrorWorld.toggle(player());
            forget(SkillRegistry.PARANOIA.get());
        }
    }

    @Test
    void overrideCommandsEditTheOverrideSettings() {
        MinecraftServer server = HOST.server();
        assertReceived("Override mode set to 3", run("/troverhaul overrides mode 3"));
        assertEquals(3, SkillOverrideGameruleManager.getOverrideMode(server));
        // 9 is outside 0-4, so the error text comes back and the stored mode stays at 3.
        assertReceived("Mode must be 0-4", run("/troverhaul overrides mode 9"));
        assertEquals(3, SkillOverrideGameruleManager.getOverrideMode(server));
        run("/troverhaul overrides mode 4");
        // Ids hold a colon, so the string argument takes them quoted.
        assertReceived("Added troverhaul:transmit to specific overrides",
                run("/troverhaul overrides specific add \"troverhaul:transmit\""));
        assertTrue(SkillOverrideGameruleManager.getSpecificOverrides(server).contains(ResourceLocation.parse("troverhaul:transmit")));
        run("/troverhaul overrides specific remove \"troverhaul:transmit\"");
        // The list is expected empty once the one added id is removed again.
        assertTrue(SkillOverrideGameruleManager.getSpecificOverrides(server).isEmpty());
    }

    @Test
    void imitatorClearEmptiesOneSlotOrTheWholeLibrary() {
        ImitationLibraryCapability library = ImitationLibraryCapability.get(player());
        library.setSlot(0, form());
        library.setSlot(2, form());
        // The command counts slots from 1, so clear 1 empties index 0 and leaves index 2 filled.
        assertReceived("Cleared slot 1", run("/imitator clear 1"));
        assertTrue(library.getSlot(0).isEmpty() && library.getSlot(2).isPresent());
        assertReceived("Cleared all imitation slots.", run("/imitator clear all"));
        // After clear all, every slot entry is null.
        assertTrue(library.getSlots().stream().allMatch(Objects::isNull));
    }

    @Test
    void permissionTwoSubcommandsAreRefusedAtLevelZero() {
        // A deopped player has permission level 0; the op is restored in finally so later tests
        // can still use level 2 commands.
        HOST.server().getPlayerList().deop(player().getGameProfile());
        try {
            // Brigadier skips nodes whose requirement the source fails, so the refused subcommand
            // reads as an incorrect argument rather than a permission message, and the mode is
            // unchanged.
            assertReceived("Incorrect argument for command", run("/troverhaul overrides mode 3"));
            assertEquals(4, SkillOverrideGameruleManager.getOverrideMode(HOST.server()));
            assertReceived("Incorrect argument for command", run("/troverhaul holy admin disable luminous"));
            assertFalse(HolyFaithData.get(HOST.server()).isSystemDeityDisabled(LUMINOUS));
        } finally {
            HOST.server().getPlayerList().op(player().getGameProfile());
        }
    }

    @Test
    void playerOnlyCommandsRefuseTheConsole() {
        // A server source with no entity; its feedback list collects one message per command
        // below, in the order they run.
        CommandSourceStack console = HOST.server().createCommandSourceStack();
        HOST.server().getCommands().performPrefixedCommand(console, "/troverhaul family");
        HOST.server().getCommands().performPrefixedCommand(console, "/imitator clear all");
        // The magicule tree is not even offered to a source that is no player.
        HOST.server().getCommands().performPrefixedCommand(console, "/troverhaul magicules status");
        assertEquals("A player is required to run this command here", console.getFeedback().get(0).message().getString());
        assertEquals("Command must be run by a player.", console.getFeedback().get(1).message().getString());
        assertEquals("Incorrect argument for command", console.getFeedback().get(2).message().getString());
        // None of the three messages may count as a success.
        assertTrue(console.getFeedback().stream().noneMatch(CommandSourceStack.Feedback::success));
    }

    @Test
    void aBadArgumentReachesThePlayerAndRunsNothing() {
        ImitationLibraryCapability library = ImitationLibraryCapability.get(player());
        library.setSlot(0, form());
        try {
            // 25 exceeds the argument's maximum of 24. Brigadier reports it with the last ten
            // characters before the cursor, and the command body never runs, so slot 0 stays
            // filled.
            assertReceived("Integer must not be more than 24, found 25\n...tor clear <--[HERE]", run("/imitator clear 25"));
            assertTrue(library.getSlot(0).isPresent());
        } finally {
            // Empties slot 0 again so the library is left as it was found.
            library.setSlot(0, null);
        }
    }

    @Test
    void magiculeCommandsAreRefusedWhileTheirGameruleIsOff() {
        // With the gamerule off, suppress is refused with a message and no suppression is
        // recorded.
        run(MAGICULES + "false");
        double magicules = TensuraPlayerCapability.getMagicule(player());
        TensuraPlayerCapability.setMagicule(player(), 1_000_000.0D);
        try {
            assertReceived("The magicule system is disabled.", run("/troverhaul magicules suppress on"));
            assertFalse(MagiculeExposureSystem.isSuppressed(player()));
        } finally {
            TensuraPlayerCapability.setMagicule(player(), magicules);
        }
    }
}
