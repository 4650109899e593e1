// Stand-in for Tensura's AspectualMagic: a magic of one aspect (an element); its hits carry that element.
package io.github.manasmods.tensura.ability.magic.aspectual;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public class AspectualMagic extends Magic {
    private final AspectualType aspectualType;

    public AspectualMagic(AspectualType aspectualType) {
        super(MagicType.ASPECTUAL);
        this.aspectualType = aspectualType;
    }

    public AspectualType getAspectualType() {
        return aspectualType;
    }

    /** The hit this magic makes: the ability's source, carrying the aspect's element. */
    @Override
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity attacker, ResourceKey<DamageType> type, int mode) {
        DamageSource source = super.createSource(instance, attacker, type, mode);
        if (source instanceof TensuraDamageSource tensuraSource) tensuraSource.tensura$setElement(aspectualType.getElement());
        return source;
    }

    /** The aspects of aspectual magic, each tied to an element. */
    public enum AspectualType {
        EARTH("earth", Element.EARTH),
        FLAME("flame", Element.FLAME),
        SPACE("space", Element.SPACE),
        WATER("water", Element.WATER),
        WIND("wind", Element.WIND),
        DARKNESS("darkness", Element.DARKNESS),
        LIGHT("light", Element.LIGHT),
        NON_ELEMENTAL("non_elemental", Element.UNIDENTIFIED);

        private final String namespace;
        private final Element element;

        AspectualType(String namespace, Element element) {
            this.namespace = namespace;
            this.element = element;
        }

        public String getNamespace() {
            return namespace;
        }

        public Element getElement() {
            return element;
        }

        public MutableComponent getName() {
            return Component.translatable("tensura.magic.aspect." + namespace);
        }
    }
}
