// Stand-in for Minecraft's InventoryScreen: only its helper that shows a living entity's model in a box.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    private InventoryScreen() {
    }

    /** Shows the entity's model in the box, turned toward the mouse; recorded as an entity view. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        // Scale, offset and mouse are ignored here; Minecraft uses them to size and turn the
        // model.
        graphics.renderEntity(x1, y1, x2, y2, entity.getId());
    }
}
