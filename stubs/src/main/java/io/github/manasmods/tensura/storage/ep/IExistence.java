// Stand-in for Tensura's IExistence: an entity's live EP, magicule, aura and spiritual-health pools and its owners.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    /** Current EP. */
    double getEP();

    void setEP(double ep);

    /** Current magicules. */
    double getMagicule();

    void setMagicule(double magicule);

    /** Current aura. */
    double getAura();

    void setAura(double aura);

    /** Current spiritual health. */
    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    UUID getTemporaryOwner();

    void setTemporaryOwner(UUID owner);

    UUID getPermanentOwner();

    void setPermanentOwner(UUID owner);

    /** The entity that summoned this one, or null. */
    UUID getSummoner();

    void setSummoner(UUID summoner);

    boolean isSpiritualForm();

    void setBlessed(boolean blessed);

    io.github.manasmods.tensura.storage.Alignment getAlignment();

    void setAlignment(io.github.manasmods.tensura.storage.Alignment alignment);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean trueDemonLord);

    boolean isTrueHero();

    void setTrueHero(boolean trueHero);

    /** Carries the seed that can awaken into a true demon lord. */
    boolean isDemonLordSeed();

    void setDemonLordSeed(boolean demonLordSeed);

    /** Carries the egg that can awaken into a true hero. */
    boolean isHeroEgg();

    void setHeroEgg(boolean heroEgg);

    /** Ticks left of a running harvest festival gift (0 when none runs). */
    int getHarvestGiftTick();

    /** Seconds a summoned entity has left before it returns (0 when not summoned). */
    int getSummonedSecond();

    void setSummonedSecond(int seconds);

    /** Ticks of sleep mode left (0 when awake). */
    int getSleepModeTime();

    void setSkippingEPDrop(boolean skipping);

    void setSpawnType(net.minecraft.world.entity.MobSpawnType spawnType);

    /** Marks the storage changed, so the host sends it to clients. */
    void markDirty();
}
