/*
 * Client HUD overlay drawn after the GUI, showing centered status lines for the player's skills.
 * At most one main status line is chosen by priority: the manipulator skill's ViewTicks, then the
 * tempter's domain seconds, then its world seconds, then the client-side temptation world and
 * illusion domain timers. Solicitation, charm and domination lines follow whenever their seconds
 * are positive. While ViewTicks is present, a red warning appears under the list for 20 render
 * frames after the player is hurt.
 */
package com.github.syrabex.troverhaul.client;

import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "troverhaul", value = Dist.CLIENT)
public class HudOverlayHandler {

    /**
     * Counts render frames, not game ticks, so the warning's on-screen time depends on frame rate.
     */
    private static int realBodyAttackWarningTicks = 0;

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if(mc.player == null) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(mc.player);
        if (storage == null) return;

        // ---- 获取各 Tag ----
        Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.MANIPULATOR.get());
        // Null when the player lacks the skill, which makes every tag check below skip that skill.
        CompoundTag tag = opt.map(ManasSkillInstance::getOrCreateTag).orElse(null);

        Optional<ManasSkillInstance> optTempter = storage.getSkill(SkillRegistry.TEMPTER.get());
        CompoundTag tempterTag = optTempter.map(ManasSkillInstance::getOrCreateTag).orElse(null);

        List<String> lines = new ArrayList<>();
        String text = null;

        if (tag != null && tag.contains("ViewTicks")) {
            int seconds = tag.getInt("ViewTicks");
            // A zero or negative value shows the open-ended active text instead of a countdown.
            if (seconds <= 0) {
                text = Component.translatable("troverhaul.hud.remote_view.active").getString();
            } else {
                text = Component.translatable("troverhaul.hud.remote_view", seconds).getString();
            }
        } else if (tempterTag != null && tempterTag.contains("Tempter.DomainSeconds")) {
            int seconds = tempterTag.getInt("Tempter.DomainSeconds");
            text = Component.translatable("troverhaul.hud.illusion_domain", seconds).getString();
        } else if (tempterTag != null && tempterTag.contains("Tempter.WorldSeconds")) {
            int seconds = tempterTag.getInt("Tempter.WorldSeconds");
            text = Component.translatable("troverhaul.hud.temptation_world", seconds).getString();
        } else if (TemptationWorldClientHandler.isActive()) {
            // Ticks become whole seconds by integer division, e.g. 39 ticks shows 1 second.
            int seconds = TemptationWorldClientHandler.getTicksLeft() / 20;
            text = Component.translatable("troverhaul.hud.temptation_world", seconds).getString();
        } else if (IllusionDomainClientHandler.isActive()) {
            int seconds = IllusionDomainClientHandler.getTicksLeft() / 20;
            text = Component.translatable("troverhaul.hud.illusion_domain", seconds).getString();
        }

        if (text != null) {
            lines.add(text);
        }

        int solicitedSeconds = TempterTargetStatusClientHandler.getSolicitationSeconds();
        if (solicitedSeconds > 0) {
            lines.add(Component.translatable("troverhaul.hud.tempter.solicited", solicitedSeconds).getString());
        }

        int charmedSeconds = TempterTargetStatusClientHandler.getCharmSeconds();
        if (charmedSeconds > 0) {
            lines.add(Component.translatable("troverhaul.hud.tempter.charmed", charmedSeconds).getString());
        }

        int dominationSeconds = TempterTargetStatusClientHandler.getDominationSeconds();
        if (dominationSeconds > 0) {
            lines.add(Component.translatable("troverhaul.hud.tempter.domination", dominationSeconds).getString());
        }

        // When no line applies nothing is drawn and the warning counter is not updated.
        if (lines.isEmpty()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.font;

        int width = mc.getWindow().getGuiScaledWidth();

        int y = 5;
        for (String line : lines) {
            // Each line is centered: a 100-pixel line on a 400-wide scaled screen starts at x 150.
            int x = width / 2 - font.width(line) / 2;
            int pad = 3;

            // 透明黑色背景
            graphics.fill(x - pad, y - 1, x + font.width(line) + pad, y + font.lineHeight + 1, 0x66000000);

            // 文字
            graphics.drawString(font, line, x, y, 0xFFFFFF);

            // Each line pushes the next down by the font height plus 2 pixels, starting 5 pixels
            // from the top.
            y += font.lineHeight + 2;
        }

            // Uses the same ViewTicks condition as the first status branch, so the list is never
            // empty when this is true.
            boolean inControlOrView = tag != null && tag.contains("ViewTicks");
            if(inControlOrView){
                if (mc.player.hurtTime > 0) {
                    // Any frame where hurtTime is positive refills the counter to 20, so repeated
                    // hits keep the warning up.
                    realBodyAttackWarningTicks = 20;
                } else if (realBodyAttackWarningTicks > 0) {
                    realBodyAttackWarningTicks--;
                }

                if(realBodyAttackWarningTicks > 0) {
                    String warn = "Body hit!";
                    int wx = width / 2 - font.width(warn) / 2;
                    int pad = 3;
                    // Drawn at the y left after the last status line, just below the list.
                    graphics.fill(wx - pad, y + 1, wx + font.width(warn) + pad, y + font.lineHeight + 3, 0x66000000);
                    graphics.drawString(font, warn, wx, y + 2, 0xFF5555);
                }
            } else {
                // Leaving the view state clears the counter so no stale warning shows on the next
                // entry.
                realBodyAttackWarningTicks = 0;
            }
    }
}
