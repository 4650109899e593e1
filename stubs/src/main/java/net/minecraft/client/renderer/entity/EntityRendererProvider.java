// Stand-in for Minecraft's EntityRendererProvider: makes an entity type's renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What renderers are made with (the stand-in renderer needs nothing from it). */
    class Context {
        public Context() {
        }
    }
}
