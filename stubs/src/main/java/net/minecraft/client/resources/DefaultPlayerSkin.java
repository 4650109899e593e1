// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a profile without downloaded textures gets, picked from its UUID.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    /**
     * Holds only these two skins, whereas Minecraft's list has eighteen (nine characters, each in
     * both arm models), so a UUID maps to a different skin here.
     */
    private static final PlayerSkin[] DEFAULT_SKINS = {
            create("textures/entity/player/wide/steve.png", PlayerSkin.Model.WIDE),
            create("textures/entity/player/slim/alex.png", PlayerSkin.Model.SLIM)
    };

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin create(String texture, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(texture), null, null, null, model, true);
    }

    public static PlayerSkin get(UUID uuid) {
        return DEFAULT_SKINS[Math.floorMod(uuid.hashCode(), DEFAULT_SKINS.length)];
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.getId());
    }
}
