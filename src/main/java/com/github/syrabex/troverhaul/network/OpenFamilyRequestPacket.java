/*
 * Server-to-client prompt naming the player who made a family request and the kind of request. It
 * is ignored off the client side, and on the client the proxy is called from enqueued work.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenFamilyRequestPacket(
        UUID requesterId,
        String requesterName,
        RequestAction action
) {
    private static final int MAX_TEXT = 96;

    public static void encode(OpenFamilyRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.requesterId);
        // A null name is sent as empty. A name over 96 characters is not trimmed, so writeUtf with
        // that limit rejects it and encoding fails.
        buf.writeUtf(msg.requesterName == null ? "" : msg.requesterName, MAX_TEXT);
        // writeEnum sends the constant's ordinal, so reordering or inserting RequestAction
        // constants changes what existing ordinals mean on the wire.
        buf.writeEnum(msg.action);
    }

    public static OpenFamilyRequestPacket decode(FriendlyByteBuf buf) {
        return new OpenFamilyRequestPacket(buf.readUUID(), buf.readUtf(MAX_TEXT), buf.readEnum(RequestAction.class));
    }

    public static void handle(OpenFamilyRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openFamilyRequest(msg));
        context.setPacketHandled(true);
    }

    public enum RequestAction { AID, SUMMON, MANA_LINK }
}
