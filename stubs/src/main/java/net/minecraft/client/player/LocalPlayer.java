// Stand-in for Minecraft's LocalPlayer: the player this client controls; keeps the chat lines and action-bar text it was shown.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final List<Component> chat = new ArrayList<>();
    private Component actionBar;
    /** The movement impulses and key states of this tick. */
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Shows the message: on the action bar (replacing what was there) or as a new chat line. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            this.actionBar = message;
        } else {
            synchronized (this.chat) {
                this.chat.add(message);
            }
        }
    }

    /** Closes the open container screen; the screen's removed() tells its menu. */
    public void closeContainer() {
        // No close packet goes to the server, unlike in Minecraft.
        Minecraft.getInstance().setScreen(null);
    }

    /** The chat lines shown so far, oldest first. */
    public List<Component> getChatMessages() {
        synchronized (this.chat) {
            return List.copyOf(this.chat);
        }
    }

    /** The text last shown on the action bar, or null. */
    public Component getActionBarMessage() {
        return this.actionBar;
    }
}
