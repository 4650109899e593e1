// Stand-in for Minecraft's KeyMapping: a named binding to a key, with its queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** A press of the key: every mapping bound to it gets one queued click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : mappingsFor(key)) {
            mapping.clickCount++;
        }
    }

    private static List<KeyMapping> mappingsFor(InputConstants.Key key) {
        List<KeyMapping> found = new ArrayList<>();
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (!mapping.isUnbound() && mapping.key.equals(key)) {
                    found.add(mapping);
                }
            }
        }
        return found;
    }

    public boolean isUnbound() {
        return this.key.equals(InputConstants.UNKNOWN);
    }

    public String getName() {
        return this.name;
    }

    public InputConstants.Key getKey() {
        return this.key;
    }

    /** Binds the mapping to another key, as the controls screen does. */
    public void setKey(InputConstants.Key key) {
        // Here click() sees the new key at once, while Minecraft needs KeyMapping.resetMapping()
        // first.
        this.key = key;
    }

    /** Whether the key is held down. */
    public boolean isDown() {
        return this.down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Takes one queued click; true while clicks remain. */
    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    /** Whether a key event with these codes is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        if (this.isUnbound()) {
            return false;
        }
        return this.key.getType() == InputConstants.Type.SCANCODE
                ? this.key.getValue() == scanCode
                : this.key.getType() == InputConstants.Type.KEYSYM && this.key.getValue() == keyCode;
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        return !this.isUnbound() && this.key.equals(key);
    }
}
