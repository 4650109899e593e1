/*
 * Client-side freeze for the illusion domain. start sets a countdown of seconds times 20 client
 * ticks, which the tick handler lowers once per tick, announcing the end when it reaches zero;
 * stop clears it at once without that message. While the countdown is positive, movement input is
 * zeroed and mouse button presses are cancelled.
 */
package com.github.syrabex.troverhaul.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

@OnlyIn(Dist.CLIENT)
public class IllusionDomainClientHandler {

    private static int ticksLeft = 0;
    private static int casterId  = -1;
    
    public static void start(int entityId, int durationSeconds) {
        casterId  = entityId;
        // For example, 5 seconds gives 100 ticks.
        ticksLeft = durationSeconds * 20;
    }
    
    /** 立即终止领域 */
    public static void stop() {
        ticksLeft = 0;
        casterId  = -1;
    }
    public static int  getTicksLeft(){ return ticksLeft; }
    public static boolean isActive(){ return ticksLeft > 0; }
    
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post evt) {
        if (ticksLeft > 0) {
            ticksLeft--;
            // Only natural expiry sends the end message.
            if (ticksLeft == 0 && Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendSystemMessage(
                    Component.translatable("troverhaul.illusion_domain.end"));
            }
        }
    }
    
    /** 领域生效期间每次输入更新时清空移动输入 */
    @SubscribeEvent
    public void onMovement(MovementInputUpdateEvent evt){
        if(!isActive()) return;
        // 冻结所有移动输入
        evt.getInput().leftImpulse      = 0;
        evt.getInput().forwardImpulse   = 0;
        evt.getInput().jumping          = false;
        evt.getInput().shiftKeyDown     = false;
        if(evt.getEntity() instanceof Player p){
            p.setShiftKeyDown(false);
        }
    }
    
    @SubscribeEvent
    public void onMouse(InputEvent.MouseButton.Pre evt){
        // Cancelling the pre event drops mouse clicks while the domain is active.
        if(isActive()) evt.setCanceled(true);
    }

}
