// Stand-in for Minecraft's ProfilePublicKey: a player's chat-signing public key (never present in the stand-in).
package net.minecraft.world.entity.player;

public class ProfilePublicKey {
    private ProfilePublicKey() {
    }
}
