// Stand-in for Minecraft's GuiGraphics: records what a screen draws (text, filled boxes, gradients, outlines) in order.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One recorded draw call. */
    public sealed interface Drawn permits Text, Box, Gradient, Outline, EntityView {
    }

    public record Text(String text, int x, int y, int color) implements Drawn {
    }

    public record Box(int x1, int y1, int x2, int y2, int color) implements Drawn {
    }

    public record Gradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) implements Drawn {
    }

    public record Outline(int x, int y, int width, int height, int color) implements Drawn {
    }

    /** A living entity's model shown in a box (only the box and the entity's network id are kept). */
    public record EntityView(int x1, int y1, int x2, int y2, int entityId) implements Drawn {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    public GuiGraphics() {
    }

    /** The translation applied to everything drawn. */
    public PoseStack pose() {
        return this.pose;
    }

    /**
     * Only the pose's translation is used, so scales and rotations are ignored, unlike Minecraft,
     * which applies the whole matrix.
     */
    private int dx() {
        return (int) Math.round(this.pose.translationX());
    }

    private int dy() {
        return (int) Math.round(this.pose.translationY());
    }

    /** Every draw call so far, in drawing order. */
    public List<Drawn> drawn() {
        return this.drawn;
    }

    /** The text of every string drawn so far, in drawing order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Drawn d : this.drawn) {
            if (d instanceof Text t) {
                texts.add(t.text());
            }
        }
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        this.drawn.add(new Box(Math.min(x1, x2) + dx(), Math.min(y1, y2) + dy(), Math.max(x1, x2) + dx(), Math.max(y1, y2) + dy(), color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        this.drawn.add(new Gradient(x1 + dx(), y1 + dy(), x2 + dx(), y2 + dy(), colorFrom, colorTo));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        this.drawn.add(new Outline(x + dx(), y + dy(), width, height, color));
    }

    /** Records an entity model drawn into the box. */
    public void renderEntity(int x1, int y1, int x2, int y2, int entityId) {
        this.drawn.add(new EntityView(x1 + dx(), y1 + dy(), x2 + dx(), y2 + dy(), entityId));
    }

    /** Draws the text and returns the x just past its end. */
    public int drawString(Font font, String text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // A null string gives back x here, while Minecraft returns 0.
        if (text == null) {
            return x;
        }
        this.drawn.add(new Text(text, x + dx(), y + dy(), color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return this.drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return this.drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return this.drawString(font, text.text(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return this.drawString(font, text.text(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        this.drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        this.drawCenteredString(font, text.getString(), centerX, y, color);
    }
}
