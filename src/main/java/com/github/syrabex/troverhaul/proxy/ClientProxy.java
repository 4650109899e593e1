/*
 * Client-side proxy that turns server requests into local effects: opening screens, switching the
 * camera for remote viewing, recording chat, and forwarding timed-effect and disguise state to
 * client handlers. clientInit registers the client handlers on the NeoForge event bus. Some are
 * registered as classes and some as fresh instances. Chat packets go into a shared
 * ManipulatorChatHistory before they reach an open chat screen or an action-bar unread notice.
 * Remote view pairs RemoteViewCameraHandler start and stop calls with moving the camera to the
 * target entity and back to the player.
 */
package com.github.syrabex.troverhaul.proxy;

import com.github.syrabex.troverhaul.client.CameraSmoothingHandler;
import com.github.syrabex.troverhaul.client.IllusionDomainClientHandler;
import com.github.syrabex.troverhaul.client.RemoteViewCameraHandler;
import com.github.syrabex.troverhaul.client.RemoteViewInputBlocker;
import com.github.syrabex.troverhaul.client.TemptationWorldClientHandler;
import com.github.syrabex.troverhaul.client.TempterTargetStatusClientHandler;
import com.github.syrabex.troverhaul.client.gui.AsmodeusRebirthScreen;
import com.github.syrabex.troverhaul.client.gui.FamilyManagementScreen;
import com.github.syrabex.troverhaul.client.gui.FamilyRequestScreen;
import com.github.syrabex.troverhaul.client.gui.FamilyTeleportScreen;
import com.github.syrabex.troverhaul.client.gui.FamilyTransferScreen;
import com.github.syrabex.troverhaul.client.gui.ImitatorSlotsScreen;
import com.github.syrabex.troverhaul.client.gui.LooterManagerScreen;
import com.github.syrabex.troverhaul.client.gui.ManufacturerScreen;
import com.github.syrabex.troverhaul.client.gui.MirrorBlueprintScreen;
import com.github.syrabex.troverhaul.client.gui.ParanoiaCreationsScreen;
import com.github.syrabex.troverhaul.client.gui.PlannerScreen;
import com.github.syrabex.troverhaul.client.gui.PortfolioScreen;
import com.github.syrabex.troverhaul.client.gui.RexPortfolioScreen;
import com.github.syrabex.troverhaul.client.gui.WorldMapStructureScreen;
import com.github.syrabex.troverhaul.client.imitator.ImitatorClientState;
import com.github.syrabex.troverhaul.client.imitator.ImitatorDisguiseRenderer;
import com.github.syrabex.troverhaul.client.screen.ManipulatorChatHistory;
import com.github.syrabex.troverhaul.client.screen.ManipulatorChatScreen;
import com.github.syrabex.troverhaul.client.screen.RemoteViewScreen;
import com.github.syrabex.troverhaul.network.ChatMessagePacket;
import com.github.syrabex.troverhaul.network.OpenAsmodeusRebirthScreenPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyRequestPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyScreenPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyTeleportScreenPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyTransferScreenPacket;
import com.github.syrabex.troverhaul.network.OpenImitatorSlotsPacket;
import com.github.syrabex.troverhaul.network.OpenLooterScreenPacket;
import com.github.syrabex.troverhaul.network.OpenManufacturerScreenPacket;
import com.github.syrabex.troverhaul.network.OpenMirrorBlueprintScreenPacket;
import com.github.syrabex.troverhaul.network.OpenParanoiaCreationsPacket;
import com.github.syrabex.troverhaul.network.OpenPlannerScreenPacket;
import com.github.syrabex.troverhaul.network.OpenPortfolioScreenPacket;
import com.github.syrabex.troverhaul.network.OpenRexPortfolioScreenPacket;
import com.github.syrabex.troverhaul.network.OpenWorldMapStructuresPacket;
import com.github.syrabex.troverhaul.network.TempterTargetStatusPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.NeoForge;

@OnlyIn(Dist.CLIENT)
public class ClientProxy extends CommonProxy {
    /**
     * Formats a packet's epoch-millisecond timestamp as 24-hour hours and minutes in the JVM's
     * default zone, so the time follows the local clock, e.g. "14:05".
     */
    private static final DateTimeFormatter TRANSMIT_TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Registering a Class subscribes its static event methods, while registering an instance
     * subscribes that object's own methods. The illusion domain handler goes through
     * registerIllusionDomainClientHandler rather than being registered directly.
     */
    @Override
    public void clientInit() {
        NeoForge.EVENT_BUS.register(RemoteViewInputBlocker.class);
        NeoForge.EVENT_BUS.register(RemoteViewCameraHandler.class);
        NeoForge.EVENT_BUS.register(new TemptationWorldClientHandler());
        registerIllusionDomainClientHandler();
        NeoForge.EVENT_BUS.register(new TempterTargetStatusClientHandler());
        NeoForge.EVENT_BUS.register(CameraSmoothingHandler.class);
        NeoForge.EVENT_BUS.register(new ImitatorDisguiseRenderer());
    }

    @Override
    public void handleChatMessagePacket(ChatMessagePacket pkt) {
        // A timestamp of zero or below adds no prefix. Otherwise the prefix looks like "[14:05] ",
        // including the trailing space.
        String timestamp = pkt.timestamp() > 0
                ? "[" + TRANSMIT_TIME.format(Instant.ofEpochMilli(pkt.timestamp())) + "] "
                : "";
        Component text;
        // A null or empty sender gives a line without a sender bracket, e.g. "[14:05] hello"
        // rather than "[14:05] [name] hello".
        if (pkt.sender() != null && !pkt.sender().isEmpty()) {
            text = Component.literal(timestamp + "[" + pkt.sender() + "] " + pkt.message());
        } else {
            text = Component.literal(timestamp + pkt.message());
        }

        // The line is stored in the channel's history before any display check, so it is kept even
        // when no chat screen for that channel is open.
        ManipulatorChatHistory.add(pkt.channelId(), text);

        Minecraft mc = Minecraft.getInstance();
        boolean shownInScreen = false;
        // Only a chat screen for the same channel receives the line directly. A screen for another
        // channel is left untouched, and the message then counts as not shown.
        if (mc.screen instanceof ManipulatorChatScreen sc && sc.getChannelId().equals(pkt.channelId())) {
            sc.addMessage(text);
            shownInScreen = true;
        }

        // The unread notice is skipped when the line was already shown, when there is no player,
        // or for history replay packets, so replays do not raise the unread count. Passing true
        // sends the text to the action-bar overlay instead of the chat log.
        if (mc.player != null && !shownInScreen && !pkt.historyReplay()) {
            int unread = ManipulatorChatHistory.markUnread(pkt.channelId());
            mc.player.displayClientMessage(Component.translatable(
                            "troverhaul.transmit.unread",
                            pkt.channelTitle(),
                            pkt.sender(),
                            unread),
                    true);
        }
    }

    @Override
    public void openManipulatorChat(UUID manipulatorId, UUID channelId, String title) {
        Minecraft mc = Minecraft.getInstance();
        // The channel's history is cleared before either branch. When the matching screen is
        // already open, it is retitled and reloads from the emptied history instead of being
        // replaced.
        ManipulatorChatHistory.clear(channelId);
        if (mc.screen instanceof ManipulatorChatScreen sc && sc.getChannelId().equals(channelId)) {
            sc.setChannelTitle(title);
            sc.reloadFromHistory();
            return;
        }

        mc.setScreen(new ManipulatorChatScreen(manipulatorId, channelId, title));
    }

    @Override
    public void openRemoteViewScreen(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // Without both a player and a level, the request is dropped silently.
        if (mc.player != null && mc.level != null) {
            mc.setScreen(new RemoteViewScreen(entityId));
        }
    }

    @Override
    public void startRemoteView(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null) {
            // The camera handler is started even when the entity is not loaded client-side. In
            // that case the camera stays on its current entity.
            RemoteViewCameraHandler.startClientView(entityId);
            Entity target = mc.level.getEntity(entityId);
            if (target != null) {
                mc.setCameraEntity(target);
            }
        }
    }

    @Override
    public void startControlledRemoteView(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null) {
            // Same as startRemoteView, except the handler is started with the extra true argument.
            RemoteViewCameraHandler.startClientView(entityId, true);
            Entity target = mc.level.getEntity(entityId);
            if (target != null) {
                mc.setCameraEntity(target);
            }
        }
    }

    @Override
    public void closeRemoteViewScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Camera state is reset before any screen is closed. Only a RemoteViewScreen is
            // closed, so any other open screen stays up.
            RemoteViewCameraHandler.stopClientView();
            mc.setCameraEntity(mc.player);
            if (mc.screen instanceof RemoteViewScreen) {
                mc.setScreen(null);
            }
        }
    }

    @Override
    public void startTemptationWorld(int duration) {
        // Pure delegation: the duration is passed on unchanged to a static method on
        // TemptationWorldClientHandler.
        TemptationWorldClientHandler.start(duration);
    }

    @Override
    public void stopTemptationWorld() {
        TemptationWorldClientHandler.stop();
    }

    @Override
    public void startIllusionDomain(int entityId, int duration) {
        IllusionDomainClientHandler.start(entityId, duration);
    }

    @Override
    public void stopIllusionDomain() {
        IllusionDomainClientHandler.stop();
    }

    /**
     * clientInit calls this, and each call registers another new handler instance on the event
     * bus.
     */
    @Override
    public void registerIllusionDomainClientHandler() {
        NeoForge.EVENT_BUS.register(new IllusionDomainClientHandler());
    }

    @Override
    public void updateTempterTargetStatus(TempterTargetStatusPacket.Status status, int durationTicks, boolean active) {
        // The argument order differs here: setStatus takes active before durationTicks, the
        // reverse of this method's parameters.
        TempterTargetStatusClientHandler.setStatus(status, active, durationTicks);
    }

    @Override
    public void openFamilyTeleport(OpenFamilyTeleportScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new FamilyTeleportScreen(pkt));
    }

    @Override
    public void openFamilyManagement(OpenFamilyScreenPacket pkt) {
        Minecraft minecraft = Minecraft.getInstance();
        // An open management screen that accepts the packet is updated in place, keeping the same
        // screen instance. Otherwise a new screen replaces whatever is open.
        if (minecraft.screen instanceof FamilyManagementScreen screen && screen.acceptsUpdate(pkt)) {
            screen.updateData(pkt);
        } else {
            minecraft.setScreen(new FamilyManagementScreen(pkt));
        }
    }

    @Override
    public void openFamilyRequest(OpenFamilyRequestPacket pkt) {
        // Unlike its neighbours, this method does not call setScreen itself;
        // FamilyRequestScreen.openOrQueue handles the request.
        FamilyRequestScreen.openOrQueue(pkt);
    }

    /**
     * This and the remaining open methods always replace the current screen with a new one built
     * from the packet, even when a screen of the same type is open.
     */
    @Override
    public void openFamilyTransfer(OpenFamilyTransferScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new FamilyTransferScreen(pkt));
    }

    @Override
    public void openParanoiaCreations(OpenParanoiaCreationsPacket pkt) {
        Minecraft.getInstance().setScreen(new ParanoiaCreationsScreen(pkt));
    }

    @Override
    public void openPortfolio(OpenPortfolioScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new PortfolioScreen(pkt));
    }

    @Override
    public void openPlanner(OpenPlannerScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new PlannerScreen(pkt));
    }

    @Override
    public void openManufacturer(OpenManufacturerScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new ManufacturerScreen(pkt));
    }

    @Override
    public void openLooterManager(OpenLooterScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new LooterManagerScreen(pkt));
    }

    @Override
    public void openRexPortfolio(OpenRexPortfolioScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new RexPortfolioScreen(pkt));
    }

    @Override
    public void openAsmodeusRebirth(OpenAsmodeusRebirthScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new AsmodeusRebirthScreen(pkt));
    }

    @Override
    public void openWorldMapStructures(OpenWorldMapStructuresPacket pkt) {
        Minecraft.getInstance().setScreen(new WorldMapStructureScreen(pkt));
    }

    @Override
    public void openImitatorSlots(OpenImitatorSlotsPacket pkt) {
        Minecraft.getInstance().setScreen(new ImitatorSlotsScreen(pkt));
    }

    @Override
    public void openMirrorBlueprints(OpenMirrorBlueprintScreenPacket pkt) {
        Minecraft.getInstance().setScreen(new MirrorBlueprintScreen(pkt));
    }

    @Override
    public void syncImitatorDisguise(UUID playerId, ResourceLocation disguiseType, boolean playerDisguise,
                                     CompoundTag disguiseNbt, CompoundTag appraisalTag, byte[] skinBytes,
                                     byte[] capeBytes, String skinModel, double cameraHeight) {
        // All nine values are forwarded unchanged, in the same order, to ImitatorClientState.
        ImitatorClientState.handlePacket(playerId, disguiseType, playerDisguise, disguiseNbt, appraisalTag,
                skinBytes, capeBytes, skinModel, cameraHeight);
    }
}
