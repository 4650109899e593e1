// Stand-in for Mojang brigadier's CommandExceptionType: marks the kind of a command syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
