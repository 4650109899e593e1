/*
 * Holds the default tuning numbers for the skills, with one header comment per skill group: learn
 * and obtaining EP costs, mastery caps, activation costs, cooldowns, durations, ranges, chances
 * and ratios. It keeps no state and has no methods, and every member is a public static final int,
 * double or boolean. Each field is a compile-time constant, so the Java compiler copies its value
 * into every class that reads it, and an edited value only reaches classes that are recompiled.
 * Several skills have fields with equal values, but each is a separate constant, so editing one
 * never changes another.
 */
package com.github.syrabex.troverhaul.config;

public final class SkillDefaults {
    // Amalthea.
    public static final double AMALTHEA_COST = 20000.0D;
    /**
     * The learn cost and the obtaining EP cost are both 500000, twenty-five times the 20000
     * activation cost above.
     */
    public static final double AMALTHEA_LEARN_COST = 500000.0D;
    /**
     * Mastery caps in this class run from 600, for Family and Transmit, up to 6000; Amalthea sits
     * with Asmodeus, Mammon and Rex at 5000.
     */
    public static final int AMALTHEA_MAX_MASTERY = 5000;
    public static final double AMALTHEA_OBTAINING_EP_COST = 500000.0D;

    // Manipulator: controlled-entity commands, remote observation, and transmission.
    public static final double MANIPULATOR_LEARN_COST = 150000.0D;
    public static final int MANIPULATOR_MAX_MASTERY = 1200;
    public static final double MANIPULATOR_CONTROL_COST = 300.0D;
    public static final double MANIPULATOR_REMOTE_VIEW_COST = 1000.0D;
    /**
     * Remote viewing costs twice as much as transmitting (1000 against 500), and its cooldown is
     * six times longer (30 against 5).
     */
    public static final int MANIPULATOR_REMOTE_VIEW_COOLDOWN = 30;
    /**
     * These transmit values, a cost of 500 and a cooldown of 5, match TRANSMIT_COST and
     * TRANSMIT_COOLDOWN further down, but the fields are distinct and must each be edited to stay
     * equal.
     */
    public static final double MANIPULATOR_TRANSMIT_COST = 500.0D;
    public static final int MANIPULATOR_TRANSMIT_COOLDOWN = 5;
    /**
     * The 10000 range equals SENTIENT_BEING_SUBORDINATE_RANGE, but the two are independent
     * constants.
     */
    public static final double MANIPULATOR_RANGE_BLOCKS = 10000.0D;

    // Sentient Being: buffs to subordinates.
    public static final double SENTIENT_BEING_LEARN_COST = 65000.0D;
    public static final int SENTIENT_BEING_MAX_MASTERY = 1000;
    public static final int SENTIENT_BEING_BASE_COOLDOWN = 15;
    /**
     * Both cooldowns are 15, so a caller that picks one by mastery state gets the same number
     * either way.
     */
    public static final int SENTIENT_BEING_MASTERED_COOLDOWN = 15;
    /**
     * Read as a rate per 1000 EP, 100 is one tenth, so a subordinate holding 50000 EP works out to
     * 5000.
     */
    public static final double SENTIENT_BEING_BUFF_COST_PER_THOUSAND_EP = 100.0D;
    /**
     * At the 20 ticks per second implied by the Asmodeus 72000-tick hour, 1200 ticks is 60
     * seconds.
     */
    public static final int SENTIENT_BEING_BUFF_DURATION_TICKS = 1200;
    public static final double SENTIENT_BEING_SUBORDINATE_RANGE = 10000.0D;

    // Scavenger: hit EP drain, item EP, and skill salvage.
    public static final double SCAVENGER_LEARN_COST = 100000.0D;
    public static final int SCAVENGER_MAX_MASTERY = 1500;
    /**
     * A ratio of 0.25 keeps one quarter of the mastery value it multiplies.
     */
    public static final double SCAVENGER_COPIED_MASTERY_RATIO = 0.25D;
    public static final double SCAVENGER_HIT_DRAIN_MIN = 25.0D;
    public static final double SCAVENGER_HIT_DRAIN_MAX = 1000.0D;
    /**
     * With a 0.01 ratio, the 25 floor and the 1000 ceiling match base values of 2500 and 100000;
     * for example, 0.01 of 50000 is 500, which lies between them.
     */
    public static final double SCAVENGER_HIT_DRAIN_RATIO = 0.01D;
    public static final double SCAVENGER_ITEM_DURABILITY_EP = 8.0D;
    /**
     * At 8 per durability point, one enchantment worth 500 equals 62.5 durability points.
     */
    public static final double SCAVENGER_ITEM_ENCHANTMENT_EP = 500.0D;
    /**
     * Rarity values climb 250, 750, 2000 and 4000, so an epic item counts as much as sixteen
     * common ones under these defaults.
     */
    public static final double SCAVENGER_ITEM_RARITY_EP_COMMON = 250.0D;
    public static final double SCAVENGER_ITEM_RARITY_EP_UNCOMMON = 750.0D;
    public static final double SCAVENGER_ITEM_RARITY_EP_RARE = 2000.0D;
    public static final double SCAVENGER_ITEM_RARITY_EP_EPIC = 4000.0D;
    /**
     * A ratio of 0.5 halves the acquire cost it scales.
     */
    public static final double SCAVENGER_SKILL_ACQUIRE_COST_RATIO = 0.5D;
    /**
     * The unique ratio of 0.1 is less than half of the 0.25 copied ratio above.
     */
    public static final double SCAVENGER_UNIQUE_MASTERY_RATIO = 0.1D;
    public static final int SCAVENGER_CONSUME_COOLDOWN = 5;

    // Planner: plan entries, presets, and learning speed bonus.
    public static final double PLANNER_LEARN_COST = 50000.0D;
    public static final int PLANNER_MAX_MASTERY = 1000;
    public static final int PLANNER_MAX_PLAN_ENTRIES = 16;
    public static final int PLANNER_PRESET_COUNT = 5;
    /**
     * The preset cooldown of 5 is a quarter of the unmastered plan cooldown of 20.
     */
    public static final int PLANNER_PRESET_COOLDOWN = 5;
    public static final int PLANNER_PLAN_COOLDOWN = 20;
    /**
     * Mastery halves the plan cooldown from 20 to 10.
     */
    public static final int PLANNER_PLAN_COOLDOWN_MASTERED = 10;
    public static final double PLANNER_PLAN_COST_MULTIPLIER = 2.0D;
    /**
     * For a base cost of 1000, the 2.0 multiplier gives 2000 and the mastered 1.5 gives 1500.
     */
    public static final double PLANNER_PLAN_COST_MULTIPLIER_MASTERED = 1.5D;
    /**
     * The Planner chant bonus of 1000 is close to the Manufacturer bonus of 1023 but not equal to
     * it.
     */
    public static final double PLANNER_CHANT_SPEED_BONUS = 1000.0D;
    public static final double PLANNER_LEARNING_BONUS = 5.0D;
    /**
     * At 20 ticks per second, 40 ticks is 2 seconds.
     */
    public static final int PLANNER_HELD_ENTRY_TICKS = 40;
    // Projectile dodge chance, with a higher value once mastered.
    public static final double PLANNER_PROJECTILE_DODGE_CHANCE = 5.0D;
    /**
     * Mastery doubles the dodge chance from 5.0 to 10.0.
     */
    public static final double PLANNER_PROJECTILE_DODGE_CHANCE_MASTERED = 10.0D;

    // Manufacturer: created and altered magic.
    public static final double MANUFACTURER_LEARN_COST = 100000.0D;
    public static final int MANUFACTURER_MAX_MASTERY = 1000;
    public static final double MANUFACTURER_ANALYST_MASTERY_RATIO = 0.5D;
    public static final int MANUFACTURER_ANALYST_CREATED_MAGIC_REQUIREMENT = 5;
    /**
     * At 20 per creation, 1000 divided by 20 means 50 creations fill the 1000 cap from zero.
     */
    public static final int MANUFACTURER_CREATION_MASTERY_GAIN = 20;
    public static final double MANUFACTURER_ALTERED_MAGIC_COST_MULTIPLIER = 0.5D;
    public static final double MANUFACTURER_ALTERED_MAGIC_COOLDOWN_MULTIPLIER = 0.5D;
    /**
     * Altered magic halves both cost and cooldown, while a 0.75 multiplier keeps three quarters of
     * a non-created magic's cost.
     */
    public static final double MANUFACTURER_NON_CREATED_MAGIC_COST_MULTIPLIER = 0.75D;
    public static final double MANUFACTURER_CHANT_SPEED_BONUS = 1023.0D;
    public static final double MANUFACTURER_RESISTANCE_DEGRADATION = 1.0D;

    // Awakener: spiritualization and crisis threshold.
    public static final double AWAKENER_LEARN_COST = 70000.0D;
    public static final int AWAKENER_MAX_MASTERY = 1000;
    public static final double AWAKENER_PASSIVE_COST = 10.0D;
    public static final double AWAKENER_SPIRITUALIZE_COST = 1500.0D;
    public static final int AWAKENER_COOLDOWN = 90;
    /**
     * Mastery halves the cooldown from 90 to 45, the same pair that Overcomer and Leader use in
     * their own fields.
     */
    public static final int AWAKENER_MASTERED_COOLDOWN = 45;
    /**
     * The threshold is a fraction below 1; for example, 0.35 of 40 is 14.
     */
    public static final double AWAKENER_CRISIS_THRESHOLD = 0.35D;

    // Overcomer: healing and mastered cooldown.
    public static final double OVERCOMER_LEARN_COST = 80000.0D;
    public static final int OVERCOMER_MAX_MASTERY = 1000;
    public static final double OVERCOMER_HEAL_COST = 1200.0D;
    public static final int OVERCOMER_COOLDOWN = 90;
    public static final int OVERCOMER_MASTERED_COOLDOWN = 45;

    // Family: aid, teleport, and spirit sustain.
    public static final double FAMILY_LEARN_COST = 0.0D;
    /**
     * The 0.0 learn cost above makes Family the only group in this class whose learn cost is zero.
     */
    public static final int FAMILY_MAX_MASTERY = 600;
    public static final double FAMILY_REQUEST_AID_COST = 1000.0D;
    public static final double FAMILY_TELEPORT_COST = 1200.0D;
    public static final double FAMILY_SPIRIT_SUSTAIN_DRAIN_BUFFER = 3.0D;
    /**
     * At 0.85 efficiency, 1000 EP moved delivers 850.
     */
    public static final double FAMILY_SPIRIT_SUSTAIN_EFFICIENCY = 0.85D;
    public static final double FAMILY_SPIRIT_SUSTAIN_OWNER_RESERVE_RATIO = 0.10D;
    /**
     * The target reserve ratio of 0.05 is half the owner ratio of 0.10; for pools of 100000 EP
     * these come to 5000 and 10000.
     */
    public static final double FAMILY_SPIRIT_SUSTAIN_TARGET_RESERVE_RATIO = 0.05D;
    /**
     * The emergency cost of 2500 is two and a half times the 1000 aid request cost.
     */
    public static final double FAMILY_EMERGENCY_COST = 2500.0D;
    public static final int FAMILY_AID_COOLDOWN = 60;

    // Responder.
    public static final double RESPONDER_LEARN_COST = 75000.0D;
    public static final int RESPONDER_MAX_MASTERY = 1000;
    public static final double RESPONDER_COST = 1500.0D;
    public static final int RESPONDER_COOLDOWN = 45;
    /**
     * Mastery cuts the cooldown from 45 to 20, a little under half.
     */
    public static final int RESPONDER_MASTERED_COOLDOWN = 20;

    // Leader.
    public static final double LEADER_LEARN_COST = 100000.0D;
    public static final int LEADER_MAX_MASTERY = 1500;
    public static final double LEADER_COST = 3000.0D;
    public static final int LEADER_COOLDOWN = 90;
    public static final int LEADER_MASTERED_COOLDOWN = 45;

    // Megalomania and Paranoia.
    public static final double MEGALOMANIA_LEARN_COST = 100000.0D;
    public static final int MEGALOMANIA_MAX_MASTERY = 1500;
    public static final double MEGALOMANIA_COST = 5000.0D;
    public static final double PARANOIA_LEARN_COST = 100000.0D;
    public static final int PARANOIA_MAX_MASTERY = 1500;
    /**
     * Megalomania and Paranoia hold identical values in separate fields, so a change to one leaves
     * the other as it is.
     */
    public static final double PARANOIA_COST = 5000.0D;

    // Portfolio.
    public static final double PORTFOLIO_LEARN_COST = 85000.0D;
    public static final int PORTFOLIO_MAX_MASTERY = 1000;

    // Transmit.
    public static final int TRANSMIT_MAX_MASTERY = 600;
    /**
     * Transmit has no learn cost field, unlike most groups.
     */
    public static final double TRANSMIT_COST = 500.0D;
    public static final int TRANSMIT_COOLDOWN = 5;

    // Supporter.
    public static final double SUPPORTER_LEARN_COST = 60000.0D;
    public static final int SUPPORTER_MAX_MASTERY = 1000;
    public static final double SUPPORTER_AURA_COST = 15.0D;

    // Looter.
    public static final double LOOTER_LEARN_COST = 60000.0D;
    public static final int LOOTER_MAX_MASTERY = 1000;
    public static final int LOOTER_SUMMON_COOLDOWN = 15;
    public static final double LOOTER_SUMMON_COST = 1500.0D;
    public static final int LOOTER_SWAP_COOLDOWN = 5;
    /**
     * A swap costs 1000 with a cooldown of 5, against 1500 and 15 for a summon.
     */
    public static final double LOOTER_SWAP_COST = 1000.0D;

    // Avenger.
    public static final int AVENGER_MAX_MASTERY = 1500;
    public static final double AVENGER_LEARN_COST = 100000.0D;
    public static final double AVENGER_BASE_STEAL_RATIO = 0.33D;
    /**
     * Mastery raises the steal ratio from 0.33, about a third, to 0.50, a half.
     */
    public static final double AVENGER_MASTERED_STEAL_RATIO = 0.50D;
    public static final double AVENGER_MASTERED_UNIQUE_CHANCE = 0.50D;
    public static final int AVENGER_BASE_COOLDOWN = 1200;
    /**
     * The mastered cooldown of 300 is a quarter of the base 1200.
     */
    public static final int AVENGER_MASTERED_COOLDOWN = 300;

    // Guide, Tempter and Asmodeus.
    public static final double GUIDE_LEARN_COST = 75000.0D;
    public static final int GUIDE_MAX_MASTERY = 1000;

    /**
     * At 2000, the Tempter learn cost is far below those of its neighbours and equals its own 2000
     * mastery cap in number.
     */
    public static final double TEMPTER_LEARN_COST = 2000.0D;
    public static final int TEMPTER_MAX_MASTERY = 2000;
    public static final double TEMPTER_DOMINATION_COST = 500.0D;
    /**
     * The mastered domination cost of 1000 is double the ordinary 500.
     */
    public static final double TEMPTER_DOMINATION_COST_MASTERED = 1000.0D;
    public static final int TEMPTER_DOMINATION_COOLDOWN = 20;
    public static final double TEMPTER_CHARM_COST = 150.0D;
    public static final int TEMPTER_CHARM_DURATION = 30;
    /**
     * Mastery doubles the charm duration from 30 to 60.
     */
    public static final int TEMPTER_CHARM_DURATION_MASTERED = 60;
    /**
     * Mental collapse costs 500000, more than three thousand times the 150 charm cost.
     */
    public static final double TEMPTER_MENTAL_COLLAPSE_COST = 500000.0D;
    public static final int TEMPTER_MENTAL_COLLAPSE_COOLDOWN = 300;

    // Tempter Domain.
    public static final int TEMPTER_DOMAIN_INITIAL_COST = 350;
    /**
     * The Domain initial cost above is declared int at 350, while this World cost is a double at
     * 5000; Java widens an int used with a double to double, but arithmetic between ints alone
     * stays integer.
     */
    public static final double TEMPTER_WORLD_INITIAL_COST = 5000.0D;
    public static final int TEMPTER_DOMAIN_DURATION_SECONDS = 8;
    public static final int TEMPTER_SOLICITATION_DURATION = 600;
    public static final int TEMPTER_SOLICITATION_COOLDOWN = 60;
    // World Domain drain per second.
    public static final double TEMPTER_WORLD_DRAIN_PER_SECOND = 20.0D;
    /**
     * Charged for the full 12 seconds at 20 per second, the World drain comes to 240 on top of its
     * 5000 initial cost.
     */
    public static final int TEMPTER_WORLD_DURATION_SECONDS = 12;

    public static final double ASMODEUS_LEARN_COST = 1500000.0D;
    public static final int ASMODEUS_MAX_MASTERY = 5000;
    /**
     * The obtaining EP cost of 5000000 is more than three times the 1500000 learn cost.
     */
    public static final double ASMODEUS_OBTAINING_EP_COST = 5000000.0D;
    public static final int ASMODEUS_INVIGORATE_COOLDOWN = 4;
    /**
     * Mastery halves the invigorate cooldown from 4 to 2.
     */
    public static final int ASMODEUS_INVIGORATE_MASTERED_COOLDOWN = 2;
    public static final double ASMODEUS_MEMORY_END_BASE_DRAIN = 0.02D;
    /**
     * The memory-end drain spans 0.02 to 0.10, a fivefold range.
     */
    public static final double ASMODEUS_MEMORY_END_MAX_DRAIN = 0.10D;
    public static final int ASMODEUS_REBIRTH_COOLDOWN = 60;
    public static final double ASMODEUS_REBIRTH_COST = 6000.0D;
    /**
     * A ratio of 0.50 keeps half.
     */
    public static final double ASMODEUS_REBIRTH_RESOURCE_RATIO = 0.50D;
    // 72000 ticks = 1 hour.
    public static final int ASMODEUS_REQUIRE_BONDED_SUBORDINATE_TICKS = 72000;
    public static final int ASMODEUS_REQUIRE_BONDED_SUBORDINATE_DEATHS = 1;
    public static final double ASMODEUS_BLESS_COST = 10000.0D;
    public static final int ASMODEUS_BLESS_COOLDOWN = 4;
    public static final double ASMODEUS_BLESS_RADIUS = 4.5D;
    /**
     * The bless range of 14 is a little over three times the 4.5 radius.
     */
    public static final double ASMODEUS_BLESS_RANGE = 14.0D;
    /**
     * At 20 ticks per second, 100 ticks is 5 seconds.
     */
    public static final int ASMODEUS_BLESS_TIME_TICKS = 100;
    /**
     * Asmodeus asks for 20 named subordinates, five fewer than the 25 Amaterasu asks for.
     */
    public static final int ASMODEUS_REQUIRE_NAMED_SUBORDINATES = 20;
    public static final int ASMODEUS_STORED_SOUL_LIMIT = 32;
    public static final double ASMODEUS_HP_COST = 50.0D;
    /**
     * Mastery halves the HP cost from 50 to 25.
     */
    public static final double ASMODEUS_HP_COST_MASTERED = 25.0D;
    public static final int ASMODEUS_DRAIN_COOLDOWN = 1;
    public static final double ASMODEUS_DRAIN_COST = 250.0D;
    /**
     * At 20 ticks per second, 300 ticks is 15 seconds, and the embrace duration of 160 ticks below
     * is 8 seconds.
     */
    public static final int ASMODEUS_DRAIN_DURATION_TICKS = 300;
    public static final double ASMODEUS_EMBRACE_COST = 900.0D;
    public static final int ASMODEUS_EMBRACE_DURATION_TICKS = 160;
    public static final double ASMODEUS_DRAIN_EP = 400.0D;
    /**
     * Drain and embrace share the same EP numbers, 400 and a mastered ratio of 0.01; for example,
     * 0.01 of 100000 is 1000.
     */
    public static final double ASMODEUS_DRAIN_EP_MASTERED_RATIO = 0.01D;
    public static final double ASMODEUS_EMBRACE_EP = 400.0D;
    public static final double ASMODEUS_EMBRACE_EP_MASTERED_RATIO = 0.01D;

    // Imitator: copied skills, temporary skills, and replicas.
    public static final double IMITATOR_LEARN_COST = 150000.0D;
    public static final int IMITATOR_MAX_MASTERY = 2000;
    public static final double IMITATOR_RECORD_COST = 1500.0D;
    public static final int IMITATOR_RECORD_COOLDOWN = 5;
    public static final double IMITATOR_TRANSFORM_COST = 2500.0D;
    public static final int IMITATOR_TRANSFORM_COOLDOWN = 15;
    public static final double IMITATOR_REPLICA_COST = 5000.0D;
    public static final int IMITATOR_REPLICA_COOLDOWN = 30;
    /**
     * The cleanup distance of 96 is thirty-two times the 3-block spawn distance.
     */
    public static final double IMITATOR_REPLICA_CLEANUP_DISTANCE = 96.0D;
    /**
     * 180 seconds is three minutes.
     */
    public static final int IMITATOR_REPLICA_LIFETIME_SECONDS = 180;
    public static final double IMITATOR_REPLICA_SPAWN_DISTANCE = 3.0D;
    public static final int IMITATOR_EXECUTE_COOLDOWN = 5;
    public static final int IMITATOR_UTILITY_COOLDOWN = 1;
    public static final double IMITATOR_TARGET_RANGE = 48.0D;
    public static final int IMITATOR_MAX_COPIED_SKILLS = 64;
    /**
     * The replica requirement of 1200 is 60 percent of the 2000 Imitator cap.
     */
    public static final int IMITATOR_REPLICA_REQUIRED_MASTERY = 1200;
    public static final double IMITATOR_MIRROR_SYNC_MIN_PRECISION = 0.85D;
    public static final double IMITATOR_MIRROR_SYNC_MAX_TARGET_EP_RATIO = 1.0D;
    /**
     * A multiplier of 1.0 leaves a copied mastery unchanged.
     */
    public static final double IMITATOR_COPIED_SKILL_MASTERY_MULTIPLIER = 1.0D;
    // Optional per-skill floor.
    public static final double IMITATOR_MINIMUM_COPIED_SKILL_MASTERY = 0.0D;
    /**
     * 900 seconds is fifteen minutes.
     */
    public static final int IMITATOR_TEMPORARY_SKILL_SECONDS = 900;
    /**
     * Of the three skill-class switches, only the one for unclassified skills is off by default.
     */
    public static final boolean IMITATOR_ALLOW_UNCLASSIFIED_SKILLS = false;
    public static final boolean IMITATOR_ALLOW_ULTIMATE_SKILLS = true;
    public static final boolean IMITATOR_ALLOW_UNIQUE_SKILLS = true;

    /**
     * These Tempter charm cooldowns sit apart from the other Tempter fields, which has no effect
     * on them; mastery halves the cooldown from 10 to 5.
     */
    public static final int TEMPTER_CHARM_COOLDOWN = 10;
    public static final int TEMPTER_CHARM_COOLDOWN_MASTERED = 5;

    // Tsukuyomi.
    public static final double TSUKUYOMI_LEARN_COST = 2000000.0D;
    public static final int TSUKUYOMI_MAX_MASTERY = 6000;
    public static final double TSUKUYOMI_OBTAINING_EP_COST = 4000000.0D;
    public static final int TSUKUYOMI_REQUIRE_INSTAKILL_MOB_KILLS = 100;
    /**
     * At 1.0 per block, a 500-block trip costs 500.
     */
    public static final double ULTIMATE_TELEPORT_COST_PER_BLOCK = 1.0D;
    // Crossing a dimension costs the equivalent of 10000 blocks.
    public static final double ULTIMATE_TELEPORT_DIMENSION_COST = 10000.0D;

    // Amaterasu.
    public static final double AMATERASU_LEARN_COST = 2000000.0D;
    public static final int AMATERASU_MAX_MASTERY = 6000;
    public static final double AMATERASU_OBTAINING_EP_COST = 4000000.0D;
    public static final int AMATERASU_REQUIRE_NAMED_SUBORDINATES = 25;
    public static final double AMATERASU_ULTRA_SPEED_ATTACK_SPEED = 3.0D;
    /**
     * Mastery raises the attack speed from 3.0 to 5.0.
     */
    public static final double AMATERASU_ULTRA_SPEED_ATTACK_SPEED_MASTERED = 5.0D;
    public static final double AMATERASU_INSPIRE_RADIUS = 300.0D;
    public static final double AMATERASU_INSPIRE_STAT_MULTIPLIER = 0.6D;
    /**
     * Mastery raises the inspire stat multiplier from 0.6 to 1.0.
     */
    public static final double AMATERASU_INSPIRE_STAT_MULTIPLIER_MASTERED = 1.0D;
    public static final double AMATERASU_INSPIRE_CRIT_CHANCE = 60.0D;
    /**
     * Mastery raises the inspire crit chance from 60 to 100.
     */
    public static final double AMATERASU_INSPIRE_CRIT_CHANCE_MASTERED = 100.0D;
    public static final double AMATERASU_PREDICTIVE_DODGE_CHANCE = 40.0D;
    /**
     * The predictive dodge chance is 40, while its negate chance is 100.
     */
    public static final double AMATERASU_PREDICTIVE_DODGE_NEGATE_CHANCE = 100.0D;
    public static final double AMATERASU_THOUGHT_DOMINATION_COST = 2000.0D;
    public static final int AMATERASU_THOUGHT_DOMINATION_COOLDOWN = 25;
    /**
     * The mastered cooldown of 12 is just under half of 25, while the domination duration doubles
     * from 90 to 180 seconds.
     */
    public static final int AMATERASU_THOUGHT_DOMINATION_COOLDOWN_MASTERED = 12;
    public static final double AMATERASU_THOUGHT_DOMINATION_RANGE = 36.0D;
    public static final int AMATERASU_THOUGHT_DOMINATION_SECONDS = 90;
    public static final int AMATERASU_THOUGHT_DOMINATION_SECONDS_MASTERED = 180;
    public static final int AMATERASU_HAZE_CONCEALMENT = 12;
    /**
     * Mastery raises haze concealment from 12 to 20.
     */
    public static final int AMATERASU_HAZE_CONCEALMENT_MASTERED = 20;
    public static final double AMATERASU_HAZE_BLACK_FLAME_COST = 4000.0D;
    public static final int AMATERASU_HAZE_BLACK_FLAME_COOLDOWN = 10;
    public static final int AMATERASU_HAZE_BLACK_FLAME_COOLDOWN_MASTERED = 5;
    public static final double AMATERASU_HAZE_BLACK_FLAME_DAMAGE = 180.0D;
    /**
     * Mastery raises black flame damage from 180 to 300; the slashes reach 80 with a width of 2,
     * and there are 16 radial slashes.
     */
    public static final double AMATERASU_HAZE_BLACK_FLAME_DAMAGE_MASTERED = 300.0D;
    public static final double AMATERASU_HAZE_BLACK_FLAME_RANGE = 80.0D;
    public static final double AMATERASU_HAZE_BLACK_FLAME_WIDTH = 2.0D;
    public static final int AMATERASU_HAZE_BLACK_FLAME_RADIAL_SLASHES = 16;
    public static final double AMATERASU_BLACK_FLAME_EXPLOSION_COST = 5500.0D;
    public static final int AMATERASU_BLACK_FLAME_EXPLOSION_COOLDOWN = 20;
    public static final int AMATERASU_BLACK_FLAME_EXPLOSION_COOLDOWN_MASTERED = 10;
    public static final double AMATERASU_BLACK_FLAME_EXPLOSION_DAMAGE = 260.0D;
    /**
     * The explosion costs 5500 against 4000 for the haze flame and has double its cooldown;
     * mastery raises its damage from 260 to 425.
     */
    public static final double AMATERASU_BLACK_FLAME_EXPLOSION_DAMAGE_MASTERED = 425.0D;
    public static final double AMATERASU_BLACK_FLAME_EXPLOSION_RANGE = 96.0D;
    public static final double AMATERASU_BLACK_FLAME_EXPLOSION_RADIUS = 8.0D;
    public static final int AMATERASU_BLACK_FLAME_EXPLOSION_CLUSTER_COUNT = 9;
    /**
     * The cluster spread of 7 is smaller than the explosion radius of 8, and there are 9 clusters.
     */
    public static final double AMATERASU_BLACK_FLAME_EXPLOSION_CLUSTER_SPREAD = 7.0D;

    // Mammon.
    public static final double MAMMON_LEARN_COST = 1500000.0D;
    public static final int MAMMON_MAX_MASTERY = 5000;
    /**
     * The 7000000 obtaining cost ties with Carnation's as the highest in this class.
     */
    public static final double MAMMON_OBTAINING_EP_COST = 7000000.0D;
    public static final double MAMMON_DEATH_WISH_COST = 5000.0D;
    public static final int MAMMON_DEATH_WISH_SECONDS = 6;
    public static final double MAMMON_FLARE_COST = 2500.0D;
    /**
     * At 4 per point of damage, flare upkeep for 25 damage is 100.
     */
    public static final double MAMMON_FLARE_UPKEEP_PER_DAMAGE = 4.0D;
    public static final double MAMMON_REPOSSESSION_COST = 10000.0D;
    public static final double MAMMON_STOLEN_MASTERY_RATIO = 0.5D;
    /**
     * The unique stolen ratio of 0.25 is half the ordinary 0.5.
     */
    public static final double MAMMON_UNIQUE_STOLEN_MASTERY_RATIO = 0.25D;
    public static final double MAMMON_EP_GAIN_RATIO = 0.5D;
    public static final double MAMMON_DOMINATION_COST = 1000.0D;
    public static final int MAMMON_DOMINATION_ENTITY_SECONDS = 45;
    /**
     * Players are held for 35 seconds, ten fewer than the 45 seconds for other entities.
     */
    public static final int MAMMON_DOMINATION_PLAYER_SECONDS = 35;
    public static final int MAMMON_REQUIRE_GREED_FLARE = 100;
    public static final int MAMMON_REQUIRE_DEATH_WISH = 500;
    public static final int MAMMON_UNIQUE_REPOSSESSION_COOLDOWN = 500;
    public static final int MAMMON_UNIQUE_STEAL_CHARGE_SECONDS = 8;

    // Rex.
    public static final double REX_LEARN_COST = 1750000.0D;
    public static final int REX_MAX_MASTERY = 5000;
    /**
     * The learn and obtaining costs are equal at 1750000.
     */
    public static final double REX_OBTAINING_EP_COST = 1750000.0D;
    /**
     * Rex's cost of 75000 per use is the second-largest activation cost here, after the 500000 of
     * Tempter mental collapse.
     */
    public static final double REX_COST = 75000.0D;

    // Hastur.
    public static final double HASTUR_LEARN_COST = 2000000.0D;
    public static final int HASTUR_MAX_MASTERY = 6000;
    public static final double HASTUR_OBTAINING_EP_COST = 2000000.0D;
    public static final int HASTUR_REQUIRE_SPRINT_DISTANCE = 100000;
    public static final double HASTUR_STARWIND_COST = 3500.0D;
    public static final double HASTUR_STARWIND_BASE_DAMAGE = 80.0D;
    /**
     * The speed component of 45 is a little over half the base damage of 80.
     */
    public static final double HASTUR_STARWIND_SPEED_DAMAGE = 45.0D;
    public static final double HASTUR_STARWIND_PUSH = 2.15D;
    public static final double HASTUR_SPEEDING_DAMAGE_PER_STEP = 1.0D;
    /**
     * Over 100 steps, these per-step rates add up to 100 damage and 0.15 speed.
     */
    public static final double HASTUR_SPEEDING_SPEED_PER_STEP = 0.0015D;

    // Carnation: predation and family sharing.
    public static final double CARNATION_LEARN_COST = 300000.0D;
    public static final int CARNATION_MAX_MASTERY = 6000;
    public static final double CARNATION_OBTAINING_EP_COST = 7000000.0D;
    public static final double CARNATION_PREDATION_COST = 1500.0D;
    public static final double CARNATION_PREDATION_MIN_RANGE = 3.0D;
    /**
     * Predation works in a band from a minimum of 3 out to 30.
     */
    public static final double CARNATION_PREDATION_RANGE = 30.0D;
    public static final int CARNATION_REQUIRE_FAMILY_MEMBERS = 3;
    public static final double CARNATION_FAMILY_BIND_COST = 1500.0D;
    public static final double CARNATION_FAMILY_RECALL_COST = 5000.0D;
    public static final double CARNATION_FAMILY_SHARE_COST = 3000.0D;
    public static final double CARNATION_ISOLATION_COST = 2500.0D;
    /**
     * The permanent transfer cost of 25000 is over eight times the 3000 share cost.
     */
    public static final double CARNATION_PERMANENT_TRANSFER_COST = 25000.0D;

    // Susanoo.
    public static final double SUSANOO_LEARN_COST = 2000000.0D;
    public static final int SUSANOO_MAX_MASTERY = 6000;
    public static final double SUSANOO_OBTAINING_EP_COST = 5000000.0D;
    public static final double SUSANOO_CRITICAL_CHANCE = 100.0D;
    public static final double SUSANOO_DODGE_NEGATE_CHANCE = 100.0D;
    /**
     * At 8 per mastered skill, ten mastered skills give 80.
     */
    public static final double SUSANOO_GAIN_PER_MASTERED_SKILL = 8.0D;
    /**
     * The space damage multiplier of 3.5 is higher than World Map's 3.0.
     */
    public static final double SUSANOO_SPACE_DAMAGE_MULTIPLIER = 3.5D;
    public static final double SUSANOO_CHAOTIC_FATE_HP_REDUCTION_MULTIPLIER = 3.5D;
    public static final int SUSANOO_REFLECTION_COOLDOWN = 20;
    /**
     * The mastered reflection cooldown of 5 is a quarter of the ordinary 20.
     */
    public static final int SUSANOO_REFLECTION_COOLDOWN_MASTERED = 5;

    // Deus Ex Machina.
    public static final double DEUS_EX_MACHINA_LEARN_COST = 2000000.0D;
    public static final int DEUS_EX_MACHINA_MAX_MASTERY = 6000;
    public static final double DEUS_EX_MACHINA_OBTAINING_EP_COST = 4000000.0D;
    public static final int DEUS_EX_MACHINA_REQUIRE_BUFF_CONVERSIONS = 100;
    public static final int DEUS_EX_MACHINA_REQUIRE_ALIGNMENT_REVERSES = 50;
    /**
     * The three obtaining requirements are 100 buff conversions, 50 alignment reverses and 10 gear
     * purifications.
     */
    public static final int DEUS_EX_MACHINA_REQUIRE_GEAR_PURIFICATIONS = 10;
    public static final double DEUS_EX_MACHINA_RANGE = 32.0D;
    public static final double DEUS_EX_MACHINA_PARADOX_BUFF_COST = 5000.0D;
    public static final int DEUS_EX_MACHINA_PARADOX_BUFF_COOLDOWN = 25;
    public static final double DEUS_EX_MACHINA_PARADOX_DEBUFF_COST = 6500.0D;
    /**
     * The debuff costs more than the buff, at 6500 against 5000, and waits longer, 35 against 25.
     */
    public static final int DEUS_EX_MACHINA_PARADOX_DEBUFF_COOLDOWN = 35;
    public static final double DEUS_EX_MACHINA_ALIGNMENT_REVERSE_COST = 3500.0D;
    public static final int DEUS_EX_MACHINA_ALIGNMENT_REVERSE_COOLDOWN = 45;
    // Ordinary and mastered reflection damage.
    public static final double DEUS_EX_MACHINA_REFLECTION_DAMAGE = 1.0D;
    /**
     * Mastered reflection is half again the ordinary 1.0.
     */
    public static final double DEUS_EX_MACHINA_REFLECTION_DAMAGE_MASTERED = 1.5D;
    // Heavenly Fusion grants Health Boost and Absorption.
    public static final double DEUS_EX_MACHINA_HEAVENLY_FUSION_COST = 8000.0D;
    public static final int DEUS_EX_MACHINA_HEAVENLY_FUSION_COOLDOWN = 90;
    public static final int DEUS_EX_MACHINA_HEAVENLY_FUSION_COOLDOWN_MASTERED = 45;
    /**
     * At 20 ticks per second, 6000 ticks is five minutes, and the 1200-tick fallback debuff below
     * is one minute.
     */
    public static final int DEUS_EX_MACHINA_HEAVENLY_FUSION_DURATION_TICKS = 6000;
    public static final int DEUS_EX_MACHINA_HEAVENLY_FUSION_HEALTH_BOOST_AMPLIFIER = 4;
    public static final int DEUS_EX_MACHINA_HEAVENLY_FUSION_ABSORPTION_AMPLIFIER = 2;
    public static final int DEUS_EX_MACHINA_FALLBACK_DEBUFF_TICKS = 1200;

    // World Map.
    public static final double WORLD_MAP_LEARN_COST = 2000000.0D;
    public static final int WORLD_MAP_MAX_MASTERY = 6000;
    public static final double WORLD_MAP_OBTAINING_EP_COST = 2000000.0D;
    public static final int WORLD_MAP_REQUIRE_TRAVEL_DISTANCE = 10000;
    public static final int WORLD_MAP_REQUIRE_TELEPORT_DISTANCE = 5000;
    /**
     * The obtaining requirements are 10000 travel distance, 5000 teleport distance and 10 visited
     * structures.
     */
    public static final int WORLD_MAP_REQUIRE_VISITED_STRUCTURES = 10;
    public static final double WORLD_MAP_SPACE_DAMAGE_MULTIPLIER = 3.0D;
    public static final double WORLD_MAP_WARP_SHOT_RANGE = 50.0D;
    public static final double WORLD_MAP_INSTANT_MOTION_RANGE = 500.0D;
    public static final double WORLD_MAP_INSTANT_MOTION_COST_PER_BLOCK = 1.0D;
    /**
     * At 1.0 per block across the 500 range, the longest instant motion costs 500.
     */
    public static final int WORLD_MAP_INSTANT_MOTION_COOLDOWN = 3;
    public static final double WORLD_MAP_PORTAL_COST_PER_BLOCK = 1.0D;
    public static final double WORLD_MAP_STARDUST_ARROW_MP = 100.0D;
    public static final double WORLD_MAP_STARDUST_ARROW_AP = 100.0D;
    public static final double WORLD_MAP_STARDUST_ARROW_DAMAGE = 70.0D;
    public static final int WORLD_MAP_STARDUST_ARROW_COOLDOWN = 4;
    public static final double WORLD_MAP_STARDUST_RAIN_MP = 5000.0D;
    public static final double WORLD_MAP_STARDUST_RAIN_AP = 5000.0D;
    /**
     * Rain fires 24 arrows at 100 damage each, 2400 in total, for MP and AP of 5000 each, fifty
     * times the single arrow's 100.
     */
    public static final double WORLD_MAP_STARDUST_RAIN_DAMAGE = 100.0D;
    public static final double WORLD_MAP_STARDUST_RAIN_RANGE = 50.0D;
    public static final int WORLD_MAP_STARDUST_RAIN_ARROWS = 24;
    public static final int WORLD_MAP_STARDUST_RAIN_COOLDOWN = 35;
    public static final int WORLD_MAP_UNIVERSAL_AWARENESS_COOLDOWN = 5;
    /**
     * The teleport cooldown of 15 is three times the awareness cooldown of 5.
     */
    public static final int WORLD_MAP_UNIVERSAL_AWARENESS_TELEPORT_COOLDOWN = 15;
    public static final int WORLD_MAP_STRUCTURE_SCAN_CHUNK_RADIUS = 24;
    /**
     * The structure scan returns at most 160 results within a chunk radius of 24.
     */
    public static final int WORLD_MAP_STRUCTURE_SCAN_MAX_RESULTS = 160;

    /**
     * The private constructor is the only constructor, so no code outside the class can create an
     * instance, and the final modifier blocks subclassing.
     */
    private SkillDefaults() {}
}
