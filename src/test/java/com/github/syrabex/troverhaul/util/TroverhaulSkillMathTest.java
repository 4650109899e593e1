/*
 * Pins down cycleMode: it steps forward or backward with wrap-around within 0..count-1, first
 * brings an out-of-range mode into range, and gives 0 when there are no modes.
 */
package com.github.syrabex.troverhaul.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TroverhaulSkillMathTest {
    @Test
    void cycleModeWrapsBothWaysAndClampsOutOfRange() {
        assertEquals(1, TroverhaulSkillMath.cycleMode(0, 3, false));
        assertEquals(0, TroverhaulSkillMath.cycleMode(2, 3, false));
        assertEquals(2, TroverhaulSkillMath.cycleMode(0, 3, true));
        // 7 clamps to 2, and the step after 2 wraps to 0; −4 clamps to 0, and the step back from 0
        // wraps to 2.
        assertEquals(0, TroverhaulSkillMath.cycleMode(7, 3, false));
        assertEquals(2, TroverhaulSkillMath.cycleMode(-4, 3, true));
        assertEquals(0, TroverhaulSkillMath.cycleMode(1, 0, false));
    }
}
