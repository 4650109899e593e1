// Stand-in for NeoForge's RenderNameTagEvent: posted before an entity's name tag is drawn; the text drawn can be replaced.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class RenderNameTagEvent extends EntityEvent {
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        super(entity);
        this.content = content;
    }

    public void setContent(Component content) {
        this.content = content;
    }
}
