// Stand-in for Minecraft's Style: the formatting a text component carries (here its colour).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting getColor() {
        return this.color;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color);
    }

    /** Applies one formatting code; the stand-in's ChatFormatting holds colours only. */
    public Style applyFormat(ChatFormatting format) {
        return this.withColor(format);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == this.color;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.color);
    }
}
