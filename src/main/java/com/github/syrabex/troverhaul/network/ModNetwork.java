/*
 * Sends every mod message over one NeoForge play payload. Each message class gets a sequential
 * integer id when it is registered, and its bytes travel inside a TroverEnvelopePayload tagged
 * with that id. Before sending, encodePayload turns a message into its envelope through the
 * class-to-id map. On arrival, handleEnvelope looks up the id, checks that the message came in its
 * declared direction, decodes it and calls its handler with a compatibility context. register must
 * be given the mod event bus, because the id tables stay empty until registerPayloadHandlers runs,
 * and until then any send throws.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Neoforge-native packet hub, bound through NeoForge's custom payload channel.
 */
public final class ModNetwork {
    /**
     * Version string handed to the payload registrar, under which both envelope payload types are
     * registered.
     */
    private static final String PROTOCOL = "3";
    /**
     * Next wire id to hand out. It starts at 0 and rises by one for each reg or regInstance call,
     * so an id depends only on the call's position in registerAllMessages.
     */
    private static int nextId = 0;
    /**
     * Receive-side table from wire id to registration, read by handleEnvelope.
     */
    private static final Map<Integer, MessageRegistration> BY_ID = new HashMap<>();
    /**
     * Send-side table keyed by the exact runtime class, because encodePayload looks up
     * msg.getClass(); an instance of a subclass of a registered class is not found.
     */
    private static final Map<Class<?>, Integer> ID_BY_CLASS = new HashMap<>();
    /**
     * Set only after both payloads are registered. A repeated event then returns early instead of
     * running registerAllMessages again, which would throw on the first class already in
     * ID_BY_CLASS.
     */
    private static boolean playPayloadRegistered;

    /**
     * Lets callers keep the CHANNEL.sendToServer(msg) call style; it forwards straight to
     * ModNetwork.sendToServer.
     */
    public static final CompatChannel CHANNEL = new CompatChannel();

    private ModNetwork() {}

    /**
     * Subscribes registerPayloadHandlers to the bus, so this has to be called with the mod event
     * bus before payload registration takes place.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ModNetwork::registerPayloadHandlers);
    }

    /**
     * Handler for the current envelope type; all decoding and dispatch happen in handleEnvelope.
     */
    private static final IPayloadHandler<TroverEnvelopePayload>
            ENVELOPE_HANDLER = ModNetwork::handleEnvelope;

    /**
     * Unwraps the legacy envelope with current() so that both payload types share one id table and
     * one dispatch path.
     */
    private static final IPayloadHandler<LegacyTroverEnvelopePayload>
            LEGACY_ENVELOPE_HANDLER = (envelope, ctx) -> handleEnvelope(envelope.current(), ctx);

    /**
     * Fills the message tables before registering the payloads, so no envelope can reach
     * handleEnvelope while BY_ID is still empty. synchronized together with the flag makes one
     * call do the registration even if the event fires more than once.
     */
    private static synchronized void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        if (playPayloadRegistered) return;
        registerAllMessages();
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        registrar.playBidirectional(TroverEnvelopePayload.TYPE, TroverEnvelopePayload.STREAM_CODEC, ENVELOPE_HANDLER);
        registrar.playBidirectional(LegacyTroverEnvelopePayload.TYPE, LegacyTroverEnvelopePayload.STREAM_CODEC, LEGACY_ENVELOPE_HANDLER);
        playPayloadRegistered = true;
    }

    /**
     * Declared direction of a message, checked against the actual sender on receipt.
     */
    private enum Direction {
        CLIENT_TO_SERVER,
        SERVER_TO_CLIENT
    }

    /**
     * Thin wrapper object for code that calls sendToServer on a channel instance.
     */
    public static final class CompatChannel {
        public <MSG> void sendToServer(MSG message) {
            ModNetwork.sendToServer(message);
        }
    }

    /**
     * Type-erased view of one message class: encoder and invoker accept Object and cast it back to
     * the registered class, and decoder returns Object.
     */
    private record MessageRegistration(
            Class<?> messageClass,
            Direction direction,
            BiConsumer<Object, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, Object> decoder,
            BiConsumer<Object, Supplier<NetworkEvent.Context>> invoker
    ) {}

    /**
     * Order here is the wire id order: the first line gets id 0 and the last gets id 53. Append
     * new messages at the end to keep existing ids stable.
     */
    private static void registerAllMessages() {
        regC2S(UpdateRemoteViewTargetPacket.class, UpdateRemoteViewTargetPacket::encode, UpdateRemoteViewTargetPacket::decode, UpdateRemoteViewTargetPacket::handle);
        regC2S(EndRemoteViewPacket.class, EndRemoteViewPacket::encode, EndRemoteViewPacket::decode, EndRemoteViewPacket::handle);
        // Instance-style registration: the constructor taking a FriendlyByteBuf serves as the
        // decoder and the instance method toBytes as the encoder. It still draws from the same id
        // counter, so this class gets id 2.
        regInstanceC2S(ManipulatorTransmitPacket.class, ManipulatorTransmitPacket::toBytes, ManipulatorTransmitPacket::new, ManipulatorTransmitPacket::handle);
        regInstanceC2S(SubordinateTransmitPacket.class, SubordinateTransmitPacket::toBytes, SubordinateTransmitPacket::new, SubordinateTransmitPacket::handle);
        regC2S(SelectSubordinatePacket.class, SelectSubordinatePacket::encode, SelectSubordinatePacket::decode, SelectSubordinatePacket::handle);
        regInstanceC2S(StartManipulatorChatPacket.class, StartManipulatorChatPacket::toBytes, StartManipulatorChatPacket::new, StartManipulatorChatPacket::handle);
        regInstanceC2S(StartSubordinateChatPacket.class, StartSubordinateChatPacket::toBytes, StartSubordinateChatPacket::new, StartSubordinateChatPacket::handle);
        regInstanceC2S(SendManipulatorChatPacket.class, SendManipulatorChatPacket::toBytes, SendManipulatorChatPacket::new, SendManipulatorChatPacket::handle);
        regInstanceC2S(LeaveManipulatorChatPacket.class, LeaveManipulatorChatPacket::toBytes, LeaveManipulatorChatPacket::new, LeaveManipulatorChatPacket::handle);
        regS2C(OpenRemoteViewScreenPacket.class, OpenRemoteViewScreenPacket::encode, OpenRemoteViewScreenPacket::decode, OpenRemoteViewScreenPacket::handle);
        regS2C(CloseRemoteViewScreenPacket.class, CloseRemoteViewScreenPacket::encode, CloseRemoteViewScreenPacket::decode, CloseRemoteViewScreenPacket::handle);
        regS2C(StartRemoteViewPacket.class, StartRemoteViewPacket::encode, StartRemoteViewPacket::decode, StartRemoteViewPacket::handle);
        regS2C(OpenManipulatorChatPacket.class, OpenManipulatorChatPacket::encode, OpenManipulatorChatPacket::decode, OpenManipulatorChatPacket::handle);
        regS2C(ChatMessagePacket.class, ChatMessagePacket::encode, ChatMessagePacket::decode, ChatMessagePacket::handle);
        regS2C(StartTemptationWorldPacket.class, StartTemptationWorldPacket::encode, StartTemptationWorldPacket::decode, StartTemptationWorldPacket::handle);
        regS2C(StopTemptationWorldPacket.class, StopTemptationWorldPacket::encode, StopTemptationWorldPacket::decode, StopTemptationWorldPacket::handle);
        regS2C(TempterTargetStatusPacket.class, TempterTargetStatusPacket::encode, TempterTargetStatusPacket::decode, TempterTargetStatusPacket::handle);
        regS2C(StartIllusionDomainPacket.class, StartIllusionDomainPacket::encode, StartIllusionDomainPacket::decode, StartIllusionDomainPacket::handle);
        regS2C(StopIllusionDomainPacket.class, StopIllusionDomainPacket::encode, StopIllusionDomainPacket::decode, StopIllusionDomainPacket::handle);
        regS2C(OpenFamilyTeleportScreenPacket.class, OpenFamilyTeleportScreenPacket::encode, OpenFamilyTeleportScreenPacket::decode, OpenFamilyTeleportScreenPacket::handle);
        regS2C(OpenFamilyScreenPacket.class, OpenFamilyScreenPacket::encode, OpenFamilyScreenPacket::decode, OpenFamilyScreenPacket::handle);
        regS2C(OpenFamilyRequestPacket.class, OpenFamilyRequestPacket::encode, OpenFamilyRequestPacket::decode, OpenFamilyRequestPacket::handle);
        regS2C(OpenFamilyTransferScreenPacket.class, OpenFamilyTransferScreenPacket::encode, OpenFamilyTransferScreenPacket::decode, OpenFamilyTransferScreenPacket::handle);
        regS2C(OpenParanoiaCreationsPacket.class, OpenParanoiaCreationsPacket::encode, OpenParanoiaCreationsPacket::decode, OpenParanoiaCreationsPacket::handle);
        regS2C(OpenPortfolioScreenPacket.class, OpenPortfolioScreenPacket::encode, OpenPortfolioScreenPacket::decode, OpenPortfolioScreenPacket::handle);
        regS2C(OpenPlannerScreenPacket.class, OpenPlannerScreenPacket::encode, OpenPlannerScreenPacket::decode, OpenPlannerScreenPacket::handle);
        regS2C(OpenManufacturerScreenPacket.class, OpenManufacturerScreenPacket::encode, OpenManufacturerScreenPacket::decode, OpenManufacturerScreenPacket::handle);
        regS2C(OpenLooterScreenPacket.class, OpenLooterScreenPacket::encode, OpenLooterScreenPacket::decode, OpenLooterScreenPacket::handle);
        regS2C(OpenRexPortfolioScreenPacket.class, OpenRexPortfolioScreenPacket::encode, OpenRexPortfolioScreenPacket::decode, OpenRexPortfolioScreenPacket::handle);
        regS2C(OpenAsmodeusRebirthScreenPacket.class, OpenAsmodeusRebirthScreenPacket::encode, OpenAsmodeusRebirthScreenPacket::decode, OpenAsmodeusRebirthScreenPacket::handle);
        regS2C(OpenWorldMapStructuresPacket.class, OpenWorldMapStructuresPacket::encode, OpenWorldMapStructuresPacket::decode, OpenWorldMapStructuresPacket::handle);
        regC2S(FamilyTeleportActionPacket.class, FamilyTeleportActionPacket::encode, FamilyTeleportActionPacket::decode, FamilyTeleportActionPacket::handle);
        regC2S(UpdateFamilySettingsPacket.class, UpdateFamilySettingsPacket::encode, UpdateFamilySettingsPacket::decode, UpdateFamilySettingsPacket::handle);
        regC2S(FamilyRequestResponsePacket.class, FamilyRequestResponsePacket::encode, FamilyRequestResponsePacket::decode, FamilyRequestResponsePacket::handle);
        regC2S(FamilyTransferActionPacket.class, FamilyTransferActionPacket::encode, FamilyTransferActionPacket::decode, FamilyTransferActionPacket::handle);
        regC2S(ParanoiaCreationOrderPacket.class, ParanoiaCreationOrderPacket::encode, ParanoiaCreationOrderPacket::decode, ParanoiaCreationOrderPacket::handle);
        regC2S(SelectPortfolioSlotPacket.class, SelectPortfolioSlotPacket::encode, SelectPortfolioSlotPacket::decode, SelectPortfolioSlotPacket::handle);
        regC2S(PlannerActionPacket.class, PlannerActionPacket::encode, PlannerActionPacket::decode, PlannerActionPacket::handle);
        regC2S(ManufacturerActionPacket.class, ManufacturerActionPacket::encode, ManufacturerActionPacket::decode, ManufacturerActionPacket::handle);
        regC2S(LooterManageActionPacket.class, LooterManageActionPacket::encode, LooterManageActionPacket::decode, LooterManageActionPacket::handle);
        regC2S(RexPortfolioActionPacket.class, RexPortfolioActionPacket::encode, RexPortfolioActionPacket::decode, RexPortfolioActionPacket::handle);
        regC2S(AsmodeusRebirthActionPacket.class, AsmodeusRebirthActionPacket::encode, AsmodeusRebirthActionPacket::decode, AsmodeusRebirthActionPacket::handle);
        regC2S(WorldMapTeleportPacket.class, WorldMapTeleportPacket::encode, WorldMapTeleportPacket::decode, WorldMapTeleportPacket::handle);
        regC2S(CycleLooterSlotPacket.class, CycleLooterSlotPacket::encode, CycleLooterSlotPacket::decode, CycleLooterSlotPacket::handle);
        regS2C(StartLooterSwapPacket.class, StartLooterSwapPacket::encode, StartLooterSwapPacket::decode, StartLooterSwapPacket::handle);
        regS2C(OpenImitatorSlotsPacket.class, OpenImitatorSlotsPacket::encode, OpenImitatorSlotsPacket::decode, OpenImitatorSlotsPacket::handle);
        regC2S(SelectImitatorSlotPacket.class, SelectImitatorSlotPacket::encode, SelectImitatorSlotPacket::decode, SelectImitatorSlotPacket::handle);
        regC2S(ImitatorSelectSlotPacket.class, ImitatorSelectSlotPacket::encode, ImitatorSelectSlotPacket::decode, ImitatorSelectSlotPacket::handle);
        regC2S(RevertImitatorPacket.class, RevertImitatorPacket::encode, RevertImitatorPacket::decode, RevertImitatorPacket::handle);
        regS2C(SyncImitatorDisguisePacket.class, SyncImitatorDisguisePacket::encode, SyncImitatorDisguisePacket::decode, SyncImitatorDisguisePacket::handle);
        regS2C(OpenMirrorBlueprintScreenPacket.class, OpenMirrorBlueprintScreenPacket::encode, OpenMirrorBlueprintScreenPacket::decode, OpenMirrorBlueprintScreenPacket::handle);
        regC2S(SelectMirrorBlueprintPacket.class, SelectMirrorBlueprintPacket::encode, SelectMirrorBlueprintPacket::decode, SelectMirrorBlueprintPacket::handle);
        regS2C(SyncIllusionDamagePacket.class, SyncIllusionDamagePacket::encode, SyncIllusionDamagePacket::decode, SyncIllusionDamagePacket::handle);
        regS2C(OpenControlScreenPacket.class, OpenControlScreenPacket::encode, OpenControlScreenPacket::decode, OpenControlScreenPacket::handle);
    }

    /**
     * Registers a message that the server accepts only from a client.
     */
    private static <T> void regC2S(Class<T> clazz, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        reg(clazz, Direction.CLIENT_TO_SERVER, encoder, decoder, handler);
    }

    /**
     * Registers a message that a client accepts only from the server.
     */
    private static <T> void regS2C(Class<T> clazz, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        reg(clazz, Direction.SERVER_TO_CLIENT, encoder, decoder, handler);
    }

    /**
     * Takes the next id, rejects a class registered before, then records both mappings. For
     * example, the first regC2S call gets id 0 and OpenRemoteViewScreenPacket gets id 9. The
     * stored lambdas use clazz.cast, so passing an object of the wrong type fails with
     * ClassCastException instead of being encoded.
     */
    private static <T> void reg(Class<T> clazz, Direction direction, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        int id = nextId++;
        // A duplicate class makes the whole registration fail with IllegalStateException, because
        // the class-to-id map can hold only one id per class.
        if (ID_BY_CLASS.containsKey(clazz)) {
            throw new IllegalStateException("Duplicate packet class: " + clazz.getName());
        }
        ID_BY_CLASS.put(clazz, id);
        BY_ID.put(id, new MessageRegistration(
                clazz,
                direction,
                (msg, buf) -> encoder.accept(clazz.cast(msg), buf),
                buf -> decoder.apply(buf),
                (msg, ctx) -> handler.accept(clazz.cast(msg), ctx)
        ));
    }

    /**
     * Client-to-server variant of regInstance.
     */
    private static <T> void regInstanceC2S(Class<T> clazz, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        regInstance(clazz, Direction.CLIENT_TO_SERVER, encoder, decoder, handler);
    }

    /**
     * Same bookkeeping as reg, on the shared counter and maps, so instance-style and static-style
     * messages interleave in one id sequence.
     */
    private static <T> void regInstance(Class<T> clazz, Direction direction, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        int id = nextId++;
        if (ID_BY_CLASS.containsKey(clazz)) {
            throw new IllegalStateException("Duplicate packet class: " + clazz.getName());
        }
        ID_BY_CLASS.put(clazz, id);
        BY_ID.put(id, new MessageRegistration(
                clazz,
                direction,
                (msg, buf) -> encoder.accept(clazz.cast(msg), buf),
                buf -> decoder.apply(buf),
                (msg, ctx) -> handler.accept(clazz.cast(msg), ctx)
        ));
    }

    /**
     * Decodes and dispatches one received envelope. It drops unknown ids and wrong-direction
     * messages with a warning, and catches runtime failures, so a bad packet never throws out of
     * the payload handler.
     */
    private static void handleEnvelope(TroverEnvelopePayload envelope, IPayloadContext ctx) {
        MessageRegistration reg = BY_ID.get(envelope.messageId());
        // An id with no registration, for example from a peer whose registration list is longer,
        // is logged and ignored.
        if (reg == null) {
            Troverhaul.LOGGER.warn("Unknown troverhaul envelope id {}", envelope.messageId());
            return;
        }

        // The context player is a ServerPlayer only when this side is the server receiving from a
        // client.
        boolean fromClient = ctx.player() instanceof ServerPlayer;
        // For a CLIENT_TO_SERVER message, fromClient must be true. For a SERVER_TO_CLIENT message
        // it must be false. So a client-sent OpenFamilyScreenPacket arriving at the server (false
        // != true) is rejected.
        if ((reg.direction == Direction.CLIENT_TO_SERVER) != fromClient) {
            Troverhaul.LOGGER.warn("Rejected {} packet sent in the wrong direction", reg.messageClass.getSimpleName());
            return;
        }

        // Wraps the envelope's byte array as a buffer for the decoder to read.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(envelope.payload()));
        try {
            Object msg = reg.decoder.apply(buf);
            // Leftover bytes mean encoder and decoder disagree; the message is still handled, and
            // only a warning is logged.
            if (buf.readableBytes() > 0) {
                Troverhaul.LOGGER.warn("Packet {} left {} unread bytes after decode",
                        reg.messageClass.getSimpleName(), buf.readableBytes());
            }
            // One context wrapper per message; the supplier hands the same instance to every get()
            // call in the handler.
            NetworkEvent.Context wrapped = new NetworkEvent.Context(ctx);
            Supplier<NetworkEvent.Context> supplier = () -> wrapped;
            reg.invoker.accept(msg, supplier);
        } catch (RuntimeException ex) {
            Troverhaul.LOGGER.error("Failed handling troverhaul envelope id {}", envelope.messageId(), ex);
        } finally {
            // Runs on every path, including early failure in decode.
            buf.release();
        }
    }

    /**
     * Serializes a message into an envelope. The exact class is looked up to get its id, the
     * registered encoder writes into a growable heap buffer, and the written bytes are copied into
     * a byte array that the payload carries.
     */
    private static TroverEnvelopePayload encodePayload(Object msg) {
        Class<?> clazz = msg.getClass();
        Integer mid = ID_BY_CLASS.get(clazz);
        // Also reached when sending before registerPayloadHandlers has run, since ID_BY_CLASS is
        // empty then.
        if (mid == null) {
            throw new IllegalArgumentException("Unregistered packet type: " + clazz.getName());
        }
        MessageRegistration reg = BY_ID.get(mid);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            reg.encoder.accept(msg, buf);
            // Only the bytes the encoder wrote are readable, so the array length equals the
            // encoded size.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return new TroverEnvelopePayload(mid, bytes);
        } finally {
            buf.release();
        }
    }

    /**
     * Sends to a single player. Direction is not checked here; the receiving client rejects a
     * message registered as client-to-server.
     */
    public static <MSG> void sendTo(MSG msg, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, encodePayload(msg), new CustomPacketPayload[0]);
    }

    /**
     * Sends from the client to the server; the server side applies the direction check on receipt.
     */
    public static <MSG> void sendToServer(MSG msg) {
        PacketDistributor.sendToServer(encodePayload(msg), new CustomPacketPayload[0]);
    }
}
