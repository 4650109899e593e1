// Stand-in for Minecraft's Options: the client settings this mod reads (camera type, inventory key) and the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    /** Every key mapping of the game, the ones mods register on RegisterKeyMappingsEvent after the game's own. */
    public KeyMapping[] keyMappings = {keyInventory, keyAttack, keyUse, keyShift};
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
