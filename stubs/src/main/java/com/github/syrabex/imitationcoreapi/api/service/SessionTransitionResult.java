// Replacement for the Imitation Core API's SessionTransitionResult: whether a session change (revert) happened.
package com.github.syrabex.imitationcoreapi.api.service;

public record SessionTransitionResult(boolean accepted, String message) {
}
