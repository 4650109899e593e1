// Stand-in for Tensura's SpiritualMagic: magic of an element's spirits, cast at one spirit level.
package io.github.manasmods.tensura.ability.magic.spiritual;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;

public class SpiritualMagic extends Magic {
    private final Element element;
    private final SpiritLevel level;

    public SpiritualMagic(Element element, SpiritLevel level) {
        super(MagicType.SPIRITUAL);
        this.element = element;
        this.level = level;
    }

    /** The spirit ranks, with each rank's base percent chance for a race to get such a spirit. */
    public enum SpiritLevel {
        LESSER(10.0D),
        MEDIUM(5.0D),
        GREATER(2.0D),
        LORD(1.0D);

        private final double baseChance;

        SpiritLevel(double baseChance) {
            this.baseChance = baseChance;
        }

        public double getBaseChance() {
            return this.baseChance;
        }
    }
}
