/*
 * Suppresses the local player's input during a remote view: mouse clicks and interaction key uses
 * are cancelled, and movement input is zeroed. All three handlers ask RemoteViewCameraHandler
 * whether a view is active, and they act only while no screen is open or, for movement, while
 * control mode is off.
 */
package com.github.syrabex.troverhaul.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

@OnlyIn(Dist.CLIENT)
public class RemoteViewInputBlocker {

    private static boolean isRemoteViewingOrControlling() {
        return RemoteViewCameraHandler.isClientViewActive();
    }

    private static boolean isRemoteViewing() {
        return RemoteViewCameraHandler.isClientViewActive();
    }

    @SubscribeEvent
    public static void onClick(InputEvent.MouseButton.Pre event) {
        if (!isRemoteViewing()) return;
        Minecraft mc = Minecraft.getInstance();
        // Cancelling only when no screen is open leaves menus and chat usable during a view.
        if (mc.screen == null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isRemoteViewingOrControlling()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent evt) {
        if (!isRemoteViewingOrControlling()) return;
        // Allow movement when in control mode
        if (RemoteViewCameraHandler.isClientControlledViewActive()) return;
        // The input object is edited in place for this tick; clearing both impulses plus jump and
        // sneak keeps the player's own body still.
        evt.getInput().leftImpulse = 0;
        evt.getInput().forwardImpulse = 0;
        evt.getInput().jumping = false;
        evt.getInput().shiftKeyDown = false;
    }

}
