// Stand-in for NeoForge's InputEvent: client input events; a cancelled Pre event swallows the input.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        /** Posted before the game handles a mouse button; cancelling it drops the press. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    /** Posted when an attack, use or pick-block key mapping fires; cancelling it stops the interaction. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        /**
         * The mapping is dropped; NeoForge's event keeps it for getKeyMapping.
         */
        public InteractionKeyMappingTriggered(KeyMapping keyMapping) {
        }
    }
}
