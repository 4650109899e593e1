// Stand-in for Minecraft's EntityRenderDispatcher: draws entities; here it records each entity drawn and the shadow switch.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final List<Entity> rendered = new ArrayList<>();

    /**
     * Ignored here; Minecraft's dispatcher keeps the switch.
     */
    public void setRenderShadow(boolean renderShadow) {
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        this.rendered.add(entity);
    }

    /** The entities drawn so far, oldest first. */
    public List<Entity> getRendered() {
        return List.copyOf(this.rendered);
    }
}
