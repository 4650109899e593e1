// Replacement for the Imitation Core API's ImitatorSkillController: one player's Imitator session (record, transform, replicate, revert).
package com.github.syrabex.imitationcoreapi.api.imitator;

import com.github.syrabex.imitationcoreapi.api.service.SessionTransitionResult;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface ImitatorSkillController {
    /** Uses the active transformation's copied ability; refused with "There is no active Imitator transformation" when none. */
    ImitatorActionResult activateFormAbility(ServerPlayer player);

    /** Perfect Form: a synced transformation also takes the form's stats and skills. */
    void setMirrorSyncEnabled(ServerPlayer player, boolean enabled);

    void setMode(ServerPlayer player, ImitatorSkillMode mode);

    /** Checks a use of the current mode without doing it. */
    ImitatorSkillUseResult preflight(ServerPlayer player, Optional<Entity> target, long mastery, ImitatorSkillDefinition definition);

    /** Does a use of the current mode (the caller has paid the cost). */
    ImitatorSkillUseResult execute(ServerPlayer player, Optional<Entity> target, long mastery, ImitatorSkillDefinition definition);

    void openMenu(ServerPlayer player, ImitatorMenuRequest request);

    /** Opens the menu; the callback runs once when the player picks a form. */
    void openMenu(ServerPlayer player, ImitatorMenuRequest request, ImitatorMenuCallback callback);

    /** The menu's pick: selects the recorded form in the slot (0-based) and runs a pending callback. */
    ImitatorActionResult selectForm(ServerPlayer player, int slot);

    /** Ends the active transformation and restores the original form. */
    SessionTransitionResult revert(ServerPlayer player);
}
