/*
 * Version stamp that SodiumSpriteCache compares to tell whether its cached sprites are still
 * current.
 */
package dev.vector.fabric;

public interface SpriteVersion {
    long vector$spriteVersion();
}
