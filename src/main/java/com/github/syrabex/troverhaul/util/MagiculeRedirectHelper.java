/*
 * Lets a player's magicule costs be paid from another player's pool. The payer is either a family
 * owner whose Carnation grants mana sharing to this member, or a master whose slotted Sentient
 * Being skill covers a subordinate within share range. The try* entry points return null when no
 * sharing applies, so the caller charges normally. Otherwise they return a Boolean, where false
 * means handled and true means nobody could pay, or a Double giving the amount still lacking.
 * Every try* path checks the family link before sentient sharing. The redirect* methods instead
 * lend the master's magicule to the subordinate and queue a reconcile that refunds the unspent
 * part, tracked in a shared map keyed by subordinate UUID.
 */
package com.github.syrabex.troverhaul.util;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.extra.FamilySkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.SentientBeingSkill;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MagiculeRedirectHelper {

    /**
     * Maps a subordinate's UUID to its outstanding loan. An entry blocks a second redirect and
     * makes the tryGlobal* methods stand aside until reconcile removes it.
     */
    private static final Map<UUID, RedirectState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Maps a subordinate's UUID to the game time of its last redirected still-consume, which
     * wasStillConsumeHandledThisTick compares against the current time.
     */
    private static final Map<UUID, Long> STILL_CONSUME_TICKS = new ConcurrentHashMap<>();

    private MagiculeRedirectHelper() {}

    /**
     * Passes no active skill, so the regeneration test falls back to the subordinate's toggled
     * regeneration skills.
     */
    public static Boolean tryDirectSentientBeingCharge(LivingEntity caster, double cost) {
        return tryDirectSentientBeingCharge(caster, cost, null);
    }

    /**
     * Charges the cost all-or-nothing through chargePayerThenCaster: the family owner or Sentient
     * Being master pays first, then the caster. False means handled and true means neither could
     * pay. Null means sharing does not apply, for example when the caster is not a player, the
     * call is client-side, there is no valid master, the master is out of range, or the master has
     * no slotted Sentient Being.
     */
    public static Boolean tryDirectSentientBeingCharge(LivingEntity caster, double cost, ManasSkillInstance activeSkill) {
        if (!(caster instanceof Player subordinate)) {
            return null;
        } else if (subordinate.level().isClientSide) {
            return null;
        } else if (subordinate.isCreative()) {
            // Creative mode and a non-positive cost both count as handled with nothing taken.
            return false;
        } else if (cost <= 0.0D) {
            return false;
        } else {
            FamilyManaLink familyLink = resolveFamilyManaLink(subordinate);
            if (familyLink != null) {
                return chargePayerThenCaster(familyLink.owner(), subordinate, cost);
            } else {
                LivingEntity owner = SubordinateHelper.getSubordinateOwner(subordinate);
                if (!(owner instanceof ServerPlayer master)) {
                    return null;
                } else if (!SubordinateHelper.isSubordinate(master, subordinate)) {
                    return null;
                } else if (!SentientBeingSkill.isWithinShareRange(master, subordinate)) {
                    return null;
                } else {
                    SkillStorage storage = SkillAPI.getSkillsFrom(master);
                    if (storage == null) {
                        return null;
                    } else {
                        Optional<ManasSkillInstance> sbOpt = storage.getSkill(SkillRegistry.SENTIENT_BEING.get());
                        if (sbOpt.isEmpty()) {
                            return null;
                        } else {
                            ManasSkillInstance sbInstance = sbOpt.get();
                            if (!(sbInstance.getSkill() instanceof SentientBeingSkill sbSkill)) {
                                return null;
                            } else {
                                boolean inSlot = sbSkill.isInSlot(master);
                                if (!inSlot) {
                                    return null;
                                } else {
                                    // Sharing is allowed if the master has mastered Sentient
                                    // Being, or if it is toggled and a regeneration skill is
                                    // involved.
                                    boolean masteredShare = sbInstance.isMastered(master);
                                    boolean regenShare;
                                    // With an active skill, only that skill's identity decides.
                                    // Without one, any of the three regeneration skills toggled on
                                    // the subordinate qualifies.
                                    if (activeSkill != null) {
                                        regenShare = sbInstance.isToggled() && isRegenerationSkill(activeSkill.getSkill());
                                    } else {
                                        regenShare = sbInstance.isToggled() && (SkillUtils.isSkillToggled(subordinate, CommonSkills.SELF_REGENERATION.get()) || SkillUtils.isSkillToggled(subordinate, ExtraSkills.ULTRASPEED_REGENERATION.get()) || SkillUtils.isSkillToggled(subordinate, ExtraSkills.INFINITE_REGENERATION.get()));
                                    }

                                    return !masteredShare && !regenShare ? null : chargePayerThenCaster(master, subordinate, cost);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the aura from the caster and the magicule from the sharing master. It returns false
     * when the master paid and null for every other sentient case, so the caller then charges
     * normally. The family path can also return true when neither party could pay.
     */
    public static Boolean tryGlobalSentientBeingEnergyCharge(LivingEntity caster, double auraCost, double magiculeCost) {
        if (!(caster instanceof Player player)) {
            return null;
        } else if (!player.level().isClientSide && !player.isCreative() && !player.hasInfiniteMaterials()) {
            if (magiculeCost <= 0.0D) {
                return null;
            } else if (isRedirectActive(player)) {
                return null;
            } else {
                FamilyManaLink familyLink = resolveFamilyManaLink(player);
                if (familyLink != null) {
                    return tryFamilyEnergyCharge(player, familyLink.owner(), auraCost, magiculeCost);
                } else {
                    ServerPlayer payer = resolveSentientSharingPayer(player);
                    if (payer != null && payer != player) {
                        // Both affordability checks run before anything is drained, so a failed
                        // check leaves both pools unchanged.
                        if (!hasExactMagicule(payer, magiculeCost)) {
                            return null;
                        } else if (auraCost > 0.0D && !hasExactAura(player, auraCost)) {
                            return null;
                        } else {
                            double casterMp = TensuraPlayerCapability.getMagicule(player);
                            // Sharing only applies when the caster cannot cover the magicule
                            // alone. For example, casterMp 80 against a cost of 50 returns null
                            // and the caster pays.
                            if (casterMp >= magiculeCost) {
                                return null;
                            } else if (auraCost > 0.0D && !drainAuraExact(player, auraCost)) {
                                return null;
                            } else if (!drainMagiculeExact(payer, magiculeCost)) {
                                if (auraCost > 0.0D) {
                                    addAura(player, auraCost);
                                }

                                return null;
                            } else {
                                return false;
                            }
                        }
                    } else {
                        return null;
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Magicule-only counterpart of the energy charge. It returns the amount still lacking, or null
     * to let the caller consume normally. The remain argument is a floor that the caster's own
     * pool should keep.
     */
    public static Double tryGlobalSentientBeingMagiculeConsume(LivingEntity caster, double magiculeCost, double remain) {
        if (!(caster instanceof Player player)) {
            return null;
        } else if (!player.level().isClientSide && !player.isCreative() && !player.hasInfiniteMaterials()) {
            if (magiculeCost <= 0.0D) {
                return null;
            } else if (isRedirectActive(player)) {
                return null;
            } else {
                FamilyManaLink familyLink = resolveFamilyManaLink(player);
                if (familyLink != null) {
                    return consumeFamilyMagicule(player, familyLink.owner(), magiculeCost, remain);
                } else {
                    double casterMp = TensuraPlayerCapability.getMagicule(player);
                    // For example, casterMp 100, cost 60 and remain 30 leave 40, which is at least
                    // 30, so no sharing takes place.
                    if (casterMp - magiculeCost >= remain) {
                        return null;
                    } else {
                        ServerPlayer payer = resolveSentientSharingPayer(player);
                        // The master must cover the whole cost, and 0.0 reports that nothing is
                        // lacking. Unlike the family path, this path never gives partial help.
                        if (payer != null && payer != player && hasExactMagicule(payer, magiculeCost)) {
                            return drainMagiculeExact(payer, magiculeCost) ? 0.0D : null;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } else {
            return null;
        }
    }

    public static boolean isRedirectActive(Player player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    /**
     * Per-tick drain split across the payer first and then the subordinate, taking whatever each
     * has. For example, an amount of 100 with the payer holding 60 and the subordinate 30 empties
     * both and returns 10 lacking. Creative mode or a non-positive amount returns 0.0, and null
     * means sharing does not apply.
     */
    public static Double tryDirectSentientBeingStillConsume(LivingEntity caster, double amount) {
        if (!(caster instanceof Player subordinate)) {
            return null;
        } else if (subordinate.level().isClientSide) {
            return null;
        } else if (subordinate.isCreative()) {
            return 0.0D;
        } else if (amount <= 0.0D) {
            return 0.0D;
        } else {
            FamilyManaLink familyLink = resolveFamilyManaLink(subordinate);
            if (familyLink != null) {
                double remaining = amount;
                remaining -= drainMagiculePartial(familyLink.owner(), remaining);
                if (remaining > 0.0D) {
                    remaining -= drainMagiculePartial(subordinate, remaining);
                }

                double lacked = Math.max(0.0D, remaining);
                // Records the current game time so wasStillConsumeHandledThisTick can report that
                // this tick's drain was already taken.
                STILL_CONSUME_TICKS.put(subordinate.getUUID(), subordinate.level().getGameTime());
                return lacked;
            } else {
                LivingEntity owner = SubordinateHelper.getSubordinateOwner(subordinate);
                if (!(owner instanceof ServerPlayer master)) {
                    return null;
                } else if (!SubordinateHelper.isSubordinate(master, subordinate)) {
                    return null;
                } else if (!SentientBeingSkill.isWithinShareRange(master, subordinate)) {
                    return null;
                } else {
                    SkillStorage storage = SkillAPI.getSkillsFrom(master);
                    if (storage == null) {
                        return null;
                    } else {
                        Optional<ManasSkillInstance> sbOpt = storage.getSkill(SkillRegistry.SENTIENT_BEING.get());
                        if (sbOpt.isEmpty()) {
                            return null;
                        } else {
                            ManasSkillInstance sbInstance = sbOpt.get();
                            if (!(sbInstance.getSkill() instanceof SentientBeingSkill sbSkill)) {
                                return null;
                            } else if (!sbSkill.isInSlot(master)) {
                                return null;
                            } else {
                                boolean masteredShare = sbInstance.isMastered(master);
                                // This path has no active-skill variant, so the regeneration share
                                // always looks at the subordinate's toggled regeneration skills.
                                boolean regenShare = sbInstance.isToggled() && (SkillUtils.isSkillToggled(subordinate, CommonSkills.SELF_REGENERATION.get()) || SkillUtils.isSkillToggled(subordinate, ExtraSkills.ULTRASPEED_REGENERATION.get()) || SkillUtils.isSkillToggled(subordinate, ExtraSkills.INFINITE_REGENERATION.get()));
                                if (!masteredShare && !regenShare) {
                                    return null;
                                } else {
                                    double remaining = amount;
                                    remaining -= drainMagiculePartial(master, remaining);
                                    if (remaining > 0.0D) {
                                        remaining -= drainMagiculePartial(subordinate, remaining);
                                    }

                                    double lacked = Math.max(0.0D, remaining);
                                    STILL_CONSUME_TICKS.put(subordinate.getUUID(), subordinate.level().getGameTime());
                                    return lacked;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only if a still-consume was recorded for this player at the current game time. Stale
     * stamps are dropped with remove(key, value), so a stamp written for a newer tick between the
     * get and the remove survives.
     */
    public static boolean wasStillConsumeHandledThisTick(LivingEntity entity) {
        if (entity instanceof Player player && player.level() != null) {
            Long tick = STILL_CONSUME_TICKS.get(player.getUUID());
            if (tick == null) {
                return false;
            } else {
                long now = player.level().getGameTime();
                if (tick == now) {
                    return true;
                } else {
                    if (tick < now) {
                        STILL_CONSUME_TICKS.remove(player.getUUID(), tick);
                    }

                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * All-or-nothing charge: the payer pays the whole amount, otherwise the caster pays the whole
     * amount, and the cost is never split. It returns false when someone paid, or when the amount
     * is non-positive or the caster is creative, and true when neither could pay. For example,
     * with an amount of 50, a payer holding 40 and a caster holding 60, the payer's drain fails,
     * the caster ends at 10 and the result is false.
     */
    public static boolean chargePayerThenCaster(ServerPlayer payer, Player caster, double amount) {
        if (amount <= 0.0D) {
            return false;
        } else if (caster != null && caster.isCreative()) {
            return false;
        } else if (drainMagiculeExact(payer, amount)) {
            return false;
        } else {
            return caster == null || !drainMagiculeExact(caster, amount);
        }
    }

    /**
     * Checks and takes the caster's aura before the magicule. If the magicule charge fails, the
     * aura is refunded and the lack message is shown. True means failure.
     */
    private static Boolean tryFamilyEnergyCharge(Player caster, ServerPlayer payer, double auraCost, double magiculeCost) {
        if (auraCost > 0.0D && !hasExactAura(caster, auraCost)) {
            return null;
        } else if (auraCost > 0.0D && !drainAuraExact(caster, auraCost)) {
            return null;
        } else {
            boolean out = chargePayerThenCaster(payer, caster, magiculeCost);
            if (out && auraCost > 0.0D) {
                addAura(caster, auraCost);
            }

            if (out) {
                sendLackMagiculeMessage(caster);
            }

            return out;
        }
    }

    /**
     * Drains the payer partially, then the caster down to remain. For example, with a cost of 100,
     * a payer holding 70, a caster holding 50 and remain 20, the payer drops to 0 leaving 30 owed.
     * The caster gives the 30 above its floor and ends at 20, so nothing is lacking. Any shortfall
     * triggers the lack message.
     */
    private static Double consumeFamilyMagicule(Player caster, ServerPlayer payer, double magiculeCost, double remain) {
        double remaining = magiculeCost;
        remaining -= drainMagiculePartial(payer, remaining);
        if (remaining > 0.0D) {
            remaining -= drainMagiculePartial(caster, remaining, remain);
        }

        double lacked = Math.max(0.0D, remaining);
        if (lacked > 0.0D) {
            sendLackMagiculeMessage(caster);
        }

        return lacked;
    }

    /**
     * Returns a link only if the caster has the family skill, the resolved owner is another player
     * with a usable Carnation, the caster is a member of it, and that member's settings enable
     * mana.
     */
    private static FamilyManaLink resolveFamilyManaLink(Player caster) {
        SkillStorage storage = SkillAPI.getSkillsFrom(caster);
        if (storage == null) {
            return null;
        } else {
            Optional<ManasSkillInstance> familyOpt = storage.getSkill(SkillRegistry.FAMILY.get());
            if (familyOpt.isEmpty()) {
                return null;
            } else {
                ServerPlayer familyOwner = FamilySkill.resolveOwner(caster, familyOpt.get());
                // A player resolved as their own family owner gets no link.
                if (familyOwner != null && familyOwner != caster) {
                    if (!CarnationSkill.hasUsableCarnation(familyOwner)) {
                        return null;
                    } else {
                        Optional<ManasSkillInstance> ownerCarnation = CarnationSkill.getCarnation(familyOwner);
                        if (!ownerCarnation.isEmpty() && FamilyData.isMember(ownerCarnation.get(), caster.getUUID())) {
                            FamilyData.Settings settings = FamilyData.settings(ownerCarnation.get(), caster.getUUID(), caster.getGameProfile().getName());
                            return settings.mana() ? new FamilyManaLink(familyOwner) : null;
                        } else {
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Returns the master only if the caster is its subordinate within share range and the master's
     * Sentient Being is slotted and toggled. Mastery alone is not enough here, unlike in the
     * direct paths.
     */
    private static ServerPlayer resolveSentientSharingPayer(Player caster) {
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(caster);
        return owner instanceof ServerPlayer master ? (!SubordinateHelper.isSubordinate(master, caster) ? null : (!SentientBeingSkill.isWithinShareRange(master, caster) ? null : (hasSentientSharingEnabled(master) ? master : null))) : null;
    }

    private static boolean hasSentientSharingEnabled(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return false;
        } else {
            Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.SENTIENT_BEING.get());
            if (opt.isEmpty()) {
                return false;
            } else {
                ManasSkillInstance instance = opt.get();
                return instance.getSkill() instanceof SentientBeingSkill skill ? skill.isInSlot(player) && instance.isToggled() : false;
            }
        }
    }

    /**
     * Lends exactly the cost from the payer and fails unless the whole amount could be taken.
     */
    public static boolean redirectSkillCost(ServerPlayer payer, Player caster, double cost) {
        return redirectInternal(payer, caster, cost, true);
    }

    /**
     * Lends the payer's entire current pool, and reconcile returns whatever the caster does not
     * spend.
     */
    public static boolean redirectSkillTick(ServerPlayer payer, Player caster) {
        double reserve = TensuraPlayerCapability.getMagicule(payer);
        return redirectInternal(payer, caster, reserve, false);
    }

    /**
     * Forwards to redirectSkillCost under master and subordinate naming. redirectTick likewise
     * forwards to redirectSkillTick.
     */
    public static boolean redirectFixedCost(ServerPlayer master, Player subordinate, double cost) {
        return redirectSkillCost(master, subordinate, cost);
    }

    public static boolean redirectTick(ServerPlayer master, Player subordinate) {
        return redirectSkillTick(master, subordinate);
    }

    /**
     * Moves up to reserve magicule from the master into the subordinate and schedules reconcile.
     * It returns true when the loan is in place, or for a creative subordinate, where nothing
     * moves. It returns false otherwise, with any drained magicule given back.
     */
    private static boolean redirectInternal(ServerPlayer master, Player subordinate, double reserve, boolean requireFull) {
        if (subordinate.isCreative()) {
            return true;
        } else if (reserve <= 0.0D) {
            return false;
        } else {
            UUID key = subordinate.getUUID();
            // Only one loan per subordinate can be open at a time, so a second call fails until
            // reconcile clears the entry.
            if (ACTIVE.containsKey(key)) {
                return false;
            } else {
                double subBefore = TensuraPlayerCapability.getMagicule(subordinate);
                double reserved = drainMagiculePartial(master, reserve);
                // Accepts when something was drained and, if requireFull is set, when the drain is
                // within 1e-6 of reserve to absorb floating error. For example, a reserve of 50
                // with the master holding 49.5 fails, and the 49.5 is added back.
                if (!(reserved <= 0.0D) && (!requireFull || !(reserved + 1.0E-6D < reserve))) {
                    // putIfAbsent covers a concurrent registration after the containsKey check. If
                    // another thread registered first, this drain is refunded.
                    if (ACTIVE.putIfAbsent(key, new RedirectState(subBefore, reserved)) != null) {
                        addMagicule(master, reserved);
                        return false;
                    } else {
                        TensuraPlayerCapability.setMagicule(subordinate, subBefore + reserved);
                        TensuraPlayerCapability.sync(subordinate);
                        MinecraftServer server = subordinate.getServer();
                        // Without a server, reconcile cannot be queued, so the credit, the ACTIVE
                        // entry and the master's drain are all undone.
                        if (server == null) {
                            ACTIVE.remove(key);
                            TensuraPlayerCapability.setMagicule(subordinate, subBefore);
                            TensuraPlayerCapability.sync(subordinate);
                            addMagicule(master, reserved);
                            return false;
                        } else {
                            // Reconcile is deferred through the server's task queue rather than
                            // run inline, so whatever the subordinate spends in between is what
                            // reconcile measures.
                            server.tell(new TickTask(server.getTickCount(), () -> reconcile(master, subordinate)));
                            return true;
                        }
                    }
                } else {
                    if (reserved > 0.0D) {
                        addMagicule(master, reserved);
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Settles a loan: spent = subBefore + reserved − subAfter. The unspent part goes back to the
     * master, and the subordinate is set to min(subBefore, subAfter). For example, with subBefore
     * 20, reserved 100 and subAfter 70, spent is 50, the refund is 50 and the subordinate returns
     * to 20. If subAfter is 10, spent is 110, the refund is 0 and the subordinate keeps 10, having
     * covered the extra 10 itself.
     */
    private static void reconcile(ServerPlayer master, Player subordinate) {
        UUID key = subordinate.getUUID();
        RedirectState state = ACTIVE.remove(key);
        if (state != null) {
            double subAfter = TensuraPlayerCapability.getMagicule(subordinate);
            double spent = Math.max(0.0D, state.subBefore + state.reserved - subAfter);
            double refund = Math.max(0.0D, state.reserved - spent);
            TensuraPlayerCapability.setMagicule(subordinate, Math.min(state.subBefore, subAfter));
            TensuraPlayerCapability.sync(subordinate);
            if (refund > 0.0D) {
                addMagicule(master, refund);
            }

        }
    }

    /**
     * Takes min(current, amount) and returns what was taken. It returns 0 for an empty pool, a
     * non-positive amount or an absent capability. A ServerPlayer argument binds to this overload,
     * and the one-element array lets the lambda report its result.
     */
    private static double drainMagiculePartial(ServerPlayer player, double amount) {
        double[] drained = new double[]{0.0D};
        if (amount <= 0.0D) {
            return 0.0D;
        } else {
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                double cur = cap.getMagicule();
                if (cur <= 0.0D) {
                    return;
                }

                double use = Math.min(cur, amount);
                cap.setMagicule(cur - use);
                TensuraPlayerCapability.sync(player);
                drained[0] = use;
            });
            return drained[0];
        }
    }

    private static double drainMagiculePartial(Player player, double amount) {
        double[] drained = new double[]{0.0D};
        if (player != null && !(amount <= 0.0D)) {
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                double cur = cap.getMagicule();
                if (cur <= 0.0D) {
                    return;
                }

                double use = Math.min(cur, amount);
                cap.setMagicule(cur - use);
                TensuraPlayerCapability.sync(player);
                drained[0] = use;
            });
            return drained[0];
        } else {
            return 0.0D;
        }
    }

    /**
     * Like the other partial drains, but it never takes the pool below remain. For example, cur
     * 50, remain 20 and amount 40 takes 30.
     */
    private static double drainMagiculePartial(Player player, double amount, double remain) {
        double[] drained = new double[]{0.0D};
        if (player != null && !(amount <= 0.0D)) {
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                double cur = cap.getMagicule();
                double available = Math.max(0.0D, cur - remain);
                if (available <= 0.0D) {
                    return;
                }

                double use = Math.min(available, amount);
                cap.setMagicule(cur - use);
                TensuraPlayerCapability.sync(player);
                drained[0] = use;
            });
            return drained[0];
        } else {
            return 0.0D;
        }
    }

    private static boolean hasExactMagicule(Player player, double amount) {
        // Non-positive amounts always count as affordable.
        return amount <= 0.0D || TensuraPlayerCapability.getMagicule(player) >= amount;
    }

    private static boolean hasExactAura(Player player, double amount) {
        if (amount <= 0.0D) {
            return true;
        } else {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            return existence.getAura() >= amount;
        }
    }

    /**
     * All-or-nothing aura drain. It also returns false for a null player or a non-positive amount,
     * which is why callers test auraCost > 0 before treating false as a failure.
     */
    private static boolean drainAuraExact(Player player, double amount) {
        if (player != null && !(amount <= 0.0D)) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence.getAura() < amount) {
                return false;
            } else {
                existence.setAura(existence.getAura() - amount);
                existence.markDirty();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Refunded aura is capped at the player's MAX_AURA attribute value.
     */
    private static void addAura(Player player, double amount) {
        if (player != null && !(amount <= 0.0D)) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double max = player.getAttributeValue(TensuraAttributes.MAX_AURA);
            existence.setAura(Math.min(max, existence.getAura() + amount));
            existence.markDirty();
        }
    }

    /**
     * Adds magicule without any upper clamp. It is used here to return drained amounts.
     */
    private static void addMagicule(ServerPlayer player, double amount) {
        if (!(amount <= 0.0D)) {
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                cap.setMagicule(cap.getMagicule() + amount);
                TensuraPlayerCapability.sync(player);
            });
        }
    }

    /**
     * All-or-nothing: the pool is unchanged and the result is false unless the current value is at
     * least the amount.
     */
    private static boolean drainMagiculeExact(Player player, double amount) {
        if (player != null && !(amount <= 0.0D)) {
            boolean[] ok = new boolean[]{false};
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                double cur = cap.getMagicule();
                if (cur < amount) {
                    return;
                }

                cap.setMagicule(cur - amount);
                TensuraPlayerCapability.sync(player);
                ok[0] = true;
            });
            return ok[0];
        } else {
            return false;
        }
    }

    private static void sendLackMagiculeMessage(Player player) {
        // The true flag shows the red lack-of-magicule text on the action bar.
        player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
    }

    /**
     * subBefore is the subordinate's pool before the loan was credited, and reserved is what the
     * master gave up.
     */
    private record RedirectState(double subBefore, double reserved) {}

    /**
     * Marks that a family owner pays for this caster.
     */
    private record FamilyManaLink(ServerPlayer owner) {}


    /**
     * Identity comparison against the three registered regeneration skills. Null yields false.
     */
    private static boolean isRegenerationSkill(ManasSkill skill) {
        if (skill == null) return false;
        return skill == CommonSkills.SELF_REGENERATION.get()
                || skill == ExtraSkills.ULTRASPEED_REGENERATION.get()
                || skill == ExtraSkills.INFINITE_REGENERATION.get();
    }
}
