/*
 * Exercises the mod's envelope packets end to end over the host's single-player link. An
 * OpenPortfolioScreenPacket is encoded, wrapped with its wire id, sent to the host's player and,
 * after a tick, judged by the screen it opens and by what the mod logger reports. The logger's
 * warnings are captured for the whole class and cleared, with the open screen, after every test.
 * The cases cover a clean round trip, the payload size limit, unknown ids, cut and padded
 * payloads, wrong directions and unregistered types.
 */
package com.github.syrabex.troverhaul.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.client.gui.PortfolioScreen;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.PacketDistributor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules of ModNetwork's envelope, on the started host's single-player link. */
class ModNetworkTest {
    /**
     * Gives the server and player that every test here sends through and ticks.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    /** Wire ids follow registration order: OpenPortfolioScreenPacket is the 25th line. */
    private static final int PORTFOLIO_ID = 24;
    /**
     * One filled slot and one with blank strings and zeros, so the round trip covers both kinds.
     */
    private static final OpenPortfolioScreenPacket PORTFOLIO = new OpenPortfolioScreenPacket(List.of(
            new OpenPortfolioScreenPacket.PortfolioSlot(3, "Kept", "minecraft:zombie", 100L, 10L, true),
            new OpenPortfolioScreenPacket.PortfolioSlot(7, "", "", 0L, 0L, false)));
    /**
     * Appended from whichever thread logs and read by the tests, hence a thread-safe list.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * No filter or layout; it keeps each event's formatted message, and the true makes the
     * appender ignore its own exceptions.
     */
    private static final AbstractAppender CAPTURE = new AbstractAppender("ModNetworkTest", null, null, true,
            Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            LOG.add(event.getMessage().getFormattedMessage());
        }
    };
    /**
     * The mod logger's level before this class ran, put back in releaseModLog.
     */
    private static Level modLogLevel;

    @BeforeAll
    static void captureModLog() {
        modLogLevel = Troverhaul.LOGGER.getLevel();
        // Setting WARN makes sure the warnings the tests look for reach the appender, whatever
        // level the logger had.
        Configurator.setLevel(Troverhaul.LOGGER.getName(), Level.WARN);
        // Started before it is attached to the core Logger, since Log4j does not hand events to an
        // appender that is not started.
        CAPTURE.start();
        ((Logger) Troverhaul.LOGGER).addAppender(CAPTURE);
    }

    @AfterAll
    static void releaseModLog() {
        ((Logger) Troverhaul.LOGGER).removeAppender(CAPTURE);
        // Restores the level so later test classes see the mod logger as it was.
        Configurator.setLevel(Troverhaul.LOGGER.getName(), modLogLevel);
    }

    @AfterEach
    void reset() {
        // Clearing the log and the screen keeps one test's messages and opened portfolio from
        // satisfying the next test's checks.
        LOG.clear();
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Encodes with the packet's own encoder, appends extraBytes zero bytes, then copies out only
     * the readable bytes; an extraBytes of 2 gives the padded payload used below.
     */
    private static byte[] bytesOf(OpenPortfolioScreenPacket packet, int extraBytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        OpenPortfolioScreenPacket.encode(packet, buf);
        buf.writeZero(extraBytes);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private static void assertLogged(String text) {
        // Matches by substring, so the expected text can leave out the rest of the line, and a
        // failure lists everything captured.
        assertTrue(LOG.stream().anyMatch(line -> line.contains(text)), "not logged: " + text + " in " + LOG);
    }

    @Test
    void anEnvelopeCarriesItsMessageUnchanged() {
        byte[] bytes = bytesOf(PORTFOLIO, 0);
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), HOST.server().registryAccess());
        TroverEnvelopePayload.STREAM_CODEC.encode(wire, new TroverEnvelopePayload(PORTFOLIO_ID, bytes));
        TroverEnvelopePayload received = TroverEnvelopePayload.STREAM_CODEC.decode(wire);
        assertEquals(PORTFOLIO_ID, received.messageId());
        assertArrayEquals(bytes, received.payload());
        assertEquals(PORTFOLIO, OpenPortfolioScreenPacket.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(received.payload()))));
        // One byte past 1,048,576 must be refused when encoding, with a runtime exception.
        assertThrows(RuntimeException.class, () -> TroverEnvelopePayload.STREAM_CODEC.encode(wire,
                new TroverEnvelopePayload(PORTFOLIO_ID, new byte[1024 * 1024 + 1])));

        // The same bytes on the legacy channel reach the same handler through the shared id table.
        PacketDistributor.sendToPlayer(HOST.player(), new LegacyTroverEnvelopePayload(PORTFOLIO_ID, bytes));
        HOST.tick(); // it arrives on the receiving side's next tick
        assertInstanceOf(PortfolioScreen.class, Minecraft.getInstance().screen);
        // A clean delivery logs no warning at all.
        assertTrue(LOG.isEmpty(), LOG.toString());
    }

    @Test
    void aDamagedEnvelopeIsDroppedOrToleratedWithoutThrowing() {
        // 54 is an id the envelope reader is expected not to know, so it logs and drops the
        // message and no screen opens.
        PacketDistributor.sendToPlayer(HOST.player(), new TroverEnvelopePayload(54, bytesOf(PORTFOLIO, 0)));
        HOST.tick(); // it arrives on the receiving side's next tick
        assertLogged("Unknown troverhaul envelope id 54");
        assertNull(Minecraft.getInstance().screen);

        byte[] bytes = bytesOf(PORTFOLIO, 0);
        // With its last 3 bytes cut, the payload fails to decode; the failure is logged with the
        // id and no screen opens.
        PacketDistributor.sendToPlayer(HOST.player(),
                new TroverEnvelopePayload(PORTFOLIO_ID, Arrays.copyOf(bytes, bytes.length - 3)));
                HOST.tick(); // it arrives on the receiving side's next tick
        assertLogged("Failed handling troverhaul envelope id " + PORTFOLIO_ID);
        assertNull(Minecraft.getInstance().screen);

        // Leftover bytes are only reported: the decoded message is still handled.
        PacketDistributor.sendToPlayer(HOST.player(), new TroverEnvelopePayload(PORTFOLIO_ID, bytesOf(PORTFOLIO, 2)));
        HOST.tick(); // it arrives on the receiving side's next tick
        // The two padding bytes are reported by packet name and count.
        assertLogged("Packet OpenPortfolioScreenPacket left 2 unread bytes after decode");
        assertInstanceOf(PortfolioScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void aMessageInTheWrongDirectionOrOfAnUnregisteredTypeIsRefused() {
        // Sending a packet that the client should receive to the server is expected to be refused
        // with a warning.
        ModNetwork.sendToServer(PORTFOLIO);
        HOST.tick(); // it arrives on the receiving side's next tick
        assertLogged("Rejected OpenPortfolioScreenPacket packet sent in the wrong direction");

        // UpdateFamilySettingsPacket goes the other way, so sending it to the player is refused
        // too and no screen opens.
        ModNetwork.sendTo(new UpdateFamilySettingsPacket(UpdateFamilySettingsPacket.Action.REFRESH, null, null,
                OpenFamilyScreenPacket.ScreenMode.VIEW), HOST.player());
                HOST.tick(); // it arrives on the receiving side's next tick
        assertLogged("Rejected UpdateFamilySettingsPacket packet sent in the wrong direction");
        assertNull(Minecraft.getInstance().screen);

        // A type with no registration fails at once, naming its class in the message.
        IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class,
                () -> ModNetwork.sendToServer("not a packet"));
        assertEquals("Unregistered packet type: java.lang.String", thrown.getMessage());
    }
}
