// Replacement for the Imitation Core API's ImitatorActionResult: whether an action ran, and the text for the player.
package com.github.syrabex.imitationcoreapi.api.imitator;

public record ImitatorActionResult(boolean accepted, String message) {
    public static ImitatorActionResult accept(String message) {
        return new ImitatorActionResult(true, message);
    }

    public static ImitatorActionResult refuse(String message) {
        return new ImitatorActionResult(false, message);
    }
}
