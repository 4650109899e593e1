/*
 * Record payload read from the legacy envelope channel, holding a message id and raw bytes;
 * current() turns it into a TroverEnvelopePayload carrying the same two values.
 */
package com.github.syrabex.troverhaul.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Inbound payload on the legacy envelope channel; {@link #current()} converts
 * it to the current envelope payload.
 */
public record LegacyTroverEnvelopePayload(int messageId, byte[] payload)
        implements CustomPacketPayload {
    public static final Type<LegacyTroverEnvelopePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "troverhaulnewlope", "envelope"));

    /**
     * Wire order is the message id as a VarInt, then the bytes as a length-prefixed array;
     * decoding fails for arrays longer than 1,048,576 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegacyTroverEnvelopePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LegacyTroverEnvelopePayload::messageId,
                    ByteBufCodecs.byteArray(1_048_576), LegacyTroverEnvelopePayload::payload,
                    LegacyTroverEnvelopePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Hands on the same array reference, not a copy.
     */
    public TroverEnvelopePayload current() {
        return new TroverEnvelopePayload(messageId, payload);
    }
}
