// Replacement for the Imitation Core API's ImitatorSkillUseResult: the answer of a preflight or an execution.
package com.github.syrabex.imitationcoreapi.api.imitator;

/**
 * @param accepted       whether the use may go on (preflight) or ran (execute)
 * @param message        text for the player
 * @param cost           the mode's cost
 * @param masteryReward  mastery points an executed use earns
 * @param menuRequest    the menu a refusal asks for
 */
public record ImitatorSkillUseResult(boolean accepted, String message, ImitatorSkillCost cost, int masteryReward,
                                     ImitatorMenuRequest menuRequest) {
    public static ImitatorSkillUseResult refuse(String message, ImitatorSkillCost cost, ImitatorMenuRequest menu) {
        return new ImitatorSkillUseResult(false, message, cost, 0, menu);
    }
}
