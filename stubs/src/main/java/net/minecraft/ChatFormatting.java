// Stand-in for Minecraft's ChatFormatting: the named chat colours the mod uses, looked up by name.
package net.minecraft;

import java.util.Locale;

/**
 * Lacks several of Minecraft's entries, such as BLACK and BOLD.
 */
public enum ChatFormatting {
    DARK_GREEN,
    DARK_AQUA,
    DARK_RED,
    DARK_PURPLE,
    GOLD,
    GRAY,
    DARK_GRAY,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE,
    /** No colour: the default of a team. */
    RESET;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The formatting of that name (case-insensitive), or null for an unknown or null name. */
    public static ChatFormatting getByName(String name) {
        if (name == null) {
            return null;
        }
        for (ChatFormatting formatting : values()) {
            if (formatting.getName().equals(name.toLowerCase(Locale.ROOT))) {
                return formatting;
            }
        }
        return null;
    }
}
