/*
 * Pairs a numeric message id with raw bytes as a single custom payload, sent under one fixed
 * channel type.
 */
package com.github.syrabex.troverhaul.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TroverEnvelopePayload(int messageId, byte[] payload) implements CustomPacketPayload {
    public static final Type<TroverEnvelopePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "troverhaul",
            "envelope"
    ));

    /**
     * The codec writes the id as a variable-length int, then the byte array, capped at 1024 * 1024
     * = 1,048,576 bytes. Decoding a longer array fails instead of allocating it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TroverEnvelopePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    TroverEnvelopePayload::messageId,
                    ByteBufCodecs.byteArray(1024 * 1024),
                    TroverEnvelopePayload::payload,
                    TroverEnvelopePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
