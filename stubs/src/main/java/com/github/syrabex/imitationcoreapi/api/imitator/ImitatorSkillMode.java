// Replacement for the Imitation Core API's ImitatorSkillMode: the three modes the core runs.
package com.github.syrabex.imitationcoreapi.api.imitator;

public enum ImitatorSkillMode {
    /** Records the target's form into the player's form library. */
    RECORD,
    /** Takes on the selected recorded form; revert restores the original. */
    TRANSFORM,
    /** Spawns a temporary replica of the selected recorded form. */
    REPLICA
}
