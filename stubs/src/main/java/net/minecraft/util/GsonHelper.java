// Stand-in for Minecraft's GsonHelper: typed reads of JSON object members, with defaults for absent ones.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

/**
 * Reads members as Minecraft's GsonHelper does, but errors differ: a wrong member is shown by its
 * JSON text rather than a type description, and a missing one says a member was expected instead
 * of naming its type.
 */
public final class GsonHelper {
    private GsonHelper() {
    }

    public static String getAsString(JsonObject json, String memberName) {
        JsonElement element = require(json, memberName);
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        throw new JsonSyntaxException("Expected " + memberName + " to be a string, was " + element);
    }

    public static String getAsString(JsonObject json, String memberName, String fallback) {
        return json.has(memberName) ? getAsString(json, memberName) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String memberName, boolean fallback) {
        if (!json.has(memberName)) {
            return fallback;
        }
        JsonElement element = json.get(memberName);
        if (element.isJsonPrimitive()) {
            return element.getAsBoolean();
        }
        throw new JsonSyntaxException("Expected " + memberName + " to be a Boolean, was " + element);
    }

    public static double getAsDouble(JsonObject json, String memberName, double fallback) {
        if (!json.has(memberName)) {
            return fallback;
        }
        JsonElement element = json.get(memberName);
        if (element.isJsonPrimitive() && ((JsonPrimitive) element).isNumber()) {
            return element.getAsDouble();
        }
        throw new JsonSyntaxException("Expected " + memberName + " to be a Double, was " + element);
    }

    public static JsonArray getAsJsonArray(JsonObject json, String memberName) {
        JsonElement element = require(json, memberName);
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        throw new JsonSyntaxException("Expected " + memberName + " to be a JsonArray, was " + element);
    }

    public static JsonArray getAsJsonArray(JsonObject json, String memberName, JsonArray fallback) {
        return json.has(memberName) ? getAsJsonArray(json, memberName) : fallback;
    }

    private static JsonElement require(JsonObject json, String memberName) {
        if (!json.has(memberName)) {
            throw new JsonSyntaxException("Missing " + memberName + ", expected to find a member");
        }
        return json.get(memberName);
    }
}
