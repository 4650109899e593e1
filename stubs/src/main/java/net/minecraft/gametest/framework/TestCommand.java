// Stand-in for Minecraft's TestCommand: "/test runall" and "/test run <name>" start the registered game tests in a row beside the source, at permission level 2, and report each outcome.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;

public final class TestCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_TEST = new DynamicCommandExceptionType(
            name -> new LiteralMessage("Unknown test: " + name));
    /** Blocks left free between two tests' templates. */
    private static final int SPACING = 5;

    private TestCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("test").requires(source -> source.hasPermission(2))
                .then(Commands.literal("runall").executes(context -> runTests(context.getSource(), GameTestRegistry.getAllTestFunctions())))
                .then(Commands.literal("run").then(Commands.argument("testName", StringArgumentType.word())
                        .executes(context -> runTests(context.getSource(), List.of(find(StringArgumentType.getString(context, "testName"))))))));
    }

    private static TestFunction find(String testName) throws CommandSyntaxException {
        return GameTestRegistry.findTestFunction(testName).orElseThrow(() -> ERROR_UNKNOWN_TEST.create(testName));
    }

    /**
     * Places each test's template in a row east of the source and starts the test at its origin; the
     * server's ticks run them. Each outcome is sent to the source as it comes, then the count.
     */
    private static int runTests(CommandSourceStack source, Collection<TestFunction> functions) {
        ServerLevel level = source.getLevel();
        int[] left = {functions.size()};
        int[] failed = {0};
        source.sendSuccess(() -> Component.literal("Running " + functions.size() + " tests..."), false);
        BlockPos origin = BlockPos.containing(source.getPosition()).offset(SPACING, 0, 0);
        for (TestFunction function : functions) {
            GameTestInfo info = new GameTestInfo(function, level, origin, done -> {
                if (done.getFailure() == null) {
                    source.sendSuccess(() -> Component.literal(done.getTestName() + " passed").withStyle(ChatFormatting.GREEN), false);
                } else {
                    failed[0]++;
                    source.sendFailure(Component.literal(done.getTestName() + " failed: " + done.getFailure()));
                }
                if (--left[0] == 0) {
                    source.sendSuccess(() -> Component.literal(failed[0] == 0 ? "All " + functions.size() + " tests passed"
                            : failed[0] + " of " + functions.size() + " tests failed"), false);
                }
            });
            CompoundTag template = readTemplate(source.getServer(), ResourceLocation.parse(function.structureName()));
            if (template == null) {
                info.fail("missing test template " + function.structureName());
                continue;
            }
            // Only the template's blocks are set here: the area is not cleared first and no
            // structure block is placed for the test, both of which Minecraft's test runner does.
            int width = place(template, level, origin);
            GameTestTicker.SINGLETON.add(info);
            origin = origin.offset(width + SPACING, 0, 0);
        }
        return functions.size();
    }

    /** data/&lt;ns&gt;/structure/&lt;path&gt;.nbt of the server's data, or null. */
    private static CompoundTag readTemplate(MinecraftServer server, ResourceLocation structure) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(structure.getNamespace(), "structure/" + structure.getPath() + ".nbt");
        Resource resource = server.getResourceManager().listResources("structure", file::equals).get(file);
        if (resource == null) {
            return null;
        }
        try (InputStream in = resource.open()) {
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the template's blocks (each its block's default state) from the origin; gives its size along x. */
    private static int place(CompoundTag template, ServerLevel level, BlockPos origin) {
        ListTag palette = template.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = template.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            ResourceLocation name = ResourceLocation.parse(palette.getCompound(block.getInt("state")).getString("Name"));
            // Each block gets its block's default state, so this stub places no palette
            // properties, no block entity data and none of the template's entities, unlike
            // Minecraft's structure templates, which place all three.
            level.setBlock(origin.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2)), BuiltInRegistries.BLOCK.get(name).defaultBlockState(), 3);
        }
        return template.getList("size", Tag.TAG_INT).getInt(0);
    }
}
