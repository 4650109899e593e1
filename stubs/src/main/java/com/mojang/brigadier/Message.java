// Stand-in for Mojang brigadier's Message: the text of a command error or suggestion tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
