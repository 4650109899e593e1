// Stand-in for Minecraft's PacketSendListener: told when a sent packet has gone out.
package net.minecraft.network;

public interface PacketSendListener {
    void onSuccess();
}
