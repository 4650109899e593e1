// Stand-in for Mojang brigadier's Command: what a node runs; the int it returns is the command's result.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /**
     * Lacks brigadier's SINGLE_SUCCESS constant of 1.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
