// Stand-in for Minecraft's GameRules: named boolean/integer rules with defaults, one value set per holder.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    /** Every registered rule, in registration order. */
    private static final Map<Key<?>, Type<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Key<?>> KEYS_BY_NAME = new ConcurrentHashMap<>();

    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", Category.CHAT, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
    }

    /** Registers a rule; registering a name twice fails, as it does in the game. */
    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (KEYS_BY_NAME.putIfAbsent(name, key) != null) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        TYPES.put(key, type);
        return key;
    }

    /** The key registered under the name, or null. */
    public static Key<?> getKey(String name) {
        return KEYS_BY_NAME.get(name);
    }

    /** Gives each registered rule's key with a value at its default (which tells the rule's kind). */
    public static void visitRules(java.util.function.BiConsumer<Key<?>, Value<?>> visitor) {
        TYPES.forEach((key, type) -> visitor.accept(key, type.createRule()));
    }

    /** This holder's value of the rule; a rule registered later starts at its default. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T getRule(Key<T> key) {
        // A null or unregistered key throws here, where the game's getRule only looks the key up
        // and gives null.
        if (key == null) {
            throw new IllegalArgumentException("Game rule key is null");
        }
        Value<?> value = this.rules.get(key);
        // Values are made on first read, where the game's GameRules makes every rule's value when
        // it is constructed.
        if (value == null) {
            Type<T> type = (Type<T>) TYPES.get(key);
            if (type == null) {
                throw new IllegalArgumentException("Unregistered game rule " + key);
            }
            value = type.createRule();
            this.rules.put(key, value);
        }
        return (T) value;
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) {
            this.factory = factory;
        }

        public T createRule() {
            return this.factory.get();
        }
    }

    public abstract static class Value<T extends Value<T>> {
        /** The value as a command or save file writes it. */
        public abstract String serialize();

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean get() {
            return this.value;
        }

        public void set(boolean value, MinecraftServer server) {
            // The server argument is ignored and no change callback runs, unlike the game, which
            // notifies the rule's listeners.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(this.value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(() -> new IntegerValue(defaultValue));
        }

        public int get() {
            return this.value;
        }

        public void set(int value, MinecraftServer server) {
            // As in BooleanValue.set, the server is ignored and no change callback runs.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(this.value);
        }
    }
}
