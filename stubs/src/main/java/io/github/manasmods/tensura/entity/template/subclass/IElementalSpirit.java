// Stand-in for the host's IElementalSpirit: an entity that is an elemental spirit of one element.
package io.github.manasmods.tensura.entity.template.subclass;

import io.github.manasmods.tensura.ability.magic.Element;

public interface IElementalSpirit {
    Element getElemental();
}
