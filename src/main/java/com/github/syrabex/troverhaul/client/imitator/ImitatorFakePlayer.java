/*
 * A client-side player entity that draws with a supplied skin texture, cape and model name instead
 * of whatever its profile would normally resolve to. Each of the three fields may be null, and a
 * null field falls back to the matching part of the default skin derived from the game profile.
 */
package com.github.syrabex.troverhaul.client.imitator;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.ProfilePublicKey;

public class ImitatorFakePlayer extends RemotePlayer {
    private final ResourceLocation skinTexture;
    private final ResourceLocation capeTexture;
    private final String model;

    public ImitatorFakePlayer(ClientLevel level, GameProfile profile, ProfilePublicKey publicKey,
                              ResourceLocation skinTexture, ResourceLocation capeTexture, String model) {
        super(level, profile);
        this.skinTexture = skinTexture;
        this.capeTexture = capeTexture;
        this.model = model;
    }

    /**
     * Returns true for every part, so hat, jacket, sleeve and trouser layers always render
     * whatever the part settings are.
     */
    @Override
    public boolean isModelPartShown(PlayerModelPart part) {
        return true;
    }

    @Override
    public PlayerSkin getSkin() {
        PlayerSkin defaultSkin = DefaultPlayerSkin.get(getGameProfile());
        ResourceLocation texture = skinTexture == null ? defaultSkin.texture() : skinTexture;
        ResourceLocation cape = capeTexture == null ? defaultSkin.capeTexture() : capeTexture;
        // A null or blank model name uses the default skin's model id, so an empty string never
        // reaches the name lookup.
        PlayerSkin.Model skinModel = PlayerSkin.Model.byName(model == null || model.isBlank() ? defaultSkin.model().id() : model);
        return new PlayerSkin(texture, defaultSkin.textureUrl(), cape, defaultSkin.elytraTexture(), skinModel, defaultSkin.secure());
    }
}
