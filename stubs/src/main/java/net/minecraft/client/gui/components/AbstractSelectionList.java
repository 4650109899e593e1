// Stand-in for Minecraft's AbstractSelectionList: a scrolling list of fixed-height rows with one selected entry.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    /** Space between the list's top edge and its first row. */
    private static final int TOP_PADDING = 4;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    protected AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    /** The rows, in order; adding to or removing from this list changes the rows shown. */
    public List<E> children() {
        return this.children;
    }

    public E getSelected() {
        return this.selected;
    }

    public void setSelected(E entry) {
        this.selected = entry;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return this.getX() + this.width / 2 - this.getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return this.getY() + TOP_PADDING - (int) this.scrollAmount + index * this.itemHeight;
    }

    protected int getScrollbarPosition() {
        return this.getX() + this.width / 2 + 124;
    }

    public double getScrollAmount() {
        return this.scrollAmount;
    }

    /** Scrolls to the amount, kept between 0 and the furthest the rows can scroll. */
    public void setScrollAmount(double amount) {
        this.scrollAmount = Math.max(0.0D, Math.min(amount, this.getMaxScroll()));
    }

    private int getMaxScroll() {
        return Math.max(0, this.children.size() * this.itemHeight + TOP_PADDING - (this.height - 4));
    }

    /** The row under the point, or null outside the rows. */
    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int left = this.getRowLeft();
        if (mouseX < left || mouseX >= left + this.getRowWidth() || mouseY < this.getY() || mouseY >= this.getY() + this.height) {
            return null;
        }
        int offset = (int) (mouseY - this.getY() - TOP_PADDING + this.scrollAmount);
        if (offset < 0) {
            return null;
        }
        int index = offset / this.itemHeight;
        return index < this.children.size() ? this.children.get(index) : null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.visible && mouseX >= this.getX() && mouseY >= this.getY()
                && mouseX < this.getX() + this.width && mouseY < this.getY() + this.height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Unlike Minecraft, this stub does not make a row that takes the click the focused child,
        // does not drag the scrollbar, and returns false for a left click on no row, where
        // Minecraft returns true.
        E entry = this.getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return entry != null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        this.setScrollAmount(this.scrollAmount - scrollY * this.itemHeight / 2.0D);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = this.isMouseOver(mouseX, mouseY) ? this.getEntryAtPosition(mouseX, mouseY) : null;
        int left = this.getRowLeft();
        int rowWidth = this.getRowWidth();
        // This stub skips rows that are only partly inside the list and draws no background,
        // scrollbar or outline around the selected row, unlike Minecraft, which clips partly shown
        // rows to the list and draws all three.
        for (int i = 0; i < this.children.size(); i++) {
            int top = this.getRowTop(i);
            // Only rows that lie wholly inside the list's area are drawn.
            if (top < this.getY() || top + this.itemHeight > this.getY() + this.height) {
                continue;
            }
            E entry = this.children.get(i);
            entry.render(graphics, i, top, left, rowWidth, this.itemHeight - 4, mouseX, mouseY, entry == hovered, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return this.focused;
        }
    }
}
