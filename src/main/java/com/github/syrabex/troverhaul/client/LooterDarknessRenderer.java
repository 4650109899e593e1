package com.github.syrabex.troverhaul.client;

import com.github.syrabex.troverhaul.entity.LooterDarknessEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a Looter darkness with its own dark texture and a shadow the width of its hitbox.
 */
public class LooterDarknessRenderer extends EntityRenderer<LooterDarknessEntity> {
    /**
     * One location built once and shared by every darkness, since all of them use the same
     * texture.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/entity/looter_darkness.png");

    public LooterDarknessRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Half of the 0.6 hitbox width registered in EntityRegistry.
        this.shadowRadius = 0.3F;
    }

    /**
     * Ignores the entity; no darkness gets its own texture.
     */
    @Override
    public ResourceLocation getTextureLocation(LooterDarknessEntity entity) {
        return TEXTURE;
    }
}
