/*
 * Lets a client ask the server to change family settings stored in a Carnation skill instance. The
 * message carries an action, an optional target member, an optional permission and the screen mode
 * to reopen. Encode puts a presence flag before each optional field so that decode can restore
 * nulls. On the server, handle checks that the sender owns the skill and may use it, applies one
 * action, then reopens the management screen so the client sees the result.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record UpdateFamilySettingsPacket(
        Action action,
        UUID targetId,
        FamilyData.Permission permission,
        OpenFamilyScreenPacket.ScreenMode mode
) {
    public enum Action {
        CYCLE_ROLE, TOGGLE_PERMISSION, TOGGLE_ASK, TOGGLE_MEMBER_ASK, REMOVE_MEMBER, REFRESH
    }

    /**
     * The three-argument form defaults the screen mode to MANAGE.
     */
    public UpdateFamilySettingsPacket(Action action, UUID targetId, FamilyData.Permission permission) {
        this(action, targetId, permission, OpenFamilyScreenPacket.ScreenMode.MANAGE);
    }

    public static void encode(UpdateFamilySettingsPacket msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.action);
        // Each nullable field is a boolean flag followed by its value only when present, so decode
        // must read fields in exactly this order.
        buf.writeBoolean(msg.targetId != null);
        if (msg.targetId != null) buf.writeUUID(msg.targetId);
        buf.writeBoolean(msg.permission != null);
        if (msg.permission != null) buf.writeEnum(msg.permission);
        // A null mode is sent as MANAGE, so decode never yields a null mode.
        buf.writeEnum(msg.mode == null ? OpenFamilyScreenPacket.ScreenMode.MANAGE : msg.mode);
    }

    public static UpdateFamilySettingsPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        UUID target = buf.readBoolean() ? buf.readUUID() : null;
        FamilyData.Permission permission = buf.readBoolean() ? buf.readEnum(FamilyData.Permission.class) : null;
        OpenFamilyScreenPacket.ScreenMode mode = buf.readEnum(OpenFamilyScreenPacket.ScreenMode.class);
        return new UpdateFamilySettingsPacket(action, target, permission, mode);
    }

    public static void handle(UpdateFamilySettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer owner = ctx.get().getSender();
            if (owner == null) return;
            // REFRESH skips the ownership checks and only reopens the screen, using VIEW rather
            // than MANAGE when mode is null.
            if (msg.action == Action.REFRESH) {
                CarnationSkill.openFamilyManagementFor(owner, msg.mode == null ? OpenFamilyScreenPacket.ScreenMode.VIEW : msg.mode);
                return;
            }

            Optional<ManasSkillInstance> opt = CarnationSkill.getOwnedFamilyInstance(owner);
            if (opt.isEmpty()) return;
            ManasSkillInstance instance = opt.get();
            // Returns silently if the owner has no owned family instance or may not interact with
            // it, and no screen is reopened in that case.
            if (!instance.canInteractSkill(owner)) return;

            switch (msg.action) {
                case CYCLE_ROLE -> {
                    // Member-specific actions need a target that is already a member; otherwise
                    // the handler returns without reopening the screen.
                    if (msg.targetId == null || !FamilyData.isMember(instance, msg.targetId)) return;
                    FamilyData.Settings s = FamilyData.settings(instance, msg.targetId, "");
                    // Reads the member's current settings and saves a copy with the role advanced
                    // by next().
                    FamilyData.saveSettings(instance, s.withRole(s.role().next()));
                }
                case TOGGLE_PERMISSION -> {
                    if (msg.targetId == null || msg.permission == null || !FamilyData.isMember(instance, msg.targetId)) return;
                    FamilyData.Settings s = FamilyData.settings(instance, msg.targetId, "");
                    // Flips the chosen permission, so an allowed permission becomes disallowed and
                    // vice versa.
                    FamilyData.saveSettings(instance, s.withPermission(msg.permission, !s.allowed(msg.permission)));
                }
                // Toggles the owner-wide ask flag, which needs no target or permission.
                case TOGGLE_ASK -> FamilyData.setAsksForRequests(instance, !FamilyData.asksForRequests(instance));
                case TOGGLE_MEMBER_ASK -> {
                    if (msg.targetId == null || msg.permission == null || !FamilyData.isMember(instance, msg.targetId)) return;
                    FamilyData.Settings s = FamilyData.settings(instance, msg.targetId, "");
                    FamilyData.saveSettings(instance, s.withAsk(msg.permission, !s.asks(msg.permission)));
                }
                case REMOVE_MEMBER -> {
                    // Removal is handed to the skill with owner and target, and membership is not
                    // checked here.
                    if (msg.targetId != null) CarnationSkill.removeFamilyMember(owner, msg.targetId);
                }
                default -> {}
            }
            // Every action that does not return early reopens the screen, including REMOVE_MEMBER
            // with a null target, which changes nothing.
            CarnationSkill.openFamilyManagement(owner, instance, msg.mode == null ? OpenFamilyScreenPacket.ScreenMode.MANAGE : msg.mode);
        });
        ctx.get().setPacketHandled(true);
    }
}
