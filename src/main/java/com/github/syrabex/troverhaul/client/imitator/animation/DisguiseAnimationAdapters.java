/*
 * Picks the animation adapter that keeps a disguise's fake entity posed like its source player.
 * Player disguises always get the player adapter. Other types are looked up first by exact entity
 * id, then by the id's namespace, and finally fall back to the generic living adapter. Both lookup
 * maps are filled once in the static initializer and only read afterwards.
 */
package com.github.syrabex.troverhaul.client.imitator.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class DisguiseAnimationAdapters {
    private static final DisguiseAnimationAdapter DEFAULT = new GenericLivingAnimationAdapter();
    private static final DisguiseAnimationAdapter PLAYER = new PlayerDisguiseAnimationAdapter();
    private static final Map<ResourceLocation, DisguiseAnimationAdapter> BY_ENTITY = new HashMap<>();
    private static final Map<String, DisguiseAnimationAdapter> BY_NAMESPACE = new HashMap<>();

    static {
        DisguiseAnimationAdapter geckoLand = new GeckoEntityAnimationAdapter(false, false);
        DisguiseAnimationAdapter geckoSwim = new GeckoEntityAnimationAdapter(true, false);
        DisguiseAnimationAdapter geckoFly = new GeckoEntityAnimationAdapter(false, true);
        DisguiseAnimationAdapter geckoSwimFly = new GeckoEntityAnimationAdapter(true, true);
        // Configured like geckoSwimFly but kept as its own instance. It serves only as the
        // namespace-wide fallback, so any entity under these namespaces without an exact entry
        // gets both swim and flight handling.
        DisguiseAnimationAdapter addonFallback = new GeckoEntityAnimationAdapter(true, true);
        DisguiseAnimationAdapter tensuraLizard = new TensuraLizardAnimationAdapter();

        registerNamespace("tensura", addonFallback);
        registerNamespace("tensura_kumodesu", addonFallback);
        registerNamespace("tensura_neb", addonFallback);
        registerNamespace("mysticism", addonFallback);
        registerNamespace("trnightmare", addonFallback);
        registerNamespace("ars_nouveau", addonFallback);
        registerNamespace("ars_elemental", addonFallback);
        registerNamespace("iceandfire", addonFallback);
        registerNamespace("iceandfirece", addonFallback);
        registerNamespace("malum", addonFallback);
        registerNamespace("apothicnightmares", addonFallback);
        registerNamespace("nightmareutils", addonFallback);
        registerNamespace("blensura", addonFallback);
        registerNamespace("sauce", addonFallback);
        registerNamespace("traddon", addonFallback);
        registerNamespace("trstarlight", addonFallback);

        // Registration order matters because each id maps to a single adapter and later puts
        // overwrite earlier ones. "armorsaurus", "barghest", "orc" and "slime" appear here and
        // again in the swim list below, so they resolve to geckoSwim.
        registerMany("tensura", geckoLand,
                "aqua_frog", "armorsaurus", "barghest", "basilisk", "beast_gnome", "black_spider",
                "blade_tiger", "bone_golem", "cattledeer", "elemental_colossus", "evil_centipede_head",
                "gazel_dwargo", "giant_ant", "giant_bear", "hell_caterpillar", "horned_bear",
                "horned_rabbit", "horse", "knight_spider", "orc", "orc_disaster", "orc_lord",
                "phantaspore", "slime", "war_gnome");
        registerMany("tensura", geckoSwim,
                "armorsaurus", "barghest", "direwolf", "evil_centipede_body", "evil_centipede_tail",
                "giant_fish", "giant_cod", "giant_salmon", "hound_dog", "landfish", "orc", "sissie",
                "spear_toro", "slime", "undine");
        registerMany("tensura", geckoFly,
                "akash", "arch_daemon", "army_wasp", "dragon_peacock", "feathered_serpent",
                "giant_bat", "greater_daemon", "hell_moth", "ifrit", "lesser_daemon",
                "one_eyed_owl", "salamander", "sylphide", "winged_cat");
        registerMany("tensura", geckoSwimFly,
                "charybdis", "lizardman", "megalodon");
        // These two ids use the lizard adapter, which forces the swimming pose while the source
        // swims but adds no flight handling.
        registerMany("tensura", tensuraLizard,
                "leech_lizard", "hover_lizard");
        registerMany("tensura", geckoLand,
                "tempest_serpent_body", "tempest_serpent_head", "tempest_serpent_tail");

        registerMany("tensura_kumodesu", geckoLand,
                "taratect", "taratect_arachne", "taratect_arch", "taratect_ede_saine",
                "taratect_great", "taratect_great_poison", "taratect_greater", "taratect_lesser",
                "taratect_lesser_poison", "taratect_orthocadinaht", "taratect_poison",
                "taratect_queen", "taratect_small", "taratect_small_lesser",
                "taratect_small_poison", "taratect_zana_horowa", "taratect_zoa_ele");

        registerMany("tensura_neb", geckoFly,
                "carrion", "veldora");

        registerMany("mysticism", geckoLand,
                "okami");

        registerMany("trnightmare", geckoLand,
                "gii_crimson", "guy_crimson", "milim_nava", "milim_wrath", "zegion");

        registerMany("ars_nouveau", geckoLand,
                "drygmy", "drygmy_animations", "whirlisprig", "whirlisprig_animations",
                "wilden_hunter", "wilden_hunter_animations", "wilden_defender", "wilden_defender_animations",
                "weald_walker", "weald_walker_animations", "weald_waddler", "weald_waddler_animations",
                "amethyst_golem", "amethyst_golem_animations", "wixie", "wixie_animations",
                "starbuncle", "starbuncle_animations", "wilden_chimera", "wilden_chimera_animations",
                "alakarkinos");
        registerMany("ars_nouveau", geckoFly,
                "wilden_stalker", "wilden_stalker_animations");

        registerMany("ars_elemental", geckoLand,
                "fire_golem", "flashjack", "mermaid");
        // Overwrites the geckoLand entry registered just above, so ars_elemental:mermaid resolves
        // to the swim adapter.
        registerMany("ars_elemental", geckoSwim,
                "mermaid");
    }

    private DisguiseAnimationAdapters() {
    }

    /**
     * Worked cases: tensura:orc hits BY_ENTITY and returns geckoSwim. An unlisted tensura id
     * misses BY_ENTITY and gets the swim-and-fly namespace fallback. A minecraft id matches
     * neither map and gets DEFAULT. The playerDisguise flag wins even when a type is given.
     */
    public static DisguiseAnimationAdapter resolve(EntityType<?> type, boolean playerDisguise) {
        if (playerDisguise) {
            return PLAYER;
        }
        if (type == null) {
            return DEFAULT;
        }

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        DisguiseAnimationAdapter exact = BY_ENTITY.get(id);
        if (exact != null) {
            return exact;
        }

        // A null id skips the namespace lookup and goes straight to DEFAULT.
        return id == null ? DEFAULT : BY_NAMESPACE.getOrDefault(id.getNamespace(), DEFAULT);
    }

    private static void register(String namespace, String path, DisguiseAnimationAdapter adapter) {
        BY_ENTITY.put(ResourceLocation.fromNamespaceAndPath(namespace, path), adapter);
    }

    /**
     * Every path is registered under the same namespace and adapter, in order, with later
     * duplicates replacing earlier ones.
     */
    private static void registerMany(String namespace, DisguiseAnimationAdapter adapter, String... paths) {
        for (String path : paths) {
            register(namespace, path, adapter);
        }
    }

    private static void registerNamespace(String namespace, DisguiseAnimationAdapter adapter) {
        BY_NAMESPACE.put(namespace, adapter);
    }
}
