/*
 * Defines an empty class with no members, so it holds no state and runs nothing.
 */
package com.github.syrabex.troverhaul.network;

public class TroverhaulNetwork {}
