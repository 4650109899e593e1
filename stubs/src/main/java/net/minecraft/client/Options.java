// Stand-in for Minecraft's Options: the client settings this mod reads (camera type, inventory key) and the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    /** Every key mapping of the game, the ones mods register on RegisterKeyMappingsEvent after the game's own. */
    public KeyMapping[] keyMappings = {keyInventory};
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
