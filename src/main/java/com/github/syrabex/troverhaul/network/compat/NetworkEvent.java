package com.github.syrabex.troverhaul.network.compat;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The older NetworkEvent shape the packet handlers are written against, kept as a thin view over
 * NeoForge's payload context.
 */
public final class NetworkEvent {
    /**
     * Only a holder for Context; never instantiated.
     */
    private NetworkEvent() {}

    /**
     * Handlers receive this through a Supplier, as in the older API.
     */
    public static final class Context {
        private final IPayloadContext context;
        private boolean packetHandled;

        public Context(IPayloadContext context) {
            this.context = context;
        }

        /**
         * The player who sent the packet when it runs on the server; null on the client, where the
         * context's player is the local one.
         */
        public ServerPlayer getSender() {
            // Null also covers a context whose player is not a server player.
            return context.player() instanceof ServerPlayer sender ? sender : null;
        }

        /** True when the packet travelled to the client and is being handled there. */
        public boolean isClientSide() {
            return context.flow().isClientbound();
        }

        /** Runs the work on the receiving side's main thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return context.enqueueWork(work);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
