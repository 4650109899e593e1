/*
 * Client-only chat window for one channel. The constructor seeds a local message list from
 * ManipulatorChatHistory by channel id, and addMessage appends to it later. layout() computes all
 * geometry from the screen size. On each frame and scroll event, render and mouseScrolled rewrap
 * every message to the panel width. Lines are drawn bottom-up from scrollOffset, which counts
 * wrapped lines back from the newest. Sending posts a packet to the server without touching the
 * local list, and closing always sends a leave packet first.
 */
package com.github.syrabex.troverhaul.client.screen;

import com.github.syrabex.troverhaul.network.LeaveManipulatorChatPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.SendManipulatorChatPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ManipulatorChatScreen extends Screen {

    private static final int WIDTH = 260;
    private static final int HEIGHT = 190;
    private static final int HEADER_HEIGHT = 22;
    private static final int PANEL_HEADER_HEIGHT = 16;
    private static final int PANEL_PADDING = 6;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Caps stored messages, not wrapped lines, so the wrapped total can exceed 1000.
     */
    private static final int MAX_LINES = 1000;

    private static final int COLOR_BG_TOP = 0xFF0B0E12;
    private static final int COLOR_BG_BOTTOM = 0xFF141922;
    private static final int COLOR_FRAME = 0xFF2A313D;
    private static final int COLOR_PANEL = 0xFF1A2029;
    private static final int COLOR_PANEL_HDR_TOP = 0xFF242C36;
    private static final int COLOR_PANEL_HDR_BOTTOM = 0xFF1E252E;
    private static final int COLOR_ACCENT = 0xFF4DA7C6;
    private static final int COLOR_TEXT_PRIMARY = 0xFFE6EEF5;
    private static final int COLOR_TEXT_MUTED = 0xFF9BA6B4;
    private static final int COLOR_FIELD_BG = 0xFF141A22;
    private static final int COLOR_SCROLL_TRACK = 0xFF141A22;
    private static final int COLOR_SCROLL_THUMB = 0xFF2A3442;

    /**
     * Width kept free on the right of the message text for the scroll bar; it is subtracted from
     * the wrap width.
     */
    private static final int MESSAGE_SCROLL_GUTTER = 6;

    private final UUID manipulatorId;
    private final UUID channelId;
    /**
     * render draws this field, not the Screen title fixed in the constructor, so setChannelTitle
     * shows up on the next frame.
     */
    private String channelTitle;
    private final List<Component> messages = new ArrayList<>();

    private EditBox input;
    private Button send;
    private Button closeBtn;

    /**
     * Wrapped lines scrolled up from the newest; 0 pins the view to the bottom. Because it counts
     * from the bottom, dropping the oldest message does not move the view.
     */
    private int scrollOffset;
    /**
     * All position and size fields below are written only by layout() and read by widget creation,
     * drawing and hit tests.
     */
    private int leftPos;
    private int topPos;
    private int panelX;
    private int panelW;
    private int messageY;
    private int messageH;
    private int inputY;
    private int inputH;
    private int inputX;
    private int inputW;
    private int sendX;
    private int sendY;
    private int sendW;
    private int closeX;
    private int closeY;
    private int closeW;
    private int closeH;
    private int uiWidth;
    private int uiHeight;

    public ManipulatorChatScreen(UUID manipulatorId, UUID channelId, String channelTitle) {
        super(Component.literal(channelTitle));
        this.manipulatorId = manipulatorId;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.messages.addAll(ManipulatorChatHistory.get(channelId));
    }

    public UUID getManipulatorId() {
        return manipulatorId;
    }

    public UUID getChannelId() {
        return channelId;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void addMessage(Component text) {
        if (messages.size() >= MAX_LINES) {
            messages.remove(0);
        }
        messages.add(text);

        // When scrolled up, shift the offset so the visible lines stay in place
        if (scrollOffset > 0) {
            // Uses the same width formula as buildWrappedLines, so the added count matches the
            // lines render will see. Example: a message that wraps to 3 lines moves an offset of 5
            // to 8, keeping the same lines on screen.
            int width = Math.max(20, panelW - PANEL_PADDING * 2 - MESSAGE_SCROLL_GUTTER);
            scrollOffset += Math.max(1, font.split(text, width).size());
        }
    }

    public void reloadFromHistory() {
        messages.clear();
        messages.addAll(ManipulatorChatHistory.get(channelId));
        // Jumps back to the newest line, since the old offset may no longer match the new list.
        scrollOffset = 0;
    }

    @Override
    protected void init() {
        // Must run first: the widget bounds below read the fields that layout() sets.
        layout();

        input = new EditBox(font, inputX, inputY, inputW, BUTTON_HEIGHT,
            Component.translatable("troverhaul.manipulator.message"));
        input.setMaxLength(500);
        // Re-evaluates the Send button on every edit.
        input.setResponder(t -> updateSendState());
        input.setBordered(false);
        input.setTextColor(COLOR_TEXT_PRIMARY);
        addRenderableWidget(input);

        send = Button.builder(Component.translatable("gui.send"), b -> send())
            .bounds(sendX, sendY, sendW, BUTTON_HEIGHT)
            .build();
        addRenderableWidget(send);

        closeBtn = Button.builder(Component.literal("X"), b -> onClose())
            .bounds(closeX, closeY, closeW, closeH)
            .build();
        addRenderableWidget(closeBtn);

        // Sets the initial enabled state after both widgets exist.
        updateSendState();
    }

    private void updateSendState() {
        // Whitespace-only text counts as empty and disables sending.
        send.active = !input.getValue().isBlank();
    }

    private void send() {
        String txt = input.getValue();
        // Repeats the button-state check because keyPressed can also reach this method.
        if (txt.isBlank()) {
            return;
        }
        // Nothing is added to messages here; the list grows only through addMessage or
        // reloadFromHistory.
        ModNetwork.sendToServer(new SendManipulatorChatPacket(channelId, txt));
        input.setValue("");
        updateSendState();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. Enter with an inactive Send
        // falls through to the default handling.
        if ((keyCode == 257 || keyCode == 335) && send.active) {
            send();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Left empty so no default backdrop is drawn behind the window, even though render calls it.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics pose, int mouseX, int mouseY, float partialTicks) {
        renderBackground(pose, mouseX, mouseY, partialTicks);

        drawFrame(pose);
        drawPanel(pose, panelX, messageY, panelW, messageH);
        drawPanel(pose, panelX, inputY - PANEL_HEADER_HEIGHT - 4, panelW, inputH);

        drawInputField(pose, input, inputX, inputY, inputW, BUTTON_HEIGHT);

        // Trims the title to the space left of the close button, with a 20-pixel minimum.
        var visibleTitle = font.plainSubstrByWidth(channelTitle, Math.max(20, closeX - leftPos - 14));
        pose.drawString(font, visibleTitle, leftPos + 8, topPos + 6, COLOR_TEXT_PRIMARY);
        pose.drawString(font, Component.translatable("troverhaul.chat.panel.messages"), panelX + PANEL_PADDING, messageY + 4, COLOR_TEXT_MUTED);

        List<FormattedCharSequence> wrapped = buildWrappedLines();
        int visible = getVisibleLines();
        // Clamps the offset after messages or size shrink. Example: 30 wrapped lines with 6
        // visible gives maxOffset 24.
        int maxOffset = Math.max(0, wrapped.size() - visible);
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
        // Drawing starts at the newest line minus the offset and walks upward. With 30 lines and 6
        // visible, offset 0 draws indices 29 to 24, and offset 24 draws 5 to 0.
        int startIndex = wrapped.size() - 1 - scrollOffset;
        // The first line sits just above the bottom padding, and each later line moves up by
        // lineHeight + 2.
        int lineY = messageY + messageH - PANEL_PADDING - font.lineHeight;

        for (int i = startIndex, linesShown = 0; i >= 0 && linesShown < visible; i--, linesShown++) {
            FormattedCharSequence line = wrapped.get(i);
            pose.drawString(font, line, panelX + PANEL_PADDING, lineY, COLOR_TEXT_PRIMARY);
            lineY -= (font.lineHeight + 2);
        }

        drawScrollBar(pose, wrapped.size(), visible, maxOffset);

        // Called last so the widgets paint over the panels drawn above.
        super.render(pose, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps running while the chat is open.
        return false;
    }

    @Override
    public void onClose() {
        // The leave packet goes out before the screen closes; both the X button and the default
        // close path route through this method.
        ModNetwork.sendToServer(new LeaveManipulatorChatPacket(channelId));
        super.onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Wheel input outside the message panel, or with nothing to scroll, goes to default
        // handling.
        if (!inside(mouseX, mouseY, panelX, messageY, panelW, messageH)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }

        List<FormattedCharSequence> wrapped = buildWrappedLines();
        int visible = getVisibleLines();
        int maxOffset = Math.max(0, wrapped.size() - visible);
        if (maxOffset == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }

        // A positive delta raises the offset toward older lines. The int cast truncates, so from
        // offset 3 a delta of 0.5 gives 3.5 and stays at 3.
        scrollOffset = (int) Math.max(0, Math.min(scrollOffset + delta, maxOffset));
        return true;
    }

    private int getVisibleLines() {
        // Inner height excludes the panel header and top and bottom padding, and each line takes
        // lineHeight + 2. Example: messageH 108 with lineHeight 9 gives 80 / 11 = 7 lines. The
        // result is never below 1.
        int innerH = messageH - PANEL_HEADER_HEIGHT - PANEL_PADDING * 2;
        return Math.max(1, innerH / (font.lineHeight + 2));
    }

    private void layout() {
        // Leaves a 20-pixel margin but clamps to 190..260 wide and 150..190 tall. A 230-wide
        // screen gives uiWidth 210, and a narrower one still gets 190.
        uiWidth = Math.min(WIDTH, Math.max(190, width - 20));
        uiHeight = Math.min(HEIGHT, Math.max(150, height - 20));
        leftPos = (width - uiWidth) / 2;
        topPos = (height - uiHeight) / 2;

        panelX = leftPos + 10;
        panelW = uiWidth - 20;

        messageY = topPos + HEADER_HEIGHT + PANEL_PADDING;
        inputH = 42;
        // The input panel is drawn starting PANEL_HEADER_HEIGHT + 4 above inputY, so adding that
        // here makes the panel end PANEL_PADDING above the window bottom.
        inputY = topPos + uiHeight - inputH - PANEL_PADDING + PANEL_HEADER_HEIGHT + 4;
        // Fills the space from messageY to the input panel top, minus a padding gap, with a floor
        // of header plus one line plus padding. With uiHeight 190 this is 162 - 20 - 28 - 6 = 108.
        messageH = Math.max(PANEL_HEADER_HEIGHT + font.lineHeight + PANEL_PADDING * 2, inputY - PANEL_HEADER_HEIGHT - 4 - messageY - PANEL_PADDING);

        inputX = panelX + PANEL_PADDING;
        // Send is a third of the panel width, clamped to 42..50. With panelW 240 that is 50,
        // leaving inputW 240 - 18 - 50 = 172.
        sendW = Math.min(50, Math.max(42, panelW / 3));
        inputW = Math.max(40, panelW - PANEL_PADDING * 3 - sendW);
        sendX = panelX + panelW - PANEL_PADDING - sendW;
        sendY = inputY;

        closeW = 14;
        closeH = 14;
        // Places a 14-pixel square close button at the right of the header, 6 pixels from the
        // edge.
        closeX = leftPos + uiWidth - closeW - 6;
        closeY = topPos + 4;
    }

    /**
     * Draws the gradient window body, a 1-pixel border on each side, the header gradient and an
     * accent line under the header.
     */
    private void drawFrame(GuiGraphics stack) {
        stack.fillGradient(leftPos, topPos, leftPos + uiWidth, topPos + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        stack.fill(leftPos, topPos, leftPos + uiWidth, topPos + 1, COLOR_FRAME);
        stack.fill(leftPos, topPos + uiHeight - 1, leftPos + uiWidth, topPos + uiHeight, COLOR_FRAME);
        stack.fill(leftPos, topPos, leftPos + 1, topPos + uiHeight, COLOR_FRAME);
        stack.fill(leftPos + uiWidth - 1, topPos, leftPos + uiWidth, topPos + uiHeight, COLOR_FRAME);

        stack.fillGradient(leftPos + 1, topPos + 1, leftPos + uiWidth - 1, topPos + HEADER_HEIGHT, COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
        stack.fill(leftPos + 1, topPos + HEADER_HEIGHT, leftPos + uiWidth - 1, topPos + HEADER_HEIGHT + 1, COLOR_ACCENT);
    }

    private void drawPanel(GuiGraphics stack, int x, int y, int w, int h) {
        stack.fill(x, y, x + w, y + h, COLOR_PANEL);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
        stack.fillGradient(x + 1, y + 1, x + w - 1, y + PANEL_HEADER_HEIGHT, COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
    }

    /**
     * Draws a box 2 pixels larger than the field on every side. The EditBox is unbordered, so this
     * is its only frame.
     */
    private void drawInputField(GuiGraphics stack, EditBox field, int fx, int fy, int fw, int fh) {
        int x = fx - 2;
        int y = fy - 2;
        int w = fw + 4;
        int h = fh + 4;
        stack.fill(x, y, x + w, y + h, COLOR_FIELD_BG);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
    }

    private void drawScrollBar(GuiGraphics stack, int total, int visible, int maxOffset) {
        // No bar is drawn when every wrapped line fits.
        if (total <= visible) {
            return;
        }
        int innerTop = messageY + PANEL_HEADER_HEIGHT + PANEL_PADDING;
        int innerH = messageH - PANEL_HEADER_HEIGHT - PANEL_PADDING * 2;
        // The bar sits PANEL_PADDING in from the right edge. Text stops PANEL_PADDING + 6 from
        // that edge, which leaves a 3-pixel gap before the bar.
        int barX = panelX + panelW - PANEL_PADDING - 3;
        int barY = innerTop;
        int barW = 3;
        int barH = innerH;
        stack.fill(barX, barY, barX + barW, barY + barH, COLOR_SCROLL_TRACK);
        // Thumb height is proportional to the visible share, with a 12-pixel minimum. Example:
        // barH 80, 7 visible of 30 gives 18.
        int thumbH = Math.max(12, (int) (barH * ((float) visible / total)));
        // The thumb moves from barY at offset 0 to barY + barH - thumbH at maxOffset.
        int thumbY = barY + (maxOffset <= 0 ? 0 : (int) ((barH - thumbH) * ((float) scrollOffset / maxOffset)));
        stack.fill(barX, thumbY, barX + barW, thumbY + thumbH, COLOR_SCROLL_THUMB);
    }

    private List<FormattedCharSequence> buildWrappedLines() {
        // Rewrapped from scratch on every call, so the cost grows with the message count.
        int width = Math.max(20, panelW - PANEL_PADDING * 2 - MESSAGE_SCROLL_GUTTER);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component msg : messages) {
            wrapped.addAll(font.split(msg, width));
        }
        return wrapped;
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Bounds are half-open: the right and bottom edges fall outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
