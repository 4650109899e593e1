// Stand-in for the host's TensuraSoundEvents: the host's sounds, each handed out by a supplier.
package io.github.manasmods.tensura.registry.sound;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class TensuraSoundEvents {
    public static final Supplier<SoundEvent> BARRIER_BREAK = register("barrier_break");
    public static final Supplier<SoundEvent> BREATH_WIND = register("breath_wind");
    public static final Supplier<SoundEvent> BUFF_ACTIVATE = register("buff_activate");
    public static final Supplier<SoundEvent> BUFF_DEACTIVATE = register("buff_deactivate");
    public static final Supplier<SoundEvent> CAST_FIRE = register("cast_fire");
    public static final Supplier<SoundEvent> CAST_SPACE = register("cast_space");
    public static final Supplier<SoundEvent> CAST_WIND = register("cast_wind");
    public static final Supplier<SoundEvent> DEBUFF_ACTIVATE = register("debuff_activate");
    public static final Supplier<SoundEvent> DEBUFF_DEACTIVATE = register("debuff_deactivate");
    public static final Supplier<SoundEvent> EATER = register("eater");
    public static final Supplier<SoundEvent> ENERGY_DRAIN = register("energy_drain");
    public static final Supplier<SoundEvent> GENERIC_CAST = register("generic_cast");
    public static final Supplier<SoundEvent> GENERIC_CAST_FAIL = register("generic_cast_fail");
    public static final Supplier<SoundEvent> GENERIC_HEAL = register("generic_heal");
    public static final Supplier<SoundEvent> GENERIC_SPLIT = register("generic_split");
    public static final Supplier<SoundEvent> GENERIC_UNCAST = register("generic_uncast");
    public static final Supplier<SoundEvent> INSTANT_MOVE = register("instant_move");
    public static final Supplier<SoundEvent> PREDATION = register("predation");
    public static final Supplier<SoundEvent> PRESENCE_CONCEALMENT = register("presence_concealment");
    public static final Supplier<SoundEvent> REFLECTION = register("reflection");
    public static final Supplier<SoundEvent> WIND_BLOW = register("wind_blow");

    private TensuraSoundEvents() {
    }

    private static Supplier<SoundEvent> register(String name) {
        // Unlike the host, whose sounds are registered so they can be sent by id, this stub never
        // adds the event to the sound registry.
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", name));
        return () -> event;
    }
}
