// Stand-in for DataFixerUpper's MapCodec: a named codec value (blocks hand theirs out; nothing here encodes with it).
package com.mojang.serialization;

/**
 * Declares no encode, decode or keys, unlike DataFixerUpper's MapCodec.
 */
public abstract class MapCodec<A> {
    protected MapCodec() {
    }
}
