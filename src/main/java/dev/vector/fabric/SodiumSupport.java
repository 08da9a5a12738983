/*
 * Reports Sodium sprite support; `sprites()` always returns false.
 */
package dev.vector.fabric;

public final class SodiumSupport {
    public static boolean sprites() { return false; }

    private SodiumSupport() {}
}
