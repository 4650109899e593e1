// Stand-in for the host's TensuraKeybinds: the keys that activate the three ability slots.
package io.github.manasmods.tensura.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class TensuraKeybinds {
    private static final String CATEGORY = "key.category.tensura";

    /** Unbound until the player assigns them in the controls screen. */
    public static final KeyMapping ACTIVATE_SLOT_1 = new KeyMapping("key.tensura.activate_slot_1", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping ACTIVATE_SLOT_2 = new KeyMapping("key.tensura.activate_slot_2", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping ACTIVATE_SLOT_3 = new KeyMapping("key.tensura.activate_slot_3", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);

    private TensuraKeybinds() {
    }
}
