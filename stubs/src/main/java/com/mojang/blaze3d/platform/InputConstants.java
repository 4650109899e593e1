// Stand-in for Blaze3D's InputConstants: GLFW key codes and the Key values key mappings bind to.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public final class InputConstants {
    public static final int KEY_E = 69;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    /** The key for a key event: by key code when it has one, otherwise by scan code. */
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        public Key getOrCreate(int value) {
            // A new Key on each call, unlike the game, which caches one per type and value.
            return value == -1 && this == KEYSYM ? UNKNOWN : new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == this.type && k.value == this.value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.value);
        }

        @Override
        public String toString() {
            return this.type + ":" + this.value;
        }
    }
}
