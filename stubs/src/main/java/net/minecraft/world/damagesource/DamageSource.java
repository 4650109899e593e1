// Stand-in for Minecraft's DamageSource (with the host's TensuraDamageSource data mixed in): type, causing and direct entity.
package net.minecraft.world.damagesource;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/**
 * toString names the type by its registered name, where Minecraft's names it by the damage type's
 * message id.
 */
public class DamageSource implements TensuraDamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;

    private boolean dodgeBypass;
    private float resistanceBypassLevel;
    private float barrierBypassLevel;
    private boolean spiritual;
    private boolean physicalConverted;
    private boolean slotting;
    private boolean notActualDeath;
    @Nullable
    private Magic.MagicType magicType;
    @Nullable
    private Element element;
    @Nullable
    private ManasSkillInstance abilityInstance;
    private int abilityMode;
    @Nullable
    private Skill.SkillType skillType;
    private double auraCost;
    private double magiculeCost;
    @Nullable
    private String customMessage;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    @Nullable
    public Entity getEntity() {
        return this.causingEntity;
    }

    @Nullable
    public Entity getDirectEntity() {
        return this.directEntity;
    }

    public Holder<DamageType> typeHolder() {
        return this.type;
    }

    public DamageType type() {
        return this.type.value();
    }

    public boolean is(ResourceKey<DamageType> key) {
        return this.type.is(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return this.type.is(tag);
    }

    @Override
    public DamageSource tensura$setDodgeBypass() {
        this.dodgeBypass = true;
        return this;
    }

    @Override
    public boolean tensura$isDodgeBypass() {
        return this.dodgeBypass;
    }

    @Override
    public DamageSource tensura$setResistanceBypassLevel(float level) {
        this.resistanceBypassLevel = level;
        return this;
    }

    @Override
    public float tensura$getResistanceBypassLevel() {
        return this.resistanceBypassLevel;
    }

    @Override
    public DamageSource tensura$setBarrierBypassLevel(float level) {
        this.barrierBypassLevel = level;
        return this;
    }

    @Override
    public float tensura$getBarrierBypassLevel() {
        return this.barrierBypassLevel;
    }

    @Override
    public DamageSource tensura$setSpiritual() {
        this.spiritual = true;
        return this;
    }

    @Override
    public boolean tensura$isSpiritual() {
        return this.spiritual;
    }

    @Override
    public DamageSource tensura$setPhysicalConverted() {
        this.physicalConverted = true;
        return this;
    }

    @Override
    public boolean tensura$isPhysicalConverted() {
        return this.physicalConverted;
    }

    @Override
    public DamageSource tensura$setSlotting() {
        this.slotting = true;
        return this;
    }

    @Override
    public boolean tensura$isSlotting() {
        return this.slotting;
    }

    @Override
    public DamageSource tensura$setNotActualDeath(boolean notActualDeath) {
        this.notActualDeath = notActualDeath;
        return this;
    }

    @Override
    public boolean tensura$isNotActualDeath() {
        return this.notActualDeath;
    }

    @Override
    public DamageSource tensura$setMagicType(Magic.MagicType magicType) {
        this.magicType = magicType;
        return this;
    }

    @Override
    public Magic.MagicType tensura$getMagicType() {
        return this.magicType;
    }

    @Override
    public DamageSource tensura$setElement(Element element) {
        this.element = element;
        return this;
    }

    @Override
    public Element tensura$getElement() {
        return this.element;
    }

    @Override
    public DamageSource tensura$setAbilityInstance(ManasSkillInstance instance) {
        this.abilityInstance = instance;
        return this;
    }

    @Override
    public ManasSkillInstance tensura$getAbilityInstance() {
        return this.abilityInstance;
    }

    @Override
    public DamageSource tensura$setAbilityMode(int mode) {
        this.abilityMode = mode;
        return this;
    }

    @Override
    public int tensura$getAbilityMode() {
        return this.abilityMode;
    }

    @Override
    public DamageSource tensura$setSkillType(Skill.SkillType skillType) {
        this.skillType = skillType;
        return this;
    }

    @Override
    public Skill.SkillType tensura$getSkillType() {
        return this.skillType;
    }

    @Override
    public DamageSource tensura$setAuraCost(double cost) {
        this.auraCost = cost;
        return this;
    }

    @Override
    public double tensura$getAuraCost() {
        return this.auraCost;
    }

    @Override
    public DamageSource tensura$setMagiculeCost(double cost) {
        this.magiculeCost = cost;
        return this;
    }

    @Override
    public double tensura$getMagiculeCost() {
        return this.magiculeCost;
    }

    @Override
    public DamageSource tensura$setCustomMessage(String message) {
        this.customMessage = message;
        return this;
    }

    @Override
    public String tensura$getCustomMessage() {
        return this.customMessage;
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.type.getRegisteredName() + ")";
    }
}
