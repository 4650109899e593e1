// Stand-in for Tensura's Alignment: the side a being stands on.
package io.github.manasmods.tensura.storage;

public enum Alignment {
    NEUTRAL,
    HOLY,
    MAJIN,
    CHAOS
}
