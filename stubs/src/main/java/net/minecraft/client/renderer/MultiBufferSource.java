// Stand-in for Minecraft's MultiBufferSource: where a renderer's vertices go; nothing is drawn here, so it has no members.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
