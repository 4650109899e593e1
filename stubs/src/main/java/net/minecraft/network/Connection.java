// Stand-in for Minecraft's Connection: one end of a network connection, with the direction it receives.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

/**
 * Keeps only the direction; nothing is sent or received, unlike Minecraft's Connection.
 */
public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }
}
