// Stand-in for Minecraft's SharedSuggestionProvider: what a command source can offer for suggestions, and the prefix filter for suggestion lists.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    /**
     * Suggests each candidate that starts with what is typed (ignoring case); for a namespaced id, a
     * typed text matching the start of its path counts too.
     */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matches(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    private static boolean matches(String typed, String candidate) {
        // Minecraft also matches after each underscore, which this stub does not.
        if (candidate.startsWith(typed)) {
            return true;
        }
        int colon = candidate.indexOf(':');
        return colon >= 0 && typed.indexOf(':') < 0 && candidate.startsWith(typed, colon + 1);
    }
}
