/*
 * Base proxy in which every method has an empty body, so any call on it does nothing. ClientProxy
 * extends it and overrides the client-side hooks with real work. Where ClientProxy has no
 * override, a call falls through to the no-op here on either proxy.
 */
package com.github.syrabex.troverhaul.proxy;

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

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class CommonProxy {
    /**
     * ClientProxy does not override init, so as shown it does nothing on either proxy.
     */
    public void init() {
    }

    /**
     * Empty here, so client event handlers are registered only when the proxy is a ClientProxy.
     */
    public void clientInit() {
    }

    /**
     * The default drops the message entirely: nothing is recorded in chat history and nothing is
     * displayed.
     */
    public void handleChatMessagePacket(ChatMessagePacket pkt) {
    }

    public void openManipulatorChat(UUID manipulatorId, UUID channelId, String title) {
    }

    public void openRemoteViewScreen(int entityId) {
    }

    public void startRemoteView(int entityId) {
    }

    public void startControlledRemoteView(int entityId) {
    }

    public void closeRemoteViewScreen() {
    }

    public void startTemptationWorld(int duration) {
    }

    public void stopTemptationWorld() {
    }

    public void startIllusionDomain(int entityId, int duration) {
    }

    public void stopIllusionDomain() {
    }

    /**
     * ClientProxy.clientInit calls its own override of this. On the base proxy it registers
     * nothing.
     */
    public void registerIllusionDomainClientHandler() {
    }

    /**
     * The parameter order is status, durationTicks, active, and ClientProxy keeps that order in
     * its override.
     */
    public void updateTempterTargetStatus(TempterTargetStatusPacket.Status status, int durationTicks, boolean active) {
    }

    /**
     * The family screen hooks, like the other open methods, do nothing on this proxy. Only
     * ClientProxy builds a screen from the packet.
     */
    public void openFamilyTeleport(OpenFamilyTeleportScreenPacket pkt) {
    }
    
    public void openFamilyManagement(OpenFamilyScreenPacket pkt) {
    }
    
    public void openFamilyRequest(OpenFamilyRequestPacket pkt) {
    }
    
    public void openFamilyTransfer(OpenFamilyTransferScreenPacket pkt) {
    }

    public void openParanoiaCreations(OpenParanoiaCreationsPacket pkt) {
    }

    public void openPortfolio(OpenPortfolioScreenPacket pkt) {
    }

    public void openPlanner(OpenPlannerScreenPacket pkt) {
    }

    public void openManufacturer(OpenManufacturerScreenPacket pkt) {
    }

    public void openLooterManager(OpenLooterScreenPacket pkt) {
    }

    public void openRexPortfolio(OpenRexPortfolioScreenPacket pkt) {
    }

    public void openAsmodeusRebirth(OpenAsmodeusRebirthScreenPacket pkt) {
    }

    public void openWorldMapStructures(OpenWorldMapStructuresPacket pkt) {
    }

    public void openImitatorSlots(OpenImitatorSlotsPacket pkt) {
    }

    public void openMirrorBlueprints(OpenMirrorBlueprintScreenPacket pkt) {
    }

    /**
     * Disguise, illusion damage and control screen updates are client state, dropped here.
     */
    public void syncImitatorDisguise(UUID playerId, ResourceLocation disguiseType, boolean playerDisguise,
                                     CompoundTag disguiseNbt, CompoundTag appraisalTag, byte[] skinBytes,
                                     byte[] capeBytes, String skinModel, double cameraHeight) {
    }

    /**
     * ClientProxy overrides neither syncIllusionDamage nor toggleControlScreen, so both are no-ops
     * on either proxy.
     */
    public void syncIllusionDamage(float damage) {
    }

    /**
     * The open flag is ignored, and no override elsewhere acts on it.
     */
    public void toggleControlScreen(boolean open) {
    }
}
