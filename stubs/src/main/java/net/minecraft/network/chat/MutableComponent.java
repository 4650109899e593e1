// Stand-in for Minecraft's MutableComponent: a literal or translatable text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatableOf(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    /** The literal text, or null for a translatable component (read by Component.Serializer). */
    String literalText() {
        return this.literal;
    }

    /** The translation key, or null for a literal component. */
    String translationKey() {
        return this.key;
    }

    Object[] translationArgs() {
        return this.args;
    }

    public List<Component> getSiblings() {
        return this.siblings;
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return this.append(Component.literal(text));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * Replaces the whole style here, while Minecraft merges the given style over the current one
     * and keeps the fields it leaves unset.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style applied = this.style;
        for (ChatFormatting format : formats) {
            applied = applied.applyFormat(format);
        }
        this.style = applied;
        return this;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(this.literal, this.key, this.args == null ? null : this.args.clone());
        copy.style = this.style;
        copy.siblings.addAll(this.siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(this.ownText());
        for (Component sibling : this.siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String ownText() {
        if (this.key == null) {
            return this.literal;
        }
        return format(Language.getInstance().getOrDefault(this.key), this.args);
    }

    /** Fills %s and %n$s placeholders in order; %% is a literal percent sign. */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char n = pattern.charAt(i + 1);
            if (n == '%') {
                out.append('%');
                i++;
            } else if (n == 's') {
                out.append(argText(args, next++));
                i++;
            } else if (Character.isDigit(n)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(argText(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String argText(Object[] args, int index) {
        // An index outside the arguments gives empty text here, and an unsupported or malformed
        // placeholder is copied as written. Minecraft treats both as a format error and shows the
        // translated pattern unformatted.
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        if (arg instanceof Component component) {
            return component.getString();
        }
        return String.valueOf(arg);
    }

    @Override
    public String toString() {
        // Gives the plain text here, while Minecraft's toString describes the component's
        // contents, style and siblings.
        return this.getString();
    }
}
