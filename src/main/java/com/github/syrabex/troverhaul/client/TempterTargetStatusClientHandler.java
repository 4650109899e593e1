/*
 * Tracks three timed statuses on the client, each as its own tick counter. setStatus sets or
 * clears one counter, every post client tick lowers each counter that is above zero, and the
 * getters report whole seconds rounded up. The tick handler is an instance method, so an instance
 * has to be registered for the counters to fall.
 */
package com.github.syrabex.troverhaul.client;

import com.github.syrabex.troverhaul.network.TempterTargetStatusPacket;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@OnlyIn(Dist.CLIENT)
public class TempterTargetStatusClientHandler {
    private static int solicitationTicks;
    private static int charmTicks;
    private static int dominationTicks;

    public static void setStatus(TempterTargetStatusPacket.Status status, boolean active, int durationTicks) {
        // Negative durations clamp to zero, and active=false clears the counter whatever duration
        // is given.
        int ticks = Math.max(0, durationTicks);
        switch (status) {
            case SOLICITATION -> solicitationTicks = active ? ticks : 0;
            case CHARM -> charmTicks = active ? ticks : 0;
            case DOMINATION -> dominationTicks = active ? ticks : 0;
        }
    }

    public static int getSolicitationSeconds() {
        return ticksToSeconds(solicitationTicks);
    }

    public static int getCharmSeconds() {
        return ticksToSeconds(charmTicks);
    }

    public static int getDominationSeconds() {
        return ticksToSeconds(dominationTicks);
    }

    public static boolean hasAnyStatus() {
        return solicitationTicks > 0 || charmTicks > 0 || dominationTicks > 0;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        // Each counter falls on its own and stops at zero, so the three statuses can expire at
        // different times.
        if (solicitationTicks > 0) solicitationTicks--;
        if (charmTicks > 0) charmTicks--;
        if (dominationTicks > 0) dominationTicks--;
    }

    private static int ticksToSeconds(int ticks) {
        if (ticks <= 0) return 0;
        // Rounds up, so any remaining tick shows at least one second: 1 tick gives 1, 20 gives 1
        // and 21 gives (21+19)/20 = 2.
        return (ticks + 19) / 20;
    }
}
