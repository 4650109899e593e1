// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text, ready to draw.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters of the line, in order. */
    String text();

    /**
     * Minecraft's forward also takes a Style; text here carries no style.
     */
    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
