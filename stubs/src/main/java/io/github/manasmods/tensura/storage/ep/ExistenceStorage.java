// Stand-in for Tensura's existence storage: the field-backed IExistence attached to each living entity.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public class ExistenceStorage implements IExistence {
    private double ep;
    private double magicule;
    private double aura;
    private double spiritualHealth;
    private UUID temporaryOwner;
    private UUID permanentOwner;
    private boolean spiritualForm;
    private io.github.manasmods.tensura.storage.Alignment alignment = io.github.manasmods.tensura.storage.Alignment.NEUTRAL;
    private boolean trueDemonLord;
    private boolean trueHero;
    private boolean demonLordSeed;
    private boolean heroEgg;
    private int harvestGiftTick;
    private UUID summoner;
    private int summonedSecond;
    private int sleepModeTime;

    @Override
    public double getEP() {
        return ep;
    }

    @Override
    public void setEP(double ep) {
        this.ep = ep;
    }

    @Override
    public double getMagicule() {
        return magicule;
    }

    @Override
    public void setMagicule(double magicule) {
        this.magicule = magicule;
    }

    @Override
    public double getAura() {
        return aura;
    }

    @Override
    public void setAura(double aura) {
        this.aura = aura;
    }

    @Override
    public double getSpiritualHealth() {
        return spiritualHealth;
    }

    @Override
    public void setSpiritualHealth(double spiritualHealth) {
        this.spiritualHealth = spiritualHealth;
    }

    @Override
    public UUID getTemporaryOwner() {
        return temporaryOwner;
    }

    @Override
    public void setTemporaryOwner(UUID owner) {
        this.temporaryOwner = owner;
    }

    @Override
    public UUID getPermanentOwner() {
        return permanentOwner;
    }

    @Override
    public void setPermanentOwner(UUID owner) {
        this.permanentOwner = owner;
    }

    @Override
    public boolean isSpiritualForm() {
        return spiritualForm;
    }

    /**
     * The value is dropped in this stub; the host's storage keeps it.
     */
    @Override
    public void setBlessed(boolean blessed) {
    }

    /**
     * Empty here, so nothing reaches clients, unlike the host.
     */
    @Override
    public void markDirty() {
    }

    @Override
    public io.github.manasmods.tensura.storage.Alignment getAlignment() {
        return this.alignment;
    }

    @Override
    public void setAlignment(io.github.manasmods.tensura.storage.Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public boolean isTrueDemonLord() {
        return this.trueDemonLord;
    }

    @Override
    public void setTrueDemonLord(boolean trueDemonLord) {
        this.trueDemonLord = trueDemonLord;
    }

    @Override
    public boolean isTrueHero() {
        return this.trueHero;
    }

    @Override
    public void setTrueHero(boolean trueHero) {
        this.trueHero = trueHero;
    }

    @Override
    public boolean isDemonLordSeed() {
        return this.demonLordSeed;
    }

    @Override
    public void setDemonLordSeed(boolean demonLordSeed) {
        this.demonLordSeed = demonLordSeed;
    }

    @Override
    public boolean isHeroEgg() {
        return this.heroEgg;
    }

    @Override
    public void setHeroEgg(boolean heroEgg) {
        this.heroEgg = heroEgg;
    }

    @Override
    public int getHarvestGiftTick() {
        return this.harvestGiftTick;
    }

    @Override
    public UUID getSummoner() {
        return this.summoner;
    }

    @Override
    public void setSummoner(UUID summoner) {
        this.summoner = summoner;
    }

    @Override
    public int getSummonedSecond() {
        return summonedSecond;
    }

    @Override
    public void setSummonedSecond(int seconds) {
        this.summonedSecond = seconds;
    }

    @Override
    public int getSleepModeTime() {
        return sleepModeTime;
    }

    /**
     * Ignored here, as is the spawn type below; the host records both.
     */
    @Override
    public void setSkippingEPDrop(boolean skipping) {
    }

    @Override
    public void setSpawnType(net.minecraft.world.entity.MobSpawnType spawnType) {
    }
}
