// Stand-in for Minecraft's Minecraft: the client singleton holding the player, level, open screen, options and window.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;

public class Minecraft implements java.util.concurrent.Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window(427, 240);
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager =
            new net.minecraft.client.renderer.texture.TextureManager();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public Entity cameraEntity;

    protected Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the client thread, here the one thread, at once. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public Window getWindow() {
        return this.window;
    }

    /**
     * Closes the open screen (its removed() runs) and opens the given one sized to the window, or
     * none for null.
     */
    public void setScreen(Screen next) {
        Screen previous = this.screen;
        if (previous != null && previous != next) {
            previous.removed();
        }
        // Null always leaves no screen here, while Minecraft opens the title screen when no level
        // is loaded.
        this.screen = next;
        if (next != null) {
            next.added();
            next.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public Entity getCameraEntity() {
        return this.cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return this.textureManager;
    }

    /** The client's session service: offline, as no session server can be reached here. */
    public com.mojang.authlib.minecraft.MinecraftSessionService getMinecraftSessionService() {
        return com.mojang.authlib.minecraft.MinecraftSessionService.OFFLINE;
    }
}
