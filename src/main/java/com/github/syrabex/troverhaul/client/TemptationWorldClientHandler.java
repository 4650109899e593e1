/*
 * A client-side countdown: start converts seconds to ticks, each post client tick lowers the count
 * by one, and isActive holds while ticks remain. The tick handler is an instance method, so an
 * instance must be registered on the event bus even though the state is static.
 */
package com.github.syrabex.troverhaul.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@OnlyIn(Dist.CLIENT)
public class TemptationWorldClientHandler {
    private static int ticksLeft = 0;

    public static void start(int durationSeconds) {
        // Twenty ticks per second, so 5 seconds gives 100 ticks; a zero or negative duration
        // leaves the countdown inactive.
        ticksLeft = durationSeconds * 20;
    }

    public static void stop() {
        ticksLeft = 0;
    }

    public static int getTicksLeft() {
        return ticksLeft;
    }

    public static boolean isActive() {
        return ticksLeft > 0;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post evt) {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (ticksLeft == 0) {
                stop();
            }
        }
    }
}
