/*
 * Points the client camera at a remote entity while a remote view is active, and tracks that view
 * in static state shared by all callers. The target comes first from a client-forced entity id set
 * by startClientView, then from the "ViewEntity" id in the MANIPULATOR skill's tag while that tag
 * holds "ViewTicks". Each camera-angle event resolves the target again and switches the camera
 * entity when it differs. startClientView saves the player's camera type on the first start, and
 * stopClientView or logout restores it. RemoteViewInputBlocker reads isClientViewActive and
 * isClientControlledViewActive to decide what input to suppress.
 */
package com.github.syrabex.troverhaul.client;

import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@OnlyIn(Dist.CLIENT)
public class RemoteViewCameraHandler {
    /**
     * Set by startClientView and cleared by stopClientView; while true, the forced target is tried
     * before the skill tag.
     */
    private static boolean clientForced = false;
    private static boolean clientControlMode = false;
    /**
     * -1 means no target; getClientForcedTarget treats any value of zero or below as none, so id 0
     * is never looked up.
     */
    private static int clientTargetId = -1;
    /**
     * Camera mode saved before the first forced start; null means there is nothing to restore.
     */
    private static CameraType previousCameraType = null;

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Resolved on every camera-angle computation, so a changed id or an entity that leaves the
        // level takes effect on the next frame.
        Entity target = getRemoteViewTarget();
        if (target == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Switching only on a mismatch forces first person once per change of target instead of on
        // every frame.
        if (mc.getCameraEntity() != target) {
            mc.setCameraEntity(target);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    @Nullable
    private static Entity getRemoteViewTarget() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return null;

        // Check client-side forced state first
        if (clientForced) {
            Entity forced = getClientForcedTarget(mc);
            // A forced id whose entity is not loaded falls through to the skill tag rather than
            // returning null at once.
            if (forced != null) return forced;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> inst = storage.getSkill(SkillRegistry.MANIPULATOR.get());
        if (inst.isEmpty()) {
            return getClientForcedTarget(mc);
        }
        CompoundTag tag = inst.get().getOrCreateTag();
        // Only the presence of "ViewTicks" is checked here; its value is not read, and the entity
        // id comes from "ViewEntity".
        if (!tag.contains("ViewTicks")) {
            return getClientForcedTarget(mc);
        }
        int id = tag.getInt("ViewEntity");
        Entity target = mc.level.getEntity(id);
        if (target != null) return target;
        // The fallbacks go to the forced target, which is null whenever no forced view is set.
        return getClientForcedTarget(mc);
    }

    @Nullable
    private static Entity getClientForcedTarget(Minecraft mc) {
        if (!clientForced || clientTargetId <= 0 || mc.level == null) return null;
        return mc.level.getEntity(clientTargetId);
    }

    public static void startClientView(int entityId) {
        startClientView(entityId, false);
    }

    public static void startClientView(int entityId, boolean controlMode) {
        Minecraft mc = Minecraft.getInstance();
        // Saving only when not yet forced means a second start, such as a switch of target, keeps
        // the original mode instead of the first person mode set below.
        if (!clientForced) {
            previousCameraType = mc.options.getCameraType();
        }
        clientForced = true;
        clientControlMode = controlMode;
        clientTargetId = entityId;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    /**
     * Ignored unless a forced view is already running, so it cannot begin a view by itself.
     */
    public static void updateClientTarget(int entityId) {
        if (clientForced) {
            clientTargetId = entityId;
        }
    }

    public static void stopClientView() {
        Minecraft mc = Minecraft.getInstance();
        clientForced = false;
        clientControlMode = false;
        clientTargetId = -1;

        // The camera type is restored only if a start saved one; clearing it afterwards stops a
        // later stop call from restoring it a second time.
        if (previousCameraType != null) {
            mc.options.setCameraType(previousCameraType);
            previousCameraType = null;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the forced state on logout so it does not carry into the next session.
        stopClientView();
    }

    public static boolean isClientControlledViewActive() {
        // Both flags are needed: a forced view without control mode still blocks movement.
        return clientForced && clientControlMode;
    }

    /** Used by RemoteViewInputBlocker to also check client-side state. */
    public static boolean isClientViewActive() {
        // A forced view counts as active on its own; otherwise the skill tag decides, even when no
        // target entity is loaded.
        if (clientForced) return true;
        // Fallback: check skill storage
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> inst = storage.getSkill(SkillRegistry.MANIPULATOR.get());
        return inst.filter(i -> i.getOrCreateTag().contains("ViewTicks")).isPresent();
    }
}
