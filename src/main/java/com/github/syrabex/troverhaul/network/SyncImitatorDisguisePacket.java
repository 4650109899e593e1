/*
 * Carries one player's disguise state to the client: entity type, player-disguise flag, two NBT
 * tags, skin and cape image bytes, skin model name and camera height. `handle` acts only on the
 * client side, where it passes every field to the proxy's `syncImitatorDisguise` on the main
 * thread. Nullable fields are framed with a leading presence flag, so `encode` and `decode` must
 * keep the same field order.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record SyncImitatorDisguisePacket(
        UUID playerId,
        ResourceLocation disguiseType,
        boolean playerDisguise,
        CompoundTag disguiseNbt,
        CompoundTag appraisalTag,
        byte[] skinBytes,
        byte[] capeBytes,
        String skinModel,
        double cameraHeight
) {
    /**
     * 1024 × 1024 = 1,048,576 bytes, the largest skin or cape accepted in either direction.
     */
    private static final int MAX_TEXTURE_BYTES = 1024 * 1024;

    public static void encode(SyncImitatorDisguisePacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.playerId());
        // The type may be null, so a boolean flag is written first and the location follows only
        // when one exists.
        boolean hasType = msg.disguiseType() != null;
        buf.writeBoolean(hasType);
        if (hasType) {
            buf.writeResourceLocation(msg.disguiseType());
        }
        buf.writeBoolean(msg.playerDisguise());
        buf.writeNbt(msg.disguiseNbt());
        buf.writeNbt(msg.appraisalTag());
        writeBytes(buf, msg.skinBytes());
        writeBytes(buf, msg.capeBytes());
        // A null model is sent as an empty string, so the client receives "" rather than null.
        buf.writeUtf(msg.skinModel() == null ? "" : msg.skinModel());
        buf.writeDouble(msg.cameraHeight());
    }

    public static SyncImitatorDisguisePacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.readUUID();
        boolean hasType = buf.readBoolean();
        ResourceLocation type = hasType ? buf.readResourceLocation() : null;
        boolean playerDisguise = buf.readBoolean();
        CompoundTag nbt = buf.readNbt();
        CompoundTag appraisal = buf.readNbt();
        byte[] skin = readBytes(buf);
        byte[] cape = readBytes(buf);
        // Model names longer than 16 characters make the read fail, so the sender must keep them
        // within that limit.
        String model = buf.readUtf(16);
        double camHeight = buf.readDouble();
        return new SyncImitatorDisguisePacket(playerId, type, playerDisguise, nbt, appraisal, skin, cape, model, camHeight);
    }

    public static void handle(SyncImitatorDisguisePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;

        context.enqueueWork(() -> Troverhaul.PROXY.syncImitatorDisguise(
                msg.playerId(),
                msg.disguiseType(),
                msg.playerDisguise(),
                msg.disguiseNbt(),
                msg.appraisalTag(),
                msg.skinBytes(),
                msg.capeBytes(),
                msg.skinModel(),
                msg.cameraHeight()
        ));
        context.setPacketHandled(true);
    }

    private static void writeBytes(FriendlyByteBuf buf, byte[] data) {
        // A null array, an empty one, or one over 1 MiB all go out as "absent" and arrive as null.
        // For example, a 2 MiB skin is dropped without any error rather than sent.
        boolean has = data != null && data.length > 0 && data.length <= MAX_TEXTURE_BYTES;
        buf.writeBoolean(has);
        if (has) {
            buf.writeByteArray(data);
        }
    }

    private static byte[] readBytes(FriendlyByteBuf buf) {
        boolean has = buf.readBoolean();
        // The cap passed to `readByteArray` makes the read fail on a declared length over 1 MiB,
        // so an oversized array is never allocated.
        return has ? buf.readByteArray(MAX_TEXTURE_BYTES) : null;
    }
}
