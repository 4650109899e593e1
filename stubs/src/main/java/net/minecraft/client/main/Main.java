// Stand-in for Minecraft's client Main: starts single-player with the mods on the classpath and one player, driven by lines of text.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.race.RaceSelection;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The example console. Each line is a command ("/..." run as the player) or a player action that
 * the game's keys and screens stand for; the reply lists what the player received (chat, action
 * bar) and, for "screen", what was drawn.
 */
public final class Main {
    private static final String HELP = String.join("\n",
            "/<command>                  run a command as the player",
            "learn <skill>               learn a skill",
            "press <skill> [mode]        press the skill's key once (mode: number or mode id)",
            "hold <skill> <ticks> [mode] hold the skill's key for that many ticks, then release it",
            "release <skill> [mode]      release a held skill",
            "toggle <skill>              toggle the skill",
            "ability                     press the race ability key",
            "key <mapping name>          press the key of a registered key mapping (by its name)",
            "scroll <skill> [up|down] [mode]  scroll over the skill",
            "   (the skill keys use the skill from its ability slot; one not in a slot is put in the first)",
            "race [race]                 choose the starting race (without one: the races offered)",
            "ep <amount>                 set the player's EP, its pools full (the host's operator command)",
            "mastery <skill> <amount>    set a learned skill's mastery (the host's operator command)",
            "sneak on|off                hold or let go of the sneak key",
            "attack [times]              hit the entity looked at (again each tick), or the block looked at",
            "use                         use the held item on the entity or block looked at, or in the air",
            "break                       break the block looked at",
            "place <block>               place the block against the block looked at",
            "drop                        drop one of the held item",
            "respawn                     respawn after death",
            "evolve [race]               evolve the race (to its default evolution, or the one named)",
            "give <item> [count]         put items in the player's inventory (the game's /give)",
            "spawn <entity>              spawn an entity two blocks ahead of the player",
            "look <index|entity id|player name|x y z>  look at a spawned entity (by its number), the nearest of a type, a player or a block",
            "tick <n>                    let n game ticks pass",
            "skills                      list the learned skills",
            "screen                      show the open screen (or the HUD) as text",
            "click <button text|index>   press a button of the open screen (or click a drawn text, such as a list row)",
            "wheel up|down [notches]     turn the mouse wheel over the open screen, where the mouse last clicked",
            "type <text>                 type into the open screen's text field (the focused one, else the first)",
            "suggest /<command>          the chat box's completions for the last word typed",
            "login <name>                a second player joins; what it receives is shown after [name]",
            "as <name> <line>            a command or action (not key, screen, click or type: its client is elsewhere) as that player",
            "logout <name>               that player leaves the game",
            "help, quit                  (quit: the player leaves the game)");

    private final StandInLoader host;
    private final List<Entity> spawned = new ArrayList<>();
    private int chatSeen;
    /** How many of each other player's sent packets were already shown. */
    private final java.util.Map<ServerPlayer, Integer> othersSeen = new java.util.HashMap<>();
    /** Where the mouse is on the screen: where it last clicked (none yet: the screen's middle). */
    private static double mouseX = Double.NaN;
    private static double mouseY;
    private Component actionBarSeen;
    private Screen screenSeen;

    public Main(StandInLoader host) {
        this.host = host;
    }

    /**
     * Unlike the game's Main, which reads launch options and runs the window's game loop, this one
     * takes only an optional player name (Player when none is given). It starts the game in a new
     * temporary folder and runs one console line at a time from standard input until quit or the
     * end of the input.
     */
    public static void main(String[] args) throws IOException {
        StandInLoader host = new StandInLoader(Files.createTempDirectory("standin-game"));
        host.start(args.length > 0 ? args[0] : "Player");
        Main console = new Main(host);
        System.out.println("Started " + host.modId() + " as player " + host.player().getGameProfile().getName()
                + ". Type help for the actions, quit to leave.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = in.readLine()) != null) {
            if (line.strip().equals("quit")) {
                host.quit();
                break;
            }
            String out = console.handle(line);
            if (!out.isEmpty()) {
                System.out.println(out);
            }
            System.out.print("> ");
            System.out.flush();
        }
        System.out.println();
        System.exit(0);
    }

    /** Runs one console line and gives what the player received and what was drawn. */
    public String handle(String line) {
        StringBuilder out = new StringBuilder();
        String text = line.strip();
        if (text.isEmpty()) {
            return "";
        }
        // The position is read before and after the line, so movement of more than 0.01 blocks is
        // reported. A RuntimeException from the line is shown after "! " and the console goes on.
        Vec3 before = host.player().position();
        try {
            run(host.player(), text, out);
            NetworkRegistry.deliverPending(); // what the action sent arrives once it is over
        } catch (RuntimeException e) {
            out.append("! ").append(e).append('\n');
        }
        Vec3 after = host.player().position();
        if (after.distanceTo(before) > 0.01D) {
            out.append(String.format(Locale.ROOT, "(moved %.1f blocks, to %.1f %.1f %.1f)%n", after.distanceTo(before), after.x, after.y, after.z));
        }
        received(out);
        return out.toString().stripTrailing();
    }

    /** A command or an action done by the player. */
    private void run(ServerPlayer player, String text, StringBuilder out) {
        if (text.startsWith("/")) {
            host.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
            // The player waits for the game tests a command started: game ticks pass until each is done.
            while (GameTestTicker.SINGLETON.hasRunningTests()) {
                host.tick();
            }
        } else {
            action(player, text.split("\\s+"), out);
        }
    }

    private void action(ServerPlayer player, String[] words, StringBuilder out) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        String name = words[0].toLowerCase(Locale.ROOT);
        // The one client here is the host player's, so these client actions are refused when as
        // runs them for someone else.
        if (player != host.player() && List.of("key", "screen", "click", "type").contains(name)) {
            throw new IllegalArgumentException(name + " acts on the client here, which is " + host.player().getGameProfile().getName() + "'s");
        }
        switch (name) {
            case "help" -> out.append(HELP).append('\n');
            case "suggest" -> {
                // The chat box's tab completion: the server's dispatcher completes the last word typed.
                String typed = String.join(" ", List.of(words).subList(1, words.length));
                var dispatcher = host.server().getCommands().getDispatcher();
                String command = typed.startsWith("/") ? typed.substring(1) : typed;
                dispatcher.getCompletionSuggestions(dispatcher.parse(command, player.createCommandSourceStack())).join()
                        .getList().forEach(suggestion -> out.append(suggestion.getText()).append('\n'));
            }
            case "learn" -> {
                ManasSkill skill = skill(arg(words, 1));
                if (!skills.learnSkill(skill)) out.append("(not learned)\n");
            }
            case "press" -> {
                ManasSkillInstance instance = learned(skills, arg(words, 1));
                int mode = mode(instance, words, 2);
                int key = slot(player, instance, mode);
                // A press is a hold released at once, with no tick between. A hold that did not
                // start gets no release.
                if (!skills.startHoldSkill(instance, key, mode)) out.append("(the skill did not activate)\n");
                else skills.handleSkillRelease(instance, key, mode, false);
            }
            case "hold" -> {
                ManasSkillInstance instance = learned(skills, arg(words, 1));
                int ticks = Integer.parseInt(arg(words, 2));
                int mode = mode(instance, words, 3);
                int key = slot(player, instance, mode);
                if (!skills.startHoldSkill(instance, key, mode)) {
                    out.append("(the skill did not activate)\n");
                    return;
                }
                host.tick(ticks);
                // The release is sent only while the skill still ticks as held. If the hold ended
                // during the ticks, no second release goes out.
                if (TickingSkill.isTickingSkill(player, instance.getSkill(), mode)) {
                    skills.handleSkillRelease(instance, key, mode, false);
                } else {
                    out.append("(the hold ended by itself)\n");
                }
            }
            case "release" -> {
                ManasSkillInstance instance = learned(skills, arg(words, 1));
                int mode = mode(instance, words, 2);
                if (!TickingSkill.isTickingSkill(player, instance.getSkill(), mode)) out.append("(not held)\n");
                else skills.handleSkillRelease(instance, slot(player, instance, mode), mode, false);
            }
            case "toggle" -> {
                ManasSkillInstance instance = learned(skills, arg(words, 1));
                if (!skills.toggleSkill(instance)) out.append("(cannot be toggled)\n");
                else out.append("(toggled ").append(instance.isToggled() ? "on" : "off").append(")\n");
            }
            case "scroll" -> {
                ManasSkillInstance instance = learned(skills, arg(words, 1));
                // Only the word down scrolls by -1; up, any other word or no word scrolls by 1.
                double delta = words.length > 2 && words[2].equalsIgnoreCase("down") ? -1.0D : 1.0D;
                int mode = mode(instance, words, 3);
                slot(player, instance, mode);
                if (!skills.scrollSkill(instance, delta, mode)) out.append("(cannot be scrolled)\n");
            }
            case "race" -> {
                if (words.length < 2) out.append("(races offered: ").append(String.join(", ", RaceSelection.startingRaces())).append(")\n");
                else if (!RaceSelection.choose(player, id(words[1]))) out.append("(refused: not a starting race, or the race is already chosen)\n");
                else out.append("(race ").append(id(words[1])).append(String.format(Locale.ROOT, "; EP %.0f)%n", EnergyHelper.getMaxEP(player)));
            }
            case "ep" -> {
                EnergyHelper.setBaseMaxEP(player, Double.parseDouble(arg(words, 1)));
                // The operator command fills the pools; it is no new life, so the existence is not reset.
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setMagicule(EnergyHelper.getMaxMagicule(player));
                existence.setAura(EnergyHelper.getMaxAura(player));
                existence.setEP(EnergyHelper.getMaxEP(player));
                existence.setSpiritualHealth(EnergyHelper.getMaxSpiritualHealth(player));
                existence.markDirty();
                out.append(String.format(Locale.ROOT, "(EP %.0f)%n", EnergyHelper.getMaxEP(player)));
            }
            case "mastery" -> {
                ManasSkillInstance instance = learned(skills, arg(words, 1));
                instance.setMastery(Double.parseDouble(arg(words, 2)));
                skills.markDirty();
                out.append("(mastery ").append(instance.getMastery()).append(" of ").append(instance.getMaxMastery()).append(")\n");
            }
            case "sneak" -> {
                boolean sneaking = arg(words, 1).equalsIgnoreCase("on");
                if (player != host.player()) {
                    // Another player has no client here, so its sneaking is set on the server
                    // player at once, with no tick.
                    player.setShiftKeyDown(sneaking);
                } else {
                    // The sneak key is held (or let go); the next client tick tells the server.
                    Minecraft.getInstance().options.keyShift.setDown(sneaking);
                    host.tick(1);
                }
            }
            case "attack" -> {
                int times = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int hit = 0; hit < times; hit++) {
                    if (!clientInput(player, Minecraft.getInstance().options.keyAttack, 0)) {
                        out.append("(the click was stopped on the client)\n");
                        return;
                    }
                    Entity target = lookedAt(player);
                    BlockHitResult block = blockLookedAt(player);
                    // A block is hit only when no entity is looked at. A block hit or an empty
                    // look ends the loop, so times repeats only entity hits, each followed by one
                    // tick, until the target dies.
                    if (target == null && block != null) {
                        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, block.getBlockPos(), block.getDirection())).isCanceled()) {
                            out.append("(the hit on the block was refused)\n");
                        } else {
                            out.append("(hit the block ").append(blockName(player, block)).append(")\n");
                        }
                        return;
                    }
                    if (target == null) {
                        out.append("(nothing to hit)\n");
                        return;
                    }
                    player.attack(target);
                    out.append("(hit ").append(target.getName().getString()).append(target instanceof LivingEntity living
                            ? String.format(Locale.ROOT, ": %.1f health left)%n", living.getHealth()) : ")\n");
                    host.tick(1);
                    if (!target.isAlive()) {
                        out.append("(").append(target.getName().getString()).append(" died)\n");
                        return;
                    }
                }
            }
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.get(id(arg(words, 1)));
                if (item == null || item == Items.AIR) throw new IllegalArgumentException("no item " + id(words[1]));
                if (!player.getInventory().add(new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1))) {
                    out.append("(the inventory is full)\n");
                }
            }
            case "use" -> use(player, out);
            case "break" -> {
                BlockHitResult block = blockLookedAt(player);
                if (block == null) throw new IllegalArgumentException("no block looked at within reach");
                BlockPos pos = block.getBlockPos();
                BlockState state = player.level().getBlockState(pos);
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, block.getDirection())).isCanceled()
                        || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, state, player)).isCanceled()) {
                    out.append("(the block ").append(blockName(player, block)).append(" stays)\n");
                } else {
                    out.append("(broke ").append(blockName(player, block)).append(")\n");
                    // The game drops a broken block's items; here the block is removed at once and
                    // nothing drops.
                    player.level().removeBlock(pos, false);
                }
            }
            case "place" -> {
                Block placed = BuiltInRegistries.BLOCK.get(id(arg(words, 1)));
                BlockHitResult block = blockLookedAt(player);
                if (placed == null || placed == Blocks.AIR) throw new IllegalArgumentException("no block " + id(words[1]));
                if (block == null) throw new IllegalArgumentException("no block looked at within reach");
                BlockPos pos = block.getBlockPos().relative(block.getDirection());
                BlockState before = player.level().getBlockState(pos);
                // The block is set before EntityPlaceEvent so listeners see it in place, and a
                // refusal puts the earlier state back. Its default state is used, and no item is
                // taken from the inventory, unlike the game's placing from a held block item.
                player.level().setBlockAndUpdate(pos, placed.defaultBlockState());
                if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player.level(), pos, placed.defaultBlockState(),
                        player.level().getBlockState(block.getBlockPos()), player)).isCanceled()) {
                    player.level().setBlockAndUpdate(pos, before);
                    out.append("(the placing was refused)\n");
                } else {
                    out.append(String.format(Locale.ROOT, "(placed %s at %d %d %d)%n", id(words[1]), pos.getX(), pos.getY(), pos.getZ()));
                }
            }
            case "drop" -> {
                ItemStack held = player.getMainHandItem();
                if (held.isEmpty()) throw new IllegalArgumentException("nothing in hand");
                // split(1) takes one item out of the held stack; a refused drop puts it back with
                // grow(1).
                ItemStack one = held.split(1);
                ItemEntity dropped = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3D, player.getZ(), one);
                if (NeoForge.EVENT_BUS.post(new ItemTossEvent(dropped, player)).isCanceled()) {
                    held.grow(1);
                    out.append("(the drop was refused)\n");
                } else {
                    player.level().addFreshEntity(dropped);
                    out.append("(dropped ").append(one.getHoverName().getString()).append(")\n");
                }
            }
            case "respawn" -> {
                if (player.isAlive()) throw new IllegalStateException(player.getGameProfile().getName() + " is not dead");
                host.respawn(player);
                out.append("(respawned)\n");
            }
            case "evolve" -> {
                Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(player).getRace();
                if (race.isEmpty()) {
                    out.append("(no race)\n");
                } else {
                    ManasRace evolved = RaceSelection.evolve(player, words.length > 1 ? id(words[1]) : null);
                    if (evolved != null) {
                        out.append(String.format(Locale.ROOT, "(evolved to %s; EP %.0f)%n", evolved.getRegistryName(), EnergyHelper.getMaxEP(player)));
                    } else {
                        out.append("(cannot evolve; next evolutions:");
                        for (ManasRace next : race.get().getRace().getNextEvolutions(race.get(), player)) {
                            out.append(String.format(Locale.ROOT, " %s %.0f%% of its requirements met", next.getRegistryName(),
                                    RaceSelection.evolutionProgress(player, race.get(), next)));
                        }
                        out.append(")\n");
                    }
                }
            }
            case "login" -> host.logInOther(arg(words, 1));
            case "logout" -> host.logOut(named(arg(words, 1)));
            case "as" -> run(named(arg(words, 1)), String.join(" ", List.of(words).subList(2, words.length)), out);
            case "ability" -> {
                Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(player).getRace();
                if (race.isEmpty()) out.append("(no race)\n");
                else if (!race.get().activateAbility(player)) out.append("(the race ability is cooling down)\n");
            }
            case "key" -> key(arg(words, 1), out);
            case "skills" -> skills.getLearnedSkills().forEach(instance -> out.append(instance.getSkill().getRegistryName())
                    .append(instance.isToggled() ? " (on)" : "").append('\n'));
            case "spawn" -> spawn(player, arg(words, 1), out);
            case "look" -> {
                if (words.length == 4) {
                    // A block, by its position: the player looks at its centre.
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    lookAt(player, pos.getCenter());
                    out.append(String.format(Locale.ROOT, "(looking at %s)%n", BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock())));
                } else {
                    look(player, arg(words, 1), out);
                }
            }
            case "tick" -> host.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "screen" -> screen(out);
            case "click" -> click(String.join(" ", List.of(words).subList(1, words.length)), out);
            case "wheel" -> wheel(arg(words, 1).equalsIgnoreCase("up") ? 1.0D : -1.0D, words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "type" -> type(String.join(" ", List.of(words).subList(1, words.length)));
            default -> out.append("Unknown action; type help\n");
        }
    }

    private static String arg(String[] words, int index) {
        if (words.length <= index) {
            throw new IllegalArgumentException("missing argument " + index + " of " + words[0] + "; type help");
        }
        return words[index];
    }

    /** An id without namespace is taken in the mod's namespace. */
    private ResourceLocation id(String text) {
        return text.contains(":") ? ResourceLocation.parse(text) : ResourceLocation.fromNamespaceAndPath(host.modId(), text);
    }

    private ManasSkill skill(String text) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id(text));
        if (skill == null) {
            throw new IllegalArgumentException("no skill " + id(text));
        }
        return skill;
    }

    private ManasSkillInstance learned(SkillStorage skills, String text) {
        ManasSkill skill = skill(text);
        return skills.getSkill(skill).orElseThrow(() -> new IllegalArgumentException("skill not learned: " + id(text)));
    }

    /** A player in the game, by name. */
    private ServerPlayer named(String name) {
        return Optional.ofNullable(host.server().getPlayerList().getPlayerByName(name))
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " in the game"));
    }

    /**
     * The host's skill keys act on the ability slots: the skill is used from the slot that holds it,
     * else put into the first empty slot (the first slot when none is empty), in the given mode.
     * Gives the slot's key number.
     */
    private static int slot(ServerPlayer player, ManasSkillInstance instance, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        List<AbilitySlot> slots = ability.getAbilitySlots();
        int key = -1;
        for (int i = 0; i < slots.size() && key < 0; i++) {
            if (slots.get(i).getSkill() == instance.getSkill()) key = i;
        }
        for (int i = 0; i < slots.size() && key < 0; i++) {
            if (slots.get(i).getSkill() == null) key = i;
        }
        key = Math.max(key, 0);
        ability.setAbilitySlot(key, instance.getSkill(), mode);
        return key;
    }

    /**
     * The host player's mouse button and the interaction key it triggers, on the client: false when
     * a listener stops them. Another player's client is not here, so nothing stops its input here.
     */
    private boolean clientInput(ServerPlayer player, KeyMapping mapping, int button) {
        if (player != host.player()) return true;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1)).isCanceled()) return false;
        return !NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(mapping)).isCanceled();
    }

    /**
     * The use key: on the entity under the crosshair (EntityInteractSpecific, then EntityInteract),
     * else on the block under it (RightClickBlock; a block with a menu opens it), else the held
     * item in the air (RightClickItem, then the item's use).
     */
    private void use(ServerPlayer player, StringBuilder out) {
        if (!clientInput(player, Minecraft.getInstance().options.keyUse, 1)) {
            out.append("(the click was stopped on the client)\n");
            return;
        }
        Entity target = lookedAt(player);
        BlockHitResult block = blockLookedAt(player);
        // The entity is used only when it is nearer the eye than the block hit, compared as
        // squared distances from the entity's position to the eye.
        if (target != null && (block == null || target.distanceToSqr(player.getEyePosition()) < block.getLocation().distanceToSqr(player.getEyePosition()))) {
            // This is where the look (8 blocks long) meets the entity's box, relative to the
            // entity's position; a miss gives 0 0 0.
            Vec3 at = target.getBoundingBox().clip(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(8.0D)))
                    .orElse(target.position()).subtract(target.position());
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target, at)).isCanceled()
                    || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled()) {
                out.append("(using ").append(target.getName().getString()).append(" was refused)\n");
            } else {
                // Only the two events are posted. The entity's own interaction, which the game
                // runs after them, is not run here.
                out.append("(used ").append(target.getName().getString()).append(")\n");
            }
            return;
        }
        if (block != null) {
            BlockPos pos = block.getBlockPos();
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, block.getDirection())).isCanceled()) {
                out.append("(using the block ").append(blockName(player, block)).append(" was refused)\n");
                return;
            }
            MenuProvider menu = player.level().getBlockState(pos).getMenuProvider(player.level(), pos);
            if (menu != null) {
                player.openMenu(menu);
                return;
            }
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled()) {
            out.append("(using the held item was refused)\n");
        } else {
            ItemStack held = player.getMainHandItem();
            out.append("(used ").append(held.isEmpty() ? "the empty hand" : held.getHoverName().getString()).append(")\n");
            held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        }
    }

    /** The block under the player's crosshair within its block reach, or null. */
    private static BlockHitResult blockLookedAt(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getLookAngle().scale(player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE)));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    private static String blockName(ServerPlayer player, BlockHitResult block) {
        BlockPos pos = block.getBlockPos();
        return String.format(Locale.ROOT, "%s at %d %d %d", BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()),
                pos.getX(), pos.getY(), pos.getZ());
    }

    /** The entity under the player's crosshair: the nearest whose box the look meets within the player's reach. */
    private static Entity lookedAt(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getLookAngle().scale(player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)));
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : player.level().getAllEntities()) {
            if (entity == player) continue;
            Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(eye, reach);
            if (hit.isPresent() && hit.get().distanceTo(eye) < nearestDistance) {
                nearest = entity;
                nearestDistance = hit.get().distanceTo(eye);
            }
        }
        return nearest;
    }

    /** The mode given by number or by mode id; 0 when none is given. */
    private static int mode(ManasSkillInstance instance, String[] words, int index) {
        if (words.length <= index) {
            return 0;
        }
        String text = words[index];
        // A number is taken as it is, without checking it against getModes(). A name is matched,
        // ignoring case, against each mode id from 0 up.
        if (text.matches("\\d+")) {
            return Integer.parseInt(text);
        }
        for (int mode = 0; mode < instance.getModes(); mode++) {
            if (text.equalsIgnoreCase(instance.getSkill().getModeId(instance, mode))) {
                return mode;
            }
        }
        throw new IllegalArgumentException("no mode " + text + " (modes: 0.." + (instance.getModes() - 1) + ")");
    }

    /**
     * The player presses the key bound to the named mapping, then a tick passes so the client tick
     * polls it. An unbound mapping is first bound to a spare key, as the player does in the controls.
     */
    private void key(String name, StringBuilder out) {
        Options options = Minecraft.getInstance().options;
        KeyMapping mapping = Arrays.stream(options.keyMappings).filter(m -> m.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key mapping " + name));
        if (mapping.isUnbound()) {
            mapping.setKey(spareKey(options));
            out.append("(bound ").append(name).append(" to key code ").append(mapping.getKey().getValue()).append(")\n");
        }
        KeyMapping.click(mapping.getKey());
        host.tick(1);
    }

    /** The first of the keys F13 to F25 (key codes 302 to 314), which few keyboards have, that no mapping uses. */
    private static InputConstants.Key spareKey(Options options) {
        for (int code = 302; code <= 314; code++) {
            InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
            if (Arrays.stream(options.keyMappings).noneMatch(m -> m.getKey().equals(key))) {
                return key;
            }
        }
        throw new IllegalStateException("no spare key left to bind");
    }

    private void spawn(ServerPlayer player, String text, StringBuilder out) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(text));
        if (type == null) {
            throw new IllegalArgumentException("no entity type " + id(text));
        }
        Entity entity = type.create(player.level());
        if (entity == null) {
            throw new IllegalArgumentException(id(text) + " cannot be spawned");
        }
        Vec3 look = player.getLookAngle();
        Vec3 ahead = player.position().add(look.x * 2.0D, 0.0D, look.z * 2.0D);
        entity.moveTo(ahead.x, ahead.y, ahead.z, player.getYRot() + 180.0F, 0.0F);
        player.level().addFreshEntity(entity);
        // spawned numbers entities from 1 in spawn order for look; an entity stays listed after it
        // dies.
        spawned.add(entity);
        out.append("(spawned #").append(spawned.size()).append(' ').append(id(text)).append(" at ")
                .append(String.format(Locale.ROOT, "%.1f %.1f %.1f", ahead.x, ahead.y, ahead.z)).append(")\n");
    }

    private void look(ServerPlayer player, String text, StringBuilder out) {
        Entity target;
        if (text.matches("\\d+")) {
            int index = Integer.parseInt(text);
            if (index < 1 || index > spawned.size()) throw new IllegalArgumentException("no spawned entity #" + index);
            target = spawned.get(index - 1);
        } else if (host.server().getPlayerList().getPlayerByName(text) != null) {
            target = named(text);
        } else {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(text));
            target = player.level().getAllEntities().stream()
                    .filter(e -> e != player && e.getType() == type)
                    .min((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)))
                    .orElseThrow(() -> new IllegalArgumentException("no " + id(text) + " in the level"));
        }
        lookAt(player, target.position().add(0.0D, target.getBbHeight() / 2.0D, 0.0D));
        out.append("(looking at ").append(target.getName().getString());
        // What a mob is after shows in how it moves and turns; here it is said.
        if (target instanceof Mob mob && mob.getTarget() != null) out.append(", which targets ").append(mob.getTarget().getName().getString());
        out.append(")\n");
    }

    /** Turns the player's head to the point, then a tick passes. */
    private void lookAt(ServerPlayer player, Vec3 to) {
        Vec3 from = player.getEyePosition();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        // Example: a point straight along +z gives atan2(dz, dx) of 90 degrees, so yRot is 0
        // (facing +z). A point above the eye gives a negative xRot, looking up.
        float yRot = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float xRot = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0D / Math.PI));
        player.setYRot(yRot);
        player.setXRot(xRot);
        host.tick(1);
    }

    private static void screen(StringBuilder out) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = minecraft.screen;
        if (screen == null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
            out.append("[no screen open; HUD]\n");
        } else {
            // The mouse is put at -1, -1, outside every widget. The recorded GuiGraphics gives the
            // texts drawn, and the visible widgets are then numbered from 1, as click counts them.
            screen.render(graphics, -1, -1, 0.0F);
            out.append("[screen: ").append(screen.getTitle().getString()).append("]\n");
        }
        graphics.texts().forEach(text -> out.append("  ").append(text).append('\n'));
        if (screen != null) {
            List<AbstractWidget> buttons = buttons(screen);
            for (int i = 0; i < buttons.size(); i++) {
                AbstractWidget button = buttons.get(i);
                out.append("  (").append(i + 1).append(") [").append(button.getMessage().getString()).append(']')
                        .append(button.active ? "" : " (inactive)").append('\n');
            }
        }
    }

    private static List<AbstractWidget> buttons(Screen screen) {
        List<AbstractWidget> buttons = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                buttons.add(widget);
            }
        }
        return buttons;
    }

    /** Clicks the button in the middle, as a mouse would: by its number or (part of) its text. */
    private static void click(String which, StringBuilder out) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        List<AbstractWidget> buttons = buttons(screen);
        AbstractWidget target = null;
        if (which.matches("\\d+")) {
            int index = Integer.parseInt(which);
            if (index >= 1 && index <= buttons.size()) target = buttons.get(index - 1);
        } else {
            // An exact label, ignoring case, comes first; otherwise the first label that contains
            // the text is taken. A number out of range finds nothing and does not fall back to
            // drawn texts.
            for (AbstractWidget button : buttons) {
                if (button.getMessage().getString().equalsIgnoreCase(which)) {
                    target = button;
                    break;
                }
            }
            for (AbstractWidget button : buttons) {
                if (target == null && button.getMessage().getString().toLowerCase(Locale.ROOT).contains(which.toLowerCase(Locale.ROOT))) {
                    target = button;
                }
            }
        }
        if (target == null && !which.matches("\\d+")) {
            // Not a button: a drawn text (such as a list's row) is clicked where it is drawn.
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, -1, -1, 0.0F);
            for (GuiGraphics.Drawn drawn : graphics.drawn()) {
                if (drawn instanceof GuiGraphics.Text text && text.text().toLowerCase(Locale.ROOT).contains(which.toLowerCase(Locale.ROOT))) {
                    // The click lands one pixel right of and four below the text's corner, and
                    // that spot is kept as the mouse position for wheel.
                    screen.mouseClicked(mouseX = text.x() + 1.0D, mouseY = text.y() + 4.0D, 0);
                    out.append("(clicked ").append(text.text()).append(")\n");
                    return;
                }
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no button " + which);
        }
        String label = target.getMessage().getString(); // read before the click may rebuild the screen
        screen.mouseClicked(mouseX = target.getX() + target.getWidth() / 2.0D, mouseY = target.getY() + target.getHeight() / 2.0D, 0);
        out.append("(clicked [").append(label).append("])\n");
    }

    /** Turns the mouse wheel the notches (one scroll event each) over the open screen, at the mouse. */
    private static void wheel(double direction, int notches) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        for (int notch = 0; notch < notches; notch++) {
            // Before any click the mouse is at the screen's middle. Click sets mouseX and mouseY
            // together, so checking mouseX alone is enough.
            screen.mouseScrolled(Double.isNaN(mouseX) ? screen.width / 2.0D : mouseX, Double.isNaN(mouseX) ? screen.height / 2.0D : mouseY, 0.0D, direction);
        }
    }

    /** Types the text at the end of the focused text field, or of the first one, which the click focuses. */
    private static void type(String text) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        EditBox field = null;
        for (GuiEventListener child : screen.children()) {
            // A later field replaces the choice only when it is focused, so this ends with the
            // last focused visible field, else the first visible one.
            if (child instanceof EditBox box && box.visible && (field == null || box.isFocused())) {
                field = box;
            }
        }
        if (field == null) {
            throw new IllegalArgumentException("the screen has no text field");
        }
        if (!field.isFocused()) {
            screen.mouseClicked(field.getX() + field.getWidth() / 2.0D, field.getY() + field.getHeight() / 2.0D, 0);
        }
        // The text goes through setValue, so it is cut at the field's maximum length and its
        // responder is told; no key events are sent.
        field.setValue(field.getValue() + text);
    }

    /** The chat lines and the action-bar text the client got since the last look. */
    private void received(StringBuilder out) {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null) {
            return;
        }
        List<Component> chat = local.getChatMessages();
        for (int i = chatSeen; i < chat.size(); i++) {
            out.append(chat.get(i).getString()).append('\n');
        }
        chatSeen = chat.size();
        Component bar = local.getActionBarMessage();
        // This is compared by identity: the same Component object is reported once, but a new
        // equal one is reported again.
        if (bar != null && bar != actionBarSeen) {
            out.append("[action bar] ").append(bar.getString()).append('\n');
        }
        actionBarSeen = bar;
        for (ServerPlayer other : host.server().getPlayerList().getPlayers()) {
            if (other == host.player()) continue;
            List<Packet<?>> sent = other.connection.sentPackets();
            // othersSeen holds how many of each other player's sent packets were already read, so
            // only new ones are listed; only system chat and custom payload packets are shown.
            for (int i = othersSeen.getOrDefault(other, 0); i < sent.size(); i++) {
                if (sent.get(i) instanceof ClientboundSystemChatPacket message) {
                    out.append('[').append(other.getGameProfile().getName()).append(message.overlay() ? " action bar] " : "] ")
                            .append(message.content().getString()).append('\n');
                } else if (sent.get(i) instanceof ClientboundCustomPayloadPacket payload) {
                    out.append('[').append(other.getGameProfile().getName()).append("] (a ")
                            .append(payload.payload().type().id()).append(" packet for its client)\n");
                }
            }
            othersSeen.put(other, sent.size());
        }
        Screen screen = Minecraft.getInstance().screen;
        if (screen != screenSeen) {
            out.append(screen == null ? "[screen closed]" : "[screen opened: " + screen.getTitle().getString() + "; type screen]").append('\n');
        }
        screenSeen = screen;
    }
}
