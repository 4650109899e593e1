// Stand-in for Minecraft's Component: chat text (literal or translatable, with style and siblings).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;

public interface Component {
    /** The plain text: translations resolved, arguments filled in, siblings appended. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableOf(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

    /** Writes components as JSON text ({"text"} or {"translate","with"}, "color", "extra") and reads them back. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * This stub ignores the registries argument and writes only the translation key and
         * arguments (or the literal text), the color and the siblings. Minecraft's serializer uses
         * the registries and also writes the other style fields, such as bold or click and hover
         * events.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toTree(component).toString();
        }

        /** The component the JSON describes; a JSON string is literal text. */
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromTree(JsonParser.parseString(json));
        }

        private static JsonElement toTree(Component component) {
            JsonObject out = new JsonObject();
            MutableComponent mutable = component instanceof MutableComponent m ? m : component.copy();
            if (mutable.translationKey() != null) {
                out.addProperty("translate", mutable.translationKey());
                Object[] args = mutable.translationArgs();
                if (args != null && args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : args) {
                        if (arg instanceof Component argComponent) {
                            with.add(toTree(argComponent));
                        } else if (arg instanceof Number number) {
                            with.add(number);
                        } else if (arg instanceof Boolean bool) {
                            with.add(bool);
                        } else {
                            with.add(String.valueOf(arg));
                        }
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", mutable.literalText());
            }
            if (mutable.getStyle().getColor() != null) {
                out.addProperty("color", mutable.getStyle().getColor().getName());
            }
            if (!mutable.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : mutable.getSiblings()) {
                    extra.add(toTree(sibling));
                }
                out.add("extra", extra);
            }
            return out;
        }

        private static MutableComponent fromTree(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return Component.empty();
            }
            if (element.isJsonPrimitive()) {
                return Component.literal(element.getAsString());
            }
            if (element.isJsonArray()) {
                MutableComponent out = Component.empty();
                for (JsonElement part : element.getAsJsonArray()) {
                    out.append(fromTree(part));
                }
                return out;
            }
            JsonObject object = element.getAsJsonObject();
            MutableComponent out;
            if (object.has("translate")) {
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < with.size(); i++) {
                        JsonElement arg = with.get(i);
                        if (arg.isJsonPrimitive()) {
                            JsonPrimitive primitive = arg.getAsJsonPrimitive();
                            args[i] = primitive.isNumber() ? primitive.getAsNumber()
                                    : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
                        } else {
                            args[i] = fromTree(arg);
                        }
                    }
                }
                out = Component.translatable(object.get("translate").getAsString(), args);
            } else {
                out = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
            }
            if (object.has("color")) {
                // Only color names that ChatFormatting knows are applied, and any other value is
                // silently dropped. Minecraft also accepts "#RRGGBB" hex colors and fails on
                // unknown names.
                ChatFormatting color = ChatFormatting.getByName(object.get("color").getAsString());
                if (color != null) {
                    out.withStyle(color);
                }
            }
            if (object.has("extra")) {
                for (JsonElement sibling : object.getAsJsonArray("extra")) {
                    out.append(fromTree(sibling));
                }
            }
            return out;
        }
    }
}
