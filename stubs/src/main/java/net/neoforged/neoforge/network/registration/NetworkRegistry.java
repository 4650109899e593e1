// Stand-in for NeoForge's NetworkRegistry: the registered payload types and the single-player link that carries them.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * One JVM holds the integrated server and the client, as single-player does. A payload sent either
 * way is really encoded with its registered codec into a buffer when it is sent, and, as over a
 * connection, decoded on the other side and handed to its handler with that side's player only once
 * the sender's action or tick is over ({@link #deliverPending()}).
 */
public final class NetworkRegistry {
    public record PayloadRegistration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            String version,
            boolean toClient,
            boolean toServer) {
    }

    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();
    private static final Queue<Runnable> IN_FLIGHT = new ConcurrentLinkedQueue<>();

    private static Supplier<? extends Player> clientPlayer = () -> null;
    private static Function<UUID, ? extends ServerPlayer> serverPlayers = id -> null;
    private static RegistryAccess registryAccess;

    private NetworkRegistry() {
    }

    public static synchronized void register(PayloadRegistration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalStateException("Payload type registered twice: " + id);
        }
        PAYLOADS.put(id, registration);
    }

    /**
     * Connects the local client to the integrated server: the client's player (null while no client
     * player is in a world), the server's lookup of its players by UUID, and the registries the
     * buffers carry. Called by the loader when the client joins.
     */
    public static synchronized void bindLocalConnection(Supplier<? extends Player> client,
                                                        Function<UUID, ? extends ServerPlayer> serverPlayerLookup,
                                                        RegistryAccess registries) {
        clientPlayer = client;
        serverPlayers = serverPlayerLookup;
        registryAccess = registries;
    }

    /** Client to server: delivered to the server handler with the client's ServerPlayer as sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player local = clientPlayer.get();
        if (local == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: no client connection");
        }
        ServerPlayer sender = serverPlayers.apply(local.getUUID());
        if (sender == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: the client's player is not on the server");
        }
        deliver(payload, PacketFlow.SERVERBOUND, sender);
    }

    /**
     * Server to client: delivered to the client handler when the target is the local client's
     * player. Other players have no client connected in this host, so nothing receives it.
     */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        Player local = clientPlayer.get();
        if (local == null || !local.getUUID().equals(target.getUUID())) {
            // The player's client is on another machine: the payload goes down its connection.
            if (target.connection != null) {
                target.connection.send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload));
            }
            return;
        }
        deliver(payload, PacketFlow.CLIENTBOUND, local);
    }

    private static void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        PayloadRegistration<?> registration;
        synchronized (NetworkRegistry.class) {
            registration = PAYLOADS.get(payload.type().id());
        }
        if (registration == null) {
            throw new IllegalArgumentException("Unknown payload type " + payload.type().id());
        }
        if (flow.isClientbound() ? !registration.toClient() : !registration.toServer()) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " may not be sent " + flow);
        }
        transmit(registration, payload, flow, receiver);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void transmit(PayloadRegistration<T> registration, CustomPacketPayload payload,
                                                                 PacketFlow flow, Player receiver) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            registration.codec().encode(buffer, (T) payload);
        } catch (RuntimeException ex) {
            buffer.release();
            throw ex;
        }
        IN_FLIGHT.add(() -> {
            T received;
            try {
                received = registration.codec().decode(buffer);
                if (buffer.readableBytes() > 0) {
                    throw new IllegalStateException("Payload " + registration.type().id() + " left "
                            + buffer.readableBytes() + " bytes unread after decoding");
                }
            } finally {
                buffer.release();
            }
            registration.handler().handle(received, new LocalContext(receiver, flow));
        });
    }

    /** Hands the payloads sent so far, and those their handlers send in turn, to their receivers. */
    public static void deliverPending() {
        Runnable delivery;
        while ((delivery = IN_FLIGHT.poll()) != null) {
            delivery.run();
        }
    }

    private record LocalContext(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Payloads are handed over on the receiving side's main thread here, so the work runs now.
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException ex) {
                return CompletableFuture.failedFuture(ex);
            }
        }
    }
}
