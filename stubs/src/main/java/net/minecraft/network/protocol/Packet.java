// Stand-in for Minecraft's Packet: a game packet handled by a listener of type T.
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet also declares handle and type.
 */
public interface Packet<T> {
}
