// Replacement for the Imitation Core API's menu callback: runs when the player picks a form slot.
package com.github.syrabex.imitationcoreapi.api.imitator;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ImitatorMenuCallback {
    void onSelected(ServerPlayer player, int selectedSlot);
}
